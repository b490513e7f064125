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
	cs_email				text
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

-- which RM a prospect is assigned to, and since when
CREATE TABLE creditsuisse.rm_prospect (
	rm_username		text NOT NULL,
	prospect_username	text NOT NULL,
	assignment		timestamp NOT NULL DEFAULT now()
);
