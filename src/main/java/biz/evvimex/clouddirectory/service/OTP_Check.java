/*
 * Checks a one-time password: db_check is true when a row of clouddirectory.users has both the
 * given username and that auth_otp.
 */
package biz.evvimex.clouddirectory.service;

import de.syrivik.nanoweb.service.DB_PairSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class OTP_Check extends DB_PairSet
{
    public OTP_Check() { logname = "OTP_Check"; }

    @Override
    public boolean db_check(Connection db, String username, String otp) throws SQLException
    {
	try (PreparedStatement st = db.prepareStatement("SELECT EXISTS ( SELECT * FROM clouddirectory.users WHERE username = ? AND auth_otp = ? )")) {
	st.setString(1,username);
	st.setString(2,otp);
	ResultSet rs = st.executeQuery();
	// SELECT EXISTS always returns exactly one row, so next() needs no check.
	rs.next();
	return rs.getBoolean(1);
	}
    }
}
