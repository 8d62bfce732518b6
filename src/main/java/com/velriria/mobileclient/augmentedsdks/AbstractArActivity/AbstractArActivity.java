/*
 * Base activity that passes a mapping object in and out as JSON in the "mapping" Intent extra,
 * using Gson. A subclass fills the public mapping field and then calls sendResultAndFinish, which
 * returns RESULT_OK. sendResultAndFinishWithError instead returns RESULT_CANCELED with an "error"
 * extra.
 */
package com.velriria.mobileclient.augmentedsdks.AbstractArActivity;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.velriria.mobileclient.adapters.ArMapping;
import com.velriria.mobileclient.interfaces.IArView;

public abstract class AbstractArActivity extends Activity implements IArView {

    public ArMapping mapping;

    @Override
    public final ArMapping getMappingObjectFromIntent(Intent data) {
        String mappingExtra = data.getStringExtra("mapping");
        Gson gson = new Gson();
        return gson.fromJson(mappingExtra, ArMapping.class);
    }

    @Override
    public final void sendResultAndFinishWithError(String error) {
        Intent dataIntent = new Intent();
        dataIntent.putExtra("error", error);
        setResult(RESULT_CANCELED, dataIntent);
        finish();
    }

    @Override
    public abstract void checkFeaturesRequired();

    @Override
    public final void sendResultAndFinish() {
        Gson gson = new Gson();
        Intent dataIntent = new Intent();
        // The current mapping field is serialized at call time, so any values the subclass wrote
        // into it are returned to the caller.
        dataIntent.putExtra("mapping", gson.toJson(mapping));
        setResult(RESULT_OK, dataIntent);
        finish();
    }
}
