/*
 * Holds the app's shared static state and helper routines. It builds a device identifier and
 * caches it in private preferences. It gathers telephony, cell, GPS and app-version data into a
 * URL query fragment. It keeps pending coupons as numbered preference entries between FirstCoupon
 * and LastCoupon, which getCoupons loads into couponsData. Location flows from getLocationUpdates
 * through the single listener into currentLocation, which getIdentifiers reads; sendSavedCoupons
 * runs initializeData so couponsHandler exists before SoapService is started. Nearly everything is
 * public static and shared across activities and the service, so callers supply a live Context.
 */
package com.brarelio.ecc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;

/**
* This final class supplies various static methods; used by all the 
* activities mostly for getting identifiers and PING the portal.
* Because this class it's not an activity, it requires an android context 
* passed around in most methods
*/
public final class Utils {

	public static final int SOAP_ID = 333;

	//Result codes
	public static final int CODE_DECODED = 512;
	public static final int RES_MENU = 256;
	public static final int ACTION_DECODED = 768;
	public static final int ACTION_PROFILE = 769;
	
	//Possible return codes for PING
	public static final int PS_NOT_SENT=-1; //Ping code no yet sent
	public static final int PS_WAITING=0; //Ping sent, waiting for portal
	public static final int PS_SUCCESS=1; //Ping successful
	public static final int PS_FAILED=2; //Ping Failed
	
	//Timeout for the browser window
	public static final int BROWSER_TIMEOUT = 20000; //20secods

	//static reference to the shared preferences of the application. The shared preferences are
	//where the DevicID is stored for the app
	public static SharedPreferences prefs = null;
	
	//identifiers collected by getIdentifiers
	private static ConnectivityManager connManager;
	/**
	 * These two are overwritten only when the current cell is GSM and are never reset, so they
	 * keep their last values between getIdentifiers calls, unlike the CDMA and operator fields.
	 */
	public static String gsmCellId = "";
	public static String gsmLac = "";
	public static String cdmaLat = "";
	public static String cdmaLon = "";
	public static String line1Number = "";
	public static String networkOperator = "";
	public static String simOperator = "";
	public static String subscriberId = "";
	public static PackageInfo pi;
	public static PackageManager pm;
	public static String versionName;
	public static LocationManager mlocManager;
	public static LocationListener myLocationListener;
	public static Location currentLocation;

	/**
	 * Created on the first getUserAgent call and reused for every later call.
	 */
	private static WebView wv = null;
	public static String android_id;
	public static String imei;
	public static String infoString;
	public static String locationProvider;
	
	public static String token = "";
	//storage for encrypted deviceID
	public static String encryptedDeviceID = "";
	//storage for any extratoken data we want to send to the portal
	public static String extraToken = "";
	
	public static int pingState;
	/**
	 * Set to true in this class just before an activity is finished or the menu is launched.
	 */
	public static boolean notClosing = true;
	
	public static boolean gpsActive = false;
	public static boolean sendingCoupons = false;
	
	//Coupons  data obtained when calling getCoupons()
	public static int currentCoupon = -1;
	public static String cookie = "";
	/**
	 * Null until the first getCoupons call, then rebuilt as a new list on every call.
	 */
	public static ArrayList<CouponData> couponsData = null;
	public static Handler couponsHandler = null;
	public static SoapService soapService = null;
	public static SoapService.CouponsSenderTask senderTask = null;
	/**
	 * Set by initializeData; deleteCoupon reads its preferences through this context, so
	 * initializeData must have run first.
	 */
	public static Context prefsContext = null;
	/**
	 * couponsHandler shows its dialogs only while this is non-null.
	 */
	public static Activity currentActivity = null; 

	public static boolean NETWORK_STATE = false;
	public static boolean COUPON_SAVED = false;
	public static boolean PROCESSING_CURRENT_COUPON = false;
	
	public static boolean PROCESSING_OLD_COUPON = false;
	/**
	 * Every couponsHandler branch clears this, and startSending checks it before starting the
	 * service.
	 */
	public static boolean PROCESSING_SERVICE = false;
	public static boolean RETURNING_TO_MENU = false;
	

	/**
	 * One saved coupon: key is the preference entry it was read from, so it can be passed to
	 * deleteCoupon; nonce and trides are the two bar-separated pieces of the stored value.
	 */
	static class CouponData {
		String key;
		String nonce;
		String trides;

		/**
		 * Parameter order is key, trides, nonce, which differs from the field order; getCoupons
		 * passes the second split piece as trides and the first as nonce.
		 */
		CouponData(String _key, String _trides, String _nonce){
			nonce = _nonce;
			key = _key;
			trides = _trides;
		}
	}
	
	/**
	 * Pairs the triple-DES text from encryptCode with the SHA-1 digest, which is stored in the
	 * field named nonce.
	 */
	static class EncryptionResult {
		String trides;
		String nonce;

		EncryptionResult(String _trides, String _nonce){
			trides = _trides;
			nonce = _nonce;
		}
	}
	
	//static class data used to mantain the information of the app in the phones shared preferences
	protected static final String PREFS_FILE = "device_id.xml";
	/**
	 * Key under which getUDID caches the identifier in PREFS_FILE.
	 */
	protected static final String PREFS_DEVICE_ID = "device_id";
	protected static final String PREFS_DEVICE_IMEI = "imei";
	
	/**
	* Returns true if the current OS device is an emulator
	* @param context The Android context with which this method it's being called
	*/
	public static boolean isEmulator(Activity context){
		// True only when the device id equals the fixed fifteen-digit literal; a null device id
		// gives false because equals is called on the literal.
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if("000000000000000".equals(mTelephonyMgr.getDeviceId())){
			return true;
		 }else{
			return false; 
		 } 
	}

	/**
	 * @return The current SDK version the application it's using
	 */
	public static int getCurrentSDKVersion(){
		int sdk_version = Build.VERSION.SDK_INT;
		Log.i("Android Version", Integer.toString(sdk_version));
		return sdk_version; 
	}

	/**
	* Gets the current known location from a gps listener/provider
	*/
	private static void getLocationUpdates(Context context){
		// Every call re-registers the single shared listener; stopGps is the only place that
		// removes it.
		mlocManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		
		if(mlocManager != null)
		{
			// With enabledOnly true, only providers that are switched on count; when none match,
			// the GPS provider is used as the fallback.
			locationProvider = mlocManager.getBestProvider(criteria, true);
			if(locationProvider == null || locationProvider == "")
				locationProvider = LocationManager.GPS_PROVIDER;
				
			// Seeds currentLocation right away, possibly with null or an old fix; newer fixes
			// arrive through the listener.
			currentLocation = mlocManager.getLastKnownLocation(locationProvider);
			// At most one update per 10000 ms and per 50 metres moved.
			mlocManager.requestLocationUpdates(
					locationProvider,
					10000L,
					50.0f,
					getLocationListener()
					);
		}
	}
	
    /**
     * Lazily creates one listener so requestLocationUpdates and removeUpdates in stopGps use the
     * same instance; removing a different instance would leave updates running.
     */
    private static LocationListener getLocationListener(){
    	if(myLocationListener == null)
    		myLocationListener = new MyLocationListener();
    	return myLocationListener;
    }

    /**
     * Records only the newest fix in currentLocation; provider and status callbacks do nothing.
     */
    private static final class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			currentLocation = location;
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {
		}
    }
    
    
    
    
    
    /**
    * Lets the caller obtain the deviceId. Handles all the methods 
    * needed for getting the deviceID and caching it in the appication prefs.
    * If the application cannot be loaded from the memory, it will generate a new one.
    * @param context The Android context with which this method is being called
    * @return the UDID generated for this application.
    */
    public static String getUDID(Context context){
    	// prefs is cached statically on the first call, so later calls reuse it whatever Context
    	// they pass.
    	if(prefs == null)
    	{
        	prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    	}
    	// A stored value skips everything below, so the identifier stays the same across launches
    	// while the app's data is kept.
    	String udid = prefs.getString(PREFS_DEVICE_ID, null);
    	
    	if(udid != null){
    	    Log.i("Utils.getUDID from preference", udid);
    	} else {
    		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			// With no telephony service or no device id, the literal auto is used, so the first
			// part is never empty.
			if(mTelephonyMgr != null){
    			imei = mTelephonyMgr.getDeviceId();
    			if(imei == null || imei.isEmpty())
    				imei = "auto";
    		} 
			else {
				imei = "auto";
    		}
    		
    		android_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
    		// A missing or empty ANDROID_ID becomes a random UUID; because the result is
    		// persisted, that random value becomes permanent.
    		if(android_id == null || android_id.isEmpty())
    			android_id = UUID.randomUUID().toString();  

    		// Example: device id 123 and Android id abc give 123|abc; with no telephony service
    		// the result is auto|abc.
    		udid = imei + "|" + android_id	;	
    		
    		Log.i("Utils.imei", imei);
    		Log.i("Utils.android_id", android_id);
    		Log.i("Utils.UDID", udid);
    		
    		// commit writes synchronously, so the value is on disk before the method returns.
    		prefs.edit().putString(PREFS_DEVICE_ID, udid).commit();
    	}
    	
   	    return udid;
    }
    
    /**
    * Lets the caller obtain a string containing all the data of the device it's 
    * running on
    * @param context The Android context with which this method is being called
    * @return A string with all these components built
    */
    public static String getIdentifiers(Context context){
    	// infoString is a static field rebuilt on every call, and it is appended to the end of the
    	// returned string.
    	infoString = "";
    	// URLEncoder.encode without a charset uses the platform default encoding; the bar
    	// separator gets percent-encoded.
    	infoString += "&deviceID=" + URLEncoder.encode(getUDID(context));

    	Log.i("getIdentifiers::infoString", infoString);
    	Log.i("TEST", ("versionName: " + versionName));

    	// These are cleared on each call, so if the telephony lookup fails the empty values are
    	// sent instead of stale ones.
    	cdmaLat = "";
    	cdmaLon = "";
    	line1Number = networkOperator = simOperator = subscriberId = "";
    	try{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The class name of the cell location chooses the branch; a null cell location gives
			// an empty name, and neither branch runs.
			String clClass = tm.getCellLocation() == null ? "" : tm.getCellLocation().getClass().toString();
			if (clClass.contains("GsmCellLocation")){
				GsmCellLocation location = (GsmCellLocation)tm.getCellLocation();
				if (location != null) {
					gsmCellId = String.valueOf(location.getCid());
					gsmLac = String.valueOf(location.getLac());
				}
			} else if (clClass.contains("CdmaCellLocation")) {
				CdmaCellLocation location = (CdmaCellLocation)tm.getCellLocation();
				if (location != null) {
					int iLat = location.getBaseStationLatitude();
					int iLon = location.getBaseStationLongitude();

					// If either axis equals Integer.MAX_VALUE, both stay empty; otherwise each is
					// divided by 14400, so 1440000 becomes 100.0.
					if(iLat != Integer.MAX_VALUE && iLon != Integer.MAX_VALUE)
					{
						cdmaLat = String.valueOf(iLat / 14400f);
						cdmaLon = String.valueOf(iLon / 14400f);
					}
				}
			}

			// Only getLine1Number is checked for null; a null from the other three makes encode
			// throw, the catch logs it, and any field not yet assigned stays empty.
			line1Number = tm.getLine1Number() == null ? "" : URLEncoder.encode(tm.getLine1Number());
			networkOperator = URLEncoder.encode(tm.getNetworkOperator());
			simOperator = URLEncoder.encode(tm.getSimOperator());
			subscriberId = URLEncoder.encode(tm.getSubscriberId());
    	}
    	catch(Exception ex) {
    		Log.e("getIdentifiers error", "cant initialize telephony manager " +  ex.getMessage());
    	}
    	infoString += "&line1Number=" + line1Number;
    	infoString += "&networkOperator=" + networkOperator;
    	infoString += "&simOperator=" + simOperator;
    	infoString += "&subscriberId=" + subscriberId;

    	// The version is looked up once and cached in versionName; if the package is not found,
    	// the version is empty.
    	if(versionName == "" || versionName == null){
			try
	    	{
				// Looks up the fixed package name, not the package of the passed context.
				PackageInfo pi = context.getPackageManager().getPackageInfo("com.brarelio.ecc", 0);
				versionName = pi.versionName;
	    	}catch(PackageManager.NameNotFoundException e) {
	    		versionName = "";
	    	}
		}
		infoString += "&appVersion=" + versionName;
		
    	String dataString = "";
    	boolean hasGPS = false;
		
		// With no fix yet, this only starts location updates, and no GPS coordinates are sent this
		// time; only a later call can use a fix.
		if (currentLocation == null) {
			getLocationUpdates(context);
		} 
		else {
			// Asks the provider chosen in getLocationUpdates for its last fix rather than reading
			// currentLocation directly.
			Location location = mlocManager.getLastKnownLocation(locationProvider);
			if(location != null){
				Log.i("Utils.getIdentifiers", "Location is not null");
		
				// Example: a fix taken 240000 ms ago is under the 300000 ms limit and is used; one
				// 360000 ms old falls through to the CDMA values.
				long locTime = location.getTime();
				long currentTime = System.currentTimeMillis();
				//only fixes younger than five minutes are used
				if(currentTime - locTime < (1000 * 60 * 5)){
					hasGPS = true;
					dataString = "&latitude=" + URLEncoder.encode(String.valueOf(location.getLatitude()));
					dataString += "&longitude=" + URLEncoder.encode(String.valueOf(location.getLongitude()));
				}
			}
		}

		// Without a recent fix, the CDMA base station values are sent instead; on a GSM phone they
		// are empty, giving &longitude=&latitude=.
		if(!hasGPS){
			dataString += "&longitude=" + cdmaLon + "&latitude=" + cdmaLat;
		}

		dataString += "&gsmCellId=" + gsmCellId;
    	dataString += "&gsmLac=" + gsmLac;
	  	// Final order: coordinates, gsmCellId, gsmLac, then infoString with deviceID, line1Number,
	  	// the operators, subscriberId and appVersion.
	  	dataString += infoString;

	  	return dataString;
    }
    
    
    /**
    * Builds a new menu intent and this startActivity to launch the future
    * Used eg after scanning a coupon that returns OK, or in case the user
    * press the back button on the activity screen.
    * @param context The Android context with which this method is being called
    */
    public static void launchMenuIntent(Activity context){
	    // Starts Menu on top of the caller; the calling activity is not finished here.
	    Intent menuIntent = new Intent(context, Menu.class);
		notClosing = true;
	    context.startActivity(menuIntent);
    }
    
    /**
    * Returns true if there's any Wifi available connection to connect to
    * @param activity The Android activity with which this method is being called,
    * needed for getting a current context
    * @return true if wifi available, false otherwise
    */
    public static boolean isWifiAvailable(Activity activity){
        // The ConnectivityManager from the first activity passed in is cached statically and
        // reused afterwards.
        if (connManager == null)
        	connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        
        if (mWifi == null){
        	return false;
        }
        // Also true while Wi-Fi is still connecting, not only once it is connected.
        return mWifi.isConnectedOrConnecting();
    }
    
    /**
     * Makes a blocking HTTP GET to req, so it must run off the main thread; any exception,
     * including a malformed URL or a failed connect, returns false.
     */
    public static boolean isInternetAvailable(String req) {
        URL reqURL;
        InputStream in = null;
        HttpURLConnection conn = null;

        try {
            reqURL = new URL(req);
            conn = (HttpURLConnection) reqURL.openConnection();
            // Only the connect phase is limited to 5 seconds; no read timeout is set here.
            conn.setConnectTimeout(5000);

            in = new BufferedInputStream(
                    conn.getInputStream());

            if (in == null)
                return false;

            // Read the first characters of the response and compare them with the expected marker
            final StringWriter writer = new StringWriter();
            // Exactly nine characters are compared: two CRLF pairs, OK!, then one CRLF. A single
            // read that returns fewer characters writes a shorter string, which cannot match.
            char[] buffer = new char[9];
            String stringToCheck = "\r\n\r\nOK!\r\n";
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(in,
                                "UTF-8"));
                int n = reader.read(buffer);
                writer.write(buffer, 0, n);
            } finally {
                // The stream is closed even if the read fails, and the outer finally then
                // disconnects.
                in.close();
            }

            return writer.toString().equals(stringToCheck);
        } catch (final Exception e) {
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
    
	/**
	 * @param activity The activity used to create the WebView
	 * @return The user agent string of the WebView
	 */
	public static String getUserAgent(Activity activity){
		// The first activity passed in owns the cached WebView; later activities only read its
		// settings.
		if(wv == null)
			wv = new WebView(activity);
		
		Log.i("Utils.getUserAgent", wv.getSettings().getUserAgentString());
		return wv.getSettings().getUserAgentString();
	}
    
    
    /**
    * Shows a modal message with an "OK" button to dissmiss it.
    * It recevies a context, title and text. The context is to supply the view
    * root in which the dialog is going to be shown, and the title 
    * and msg are the ones the modal is going to be showing
    * @param context The Android activity with which this method is being called,
    * needed for getting a current context
    * @param title The title of the message, can be null
    * @param text The message text
    * @param finishActivity If this is set as true, when user presses "OK",
    * it will make a context.finish call, causing the activity to finish
    * @param launchMenu If this is set as true, when user presses "OK",
    * it will launch the menu view
    * @return the dialog shown, or null if it could not be shown
    */
    public static AlertDialog ShowMessage(final Activity context,String title,String text,final boolean finishActivity,final boolean launchMenu){
    	// Modal Dialog box
        try {
        	// A dialog that will finish the activity or open the menu first sets
        	// Browser.timeoutExpired.
        	if(finishActivity || launchMenu)
        		Browser.timeoutExpired = true;

        	AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
			dlgAlert.setMessage(text);
			if(title  != null)
				dlgAlert.setTitle(title);

	        dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// When both flags are set, finish runs before the menu launch, and the same
					// activity is still used to start Menu.
					if(finishActivity){
						notClosing = true;
						context.finish();
					}
					if(launchMenu){
						launchMenuIntent(context);
					}
				}
			});
	        // Back presses and outside touches cannot dismiss the dialog; the cancel listener
	        // repeats the OK actions for programmatic cancels.
	        dlgAlert.setCancelable(false);
	        dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if(finishActivity){
						notClosing = true;
						context.finish();
					}
					if(launchMenu){
						launchMenuIntent(context);
					}
				}
			});
	        dlgAlert.setIcon(R.drawable.launcher_icon);
	        AlertDialog dialog = dlgAlert.create();
	        dialog.show();
	        return dialog;
        }
        catch(Exception ex){
        	// If the dialog cannot be built or shown, the error is logged and null returned, so
        	// callers must allow a null dialog.
        	Log.i("Utils.ShowMessage", "Exception occurred in ShowMessage method");
        	return null;
        }
    }
    
    /**
     * Removes the shared listener. The context is unused, and if getLocationUpdates never ran the
     * resulting exception is only logged.
     */
    public static void stopGps(Context context){
    	try{
    		mlocManager.removeUpdates(getLocationListener());
    	}
    	catch(Exception ex){
    		Log.e("error", "cant stop location listener");
    	}
    }
    
    /**
     * Always rebuilds couponsHandler and restarts location updates; the service is started only
     * when startSending is true.
     */
    public static void sendSavedCoupons(Context context, boolean startSending) {
    	initializeData(context);
    	try {
    		getLocationUpdates(context);
		} catch(Exception ex){
			Log.e("error", "cant resume location manager " + ex.getLocalizedMessage());
		}
    	
    	if(startSending)
    		startSending(context);
    }
    
	private static void startSending(Context context){
		// Skips starting the service while PROCESSING_SERVICE is true; couponsHandler sets it back
		// to false.
		if(PROCESSING_SERVICE == true)
			return;

		Intent i = new Intent(context, SoapService.class);
		context.startService(i);
	}
    
    /**
     * Each call replaces couponsHandler. A Handler built without arguments binds to the calling
     * thread's looper, so messages are handled, and dialogs shown, on that thread.
     */
    public static void initializeData(final Context context) {    	
    	prefsContext = context;
    	
    	couponsHandler = new Handler(){
    		@Override
    		public void handleMessage(Message msg){
    			// For what 10001, arg1 picks the outcome: 1 shows a dialog that leaves the
    			// activity open, 2 stops soapService with no dialog, and 3 to 6 show dialogs whose
    			// OK finishes currentActivity.
    			if(msg.what == 10001 ){
    				if(msg.arg1 == 1){
    					if(currentActivity != null)
    						ShowMessage(currentActivity, context.getString(R.string.purchase_sent_title), context.getString(R.string.purchase_sent), false, false);

    					PROCESSING_SERVICE = false;
    					
    					Log.i("coupons", "sent");
    				}
    				if(msg.arg1 == 2){
    					if(soapService != null)
    						soapService.stopSelf();
    					PROCESSING_SERVICE = false;
    				}
    				if(msg.arg1 == 3){
    					if(currentActivity != null)
    						ShowMessage(currentActivity, context.getString(R.string.purchase_saved_title), context.getString(R.string.purchase_saved), true, false);
    					PROCESSING_SERVICE = false;
    					Log.i("coupons", "failed");
    				}
    				if(msg.arg1 == 4){
    					if(currentActivity != null)
    						ShowMessage(currentActivity, context.getString(R.string.no_login_title), context.getString(R.string.no_login), true, false);
    					PROCESSING_SERVICE = false;
    					Log.i("coupons", "failed");
    				}
    				if(msg.arg1 == 5){
    					if(currentActivity != null)
    						ShowMessage(currentActivity, context.getString(R.string.inside_portal_title), context.getString(R.string.inside_portal_error), true, false);
    					PROCESSING_SERVICE = false;
    					Log.i("coupons", "inside portal");
    				}
    				if(msg.arg1 == 6){
    					if(currentActivity != null)
    						ShowMessage(currentActivity, context.getString(R.string.purchase_saved_title), context.getString(R.string.purchase_saved), true, false);
    					PROCESSING_SERVICE = false;
    					Log.i("coupons", "stampCaptured");
    				}
    			}
    			// For what 10002 with arg1 1, the flag is cleared, and if the capture screen is
    			// current its invalidScan view is hidden.
    			if(msg.what == 10002 )
    			{
    				if(msg.arg1 == 1){
    					PROCESSING_SERVICE = false;
        				
    					if(currentActivity != null && currentActivity.getClass() == ActivityCapture.class){
    						((ActivityCapture)currentActivity).invalidScan.setVisibility(View.GONE);
    					}
    				}
    			}
    		}
    	};
    }
    
    /**
     * Scans Coupon<FirstCoupon> through Coupon<LastCoupon> inclusive; both default to 0, so an
     * empty store checks only Coupon0.
     */
    public static void getCoupons(Context context){
    	cookie = loadCookie(context);
    	
    	SharedPreferences prefs = context.getSharedPreferences("coupons", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEd = prefs.edit();
		int firstCoupon = prefs.getInt("FirstCoupon", 0);
		int lastCoupon = prefs.getInt("LastCoupon", 0);
		
		couponsData = new ArrayList<CouponData>();
		
		String couponKey, couponData;
		for(int i = firstCoupon; i <= lastCoupon; i++){
			couponKey = "Coupon" + String.valueOf(i);
			
			couponData = prefs.getString(couponKey, null);
			// A missing entry or one shorter than 10 characters is skipped; the piece before the
			// first bar becomes nonce and the next piece trides.
			if(couponData != null && couponData.length() >=10){
				String[] dataUnmerged = couponData.split("\\|", 0);
				couponsData.add(new CouponData(couponKey, dataUnmerged[1], dataUnmerged[0]));
			}
			else if(couponsData.isEmpty())
				firstCoupon++;
		}
		
		// FirstCoupon moves only past gaps before the first valid entry. Example: First 1, Last 4,
		// Coupon1 and Coupon2 deleted, Coupon3 valid: FirstCoupon becomes 3, and later gaps stay
		// inside the range.
		prefEd.putInt("FirstCoupon", firstCoupon);
		prefEd.commit();
		
		// COUPON_SAVED is true exactly when at least one valid entry was loaded.
		if(couponsData.size() > 0){
			COUPON_SAVED = true;
		}
		else{
			COUPON_SAVED = false;
		}
    }
    
    /**
     * Uses the same key string as encryptCode, with Cipher.DECRYPT_MODE.
     */
    public static String decryptCode(String code){
    	String key = "CRYPTO_KEY_PLACEHOLDER";
    	
    	return Crypto.tripleDes(code, key, Cipher.DECRYPT_MODE);
    }
    
    public static EncryptionResult encryptCode(String code, String udid){    	
    	Date currentTime = new Date(); //This gets the current system time
		// kk is hour of day from 1 to 24, so midnight prints as 24; the trailing dot lets the
		// padded milliseconds be appended.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.");
		// The timestamp is written in a fixed time zone whatever the device setting.
		sdf.setTimeZone(TimeZone.getTimeZone("Australia/Sydney"));
		String dateString = sdf.format(currentTime);
		// Example: a time whose milliseconds are 7 gives 7, which is padded to 007, so the string
		// ends in ss.007.
		String millis = String.valueOf(currentTime.getTime() % 1000);
		while(millis.length() < 3)
			millis = "0" + millis;	
		dateString += millis;

		Log.i("udid", udid);
		Log.i("code", code);
		Log.i("dateString", dateString);
		
		// The digest input joins udid, code and timestamp with no separator, while the encrypted
		// text joins them with dollar signs; both share one dateString, so they describe the same
		// instant.
		String sha1Input = udid + code + dateString;
		String sha1 = null;
		try {
			// If SHA-1 cannot be computed, sha1 stays null and the exception is only printed.
			sha1 = Crypto.SHA1(sha1Input);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.i("sha1", sha1);
		
		String allInOne = udid + "$" + code + "$" + dateString;
		String key = "CRYPTO_KEY_PLACEHOLDER";
		
		// The dollar-joined string is encrypted; the ciphertext becomes trides and the digest
		// becomes nonce in the result.
		String trides = Crypto.tripleDes(allInOne, key, Cipher.ENCRYPT_MODE);
		
		Log.i("3DES", trides);
		
		return new EncryptionResult(trides, sha1);
    }
    
    
    /**
     * Appends at LastCoupon plus one, so the first save into an empty store writes Coupon1; the
     * entry and the new LastCoupon are committed together.
     */
    public static void saveCoupon(String coupon, Context context){
    	SharedPreferences prefs = context.getSharedPreferences("coupons", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEd = prefs.edit();
		int lastCoupon = prefs.getInt("LastCoupon", 0) + 1;
		String couponKey = "Coupon" + String.valueOf(lastCoupon);

		prefEd.putString(couponKey, coupon);
		prefEd.putInt("LastCoupon", lastCoupon);
		prefEd.commit();
    }

    /**
     * Stored in the same coupons preference file that getCoupons reads through loadCookie.
     */
    public static void saveCookie(String cookie, Context context){
    	SharedPreferences prefs = context.getSharedPreferences("coupons", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEd = prefs.edit();
		prefEd.putString("cookie", cookie);
		prefEd.commit();
    }
    
    /**
     * Returns an empty string when no cookie has been saved.
     */
    public static String loadCookie(Context context){
    	String cookie = "";
    	SharedPreferences prefs = context.getSharedPreferences("coupons", Context.MODE_PRIVATE);
		cookie = prefs.getString("cookie","");
		
		return cookie;
    }
    
    /**
     * key is a full entry name such as Coupon3, as held in CouponData.key; FirstCoupon and
     * LastCoupon are left unchanged, so getCoupons later skips the gap.
     */
    public static void deleteCoupon(String key){
    	SharedPreferences prefs = prefsContext.getSharedPreferences("coupons", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEd = prefs.edit();
		prefEd.remove(key);
		prefEd.commit();
    }
    
    /**
     * Cancels the service's notifications and stops it, ignoring any exception, then kills the
     * whole process, so no code after this call runs.
     */
    public static void killApp(){
    	try
    	{
    		if(soapService != null)
    			soapService.mNM.cancelAll();
    		soapService.stopSelf();
    	}
    	catch(Exception e){
    	}
    	
    	android.os.Process.killProcess(android.os.Process.myPid());
    }
}
