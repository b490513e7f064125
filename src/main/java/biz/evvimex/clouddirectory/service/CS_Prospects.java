/*
 * Keeps prospect records in a database table and moves each one through the states new,
 * unconfirmed, confirmed, expired, active, approval, accepted and rejected. db_create checks the
 * required fields, picks a random id and a confirm key, and inserts the row through a database
 * function. It then journals a "new" entry and starts a thread that mails the invite. db_update
 * loads the stored row, picks a handler from the pair of old state and requested state, writes the
 * non-null attributes and journals old and new values. Some handlers then start a background
 * thread that mails an invite, runs the provisioning command or runs the close command; these
 * threads reread the row and record their own state changes.
 */
package biz.evvimex.clouddirectory.service;

import biz.evvimex.clouddirectory.SiteConfig;
import biz.evvimex.clouddirectory.core.Sendmail;
import biz.evvimex.clouddirectory.db.Database;
import biz.evvimex.clouddirectory.db.OTP;

import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.service.DB_ObjectLookup;
import de.syrivik.nanoweb.service.ForbiddenException;
import de.syrivik.nanoweb.service.NotFoundException;
import de.syrivik.nanoweb.service.ServiceFailure;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.json.simple.JSONObject;

public class CS_Prospects extends DB_ObjectLookup {
	/**
	 * When true, db_get matches its key argument against the confirmkey column instead of
	 * username, and db_update hands the work on by the username it found.
	 */
	private boolean     lookup_by_confirmkey = false;
	/**
	 * Source of the random candidate ids tried by allocateID.
	 */
	private SecureRandom generator           = new SecureRandom();
	
	/**
	 * Started by triggerInvite on its own thread, so the caller returns before any mail is sent.
	 * The state moves to unconfirmed only after Sendmail.mailto has returned.
	 */
	private class InviteSender implements Runnable {
		private String username;

		public InviteSender(String username) {
			this.username = username;
		}

		public void run() {
			Log.debug(logname, "Sending invite mail to: " + username);

			try {
				// Reads the stored row rather than the caller's properties, so attributes written
				// just before the thread started, such as a changed email, are the ones used.
				Properties prospect = get(username);
				
				String email = null;
				try {
				    // Values from db_get are URL-encoded and are decoded here; if the decode
				    // throws, email stays null.
				    email = URLDecoder.decode(prospect.getProperty("email"), "UTF-8");
				} catch (UnsupportedEncodingException e) {
				    Log.error(logname, "Error while encoding email arrtibute");
				}
				
				// The key is left in its stored, encoded form, and in that form it is appended to
				// the query string of the invite URL.
				String key   = prospect.getProperty("confirmkey");

				Sendmail.mailto(
					email,
					SiteConfig.getGlobalConfStr("admin-email"),
					"Prospect invitation",
	                    "You have been invited to SecureCommunication:\n\n"+
		                SiteConfig.getGlobalConfStr("cs-prospect-invite-url")+
			                "?confirmkey="+key + "\n"
				);

				// Setting unconfirmed here is what moves the prospect from the "new" branch to the
				// "unconfirmed" branch of db_update.
				write(username, "state", "unconfirmed");
				CloudDirectory.cs_prospects_journal.add(username,
					"{ \"action\": \"invite\" }");
			} catch (ServiceFailure e) {
				Log.error(logname,"Service failure: ",e);
			}
		}
	}

	/** background agent for actual creation/provisioning of the new user */
	private class CreateUser implements Runnable {
		private String username;

		public CreateUser(String username) {
			this.username = username;
		}

		/**
		 * Builds an argument list from the stored row, runs the configured command and waits for
		 * it to exit. An exit code of 0 sets state active, journals "activate" and mails the
		 * rm_username address. Any other code mails the admin and leaves the state as the caller
		 * stored it, normally confirmed.
		 */
		public void run() {
			try {
				Log.info(logname,"Creating prospect user: " + username);
				Properties prospect = get(username);
				// Six slots: command, username, first name, last name, initial password and
				// locale. ProcessBuilder passes each slot as one argument with no shell, so a name
				// with spaces is not split.
				String params [] = new String [6];

				params[0] = SiteConfig.getGlobalConfStr("cs-prospect-create-cmd");

				// Without a command nothing runs and the prospect stays confirmed; there is no
				// retry.
				if (params[0]==null || "".equals(params[0])) {
					Log.error(logname,"Missing config: cs-prospect-create-cmd");
					return;
				}

				params[1] = username;
				params[2] = URLDecoder.decode(prospect.getProperty("firstname"), "UTF-8");
				params[3] = URLDecoder.decode(prospect.getProperty("lastname"), "UTF-8");
				params[4] = URLDecoder.decode(prospect.getProperty("initpass"), "UTF-8");
				params[5] = URLDecoder.decode(prospect.getProperty("locale"), "UTF-8");

				Log.debug(logname,"Calling provisioner: "
						+params[0]+" \""+params[1]+"\" \""+params[2]+"\" \""+params[3]+params[5]+"\"");

				// inheritIO routes the child's output to this process's own streams. waitFor
				// blocks only this worker thread.
				Process p = new ProcessBuilder(params).inheritIO().start();
				int rc = p.waitFor();

				if (rc!=0) {
					Log.error(logname,"Prospect user provisioning failed: "+username+" => "+rc);

					Sendmail.mailto(
							SiteConfig.getGlobalConfStr("admin-email"),
							"",
							"ERROR: Prospect user provisioning failed",
							"Failed provisioning of prospect user: "+username+"\n\n");

					return;
				}

				Log.info(logname,"Prospect user provisioning succeed: "+username);

				// active is written only through this direct write, not through db_update, which
				// is why the confirmed branch there never accepts active as a target.
				write(username, "state", "active");
				CloudDirectory.cs_prospects_journal.add(username,
						"{ \"action\": \"activate\" }");

				// rm_username is also stored URL-encoded, so it is decoded before it is used as
				// the recipient.
				Sendmail.mailto(
						URLDecoder.decode(prospect.getProperty("rm_username"), "UTF-8"),
						"",
						"Prospect confirmed",
						"The prospect "+username+" has accepted the invitation\n\n");
			} catch (ServiceFailure e){
				Log.error(logname,"Service failure: ",e);
			} catch (IOException e) {
				Log.error(logname,"IO Exception",e);
			} catch (InterruptedException e) {
				Log.error(logname,"InterruptedException",e);
			}
		}
	}

	private class CloseUser implements Runnable {
		private String username;

		public CloseUser(String username) {
			this.username = username;
		}

		/**
		 * Runs the close command with the username; unlike CreateUser it writes no state, because
		 * the caller already stored accepted, rejected or expired.
		 */
		public void run() {
			try {
				Log.info(logname,"Closing prospect user: " + username);

				// Two slots: the command and the username, each passed as a single argument.
				String params [] = new String [2];

				params[0] = SiteConfig.getGlobalConfStr("cs-prospect-close-cmd");

				if (params[0]==null || "".equals(params[0])) {
					Log.error(logname,"Missing config: cs-prospect-close-cmd");
					return;
				}

				params[1] = username;

				Log.debug(logname,"Calling decommissioner: "+params[0]+" \""+params[1]+"\"");

				Process p = new ProcessBuilder(params).inheritIO().start();
				int rc = p.waitFor();

				if (rc!=0) {
					Log.error(logname,"Prospect user decommissioning failed: "+username+" => "+rc);

					Sendmail.mailto(
							SiteConfig.getGlobalConfStr("admin-email"),
							"",
							"ERROR: Prospect user decomissioning failed",
							"Failed decomissioning of prospect user: "+username+"\n\n");

					return;
				}

				Log.info(logname,"Prospect user decommissioning succeed: "+username);
				// This "disabled" entry comes in addition to the accept or reject entry that
				// writeattrs journaled before this thread started.
				CloudDirectory.cs_prospects_journal.add(username,
						"{ \"action\": \"disabled\" }");
				} catch (IOException e) {
					Log.error(logname,"IO Exception",e);
				} catch (InterruptedException e) {
					Log.error(logname,"InterruptedException",e);
				} catch (ServiceFailure e) {
					Log.error(logname,"ServiceFailure",e);
				}
		}
	}

	/**
	 * The flag is fixed for the life of the instance and decides which column db_get matches. It
	 * also decides whether db_update forwards the call.
	 */
	public CS_Prospects(boolean enable_confirmkey_lookup) {
		super("CS_Prospects");
		lookup_by_confirmkey = enable_confirmkey_lookup;
    }

	/**
	 * The column name is built from one of two fixed literals, and the key itself is bound as a
	 * parameter. For example, with the flag on and key k the query matches confirmkey = k. Only
	 * the first matching row is read, and each listed column is copied through _map_str_encoded
	 * under the same key name.
	 */
	public Properties db_get(Connection DB, String username) throws ServiceFailure {
		try (PreparedStatement ust = DB.prepareStatement(
				"SELECT * FROM creditsuisse.prospect_users WHERE " +
					(lookup_by_confirmkey?"confirmkey":"username") +
					" = ?")) {

			ust.setString(1,username);

			ResultSet rs = ust.executeQuery();
			if (!rs.next()) {
				// A missing row gives null, not an exception; db_update turns this into
				// NotFoundException.
				Log.warning(logname,"cant find user: "+username);

				return null;
			}

			Properties prop = new Properties();

			_map_str_encoded(prop,rs,"id","id");
			_map_str_encoded(prop,rs,"ctime","ctime");
			_map_str_encoded(prop,rs,"username","username");
			_map_str_encoded(prop,rs,"firstname","firstname");
			_map_str_encoded(prop,rs,"lastname","lastname");
			_map_str_encoded(prop,rs,"address","address");
			_map_str_encoded(prop,rs,"city","city");
			_map_str_encoded(prop,rs,"postcode","postcode");
			_map_str_encoded(prop,rs,"country","country");
			_map_str_encoded(prop,rs,"email","email");
			_map_str_encoded(prop,rs,"mobilephone","mobilephone");
			_map_str_encoded(prop,rs,"description","description");
			_map_str_encoded(prop,rs,"rm_username","rm_username");
			_map_str_encoded(prop,rs,"state","state");
			_map_str_encoded(prop,rs,"confirmkey","confirmkey");
			_map_str_encoded(prop,rs,"expiry","expiry");
			_map_str_encoded(prop,rs,"initpass","initpass");
			_map_str_encoded(prop,rs,"locale","locale");

			return prop;
		} catch(SQLException e) {
            Log.error(logname,"db_get",e);

			// Every SQL error, including a bad connection, reaches the caller as ServiceFailure.
			throw new ServiceFailure("get_db failed: "+e);
		}
	}	
	
	/** throws ServiceFailure in case given attribute is (null or empty) */
	private static final void _checkattr(Properties props, String attrname) throws ServiceFailure {
		if (props==null)
			throw new ServiceFailure("broken attribute list");

		String x = props.getProperty(attrname);
		// Both absence and the empty string are rejected, so db_create fails before any id is
		// drawn or any row is written. A value of a single space passes.
		if (x==null || x.equals(""))
			throw new ServiceFailure("missing attribute: " + attrname);
	}

	/**
	 * Null or empty means no expiry; any other value must be yyyy-[m]m-[d]d or Date.valueOf throws
	 * IllegalArgumentException.
	 */
	private Date parseDate(String in) {
		return in == null || in.isEmpty() ? null : Date.valueOf(in);
	}

	/**
	 * Allocate a fresh, unused Prospect ID (integer).
	 */
	public Integer allocateID(Connection DB) throws SQLException {
		// Loops until a candidate is not found in the table. With 2^31 possible values, a repeat
		// is rare, so the loop usually ends on the first try.
		for (;;) {
			Integer id = generator.nextInt();
			// Folds negative draws onto positive ids; for example, -42 becomes 42.
			if (id<0)
				id = - id;

			Log.debug(logname,"allocate prospect ID: trying "+id);

			try (PreparedStatement st = DB.prepareStatement(
				"SELECT id FROM creditsuisse.prospects WHERE id = ?")) {

			st.setInt(1,id.intValue());
			ResultSet rs = st.executeQuery();
			if (!rs.next()) {
				Log.debug(logname,"allocate prospect ID: using "+id);

				return id;
			} else {
				Log.info(logname,"allocate prospect ID: duplicate "+id+" ... retrying");
			}
			}
		}
	}

	/** add entry to database */
	public synchronized String db_create(Connection DB, String name, Properties prop) throws ServiceFailure, SQLException {
		_checkattr(prop,"rm_username");
		_checkattr(prop,"firstname");
		_checkattr(prop,"lastname");
		_checkattr(prop,"email");

		// The confirm key is four OTP.generate results concatenated. It is what the invite link
		// carries and what db_get matches when lookup_by_confirmkey is on.
		String confirmkey = OTP.generate()+OTP.generate()+OTP.generate()+OTP.generate();

		Integer id = allocateID(DB);

		Log.debug(logname,"db_create: ID:          "+id);
		Log.debug(logname,"           rm_username: "+prop.getProperty("rm_username"));
		Log.debug(logname,"           firstname:   "+prop.getProperty("firstname"));
		Log.debug(logname,"           lastname:    "+prop.getProperty("lastname"));
		Log.debug(logname,"           address:     "+prop.getProperty("address"));
		Log.debug(logname,"           city:        "+prop.getProperty("city"));
		Log.debug(logname,"           postcode:    "+prop.getProperty("postcode"));
		Log.debug(logname,"           country:     "+prop.getProperty("country"));
		Log.debug(logname,"           email:       "+prop.getProperty("email"));
		Log.debug(logname,"           description: "+prop.getProperty("description"));
		Log.debug(logname,"           mobilephone: "+prop.getProperty("mobilephone"));
		Log.debug(logname,"           expiry:      "+prop.getProperty("expiry"));
		Log.debug(logname,"           confirmkey:  (generated)");

		// The database function receives the id and returns the new username in the first column
		// of its first row; this class does not build the username.
		PreparedStatement st = DB.prepareStatement("SELECT creditsuisse.prospect_create(?,?,?,?,?,?,?,?,?,?,?,?,?)");

		st.setInt(1,id);
		st.setString(2, prop.getProperty("rm_username"));
		st.setString(3, prop.getProperty("firstname"));
		st.setString(4, prop.getProperty("lastname"));
		st.setString(5, prop.getProperty("address"));
		st.setString(6, prop.getProperty("city"));
		st.setString(7, prop.getProperty("postcode"));
		st.setString(8, prop.getProperty("country"));
		st.setString(9, prop.getProperty("email"));
		st.setString(10, prop.getProperty("mobilephone"));
		st.setString(11, prop.getProperty("description"));
		st.setString(12,confirmkey);
		// An empty or missing expiry becomes null through parseDate. A malformed one throws
		// IllegalArgumentException out of db_create before the insert runs.
		st.setDate(13, parseDate(prop.getProperty("expiry")));

		ResultSet rs = st.executeQuery();
		if (!rs.next()) {
			st.close();
			Log.error(logname,"failed to allocate prospect object");
			throw new ServiceFailure("failed to allocate prospect object");
		}

		String username = rs.getString(1);
		st.close();
		Log.debug(logname,"New prospect username: "+username);

		// The journal entry holds the new values as a JSON string nested inside the outer object,
		// not as a nested object. The confirm key is not included.
		JSONObject newdata = new JSONObject();

		newdata.put("rm_username",prop.getProperty("rm_username"));
		newdata.put("firstname", prop.getProperty("firstname"));
		newdata.put("lastname",prop.getProperty("lastname"));
		newdata.put("address", prop.getProperty("address"));
		newdata.put("city", prop.getProperty("city"));
		newdata.put("postcode", prop.getProperty("postcode"));
		newdata.put("country", prop.getProperty("country"));
		newdata.put("email", prop.getProperty("email"));
		newdata.put("mobilephone", prop.getProperty("mobilephone"));
		newdata.put("description", prop.getProperty("description"));
		newdata.put("expiry", prop.getProperty("expiry"));

		JSONObject log = new JSONObject();

		log.put("action","new");
		log.put("new",newdata.toJSONString());

		CloudDirectory.cs_prospects_journal.add(username,
				log.toJSONString());

		// Returns the username right away, while the invite mail is still being sent on its own
		// thread.
		return triggerInvite(username);
	}

	/**
	 * A null value is skipped rather than written, so any attribute absent from an update's
	 * properties keeps its stored column value.
	 */
	void write(String username, String attrname, String attrval){
		if (attrname==null || attrval==null || username==null) {
			Log.debug(logname,"null field: "+attrname);
			return;
		}

		Log.debug(logname,"updating field "+attrname);

		Database.table_update("creditsuisse.prospect_users","username",username,attrname,attrval);
	}

	/**
	 * Because parseDate maps an empty string to null, an empty expiry in an update leaves the
	 * stored expiry as it is instead of clearing it.
	 */
	private void write(String username, String attrname, Date attrval){
		if (attrname==null || attrval==null || username==null) {
			Log.debug(logname,"null field: "+attrname);
			return;
		}

		Log.debug(logname,"updating field "+attrname+" to "+attrval);

		Database.table_update("creditsuisse.prospect_users","username",username,attrname,attrval);
	}

	/**
	 * Returns the text null for null input; otherwise it wraps the string in double quotes without
	 * escaping, so ab becomes "ab".
	 */
	private String jsonstr(String str) {
		if (str==null)
			return "null";

		return "\""+str+"\"";
	}

	/**
	 * Each attribute goes through its own Database.table_update call, skipped when null. The
	 * journal entry pairs an old snapshot taken from oldprop with a new one taken from newprop,
	 * labelled with action. comment is taken from newprop only for the journal and is never
	 * written to the table.
	 */
	private void writeattrs(String username, Properties oldprop, Properties newprop, String action)
		throws ServiceFailure
	{
		String firstname   = newprop.getProperty("firstname");
		String lastname    = newprop.getProperty("lastname");
		String address     = newprop.getProperty("address");
		String city        = newprop.getProperty("city");
		String postcode    = newprop.getProperty("postcode");
		String country     = newprop.getProperty("country");
		String email       = newprop.getProperty("email");
		String mobilephone = newprop.getProperty("mobilephone");
		String expiry      = newprop.getProperty("expiry");
		String description = newprop.getProperty("description");
		String state       = newprop.getProperty("state");
		String initpass    = newprop.getProperty("initpass");
		String locale      = newprop.getProperty("locale");
		String comment     = newprop.getProperty("comment");
		
		write(username, "firstname", firstname);
		write(username, "lastname", lastname);
		write(username, "address", address);
		write(username, "city", city);
		write(username, "postcode", postcode);
		write(username, "country", country);
		write(username, "email", email);
		write(username,"mobilephone", mobilephone);
		write(username,"expiry", parseDate(expiry));
		write(username, "description", description);
		// The state is written before any trigger thread starts, so CreateUser or InviteSender
		// later overwrites it: confirmed becomes active, and new becomes unconfirmed.
		write(username, "state", state);
		// A caller may replace the confirm key here. An invite sent afterwards reads the new key
		// from the row.
		write(username, "confirmkey", newprop.getProperty("confirmkey"));
		write(username, "initpass", initpass);
		write(username, "locale", locale);

		JSONObject oldobj = new JSONObject();
		oldobj.put("firstname",oldprop.getProperty("firstname"));
		oldobj.put("lastname",oldprop.getProperty("lastname"));
		oldobj.put("address",oldprop.getProperty("address"));
		oldobj.put("city",oldprop.getProperty("city"));
		oldobj.put("postcode",oldprop.getProperty("postcode"));
		oldobj.put("country",oldprop.getProperty("country"));
		oldobj.put("email",oldprop.getProperty("email"));
		oldobj.put("mobilephone",oldprop.getProperty("mobilephone"));
		oldobj.put("description",oldprop.getProperty("description"));
		oldobj.put("state",oldprop.getProperty("state"));
		// The initial password is journaled only as changed, never in clear.
		oldobj.put("initpass",oldprop.getProperty("initpass")==null ? null : "********");
		oldobj.put("locale", oldprop.getProperty("locale"));

		JSONObject newobj = new JSONObject();
		newobj.put("firstname",firstname);
		newobj.put("lastname",lastname);
		newobj.put("state",state);
		newobj.put("address",address);
		newobj.put("city",city);
		newobj.put("postcode",postcode);
		newobj.put("country",country);
		newobj.put("email",email);
		newobj.put("mobilephone",mobilephone);
		newobj.put("description",description);
		newobj.put("expiry",expiry);
		// Masked the same way as the old value.
		newobj.put("initpass", initpass==null ? null : "********");
		newobj.put("locale", locale);

		JSONObject log = new JSONObject();
		log.put("action",action);
		log.put("comment",comment);
		log.put("old", oldobj.toJSONString());
		log.put("new",newobj.toJSONString());

		CloudDirectory.cs_prospects_journal.add(username,
			log.toJSONString());
	}

	/* attribute update without state transition */
	private void update_minor
		(String username, Properties oldprop, Properties newprop)
		throws ServiceFailure
	{
		Log.info(logname,"minor update for new prospect "+username);

		writeattrs(username,oldprop,newprop,"update");
	}

	/* (re)send invitation to prospect */
	private void update_invite
		(String username, Properties oldprop, Properties newprop)
		throws ServiceFailure
	{
		Log.info(logname,"resending invite for prospect "+username);

		writeattrs(username,oldprop,newprop,"invite");
		// Runs after writeattrs, so the invite thread reads the updated email and confirm key.
		triggerInvite(username);
	}

	/* prospect is being confirmed by new user */
	private void update_confirm
		(String username, Properties oldprop, Properties newprop)
		throws ServiceFailure
	{
		Log.info(logname,"confirmed prospect: "+username);

		writeattrs(username,oldprop,newprop,"confirm");
		// The provisioning thread reads initpass and locale from the stored row, so they must
		// arrive in this update or already be stored.
		triggerProvisioning(username);
	}

	/* active prospect going to approval */
	private void update_approval
		(String username, Properties oldprop, Properties newprop)
		throws ServiceFailure
	{
		Log.info(logname,"prospect going to approval: "+username);

		writeattrs(username,oldprop,newprop,"approval");
	}

	/* prospect accepted, close prospect */
	private void update_accepted
		(String username, Properties oldprop, Properties newprop)
		throws ServiceFailure
	{
		Log.info(logname,"closed prospect accepted: "+username);

		writeattrs(username,oldprop,newprop,"accept");
		triggerClose(username);
	}

	/* any prospect rejected, close prospect */
	private void update_rejected
		(String username, Properties oldprop, Properties newprop)
		throws ServiceFailure
	{
		Log.info(logname,"closed prospect rejected: "+username);

		writeattrs(username,oldprop,newprop,"reject");
		triggerClose(username);
	}

	/* transition not allowed */
	private void update_denied
		(String username, Properties oldprop, Properties newprop)
		throws ForbiddenException
	{
		// Nothing is written and no journal entry is made; the exception carries both state names.
		String oldstate = oldprop.getProperty("state");
		String newstate = newprop.getProperty("state");

		Log.error(logname,"transition from "+oldstate+" to "+newstate+
			" not allowed for "+username);

		throw new ForbiddenException(
			"transition from "+oldstate+" to "+newstate+" not allowed for "+username);
	}

	/** update attributes and perform the requested state transition */
	public void db_update(Connection DB, String username, Properties newprop) throws ServiceFailure {
		// get uses this instance's lookup mode, so username may in fact be a confirm key here.
		Properties oldprop = get(username);

		if (oldprop==null) {
			Log.error(logname,"update: prospect not found: "+username);
			throw new NotFoundException("prospect not found");
		}

		// Found by its confirm key, the prospect is updated under its username.
		if (lookup_by_confirmkey) {
			// newprop is passed on unchanged, and the state checks below are left to the other
			// instance's db_update.
			CloudDirectory.cs_prospects.db_update(DB, URLDecoder.decode(oldprop.getProperty("username"), StandardCharsets.UTF_8), newprop);
			return;
		}

		String oldstate = oldprop.getProperty("state");
		String newstate = newprop.getProperty("state");

		Log.debug(logname,"prospect update: old state="+oldstate);
		Log.debug(logname,"                 new state="+newstate);

		// A null new state means an attribute change only. For example, old active with new
		// accepted journals "accept" and starts CloseUser. Old new with new new resends the
		// invite. Old confirmed with new active is denied, because only CreateUser sets active.
		if ("new".equals(oldstate)) {
			if (newstate==null) {
				update_minor(username,oldprop,newprop);
			} else if ("new".equals(newstate)) {
				update_invite(username,oldprop,newprop);
			} else if ("confirmed".equals(newstate)) {
				update_confirm(username,oldprop,newprop);
			} else if ("rejected".equals(newstate)) {
				update_rejected(username,oldprop,newprop);
			} else {
				update_denied(username,oldprop,newprop);
			}
		} else if ("unconfirmed".equals(oldstate)) {
			if (newstate==null) {
				update_minor(username,oldprop,newprop);
			} else if ("new".equals(newstate)) {
				update_invite(username,oldprop,newprop);
			} else if ("confirmed".equals(newstate)) {
				update_confirm(username,oldprop,newprop);
			} else if ("rejected".equals(newstate)) {
				update_rejected(username,oldprop,newprop);
			} else {
				update_denied(username,oldprop,newprop);
			}
		} else if ("confirmed".equals(oldstate)) {
			if (newstate==null) {
				update_minor(username,oldprop,newprop);
			} else if ("confirmed".equals(newstate)) {
				update_minor(username,oldprop,newprop);
			} else if ("rejected".equals(newstate)) {
				update_rejected(username,oldprop,newprop);
			} else {
				update_denied(username,oldprop,newprop);
			}
		} else if ("expired".equals(oldstate)) {
			if (newstate==null) {
				update_minor(username,oldprop,newprop);
			} else if ("new".equals(newstate)) {
				update_invite(username,oldprop,newprop);
			} else if ("rejected".equals(newstate)) {
				update_rejected(username,oldprop,newprop);
			} else {
				update_denied(username,oldprop,newprop);
			}
		} else if ("active".equals(oldstate)) {
			if (newstate==null) {
				update_minor(username,oldprop,newprop);
			} else if ("active".equals(newstate)) {
				update_minor(username,oldprop,newprop);
			} else if ("approval".equals(newstate)) {
				update_approval(username,oldprop,newprop);
			} else if ("accepted".equals(newstate)) {
				update_accepted(username,oldprop,newprop);
			} else if ("rejected".equals(newstate)) {
				update_rejected(username,oldprop,newprop);
			} else {
				update_denied(username,oldprop,newprop);
			}
		} else if ("approval".equals(oldstate)) {
			if (newstate==null) {
				update_minor(username,oldprop,newprop);
			} else if ("active".equals(newstate)) {
				update_minor(username,oldprop,newprop);
			} else if ("approval".equals(newstate)) {
				update_approval(username,oldprop,newprop);
			} else if ("accepted".equals(newstate)) {
				update_accepted(username,oldprop,newprop);
			} else if ("rejected".equals(newstate)) {
				update_rejected(username,oldprop,newprop);
			} else {
				update_denied(username,oldprop,newprop);
			}
		} else {
			// Covers accepted, rejected, a null state and any unknown value. Such prospects cannot
			// be changed through db_update, even for a minor update.
			update_denied(username,oldprop,newprop);
		}
	}

	/** send invitation email (consumes lots of time) in separate thread */
	private String triggerInvite(String username){
		System.out.println("Sending invite email to : " + username);
        // The thread is neither kept nor joined; if it fails, the failure shows only in the log.
        new Thread(new InviteSender(username)).start();
		return username;
	}
	
	/** run user provisioning (consumes lots of time) in separate thread */
	private String triggerProvisioning(String username) {
		// The caller has already stored confirmed. The thread changes it to active only if the
		// command succeeds.
		new Thread(new CreateUser(username)).start();
		return username;
	}

	/**
	 * Unlike the other triggers this one is public. It writes no state itself and only starts the
	 * close command thread.
	 */
	public String triggerClose(String username) {
		new Thread(new CloseUser(username)).start();
		return username;
	}

	/** protect against deletion of prospects ! */
	public void db_delete(Connection DBC, String key) throws ServiceFailure {
        // Throws for every key without touching the database.
        throw new ForbiddenException("prospects cannot be deleted");
	}
}
