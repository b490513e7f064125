/*
 * Makes eight-digit one-time passwords from SecureRandom and can store one for a user in the users
 * table.
 */
package biz.evvimex.clouddirectory.db;

import java.security.SecureRandom;

public class OTP {
	private static SecureRandom generator = new SecureRandom();

	public static String generate() { 
		byte[] bytes = new byte[8];
		generator.nextBytes(bytes);

		// Each of the eight bytes, read as 0–255, contributes only its last decimal digit: 200
		// gives "0" and 7 gives "7". The result is always eight characters and keeps leading
		// zeros.
		return 
			Integer.toString(bytes[0] & 0xFF).substring(Integer.toString(bytes[0] & 0xFF).length()-1) +
			Integer.toString(bytes[1] & 0xFF).substring(Integer.toString(bytes[1] & 0xFF).length()-1) +
			Integer.toString(bytes[2] & 0xFF).substring(Integer.toString(bytes[2] & 0xFF).length()-1) +
			Integer.toString(bytes[3] & 0xFF).substring(Integer.toString(bytes[3] & 0xFF).length()-1) +
			Integer.toString(bytes[4] & 0xFF).substring(Integer.toString(bytes[4] & 0xFF).length()-1) +
			Integer.toString(bytes[5] & 0xFF).substring(Integer.toString(bytes[5] & 0xFF).length()-1) +
			Integer.toString(bytes[6] & 0xFF).substring(Integer.toString(bytes[6] & 0xFF).length()-1) +
			Integer.toString(bytes[7] & 0xFF).substring(Integer.toString(bytes[7] & 0xFF).length()-1)
		;
	}
	
	/** create a new OTP, store in database, and return it
	*/
	public static String generate(String username) {
		// Stores the new value in auth_otp for the username and returns it whatever table_update
		// reports.
		String otp = generate();
		Database.table_update("clouddirectory.users", "username", username, "auth_otp", otp);
		return otp;
	}
}
