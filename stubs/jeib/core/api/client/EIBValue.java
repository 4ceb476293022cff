// Stand-in of the host framework (jeib), not the host itself: only what AxessoDb and its host side call.
package jeib.core.api.client;

public class EIBValue {

	private byte[] FBuffer = null;

	/** Host side. */
	public EIBValue(byte[] Buffer) {
		this.FBuffer = Buffer;
	}

	public byte[] getBuffer() {
		return this.FBuffer;
	}
}
