/*
 * Contract for an Android AR screen: read its mapping from an intent, check required features,
 * finish with or without an error.
 */
package com.velriria.mobileclient.interfaces;

import android.content.Intent;

import com.velriria.mobileclient.adapters.ArMapping;

/**
 * * Android specific interface for AR handling
 */
public interface IArView {
    void sendResultAndFinishWithError(String error);
    ArMapping getMappingObjectFromIntent(Intent intent);
    void sendResultAndFinish();
    void checkFeaturesRequired();
}
