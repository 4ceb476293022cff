// Stand-in of the host framework (jeib), not the host itself: only what AxessoDb and its host side call.
package jeib.util;

import java.util.TimeZone;

public class CalendarEx {

	/** UTC ms plus the default time zone's offset at that instant. */
	public static long getLocalMillis(long Millis) {
		return Millis + TimeZone.getDefault().getOffset(Millis);
	}
}
