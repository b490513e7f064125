/*
 * Turns one stored email file into an XML archive record and inserts it into a database table.
 * writeXML drives the run. It opens a pooled connection into the shared conn field, reads the MIME
 * message, and looks up the sender's class, contract numbers and identifier through the query
 * methods. It then walks the message parts with parseContent, which fills the bodyContent and
 * att_arr fields. The record is built from those values plus the whole file in Base64 and stored
 * with storeData, and the file is then deleted or moved to the archive directory. The query
 * methods read conn, so they work only while writeXML holds it or after a caller sets it.
 */
package biz.evvimex.clouddirectory.core;

import biz.evvimex.clouddirectory.SiteConfig;
import biz.evvimex.clouddirectory.db.Database;
import biz.evvimex.clouddirectory.service.UserAttributes;

import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.core.StrUtil;
import de.syrivik.nanoweb.service.ServiceFailure;

import gnu.mail.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.activation.MimeType;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class ELAR {
  private final String logname = "ELAR";
  /**
   * Set by writeXML and released in its finally block; every query method reads it.
   */
  Connection conn;
  /**
   * Sender properties from the user lookup; only user.class is read from them.
   */
  Properties sender_pr;
  /**
   * Plain text collected by parseContent from every text/plain part without a file name; emptied
   * once the record has taken its excerpt.
   */
  StringBuilder bodyContent = new StringBuilder();
  /**
   * One map per attachment with the keys name, data and content-type, filled by parseContent and
   * read once by writeXML, which then sets the field to null.
   */
  ArrayList<Map <String,String>> att_arr = new ArrayList<Map<String,String>>();

  public boolean storeData(String sender , String result) throws ServiceFailure{
    try{
      //SIZE IN KB
      double size = (result.getBytes().length ) / 1024.0 ;
      // Size is the default-charset byte count divided by 1024, so a 2048-byte record stores 2.0.
      // True is returned only after the insert; any failure is logged and gives false.
      try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO creditsuisse.elar (sender,data,content_size) values(?,?,?)")) {
        stmt.setString(1,sender);
        stmt.setString(2,result);
        stmt.setDouble(3,size);
        stmt.executeUpdate();
        return true;
      }
    }catch(Exception e){
      Log.error(logname,"Error while storing data to elar table",e);
    }
    return false;
  }

  /**
   * Returns "cif,buid" from the first recipient, in header order, that has a contract row with
   * this sender, or null when none matches or on error. A null buid column shows up as the text
   * "null", for example "4711,null".
   */
  public String getCIF(String sender , Address[] address) throws ServiceFailure{
    try{
      // The general Address array is joined into one header string and parsed again to get
      // InternetAddress objects.
      for (InternetAddress ia: InternetAddress.parse(InternetAddress.toString(address))){
        Log.debug(logname,"Address : " + ia.toString());
        String s_address = ia.getAddress();
        Log.debug(logname,"Receiver : " + s_address);
        try (PreparedStatement stmt = conn.prepareStatement("SELECT cif,buid from clouddirectory.contractmap where sender_username = ? AND receiver_username = ?")) {
          stmt.setString(1,sender);
          stmt.setString(2,s_address);
          ResultSet rs = stmt.executeQuery();
          if(rs.next()){
            return rs.getString("cif")+ "," + rs.getString("buid");
          }
        }
      }
    }catch(Exception e){
      Log.error(logname,"Error while reading CIF number",e);
    }
    return null;
  }
  /**
   * The role code picks the table: EAM, then PB-RM, RME and RM, then PB-PR, then PB-CU, ECU and CU
   * each query their own table. Any other code returns null with no query. The first column of the
   * first matching row is the result.
   */
  public String getPID(String username,String code) throws ServiceFailure{
    try{
      PreparedStatement stmt = null;
      if (code.equals("EAM")){
        stmt = conn.prepareStatement("select ident from creditsuisse.eam where username=?");
      }else if(code.equals("PB-RM") || code.equals("RME") || code.equals("RM")){
        stmt = conn.prepareStatement("select ident from creditsuisse.employee where username=?");
      }else if (code.equals("PB-PR")){
        stmt = conn.prepareStatement("select id from creditsuisse.prospect_users where username=?");
      }else if (code.equals("PB-CU") || code.equals("ECU") || code.equals("CU")){
        stmt = conn.prepareStatement("select ident from creditsuisse.pb_customer where username=?");
      }
      if (stmt == null){
        return null;
      }
      stmt.setString(1,username);
      try {
        ResultSet rs = stmt.executeQuery();
        if (rs.next()){
          return rs.getString(1);
        }
      } finally {
        // The statement can stay null above, so it is closed by hand here rather than by
        // try-with-resources.
        stmt.close();
      }
    }catch(SQLException e){
      Log.error(logname,"Error while getPID",e);
    }
    return null;
  }
  /**
   * Returns "lastname, firstname", e.g. "Doe, Jane"; null when the user is unknown, which the
   * record then writes as the text "null".
   */
  public String getUserName(String username) throws ServiceFailure{
    try (PreparedStatement stmt = conn.prepareStatement("select * from clouddirectory.users where username=?")) {
      stmt.setString(1,username);
      ResultSet rs = stmt.executeQuery();
      if (rs.next()){
        return rs.getString("lastname") + ", " + rs.getString("firstname");
      }
    }catch(SQLException e){
      Log.error(logname,"Error in getUserName",e);
    }
    return null;
  }

  /**
   * Ampersand must be replaced first, or the entities added by the later replacements would be
   * escaped again. Example: "a<b & c" becomes "a&lt;b &amp; c". Null becomes the text "null".
   * Quotes are left as they are, which is enough for element content.
   */
  private static String escapeXml(String value){
    return String.valueOf(value).replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
  }

  /**
   * Returns false when the file is missing, or when the record could not be stored, which leaves
   * the file in the store for a later run. Every other failure is logged, and true is returned.
   * The connection is released on every path.
   */
  public boolean writeXML(String eml_file){
    String path="";
    File f=null;
    FileInputStream mimeis=null;
    MimeMessage message=null;
    try{
      Log.debug(logname,"Start thread>>>>>>>>>> " + eml_file);
      path=SiteConfig.elarStore() + eml_file;
      //Create the connection

      conn = Database.getConnection();
      SimpleDateFormat fraction_time_format = new SimpleDateFormat("HH.mm.ss.SSSSSS");
      SimpleDateFormat time_format = new SimpleDateFormat("HH.mm.ss");
      SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");
      Session session = Session.getDefaultInstance(new Properties());
      f= new File(path);
      String buid = "";
      // Only an existing regular file is processed; anything else is logged and gives false.
      if (Files.exists(f.toPath()) && Files.isRegularFile(f.toPath())){
        mimeis = new FileInputStream(f);
        message = new MimeMessage(session,mimeis);
        message.setFlag(Flags.Flag.DELETED, true);
        // The sender is the first From address, parsed non-strictly.
        InternetAddress[] ia = InternetAddress.parse(message.getFrom()[0].toString(),false);
        String username = ia[0].getAddress();

        Log.debug(logname,"Sender : " + username);
        sender_pr = new UserAttributes().lookup(username);
        String code = sender_pr.getProperty("user.class");
        String cif = getCIF(username,message.getAllRecipients());
        // Splits "cif,buid" back apart. A missing contract or a null buid column gives the fixed
        // BU value 0012; a missing contract also leaves cif null, so the CIF element is left out.
        if (cif != null){
          try{
            buid = cif.split(",")[1];
            if (buid.equals("null")){
              buid = "0012";
            }
            cif = cif.split(",")[0];
          }catch(Exception e){
            Log.error(logname," Failed to parse BUID and CIF");
          }
        }else{
          buid = "0012";
        }
        String pid = getPID(username,code);
        // Must run before the body and attachment elements below, since it fills bodyContent and
        // att_arr.
        parseContent(message.getContent());

        StringBuilder data = new StringBuilder();
        data.append("<ELAR:Doc>");
        System.out.println("BUUUUUUUUUUUUu " + buid);
        data.append("<ELAR:BU>"+escapeXml(buid)+"</ELAR:BU>");
        if (! StrUtil.isEmpty(cif)){
          data.append("<ELAR:CIF>"+escapeXml(cif)+"</ELAR:CIF>");
        }
        // A PID element, upper-cased, is written only for a non-empty pid with code EAM, RM, PB-RM
        // or RME, and EAM also gets User_Prospect_ID. Every other case writes the raw value as
        // User_Prospect_ID. Example: code RM with pid "ab12" gives PID AB12; code PB-CU gives only
        // User_Prospect_ID.
        if (StrUtil.isEmpty(pid) || !(code.equals("EAM") || code.equals("RM") || code.equals("PB-RM") || code.equals("RME") )){
          data.append("<ELAR:User_Prospect_ID>" + escapeXml(pid) + "</ELAR:User_Prospect_ID>");
        }else{
          data.append("<ELAR:PID>" + escapeXml(pid.toUpperCase()) + "</ELAR:PID>");
          if ( code.equals("EAM") ){
            data.append("<ELAR:User_Prospect_ID>" + escapeXml(pid) + "</ELAR:User_Prospect_ID>");
          }
        }
        data.append("<ELAR:Time_Generation>" + time_format.format(new Date()) + "</ELAR:Time_Generation>");
        data.append("<ELAR:Date_Generation>" + date_format.format(new Date()) + "</ELAR:Date_Generation>");
        data.append("<ELAR:Name_sender>" + escapeXml(getUserName(username)) + "</ELAR:Name_sender>");
        data.append("<ELAR:Message_ID>" + escapeXml(StrUtil.parseAddress(message.getMessageID())) + "</ELAR:Message_ID>");
        // One name element per To and per Cc address, in header order; an address with no user row
        // gives the name "null".
        if (message.getRecipients(javax.mail.Message.RecipientType.TO) != null){
          for (InternetAddress ia1: InternetAddress.parse(InternetAddress.toString(message.getRecipients(javax.mail.Message.RecipientType.TO))) ){
            String receiver_name = getUserName(ia1.getAddress());
            data.append("<ELAR:Name_Receiver>" + escapeXml(receiver_name) + "</ELAR:Name_Receiver>");
          }
        }
        if (message.getRecipients(javax.mail.Message.RecipientType.CC) != null){
          for (InternetAddress ia1: InternetAddress.parse(InternetAddress.toString(message.getRecipients(javax.mail.Message.RecipientType.CC))) ){
            String receiver_name = getUserName(ia1.getAddress());
            data.append("<ELAR:Name_CC_Receiver>" + escapeXml(receiver_name) + "</ELAR:Name_CC_Receiver>");
          }
        }
        data.append("<ELAR:Subject>" + escapeXml(message.getSubject()) + "</ELAR:Subject>");
        String body="";
        // A body longer than 200 characters becomes its first 199; a body of exactly 200 stays
        // whole.
        if (bodyContent.length() > 200){
          body = bodyContent.substring(0,199);
        }else{
          body = bodyContent.toString();
        }
        if (! StrUtil.isEmpty(body)){
          body = escapeXml(body);
        }
        data.append("<ELAR:Body>" + body + "</ELAR:Body>");
        // Cleared so that a later record does not repeat this body.
        bodyContent.setLength(0);
        // Date, a dash, then the time; SSSSSS pads the milliseconds to six digits, so 123 ms
        // prints as 000123.
        data.append("<ELAR:timestampe_generation>" + date_format.format(new Date()) +"-"+ fraction_time_format.format(new Date()) + "</ELAR:timestampe_generation>");
        data.append("<ELAR:Data>");
        data.append("<ELAR:Document>");
        // The first Document holds the whole email file, Base64-encoded, with type EML.
        data.append("<ELAR:DS_NM_Unix>" + escapeXml(eml_file) + "</ELAR:DS_NM_Unix>");
        data.append("<ELAR:DSAK>EML</ELAR:DSAK>");
        data.append("<ELAR:Content>");
        Base64OutputStream base64 = null;
        ByteArrayOutputStream bos = null;
        try{
          bos = new ByteArrayOutputStream();
          base64 = new Base64OutputStream(bos);
          FileInputStream file = new FileInputStream(path);
          int character;
          // The file is read again byte by byte from disk, apart from the parsed message.
          while ((character = file.read()) != -1) {
            base64.write(character);
          }
          // Closing writes the encoder's last bytes and padding, so it comes before the buffer
          // is read.
          base64.close();

          data.append(bos.toString()+"</ELAR:Content>");
          file.close();
        }catch(IOException e){
          Log.error(logname,"Error while reading eml file.",e);
        }finally{
          base64.close();
          bos.close();
        }
        data.append("</ELAR:Document>");
        // Each attachment becomes a further Document. With a name, its type is the upper-cased
        // text after the last dot, so report.pdf gives PDF and a name with no dot is used whole.
        // Without a name, a fixed placeholder name and the MIME subtype are used.
        for (Map <String,String> attach : att_arr ){
          data.append("<ELAR:Document>");
          if (attach.get("name") != null){
            data.append("<ELAR:DS_NM_Unix>" + escapeXml(attach.get("name")) + "</ELAR:DS_NM_Unix>");
            String s = attach.get("name").toUpperCase();
            data.append("<ELAR:DSAK>" + escapeXml(s.substring(s.lastIndexOf(".")+1)) + "</ELAR:DSAK>");
          }else{
            data.append("<ELAR:DS_NM_Unix>" + "FILENAMEREPLACED" + "</ELAR:DS_NM_Unix>");
            data.append("<ELAR:DSAK>" + escapeXml(attach.get("content-type")) + "</ELAR:DSAK>");
          }
          // data holds the part's raw bytes, still in their transfer encoding, one char per byte.
          data.append("<ELAR:Content>" + escapeXml(attach.get("data")) + "</ELAR:Content>");
          data.append("</ELAR:Document>");
        }
        att_arr = null;
        data.append("</ELAR:Data>");
        data.append("</ELAR:Doc>");
        // Returning here skips the delete or archive step, so the file stays for a retry; finally
        // still releases the connection.
        if (!storeData(username,data.toString())){
          return false;
        }
        data.setLength(0);
        mimeis.close();
        message.getInputStream().close();
        message.getRawInputStream().close();
        // With keepEML off the file is deleted; otherwise it is moved atomically into the archive
        // directory under the same name.
        if (! SiteConfig.keepEML() ){
          try{
            if (f.delete())
            {
              Log.debug(logname,f.getName() + " is deleted!");
            }else{
              Log.debug(logname,"Delete operation is failed.");
            }
          }catch(Exception e){
            Log.error(logname,"Error while cleaning up eml files",e);
          }
        }else{
          try{
            File target = new File(SiteConfig.elarArchive()+f.getName());
            Files.move(f.toPath(),target.toPath(),StandardCopyOption.ATOMIC_MOVE);
            Files.deleteIfExists(f.toPath());
            f=null;
            target = null;
          }catch(Exception e){
            Log.error(logname,"Error while move file to archive : " + f.getName(),e);
          }
        }

        Log.debug(logname,"End thread");
        System.gc();
      }else{
        Log.error(logname,"File does not exists !");
        return false;
      }
    }catch(Exception e){
      // Any failure while building the record removes the email file from the store, so it is not
      // picked up again.
      try{
        Files.deleteIfExists(f.toPath());
      }catch(Exception ee){
        f = null;
        Log.error(logname,"Exception + Exception while delete eml if exists ! : ",ee);
      }
      f = null;
      Log.error(logname,"Error in writeXML",e);
    }finally{
      // Closes the message streams; an exception here, such as when no message was read, is only
      // logged before the connection is released.
      try{
        mimeis.close();
        message.getInputStream().close();
        message.getRawInputStream().close();
      }catch(Exception e){
        Log.error(logname,"Error in finally from writeXML",e);
      }
      Database.releaseConnection(conn);
      Log.debug(logname,"Connection to DB released.");
    }
    return true;
  }
  /**
   * Returns the upper-cased subtype, so "application/pdf; name=a.pdf" gives PDF; a type that
   * cannot be parsed gives an empty string.
   */
  public String getMimeSubTypeAsString(String mime_type){
    try{
      MimeType mt = new MimeType(mime_type);
      return mt.getSubType().toUpperCase();
    }catch(Exception e){
      Log.error(logname,"Error while getting mime sub type");
      return "";
    }
  }

  /**
   * Walks the part tree depth first. Multiparts recurse into each part, text/plain without a file
   * name goes to bodyContent, and text/plain with a file name and every non-text part go to
   * att_arr. text/html is only logged. Content that is neither kind is appended as a string. An
   * error inside one attachment is logged and the walk goes on; false comes only from an error
   * that escapes.
   */
  public boolean parseContent(Object content){
    Log.debug(logname,"Call parseContent ");
    try{
      if (content instanceof MimeMultipart){
        MimeMultipart mp = (MimeMultipart)content;
        for (int i=0; i < mp.getCount(); i++) {
          parseContent(mp.getBodyPart(i));
        }
      }else if(content instanceof MimeBodyPart){
        MimeBodyPart p = (MimeBodyPart)content;
        if (p.getContent() instanceof MimeMultipart){
        parseContent(p.getContent());
      }else if (p.isMimeType("text/plain")){
        if (p.getFileName() == null){
          bodyContent.append(p.getContent());
        }else{
          InputStream is=null;
          try{
            String s = MimeUtility.decodeText(p.getFileName());
            Log.debug(logname,"PLAIN TEXT ATTACHMENT: " + p.getFileName() + "decoded: " + s);
            int c;
            is = p.getRawInputStream();
            StringBuffer sb = new StringBuffer();
            while ((c = is.read()) != -1) {
                  sb.append((char)c);
            }
            Map <String,String> attach_map = new HashMap<String,String>();
            attach_map.put("name",MimeUtility.decodeText(p.getFileName()));
            attach_map.put("data",sb.toString());
            attach_map.put("content-type",getMimeSubTypeAsString(p.getContentType()));
            att_arr.add(attach_map);
            sb.setLength(0);
          }catch(Exception e){
            Log.error(logname,"Error in parse content",e);
          }finally{
            is.close();
          }
        }
      }else if (p.isMimeType("text/html")){
        Log.debug(logname,"HTML TEXT: " + p.getContent());
      }else{

        InputStream is=null;
        try{
          Map <String,String> attach_map = new HashMap<String,String>();
          Log.debug(logname,"FILENAME: " + p.getFileName());
          is = p.getRawInputStream();
          int c;
          StringBuffer sb = new StringBuffer();
          while ((c = is.read()) != -1) {
                sb.append((char)c);
          }
          // A part without a file name, such as an inline image, keeps a null name.
          attach_map.put("name",p.getFileName() == null ? null : MimeUtility.decodeText(p.getFileName()));
          attach_map.put("data",sb.toString());
          attach_map.put("content-type",getMimeSubTypeAsString(p.getContentType()));
          att_arr.add(attach_map);
          sb.setLength(0);
        }catch(Exception e){
          Log.error(logname,"Error in parserContent.",e);
        }finally{
          if (is != null) is.close();
        }
      }
    }else{
      Log.debug(logname,"This is completely plain text mail.");
      bodyContent.append((String)content);
    }
  }catch(Exception e){
    Log.error(logname,"Error while parsing the eml file.");
    return false;
  }
  return true;
}
}
