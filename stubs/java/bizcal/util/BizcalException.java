package bizcal.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the bizcal library's unchecked exception.
 */
public class BizcalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private BizcalException(Throwable cause) {
		super(cause);
	}

	/**
	 * Wraps the exception, or gives it back when it is unchecked already.
	 */
	public static RuntimeException create(Exception e) {
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		return new BizcalException(e);
	}

	public static String getStackTraceString(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
