/*
 * Creates a one-time password for a user and mails it to an SMS gateway address for the user's
 * mobile phone. lookup makes the code with OTP.generate, reads user.mobilephone and calls
 * send_otp. The returned array holds the code even when the user or the number is missing, or
 * sending fails. sendSMS is a separate path that calls an HTTP sendsms endpoint. It uses settings
 * read once from the SMS properties file when the class loads.
 */
package biz.evvimex.clouddirectory.service;

import biz.evvimex.clouddirectory.SiteConfig;
import biz.evvimex.clouddirectory.core.Sendmail;
import biz.evvimex.clouddirectory.db.OTP;

import de.syrivik.nanoweb.core.Log;
import de.syrivik.nanoweb.service.IListLookup;
import de.syrivik.nanoweb.service.ServiceFailure;

import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class OTP_Send implements IListLookup
{
	private static final  String logname = "OTP_Send";
	private static String IP = null;
	private static String PORT = null;
	private static String USERNAME = null;
	private static String PASSWORD = null;
	private static String SMSC = null;
	private static String SMSTEXT = null;
	private static String FROM = null;
	private static String PROTOCOL = null;
	private static String CONFIG_FILE = SiteConfig.smsConfigFilePath();
	
	static {
		try {
			Properties properties = new Properties();
			try (FileInputStream in = new FileInputStream(CONFIG_FILE)) {
				properties.load(in);
			}
			IP = properties.getProperty("ip");
			PORT =  properties.getProperty("port");
			USERNAME =  properties.getProperty("username");
			PASSWORD =  properties.getProperty("password");
			SMSC =  properties.getProperty("smsc");
			SMSTEXT =  properties.getProperty("smstext");
			FROM = properties.getProperty("from");
			PROTOCOL = properties.getProperty("protocol");
		}catch(Exception e){
			System.out.println("Error while read property file"+e);
		}
	}

    public static String sendSMS(String destination,String contentMsg) {

	try (DefaultHttpClient httpClient = new DefaultHttpClient()) {
        HttpGet getRequest = new HttpGet(PROTOCOL+"://" + IP + ":" + PORT + "/cgi-bin/sendsms?" + "username=" + URLEncoder.encode(USERNAME) + "&password=" +
				 PASSWORD + "&to=" + destination + "&text=" + URLEncoder.encode(contentMsg) + "&from=" + FROM+ "&smsc=" + SMSC);
		 HttpResponse httpResponse = httpClient.execute(getRequest);
		 int responseCode = httpResponse.getStatusLine().getStatusCode(); 
		 // Status 200 or 202 gives "success"; any other status or any exception gives "fail".
		 if (responseCode == 200 || responseCode == 202){
			return "success";
		 } else
			return "fail";
		}catch(Exception ex){
			System.out.println("Error occured while send SMS" + ex);
			return "fail";
		}
	}

    private boolean send_otp(String mobile, String otp)
    {
	Log.debug(logname,"Sending OTP to mobile phone: "+mobile);

	// The {MSN} placeholder of the configured address is replaced by the phone number and {OTP} by
	// the code; the result of the send is ignored by lookup.
	String addr = SiteConfig.getGlobalConfStr("smsbot-email");
	addr = addr.replace("{MSN}",mobile);
	return Sendmail.mailto(addr.replace("{OTP}",otp), SiteConfig.getGlobalConfStr("smsbot-email"),"",otp);
    }

    @Override
    public String[] lookup(String user) throws ServiceFailure
    {
	String[] pass = new String[1];
	pass[0] = OTP.generate(user);

	Properties up = CloudDirectory.userattr.lookup(user);
	if(up == null)
	{
	    Log.error(logname,"no such user: "+user);
	    return pass;
	}

	String mobile = up.getProperty("user.mobilephone");
	if((mobile == null) || mobile.equals(""))
	{
	    Log.info(logname,"no mobile phone number for: "+user);
		
	    return pass;
	}

	send_otp(mobile,pass[0]);

	return pass;
    }

    /**
     * Both add and remove always return false, so nothing can be changed through this set.
     */
    @Override
    public boolean remove(String key,String token)
    {
	return false;
    }

    @Override
    public boolean add(String key,String token)
    {
	return false;
    }
}
