/*
 * Parses a URL string with java.net.URI so its protocol, host, user, password and path can be read
 * for any scheme, and builds a java.net.URL only when getURL asks for one. The original text is
 * kept as given and returned by toString and getURL.
 */
package obnenor.util;

import java.net.URI;
import java.net.URL;

/**
 * A URL of the form protocol://[user[:password]@]host[:port]/path, for protocols that
 * java.net.URL may not know, such as sftp.
 */
public class XURL {

	private String text;
	private URI uri;

	public XURL(String text) throws Exception {
		this.text = text;
		uri = new URI(text);
	}

	public String getProtocol() {
		return uri.getScheme();
	}

	public String getHost() {
		return uri.getHost();
	}

	public String getUsername() {
		String userInfo = uri.getUserInfo();
		if (userInfo == null) {
			return null;
		}
		int colon = userInfo.indexOf(':');
		// Only the first colon splits: user info bob:a:b gives user bob and, in getPassword,
		// password a:b.
		return colon < 0 ? userInfo : userInfo.substring(0, colon);
	}

	public String getPassword() {
		String userInfo = uri.getUserInfo();
		if (userInfo == null || userInfo.indexOf(':') < 0) {
			return null;
		}
		return userInfo.substring(userInfo.indexOf(':') + 1);
	}

	public String getFile() {
		return uri.getPath();
	}

	public URL getURL() throws Exception {
		return new URL(text);
	}

	public String toString() {
		return text;
	}
}
