package biz.evvimex.clouddirectory.zimbra;

/**
 * Server-wide settings.
 */
public class ZimbraServerAttributes {

  /**
   * This key is the same string as ZimbraUserAttributes.attr_frontends.
   */
  public static final String attr_frontends                  = "zimbra.frontends";

  /** Zimbra attr: zimbraLoginFormAutoComplete: "NO" (disable autocomplete in login form) */
  public static final String attr_login_form_autocomplete    = "zimbra.login.form.autocomplete";

}
