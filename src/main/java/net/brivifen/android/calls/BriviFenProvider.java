/*
 * Keeps one shared object that ties together the API client, the call-log settings stored in
 * SharedPreferences and the Google Analytics tracker. When the single instance is built, the saved
 * auth token is read and handed to the client. Sign-in takes two steps. setTmpAuthToken stores a
 * pending request token and auth token. validateAuthToken then checks the request token on a
 * background thread and, if it passes, promotes the pending token through setAuthToken. Sync times
 * are kept as epoch milliseconds.
 */
package net.brivifen.android.calls;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Date;

import net.brivifen.appapi.BriviFenAppApi;
import net.brivifen.appapi.response.RequestErrorException;

public class BriviFenProvider {

	public static final String WT_APPKEY = "YOUR_APP_KEY";
	public static final String WT_SECRETAPIKEY = "YOUR_SECRET_API_KEY";
	/**
	 * When non-null, this overrides the client's server URL and gives the preferences file a name
	 * of its own, so tokens and sync times for different servers stay apart.
	 */
	public final static String WT_SERVERURL = null;
	
	private BriviFenAppApi appApi;
	private final Context context;
	private static BriviFenProvider instance;
    private final Tracker tracker;
	private final static String PREF_NAME = "WTCallLogPrefs";
	private final static String PREF_AUTHTOKEN = "authtoken";
	private final static String PREF_LASTSYNC = "lastsync";
	private final static String PREF_LASTSYNCEDCALL = "lastsyncedcall";
	private final static String PREF_TMPAUTHTOKEN = "tmpauthtoken";
	private final static String PREF_TMPREQUESTTOKEN = "tmprequesttoken";

    public BriviFenAppApi getAppApi(){
        return appApi;
    }

	/**
	 * Context is assigned before the client is built because getAuthToken reads preferences
	 * through it, so a token saved in an earlier run is used at once.
	 */
	private BriviFenProvider(Context context){
		this.context = context;
		appApi = new BriviFenAppApi(WT_APPKEY, WT_SECRETAPIKEY, getAuthToken());
        if(WT_SERVERURL != null)
            appApi.setServerUrl(WT_SERVERURL);
        tracker = EasyTracker.getInstance(context);
	}
	
	private SharedPreferences getPrefs(){
        if(WT_SERVERURL != null)
            return context.getSharedPreferences(PREF_NAME + WT_SERVERURL.hashCode(), Context.MODE_PRIVATE);
        else
		    return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Only the context from the first call is kept; any context passed later is ignored.
	 */
	public static BriviFenProvider getInstance(Context context){
		if(instance == null)
			instance = new BriviFenProvider(context);
		
		return instance;
	}
	
	private String getAuthToken(){
		return getPrefs().getString(PREF_AUTHTOKEN, null);
	}
	
	public boolean hasAuthorization(){
		return getAuthToken() != null;
	}
	
	/**
	 * Both pending values stay stored until setAuthToken removes them.
	 */
	public void setTmpAuthToken(String requestToken, String tmpAuthToken){
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_TMPREQUESTTOKEN, requestToken);
		editor.putString(PREF_TMPAUTHTOKEN, tmpAuthToken);
		editor.commit();
	}
	
	private String getTmpAuthToken(){
		return getPrefs().getString(PREF_TMPAUTHTOKEN, null);
	}
	
	private String getTmpRequestToken(){
		return getPrefs().getString(PREF_TMPREQUESTTOKEN, null);
	}

	public boolean hasTmpAuthToken(){
		return getTmpAuthToken() != null;
	}
	
	/**
	 * The listener gets true, false, or null when the request failed; on true, any pending token
	 * is saved as the real one before the listener runs.
	 */
	public void validateAuthToken(final ValidateAuthTokenListener listener){
		new ValidateAuthToken(listener).execute();
	}
	
	/**
	 * Saves the token and drops both pending values in one commit, then updates the client so
	 * later requests carry it.
	 */
	public void setAuthToken(String authToken){
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_AUTHTOKEN, authToken);
		editor.remove(PREF_TMPAUTHTOKEN);
		editor.remove(PREF_TMPREQUESTTOKEN);
		editor.commit();
		
		appApi.setAuthToken(authToken);
	}
	
	/**
	 * Passing null removes the key, so getLastSync goes back to returning null.
	 */
	public void setLastSync(Date lastSync){
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		if(lastSync == null)
			editor.remove(PREF_LASTSYNC);
		else
			editor.putLong(PREF_LASTSYNC, lastSync.getTime());
		editor.commit();
	}
	
	public Date getLastSync(){
		long time = getPrefs().getLong(PREF_LASTSYNC, 0);
		// A missing key reads as 0, and any value of 1 or less gives null; for example, 5000 gives
		// a Date five seconds after the epoch.
		return time > 1 ? new Date(time) : null;
	}
	
	public void setLastSyncedCall(Date lastSyncedCall){
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		if(lastSyncedCall == null)
			editor.remove(PREF_LASTSYNCEDCALL);
		else
			editor.putLong(PREF_LASTSYNCEDCALL, lastSyncedCall.getTime());
		editor.commit();
	}
	
	/**
	 * Same rule as getLastSync: 1 or less, including a missing key, means null.
	 */
	public Date getLastSyncedCall(){
		long time = getPrefs().getLong(PREF_LASTSYNCEDCALL, 0);
		return time > 1 ? new Date(time) : null;
	}

    public void trackView(String viewName){
        // "&cd" is the screen name parameter
        tracker.set("&cd", viewName);
        tracker.send(MapBuilder.createAppView().build());
    }

    public void trackEvent(String categoryName, String action, String label, Long value){
        tracker.send(MapBuilder.createEvent(categoryName, action, label, value).build());
    }

    public void trackTiming(String category, long value, String name, String label){
        tracker.send(MapBuilder.createTiming(category, value, name, label).build());
    }
	
	public interface ValidateAuthTokenListener{
		public void validatedAuthToken(Boolean verified);
	}
	
	private class ValidateAuthToken extends AsyncTask<Void, Void, Boolean>{

		private final ValidateAuthTokenListener listener;
		
		public ValidateAuthToken(ValidateAuthTokenListener listener){
			this.listener = listener;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
            // The action is picked from the result: null gives "verifyerror", true gives
            // "verified", false gives "notverified".
            trackEvent("auth", result == null ? "verifyerror" : result ? "verified" : "notverified", "started auth verify", null);
			// A check started again after a rotation may end after this one promoted the token.
			if(result != null && result && hasTmpAuthToken())
				setAuthToken(getTmpAuthToken());
			
			listener.validatedAuthToken(result);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
                trackEvent("auth", "verify", "started auth verify", null);
				// Sends the stored pending request token, which is null if none was stored.
				return appApi.verifyAuthorization(getTmpRequestToken());
			} catch (RequestErrorException e) {
				// request failed: report null (unknown) to the listener
			}
			// Reached only when the request threw RequestErrorException.
			return null;
		}
		
	}
}
