/*
 * Stand-in for the multi-MIDlet tool's connector (multime.io.FakeConnector), which is not served by
 * any registry. It hands on to Connector.open. A host given by name in a URL is pointed at this
 * machine: the system property fakeconnector.host ("host" or "host:port", default 127.0.0.1) takes
 * its place, so no run or test reaches the server that the MIDlet names.
 */
package multime.io;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class FakeConnector {
	private FakeConnector() {
	}

	public static Connection open(String url) throws IOException {
		return Connector.open(redirect(url));
	}

	public static Connection open(String url, int mode) throws IOException {
		return Connector.open(redirect(url), mode);
	}

	static String redirect(String url) {
		int start = url.indexOf("://") + 3;
		int end = start;
		while (end < url.length() && "/?".indexOf(url.charAt(end)) < 0) {
			end++;
		}
		String address = url.substring(start, end);
		int colon = address.indexOf(':');
		String host = colon < 0 ? address : address.substring(0, colon);
		boolean named = false;
		for (int i = 0; i < host.length(); i++) {
			named |= Character.isLetter(host.charAt(i));
		}
		if (!named) {
			return url;
		}
		String target = System.getProperty("fakeconnector.host", "127.0.0.1");
		if (target.indexOf(':') < 0 && colon >= 0) {
			target += address.substring(colon);
		}
		return url.substring(0, start) + target + url.substring(end);
	}
}
