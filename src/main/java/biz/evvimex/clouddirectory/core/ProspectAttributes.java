/*
 * Names the prospect attribute keys and the allowed values of the state field as string constants.
 * The keys are bare names with no dotted prefix, unlike the user attribute keys.
 */
package biz.evvimex.clouddirectory.core;

public class ProspectAttributes {

  /* ------------------------------------------------------------------------ */
  public static final String attr_id          = "id";          /* int    */
  public static final String attr_username    = "username";    /* string */
  public static final String attr_firstname   = "firstname";   /* string */
  public static final String attr_lastname    = "lastname";    /* string */
  public static final String attr_description = "description"; /* string */
  public static final String attr_address     = "address";     /* string */
  public static final String attr_city        = "city";        /* string */
  public static final String attr_country     = "country";     /* string */
  public static final String attr_postcode    = "postcode";    /* string */
  public static final String attr_email       = "email";     /* string */
  public static final String attr_mobilephone = "mobilephone";   /* string */
  public static final String attr_rm_username = "rm_username"; /* string */
  public static final String attr_state       = "state";   /* string (enum) */
  public static final String attr_confirmkey  = "confirmkey";    /* string */
  public static final String attr_expiry      = "expiry";        /* long */
  public static final String attr_initpass    = "initpass"; /* string hash */
  public static final String attr_ctime       = "ctime";         /* long */
  public static final String attr_locale      = "locale";     /* string */
  /* ------------------------------------------------------------------------ */
  public static final String state_new         = "new";
  public static final String state_unconfirmed = "unconfirmed";
  public static final String state_confirmed   = "confirmed";
  public static final String state_active      = "active";
  public static final String state_expired     = "expired";
  public static final String state_rejected    = "rejected";
  public static final String state_accepted    = "accepted";
  public static final String state_approval    = "approval";
  /* ------------------------------------------------------------------------ */


}
/* EOF */
