/*
 * Drives the login screen: it validates the typed group, user name, password and optional
 * passphrase, then picks an authentication URL and hands it to AuthenticationManager, which
 * reports back through the LoginEvent listener methods. For single sign-on accounts it runs an
 * AppAuth authorization-code flow: it fetches the discovery document, starts the browser request,
 * and handles the redirect back into this activity. It then exchanges the code, reads the userinfo
 * endpoint on a single background executor, and authenticates with the mapped user name. State is
 * shared through VelririaApplication settings, Preferences and the AuthStateManager singleton, and
 * a successful login always ends by starting ActivityVelririaGap. On creation it also signs users
 * off after too many days and moves an old external-storage folder into app-specific storage.
 */
package com.velriria.mobileclient;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.velriria.mobileclient.authentication.AuthenticationManager;
import com.velriria.mobileclient.authentication.LoginEvent;
import com.velriria.mobileclient.authentication.Preferences;
import com.velriria.mobileclient.authentication.UserProfile;
import com.velriria.mobileclient.helpers.PermissionHelper;
import com.velriria.mobileclient.login.AuthStateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationServiceDiscovery;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends ActivityVelriria implements ServiceConnection, LoginEvent.ILoginEventListener {

	private final String TAG = "ActivityLogin";

	private CommServiceConnection _commService;
	private AuthenticationManager _authManager;
	private Preferences _prefs;
	private UserProfile _user;
	/**
	 * Stays null unless the activity was launched by a URL with the expected host; btnLoginClick,
	 * retrieveAuthUrl and optionallyHidePassphraseControl read the "c" and "overwrite" keys from
	 * it.
	 */
	private Map<String,String> _urlQueryParameters;
	/**
	 * Counts login attempts made while offline; a click with a connection resets it to 0, and
	 * btnLoginClick refuses to proceed once it reaches getMaxOfflineLogonAttempts().
	 */
	private int _logOnAttempts = 0;
	private String _versionName = "";
	private String _versionCode = "";

	private AuthorizationService _authorizationService;
	/**
	 * Written on the executor thread in fetchUserInfo and read on the UI thread in
	 * authenticateWithSSOinfo, so it is held in an AtomicReference; null means no userinfo was
	 * obtained.
	 */
	private AtomicReference<JSONObject> _userInfoJson = new AtomicReference<>();
	/**
	 * Single-thread executor for the blocking userinfo HTTP call; it is shut down in onDestroy and
	 * recreated by handleOAuthResponse if needed.
	 */
	private ExecutorService _executor;

	private AuthStateManager _authStateManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG,"Creating ActivityLogin screen");

        // The auth state manager and authorization service must exist before handleOAuthResponse
        // below, which reads the stored AuthState and may start a token exchange.
        _authStateManager = AuthStateManager.getInstance(this);
		_executor = Executors.newSingleThreadExecutor();
		_authorizationService = new AuthorizationService(this);

		final Boolean hasSettingSSO = VelririaApplication.hasSetting("hasSSO");
		final Boolean hasSSO = VelririaApplication.getSettingBoolean("hasSSO");
		// Only SSO accounts can be coming back from the browser redirect, so the intent is
		// inspected for an authorization response only when both the setting exists and is true.
		if (hasSettingSSO && hasSSO) {
			handleOAuthResponse(savedInstanceState);
		}

		// When a launcher MAIN intent arrives while another activity already heads the task, this
		// instance finishes so the existing task is shown instead of a second login screen.
		if(!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();

			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
				Log.w(TAG, "Main Activity is not the root.  Finishing Main Activity instead of launching.");
				finish();
				return;
			}
		}

		TextView tv = findViewById(R.id.VersionNumber);
		tv.setText(getVersionNumber());

		PermissionHelper.AskForAllPermissions(getApplicationContext(), this);

		// The spinner started here is stopped at the end of onResume.
		Spinner.start(this, getString(R.string.spinner_loading));
		// URL parameters are parsed before optionallyHidePassphraseControl runs, because a "c"
		// parameter hides the passphrase field.
		tryToParseParametersIfStartedByUrl();

		_commService = new CommServiceConnection(this);
		_prefs = new Preferences(this);
		// _prefs and _user must be set before the sign-off check, which may call
		// handleLoginSucceededEvent and read the cached user profile.
		_user = _prefs.getCachedUserProfile();
		_authManager = new AuthenticationManager(this, _user, _prefs);

		optionallyHidePassphraseControl();
		optionallyHideUsernameAndPassword();

		try{
			// Passing true lets a user still inside the allowed day window be logged straight in.
			// Any parse or runtime failure in the check is treated as grounds to log the user out.
			_optionallySignOffBaseOnDaysLoggedIn(true); }
		catch(Exception e){
			Log.d("OPTIONALLYSIGNOFFERROR",e.getMessage());
			logOutUser();
		}

		//Move files from shared external storage to the app-specific directory
		try{
			// The delete sits in the same try as the copy, so if copying throws, the original
			// folder is left in place.
			copyDirectory(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FMP360"),
					new File(getExternalFilesDir(null).getAbsolutePath() + "/FMP360"));
			deleteDirectory(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FMP360"));
		}catch(Exception exe){
			Log.d("MigrateExternalFiles", exe.getMessage());
		}

	}

	//Clear notification when this activity enters background
	@Override
	public void onStop(){
		removeNotification();
		super.onStop();
	}

	//log off user if passed the date
	//checkOutBasedOnLogOn - set to true when the user loads the application.  Boolean below will check application data to see if they
	//should automatically be logged on/ logged off
	private void _optionallySignOffBaseOnDaysLoggedIn(boolean checkOutBasedOnLogOn){

		boolean logOutRequired = false;

		if (VelririaApplication.hasSetting("userid") && !TextUtils.isEmpty((VelririaApplication.getSetting("userid"))))
		{
			String recordedDate = _prefs.getLastDateBetweenLogIn();

			if (!TextUtils.isEmpty(recordedDate))
			{
				long longRecordedData = Long.valueOf(recordedDate.trim());
				String maxDaysBetweenDate = _prefs.getMaxDaysLoggedIn();

				if (!TextUtils.isEmpty(maxDaysBetweenDate))
				{
					Integer daysBetweenLogIns = Integer.valueOf(maxDaysBetweenDate);

					int daysBetween = 0;

					if (daysBetweenLogIns > 0)
					{
						Date date = new Date();
						long todayDate = date.getTime();

						// The difference is divided as long integers, so partial days are dropped
						// before abs. Example: a login recorded 10 days and 5 hours ago gives -10,
						// so daysBetween is 10; with a maximum of 7 the user is logged out, with a
						// maximum of 10 they are not (10 > 10 is false).
						daysBetween = Math.round(Math.abs((longRecordedData - todayDate) / (60 * 60 * 24 * 1000)));

						if(daysBetween > daysBetweenLogIns)
						{
							logOutRequired = true;
						}
						else if(checkOutBasedOnLogOn)
						{
							// not past the allowed number of days, so just log the user in
							handleLoginSucceededEvent(null);
						}
					}
					else
					{
						logOutRequired =  true;
					}
				}
				else
				{
					logOutRequired = true;
				}
			}
			else
			{
				logOutRequired = true;
			}
		}
		else
		{
			logOutRequired = true;
		}

		if (logOutRequired)
		{
			logOutUser();
		}

	}

	/**
	 * Logging out only blanks the "userid" setting; the toast is shown only when a non-empty id
	 * was actually cleared, so repeated calls stay silent.
	 */
	private void logOutUser()
	{
		if (VelririaApplication.hasSetting("userid"))
		{
			if (!VelririaApplication.getSetting("userid").isEmpty()) {
				VelririaApplication.setSetting("userid", "");
				Log.i(TAG,"Cleared user id, user is no longer logged in.");
				Toast.makeText(this, R.string.login_user_logged_out, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void removeNotification() {
		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNM.cancel(1);
	}

	/**
	 * Returns "v" followed by the package versionName and also caches that name in _versionName
	 * for the window title. If the package lookup fails, the previous cached value is used, which
	 * starts as an empty string.
	 */
	private String getVersionNumber() {
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			this._versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Error getting apk version", e);
		}

		return "v" + _versionName;
	}

	/**
	 * Refills the form from the cached profile each time the activity resumes or the layout is
	 * rebuilt. The password field is always blanked, and focus goes to the password when a user
	 * name is known, otherwise to the user name.
	 */
	private void initializeTexts() {

		EditText edtUserName = findViewById(R.id.edtUserName);
		String userName = _user.getUserName();
		edtUserName.setText(userName);

		EditText edtPassword = findViewById(R.id.edtPassword);
		edtPassword.setText("");

		EditText edtUserGroup = findViewById(R.id.edtUserGroup);
		edtUserGroup.setText(_user.getGroupName());

		if (userName != null && !userName.isEmpty()) {
			edtPassword.requestFocus();
		} else {
			edtUserName.requestFocus();
		}

		edtPassword.setOnKeyListener(new OnKeyListener());
		edtUserGroup.setOnKeyListener(new OnKeyListener());
		// Pressing Done on the group field submits the form when the field has text or focus;
		// returning false leaves the action to the default editor handling.
		edtUserGroup.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if(actionId == EditorInfo.IME_ACTION_DONE){
					EditText edtUserGroup = findViewById(R.id.edtUserGroup);
					if(!edtUserGroup.getText().toString().isEmpty() || edtUserGroup.hasFocus()){
						btnLoginClick(v);
					}
				}

				return false;
			}
		});

		// Uses the _versionName cached by an earlier getVersionNumber call; the call two lines
		// below refreshes it for the next time.
		String title = String.format("%s (%s%s)", getString(R.string.app_name), _versionName, "");

		TextView tv = findViewById(R.id.VersionNumber);
		tv.setText(getVersionNumber());

		setTitle(title);

		//Hide passphrase control if needed
		optionallyHidePassphraseControl();
		optionallyHideUsernameAndPassword();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG,"OnResume");
		removeNotification();

		// False here means a resume can log an expired user out but never logs anyone in
		// automatically.
		_optionallySignOffBaseOnDaysLoggedIn(false);
		optionallyHideUsernameAndPassword();

		initializeTexts();
		bindCommService();
		Spinner.stop();

		if(DatabaseHelper.checkCorruptDb()){
			Utils.showDialog(this, getString(R.string.database_corrupt));
		}
	}

	@Override
	public void onPause() {
		unbindCommService();
		Log.i(TAG,"OnPause");
	    super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG,"OnDestroy");
		super.onDestroy();
		// The executor is shut down on destroy; any userinfo request still queued is not started
		// after this point.
		_executor.shutdown();
		if(_commService != null) {
			// The comm service is stopped between a bind and an unbind so that the binding opened
			// here is released again afterwards.
			bindCommService();
			_commService.stop();
			unbindCommService();
		}

		if(_authorizationService != null)
			_authorizationService.dispose();
	}

	/**
	 * A null service intent is only logged and no binding is attempted, so getIsCommServiceBound
	 * is expected to stay false and unbindCommService then does nothing.
	 */
	private void bindCommService() {
		Intent serviceCommIntent = _commService.getServiceIntent(this);
		if(serviceCommIntent != null) {
			this.bindService(serviceCommIntent, _commService, Context.BIND_AUTO_CREATE);
		}
		else {
			Log.e(TAG, "Error binding to CommService! (Intent was null)");
		}
	}

	private void unbindCommService() {
		if ((_commService != null) && _commService.getIsCommServiceBound()) {
			unbindService(_commService);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout is inflated again on configuration change, so the new views are empty and
		// initializeTexts must fill them and reattach the listeners.
		setContentView(getContentAreaLayoutId());

		initializeTexts();
	}

	@Override
	public void onBackPressed() {
			// Back stops the comm service and closes this screen instead of returning to any
			// earlier activity.
			_commService.stop();
			finish();
			moveTaskToBack(true);
	}

	/**
	 * Builds an AppAuth authorization request for the authorization-code response type from the
	 * client id, redirect URI and scope settings saved by handleLoginSucceededSSO. It uses the
	 * configuration in the current AuthState, so handleConfigurationRetrievalResult must replace
	 * that state first. The PendingIntent brings control back to ActivityLogin, where onCreate
	 * passes the result to handleOAuthResponse.
	 */
	private void initializeClient() {

        String client_id_key = "client_id";
        String redirect_uri_key = "redirect_uri";
        String authorization_scope_key = "authorization_scope";

        String clientId = VelririaApplication.getSetting(client_id_key);
        Uri redirectUri = Uri.parse(VelririaApplication.getSetting(redirect_uri_key));
        String scope = VelririaApplication.getSetting(authorization_scope_key);

        AuthorizationRequest.Builder authRequestBuilder;
        authRequestBuilder = new AuthorizationRequest.Builder(_authStateManager.getCurrent().getAuthorizationServiceConfiguration(),
                clientId,
                ResponseTypeValues.CODE,
                redirectUri);

        AuthorizationRequest authRequest = authRequestBuilder
                .setScopes(scope)
                .build();

        Intent postAuthorizationIntent = new Intent(this,ActivityLogin.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, postAuthorizationIntent, 0);
        _authorizationService.performAuthorizationRequest(authRequest, pendingIntent);
    }

    /**
     * Starts the SSO chain by fetching the discovery document from the "discovery_uri" setting;
     * the result arrives asynchronously in handleConfigurationRetrievalResult.
     */
    private void initializeAppAuth() {

		String discovery_uri_key = "discovery_uri";

        Log.i(TAG,"Initializing AppAuth");

        Uri discoveryUri  = Uri.parse(VelririaApplication.getSetting(discovery_uri_key));
        AuthorizationServiceConfiguration.fetchFromUrl(
                discoveryUri,
                this::handleConfigurationRetrievalResult);
    }

    private void handleConfigurationRetrievalResult(
            AuthorizationServiceConfiguration config,
            AuthorizationException ex) {
        // A failed discovery fetch yields a null config and the flow stops here without a message;
        // the exception is not inspected.
        if (config == null) {
            return;
        }

        Log.i(TAG, "Discovery document retrieved");
        // A new AuthState built from the fresh configuration discards any tokens from an earlier
        // session before the new request is sent.
        _authStateManager.replace(new AuthState(config));
        initializeClient();
    }

	// this is called when the button on the main screen is clicked
	public void btnLoginClick(View v) {
		if(skipAuthentication()) {
			handleLoginSucceededEvent(null);
		}
		else {
			int maxOfflineAttempts = getMaxOfflineLogonAttempts();
			Log.i(TAG, "Button login clicked with " + _logOnAttempts + " attempts " + " max offline login attempts is " +
					maxOfflineAttempts);
			// Example with the setting at 3: three accepted clicks offline raise the count to 3
			// and the fourth is refused; any click made online first resets the count to 0.
			if (this.hasInternetConnection()) {
				Log.i(TAG, "User has internet connection, logon attempts is set back to 0");
				_logOnAttempts = 0; //reset log on attempts
			}

			if(_logOnAttempts < maxOfflineAttempts){
				EditText tmpUserName = findViewById(R.id.edtUserName);
				EditText tmpPassword = findViewById(R.id.edtPassword);
				EditText tmpUserGroup = findViewById(R.id.edtUserGroup);
				EditText tmpPassPhrase = findViewById(R.id.edtPassPhrase);

				Boolean okToLoginUser = false;

				if (hasSSOandIsSignedOff()) {
					//signed off SSO user only needs a group name
					if(tmpUserGroup.getText().toString().isEmpty()){
						Utils.showDialog(this, this.getString(R.string.login_group_missing));
					}
					else{
						okToLoginUser = true;
					}
				}
				else{
					if (tmpUserGroup.getText().toString().isEmpty()) {
						Utils.showDialog(this, this.getString(R.string.login_group_missing));
					}
					else if(tmpPassPhrase.getText().toString().isEmpty() && tmpUserName.getText().toString().isEmpty()){
						Utils.showDialog(this, this.getString(R.string.login_user_name_missing));
					}
					else if(tmpPassPhrase.getText().toString().isEmpty() && tmpPassword.getText().toString().isEmpty()){
						Utils.showDialog(this, this.getString(R.string.login_password_missing));
					}
					else if (!tmpUserGroup.getText().toString().isEmpty() &&
							(!tmpPassPhrase.getText().toString().isEmpty() || _prefs.getAuthUrl() != null))
					{
						okToLoginUser = true;
					}
					else if((!tmpUserName.getText().toString().isEmpty() && !tmpPassword.getText().toString().isEmpty())  && !tmpUserGroup.getText().toString().isEmpty()){
						okToLoginUser = true;
					}
				}
				if (okToLoginUser)
				{
					// Empty user name and password are replaced with fixed placeholder values so
					// the profile is never sent blank to an SSO-backed page. Offline, the password
					// stays empty instead.
					if (tmpUserName.getText().toString().isEmpty())
					{
						_user.setUserName("TryingSSOFlow");
					}
					else
					{
						_user.setUserName(tmpUserName.getText().toString());
					}

					if (tmpPassword.getText().toString().isEmpty())
					{
						if (this.hasInternetConnection())
						{
							_user.setPassWord(Utils.encryptText("TryingSSOFlow"));
						}
						else
						{
							_user.setPassWord("");
						}
					}
					else
					{
						_user.setPassWord(Utils.encryptText(tmpPassword.getText().toString()));
					}

					_user.setGroupName(tmpUserGroup.getText().toString());

					if (!tmpPassPhrase.getText().toString().isEmpty())
					{
						_user.setPassPhrase(tmpPassPhrase.getText().toString());

					}
					//only increase logon attempts if user doesn't have a connection
					if(!this.hasInternetConnection())
					{
						Log.i(TAG,"No internet connection, increase attempts, value is: " + _logOnAttempts);
						_logOnAttempts++;
					}

					if (_prefs.getAuthUrl() != null)
					{
						//user has logged in before, and next time will be supplied with the correct login page(URL)
						Log.i(TAG,"Using authUrl from last saved session");
						String authUrl = null;

						// A launch URL with both "overwrite" and "c" decides whether the saved URL
						// is used: "true" in any letter case fetches a fresh auth URL from the
						// redirection service, and any other value keeps the saved one.
						if ((_urlQueryParameters != null) && _urlQueryParameters.containsKey("overwrite") && _urlQueryParameters.containsKey("c"))
						{
							Log.i(TAG,"Overwrite found in startup url getting new auth url");
							String overwrite = _urlQueryParameters.get("overwrite");
							Log.i(TAG,"test: " + overwrite);
							if(overwrite.toLowerCase().equals("true")){
								retrieveAuthUrl();
								return;
							}
							else
							{
								authUrl = _prefs.getAuthUrl();
								Log.i(TAG,"AuthUrl stored in userprofile prefences, following url will be used: " + authUrl);
								_authManager.authenticate(authUrl);
								return;
							}
						}
						else
						{
							// A signed-off SSO user goes back through AppAuth when online. Old
							// tokens are cleared and the group is saved first so
							// authenticateWithSSOinfo can read it later. Offline, the login
							// proceeds straight to success with the cached profile.
							if (hasSSOandIsSignedOff()) {
								if(this.hasInternetConnection()) {
									oAuthSignOut();
									//Store group name to prefill onReboot
									VelririaApplication.setSetting("userGroupName",_user.getGroupName());
									initializeAppAuth();
								}
								else{
									//Attempt to continue without verification as a backup attempt
									handleLoginSucceededEvent(null);
								}
							}
							else {
								authUrl = _prefs.getAuthUrl();
								Log.i(TAG,"AuthUrl stored in userprofile prefences, following url will be used: " + authUrl);
								_authManager.authenticate(authUrl);
							}
						}
					}
					else
					{
						// With no saved auth URL, a passphrase means the redirection service must
						// supply the login page, which needs a connection.
						if(!tmpPassPhrase.getText().toString().isEmpty())
						{
							if(this.hasInternetConnection())
							{
								retrieveAuthUrl();
							}
							else
							{
								Log.i(TAG,"First time login requires an active internet connection.");
								Utils.showDialog(this, this.getString(R.string.login_first_time_logon_no_connection));}
						}
						else
						{
							//first time login, first login attempt
							if (VelririaApplication.getSetting("authenticationserviceurl") != null && _urlQueryParameters == null)
							{
								//if authurl is in settings, we know which login page should be shown, so no need to contact RedirectionService
								String authUrl = VelririaApplication.getSetting("authenticationserviceurl");
								Log.i(TAG,"Using authUrl from settings, following url will be used: " + authUrl);
								_authManager.authenticate(authUrl);
							}
							else
							{
								retrieveAuthUrl();
							}
						}
					}
				}
			} else {
				Log.i(TAG,"Max logon attempts reached!");
				Utils.showDialog(this, this.getString(R.string.login_max_log_on_attempts_reached));
			}
		}
	}

	/**
	 * Asks AuthenticationManager to look up the login URL from the redirection service, passing
	 * the launch URL's "c" value when present and null otherwise. Devices at API 22 or lower read
	 * a separate setting for the service address.
	 */
	private void retrieveAuthUrl()
	{
		String user = null;
		if ((_urlQueryParameters != null) && _urlQueryParameters.containsKey("c"))
		{
			user = _urlQueryParameters.get("c");
		}

		String authredirectionserviceurl = VelririaApplication.getSetting("authredirectionserviceurl");
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			authredirectionserviceurl = VelririaApplication.getSetting("authredirectionserviceurl_lollipop");
		}
		Log.i(TAG,"No authUrl was stored on device, contacting RedirectionService to get the authUrl first: " + authredirectionserviceurl + "customer included? =>" + user);
		_authManager.retrieveAndHandleAuthenticationUrl(authredirectionserviceurl, user);
	}

	//When service has connected, let's start this!
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		Intent serviceCommIntent = _commService.getServiceIntent(this);
		_commService.start(serviceCommIntent);

		if((_commService != null) && _commService.getIsCommServiceBound()) {
			_commService.disable();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) { }

	/**
	 * Treats the release of Enter or D-pad center in the password or group field as a login click.
	 * It uses the same condition as the Done action, and returning true consumes the key.
	 */
	private class OnKeyListener implements View.OnKeyListener {
    	@Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_UP && (keyCode ==
                    KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_ENTER)) {

            	EditText edtUserGroup = findViewById(R.id.edtUserGroup);
				if(!edtUserGroup.getText().toString().isEmpty() || edtUserGroup.hasFocus()){

					btnLoginClick(view);
					return true;
				}
            }
            return false;
        }
    }

	/**
	 * Returns the "maxOfflineLogonAttempts" setting when it parses to a positive number. A missing
	 * value, non-numeric text, zero or a negative value all leave the default of 99.
	 */
	private int getMaxOfflineLogonAttempts() {
		int maxOfflineAttempts = 99;
        try {
            String tmpAttempts = VelririaApplication.getSetting("maxOfflineLogonAttempts");
            int attempts = Integer.parseInt(tmpAttempts);
            if (attempts > 0) //ignore 0 entries
            {
                maxOfflineAttempts = attempts;
            }
        } catch (Exception ex) {
            Log.e(TAG,"Error parsing setting maxOfflineLogonAttempts");
        }
        return maxOfflineAttempts;
    }

    //Check if we have an internet connection
    private boolean hasInternetConnection()
    {
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	return (cm.getActiveNetworkInfo() != null) && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
    }

    //If app is started by a link, we try to parse link parameters which enables velriria to show the correct login page
	private void tryToParseParametersIfStartedByUrl()
	{
		try
		{
			Intent currentIntent = getIntent();
			if (currentIntent != null)
			{
				Uri result = currentIntent.getData();
				if (result != null)
				{
					String queryString = result.getQuery();
					String finalHostname = result.getHost();
					Log.i(TAG,"App was started by an URL..");

					if (finalHostname != null && finalHostname.equals("launch.app.example"))
					{
						// A matching host with no query makes getQuery return null, so this call
						// throws; the catch below logs it and _urlQueryParameters stays null.
						if (queryString.endsWith("/"))
						{
							queryString = queryString.substring(0, queryString.length() - 1);
						}

						_urlQueryParameters = new HashMap<String,String>();
						String[] urlQueryStringArray = queryString.split("&");
						for(String keyValueString : urlQueryStringArray)
						{
							keyValueString = keyValueString.trim();
							int separator = keyValueString.indexOf("=");
							if (separator < 0) {
								continue;
							}
							_urlQueryParameters.put(keyValueString.substring(0,separator), keyValueString.substring(separator + 1));
							Log.i(TAG,"URL contains query parameter " + keyValueString.substring(0,separator) +
									" : " + keyValueString.substring(separator + 1));
						}
					}
				}
			}
		}
		catch(Exception error)
		{
			Log.e(TAG,"Something went wrong by parsing the url parameters");
		}
	}

	@Override
	protected int getContentAreaLayoutId() {
		return R.layout.new_login;
	}

	protected boolean getToolBarVisibility() {
		return false;
	}

	@Override
	public void handleLoginSucceededSSO(String authUrl, JSONObject ssoSettings) {
		String userGroupName = "";
		Log.i(TAG, "has SSO Settings");
		VelririaApplication.setSetting("authUrl", authUrl);
		VelririaApplication.setSetting("hasSSO", true);
		VelririaApplication.setSetting("hasSSO_SignedOff", false);

		Boolean httpsRequired = false;
		String ssoAuthMap = "unique_name";
		String clientId = "";
		String redirectUri = "";
		String authorizationScope = "";
		String discoveryUri = "";
		String authorizationEndpointUri = "";
		String tokenEndpointUri = "";
		String registrationEndpointUri = "";
		String userInfoEndpointUri = "";

		try {
			clientId = ssoSettings.has("client_id") ? ssoSettings.getString("client_id") : "";
			redirectUri = ssoSettings.has("redirect_uri") ? ssoSettings.getString("redirect_uri") : "";
			authorizationScope = ssoSettings.has("authorization_scope") ? ssoSettings.getString("authorization_scope") : "";
			discoveryUri = ssoSettings.has("discovery_uri") ? ssoSettings.getString("discovery_uri") : "";
			authorizationEndpointUri = ssoSettings.has("authorization_endpoint_uri") ? ssoSettings.getString("authorization_endpoint_uri") : "";
			tokenEndpointUri = ssoSettings.has("token_endpoint_uri") ? ssoSettings.getString("token_endpoint_uri") : "";
			registrationEndpointUri = ssoSettings.has("registration_endpoint_uri") ? ssoSettings.getString("registration_endpoint_uri") : "";
			userInfoEndpointUri = ssoSettings.has("user_info_endpoint_uri") ? ssoSettings.getString("user_info_endpoint_uri") : "";
			if (ssoSettings.has("https_required")) {
				httpsRequired = ssoSettings.getBoolean("https_required");
			}
			if (ssoSettings.has("sso_auth_map")) {
				ssoAuthMap = ssoSettings.getString("sso_auth_map");
			}
			if (ssoSettings.has("userGroupName")) {
				userGroupName = ssoSettings.getString("userGroupName");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Something went wrong by parsing the sso settings json object");
		}

		VelririaApplication.setSetting("client_id", clientId);
		VelririaApplication.setSetting("redirect_uri", redirectUri);
		VelririaApplication.setSetting("authorization_scope", authorizationScope);
		VelririaApplication.setSetting("discovery_uri", discoveryUri);
		VelririaApplication.setSetting("authorization_endpoint_uri", authorizationEndpointUri);
		VelririaApplication.setSetting("token_endpoint_uri", tokenEndpointUri);
		VelririaApplication.setSetting("registration_endpoint_uri", registrationEndpointUri);
		VelririaApplication.setSetting("user_info_endpoint_uri", userInfoEndpointUri);
		VelririaApplication.setSetting("https_required", httpsRequired.booleanValue());
		VelririaApplication.setSetting("sso_auth_map", ssoAuthMap);
		VelririaApplication.setSetting("userGroupName", userGroupName);
		initializeAppAuth();
	}

	@Override
	public void handleLoginSucceededEvent(LoginEvent event) {
		try {
			Log.i(TAG, "Login succeeded");

			//Keep the saved authentication url when the settings only hold the default one
			if (event == null)
			{
				String loginPageUrl = _prefs.getAuthUrl();
				if (loginPageUrl != null && !loginPageUrl.equals("https://login.service.example"))
				{
					String settingsAuthUrl = VelririaApplication.getSetting("authenticationserviceurl");
					if (settingsAuthUrl != null && settingsAuthUrl.equals("https://login.service.example"))
					{
						_prefs.setAuthUrl(loginPageUrl);
					}
				}
			}

			VelririaApplication.clearRuntimeSettings();
	        _logOnAttempts=0;
	        VelririaApplication.getSetting("userid");

	        // The user's application URL is captured before it is replaced, so the old value
	        // becomes both the "fileproviderurl" setting and the profile's file provider URL. The
	        // "applocation" setting then becomes the profile's application URL.
	        final String userAppUrl = _user.getApplicationUrl();
	        VelririaApplication.setSetting("fileproviderurl", userAppUrl);
	        VelririaApplication.setSetting("usertoken", _user.getUserToken());

			String sLocationUrl = VelririaApplication.getSetting("applocation");
			_user.setApplicationUrl(sLocationUrl);
			_user.setFileProviderUrl(userAppUrl);
	        VelririaApplication.setSetting("userid", Integer.toString(_user.getInternalId()));

			VelririaApplication.setSetting("groupname",_user.getGroupName());
			VelririaApplication.setSetting("NativeVersion", this.getVersionNumber());
			VelririaApplication.setSetting("deviceId",_user.getDeviceId());
			Log.i(TAG,"Starting web application");
			Intent i = new Intent(this.getApplicationContext(), ActivityVelririaGap.class);
			// The whole profile is handed to ActivityVelririaGap as JSON text; any exception in
			// this method is only logged and that activity is not started.
			i.putExtra("loggedInUser", _user.toJSONObject().toString());
			startActivity(i);

		} catch (Exception ex){
			Log.e(TAG, "Error in onSuccessfulLogin", ex);
		}
	}

	/**
	 * The passphrase field is hidden once a login page is known, either saved from an earlier
	 * session or named by a "c" launch parameter.
	 */
	private void optionallyHidePassphraseControl()
	{
		if ((_prefs != null && _prefs.getAuthUrl() != null) ||
			(_urlQueryParameters != null && _urlQueryParameters.containsKey("c")))
		{
			EditText edittextPassphrase = this.findViewById(R.id.edtPassPhrase);
			edittextPassphrase.setVisibility(View.GONE);
		}
	}

	/**
	 * A signed-off SSO user only enters a group, so both credential fields are hidden; nothing
	 * here shows them again.
	 */
	private void optionallyHideUsernameAndPassword()
	{
		if (hasSSOandIsSignedOff()) {
            EditText edittextUserName = this.findViewById(R.id.edtUserName);
            edittextUserName.setVisibility(View.GONE);
            EditText edittextPassword = this.findViewById(R.id.edtPassword);
            edittextPassword.setVisibility(View.GONE);
        }
	}

    /**
     * Replaces the current AuthState with one that keeps only the service configuration and any
     * registration response, dropping tokens and authorization results. With requestCode true it
     * also restarts ActivityLogin on top of a cleared back stack and finishes this instance; the
     * no-argument form passes false and only clears the state.
     */
    private void oAuthSignOut(Boolean requestCode) {
        AuthState currentState = _authStateManager.getCurrent();
        AuthState clearedState =
                new AuthState(currentState.getAuthorizationServiceConfiguration());
        if (currentState.getLastRegistrationResponse() != null) {
            clearedState.update(currentState.getLastRegistrationResponse());
        }
        _authStateManager.replace(clearedState);

        if(requestCode) {
            Intent mainIntent = new Intent(this, ActivityLogin.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
            finish();
        }
    }

    private void oAuthSignOut() {
        oAuthSignOut(false);
    }

    /**
     * Runs from onCreate for SSO accounts. An already authorized state goes straight to fetching
     * userinfo. Otherwise the launching intent is checked for an AppAuth response or error; either
     * one is recorded, and a response carrying a code starts the token exchange. A normal launch
     * carries neither, so nothing happens.
     */
    private void handleOAuthResponse(Bundle bundle) {
        if (_executor.isShutdown()) {
            _executor = Executors.newSingleThreadExecutor();
        }

        if (_authStateManager.getCurrent().isAuthorized()) {
            fetchUserInfo();
        }
        else {
            AuthorizationResponse authResponse = AuthorizationResponse.fromIntent(getIntent());
            AuthorizationException authException = AuthorizationException.fromIntent(getIntent());

            if (authResponse != null || authException != null) {
                _authStateManager.updateAfterAuthorization(authResponse, authException);
            }

            if (authResponse != null && authResponse.authorizationCode != null) {
                _authStateManager.updateAfterAuthorization(authResponse, authException);
                exchangeAuthorizationCode(authResponse);
            }
        }
    }

    /**
     * Asks AppAuth for a valid access token, refreshing it first when needed, and then continues
     * in the three-argument overload.
     */
    private void fetchUserInfo() {
        _authStateManager.getCurrent().performActionWithFreshTokens(_authorizationService, this::fetchUserInfo);
    }

    /**
     * Token or URL failures clear _userInfoJson and still call displayAuthorized, which then
     * cannot find a user name. The HTTP request runs on _executor because network access is not
     * allowed on the UI thread.
     */
    private void fetchUserInfo(String accessToken, String idToken, AuthorizationException ex) {
        if (ex != null) {
            Log.e(TAG, "Token refresh failed when fetching user info");
            _userInfoJson.set(null);
            runOnUiThread(this::displayAuthorized);
            return;
        }

        AuthorizationServiceDiscovery discoveryDoc =
                _authStateManager.getCurrent().getAuthorizationServiceConfiguration().discoveryDoc;

        URL userInfoEndpoint;
        try {
            userInfoEndpoint = new URL(discoveryDoc.getUserinfoEndpoint().toString());
        } catch (MalformedURLException urlEx) {
            Log.e(TAG, "Failed to construct user info endpoint URL", urlEx);
            _userInfoJson.set(null);
            runOnUiThread(this::displayAuthorized);
            return;
        }

        _executor.submit(() -> {
            try {
                HttpURLConnection conn =
                        (HttpURLConnection) userInfoEndpoint.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                conn.setInstanceFollowRedirects(false);
                // HttpURLConnection throws IOException from getInputStream on error statuses, so
                // those end in the IOException branch. A redirect status, which is not followed,
                // ends at the status check without a message.
                InputStream userInfoResponse = conn.getInputStream();
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return;
                }
                String response = Okio.buffer(Okio.source(userInfoResponse))
                        .readString(Charset.forName("UTF-8"));
                // UI work resumes only after a successful parse; every failure path inside this
                // task returns without calling displayAuthorized.
                _userInfoJson.set(new JSONObject(response));
            } catch (IOException ioEx) {
                Log.e(TAG, "Network error when querying userinfo endpoint", ioEx);
                return;
            } catch (JSONException jsonEx) {
                Log.e(TAG, "Failed to parse userinfo response");
                return;
            } catch (Exception e) {
                Log.e(TAG, "Failed.", e);
                return;
            }

            runOnUiThread(this::displayAuthorized);
        });
    }

    private void refreshAccessToken() {
        performTokenRequest(
                _authStateManager.getCurrent().createTokenRefreshRequest(),
                this::handleAccessTokenResponse);
    }

    /**
     * If client authentication for the token endpoint cannot be built, the callback is never
     * called, so the code exchange or refresh stops here with only a debug log.
     */
    private void performTokenRequest(TokenRequest request, AuthorizationService.TokenResponseCallback callback) {
        ClientAuthentication clientAuthentication;
        try {
            clientAuthentication = _authStateManager.getCurrent().getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            Log.d(TAG, "Token request cannot be made, client authentication for the token "
                            + "endpoint could not be constructed (%s)", ex);
            return;
        }

        _authorizationService.performTokenRequest(
                request,
                clientAuthentication,
                callback);
    }

    private void exchangeAuthorizationCode(AuthorizationResponse authorizationResponse) {
        TokenRequest request = authorizationResponse.createTokenExchangeRequest();
        performTokenRequest(request,this::handleCodeExchangeResponse);
    }

    /**
     * AppAuth delivers this callback off the UI thread, so the dialog and the userinfo fetch are
     * posted back with runOnUiThread. Success is judged by the stored AuthState after the update,
     * not by the response object.
     */
    @WorkerThread
    private void handleCodeExchangeResponse(@Nullable TokenResponse tokenResponse, @Nullable AuthorizationException authException) {

        _authStateManager.updateAfterTokenResponse(tokenResponse, authException);

        if (!_authStateManager.getCurrent().isAuthorized()) {
            final String message = "Authorization Code exchange failed"
                    + ((authException != null) ? authException.error : "");
            runOnUiThread(() -> Utils.showDialog(this, message));
        } else {
            runOnUiThread(this::fetchUserInfo);
        }
    }

    @WorkerThread
    private void handleAccessTokenResponse(@Nullable TokenResponse tokenResponse, @Nullable AuthorizationException authException) {
        _authStateManager.updateAfterTokenResponse(tokenResponse, authException);
        runOnUiThread(this::fetchUserInfo);
    }

    /**
     * Chooses what to do with the userinfo depending on the stored user id. With no "userid"
     * setting at all it authenticates. With an id that was cleared it authenticates only if the
     * SSO account is already marked signed off; otherwise it clears the OAuth state, marks it
     * signed off and hides the credential fields. Otherwise it authenticates any SSO account; a
     * non-SSO account does nothing.
     */
    private void displayAuthorized() {

        final Boolean hasSetting = VelririaApplication.hasSetting("userid");
        final String tmpUID = VelririaApplication.getSetting("userid");
        final Boolean hasSettingSSO = VelririaApplication.hasSetting("hasSSO");
        final Boolean hasSSO = VelririaApplication.getSettingBoolean("hasSSO");

        if(!hasSetting && tmpUID == null)       // Default first time login
        {
            authenticateWithSSOinfo();
        }
        else if(hasSetting && "".equals(tmpUID))     // User id was cleared
        {
            if(hasSSOandIsSignedOff())
            {
                authenticateWithSSOinfo();
            }
            else{
                oAuthSignOut();
                VelririaApplication.setSetting("hasSSO_SignedOff", true);
            }
        optionallyHideUsernameAndPassword();
        }
        else if(hasSettingSSO && hasSSO)        // Subsequent logins
        {
            authenticateWithSSOinfo();
        }
    }

    /**
     * Maps the userinfo JSON to a user name and hands it, with the group saved before the SSO flow
     * started, to AuthenticationManager. It then authenticates against the auth URL saved by
     * handleLoginSucceededSSO and marks the account as no longer signed off.
     */
    private void authenticateWithSSOinfo()
    {
        JSONObject ssoUserInfo;
        ssoUserInfo = _userInfoJson.get();
        String userID = getSSOUsername(ssoUserInfo);
        String groupName = VelririaApplication.getSetting("userGroupName");

        String authUrl;

        //If we have a user id proceed as normal
        if(!"".equals(userID))
        {
            this._authManager.updateUserInfo(userID, groupName);
            authUrl = VelririaApplication.getSetting("authUrl");
            _authManager.authenticate(authUrl);
            VelririaApplication.setSetting("hasSSO_SignedOff", false);
        }
        else {
            Utils.showDialog(this, "Unable to extract the user from the sso info.");
        }
    }

    /**
     * Reads the claim named by the "sso_auth_map" setting. A missing claim, or a null userinfo
     * object whose has() call throws and is caught, returns an empty string, which
     * authenticateWithSSOinfo reports as failure.
     */
    private String getSSOUsername(JSONObject ssoUserInfo){

        String sso_auth_map_key = "sso_auth_map";
        String keyString = VelririaApplication.getSetting(sso_auth_map_key);
        String username = "";

        try {
            if (ssoUserInfo.has(keyString)) {
                username = ssoUserInfo.getString(keyString);
            }
        }
        catch (Exception jsonEx) { }

        return username;
    }

    /**
     * True only when both the "hasSSO" and "hasSSO_SignedOff" settings exist and are true; a
     * missing setting counts as false.
     */
    private Boolean hasSSOandIsSignedOff(){
        Boolean hasCorrectSetting;
        Boolean hasSettingSSO = VelririaApplication.hasSetting("hasSSO");
        Boolean hasSSO = VelririaApplication.getSettingBoolean("hasSSO");

        if(hasSettingSSO && hasSSO)
        {
            Boolean hasSSOSignOffSetting = VelririaApplication.hasSetting("hasSSO_SignedOff");
            Boolean hasSSOSignedOff = VelririaApplication.getSettingBoolean("hasSSO_SignedOff");
            if(hasSSOSignOffSetting && hasSSOSignedOff){
                hasCorrectSetting = true;
            }
            else{
                hasCorrectSetting = false;
            }
        }
        else{
            hasCorrectSetting = false;
        }

        return hasCorrectSetting;
    }

	// Copies the files written by the web app to the app-specific storage location.
	private void copyDirectory(File sourceLocation , File targetLocation)
			throws IOException {

		// A missing source does nothing. mkdir creates only one level, which is enough because
		// each recursive call runs after its parent folder has been created.
		if (sourceLocation.exists()) {
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}
			for (String child : sourceLocation.list()) {
				copyDirectoryCompatibityMode(new File(sourceLocation, child),
						new File(targetLocation, child));
			}
		}
	}

	private void copyDirectoryCompatibityMode(File source, File target)
			throws IOException {
		if (source.isDirectory()) {
			copyDirectory(source, target);
		} else {
			copyFile(source, target);
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1 at end of file; an existing target file is
	 * overwritten, and both streams are closed even when a write fails.
	 */
	private void copyFile(File sourceFile, File destFile) throws IOException {

		try (InputStream in = new FileInputStream(sourceFile);OutputStream out = new FileOutputStream(destFile)) {

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}

	/**
	 * Deletes children depth-first because File.delete cannot remove a non-empty directory. Failed
	 * deletes are not reported.
	 */
	private void deleteDirectory(File directory){
		if (directory.exists()) {
			if (directory.isDirectory()) {
				for (File child : directory.listFiles()) {
					deleteDirectory(child);
				}
			}
			directory.delete();
		}
	}

    /**
     * Always false in this code, so btnLoginClick always runs the full validation and routing
     * path.
     */
    private boolean skipAuthentication() {
		return false;
	}

}
