/*
 * Thin static wrappers that send milter messages to the shared Log under the fixed name "milter";
 * edebug output also requires the global edebug_enabled flag, which starts false.
 */
package biz.evvimex.jilter;

import de.syrivik.nanoweb.core.Log;

public class JilterLog {

    static public boolean edebug_enabled = false;

    static public void debug(String msg) {
	Log.debug("milter", msg);
    }

    static public void edebug(String msg) {
	if (edebug_enabled)
	    Log.debug("milter", msg);
    }

    static public void edebug(String msg, Exception ex) {
	if (edebug_enabled)
	    Log.debug("milter", msg, ex);
    }

    static public void error(String msg) {
	Log.error("milter", msg);
    }

    static public void error(String msg, Exception ex) {
	Log.error("milter", msg, ex);
    }

}
