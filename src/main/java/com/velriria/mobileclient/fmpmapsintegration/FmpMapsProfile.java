/*
 * A data holder for a profile (external id, source URL, create-work screen name, plus a path),
 * together with the two broadcast action names that FmpMapsPlugin's receiver filters on. The
 * String constructor parses JSON text and fills the fields through fromJSONObject, and
 * toJSONObject writes them back under the same lowercase keys. Malformed text makes the
 * constructor throw JSONException.
 */
package com.velriria.mobileclient.fmpmapsintegration;

import org.json.JSONException;
import org.json.JSONObject;

public class FmpMapsProfile{

    public static final String ACTION_OPEN_WORK = "FromFMPMapsOpenWork";
    public static final String ACTION_CREATE_WORK = "FromFMPMapsCreateWork";
    private final String JSON_EXTERNALID = "externalid";
    private final String JSON_SOURCEURL = "sourceurl";
    private final String JSON_CREATEWORKSCREENNAME = "createworkscreenname";
    private String externalId;
    private String sourceUrl;
    private String createWorkScreenName;
    private String path;

    public FmpMapsProfile() {

    }

    /**
     * The text must be a JSON object. Any keys it lacks leave the matching fields null.
     */
    public FmpMapsProfile(String jsonAsString) throws JSONException {
        JSONObject result = new JSONObject(jsonAsString);
        fromJSONObject(result);
    }

    public String getExternalId() {
        return externalId;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getCreateWorkScreenName() {
        return createWorkScreenName;
    }

    public String getPath() {
        return path;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setSourceUrl(String sourceUrl) { this.sourceUrl = sourceUrl; }

    public void setCreateWorkScreenName(String createWorkScreenName) {
        this.createWorkScreenName = createWorkScreenName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * path is never written. A null field is also left out, because org.json's put removes the key
     * when the value is null.
     */
    public JSONObject toJSONObject() throws JSONException {

        JSONObject result = new JSONObject();
        result.put(JSON_EXTERNALID, externalId);
        result.put(JSON_SOURCEURL, sourceUrl);
        result.put(JSON_CREATEWORKSCREENNAME, createWorkScreenName);

        return result;
    }

    /**
     * A key that is missing or holds JSON null leaves the field unchanged, so calling this on an
     * existing object merges values rather than resetting them. path is not read.
     */
    public void fromJSONObject(JSONObject json) throws JSONException {
        if (!json.isNull(JSON_EXTERNALID))
            this.externalId = json.getString(JSON_EXTERNALID);
        if (!json.isNull(JSON_SOURCEURL))
            this.sourceUrl = json.getString(JSON_SOURCEURL);
        if (!json.isNull(JSON_CREATEWORKSCREENNAME))
            this.createWorkScreenName = json.getString(JSON_CREATEWORKSCREENNAME);
    }
}
