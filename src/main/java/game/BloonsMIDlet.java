/*
 * Sets up the MIDlet: it reads application properties into static settings once, then shows a
 * single GameScreen and forwards lifecycle events to it. The first startApp creates the canvas and
 * parses the properties: subscription URL, language, more-games link, name, version, forced locale
 * and demo settings. It then makes the canvas current. Later startApp calls, which follow
 * pauseApp, only call showNotify, and pauseApp calls hideNotify. destroyApp saves the high scores
 * through the canvas, unless subscription mode is on, and then shuts the canvas down. The other
 * classes read the static fields as global configuration.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class BloonsMIDlet extends MIDlet
{
	/**
	 * Created lazily on the first startApp and reused across every later pause and resume.
	 */
	private GameScreen canvas;
    public static String moreGamesUrl;
	public static String forcedLocale;
	public static String version;
	public static  String appName;
	public static  String brandName;
	public static  boolean demoMode;
	public static String demoModeUrl;
	public static boolean demoUrlSet;
	public static  boolean moreGamesEnabled;
	/**
	 * Static, so the property parsing below runs only once per class load, even if startApp is
	 * called again.
	 */
	private static boolean firstStart = true;
	public static boolean subscriptionActive = false;
    /**
     * Read by the field initializer while the MIDlet is being constructed, before startApp runs.
     */
    private	String langList = getAppProperty("HO-LangList");
    public static String language = null;


	public void startApp()
	{
        if (canvas == null)
        {
            canvas = new GameScreen(this);
        }

		if (firstStart)
		{
			firstStart = false;
			
	        String Murl;
	        // A non-empty Subscription-URL turns on subscription mode. The URL plus a query string
	        // goes into canvas.subscriptionUrl. Each parameter starts with "&", even the first, so
	        // the result has the form url?&p=..&c=..&source=..&uuid=..., and a missing property is
	        // appended as the text "null".
	        if((Murl = getAppProperty("Subscription-URL")) != null && Murl.length() > 0)
	        {
	        	subscriptionActive = true;
	        	StringBuffer Sbuff = new StringBuffer();
	        	Sbuff.append(getAppProperty("Subscription-URL"));
	        	Sbuff.append("?");
	        	String p = getAppProperty("Mserver-SKU-Id");
	        	Sbuff.append(new StringBuffer().append("&p=").append(p).toString());
	        	String c = getAppProperty("Mserver-Carrier-Id");
	        	Sbuff.append(new StringBuffer().append("&c=").append(c).toString());
	        	String arSource = getAppProperty("HOM_arSource");
	        	Sbuff.append(new StringBuffer().append("&source=").append(arSource).toString());
	        	String arPrefix = getAppProperty("HOM_arPrefix");
	        	Sbuff.append(new StringBuffer().append("&uuid=").append(arPrefix).toString());
	        	// The CarrierDeviceId value is appended right after the uuid value, with no
	        	// parameter name of its own.
	        	Sbuff.append(getAppProperty("CarrierDeviceId"));
		        String msisdn;
	        	if(true)
	        	{
	        		msisdn = getAppProperty("Mserver-User-Id");
	        		Sbuff.append(new StringBuffer().append("&msisdn=").append(msisdn).toString());
	        	}
	        	String subidvalue = getAppProperty("CarrierDeviceId");
	        	Sbuff.append(new StringBuffer().append("&subid=").append(subidvalue).toString());
	        	canvas.subscriptionUrl = Sbuff.toString();
	        }
	        else
	        {
	    		subscriptionActive = false;
	    	}	
        	// getAppProperty returns null when the attribute is absent, and the check below then
        	// leaves moreGamesEnabled false.
        	moreGamesUrl = getAppProperty("more_games_url");
        	// Only fr, de, es and it are kept; any other value in HO-LangList, or none, falls back
        	// to "en".
        	if(langList != null && !(language = langList).equals("en"))
        	  	if(language.equals("fr"))
        			language = "fr";
        		else if(language.equals("de"))
        			language = "de";
        		else if (language.equals("es"))
            		language = "es";
        		else if (language.equals("it"))
            		language = "it";
        		else 
        		 	language= "en";
        	else 
        		 language= "en";
        	
        	
        	System.out.println("url "+moreGamesUrl);
        	if (moreGamesUrl!=null&&!moreGamesUrl.equals("")) {
				moreGamesEnabled = true;
			} else {
				moreGamesEnabled = false;
				
			} 
        	System.out.println(moreGamesEnabled);
    		// Name and version fall back to fixed defaults when the descriptor lacks them.
    		appName = getAppProperty("MIDlet-Name");
    		if (appName == null) {
    			appName= "Bloons";
    		}
    		brandName = "Acme Studio";
    		version = getAppProperty("MIDlet-Version");
    		if (version == null) {
    			version= "1.0.0";
    		}

    		forcedLocale = getAppProperty("Force-Locale");
    		
    		String str;
    		// Demo mode is on unless Demo-Mode matches the exact string below, and an absent
    		// property also means demo mode.
    		if( ((str = getAppProperty("Demo-Mode")) == null) ||  !str.equals("DEMO-UNLOCK-KEY")){
    			demoMode = true;
    			demoModeUrl = getAppProperty("Demo-Mode-URL");
    			// demoUrlSet records whether a non-empty demo URL was given, so other code need
    			// not test for null.
    			if ((demoModeUrl != null && !demoModeUrl.equals(""))) {
    				demoUrlSet = true;
    			} else {
    				demoUrlSet = false;
    			}

    		} else {
    			demoMode = false;
    		
    		}
    		
    		
    		
    	// The canvas is made current only on the first start, and later starts reuse the display
    	// state.
    	Display.getDisplay(this).setCurrent(canvas);
    
	}
	else
	{
		// Reached on resume after pauseApp, so the canvas is notified instead of having the
		// properties read again.
		canvas.showNotify();
	}
	}

	public void destroyApp(boolean flag)
	{
		// The high scores are saved on exit only when subscription mode is off.
		if (!subscriptionActive) {
			// Must run before shutdown, while the canvas and its flow objects are still usable.
			canvas.flow.highScores.save();
		}	
		canvas.shutdown(3);
		
	}

	public void pauseApp()
	{
		canvas.hideNotify();
	}
	
	/**
	 * Clearing the flag also makes destroyApp save the high scores on exit.
	 */
	public static void resetSubscription() {
		subscriptionActive = false;
	}

   
}
