// Stand-in of the host framework (jeib), not the host itself: only what AxessoDb and its host side call.
package jeib.core;

import java.util.Properties;

/**
 * The one global property set, seeded from the system properties (so -Djeib.home=... works).
 */
public class JEibProperties {

	private static final Properties FInstance = new Properties(System.getProperties());

	public static Properties getInstance() {
		return FInstance;
	}

	public static String getProperty(String Key, String Default) {
		return FInstance.getProperty(Key, Default);
	}
}
