package bizcal.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the bizcal library's stream copier. Both streams are closed when done.
 */
public class StreamCopier {

	public static void copy(InputStream in, OutputStream out) throws Exception {
		try {
			in.transferTo(out);
		} finally {
			in.close();
			out.close();
		}
	}

	public static String copy(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toString();
	}
}
