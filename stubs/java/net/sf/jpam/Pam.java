/*
 * Stand-in for JPam, whose native libjpam no registry serves: PAM token sign-in is a sign-in
 * service, so this only checks a pair against a plain token file. The file is named by the
 * environment variable PAM_TOKEN_FILE (default /etc/clouddirectory/pam-tokens) and holds lines
 * "service:user:token".
 */
package net.sf.jpam;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Pam {
	private final String service;

	public Pam(String service) {
		this.service = service;
	}

	public boolean authenticateSuccessful(String user, String token) {
		String file = System.getenv("PAM_TOKEN_FILE");
		if (file == null)
			file = "/etc/clouddirectory/pam-tokens";
		try {
			return Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)
					.contains(service + ":" + user + ":" + token);
		} catch (IOException e) {
			return false;
		}
	}
}
