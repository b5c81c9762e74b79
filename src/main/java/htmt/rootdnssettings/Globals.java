/*
 * Holds app-wide static state (the main activity, a database handler, a progress dialog and the ad
 * views) plus helpers for storage, connectivity and screen density. setupads reads mainActivity,
 * so that must be set before it is called, and it also needs a network connection. It inflates the
 * header stub and then loads a banner ad into the inflated view.
 */
package htmt.rootdnssettings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewStub;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import htmt.rootdnssettings.db.DNSDBHandler;

import java.io.File;

public class Globals {
	public static ProgressDialog pd = null;
	public static String apkDir = null;
	public static ViewStub stub;
	public static View viewStub;
	public static AdView adView;
	public static AdRequest adRequest = null;
	public static Activity mainActivity = null;
	public static boolean hasCreated = false;
	public static DNSDBHandler db = null;
	
	static boolean isRooted = false;
	static boolean rootchecked = false;
	
    public static String getTMHTDir() {
        String tmhtDir = null;
        File extDir = Environment.getExternalStorageDirectory();
        // Returns null when external storage is missing or not writable, so callers must handle a
        // null path.
        if (extDir == null || !extDir.canWrite()) return null;

        // The path ends with a slash, so callers can append file names directly.
        tmhtDir = extDir.getAbsolutePath() + "/htmt/rootdns/";
        File dir = new File(tmhtDir);
        
        if (!dir.exists()) dir.mkdirs();
        return (tmhtDir);
    }
    
	public static boolean setupads() {
    	boolean inflated=false;
    	if(mainActivity == null)return false;
    	// Offline, this returns false without touching the stub.
    	if(!Globals.isOnline_NoMsg(mainActivity)) return false;
    	try{
        	stub = mainActivity.findViewById(R.id.vsHeader);
        	// Once the stub has been inflated it is replaced in the layout, so a later call finds
        	// nothing and returns false here.
        	if (stub == null) return false;
        	viewStub = stub.inflate();
        	inflated=true;
        	// One AdRequest is built and then reused across calls.
        	if (adRequest == null) adRequest = new AdRequest.Builder().build();
        	adView = mainActivity.findViewById(R.id.adView);
        	adView.setAdListener(new AdListener() {
        		@Override
                public void onAdLoaded() {
                	try {
                		// Hiding, showing and bringing the view to front puts the loaded ad on top
                		// of the header.
                		adView.setVisibility(View.GONE);
                		adView.setVisibility(View.VISIBLE);
                		adView.bringToFront();
                	} catch (Exception ex) {
                		
                	}
                }
        	});
        	if (adView != null) adView.loadAd(adRequest);
        	stub.setVisibility(View.VISIBLE);
        	stub.bringToFront();
    	} catch (Exception ex) {
    		// Any failure, even one after the stub was inflated, reports false.
    		inflated=false;
    	}
    	return inflated;
    }
    
    public static boolean isOnline_NoMsg(Activity act) {
    	ConnectivityManager cm = (ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	// A network that is still connecting counts as online.
    	if (netInfo != null && netInfo.isConnectedOrConnecting()) return true;
    	return false;
    }
    
    public static int DPToPixel(Activity act, int value) {
    	float scale = act.getResources().getDisplayMetrics().density;
    	// Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
    	// + 0.5 = 5.0, so 5.
    	return (int)((value * scale) + 0.5f);
    }
}
