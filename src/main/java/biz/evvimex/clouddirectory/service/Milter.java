/*
 * Runs a milter server on the configured port that vets each mail transaction and then records it.
 * allocHandler returns a new MilterHandler on every call, so the fields that carry data from
 * envfrom, envrcpt, header and body through to eom are never shared between handlers. envfrom and
 * envrcpt refuse senders and recipients that have no user attributes or that the access map
 * denies. eom checks the To header, the EAM copy rules and the attachment names, writes prospect
 * journal records and, when enabled, stores the message as an EML file. startup starts the server
 * loop on a thread of its own through run.
 */
package biz.evvimex.clouddirectory.service;

import biz.evvimex.clouddirectory.SiteConfig;
import biz.evvimex.jilter.JilterLog;
import biz.evvimex.jilter.JilterServer;

import com.sendmail.jilter.JilterEOMActions;
import com.sendmail.jilter.JilterHandler;
import com.sendmail.jilter.JilterHandlerAdapter;
import com.sendmail.jilter.JilterStatus;

import de.syrivik.nanoweb.core.StrUtil;
import de.syrivik.nanoweb.service.ServiceFailure;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * Implements Runnable so that startup can hand a Milter to a Thread; run() passes the configured
 * socket address to the inherited run(InetSocketAddress).
 */
public class Milter extends JilterServer implements Runnable
{
    /**
     * Quotes a value for the hand-built journal record. Double quotes inside become single quotes,
     * so say "hi" turns into "say 'hi'" and cannot end the string early; backslashes and the line
     * breaks and tabs of a folded header are escaped. Null stays null and prints as the bare word
     * null.
     */
    private static String escape(String s)
    {
	if (s == null)
	    return s;
	
	// Backslashes are doubled first. If that came last, it would also double the backslashes that
	// the later replacements add, so a line break would become four characters instead of the
	// two-character \n.
	String ret = s.replace("\\", "\\\\").replace( '"', '\'' ).replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
	return '"' + ret + '"';
    }
    
    /**
     * Static, so it is created once when the class loads and all Milter instances share it, with
     * the size taken from SiteConfig at that moment.
     */
    static ExecutorService threadPool = Executors.newFixedThreadPool(SiteConfig.getThreadPoolSize());

    /**
     * Fields collect data from envfrom, envrcpt, header and body for use in eom. flush() clears
     * them at the start of each message and after a successful eom.
     */
    class MilterHandler extends JilterHandlerAdapter
    {
	private String         sender = null;
	/**
	 * Set only by a non-empty To header; eom rejects the message while this is still false.
	 */
	private boolean        receiver_to = false;
	private String         subject = null;
	private String         date = null;
	private String         msgid = null;
	/**
	 * The org unit of the first EAM recipient accepted; later EAM recipients must match it.
	 */
	private String         eam_org_unit = null;
	private String         sender_class = null;
	/**
	 * Holds the whole message body in memory until eom reads it for attachment names and writes it
	 * into the EML file.
	 */
	private ByteArrayOutputStream bodyOut = new ByteArrayOutputStream();
	private String         prospect_direction = "";
	/**
	 * Addresses of class PB-PR, whether sender or recipient; eom writes one journal record for
	 * each of them.
	 */
	private ArrayList<String> prospect_users = new ArrayList<String>();
	/**
	 * Filled only while the sender's class is ECU, under the keys "cc", "from" and "to". Once it
	 * is non-empty, eom runs the EAM checks.
	 */
	private Map<String,String> eam_users = new HashMap<String,String>();
	/**
	 * Every non-prospect participant; eom lists these as peers in each prospect's journal record.
	 */
	private ArrayList<String> rm_users = new ArrayList<String>();
	/**
	 * Headers in arrival order, each written as "name: value" and joined with \n. eom writes them
	 * ahead of the body in the EML file.
	 */
	private String         full_header = "";
	private String 		   eml_file_name = null;
	private final long MEGABYTE = 1024L * 1024L;
	private Runtime runtime = Runtime.getRuntime();

	public long bytesToMegabytes(long bytes) {
	    // Integer division truncates, so 1,572,864 bytes (1.5 MB) gives 1.
	    return bytes / MEGABYTE;
	}        
	private boolean isInQueueDir(File file) throws IOException
	{
	    // Builds the base path the same way eom builds the EML path, by appending a name to
	    // milterQueue(). It then compares canonical parents, so a name holding separators or ..
	    // that resolves to another directory gives false. A base without a parent also gives
	    // false.
	    File base = new File(SiteConfig.milterQueue() + "queue.eml").getCanonicalFile().getParentFile();
	    File parent = file.getCanonicalFile().getParentFile();
	    return base != null && base.equals(parent);
	}

	private void flush()
	{
	    sender		       = null;
	    msgid              = null;
	    subject            = null;
	    date               = null;
	    eam_org_unit       = null;
	    sender_class       = null;
	    bodyOut            = new ByteArrayOutputStream();
	    prospect_direction = "";
	    prospect_users     = new ArrayList<String>();
	    eam_users 		   = new HashMap<String,String>();
	    rm_users 	       = new ArrayList<String>();
	    full_header        = "";
	    eml_file_name	   = null;
		// receiver_to must be cleared too. Otherwise a To header from the previous message would
		// let the next one pass the check in eom.
		receiver_to		   = false;
	}
	@Override
	public int getSupportedProcesses()
	{
	    /* protocol step flags bit mask */
	    return 61;
	}

	@Override
	public int getRequiredModifications()
	{
	    /* message modification flags bit mask: add headers (1), add recipients (4), change headers (16) */
	    return 21;
	}

	// called at the beginning of each connection
	@Override
	public JilterStatus connect(String hostname, InetAddress address, Properties properties) {
		// freeMemory is the free part of the heap currently allocated, in whole megabytes after
		// truncation. With a threshold of 64 and 63.9 MB free, 63 <= 64 and the connection is
		// deferred with TEMPFAIL so the sending server retries later. A failure while checking is
		// deferred the same way.
		try {
			JilterLog.debug("connect: got connection from : " + hostname + " Max heap : " + bytesToMegabytes(runtime.maxMemory()) +
					" Free : " + bytesToMegabytes(runtime.freeMemory()) + " total : " + bytesToMegabytes(runtime.totalMemory()));
			if (bytesToMegabytes(runtime.freeMemory()) <= SiteConfig.getFreeMemoryThreshold()) {
				JilterLog.error("Memory is full...please make it free to send more emails.");
				return JilterStatus.SMFIS_TEMPFAIL;
			}
		} catch (Exception e) {
			JilterLog.error("Error while checking for available memory");
			return JilterStatus.SMFIS_TEMPFAIL;
		}
		return JilterStatus.SMFIS_CONTINUE;
	}

	// called at the beginning of each email msg
	@Override
	public JilterStatus envfrom(String[] argv, Properties properties)
	{
	    JilterLog.edebug("In envfrom method");
	    // The previous message on this connection may have ended without a successful eom.
	    flush();
	    try
	    {
			// An empty {mail_addr} is the null sender used by bounces. It skips the user lookup,
			// so sender_class stays null and no ECU header capture happens for this message.
			sender = properties.getProperty("{mail_addr}");
			if ("".equals(sender))
			{
				JilterLog.debug("envfrom: empty envelope from ... assuming internal notify");
				return JilterStatus.SMFIS_CONTINUE;
			}

			/* check for prospect sender */
			Properties user_info = CloudDirectory.userattr.lookup(sender);
			// An unknown sender rejects the whole message before any recipient is seen.
			if(user_info == null)
			{
				JilterLog.error("Cant find sender user: "+sender);
				return JilterStatus.SMFIS_REJECT;
			}
			sender_class = user_info.getProperty("user.class");
			JilterLog.debug("Sender class  is " + sender_class);

			// A prospect sender sets the direction pr2rm and joins the prospect list; any other
			// sender counts as a peer.
			if ("PB-PR".equals(user_info.getProperty("user.class")))
			{
				prospect_direction = "pr2rm";
				prospect_users.add(sender);
			}
			else
			{
				rm_users.add(sender);
			}

			JilterLog.debug("{mail_addr} is " + sender);

			return JilterStatus.SMFIS_CONTINUE;
	    }
	    catch (Exception e)
	    {
		JilterLog.error("Error in envfrom",e);
		return JilterStatus.SMFIS_REJECT;
	    }
	    
	}

	@Override
	public JilterStatus header(String name, String value)
	{
	    JilterLog.debug("got header: name=\"" + name + "\" value=\"" + value + "\"");

	    // The first header starts the string and each later one is appended after a \n, so there
	    // is no leading line break.
	    if("".equals(full_header)){
	    	   full_header = name + ": " + value;
	    }else{
	    	   full_header = full_header + "\n" + name + ": " + value;
	    }
	    
	    // Lower-casing makes the matching case-insensitive, so SUBJECT and Subject match alike. A
	    // null name is matched as empty, while full_header above still records the original name.
	    String n = name == null ? "" : name.toLowerCase();

	    if (n.equals("subject"))
	    {
		subject = value;
	    }
	    else if (n.equals("date"))
	    {
		date = value;
	    }
	    else if (n.equals("message-id"))
	    {
		msgid = value;
	    }
		else if (n.equals("to"))
	    {
		if(!StrUtil.isEmpty(value))
	    	{
			receiver_to = true;
	    	}
	    }
	    // A repeated header of the same name overwrites the earlier map entry, so the last one
	    // counts.
	    if(sender_class != null && sender_class.equals("ECU")){
	           if(n.equals("cceam")){
	        	   /* the "cc" key holds the CCEAM header value (YES or NO) */
	        	   eam_users.put("cc", value);
	           }else if(n.equals("from")){
	        	   eam_users.put("from", value);
	           }else if(n.equals("to")){
	               eam_users.put("to", value);
	           }
	    }
	    return JilterStatus.SMFIS_CONTINUE;
	}

	@Override
	public JilterStatus body(ByteBuffer bodyBuf)
	{
		if (prospect_direction != null) /* need body only if mail is being journaled */
		{
			try
			{
				// Copies the remaining bytes of this chunk and appends them, so bodyOut grows with
				// each body call until eom.
				byte[] tmp = new byte[bodyBuf.remaining()];
				bodyBuf.get(tmp);
				bodyOut.write(tmp);
			}
			catch (IOException e)
			{
				JilterLog.debug("IOexception in receiving body");
				return JilterStatus.SMFIS_TEMPFAIL;
			}
		}
		return JilterStatus.SMFIS_CONTINUE;
	}

	@Override
	public JilterStatus envrcpt(String[] argv, Properties properties)
	{
	    try
	    {
		String rcpt  = properties.getProperty("{rcpt_addr}");

		String email = sender + "=>" + rcpt;
		
		// Under milter semantics SMFIS_ACCEPT accepts the whole message, so for a null sender no
		// later callback, eom included, runs. Such a message is neither journaled nor stored.
		if ((sender == null) || ("".equals(sender)))
		{
		    JilterLog.debug("envrcpt: empty envelope from ... assuming internal notify");
		    return JilterStatus.SMFIS_ACCEPT;
		}

		if ("monitoring@mailhost.example".equals(rcpt))
		{
		    JilterLog.debug("Accepting " + email + " (monitoring mailbox)");
		    return JilterStatus.SMFIS_ACCEPT;
		}

		// Listed unrestricted senders are accepted outright here, before the access map and the
		// user lookup.
		if(SiteConfig.unrestricted_senders != null){
		    for (int i=0; i < SiteConfig.unrestricted_senders.length; i++)
		    {
		    	if (sender.equals(SiteConfig.unrestricted_senders[i]))
		    		return JilterStatus.SMFIS_ACCEPT;
		    }
		}
		/* Check agains Accessmap */
		if (!CloudDirectory.accessdb.check(sender, rcpt))
		{
		    JilterLog.debug("Rejecting " + email + " (accessmap denied)");
		    return JilterStatus.SMFIS_REJECT;
		}

		/* check if it is an EAM user, if so, only allow it if no other
		   company is there (we don't support mixed cc lists) */

		Properties rcpt_info = CloudDirectory.userattr.lookup(rcpt);
		if(rcpt_info == null)
		{
			/* recipient passed the access map but has no user attributes */
			JilterLog.debug("Rejecting " + email + " (no such user)");
			return JilterStatus.SMFIS_REJECT;
		}
		String rcpt_class = rcpt_info.getProperty("user.class");
		JilterLog.debug("User Class " + rcpt_class);

		// Under milter semantics a reject from envrcpt refuses only this recipient. Example: the
		// first EAM recipient has unit A and sets eam_org_unit to A; a second one in unit B is
		// refused, while another one in unit A is accepted. A missing org unit counts as the empty
		// string.
		if ("EAM".equals(rcpt_class))
		{
		    String org_unit = rcpt_info.getProperty("user.org_unit");

		    if(org_unit == null)
			org_unit = "";

		    if ((eam_org_unit != null) && (! eam_org_unit.equals(org_unit)))
		    {
			JilterLog.debug("Rejecting " + email + " (conflicting EAM company: " + org_unit + " != " + eam_org_unit + ")");
			return JilterStatus.SMFIS_REJECT;
		    }

		    JilterLog.debug("Sending to EAM company: " + org_unit);
		    eam_org_unit = org_unit;
		}

		// A prospect recipient sets rm2pr even when envfrom already set pr2rm, so for
		// prospect-to-prospect mail the last value written wins.
		if ("PB-PR".equals(rcpt_class))
		{
		    prospect_direction = "rm2pr";
		    prospect_users.add(rcpt);
		}
		else
		{
		    rm_users.add(rcpt);
		}

		JilterLog.debug("Accepting " + email);
		
		return JilterStatus.SMFIS_CONTINUE;
	    }
	    catch (Exception e)
	    {
		JilterLog.error("Error in envrcpt",e);
		return JilterStatus.SMFIS_REJECT;
	    }
	}

	/**
	 * Runs the checks that need the complete message and writes its records, in this order: the To
	 * header, EAM access and copy, attachment names, the prospect journal, then the EML store.
	 * Only the final path calls flush(); the early returns leave the fields set until envfrom
	 * clears them for the next message.
	 */
	@Override
	public JilterStatus eom(JilterEOMActions eomActions, Properties properties)
	{
			JilterLog.debug("in EOM ...");
		    JilterLog.debug("Size of map : " + eam_users.size() + "MAP : " + eam_users.toString());
			String eam_cc = null;

			if(!receiver_to) return JilterStatus.SMFIS_REJECT;

		    if(eam_users.size() > 0 ){

				if(!check_eam_access()){
			               return JilterStatus.SMFIS_REJECT;
				}

				if(eam_users.containsKey("cc")){

					JilterLog.debug("CC : " + eam_users.get("cc"));

					// The match with YES is case-sensitive, so yes or Yes adds no copy.
					if(eam_users.get("cc").equals("YES")){
						try{
								JilterLog.debug("FROM ADDRESS : " + eam_users.get("from"));
				    		    // The EAM address comes from the first address in the From header,
				    		    // not the envelope sender. It is added both as an envelope
				    		    // recipient and as a visible Cc header, and any failure rejects
				    		    // the message.
				    		    InternetAddress fromAddress[] = InternetAddress.parse(eam_users.get("from"),false);
								eam_cc = CloudDirectory.accessdb.db_get_eam(fromAddress[0].getAddress());
								JilterLog.debug("EAM ADDRESS : " + eam_cc);
								eomActions.addrcpt(eam_cc);
								eomActions.addheader("Cc", eam_cc);
						}
						catch (Exception e){
							JilterLog.error("Error in eom while adding EAM to CC",e);
							return JilterStatus.SMFIS_REJECT;
						}
					}
				}
			}

			BufferedReader reader = null;
			/*
			 * Search for attachement names available in the body
			 * */
			String attachment_names = null;
			String a_name = null;
			try {
				// Reads the buffered body line by line in the platform default charset, looking
				// for MIME part headers.
				reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bodyOut.toByteArray())));
				String line;
				while ((line = reader.readLine()) != null) {
					/*skip part deliminator */
					if (line.startsWith("---")) {
						JilterLog.debug("GOT PART DELIMITER: " + line);
						continue;
					}
					// Continuation lines, which start with a space, are joined onto the header
					// without a separator. The line that ends the header block is then dropped,
					// because the outer loop reads the next line.
					if(line.startsWith("Content-Type: ")) {
						String content_type = line.substring(14);
						line = reader.readLine();
						while (line != null && line.startsWith(" ")) {
							content_type = content_type + line;
							line = reader.readLine();
						}
						// Example: for application/pdf; name="a.pdf" the text after name= is
						// "a.pdf" with its quotes, and the quoted branch keeps a.pdf. Unquoted,
						// name=a.pdf; x=y keeps the text up to the semicolon. A quoted name with
						// no closing quote keeps the rest of the text. A match at position 0 or 1
						// is not taken as a name.
						int start_pos  = content_type.indexOf("name=");
						if(start_pos > 1) {
							line = content_type.substring(start_pos + 5);
							a_name = line;
							if(line.startsWith("\"")){
								int npos = line.indexOf("\"", 1);
								if(npos > 0) a_name = line.substring(1, npos);
								else {
									a_name = line.substring(1);
								}
							}else{
								int npos = line.indexOf(";");
								if(npos > 0) a_name =  line.substring(0, npos);
							}
							if(attachment_names == null) attachment_names = escape(a_name);
							else
								attachment_names = attachment_names + ", " + escape(a_name);
							JilterLog.debug("Attachment name: " + MimeUtility.decodeText(a_name));
							// decodeText turns RFC 2047 encoded words into plain text before
							// validation; one name that fails validation rejects the whole
							// message.
							if (!SiteConfig.validateAttachment(MimeUtility.decodeText(a_name))) {
								JilterLog.error("Invalid attachment : " + a_name);
								return JilterStatus.SMFIS_REJECT;
							}
						}else{
							JilterLog.debug("MISSING ATTACHEMENT NAME");
							JilterLog.debug("Content-Type: " + content_type);
						}
					}
				}
				bodyOut.close();
				reader.close();
			} catch (IOException e) {
					// Also an attachment name in an unknown charset: it cannot be validated.
					JilterLog.error("IOException when reading body buffer or decoding an attachment name", e);
					return JilterStatus.SMFIS_REJECT;
			}

			if (prospect_direction != null) /* need to write journal entries for mail connected to prospects */
			{
				// One record per prospect, and each lists every peer. A message from one RM to two
				// prospects gives two records, each with that RM as its only peer.
				for (String prospect : prospect_users)
				{
						String peers    = null;
						for (String rm : rm_users)
						{
							if (peers == null)
								peers = escape(rm);
							else
								peers = peers + ", " + escape(rm);
						}

						String rec = "{ \"action\": \"mail\"" +
								", \"direction\": " + escape(prospect_direction) +
								", \"msgid\": " + escape(msgid) +
								", \"subject\": " + escape(subject) +
								", \"date\": " + escape(date) +
								", \"peers\": [ " + peers + " ]" +
								((attachment_names == null) ? "" : ", \"attachements\": [ " + attachment_names + " ]") +
								" } ";
								// A failed journal write is only logged, so the mail still goes
								// on.
								try
								{
									if(SiteConfig.logProspectJournal())
									CloudDirectory.cs_prospects_journal.add(prospect, rec);
								}
								catch(ServiceFailure ex)
								{
									JilterLog.error("ServiceFailure on writing prospect journal record: "+ex);
								}
					}
			}

		try
		{	
				// The EML file is written in the queue directory, then moved into the store in one
				// atomic step so the store never holds a partial file. Missing directories are
				// created with their parents. A move across file systems throws and defers the mail.
				if(SiteConfig.elarEnable()){
					File dir = new File(SiteConfig.milterQueue());
					if(!dir.exists()) dir.mkdirs();
					dir = new File(SiteConfig.elarStore());
					if(!dir.exists()) dir.mkdirs();
					// The file name is derived from the Message-ID. isInQueueDir refuses a name
					// that resolves outside the queue directory, and an existing file of the same
					// name is overwritten.
					eml_file_name = StrUtil.parseAddress(msgid)+".eml";
					File file = new File(SiteConfig.milterQueue() + eml_file_name);
					if(!isInQueueDir(file)) {
						JilterLog.error("Invalid message id for EML file name: " + msgid);
						return JilterStatus.SMFIS_REJECT;
					}
					if(!file.exists()) file.createNewFile();
					try (FileOutputStream emlStream = new FileOutputStream(file)) {
						// Header lines joined with \n are followed by a CRLF pair, which forms the
						// blank line that ends the headers, and then the raw body. The headers are
						// encoded with the default charset.
						emlStream.write(full_header.getBytes());
						emlStream.write("\r\n\r\n".getBytes());
						emlStream.write(bodyOut.toByteArray());
						emlStream.flush();
					}
					JilterLog.debug("Successful write EML file.");
					// When an EAM copy was added in this eom, the file on disk is parsed with
					// JavaMail, given the Cc header as well and written back over itself. Any
					// failure defers the mail and leaves the file in the queue directory.
					if(eam_cc != null){
					/* Special case EAM*/
							FileInputStream orgFIS = null;
							MimeMessage mimeMessage = null;
							OutputStream orgFOS = null;
							try{
								Session mailSession = Session.getDefaultInstance(new Properties());
								File mimeFile = new File(SiteConfig.milterQueue()+eml_file_name);
								orgFIS = new FileInputStream(mimeFile);
								mimeMessage = new MimeMessage(mailSession, orgFIS);
								mimeMessage.addHeader("Cc",eam_cc);
								mimeMessage.saveChanges();
								orgFOS = new FileOutputStream(mimeFile);
								mimeMessage.writeTo(orgFOS);

							}catch(Exception e){
								JilterLog.error("Error while whandling special case of EAM: " + e);
								return JilterStatus.SMFIS_TEMPFAIL;
							}
							finally{
								if (orgFIS != null) orgFIS.close();
								if (orgFOS != null) {
									orgFOS.flush();
									orgFOS.close();
								}
								if (mimeMessage != null) {
									mimeMessage.getInputStream().close();
									mimeMessage.getRawInputStream().close();
								}
							}
					}
					// The file keeps its name in the store directory; ATOMIC_MOVE either moves it
					// in one step or throws.
					Files.move(file.toPath(), (new File (SiteConfig.elarStore() + file.getName()).toPath()) , StandardCopyOption.ATOMIC_MOVE);
					JilterLog.debug("File moved to ELAR-Store");
				}
		}
		catch(IOException ex)
		{
				JilterLog.error("Error while writing eml file: " + ex);
				return JilterStatus.SMFIS_TEMPFAIL;
		}
		catch(Exception e)
		{
				JilterLog.error("Error while writing eml file: " + e);
				return JilterStatus.SMFIS_TEMPFAIL;
		}

		flush();

	    // If no errors, accept mail

		return JilterStatus.SMFIS_CONTINUE;
    	}
    	/**
    	 * Grants access when any address in the captured To header has class RME, RM or PB-RM. A
    	 * missing To header, a parse error or an address with no user attributes ends the check
    	 * with false through the catch.
    	 */
    	public boolean check_eam_access(){
    			/* Only Rm/RME are allowed send to EAM on behalf of ECUs */
    			try {
    				boolean access = false;
   				    JilterLog.debug("Check access for ECUs");
   				    InternetAddress to[] = InternetAddress.parse(eam_users.get("to"),false);
        			for(InternetAddress u : to){
        			Properties p = CloudDirectory.userattr.lookup(u.getAddress());
        			String u_class = p.getProperty("user.class");
					if(u_class != null && ( u_class.equals("RME") || u_class.equals("RM") || u_class.equals("PB-RM") ) ){
						access = true;
						break;
					}
				}
				return access;
    			} catch(Exception e){
				JilterLog.error("ServiceFailure on checking ECU => EAM via RME only: " + e);
				return false;
			}
    	}
    }
    public boolean isValidEmailAddress(String address) {
        Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
    	Matcher matcher = pattern.matcher(address);
    	return matcher.matches();
    }
    

    @Override
    public JilterHandler allocHandler()
    {
	return new MilterHandler();
    }

    @Override
    public void run()
    {
	JilterLog.debug("Socket address specified is " + SiteConfig.getMilterPort());
	// The address has a port only, so the server listens on every local address.
	InetSocketAddress socketAddress = new InetSocketAddress(SiteConfig.getMilterPort());
	try
	{
	    run(socketAddress);
	}
	catch (IOException e)
	{
	    // Only logged; the server thread then ends and nothing restarts it.
	    JilterLog.error("IO Exception: " + e, e);
	}
    }

    public static void startup()
    {
	// Each call starts one more server thread.
	new Thread(new Milter()).start();
    }
}
