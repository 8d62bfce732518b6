/*
 * Handles the tap on a push notification. It records NotificationClicked as "true"; then, when the
 * extras carry the SyncServiceSyncStats marker, it rebroadcasts them locally and opens
 * ActivityVelririaGap with the cached user profile as JSON. Every other case goes to
 * ActivityLogin, and both paths call finish so this screen does not stay on the back stack.
 */
package com.velriria.mobileclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velriria.mobileclient.authentication.Preferences;
import com.velriria.mobileclient.authentication.UserProfile;

import org.json.JSONException;

public class ActivityNotificationHandler extends Activity {
	private final String TAG = "ActivityPushHandler";
	private Preferences _prefs;
    private UserProfile _user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//This activity handles push notifications
		Log.d(TAG,"ActivityPushHandler called");
        // ActivityVelririaGap.onCreate reads this flag to refresh the stored user settings.
        VelririaApplication.setSetting("NotificationClicked", "true");

		Intent intent = getIntent();
        if(intent != null) {
			Bundle bundle = intent.getExtras();
			if(bundle != null) {
				String stats = bundle.getString("SyncServiceSyncStats");

				// The value under this key must equal the key text itself. Putting the constant
				// first keeps a missing value from throwing.
				if ("SyncServiceSyncStats".equals(stats)) {
					Intent priorityOrderIntent = new Intent("SyncServicePriorityOrderArrived");
					// The whole bundle is copied so local receivers get every field the
					// notification carried.
					priorityOrderIntent.putExtras(bundle);
					LocalBroadcastManager.getInstance(this).sendBroadcast(priorityOrderIntent);
					Log.i(TAG, "ACTION_PRIORITY_ORDER_ARRIVED broadcast");

					Log.d(TAG,"redirecting to ActivityVelririaGap");

					Intent intentVelririaApp = new Intent(getApplicationContext(), ActivityVelririaGap.class);

					_prefs = new Preferences(this);
					_user = _prefs.getCachedUserProfile();
					// getCachedUserProfile must return a profile here, because toString is called
					// on it directly.
					Log.d(TAG, "User still logged in: " + _user.toString());

					try {
						// If serialising fails, the activity still starts without the extra, and
						// ActivityVelririaGap then sends the user to login.
						intentVelririaApp.putExtra("loggedInUser", _user.toJSONObject().toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}

					startActivity(intentVelririaApp);
					finish();
					// Returning here skips the login fallback below.
					return;
				} else {
					Log.w(TAG,"stats was null or empty");
				}
			} else {
				Log.w(TAG,"bundle was null");
			}
		} else {
			Log.w(TAG,"intent was null");
		}

        Log.d(TAG,"Setting NotificationClicked to true");

		Intent intentVelririaApp = new Intent(this, ActivityLogin.class);
		startActivity(intentVelririaApp);
		finish();
	}
}
