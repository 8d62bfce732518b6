/*
 * Hosts the Cordova web app. onCreate restores the user profile passed as JSON. When a
 * notification tap was recorded and a userid is stored, it rewrites the stored settings from that
 * profile and starts a fresh instance of itself. With no profile it sends the user to
 * ActivityLogin; otherwise it reads settings and loads the app URL. onNewIntent turns deep links
 * into local broadcasts: tryToParseParametersIfStartedByUrl fills either _fmpMapsProfile or a
 * parameter map, and onNewIntent picks the broadcast from whichever is set. Back and menu keys are
 * swallowed.
 */
package com.velriria.mobileclient;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velriria.mobileclient.authentication.UserProfile;
import com.velriria.mobileclient.fmpmapsintegration.FmpMapsProfile;

import java.util.HashMap;

import org.apache.cordova.CordovaActivity;

/**
 * Wrapper activity for the Page(s). One of the main entry points of the application.
 */
public class ActivityVelririaGap extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Cordova must be set up before loadPage calls loadUrl.
		super.onCreate(savedInstanceState);

		Log.i(TAG, "Creating ActivityVelririaGap screen");

		try {
            Intent intent = getIntent();
            if(intent != null) {
                Bundle bundle = intent.getExtras();
                if(bundle != null) {
                    String json = bundle.getString("loggedInUser");
                    if(json != null) {
                        // The JSON is written by ActivityNotificationHandler or by the relaunch
                        // below.
                        _loggedInUser = new UserProfile(json);
                        Log.d(TAG,"restored user profile from JSON");
                        Log.d(TAG,_loggedInUser.toJSONObject().toString());
                    }
                } else {
                    Log.w(TAG,"bundle was null");
                }
            } else {
                Log.w(TAG,"intent was null");
            }

            String selectedorg = null;

            if (VelririaApplication.hasSetting("NotificationClicked")) {
                String notificationClicked = VelririaApplication.getSetting("NotificationClicked");

                if (notificationClicked.equals("true") && VelririaApplication.hasSetting("userid")) {
                    String userId = VelririaApplication.getSetting("userid");
                    if (!userId.isEmpty() && _loggedInUser != null) {
                        Log.d(TAG, "NotificationClicked = true");
                        // The flag is reset before the relaunch, so the instance started below
                        // skips this block instead of relaunching again.
                        VelririaApplication.setSetting("NotificationClicked", "false");

                        // Update organisation and profile file provider URL fields with correct values.
                        Log.d(TAG,"Internal User Id used: " + _loggedInUser.getInternalId());
                        selectedorg = Integer.toString(_loggedInUser.getInternalId());
                        String applyfileproviderurl = _loggedInUser.getApplicationUrl();
                        VelririaApplication.setSetting("fileproviderurl", applyfileproviderurl);
                        VelririaApplication.setSetting("usertoken", _loggedInUser.getUserToken());

                        String applylocation = VelririaApplication.getSetting("applocation");

                        _loggedInUser.setApplicationUrl(applylocation);
                        _loggedInUser.setFileProviderUrl(applyfileproviderurl);

                        VelririaApplication.setSetting("userid", selectedorg);

                        VelririaApplication.setSetting("groupname", _loggedInUser.getGroupName());
                        VelririaApplication.setSetting("NativeVersion", getVersionNumber());

                        Log.i(TAG, "Starting web application");
                        // The relaunch carries the updated profile. This instance does not finish;
                        // it goes on to load the page as well.
                        Intent intentVelririaApp = new Intent(getApplicationContext(), ActivityVelririaGap.class);
                        intentVelririaApp.putExtra("loggedInUser", _loggedInUser.toJSONObject().toString());
                        startActivity(intentVelririaApp);
                    }
                }
            }

            Log.d(TAG,"Debug: _loggedInUser = "+_loggedInUser);
            Log.d(TAG, "Debug: userid = "+selectedorg);
            // selectedorg is set only when _loggedInUser is non-null, so in effect this tests for
            // a missing profile.
            if(_loggedInUser == null && selectedorg == null) {
                //Redirect to login page
                Log.i(TAG, "No user, not logged in. Redirecting to login activity");
                Intent intentVelririaApp = new Intent(this, ActivityLogin.class);
                startActivity(intentVelririaApp);
                finish();
                return;
            }

            initPage();
            loadPage();
        }
        catch(Exception ex)
        {
            // Any failure is only logged, leaving the activity in whatever state it reached.
            Log.e(TAG, "Error during onCreate", ex);
        }
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Each call resets _fmpMapsProfile, so a leftover profile from an earlier link never
		// steers this one.
		HashMap<String,String> parameters = tryToParseParametersIfStartedByUrl(intent);
		if(_fmpMapsProfile != null) {
            Intent toIntent = new Intent();
            // "create" is tested before "open". A path with neither, or a null path, still sends
            // the broadcast with no action.
            if(null != _fmpMapsProfile.getPath()) {
                if(_fmpMapsProfile.getPath().toLowerCase().contains("create")) {
                    toIntent.setAction("FromFMPMapsCreateWork");
                } else

                if(_fmpMapsProfile.getPath().toLowerCase().contains("open")) {
                    try {
                        toIntent.putExtra("fmpMapsProfile", _fmpMapsProfile.toJSONObject().toString());
                    } catch(Exception ex) {
                        Log.e(TAG, "Error putting extra information to fmp maps profile", ex);
                    }
                    toIntent.setAction("FromFMPMapsOpenWork");
                }
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(toIntent);
		} else if(!parameters.isEmpty()) {
			// Missing keys become null extras rather than being left out.
			String stractivitytypeid = parameters.get("activitytypeid");
			String strassettypeid = parameters.get("assettypeid");
			String strasset = parameters.get("asset");

			Intent toIntent = new Intent();
			toIntent.setAction("com.example.Broadcast");
			toIntent.putExtra("activitytypeid", stractivitytypeid);
			toIntent.putExtra("assettypeid", strassettypeid);
			toIntent.putExtra("asset", strasset);
			LocalBroadcastManager.getInstance(this).sendBroadcast(toIntent);
		} else {
			// Only a link with neither a profile nor parameters reaches Cordova's own handling.
			super.onNewIntent(intent);
		}
	}

	public enum HomeButtonKind {
		HOME,
		LOGOFF
	}

	private FmpMapsProfile _fmpMapsProfile;
	private String _errorUrl;
	/** Logged in User information */
	private UserProfile _loggedInUser;
	/** common name for this class */
	private final String TAG = "ActivityVelririaGap";

	/**
	 * Read once when the activity object is constructed.
	 */
	private Boolean _enableRefresh = VelririaApplication.getSettingBoolean("enablerefresh");
	private Boolean _devicePaused = false;
    private String _versionName = "";

    /**
     * On lookup failure the previous _versionName is kept, so the result can be just "v".
     */
    private String getVersionNumber() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            _versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error getting apk version", e);
        }
        return "v" + _versionName;
    }


    /**
	 * Parses parameters from the calling URL. A FMP maps URL fills the FMP maps profile instead.
	 *
	 * @param intent If this is not null, the intent used to find the URL and to parse the parameters from it.
	 * @return Returns the Map filled with parsed parameters - empty if none could be parsed.
	 */
	private HashMap<String,String> tryToParseParametersIfStartedByUrl(Intent intent) {
		HashMap<String, String> parameters = new HashMap<>();
		_fmpMapsProfile = null;
		if (intent != null) {
			try {
				Uri launchedUri = intent.getData();

				if (launchedUri != null) {
					String query = launchedUri.getQuery(); // "key1=value1&key2=value2"
					String fmpPathActivity = launchedUri.getPath();

					String host = launchedUri.getHost();

					String protocolType = launchedUri.getScheme();
					Log.i(TAG, "App was started by an URL..");

					// A null scheme or query throws here, and the catch turns that into an empty
					// map. Brackets are stripped so "[a=b]" is handed over as "a=b".
					if (host != null && protocolType.equalsIgnoreCase("fmp360") && host.equalsIgnoreCase("apps.velriria.mobileclient.com")) {
						if (query.endsWith("]")) {
							query = query.substring(0, query.length() - 1);
						}
						if (query.startsWith("[")) {
							query = query.substring(1);
						}
						_fmpMapsProfile = new FmpMapsProfile(query);
						_fmpMapsProfile.setPath(fmpPathActivity);
					} else if (host != null && host.equals("apps.velriria.mobileclient.com")) {
						// Normalise
						if (query.endsWith("/")) {
							// Example: "activitytypeid=3&asset=7/" drops the slash and yields
							// activitytypeid=3 and asset=7.
							query = query.substring(0, query.length() - 1);
						}
						// Split in GET variables
						String[] parts = query.split("&");

						// Now translate the parameters
						for (String part : parts) {
							part = part.trim();

							// Split the key and value
							int pos = part.indexOf("=");
							if (pos < 0) {
								continue;
							}
							String key = part.substring(0, pos);
							String value = part.substring(pos + 1);
							parameters.put(key, value);

							Log.i(TAG, "URL contains query parameter " + part.substring(0, pos) + " : " + part.substring(pos + 1));
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Something went wrong by parsing the url parameters");
			}
		}
		return parameters;
	}

	@Override
	protected void onPause() {
		_devicePaused = true;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.i(TAG,"Resuming app");
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.i(TAG,"Returning from separate Intent.");

		// Request code 1 marks a return from viewing an attachment.
		if(requestCode == 1) {
			Log.i(TAG,"Returning from separate Intent after viewing attachment.");
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Hide default Menu display
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Returning true consumes key-up for menu and back, so neither reaches Cordova.
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled.
	}

	/** Load all page data */
	public void initPage() {
		//Load Settings Data
		loadSettings();
	}

	/** Load Settings values into the in-memory storage variables */
	private void loadSettings() {
		try{
			//Gets the error Url, if configured
			if(VelririaApplication.hasSetting("errorUrl")) {
				// _errorUrl stays null unless the setting exists.
				_errorUrl = VelririaApplication.getSetting("errorUrl");
			}
		}catch ( Exception e) {
			Log.e(TAG, "Error : " + e.getMessage());
		}
	}

	/** Load the Web View component */
	protected void loadPage() {
		// _loggedInUser is non-null here because onCreate redirects to login otherwise. A
		// non-empty applocation setting overrides this URL.
		String appUrl = _loggedInUser.getApplicationUrl();
		String settingsUrl;
		if(VelririaApplication.hasSetting("applocation")) {
			settingsUrl = VelririaApplication.getSetting("applocation");
			Log.d(TAG, "App URL loaded from Settings: " + settingsUrl);
		} else {
			settingsUrl = "";
		}
		if(!settingsUrl.isEmpty()) {
			appUrl = settingsUrl;
		}

		// A null or blank URL loads nothing and only logs.
		if(appUrl != null && !appUrl.trim().isEmpty()) {
            loadUrl(appUrl);
		}
		else {
			Log.e(TAG,"Error loading page into web view, url is empty!");
		}


    }

}
