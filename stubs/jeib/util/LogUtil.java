// Stand-in of the host framework (jeib), not the host itself: only what AxessoDb and its host side call.
package jeib.util;

import jeib.core.JEibProperties;

/**
 * One line a message with its level. Debug lines only when the property jeib.debug is true.
 */
public class LogUtil {

	public static boolean isDebugLevel() {
		return Boolean.parseBoolean(JEibProperties.getProperty("jeib.debug", "false"));
	}

	public static void debug(String Message) {
		log("DEBUG", Message);
	}

	public static void warning(String Message) {
		log("WARNING", Message);
	}

	public static void error(String Message) {
		log("ERROR", Message);
	}

	public static void alert(String Message) {
		log("ALERT", Message);
	}

	public static void emergency(String Message) {
		log("EMERGENCY", Message);
	}

	private static void log(String Level, String Message) {
		System.out.println(Level + " " + Message);
	}
}
