/*
 * Holds the settings for the app's SIP user agent. Preference keys and defaults are static
 * constants, and a lazily built shared instance has public fields for the account, registration,
 * call and media settings. getInstance builds that instance on first use: the constructor takes
 * the application context from QQVoiceApp and runs init, which fills realm and username and clears
 * targets set to Configure.NONE. parseLine fills fields from "name=value" lines, and
 * initContactAddress then builds contact_url and from_url from a SipProvider if they are still
 * unset. The static gain getters read stored strings through ConfigUtil and use the static headset
 * and bluetooth fields to choose between headset and handset keys.
 */
package com.calbevex.QQVoice.Core;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.QQVoiceApp;
import com.calbevex.zoolu.sip.address.NameAddress;
import com.calbevex.zoolu.sip.provider.SipProvider;
import com.calbevex.zoolu.sip.provider.SipStack;
import com.calbevex.zoolu.tools.Configure;
import com.calbevex.zoolu.tools.Parser;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class CoreConfig{
	/**
	 * Preference names for lookups through ConfigUtil. Of these, this class itself reads only
	 * KEY_EARGAIN, KEY_HEARGAIN, KEY_MICGAIN and KEY_HMICGAIN.
	 */
	public static final String KEY_PROTOCOL ="protocol";	
	public static final String KEY_FROMUSER ="fromuser";	
	public static final String KEY_RINGTONE ="ringtone";	
	public static final String KEY_EDGE ="edge";
	public static final String KEY_3G ="3g";
	public static final String KEY_WLAN ="wlan";
	public static final String KEY_NODATA ="nodata";
	public static final String KEY_KEEPON ="keepon";
	public static final String KEY_IMPROVE ="improve";
	public static final String KEY_BLUETOOTH ="bluetooth";
	public static final String KEY_EARGAIN ="eargain";
	public static final String KEY_MICGAIN ="micgain";
	public static final String KEY_HEARGAIN ="heargain";
	public static final String KEY_HMICGAIN ="hmicgain";
	public static final String KEY_SELECTWIFI ="selectwifi";
	public static final String KEY_SERVERADDR ="ServerAddr";
	public static final String KEY_SERVERPORT ="ServerPort";
	public static final String KEY_SERVERDOMAIN ="ServerDomain";
	public static final String KEY_PORT ="port";
	public static final String KEY_SERVER ="Server"; 
	public static final String KEY_PROXYSERVER ="ProxyServer"; 
	public static final String KEY_SETMODE ="setmode";
	
	/**
	 * These hold the same strings as KEY_SERVER, KEY_SERVERADDR, KEY_SERVERDOMAIN and
	 * KEY_SERVERPORT, so either set names the same stored entries.
	 */
	public static final String CONFIG_SERVER ="Server";
	public static final String CONFIG_SERVERADDR ="ServerAddr";
	public static final String CONFIG_SERVERDOMAIN ="ServerDomain";
	public static final String CONFIG_SERVERPORT ="ServerPort";
		
	/**
	 * Fallback values for the preferences. None of the DEFAULT_ constants here is read by this
	 * class's own methods.
	 */
	public static final String DEFAULT_PROTOCOL = "udp";
	public static final boolean DEFAULT_MMTEL = false;
	public static final String DEFAULT_MMTEL_QVALUE = "1.00";
	public static final boolean DEFAULT_CALLBACK = false;
	public static final String DEFAULT_VQUALITY = "low";
	public static final int DEFAULT_OLDPOLICY = 0;
	public static final boolean DEFAULT_MESSAGE = false;
	public static final boolean DEFAULT_NODEFAULT = false;
	public static final String DEFAULT_PREFIX = "";
	public static final String DEFAULT_CALLTHRU2 = "";
	public static final boolean DEFAULT_CALLTHRU = false;
	public static final boolean DEFAULT_AUTO_ON = false;
	public static final boolean DEFAULT_AUTO_DEMAND = false;
	public static final boolean DEFAULT_AUTO_ONDEMAND = false;
	public static final String DEFAULT_DNS = "203.0.113.30";
	public static final String DEFAULT_DTMF_TYPE = "sip_info";
	public static final String DEFAULT_SEARCH = "";
	public static final boolean DEFAULT_STUN = false;
	public static final String DEFAULT_STUN_SERVER = "stunserver.org";
	public static final String DEFAULT_STUN_SERVER_PORT = "3478";	//default port
	public static final boolean DEFAULT_MWI_ENABLED = true;  //是否接受短信通知
	public static final boolean DEFAULT_WIFI_DISABLED = false;
	public static final String PREF_COMPRESSION = "compression";

	public static final boolean DEFAULT_ON_VPN = false;
	public static final boolean DEFAULT_VPN = false;
	public static final boolean DEFAULT_POS = false;

	/**
	 * The server constants put address and port together in one "address:port" string. They repeat
	 * the port as an int and give the SIP domain separately. DEFAULT_SERVERPORT below reuses
	 * MASTER_SERVERPORT.
	 */
	public static final String MASTER_SERVER ="203.0.113.10:6060";
	public static final int MASTER_SERVERPORT = 6060;
	public static final String MASTER_SERVERDOMAIN = "sip.provider.example";
	
	public static final String SLAVE_SERVER ="203.0.113.20:6060";
	public static final int SLAVE_SERVERPORT= 6060;
	public static final String SLAVE_SERVERDOMAIN = "sip1.provider.example";
	
	/**
	 * Unlike the constants around them, these switches are not final, so other code can change
	 * them at run time for the whole process.
	 */
	public static boolean LOG_ENABLE = false;
	public static boolean ENCRYPT_ENABLE = false;
	
	public static final boolean DEFAULT_EDGE = true;
	public static final boolean DEFAULT_3G = true;
	public static final boolean DEFAULT_WLAN = true;
	
	public static final boolean DEFAULT_NODATA = false;
	public static final boolean DEFAULT_KEEPON = false;
	public static final boolean DEFAULT_BLUETOOTH = false;
	public static final boolean DEFAULT_IMPROVE = false;
	public static final float DEFAULT_EARGAIN = 1f;
	public static final float DEFAULT_MICGAIN = 1f;
	public static final float DEFAULT_HEARGAIN = 1f;
	public static final float DEFAULT_HMICGAIN = 1f;	
	public static final boolean DEFAULT_SELECTWIFI = false;
	public static final String DEFAULT_PASSWORD = "";
	public static final String DEFAULT_USERNAME = "";
	public static final boolean DEFAULT_SETMODE = false;
	
	public static final int SPEAKERON = 1;
	public static final int SPEAKEROFF = 1;	
	
	/**
	 * getClientInfo puts this text at the start of the client description it builds.
	 */
	public static final String QQVOICE_VERSION = "QQVoice For Android V1.3.0.210";
	public static final int QQVOICE_VERSIONCODE =5;
	public static final int DEFAULT_SERVERPORT = MASTER_SERVERPORT;
	public static final int DEFAULT_LOCALPORT = 5071;
		
    /**
     * Static, and overwritten with Build.MODEL by init each time an instance is built. The
     * starting text is only seen before the first CoreConfig exists.
     */
    public static String devMode = "Unkonw";
	
	public static final String PREF_ON = "on";
	public static final boolean DEFAULT_ON = false;
	public static final String PREF_MMTEL = "mmtel";
	public static final String PREF_MMTEL_QVALUE = "mmtel_qvalue";
	public static final String PREF_PAR = "par";
	public static final boolean DEFAULT_PAR = true;
	public static final String PREF_NODEFAULT = "nodefault";
	public static final String PREF_SEARCH = "search";
	public static final String PREF_OLDPOLICY = "oldpolicy";
	public static final String PREF_PREFIX = "prefix";
	public static final String PREF_MESSAGE = "vmessage";
	public static final String PREF_MWI_ENABLED = "MWI_enabled";
	public static final String PREF_DNS = "dns";
	public static final String PREF_STUN = "stun";
	public static final String PREF_STUN_SERVER = "stun_server";
	public static final String PREF_STUN_SERVER_PORT = "stun_server_port";
	
	public static final String PREF_EXCLUDEPAT = "excludepat";

	public static final String PREF_OLDVIBRATE = "oldvibrate";
	public static final int DEFAULT_OLDVIBRATE = 0;
	public static final String PREF_OLDVIBRATE2 = "oldvibrate2";
	public static final int DEFAULT_OLDVIBRATE2 = 0;
	public static final String PREF_OLDVALID = "oldvalid";
	public static final boolean DEFAULT_OLDVALID = false;
	public static final String PREF_OLDRING = "oldring";
	public static final int DEFAULT_OLDRING = 0;
	public static final String PREF_OWNWIFI = "ownwifi";
	public static final boolean DEFAULT_OWNWIFI = false;
	public static final String PREF_AUTO_ON = "auto_on";
	public static final String PREF_AUTO_DEMAND = "auto_demand";
	public static final String PREF_AUTO_HEADSET = "auto_headset";
	public static final boolean DEFAULT_AUTO_HEADSET = false;
	public static final String DEFAULT_SIPRINGTONE = "";
	public static final String PREF_AUTO_ONDEMAND = "auto_on_demand";
	public static final String PREF_CALLBACK = "callback";
	public static final String PREF_VQUALITY = "vquality";
	public static final String PREF_CALLTHRU = "callthru";
	public static final String PREF_CALLTHRU2 = "callthru2";
	public static final String PREF_POS = "pos";
	public static final String PREF_POSURL = "posurl"; 
	public static final String DEFAULT_POSURL = "";
	public static final String PREF_NOTIFY = "notify";
	public static final boolean DEFAULT_NOTIFY = false;
	public static final String PREF_DTMF_TYPE = "dtmf_type";		// Type of DTMF to use for RTP streams
	public static final String PREF_CODECS = "codecs_new";
	public static final String PREF_WIFI_DISABLED = "wifi_disabled";
	public static final String PREF_ON_VPN = "on_vpn";	  
	
	public static final String DEFAULT_EXCLUDEPAT = "";
	public static final String DEFAULT_FROMUSER = "";
	public static final String DEFAULT_CODECS = null;	
	public static final String DEFAULT_COMPRESSION = null;	
	
	
	/**
	 * Static, so a "ua_jar" or "contacts_file" line given to parseLine on any instance changes the
	 * value for every instance.
	 */
	public static String ua_jar="lib/ua.jar";
	public static String contacts_file="contacts.lst";
	
	private Context mContext = null;
	  
	/**
	 * Account fields start as null. parseLine can set them, init derives realm and username, and
	 * initContactAddress fills contact_url and from_url when they are still null.
	 */
	public String from_url=null;
	public String contact_url=null;
	public String username=null;
	public String realm=null;
	public String passwd=null;	
	public String qvalue=null;
	public boolean mmtel=false;	// mmtel support
	
	/**
	 * parseLine sets these flags from values that start with "y" after lowercasing, so "Yes" and
	 * "y" give true and "true" gives false.
	 */
	public boolean do_register=false;
	public boolean do_unregister=false;
	public boolean do_unregister_all=false;
	public int expires=3600;  
	public long keepalive_time=0;
	
	/**
	 * The *_time fields use -1 to mean "not set". An "auto_accept" line in parseLine sets
	 * accept_time to 0 or -1, and init turns the target strings below into null when they equal
	 * Configure.NONE in any letter case.
	 */
	public String call_to=null;
	public int accept_time=-1;
	public int hangup_time=-1;
	public int transfer_time=-1;
	public int re_invite_time=-1;
	public String redirect_to=null;
	public String transfer_to=null;
	
	public boolean no_offer=false;
	public boolean no_prompt=false;
	public boolean audio=true;
	public boolean video=false;
	
	public boolean recv_only=false;
	public boolean send_only=false;
	public boolean send_tone=false;
	public String send_file=null;
	public String recv_file=null;
	
	/**
	 * Media defaults that parseLine can override: ports, the sample rate, sample size and frame
	 * size, and video_avp. audio_codecs and dtmf_avp have no parseLine entry, so they keep these
	 * values unless other code assigns them.
	 */
	public int audio_port=21000;
	public int[] audio_codecs={18,8,0};
	public int dtmf_avp=101;
	public int audio_sample_rate=8000;
	public int audio_sample_size=1;
	public int audio_frame_size=160;
	
	public int video_port=21070;
	public int video_avp=103;
	
	public int refresh_time=20;	
	

  
	/**
	 * Shared instance returned by getInstance. It stays null until the first call.
	 */
	private static CoreConfig coreConfig = null;
	
	/**
	 * Builds the instance on the first call and returns the same object afterwards. Because the
	 * constructor asks QQVoiceApp for its context, QQVoiceApp.getInstance() must already return
	 * the app object.
	 */
	public static CoreConfig getInstance() {
    	if (coreConfig == null) {    		
    		coreConfig = new CoreConfig();
    	}
    	return coreConfig;
	}
	
	 /**
	  * The constructor is public, so new CoreConfig() creates a separate object that getInstance
	  * does not return. It still updates the static devMode.
	  */
	 public CoreConfig() {	    
		 super();
		 mContext = QQVoiceApp.getInstance().getAppContext();
		 init();
		 
	 }
	 
	 private void init() {
		 // Runs after the field initializers, so it sees the starting values unless a subclass
		 // changes them first.
		 devMode = Build.MODEL;

		 // realm comes from the host part of contact_url, and username from its user part. With no
		 // contact_url, username falls back to "user" and realm stays null.
		 if (realm==null && contact_url!=null)
		 {	realm=new NameAddress(contact_url).getAddress().getHost(); 
		 }
		 if (username==null)
		 {	username=(contact_url!=null)?new NameAddress(contact_url).getAddress().getUserName() : "user";
		 }
		 // A target equal to Configure.NONE, in any letter case, becomes null so that later code
		 // sees it as absent.
		 if (call_to!=null && call_to.equalsIgnoreCase(Configure.NONE)) call_to=null;
		 if (redirect_to!=null && redirect_to.equalsIgnoreCase(Configure.NONE)) redirect_to=null;
		 if (transfer_to!=null && transfer_to.equalsIgnoreCase(Configure.NONE)) transfer_to=null;
		 if (send_file!=null && send_file.equalsIgnoreCase(Configure.NONE)) send_file=null;
		 if (recv_file!=null && recv_file.equalsIgnoreCase(Configure.NONE)) recv_file=null;
	 }
	 
	 public Context getContext(){
	    	return mContext;
	    }
		
	  
	  /** Initializes contact_url and from_url when they are not set,
	    * using the user name and the sip provider's via address, port and transport. */
	  public void initContactAddress(SipProvider sip_provider)
	  {
		  if (contact_url==null)
		  {	contact_url = "sip:" + username + "@" + sip_provider.getViaAddress();
		    if (sip_provider.getPort()!=SipStack.default_port) contact_url+=":"+sip_provider.getPort();
		    if (!sip_provider.getDefaultTransport().equals("udp")) contact_url+=";transport="+sip_provider.getDefaultTransport();
		  }
		  // from_url copies contact_url when unset, so both match unless from_url was given first,
		  // for example by parseLine.
		  if (from_url==null)
		  {	from_url=contact_url;
		  }
		  
	  }
	  
	  
	  /** Parses the line read from the configuration file. */
	  protected void parseLine(String str)
	  {  String attribute;
	     Parser par;
	     // Splits at the first '=' only, so values may contain further '=' signs. A line with no
	     // '=', or with '=' as its first character, uses the whole line as the attribute name and
	     // parses its value from an empty string.
	     int index=str.indexOf("=");
	     if (index>0)
	     {	attribute=str.substring(0,index).trim();
	        par=new Parser(str,index+1);
	     }
	     else
	     {	attribute=str;
	        par=new Parser("");
	     }
	          
	           // Names are matched case-sensitively, and an unknown name matches no branch and
	           // changes nothing. Later lines override earlier ones. For example, "accept_time=5"
	           // followed by "auto_accept=no" leaves accept_time at -1, and both "username" and
	           // "contact_user" write username.
	           if (attribute.equals("from_url"))         from_url=par.getRemainingString().trim();
	      else if (attribute.equals("contact_url"))      contact_url=par.getRemainingString().trim();
	      else if (attribute.equals("username"))         username=par.getString();
	      else if (attribute.equals("realm"))            realm=par.getRemainingString().trim();
	      else if (attribute.equals("passwd"))           passwd=par.getRemainingString().trim(); 
	      else if (attribute.equals("ua_jar"))           ua_jar=par.getStringUnquoted();
	      else if (attribute.equals("contacts_file"))    contacts_file=par.getStringUnquoted();
	      
	      else if (attribute.equals("do_register"))      do_register=par.getString().toLowerCase().startsWith("y");
	      else if (attribute.equals("do_unregister"))    do_unregister=par.getString().toLowerCase().startsWith("y");
	      else if (attribute.equals("do_unregister_all")) do_unregister_all=par.getString().toLowerCase().startsWith("y");
	      else if (attribute.equals("expires"))          expires=par.getInt();
	      else if (attribute.equals("keepalive_time"))   keepalive_time=0;
	      
	      else if (attribute.equals("call_to"))          call_to=par.getRemainingString().trim();
	      else if (attribute.equals("accept_time"))      accept_time=par.getInt();
	      else if (attribute.equals("hangup_time"))      hangup_time=par.getInt();
	      else if (attribute.equals("transfer_time"))    transfer_time=par.getInt();
	      else if (attribute.equals("re_invite_time"))   re_invite_time=par.getInt();
	      else if (attribute.equals("redirect_to"))      redirect_to=par.getRemainingString().trim();
	      else if (attribute.equals("transfer_to"))      transfer_to=par.getRemainingString().trim();
	      
	      else if (attribute.equals("no_offer"))         no_offer=par.getString().toLowerCase().startsWith("y");
	      else if (attribute.equals("no_prompt"))        no_prompt=par.getString().toLowerCase().startsWith("y");
	      else if (attribute.equals("audio"))            audio=par.getString().toLowerCase().startsWith("y");
	      else if (attribute.equals("video"))            video=par.getString().toLowerCase().startsWith("y");
	      else if (attribute.equals("recv_only"))        recv_only=par.getString().toLowerCase().startsWith("y");
	      else if (attribute.equals("send_only"))        send_only=par.getString().toLowerCase().startsWith("y");
	      else if (attribute.equals("send_tone"))        send_tone=par.getString().toLowerCase().startsWith("y");
	      else if (attribute.equals("send_file"))        send_file=par.getRemainingString().trim();
	      else if (attribute.equals("recv_file"))        recv_file=par.getRemainingString().trim();
	      
	      else if (attribute.equals("audio_port"))       audio_port=par.getInt();
	      else if (attribute.equals("audio_sample_rate")) audio_sample_rate=par.getInt();
	      else if (attribute.equals("audio_sample_size")) audio_sample_size=par.getInt();
	      else if (attribute.equals("audio_frame_size")) audio_frame_size=par.getInt();
	      else if (attribute.equals("video_port"))       video_port=par.getInt();
	      else if (attribute.equals("video_avp"))        video_avp=par.getInt();
	      else if (attribute.equals("contact_user"))     username=par.getString();
	      else if (attribute.equals("auto_accept"))      accept_time=par.getString().toLowerCase().startsWith("y")? 0 : -1;
	  }

	  
	 
	  	/**
	  	 * A positive headset value selects KEY_HEARGAIN, otherwise KEY_EARGAIN, with "1.0" when
	  	 * nothing is stored. Stored text that is not a number, such as "abc", falls back to 1f
	  	 * through the catch.
	  	 */
	  	public static float getEarGain() {
			 float gain;

			 try {
			     gain = Float
			       .valueOf(ConfigUtil.getString(headset > 0 ? KEY_HEARGAIN
			         : KEY_EARGAIN, "1.0"));
			 } catch (NumberFormatException e) {
			     gain = 1f;
			 }
			 return gain;
		}
		
	    /**
	     * Chooses KEY_HMICGAIN when headset or bluetooth is positive, otherwise KEY_MICGAIN. Both
	     * start at -1, so the handset key is used until something sets them. Unlike getEarGain, a
	     * NumberFormatException from a stored non-number is not caught here and reaches the
	     * caller.
	     */
	    public static float getMicGain() {
	    	return headset > 0||bluetooth > 0 ? Float.valueOf(ConfigUtil
	    			.getString(KEY_HMICGAIN, "1.0")) : Float.valueOf(ConfigUtil
	    			.getString(KEY_MICGAIN, "1.0"));
	   }
 	
	  public static String getClientInfo(){
		  StringBuffer from = new StringBuffer();
    	  	from.append(QQVOICE_VERSION);
		from.append("@");
		from.append(Build.MODEL);
		from.append(" ");
		from.append("Android V");
		from.append(Build.VERSION.RELEASE);
		return from.toString();
	    }
	     
	    /**
	     * Goes through getInstance, so it builds the shared instance if none exists yet. A null
	     * device id is returned as the four-letter string "null", never as null.
	     */
	    public static String getDevID(){
	    	 String dev = null;
		  	 TelephonyManager telephonymanager = 
		  			(TelephonyManager)CoreConfig.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
		     dev = telephonymanager.getDeviceId();
		     if(dev == null)
		    	 dev = "null";
		    return dev;
	    }
	    /**
	     * Produces "<model> Android V<release>*<device id>", with "null" in place of a missing id.
	     * It uses this instance's own context rather than the shared instance's.
	     */
	    public String getDevInfo(){
	    	  StringBuffer dev = new StringBuffer();
		      dev.append(Build.MODEL);
		      dev.append(" ");
		      dev.append("Android V");
		      dev.append(Build.VERSION.RELEASE);
		      dev.append("*");
		      TelephonyManager telephonymanager = (TelephonyManager)this.mContext.getSystemService(Context.TELEPHONY_SERVICE);
		      String devID = telephonymanager.getDeviceId();
		      if(devID == null)
			    	 devID = "null";
		      dev.append(devID);
		    return dev.toString();
	    }
	    
	    /** Returns the first non-loopback address of any interface, or 127.0.0.1 if none. */
	    public String getLocalIpAddress() {
    	    // Interfaces and their addresses are checked in the order they are listed, and the
    	    // first address that is not loopback is returned. This can be an IPv6 address. A
    	    // SocketException is swallowed and leads to the fallback below.
    	    try {
    	        Enumeration<NetworkInterface> nilist = NetworkInterface.getNetworkInterfaces();
    	        while (nilist.hasMoreElements())
    	        {
    	            NetworkInterface ni = nilist.nextElement();
    	            Enumeration<InetAddress> ialist = ni.getInetAddresses();
    	            while (ialist.hasMoreElements()){
    	                InetAddress address = ialist.nextElement();
    	                if (!address.isLoopbackAddress()) {
    	                return address.getHostAddress();
    	                }
    	             }

    	         }

    	    } catch (SocketException ex) {
    	    }
    	    return "127.0.0.1";
    	}
	   //检测是否连接至手机套件
	    public static int docked = -1; 
	  //检测是否连接至耳机
	    public static int headset = -1; 
	  //检测是否连接至蓝牙，
	    public static int bluetooth = -1; 
	  //检测是否打开WLANS
	    public static boolean on_wlan;
   }
