/*
 * Holds the debug switch and the server host from which every MosterAPIHelper request URL is
 * built.
 */
package im.moster;

public class MosterSettings {

	public static final boolean DEBUG = false;

	/**
	 * The app server's host[:port]. The system property moster.server points it at another
	 * machine.
	 */
	public static String getServer() {
		return System.getProperty("moster.server", "203.0.113.10");
	}
}
