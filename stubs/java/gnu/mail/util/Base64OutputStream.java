/*
 * Stand-in for GNU JavaMail's Base64OutputStream, which no registry serves: hands on to
 * commons-codec's encoding stream.
 */
package gnu.mail.util;

import java.io.OutputStream;

public class Base64OutputStream extends org.apache.commons.codec.binary.Base64OutputStream {
	public Base64OutputStream(OutputStream out) {
		super(out);
	}
}
