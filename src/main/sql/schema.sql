-- Database schema of clouddird. Loading it drops and recreates both schemas, with all their data.

DROP SCHEMA IF EXISTS clouddirectory CASCADE;
DROP SCHEMA IF EXISTS creditsuisse CASCADE;
CREATE SCHEMA clouddirectory;
CREATE SCHEMA creditsuisse;

-- Directory -----------------------------------------------------------------------------------

-- one row per mail user; read by userattr, the mail filter and ELAR
CREATE TABLE clouddirectory.users (
	username				text PRIMARY KEY,
	firstname				text,
	lastname				text,
	email					text,
	invalid_logins				integer DEFAULT 0,
	class					text,
	org_unit				text,
	last_login				timestamp,
	locale					text,
	mobilephone				text,
	auth_method				text,
	auth_otp				text,
	auth_token_service			text,
	auth_token_user_id			text,
	zimbra_addressbook_type			text,
	zimbra_compose_edit_address		boolean,
	zimbra_disclaimer_type			text,
	zimbra_disclaimer_accepted		text,
	zimbra_frontends			text,
	zimbra_settings_notifications		boolean,
	zimbra_settings_spam			boolean,
	zimbra_mailview_attachment_link		boolean,
	zimbra_mailview_message_source		boolean,
	zimbra_mailview_attachment_download	boolean,
	zimbra_mailview_attachment_force_download text,
	zimbra_settings_add_personas		boolean,
	zimbra_settings_reply_to		boolean,
	cs_pb_cu_cif				text,
	cs_pb_cu_rm				text,
	cs_email				text,
	-- iOTP: the sheet in use and the box asked for next on it, the sheet waiting for activation
	-- and the box asked for to activate it; see clouddirectory.iotp_status
	iotp_enabled				boolean NOT NULL DEFAULT false,
	iotp_current_sheet_id			integer,
	iotp_current_box			text,
	iotp_next_sheet_id			integer,
	iotp_next_box				text
);

-- who may mail whom, with the receiver as the sender's address book shows it
CREATE TABLE clouddirectory.accessmap (
	sender			text NOT NULL,
	receiver		text NOT NULL,
	receiver_firstname	text,
	receiver_lastname	text,
	receiver_org_unit	text,
	receiver_role		text,
	folder			text,
	PRIMARY KEY (sender, receiver)
);

CREATE FUNCTION clouddirectory.check_accessmap(sender text, receiver text) RETURNS boolean AS $$
	SELECT EXISTS (SELECT 1 FROM clouddirectory.accessmap a
		WHERE a.sender = check_accessmap.sender AND a.receiver = check_accessmap.receiver)
$$ LANGUAGE sql STABLE;

-- the identities a user has shared files with, one row per share
CREATE TABLE clouddirectory.accessmap_sharing (
	sender			text NOT NULL,
	receiver		text NOT NULL,
	receiver_firstname	text,
	receiver_lastname	text,
	receiver_org_unit	text,
	receiver_role		text,
	folder			text
);

-- a user's assistants; the names come from clouddirectory.users
CREATE TABLE clouddirectory.assistant_map (
	username		text NOT NULL,
	assistant_username	text NOT NULL,
	PRIMARY KEY (username, assistant_username)
);

CREATE VIEW clouddirectory.assistants AS
	SELECT m.username, m.assistant_username,
		u.firstname AS assistant_firstname, u.lastname AS assistant_lastname
	FROM clouddirectory.assistant_map m
	LEFT JOIN clouddirectory.users u ON u.username = m.assistant_username;

CREATE RULE assistants_insert AS ON INSERT TO clouddirectory.assistants DO INSTEAD
	INSERT INTO clouddirectory.assistant_map (username, assistant_username)
	VALUES (NEW.username, NEW.assistant_username) ON CONFLICT DO NOTHING;

CREATE RULE assistants_delete AS ON DELETE TO clouddirectory.assistants DO INSTEAD
	DELETE FROM clouddirectory.assistant_map
	WHERE username = OLD.username AND assistant_username = OLD.assistant_username;

-- Bank organisation ---------------------------------------------------------------------------

-- the EAM that gets a copy of an ECU's mail when it asks for one (CCEAM: YES)
CREATE TABLE creditsuisse.accessmap_ecu_to_eam (
	sender		text PRIMARY KEY,
	receiver	text NOT NULL
);

-- type_id 1: branch of an institution (its ident starts with the institution's letter), 7: open
-- to all institutions
CREATE TABLE creditsuisse.org_unit (
	id		serial PRIMARY KEY,
	type_id		integer NOT NULL,
	ident		text NOT NULL
);

CREATE TABLE creditsuisse.employee (
	username	text PRIMARY KEY,
	firstname	text,
	lastname	text,
	ident		text,
	org_unit_id	integer REFERENCES creditsuisse.org_unit (id),
	closed		boolean NOT NULL DEFAULT false
);

CREATE TABLE creditsuisse.employee_collegues (
	username		text NOT NULL,
	collegue_username	text NOT NULL,
	collegue_firstname	text,
	collegue_lastname	text
);

CREATE TABLE creditsuisse.employee_deputies (
	username		text PRIMARY KEY,
	deputy_username		text,
	deputy_ident		text,
	deputy_valid		boolean
);

CREATE TABLE creditsuisse.last_login_stamp (
	username		text PRIMARY KEY,
	last_login_time		timestamp
);

CREATE TABLE creditsuisse.eam_customer (
	customer_username	text NOT NULL,
	eam_username		text,
	eam_firstname		text,
	eam_lastname		text
);

CREATE TABLE creditsuisse.users_no_rsa (
	username	text PRIMARY KEY,
	firstname	text,
	lastname	text
);

-- Prospects -----------------------------------------------------------------------------------

-- prospective customers; state: new, unconfirmed, confirmed, active, approval, expired,
-- accepted or rejected
CREATE TABLE creditsuisse.prospect_users (
	id		integer PRIMARY KEY,
	ctime		timestamp NOT NULL DEFAULT now(),
	username	text NOT NULL UNIQUE,
	firstname	text,
	lastname	text,
	address		text,
	city		text,
	postcode	text,
	country		text,
	email		text,
	mobilephone	text,
	description	text,
	rm_username	text NOT NULL,
	state		text NOT NULL DEFAULT 'new',
	confirmkey	text UNIQUE,
	expiry		date,
	initpass	text,
	locale		text
);

-- the prospect ids in use
CREATE VIEW creditsuisse.prospects AS SELECT id FROM creditsuisse.prospect_users;

CREATE TABLE creditsuisse.prospect_users_journal (
	id		serial PRIMARY KEY,
	username	text NOT NULL,
	ctime		timestamp NOT NULL DEFAULT clock_timestamp(),
	message		text
);

-- the open prospects whose expiry date has passed
CREATE VIEW creditsuisse.prospect_expired AS
	SELECT id, username FROM creditsuisse.prospect_users
	WHERE expiry < current_date AND state NOT IN ('accepted', 'rejected', 'expired');

-- which RM a prospect is assigned to, and since when
CREATE TABLE creditsuisse.rm_prospect (
	rm_username		text NOT NULL,
	prospect_username	text NOT NULL,
	assignment		timestamp NOT NULL DEFAULT now()
);

-- iOTP ----------------------------------------------------------------------------------------

-- a sheet holds 30 tokens in the boxes AA..JC (rows A..J, columns A..C)
CREATE TABLE clouddirectory.iotp_sheets (
	id		serial PRIMARY KEY,
	username	text NOT NULL,
	ctime		timestamp NOT NULL DEFAULT now()
);

CREATE TABLE clouddirectory.iotp_tokens (
	sheet_id	integer NOT NULL REFERENCES clouddirectory.iotp_sheets (id) ON DELETE CASCADE,
	box		text NOT NULL,
	token		text NOT NULL,
	used		boolean NOT NULL DEFAULT false,
	PRIMARY KEY (sheet_id, box)
);

-- one row per user; iotp_enabled is written through this view
CREATE VIEW clouddirectory.iotp_status AS
	SELECT u.username,
		u.iotp_current_sheet_id AS current_sheet_id,
		u.iotp_current_box AS current_token_id,
		(SELECT count(*) FROM clouddirectory.iotp_tokens t
			WHERE t.sheet_id = u.iotp_current_sheet_id AND NOT t.used) AS current_left,
		u.iotp_next_sheet_id AS next_sheet_id,
		u.iotp_next_box AS next_token_id,
		(SELECT count(*) FROM clouddirectory.iotp_tokens t
			WHERE t.sheet_id = u.iotp_next_sheet_id AND NOT t.used) AS next_left,
		u.iotp_enabled,
		u.iotp_current_sheet_id IS NOT NULL AS iotp_active
	FROM clouddirectory.users u;

-- an unused box of the sheet, chosen at random; NULL when none is left
CREATE FUNCTION clouddirectory.iotp_random_box(sheet integer) RETURNS text AS $$
	SELECT box FROM clouddirectory.iotp_tokens WHERE sheet_id = sheet AND NOT used
	ORDER BY random() LIMIT 1
$$ LANGUAGE sql VOLATILE;

-- uses up the token in the box when it is the one given and still unused; true when it was
CREATE FUNCTION clouddirectory.iotp_use_token(sheet integer, p_box text, p_token text) RETURNS boolean AS $$
	WITH used AS (
		UPDATE clouddirectory.iotp_tokens SET used = true
		WHERE sheet_id = sheet AND box = p_box AND token = p_token AND NOT used
		RETURNING 1)
	SELECT EXISTS (SELECT 1 FROM used)
$$ LANGUAGE sql VOLATILE;

-- makes a new sheet of random six-digit tokens and makes it the user's next sheet; none for an
-- unknown user
CREATE FUNCTION clouddirectory.iotp_sheet_create(p_username text)
	RETURNS TABLE (username text, sheet_id integer, box text, token text) AS $$
DECLARE
	sheet integer;
BEGIN
	IF NOT EXISTS (SELECT 1 FROM clouddirectory.users u WHERE u.username = p_username) THEN
		RETURN;
	END IF;
	INSERT INTO clouddirectory.iotp_sheets (username) VALUES (p_username) RETURNING id INTO sheet;
	INSERT INTO clouddirectory.iotp_tokens (sheet_id, box, token)
		SELECT sheet, r || c, lpad(((('x' || substr(md5(gen_random_uuid()::text), 1, 8))::bit(32)::bigint)
			% 1000000)::text, 6, '0')
		FROM unnest(string_to_array('A,B,C,D,E,F,G,H,I,J', ',')) r,
			unnest(string_to_array('A,B,C', ',')) c;
	UPDATE clouddirectory.users u SET iotp_next_sheet_id = sheet,
		iotp_next_box = clouddirectory.iotp_random_box(sheet)
	WHERE u.username = p_username;
	RETURN QUERY SELECT p_username, t.sheet_id, t.box, t.token
		FROM clouddirectory.iotp_tokens t WHERE t.sheet_id = sheet ORDER BY t.box;
END
$$ LANGUAGE plpgsql;

-- the token of the box asked for on the next sheet activates it: it becomes the current sheet
CREATE FUNCTION clouddirectory.iotp_sheet_activate(p_username text, p_sheet integer, p_token text)
	RETURNS text AS $$
DECLARE
	u clouddirectory.users%ROWTYPE;
BEGIN
	SELECT * INTO u FROM clouddirectory.users WHERE username = p_username FOR UPDATE;
	IF NOT FOUND OR u.iotp_next_sheet_id IS DISTINCT FROM p_sheet THEN
		RETURN 'NO SUCH SHEET';
	END IF;
	IF NOT clouddirectory.iotp_use_token(p_sheet, u.iotp_next_box, p_token) THEN
		RETURN 'MISMATCH';
	END IF;
	UPDATE clouddirectory.users SET iotp_current_sheet_id = p_sheet,
		iotp_current_box = clouddirectory.iotp_random_box(p_sheet),
		iotp_next_sheet_id = NULL, iotp_next_box = NULL
	WHERE username = p_username;
	RETURN 'OK';
END
$$ LANGUAGE plpgsql;

-- the token of the box asked for on the current sheet is used up, and another box is asked for
CREATE FUNCTION clouddirectory.iotp_check_invalidate(p_username text, p_sheet integer, p_token text)
	RETURNS text AS $$
DECLARE
	u clouddirectory.users%ROWTYPE;
BEGIN
	SELECT * INTO u FROM clouddirectory.users WHERE username = p_username FOR UPDATE;
	IF NOT FOUND OR u.iotp_current_sheet_id IS DISTINCT FROM p_sheet THEN
		RETURN 'NO SUCH SHEET';
	END IF;
	IF NOT clouddirectory.iotp_use_token(p_sheet, u.iotp_current_box, p_token) THEN
		RETURN 'MISMATCH';
	END IF;
	UPDATE clouddirectory.users SET iotp_current_box = clouddirectory.iotp_random_box(p_sheet)
	WHERE username = p_username;
	RETURN 'OK';
END
$$ LANGUAGE plpgsql;

-- uses up every token of the current sheet
CREATE FUNCTION clouddirectory.iotp_sheet_invalidate(p_username text) RETURNS text AS $$
BEGIN
	UPDATE clouddirectory.iotp_tokens SET used = true
	WHERE sheet_id = (SELECT iotp_current_sheet_id FROM clouddirectory.users WHERE username = p_username);
	UPDATE clouddirectory.users SET iotp_current_box = NULL WHERE username = p_username;
	RETURN 'OK';
END
$$ LANGUAGE plpgsql;

-- a new prospect in state "new", assigned to its RM; its username is "pr<id>@<the RM's domain>"
CREATE FUNCTION creditsuisse.prospect_create(p_id integer, p_rm_username text, p_firstname text,
	p_lastname text, p_address text, p_city text, p_postcode text, p_country text, p_email text,
	p_mobilephone text, p_description text, p_confirmkey text, p_expiry date) RETURNS text AS $$
DECLARE
	new_username text := 'pr' || p_id || '@' || split_part(p_rm_username, '@', 2);
BEGIN
	INSERT INTO creditsuisse.prospect_users (id, username, firstname, lastname, address, city,
		postcode, country, email, mobilephone, description, rm_username, state, confirmkey, expiry)
	VALUES (p_id, new_username, p_firstname, p_lastname, p_address, p_city, p_postcode, p_country,
		p_email, p_mobilephone, p_description, p_rm_username, 'new', p_confirmkey, p_expiry);
	INSERT INTO creditsuisse.rm_prospect (rm_username, prospect_username)
	VALUES (p_rm_username, new_username);
	RETURN new_username;
END
$$ LANGUAGE plpgsql;

-- an activated prospect becomes a mail user of class PB-PR
CREATE FUNCTION creditsuisse.prospect_user_activated() RETURNS trigger AS $$
BEGIN
	INSERT INTO clouddirectory.users (username, firstname, lastname, email, class, mobilephone,
		locale, cs_pb_cu_rm)
	VALUES (NEW.username, NEW.firstname, NEW.lastname, NEW.email, 'PB-PR', NEW.mobilephone,
		NEW.locale, NEW.rm_username)
	ON CONFLICT (username) DO NOTHING;
	RETURN NEW;
END
$$ LANGUAGE plpgsql;

CREATE TRIGGER prospect_user_activated AFTER UPDATE OF state ON creditsuisse.prospect_users
	FOR EACH ROW WHEN (NEW.state = 'active') EXECUTE FUNCTION creditsuisse.prospect_user_activated();

-- ELAR archive --------------------------------------------------------------------------------

-- one XML record per archived mail; content_size in KB
CREATE TABLE creditsuisse.elar (
	id		serial PRIMARY KEY,
	ctime		timestamp NOT NULL DEFAULT now(),
	sender		text NOT NULL,
	data		text NOT NULL,
	content_size	double precision
);

-- the contract between a sender and a receiver: customer number and business unit
CREATE TABLE clouddirectory.contractmap (
	sender_username		text NOT NULL,
	receiver_username	text NOT NULL,
	cif			text,
	buid			text
);

-- external asset managers and private banking customers, with their ids
CREATE TABLE creditsuisse.eam (
	username	text PRIMARY KEY,
	ident		text NOT NULL
);

CREATE TABLE creditsuisse.pb_customer (
	username	text PRIMARY KEY,
	ident		text NOT NULL
);
