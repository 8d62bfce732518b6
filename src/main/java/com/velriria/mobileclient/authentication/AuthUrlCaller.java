package com.velriria.mobileclient.authentication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AuthUrlCaller stores authentication related information.
 * <p/>
 * It holds the user name, group name, customer name and external id,
 * device id, device brand, pass phrase and a verified flag, and
 * serializes them to a JSONObject.
 */
public class AuthUrlCaller {

    // JSON keys
    private final String JSON_USERNAME = "userName";
    private final String JSON_GROUPNAME = "groupName";
    private final String JSON_DEVICEID = "deviceID";
    private final String JSON_DEVICEBRAND = "deviceBrand";
    private final String JSON_CUSTOMERNAME = "customerName";
    private final String JSON_CUSTOMEREXTERNALID = "customerExternalId";
    private final String JSON_PASSPHRASE = "passPhrase";
    private final String JSON_VERIFIED = "verified";

    private String _userName;
    private String _groupName;
    private String _deviceID;
    private String _deviceBrand;
    private String _customerName;
    private String _customerExternalId;
    private String _passPhrase;
    private String _verified;

    /**
     * Setup a new instance; the verified flag starts as "false".
     *
     * @param userName           String of the user name
     * @param groupName          String of the group name
     * @param customerExternalId String of the external id of the customer being logged into
     * @param customerName       String of the customer name being logged into
     * @param deviceId           String of the device id
     * @param deviceBrand        String of the device model
     * @param passPhrase         String of the pass phrase
     */
    public AuthUrlCaller(String userName, String groupName,
                         String customerExternalId, String customerName,
                         String deviceId, String deviceBrand,
                         String passPhrase) {
        _userName = userName;
        _groupName = groupName;
        _deviceID = deviceId;
        _deviceBrand = deviceBrand;
        _customerName = customerName;
        _customerExternalId = customerExternalId;
        _passPhrase = passPhrase;
        _verified = "false";
    }

    /**
     * Empty constructor
     */
    public AuthUrlCaller() {}


    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        _userName = userName;
    }

    public void setVerified(String verified) {
        this._verified = verified;
    }

    public String getGroupName() {
        return _groupName;
    }

    public void setGroupName(String groupName) {
        _groupName = groupName;
    }

    public String getCustomerName() {
        return _customerName;
    }

    public void setCustomerName(String customerName) {
        _customerName = customerName;
    }

    public String getCustomerExternalId() {
        return _customerExternalId;
    }

    public void setCustomerExternalId(String externalId) {
        _customerExternalId = externalId;
    }

    public String getDeviceId() {
        return _deviceID;
    }

    public void setDeviceId(String deviceID) {
        _deviceID = deviceID;
    }

    public String getDeviceBrand() {
        return _deviceBrand;
    }

    public void setDeviceBrand(String deviceBrand) {
        _deviceBrand = deviceBrand;
    }

    /**
     * Marshalling this instance to a JSONObject.
     *
     * @return JSONObject marshalled object of the instance in JSON format.
     * @throws org.json.JSONException
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json;

        json = new JSONObject();

        json.put(JSON_DEVICEID, this._deviceID);
        json.put(JSON_DEVICEBRAND, this._deviceBrand);
        json.put(JSON_USERNAME, this._userName);
        json.put(JSON_GROUPNAME, this._groupName);
        json.put(JSON_CUSTOMERNAME, this._customerName);
        json.put(JSON_CUSTOMEREXTERNALID, this._customerExternalId);
        json.put(JSON_PASSPHRASE, this._passPhrase);
        json.put(JSON_VERIFIED, this._verified);
        return json;
    }
}
