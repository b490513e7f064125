/*
 * Serves prospect journal PDFs through the file server. A request for journal-<user>.pdf renders
 * that PDF again before the file is returned; any other name goes to the base FileServerHandler.
 * The inner JournalRenderer reads the user's journal rows oldest first and attaches msg-comment
 * text to the mail rows with the same message id. It writes mail rows as TeX table lines and takes
 * lifecycle dates from other actions into its fields. It then loads the prospect's properties and
 * the rm user's attributes from the CloudDirectory services, defines them as template variables
 * and renders the prospect-journal template, so the journal pass must run before the date
 * variables are defined.
 */
package biz.evvimex.clouddirectory.service;

import biz.evvimex.clouddirectory.SiteConfig;
import biz.evvimex.clouddirectory.db.Database;

import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.core.StrUtil;
import de.syrivik.nanoweb.fileserver.FileServerHandler;
import de.syrivik.nanoweb.fileserver.IFileInfo;
import de.syrivik.nanoweb.fileserver.LocalFileInfo;
import de.syrivik.nanoweb.service.ServiceFailure;
import de.syrivik.util.TexRender;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.james.mime4j.decoder.DecoderUtil;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CS_Prospects_Documents extends FileServerHandler
   {
   /**
    * Log name for every Log call in this file, including the inner classes.
    */
   private final static String logname = "cs-prospects-documents";

   public CS_Prospects_Documents (String path_to_root)
         {
         super (path_to_root);
         }

   /**
    * Builds one journal PDF per render call; it uses the connection handed in but does not close
    * it, since createJournal releases it. The date fields and got_journalrec are filled while the
    * journal rows are walked.
    */
   public class JournalRenderer
         {
         Connection conn;
         String username;
         String path;
         String fn_pdf;
         Timestamp create_date = null;
         Timestamp confirm_date = null;
         Timestamp invite_date = null;
         Timestamp closed_date = null;
         Timestamp appr_date = null;
         /**
          * Stays false until the first mail row is written, so \journalLineSep goes only between
          * rows and never before the first one.
          */
         boolean got_journalrec = false;

         /**
          * One journal row. record stays null when the message is not a JSON object, and
          * renderJournalRecord then skips the row; comment is filled by render from a matching
          * msg-comment row.
          */
         class JournalEntry
            {
            Timestamp date;
            JSONObject record;
            String comment = "";
            String raw = "";

            public JournalEntry (Timestamp date, String msg)
               {
               // A null message becomes "" so that raw is never null; parsing "" throws
               // ParseException, which leaves record null.
               if (msg == null)
                  {
                  Log.error(logname, "Null journal message");
                  msg = "";
                  }

               this.date = date;
               try {
                  raw = msg;
                  // Valid JSON that is not an object, such as an array, fails this cast with
                  // ClassCastException and also leaves record null.
                  record = (JSONObject)new JSONParser().parse(msg);
                  } catch (ParseException e) {
                     Log.error(logname, "parse exception: " + e);
                     Log.debug(logname, "MSG: " + msg);
                  } catch(ClassCastException e) {
                     Log.error(logname, "broken journal record: " + e);
                     Log.debug(logname, "MSG: " + msg);
                  }
               }

            public String getStr(String fieldname)
               {
               // Returns "" for a missing field or a null record; a field that holds a non-string
               // value throws ClassCastException from the cast in getStr.
               return getStrSafe(record, fieldname);
               }

            public String getmsgid()
               {
               String msgid = getStr("msgid");
               if (msgid == null)
                  return "";
               // Strips angle brackets so that "<abc@x>" and "abc@x" both give the key "abc@x",
               // which lets mail rows and msg-comment rows match; all rows without a msgid share
               // the key "".
               return msgid.replaceAll("<", "").replaceAll(">", "");
               }
            }

         public JournalRenderer (Connection conn, String username, String path)
            {
            this.conn = conn;
            this.username = username;
            this.path = path;
            this.fn_pdf = "journal-" + username + ".pdf";
            }

         /**
          * Returns null for a null object or a missing key; a value that is not a String throws
          * ClassCastException.
          */
         public String getStr (JSONObject obj, String key)
            {
            if (obj == null)
               return null;

            Object tmp = obj.get(key);
            if (tmp == null)
               return null;

            return (String)tmp;
            }

         public String getStrSafe (JSONObject rec, String key)
            {
            String ret = getStr(rec, key);
            return (ret == null ? "" : ret);
            }

         /**
          * Writes one table row with the cells date, direction, subject, attachments and message,
          * split by tabSep and ended by lineSep. A comment taken from a msg-comment row replaces
          * the mail record's own comment field.
          */
         public void renderJournalRecord_mail (TexRender doc, JournalEntry rec)
            {
            Log.debug(logname, "Record mail: ");
            String subject = DecoderUtil.decodeEncodedWords(rec.getStr("subject"));
            // getStr goes through getStrSafe, so comment is never null and the replace below
            // cannot fail on a missing field.
            String comment = rec.getStr("comment");

            if ((rec.comment != null) && ! "".equals(rec.comment) )
               comment = rec.comment;

            // Turns literal backslash-n sequences stored in the JSON text into real line breaks.
            String message = comment.replace("\\n", "\n");
            // Only direction "rm2pr" counts as sent; any other value, including a missing one, is
            // shown as received.
            String direction = "rm2pr".equals(rec.getStr("direction")) ? "sent" : "received";
            String attachements = null;

            ArrayList<String> peers = new ArrayList<String>();

            // record is non-null here because renderJournalRecord returns early for rows without a
            // parsed record.
            if (rec.record.get("peers") != null)
               {
               for (Object p : (JSONArray)rec.record.get("peers"))
                  {
                  peers.add((String)p);
                  Log.debug(logname, "PEER: " + p);
                  }
               }

            // Attachment names are decoded and joined with ", ": ["a.pdf","b.pdf"] gives "a.pdf,
            // b.pdf". The value stays null when the field is missing or the array is empty.
            if (rec.record.get("attachements") != null)
               {
               for (Object att : (JSONArray)rec.record.get("attachements"))
                  {
                  if (attachements == null)
                     attachements = DecoderUtil.decodeEncodedWords((String)att);
                  else
                     attachements += ", " + DecoderUtil.decodeEncodedWords((String)att);
                  }
               }

            if (got_journalrec)
               doc.append("\\journalLineSep\n");
            doc.writeTex(rec.date);
            doc.tabSep();
            doc.writeTex(direction);
            doc.tabSep();
            doc.writeTex(subject);
            doc.tabSep();
            doc.writeTex(attachements);
            doc.tabSep();
            doc.writeTex(message);
            doc.lineSep();

            got_journalrec = true;
            }

         /**
          * The lifecycle handlers below only store the row date. Rows arrive in ascending ctime
          * order, so when an action repeats, the latest date wins.
          */
         public void renderJournalRecord_confirmed (JournalEntry rec)
            {
            confirm_date = rec.date;
            }

         public void renderJournalRecord_new (JournalEntry rec)
            {
            create_date = rec.date;
            }

         public void renderJournalRecord_invite (JournalEntry rec)
            {
            invite_date = rec.date;
            Log.debug(logname, "Prospect invited: " + rec.date);
            }

         public void renderJournalRecord_disabled (JournalEntry rec)
            {
            closed_date = rec.date;
            Log.debug(logname, "Prospect disabled: " + rec.date);
            }

         public void renderJournalRecord_approval (JournalEntry rec)
            {
            appr_date = rec.date;
            Log.debug(logname, "Prospect approval: " + rec.date);
            }

         /**
          * Parses the nested "old" and "new" JSON strings only to log the state change; nothing is
          * written to the document. A missing field parses to null, and the NullPointerException
          * that follows is caught below.
          */
         public void renderJournalRecord_update (JournalEntry rec)
            {
            try {
                 JSONParser parser = new JSONParser();
                 JSONObject old_parsed = (JSONObject) parser.parse(String.valueOf(rec.record.get("old")));
                 JSONObject new_parsed = (JSONObject) parser.parse(String.valueOf(rec.record.get("new")));

                 String old_state = (String) old_parsed.get("state");
                 String new_state = (String) new_parsed.get("state");

                 Log.debug(logname, "UPDATE: old state: " + old_state + " new state: " + new_state);

            } catch (Exception e) {
                 e.printStackTrace();
                 Log.error(logname, "ERROR while parsing json for journal");
            }
            }


         /**
          * Dispatches on the action field. Mail rows are written to the document, and lifecycle
          * actions only set dates. msg-comment rows are ignored here because render has already
          * copied their text onto the matching mail row.
          */
         public void renderJournalRecord (TexRender doc, JournalEntry journal_entry)
            {
            if (journal_entry.record == null)
               return;

            String action = (String)journal_entry.record.get("action");

            if      ("mail".equals(action))          renderJournalRecord_mail(doc, journal_entry);
            else if ("approval".equals(action))      renderJournalRecord_approval(journal_entry);
            else if ("confirm".equals(action))       renderJournalRecord_confirmed(journal_entry);
            else if ("update".equals(action))        renderJournalRecord_update(journal_entry);
            else if ("new".equals(action))           renderJournalRecord_new(journal_entry);
            else if ("invite".equals(action))        renderJournalRecord_invite(journal_entry);
            else if ("disabled".equals(action))      renderJournalRecord_disabled(journal_entry);
            else if ("msg-comment".equals(action))   { /* do nothing */ }
            else
               Log.debug(logname, "Unhandled action: " + action + " => " + journal_entry.record.toString());
            }

         /**
          * Returns false when the prospect data or the rm user data cannot be loaded, and
          * otherwise returns the result of doc.render; SQL errors propagate to the caller.
          */
         public boolean render() throws FileNotFoundException, IOException, SQLException
            {
            // fetch all journal records
            ArrayList<JournalEntry> journal = new ArrayList<JournalEntry>();
            // Ascending order keeps the table chronological and lets later lifecycle rows
            // overwrite earlier dates.
            try (PreparedStatement stmt = conn.prepareStatement("SELECT id, ctime, message FROM creditsuisse.prospect_users_journal WHERE username = ? ORDER BY ctime ASC"))
               {
            stmt.setString(1, username);
            ResultSet rs = stmt.executeQuery();

            while (rs.next())
               {
               String msg = rs.getString(3);
               Timestamp tst = rs.getTimestamp(2);
               journal.add(new JournalEntry(tst, msg));
               }
               }

            Map<String,JournalEntry> msgs = new HashMap<String,JournalEntry>();
            Map<String,String> comment = new HashMap<String,String>();

            Log.debug(logname, "mapping messages and comments");
            // First pass: collects comments keyed by message id, so a later msg-comment row for
            // the same id replaces an earlier one.
            for (JournalEntry rec: journal)
               {
               String action = rec.getStr("action");

               if ("mail".equals(action))
                  {
                  Log.debug(logname, "Mail action: " + rec.raw);
                  msgs.put(rec.getmsgid(), rec);
                  }
               else if ("msg-comment".equals(action))
                  {
                  Log.debug(logname, "Comment: " + rec.getStr("comment"));
                  comment.put(rec.getmsgid(), rec.getStr("comment"));
                  }
               }

            // start texrender
            TexRender doc = new TexRender(path, "journal-" + username, SiteConfig.getTemplatePath() + "/prospect-journal/");
            Log.debug(logname, "rendering journal entries");

            // render journal records
            doc.append("\\newcommand\\journalRecords{\n");
            // Second pass: the rows become the body of the \journalRecords macro, which the
            // template expands.
            for (JournalEntry rec: journal)
               {
               if ("mail".equals(rec.getStr("action")))
                  {
                  // Returns null when the mail has no comment, and renderJournalRecord_mail then
                  // keeps the record's own comment.
                  rec.comment = comment.get(rec.getmsgid());
                  Log.debug(logname, "mail entry for: " + rec.getmsgid() + " comment: " + rec.comment);
                  }
               renderJournalRecord(doc, rec);
               }
            doc.append("\n}\n");


            ////////////////////////////////////////////////////////////////////////////// prospect info

            // get information about Prospect, from service
            Log.debug(logname, "==> requesting prospect: " + username);
            Properties p = null;
            try {
                  p = CloudDirectory.cs_prospects.get(username);
                  Log.debug(logname, "==> got prospect: " + username);
                  } catch (ServiceFailure e) {
                     Log.error(logname, "Failed to retrieve prospect: " + username);
                  }

            // A ServiceFailure also ends here, because p is still null after the catch.
            if (p == null)
               {
               Log.error(logname, "No prospect data for: " + username);
               return false;
               }

            String p_id       = p.getProperty("id");
            String p_name     = p.getProperty("lastname") + ", " + p.getProperty("firstname");
            String p_addr     = p.getProperty("address");
            String p_postcode = p.getProperty("postcode");
            String p_city     = p.getProperty("city");
            String p_country  = p.getProperty("country");
            String p_address  = "";

            // Only non-empty parts are joined: "Main St 1", "8000", "Town", "CH" give "Main St 1,
            // 8000 Town, CH".
            if (!StrUtil.isEmpty(p_addr))
               p_address += p_addr;

            if (!StrUtil.isEmpty(p_postcode))
               p_address += ", " + p_postcode + " ";

            if (!StrUtil.isEmpty(p_city))
               p_address += p_city;

            if (!StrUtil.isEmpty(p_country))
               p_address += ", " + p_country;

            String p_status   = p.getProperty("state");
            String p_rm       = p.getProperty("rm_username");
            String p_desc     = p.getProperty("description");
            String p_email    = p.getProperty("email");

            // date format yyyy-MM-dd HH:mm:ss
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

            // Fields are URL-decoded in this order. A failure on one field, such as a bad %
            // sequence, skips the remaining fields, which stay undecoded, and rendering carries
            // on.
            try {
                 if(!StrUtil.isEmpty(p_id))
                    {
                    p_id       = URLDecoder.decode(p_id,"UTF-8");
                    }
                 if(!StrUtil.isEmpty(p_name))
                    {
                    p_name     = URLDecoder.decode(p_name,"UTF-8");
                    }
                 if(!StrUtil.isEmpty(p_address))
                    {
                    p_address  = URLDecoder.decode(p_address,"UTF-8");
                    }
                 if(!StrUtil.isEmpty(p_status))
                    {
                    p_status   = URLDecoder.decode(p_status,"UTF-8");
                    }
                 if(!StrUtil.isEmpty(p_rm))
                    {
                    p_rm       = URLDecoder.decode(p_rm,"UTF-8");
                    }
                 if(!StrUtil.isEmpty(p_desc))
                    {
                    p_desc     = URLDecoder.decode(p_desc,"UTF-8");
                    }
                 if(!StrUtil.isEmpty(p_email))
                    {
                    p_email    = URLDecoder.decode(p_email,"UTF-8");
                    }
                 } catch (Exception e) {
                      Log.error(logname, "Exception while decoding prospect parameters");
                 }

            // get information about Relationship Manager
            Properties p_rm_info = null;
            try {
                  // Uses the decoded rm username from the prospect record.
                  p_rm_info = CloudDirectory.userattr.lookup(p_rm);
                  Log.debug(logname, "==> got rm user: " + p_rm);
                  } catch (ServiceFailure e) {
                     Log.error(logname, "Failed to retrieve rm user: " + p_rm);
                  }

            if (p_rm_info == null)
               {
               Log.error(logname, "No rm data for: " + username);
               return false;
               }

            // format rm user string: <username> <lastname>, <firstname> (<org_unit>)
            String[] p_rm_array = p_rm.split("@");
            // Keeps the part before "@" in upper case: "ab@x" with lastname Last, firstname First
            // and org_unit Unit gives "AB Last, First (Unit)".
            p_rm = p_rm_array[0].toUpperCase() + " " + p_rm_info.get("user.lastname") + ", " + p_rm_info.get("user.firstname") + " (" + p_rm_info.get("user.org_unit") + ")";

            // define template variables
            doc.def_Text("prospectRM",                      p_rm);
            doc.def_Text("prospectDate",                    date);
            doc.def_Text("prospectStatus",                  p_status);
            doc.def_Text("prospectID",                      p_id);
            doc.def_Text("prospectName",                    p_name);
            doc.def_Text("prospectAddress",                 p_address);
            doc.def_Text("prospectEmail",                   p_email);
            doc.def_Text("prospectDescription",             p_desc);
            doc.def_Date("prospectInvited",                 invite_date);
            doc.def_Date("prospectConfirmed",               confirm_date);
            doc.def_Date("prospectApprovalRequested",       appr_date);
            doc.def_Date("prospectClosed",                  closed_date);

            // got all data, render document
            doc.input("prospect-journal.tex");
            return doc.render();
            }
         }

      /**
       * Gets a pooled connection, renders the journal for who into the handler root and releases
       * the connection in every case. Returns false when there is no connection, on an SQL error,
       * or when rendering fails.
       */
      public boolean createJournal (String who) throws FileNotFoundException, IOException
         {
         Connection conn = Database.getConnection();

         if (conn == null)
            {
            Log.error(logname, "failed to connect to database");
            return false;
            }

         try {
            JournalRenderer renderer = new JournalRenderer(conn, who, root);
            return renderer.render();
            } catch (SQLException e) {
               Log.error(logname, "sql exception: " + e);
            } finally {
               Database.releaseConnection(conn);
            }
         return false;
         }


      /**
       * Returns null for names that are not journal-*.pdf, so that getFileInfo falls back to plain
       * file serving. A matching name renders the PDF again on every request.
       */
      public IFileInfo getJournalFileInf (String fn) throws FileNotFoundException, IOException
         {
         Log.debug(logname, "CS prospect documents: " + fn);

         while (fn.startsWith("/"))
            fn = fn.substring(1);

         if (!fn.startsWith("journal-") || !fn.endsWith(".pdf"))
            return null;

         // "/journal-abc.pdf" loses its leading slash above and then yields who = "abc": the text
         // between the 8-character prefix and ".pdf".
         String who = fn.substring(8, fn.length() - 4);
         Log.debug(logname, "Journal pdf requested for: \"" + who + "\"");

         // Empty names and names with a slash, backslash or NUL are refused before the name
         // reaches the SQL query or the output file name.
         if (who.isEmpty() || who.indexOf('/') >= 0 || who.indexOf('\\') >= 0 || who.indexOf('\0') >= 0)
            {
            Log.error(logname, "Invalid journal file name: " + fn);
            throw new FileNotFoundException(fn);
            }
         Log.debug(logname, "root" + root);

         if (!createJournal(who))
            {
            Log.error(logname, "Journal rendering failed for user: " + who);
            throw new IOException("Journal rendering failed for user: " + who);
            }

         // Points at the requested name inside the root that the renderer wrote into.
         return new LocalFileInfo(root + "/" + fn);
         }

      /**
       * Journal names are checked first; every other name is served by the base handler.
       */
      public IFileInfo getFileInfo (String filename) throws FileNotFoundException, IOException
         {
         IFileInfo inf = getJournalFileInf (filename);
         if (inf != null)
            return inf;
         return super.getFileInfo(filename);
         }
   }
