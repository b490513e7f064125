/*
 * Holds process-wide settings read lazily from clouddird.cf in the config directory, plus helpers
 * for ELAR, attachment filtering and license checks. Every getter goes through loadGlobalConf,
 * which loads the properties once into the static mainconf and exits the process on failure, so
 * config_path must be set first. Numeric getters report missing or malformed values as -1, and
 * boolean getters fall back to a supplied default. A separate ELAR.cf file keeps the current ELAR
 * file name on its first line; new_ELAR_File writes it and current_ELAR_File reads it back.
 */
package biz.evvimex.clouddirectory;

import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.core.StrUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;

public class SiteConfig {
	public static String config_path = null;
	public static Properties mainconf = null;
	private final static String logname = "config";
	public static String[] unrestricted_senders = {};

	// utility stuff
	public final static void loadGlobalConf() {
		// The null check makes loading happen once; it also stops the nested call from
		// regenerate_iOTP_threshold below from reloading, since mainconf is assigned before that
		// call.
		if (mainconf != null)
			return;

		mainconf = new Properties();
		try {
			mainconf.load(new java.io.BufferedInputStream(
					new java.io.FileInputStream(config_path + "/clouddird.cf")));
		} catch (Exception e) {
			Log.error(logname, "Error loading global config: " + e);
			System.exit(1);
		}

		// A comma-separated list; entries are not trimmed, so "a, b" yields " b" with a leading
		// space.
		String u = mainconf.getProperty("unrestricted-senders");
		if(u != null)
			unrestricted_senders = u.split(",");

		regenerate_iOTP_threshold();
	}

	public final static int getGlobalConfInt(String name) {
		loadGlobalConf();
		String str = mainconf.getProperty(name);
		try {
			// A missing key gives null, and Integer.parseInt(null) also throws
			// NumberFormatException, so both absent and malformed values end as -1.
			return Integer.parseInt(str);
		} catch (NumberFormatException x) {
			Log.error(logname, "[" + name + "]=\"" + str + "\"");
			return -1;
		}
	}
	
	/**
	 * Reads a long-valued setting, -1 if missing or broken.
	 * */
	
	public static final long getGlobalConfLong(String name) {
		loadGlobalConf();
		String str = mainconf.getProperty(name);
		try {
			return Long.parseLong(str);
		} catch (NumberFormatException x) {
			Log.error(logname, "[" + name + "]=\"" + str + "\"");
			return -1;
		}
	}

	/**
	 * Whenever StrUtil.parseBool throws ParseException, the problem is logged and def is returned.
	 */
	public final static boolean getGlobalConfBoolean(String name, boolean def) {
		loadGlobalConf();
		String str = mainconf.getProperty(name);
		try {
			return StrUtil.parseBool(str);
		} catch (ParseException x) {
			Log.error(logname, "broken or missing boolean config value [" + name + "]=\"" + str + "\"");
			return def;
		}

	}

	public final static String getGlobalConfStr(String name) {
		loadGlobalConf();
		return mainconf.getProperty(name);
	}

	// regular settings
	public static final int getMilterPort() {
		return getGlobalConfInt("milter-port");
	}

	public static final int getHTTPPort() {
		return getGlobalConfInt("http-port");
	}

	public static final String getDBHost() {
		return getGlobalConfStr("db-host");
	}

	public static final String getDBName() {
		return getGlobalConfStr("db-name");
	}

	public static final String getDBUser() {
		return getGlobalConfStr("db-user");
	}

	public static final String getDBPassword() {
		return getGlobalConfStr("db-password");
	}

	public static final String getProspectDocroot() {
		return getGlobalConfStr("cs-prospect-docroot");
	}

	public static final String getTemplatePath() {
		return new File(config_path).getAbsolutePath() + "/templates/";
	}

	// iOTP
	public static final String getIOTPDocroot() {
		return getGlobalConfStr("iotp.docroot");
	}

	public static final int regenerate_iOTP_threshold() {
		int rv = getGlobalConfInt("iotp.regenerate.threshold");
		// Values below 1, including the -1 for a missing key, are only logged; the value is still
		// returned.
		if (rv < 1)
			Log.error(logname,
					"setting iotp.regenerate.threshold too low. automatic renewal wont work");
		return rv;
	}

	public static final boolean debug_iOTP_keep() {
		return getGlobalConfBoolean("iotp.debug.keep", false);
	}

	public static final boolean debug_iOTP_generate() throws ParseException {
		return getGlobalConfBoolean("iotp.debug.generate", false);
	}
	
	/**
	 * ELAR settings
	 * */
	
	public static final boolean elarEnable() throws ParseException{
		return getGlobalConfBoolean("elar.enable", false);
	}
	
	
	public static final String current_ELAR_File(){
		
		BufferedReader br = null;
		try {
			 br = new BufferedReader(new FileReader(config_path + "/ELAR.cf"));
			 String str;
			// Only the first line counts; an empty file and any read error both yield the string
			// "fail".
			if((str= br.readLine()) != null){
				return str;
			}
			else
				return "fail";
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			try{
				if(br != null)
					br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return "fail";
	}
	
	public static final boolean new_ELAR_File(String newFile){
		File file;
		try {
			file = new File(config_path + "/ELAR.cf");
			if(!file.exists()){
				file.createNewFile();
			}
			
			// FileWriter without append truncates, so the file ends up holding only newFile, which
			// current_ELAR_File then returns as its first line.
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(newFile);
			bw.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	public static final boolean keepEML() throws ParseException{
		return getGlobalConfBoolean("elar.keep.eml", false);
	}
	
	public static final int getThreadPoolSize(){
		return getGlobalConfInt("elar.threadpool.size");
	}
	
	public static final int getFreeMemoryThreshold(){
		return getGlobalConfInt("elar.memory.threshold");
	}
	
	public static final String milterQueue(){
		return getGlobalConfStr("elar.milter.queue");
	}
	
	public static final String elarStore(){
		return getGlobalConfStr("elar.store");
	}
	
	public static final String elarArchive(){
		return getGlobalConfStr("elar.archive");
	}
	
	public static final long elarThreadSleepTime(){
		return getGlobalConfLong("elar.thread.sleep");
	}
	
	public static final boolean validateAttachment(String fileName){
		String allowedAttachments = getGlobalConfStr("milter.allowed.attachments");
		// Takes the text after the last dot with quotes stripped, e.g. "\"Report.PDF\"" gives pdf;
		// a name with no dot is compared whole.
		String ext = fileName.substring(fileName.lastIndexOf(".")+1).replaceAll("\"", "");
		if(ext != null)
			ext = ext.toLowerCase();
		
		System.out.println(" My ext : " + ext);
		
		try{
		// If milter.allowed.attachments is unset, split throws NullPointerException, which is
		// caught below, so every attachment is rejected.
		String[] attachments = allowedAttachments.split(",");
			for (String ext_ : attachments) {
				if(ext.equals(ext_.trim().toLowerCase()))
					return true;
			}
			
			return false;
		}catch (Exception e) {
			System.out.println("Error while validating the attachments.");
			return false;
		}
	}
	
	public static final boolean logProspectJournal(){
		return getGlobalConfBoolean("log_to_journal", false);
	}
	
	/**
	 * SMS notification settings
	 * */
	
	public static final String smsConfigFilePath(){
		return getGlobalConfStr("kannel.config.path");
	}
	
	
	/**
	 * Days left until the license expires, 0 if the key is invalid.
	 * */
	
	public static final long licenseValidDaysLeft(){
		String licenseString = getGlobalConfStr("license.key");
		System.out.println("read licenseString: "+licenseString);
		// license key format: base64(yyyy-MM-dd):md5hex(date)
		SimpleDateFormat fSource = new SimpleDateFormat("yyyy-MM-dd");
		Date today = new Date();
		try{
			// A null key, a key with no colon (index [1] fails), or an unparseable date all throw
			// into the catch and end as 0.
			String dateString = licenseString.split(":")[0];
			dateString = new String(Base64.decodeBase64(dateString));
			
			Date day2 = fSource.parse(dateString);
			
			String sessionString = licenseString.split(":")[1];
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(dateString.getBytes());
			byte byteData[] = md.digest();
			// convert the digest to hex
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
			 // Adding 0x100 forces three hex digits so that substring(1) keeps a zero-padded pair,
			 // e.g. byte 0x0a becomes "10a" and then "0a".
			 sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
			}
			if(sb.toString().equals(sessionString)){
				// Days are truncated toward zero: an expiry 10.5 days ahead gives 10, and a past
				// date gives a negative count.
				long diff = day2.getTime() - today.getTime();
			    return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
			}
		}catch (Exception e) {
			System.out.println("could not read date");
		}
		
		return 0;
	}

}
