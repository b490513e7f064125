/*
 * Holds the property keys under which per-user feature settings appear in the attribute
 * Properties, plus the allowed values for two of them. UserAttributes.lookup_db fills most of
 * these keys from database columns, and its update method writes back the disclaimer-accepted key.
 * attr_frontends has the same text as the server-wide frontends key.
 */
package biz.evvimex.clouddirectory.zimbra;

public class ZimbraUserAttributes {

  public static final String attr_disclaimer_type            = "zimbra.disclaimer.type";
  public static final String attr_disclaimer_accepted        = "zimbra.disclaimer.accepted";

  public static final String attr_authentication_type        = "zimbra.authentication.type";
  /**
   * Values expected for attr_authentication_type; the constants themselves enforce nothing.
   */
  public static final String authtype_plain                  = "plain";
  public static final String authtype_saml                   = "saml";
  public static final String authtype_plain_token            = "plain+token";
  public static final String authtype_token                  = "token";

  public static final String attr_compose_edit_address       = "zimbra.feature.compose.edit-address";
  
  public static final String attr_mailview_attachment_link   = "zimbra.feature.mailview.attachment-link";
  public static final String attr_mailview_message_source    = "zimbra.feature.mailview.message-source";
  public static final String attr_mailview_attachment_download = "zimbra.feature.mailview.attachment-download";
  /**
   * Read as a plain string by lookup_db, not converted to YES or NO like the other mailview keys.
   */
  public static final String attr_mailview_attachment_force_download = "zimbra.feature.mailview.attachment-force-download";
  public static final String attr_frontends                  = "zimbra.frontends";
  public static final String attr_settings_notifications      = "zimbra.feature.settings.notification";
  public static final String attr_settings_spam              = "zimbra.feature.settings.spam";
  public static final String attr_settings_default_notification = "zimbra.feature.settings.default-notification";
  public static final String attr_settings_add_personas      = "zimbra.feature.settings.add-personas";
  public static final String attr_settings_reply_to          = "zimbra.feature.settings.reply-to";

  /** Which addressbook to use in place of the built-in zimbra addressbook */
  public static final String attr_addressbook_type           = "zimbra.addressbook.type";
  /**
   * Values for attr_addressbook_type, which lookup_db copies as a string from the
   * zimbra_addressbook_type column.
   */
  public static final String addrbook_zimbra                 = "zimbra";
  public static final String addrbook_clouddirectory         = "clouddirectory";
}
