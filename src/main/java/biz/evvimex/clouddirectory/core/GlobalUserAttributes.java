/*
 * Keeps the property key names for user attributes as shared string constants, so code that reads
 * or writes a user's properties uses the same spelling. Only constants are declared.
 */
package biz.evvimex.clouddirectory.core;

public class GlobalUserAttributes
{
  /* ------------------------------------------------------------------------ */
  public static final String attr_login        = "user.login";          /* string */
  /**
   * This is the same key ELAR reads from the sender's properties; its value picks the table that
   * getPID queries.
   */
  public static final String attr_class        = "user.class";          /* string */
  public static final String attr_firstname    = "user.firstname";      /* string */
  public static final String attr_midname      = "user.midname";        /* string */
  public static final String attr_lastname     = "user.lastname";       /* string */
  public static final String attr_mobilephone  = "user.mobilephone";    /* string */
  public static final String attr_locale       = "user.locale";         /* string */
  public static final String attr_org_unit     = "user.org_unit";       /* string */
  public static final String attr_email        = "user.email";          /* string */
  public static final String attr_title        = "user.title";          /* string */
  /* ------------------------------------------------------------------------ */
  public static final String attr_invalid_logins = "user.invalid-logins"; /* int */
  public static final String attr_last_login   = "user.last-login";     /* long */
  /* ------------------------------------------------------------------------ */
  public static final String attr_ssh_pubkeys  = "ssh.pubkeys";     /* Array */
  /* ------------------------------------------------------------------------ */
  public static final String attr_auth_token_service = "auth.token.service";
  public static final String attr_auth_token_user_id = "auth.token.user-id";
  /* ------------------------------------------------------------------------ */
  public static final String attr_auth_method  = "auth.method";         /* string */
  public static final String auth_method_otp   = "otp";
  public static final String auth_method_iotp  = "iotp";
  /* ------------------------------------------------------------------------ */
  public static final String attr_auth_otp     = "auth.otp";                /* Array */
  /* ------------------------------------------------------------------------ */
  public static final String attr_iotp_current_sheet_id = "iotp.current.sheet.id";
  public static final String attr_iotp_current_token_id = "iotp.current.token.id";
  public static final String attr_iotp_current_left     = "iotp.current.left";
  /* ------------------------------------------------------------------------ */
  public static final String attr_iotp_next_sheet_id    = "iotp.next.sheet.id";
  public static final String attr_iotp_next_token_id    = "iotp.next.token.id";
  public static final String attr_iotp_next_left        = "iotp.next.left";
  /* ------------------------------------------------------------------------ */
  public static final String attr_iotp_enabled          = "iotp.enabled";
  public static final String attr_iotp_active           = "iotp.active";
  /* ------------------------------------------------------------------------ */
}
