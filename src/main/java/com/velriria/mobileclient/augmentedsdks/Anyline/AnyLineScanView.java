/*
 * Scans meter and barcode values with the SDK's energy scan view and writes each value into the
 * next step of the mapping taken from the starting intent. onCreate checks for autofocus, turns
 * the "scantypeorder" extra into a list of scan modes, picks the first mode, loads the asset
 * config and reads the mapping. It then registers a result listener. Each result goes through
 * doStep, which moves to the next mode, restarts scanning, stores the value and saves the full
 * image. The result is returned once every step is filled. Scanning starts in onResume, and the
 * camera is released in onPause and on finish.
 */
package com.velriria.mobileclient.augmentedsdks.Anyline;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import at.bravalia.anyline.camera.CameraController;
import at.bravalia.anyline.camera.CameraOpenListener;
import at.bravalia.anyline.models.AnylineImage;
import at.bravalia.anyline.modules.energy.EnergyResultListener;
import at.bravalia.anyline.modules.energy.EnergyScanView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velriria.mobileclient.R;
import com.velriria.mobileclient.augmentedsdks.AbstractArActivity.AbstractArActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class AnyLineScanView extends AbstractArActivity implements CameraOpenListener {

    private static final String TAG = "AnyLineScanView";
    private EnergyScanView energyScanView;

    private Context context;
    private ArrayList<EnergyScanView.ScanMode> scanOrder;

    /**
     * currentStep is the index of the next mapping step to fill, from 0 up to mapping.getLength().
     * currentModeStep is the index into scanOrder of the active mode.
     */
    private int currentStep = 0;
    private int currentModeStep = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a missing feature this sets an error result and requests finish before any view
        // setup.
        checkFeaturesRequired();
        setContentView(R.layout.anyline_scan_meter);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        energyScanView = findViewById(R.id.energy_scan_view);
        setCameraListeners();
        // Must run before setStartingScanMode, which reads the scanOrder list built here.
        parseScanOrder();
        setStartingScanMode();
        try {
            energyScanView.setConfigFromAsset("AugmentedReality/anyline_config.json");
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            sendResultAndFinishWithError(e.getMessage());
        }
        context = getApplicationContext();
        // The mapping must be loaded before initialize, because every scan result writes into it.
        mapping = getMappingObjectFromIntent(getIntent());
        initialize();
    }

    private void setStartingScanMode() {
        // An empty order, for example after a JSON parse error, falls back to electric meter mode.
        if (this.scanOrder != null && this.scanOrder.size() > 0)
            energyScanView.setScanMode(this.scanOrder.get(0));
        else
            energyScanView.setScanMode(EnergyScanView.ScanMode.ELECTRIC_METER);
    }

    private void parseScanOrder() {
        ArrayList<EnergyScanView.ScanMode> parsedScanTypes = new ArrayList<>();
        // Example: the extra ["Barcode","electricMeter"] gives [BARCODE, ELECTRIC_METER], because
        // entries are lower-cased before comparing. An entry such as "gas" triggers the error
        // result, but the loop keeps going.
        String scanOrderJson = getIntent().getStringExtra("scantypeorder");
        Gson gson = new Gson();
        try {
            String[] parsedJsonOrder = gson.fromJson(scanOrderJson, String[].class);
            if (parsedJsonOrder != null) {
                for (String scantype : parsedJsonOrder) {
                    if (scantype.toLowerCase().equals("barcode")) {
                        parsedScanTypes.add(EnergyScanView.ScanMode.BARCODE);
                    } else if (scantype.toLowerCase().equals("electricmeter")) {
                        parsedScanTypes.add(EnergyScanView.ScanMode.ELECTRIC_METER);
                    } else {
                        sendResultAndFinishWithError("Wrong scantype " + scantype + " provided");
                    }
                }
            }
        } catch (JsonSyntaxException exception) {
            // Malformed JSON leaves the list empty, so the default mode stays and switchMode
            // returns early.
            Log.e(TAG, "Error during parsing of scanorder. Will use default of ElectricMeter", exception);
        }
        // scanOrder always ends up as a non-null list, which switchMode relies on when it calls
        // isEmpty.
        this.scanOrder = parsedScanTypes;
    }

    private void startScanning() {
        energyScanView.startScanning();
    }

    @Override
    public void checkFeaturesRequired() {
        PackageManager pm = getPackageManager();
        boolean autoFocus = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        if(!autoFocus) {
            sendResultAndFinishWithError("Missing feature autofocus");
        }
    }

    private void setCameraListeners() {
        energyScanView.setCameraOpenListener(this);
    }

    private void switchMode() {
        // without a parsed scan order the default mode stays active
        if (scanOrder.isEmpty()) {
            return;
        }
        // Example: with order [BARCODE, ELECTRIC_METER], the first result moves the index from 0
        // to 1 and the next wraps it back to 0, so the modes alternate per result.
        currentModeStep += 1;
        if (currentModeStep >= scanOrder.size()) {
            currentModeStep = 0;
        }
        EnergyScanView.ScanMode moduleToSet = scanOrder.get(currentModeStep);
        energyScanView.setScanMode(moduleToSet);
    }

    private void initialize() {
        // Only the text result and the full image from each callback are passed to doStep.
        energyScanView.initAnyline(getString(R.string.anylineSDKKey), new EnergyResultListener() {
            @Override
            public void onResult(EnergyScanView.ScanMode scanMode, String result, AnylineImage transformedImage, AnylineImage fullImage) {
                doStep(result, fullImage);
            }
        });
    }

    private void doStep(String scannedValue, AnylineImage fullImage) {
        // Results that arrive after every step is filled are ignored.
        if (currentStep < mapping.getLength()) {
            // The mode is switched and scanning restarted before the value is stored, so the next
            // scan already uses the next mode in the order.
            switchMode();
            energyScanView.cancelScanning();
            startScanning();
            // Example with mapping length 2: the first value goes to step 0 and currentStep
            // becomes 1. The second goes to step 1, currentStep becomes 2, equals the length, and
            // the activity finishes.
            mapping.setValueOnStep(currentStep, scannedValue);
            currentStep += 1;
            if (fullImage != null) {
                saveAndSetImageFile(fullImage);
            }
            if (currentStep == mapping.getLength()) {
                finishScanActivity();
            }
        }
    }

    private void saveAndSetImageFile(AnylineImage anylineFullImage) {
        FileOutputStream out = null;
        try {
            // The file goes in the app's first external files directory under a random UUID name
            // and is written as a JPEG at quality 90. If writing throws, the path is never added
            // to the mapping.
            String imageFullPath = ContextCompat.getExternalFilesDirs(context, null)[0].getAbsolutePath() + "/" + UUID.randomUUID() + ".jpg";
            out = new FileOutputStream(imageFullPath);
            anylineFullImage.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
            mapping.addImage(imageFullPath);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether or not the write succeeded. Close errors are only
            // logged.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                Log.d(TAG, ex.getMessage());
            }
        }
    }

    private void finishScanActivity() {
        // Scanning is stopped and the camera released before the mapping is sent back.
        cancelScanning();
        sendResultAndFinish();
    }

    public void btnOkClick(View view) {
        // Returns the mapping with however many steps are filled so far, which can be fewer than
        // its length.
        finishScanActivity();
    }

    private void cancelScanning() {
        // Unlike the bare cancelScanning call in doStep, this also releases the camera.
        energyScanView.cancelScanning();
        energyScanView.releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the release in onPause, so scanning restarts each time the activity returns
        // to the foreground.
        startScanning();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelScanning();
    }

    @Override
    public void onBackPressed() {
        // Back navigation cancels without a data Intent, unlike the error path, which adds an
        // "error" extra.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCameraOpened(CameraController cameraController, int width, int height) {
        Log.d(TAG, "Camera opened successfully. Frame resolution " +
                width + " x " + height);
    }

    @Override
    public void onCameraError(Exception e) {
        // A camera failure ends the activity, with the exception message as the error.
        sendResultAndFinishWithError(e.getMessage());
    }
}
