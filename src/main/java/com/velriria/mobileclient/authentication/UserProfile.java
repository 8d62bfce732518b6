/*
 * Holds one user's identity, credentials, server addresses, session dates and OAuth state, and
 * converts them to and from JSON with org.json. The stored profile is written by toJSONObject,
 * which first builds the smaller login object from toJSONObjectForLogin and then adds the rest. It
 * is read back by fromJSONObject, either directly or through the String constructor. Both dates go
 * through one shared day-precision formatter, so only the calendar day survives a round trip.
 */
package com.velriria.mobileclient.authentication;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the user profile.
 */
public class UserProfile {
	
    /**
     * Flags such as verified and oAuthLoginSucceeded are kept as text, not booleans, and are
     * copied into JSON as they stand.
     */
    private String userName, groupName, passWord, passPhrase, verified, key, language, hashedCredentials, appConfigVersionNumber, deviceId, oAuthSettings, oAuthLoginSucceeded, authType, lastDateBetweenLogIn;
    private int internalId;
    private String applicationUrl, fileProviderUrl, maxDaysLoggedIn;
    private Date lastSuccessLoginDate, timeToLive;
    /**
     * Shared by both date fields in both directions. With the "yyyy-MM-dd" pattern, a login at any
     * time of day is written as its day only and parses back as midnight of that day in the
     * default time zone.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    
	/**
	 * Key names used by both serialization methods. A changed key stops profiles stored under the
	 * old name from loading that field.
	 */
	private final String JSON_USERNAME = "userName";
	private final String JSON_GROUPNAME = "groupName";
	private final String JSON_PASSWORD = "passWord";
	private final String JSON_PASSPHRASE = "passPhrase";
	private final String JSON_INTERNALID = "internalId";
	private final String JSON_KEY = "key";
	private final String JSON_LANGUAGE = "language";
	private final String JSON_HASH = "hashed";
	private final String JSON_APPLICATIONURL = "urlToFileProvider";
	private final String JSON_LOGINDATE = "lastLoginDate";
	private final String JSON_FILEPROVIDERURL = "fileProviderUrl";
	private final String JSON_VERIFIED = "verified";
	private final String JSON_MAXDAYSLOGGEDIN = "maxDaysLoggedIn";
	private final String JSON_APPCONFIGVERSIONNUMBER = "appConfigVersionNumber";
	private final String JSON_DEVICEID = "deviceId";
	private final String JSON_OAUTHSETTINGS = "oAuthSettings";
	private final String JSON_OAUTHLOGINSUCCEEDED = "oAuthLoginSucceeded";
	private final String JSON_AUTHTYPE = "authType";
	private final String JSON_TIMETOLIVE = "timeToLive";
 	
    
    public UserProfile() {
    	
    }
    
    
    /**
     * Throws JSONException when the text is not a JSON object. Fields whose keys are absent keep
     * their Java defaults: null, or 0 for internalId.
     */
    public UserProfile(String json) throws JSONException{
    	JSONObject jsonobject= new JSONObject(json);
    	fromJSONObject(jsonobject);
    }
    
    
    /*
     * Creates a not yet verified profile from the given credentials.
     */
    public UserProfile(String userName, String groupName, String passWord) {
    	// Every other field stays null, so the token, hash and JSON output only carry these three
    	// until more is set or read.
    	this.userName = userName;
        this.groupName = groupName;
    	this.passWord = passWord;
    	this.verified = "false";
    }
    
    
    public void setVerified(String verified) {
    	this.verified = verified;
    	
    }
    
    public String getVerified() {
    	return verified;
    	
    }
    
    public int getInternalId() {
        return internalId;
    }

    
    public void setInternalId(final int internalId) {
        this.internalId = internalId;
    }
    
    
    public void setApplicationUrl(String url) {
    	applicationUrl = url;
    	
    }
    
    public String getApplicationUrl() {
    	return applicationUrl;
    	
    }
    
    
    public void setFileProviderUrl(String url) {
    	fileProviderUrl = url;
    	
    }
    
    public String getFileProviderUrl() {
    	return fileProviderUrl;
    	
    }
    
    
    public String getUserName() {
		return userName;
	}
    
    public void setUserName(String userName) {
		this.userName = userName;
	}
    
    
	public String getPassWord() {
		return passWord;
	}
	
	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

    
	public String getPassPhrase() {
		return passPhrase;
	}
	
	public void setPassPhrase(String passPhrase) {
		this.passPhrase = passPhrase;
	}
	
	
	public String getGroupName() {
		return groupName;
	}
	
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	
	/**
	 * Joins user and group with "@", giving "u@g" for user "u" and group "g". A null part appears
	 * as the text "null".
	 */
	public String getLoginName() {
		return userName + "@" + groupName;
	}
	
	
	public Calendar getLastSuccessLoginCalendar() {
		// When no login date is set, the calendar holds the current moment instead.
		Calendar lastSuccessLoginCalendar = Calendar.getInstance();
		if(lastSuccessLoginDate != null)
			lastSuccessLoginCalendar.setTime(lastSuccessLoginDate);
		return lastSuccessLoginCalendar;
	}
	
	public Date getTimeToLive() {
		return timeToLive;
	}
	
	public void setTimeToLive(Date timeToLive) {
		this.timeToLive = timeToLive;
	}
	
	
	public Date getLastSuccessLoginDate() {
		return lastSuccessLoginDate;
	}
	
	public String getLastDateBetweenLogIn() {
		return lastDateBetweenLogIn;
	}
	
	public void setLastSuccessLoginDate(Date lastSuccessLoginDate) {
		this.lastSuccessLoginDate = lastSuccessLoginDate;
	}
	
	public void setLastDateBetweenLogIn() {
		// Stores the current time as epoch milliseconds in decimal text. No JSON method writes or
		// reads this value.
		this.lastDateBetweenLogIn = String.valueOf(new Date().getTime());
	}
	
	
	public String getKey() {
		return key;
	}  
	
	public void setKey(String key) {
	    this.key = key;
	} 
	
	public String getLanguage() {
		return language;
	}
	
	
	public void setLanguage(String language) {
		this.language = language;
	}
	
	
	public String getUserToken() {
		// The key follows a colon. For user "u", group "g" and key "k" the text is "u@g:k", which
		// encodes to "dUBnOms=". A null key is embedded as "null".
		String toke = userName + "@" + groupName + ":" + key;
		String encodedString = null;
		
		try {
			byte[] data = toke.getBytes("UTF-8");
			// NO_WRAP keeps the output on one line with no trailing newline. If the encoding
			// exception were ever raised, the method would return null.
			encodedString = new String(Base64.encodeToString(data, Base64.NO_WRAP));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return encodedString;
	}
	
	
	public String getHashedCredentials() {
		return hashedCredentials;
	}

	
	public void setHashedCredentials(String hashedCredentials) {
		this.hashedCredentials = hashedCredentials;
	}
	
	
	public void hashCredentials() {
		// The hash comes from the current user name, password and group, so call this again after
		// changing any of them.
		String hashedCredentials = AuthenticationClient.hashCachedCredentials(userName, passWord, groupName);
		setHashedCredentials(hashedCredentials);
	}
	
	public String getMaxDaysLoggedIn() {
		return maxDaysLoggedIn;
	}
	
	public String getAppConfigVersionNumber() {
		return appConfigVersionNumber;
	}
	
	
	public String getOAuthSettings() {
		return oAuthSettings;
	}
	
	
	public void setOAuthSettings(String oAuthSettings) {
		this.oAuthSettings = oAuthSettings;
	}
	
	
	public String getOAuthLoginSucceeded() {
		return oAuthLoginSucceeded;
	}
	
	
	public void setOAuthLoginSucceeded(String oAuthLogin) {
		this.oAuthLoginSucceeded = oAuthLogin;
	}
	
	
	public String getAuthType() {
		return authType;
	}
	
	
	public void setAuthType(String authType) {
		this.authType = authType;
	}
	
	
	public JSONObject toJSONObject() throws JSONException {		
		// Starts from the login fields, so the full object is a superset of the login object. A
		// field that is null is left out of the JSON, and fromJSONObject then leaves that field
		// unchanged.
		JSONObject json = toJSONObjectForLogin();
        json.put(JSON_INTERNALID, internalId);
        json.put(JSON_KEY, key);
        json.put(JSON_LANGUAGE, language);
        json.put(JSON_HASH, hashedCredentials);
        json.put(JSON_APPLICATIONURL, applicationUrl);
        json.put(JSON_FILEPROVIDERURL, fileProviderUrl);
        json.put(JSON_MAXDAYSLOGGEDIN, maxDaysLoggedIn);
        json.put(JSON_APPCONFIGVERSIONNUMBER, appConfigVersionNumber);
        
		// handle dates
		if(lastSuccessLoginDate != null) {
			String latestLogin = sdf.format(lastSuccessLoginDate);
			// The literal is the same text as JSON_LOGINDATE, which fromJSONObject checks, so the
			// two must stay equal.
			json.put("lastLoginDate", latestLogin);
		}
		
		if(timeToLive != null) {
			String timeToLiveToStr = sdf.format(timeToLive);
			// The literal is the same text as JSON_TIMETOLIVE, which fromJSONObject reads.
			json.put("timeToLive", timeToLiveToStr);
		}    
		
		json.put(JSON_OAUTHSETTINGS, oAuthSettings);
		json.put(JSON_OAUTHLOGINSUCCEEDED, oAuthLoginSucceeded);
		json.put(JSON_AUTHTYPE, authType);
		
		return json;
	} 
	
	
	/**
	 * Only user, password, group, verified flag and device id are included.
	 */
	public JSONObject toJSONObjectForLogin() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(JSON_USERNAME, userName);
		json.put(JSON_PASSWORD, passWord);
		json.put(JSON_GROUPNAME, groupName);
		json.put(JSON_VERIFIED, verified);
		json.put(JSON_DEVICEID, deviceId);
		json.toString();
		
		return json;
	} 
	
	
	/**
	 * Merges into the current state rather than replacing it. isNull is true both for a missing
	 * key and for a JSON null, so those cases leave the field as it was. passPhrase is read here,
	 * but neither output method writes it.
	 */
	public void fromJSONObject(JSONObject json) throws JSONException {
		if (!json.isNull(JSON_GROUPNAME)) {
			groupName = json.getString(JSON_GROUPNAME);
		}
		
		if (!json.isNull(JSON_USERNAME)) {
			userName = json.getString(JSON_USERNAME); 
		}
		
		if (!json.isNull(JSON_INTERNALID)) {
			// getInt throws JSONException if the value cannot be read as a number.
			internalId = json.getInt(JSON_INTERNALID);
		}
		
		if (!json.isNull(JSON_LANGUAGE)) {
			language = json.getString(JSON_LANGUAGE);
		}
		
		if (!json.isNull(JSON_KEY)) {
			key = json.getString(JSON_KEY);
		}
		
		if (!json.isNull(JSON_PASSWORD)) {
			passWord   = json.getString(JSON_PASSWORD);
		}
		
		if (!json.isNull(JSON_PASSPHRASE)) {
			passPhrase = json.getString(JSON_PASSPHRASE);
		}
		
		if (!json.isNull(JSON_HASH)) {
			hashedCredentials = json.getString(JSON_HASH);
		}
		
		if (!json.isNull(JSON_APPLICATIONURL)) {
			applicationUrl = json.getString(JSON_APPLICATIONURL);
		}
		
		if (!json.isNull(JSON_FILEPROVIDERURL)) {
			fileProviderUrl = json.getString(JSON_FILEPROVIDERURL);
		}
		
		if (!json.isNull(JSON_MAXDAYSLOGGEDIN)) {
			maxDaysLoggedIn = json.getString(JSON_MAXDAYSLOGGEDIN);
		}
        
		if (!json.isNull(JSON_APPCONFIGVERSIONNUMBER)) {
			appConfigVersionNumber = json.getString(JSON_APPCONFIGVERSIONNUMBER);
		}
		
		if (!json.isNull(JSON_DEVICEID)) {
			deviceId = json.getString(JSON_DEVICEID);
		}
		
		if (!json.isNull(JSON_VERIFIED)) {
			verified = json.getString(JSON_VERIFIED);
		}
		
		if(json.has(JSON_TIMETOLIVE) && !json.isNull("timeToLive"))
			try {
				// A value that does not parse as "yyyy-MM-dd" clears timeToLive.
				timeToLive = sdf.parse(json.getString("timeToLive"));
			} catch (Exception e) {
				timeToLive = null;
			}
		
        if (!json.isNull(JSON_LOGINDATE)) {
  
        	try {
    			// Unlike timeToLive, a value that does not parse sets the login date to the
    			// current moment, not to null.
    			lastSuccessLoginDate = sdf.parse(json.getString("lastLoginDate"));
    		} catch (Exception e) {
    			lastSuccessLoginDate = new Date();
    		}
        }
        
        // This is the only field that a JSON null clears. A missing key leaves it unchanged, while
        // an explicit null sets it to null.
        if (json.has(JSON_OAUTHSETTINGS)) {
        	if(!json.isNull(JSON_OAUTHSETTINGS))
        		oAuthSettings = json.getString(JSON_OAUTHSETTINGS);
        	else
        		oAuthSettings = null;
		}
        
        if (!json.isNull(JSON_OAUTHLOGINSUCCEEDED)) {
        	oAuthLoginSucceeded = json.getString(JSON_OAUTHLOGINSUCCEEDED);        	
        }
        
        if (!json.isNull(JSON_AUTHTYPE)) {
        	authType = json.getString(JSON_AUTHTYPE);        	
        }

	} 
    
}
