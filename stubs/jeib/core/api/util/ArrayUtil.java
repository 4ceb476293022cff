// Stand-in of the host framework (jeib), not the host itself: only what AxessoDb and its host side call.
package jeib.core.api.util;

import java.nio.ByteBuffer;

/**
 * Big-endian reads; a read past the end throws.
 */
public class ArrayUtil {

	public static short getShort(byte[] Buffer, int Offset) {
		return ByteBuffer.wrap(Buffer).getShort(Offset);
	}

	public static int getInt(byte[] Buffer, int Offset) {
		return ByteBuffer.wrap(Buffer).getInt(Offset);
	}
}
