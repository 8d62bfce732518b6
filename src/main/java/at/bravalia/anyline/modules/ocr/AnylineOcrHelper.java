/*
 * Wraps an AnylineController for text recognition. initAnyline builds the controller with an inner
 * listener that sorts the variables the engine reports: images, regions and brightness go to the
 * optional UI listener or the module view, and finished or aborted runs become AnylineOcrResult
 * objects or AnylineOcrError values for the base listener. The config, cancel-on-result and
 * reporting may be set before or after init. Values set before init are cached in fields and
 * applied once the controller exists.
 */
package at.bravalia.anyline.modules.ocr;

import android.content.Context;
import android.util.Log;

import at.bravalia.anyline.AnylineController;
import at.bravalia.anyline.AnylineListener;
import at.bravalia.anyline.camera.AnylineBaseView;
import at.bravalia.anyline.core.ArgumentException;
import at.bravalia.anyline.core.CheckLicense;
import at.bravalia.anyline.core.Reporter;
import at.bravalia.anyline.core.RunFailure;
import at.bravalia.anyline.core.Vector_Contour;
import at.bravalia.anyline.models.AnylineImage;
import at.bravalia.anyline.models.AnylineResult;
import at.bravalia.anyline.modules.AnylineBaseModuleView;
import at.bravalia.anyline.util.AssetUtil;
import at.bravalia.anyline.util.NumUtil;

import java.io.File;
import java.io.IOException;

import org.opencv.core.Rect;

public class AnylineOcrHelper {
    public static final String ANYLINE_OCR_BUNDLE_PATH = "anyline/module_anyline_ocr";

    private static final String TAG = "AnylineOcrHelper";

    private final Context context;
    private AnylineController anylineController;
    private AnylineOcrBaseListener baseListener;
    private AnylineOcrUiListener uiListener;
    private boolean reportingEnabled = true;
    private boolean debugEnabled = false;
    private AnylineOcrConfig config;
    /**
     * Script text from the last applied config; when set, a later initAnyline loads it instead of
     * the default line command file.
     */
    private String customScript;
    /**
     * Cached so that a value set before initAnyline reaches the controller created there.
     */
    private boolean cancelOnResult;

    public AnylineOcrHelper(Context context) {
        this.context = context;
    }

    /**
     * Initializes Anyline without a ui listener and without a view.
     *
     * @param licenseKey the Anyline license key
     * @param baseListener a base listener object that responds to Anyline events
     */
    public void initAnyline(String licenseKey, AnylineOcrBaseListener baseListener){
        initAnyline(licenseKey, baseListener,null, null);
    }

    /**
     * Initializes Anyline with an optional ui listener and the view that shows the scan.
     *
     * @param licenseKey the Anyline license key
     * @param baseListener a base listener object that responds to Anyline events
     * @param anylineOcrUiListener an optional listener object that receives additional ui related events
     * @param anylineBaseView the view the controller works with
     */
    public void initAnyline(String licenseKey, AnylineOcrBaseListener baseListener, AnylineOcrUiListener anylineOcrUiListener, AnylineBaseView anylineBaseView) {
        this.baseListener = baseListener;
        this.uiListener = anylineOcrUiListener;

        // The image fields below persist across the reports of one run and are handed to the
        // result, so this listener holds them until onFinishedWithOutput.
        AnylineListener listener = new AnylineListener() {

            private AnylineImage image;
            private AnylineImage thresholdedImage;

            @Override
            public final void onReportsVariable(String variableName, Object value) {
                // Each check below is independent, and any variable not marked consumed falls
                // through to the base listener, so unknown variables reach onReport unchanged.
                boolean consumed = false;

                if ("$image".equals(variableName) && value instanceof AnylineImage) {
                    // Releases the image of an earlier report that was never handed to a result,
                    // so only the latest one is kept.
                    if (image != null) {
                        image.release();
                    }
                    image = (AnylineImage) value;
                    consumed = true;
                }

                if ("$thresholdedImage".equals(variableName) && value instanceof AnylineImage) {
                    if (thresholdedImage != null) {
                        thresholdedImage.release();
                    }
                    // Keeps one clone for the final result and passes a further clone to the base
                    // listener below.
                    thresholdedImage = ((AnylineImage) value).clone();

                    AnylineOcrHelper.this.baseListener.onReport(variableName, thresholdedImage.clone());
                    consumed = true;
                }

                // brightness is passed on to the base listener as well
                if ("$brightness".equals(variableName)) {
                    if(uiListener!=null){
                        uiListener.onReportBrightness(NumUtil.asDouble(value));
                    }
                }

                // intermediate results are not passed on
                if ("$result".equals(variableName) && value instanceof AnylineResult) {
                    consumed = true;
                }

                // Consumed even when no scale can be computed, so the base listener never sees
                // this variable; the cast below requires the view to be an AnylineBaseModuleView.
                if ("$resizeWidth".equals(variableName)) {
                    consumed = true;

                    if (image != null && anylineBaseView != null) {
                        // Maps the resized working width back to the image width, e.g. a 1280 wide
                        // image with $resizeWidth 640 gives a scale of 2.0. Without an image or a
                        // view, the scale is left unchanged.
                        float scale = image.getWidth() / NumUtil.asFloat(value);
                        ((AnylineBaseModuleView) anylineBaseView).setScale(scale);
                    }
                }

                // The crop rectangle goes only to the module view, never to either listener.
                if ("$cropRect".equals(variableName) && value instanceof Rect) {
                    consumed = true;
                    if (anylineBaseView != null) {
                        ((AnylineBaseModuleView) anylineBaseView).setCropRect(((Rect) value));
                    }
                }

                if ("$textRect".equals(variableName) && value instanceof Rect) {
                    consumed = true;
                    if(uiListener!=null) {
                        uiListener.onReportTextRect(((Rect) value));
                    }
                }

                if ("$contours".equals(variableName) && value instanceof Vector_Contour) {
                    consumed = true;
                    if(uiListener!=null) {
                        uiListener.onReportContours(((Vector_Contour) value));
                    }
                }

                if (!consumed) {
                    AnylineOcrHelper.this.baseListener.onReport(variableName, value);
                }
            }

            @Override
            public final void onFinishedWithOutput(Object output) {
                if(uiListener!=null) {
                    uiListener.onFinishedWithOutput(output);
                }
                // Both image fields are cleared after the hand-off so that reports of the next run
                // do not release images now held by the result.
                AnylineOcrResult ocrResult = new AnylineOcrResult();
                ocrResult.setImage(image);
                image = null;
                ocrResult.setThresholdedImage(thresholdedImage);
                thresholdedImage = null;
                // The cast requires the run output to be an AnylineResult; its "text" entry
                // becomes the result text.
                ocrResult.setText(((AnylineResult) output).getResult("text"));
                AnylineOcrHelper.this.baseListener.onResult(ocrResult);
            }

            @Override
            public final void onAbortRun(RunFailure runFailure) {
                // The UI listener gets the raw RunFailure, while the base listener gets the mapped
                // error and the message.
                if(uiListener!=null) {
                    uiListener.onAbortRun(runFailure);
                }

                if (debugEnabled) {
                    Log.d(TAG, "RunFailure: (" + runFailure.errorCode() + ") " + runFailure.getMessage());
                }

                AnylineOcrError anylineOcrError = AnylineOcrError.OTHER;

                // Maps known engine error codes to AnylineOcrError, e.g. 5014 becomes
                // CONFIDENCE_NOT_REACHED; any other code stays OTHER.
                switch (runFailure.errorCode()) {
                    case 5006:
                        anylineOcrError = AnylineOcrError.RESULT_NOT_VALID;
                        break;

                    case 5011:
                        anylineOcrError = AnylineOcrError.SHARPNESS_NOT_REACHED;
                        break;

                    case 5014:
                        anylineOcrError = AnylineOcrError.CONFIDENCE_NOT_REACHED;
                        break;

                    case 5016:
                        anylineOcrError = AnylineOcrError.NO_LINES_FOUND;
                        break;

                    case 5017:
                        anylineOcrError = AnylineOcrError.NO_TEXT_FOUND;
                        break;
                }

                AnylineOcrHelper.this.baseListener.onAbortRun(anylineOcrError, runFailure.getMessage());
            }
        };

        // The listener must exist before the controller is built; the cached cancelOnResult and
        // debugEnabled values are pushed to it right after.
        this.anylineController = new AnylineController(context, licenseKey, anylineBaseView, listener);
        anylineController.setAssetJsonPaths(ANYLINE_OCR_BUNDLE_PATH + "/anyline_assets.json");
        anylineController.setCancelOnResult(cancelOnResult);
        anylineController.setDebug(debugEnabled);

        // A script kept from an earlier config takes precedence over the default line command
        // file; applyConfig below may then replace either.
        if (customScript == null) {
            anylineController.loadCmdFile("anyline_ocr_line", ANYLINE_OCR_BUNDLE_PATH);
        } else {
            anylineController.loadScript(customScript);
        }

        try {
            // Enable reporting only when the license allows it
            if (reportingEnabled && CheckLicense.getInstance().checkLicense(licenseKey)) {
                Reporter.getInstance().setDebugReportingOn(true);
            }
        } catch (ArgumentException e) {
            throw new RuntimeException("Illegal Usage");
        }

        // Applies a config set before init; a config set afterwards is applied by
        // setAnylineOcrConfig instead.
        applyConfig();
    }

    /**
     * Enable or disable quality reporting.
     *
     * On init, reporting is only switched on if it is enabled here and the license check passes.
     * By default this feature is enabled.
     *
     * @param reportingEnabled must be true to enable quality reporting
     */
    public void setReportingEnabled(boolean reportingEnabled) {
        // Stored for the next initAnyline, and also applied to the shared Reporter at once.
        this.reportingEnabled = reportingEnabled;
        Reporter.getInstance().setDebugReportingOn(reportingEnabled);
    }

    /**
     * Helper method to copy traineddata files from the assets to the app's data directory.
     *
     * @param context application context. Must not be null.
     * @param trainedDataPath an asset path to the traineddata file
     * @param versionTag an optional version tag passed on to the copy, may be null
     */
    public static void copyTrainedData(Context context, String trainedDataPath, String versionTag) {
        long startTime = System.currentTimeMillis();

        // ensure correct path
        String path = ANYLINE_OCR_BUNDLE_PATH;
        // Assets already under tessdata go to the bundle folder itself, others into its tessdata
        // subfolder, e.g. a path starting with "tessdata" goes to
        // files/anyline/module_anyline_ocr, while "fra.traineddata" goes to
        // files/anyline/module_anyline_ocr/tessdata.
        if (!trainedDataPath.startsWith("tessdata")) {
            path += "/tessdata";
        }

        File copyDst = new File(context.getFilesDir(), path);
        try {
            // Without a version tag the overload taking a boolean is called with false; an
            // IOException from either call is rethrown unchecked.
            if (versionTag == null) {
                AssetUtil.copyAssetFile(context, trainedDataPath, copyDst, false);
            } else {
                AssetUtil.copyAssetFile(context, trainedDataPath, copyDst, versionTag);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;
        Log.d(TAG, "Check/Copy custom traineddata duration(ms): " + duration);
    }

    /**
     * (Re-)sets the configuration for this helper
     *
     * @param config see {@link AnylineOcrConfig}
     */
    public void setAnylineOcrConfig(AnylineOcrConfig config) {
        // Before initAnyline the controller is null and applyConfig does nothing; the stored
        // config is then applied at the end of init.
        this.config = config;
        applyConfig();
    }

    /**
     * Sets whether the controller cancels on a result.
     *
     * @param cancelOnResult just true or false
     */
    public void setCancelOnResult(boolean cancelOnResult) {
        this.cancelOnResult = cancelOnResult;
        // Before init only the field is set, and initAnyline passes it on.
        if (anylineController != null) {
            anylineController.setCancelOnResult(cancelOnResult);
        }
    }

    /**
     * Precedence is the custom script, then the custom command file read from the assets, then the
     * scan mode; both script branches also cache the text in customScript.
     */
    private void applyConfig() {
        if (anylineController != null && config != null) {
            if (config.getCustomScript() != null) {
                customScript = config.getCustomScript();
                anylineController.loadScript(customScript, ANYLINE_OCR_BUNDLE_PATH);
            } else if (config.getCustomCmdFile() != null) {
                try {
                    customScript = AssetUtil.readFile(context, config.getCustomCmdFile());
                    anylineController.loadScript(customScript, ANYLINE_OCR_BUNDLE_PATH);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } else {
                // Boolean options are passed as start variables 1 or 0. A scan mode other than
                // LINE or GRID loads no command file here, leaving the one loaded earlier in
                // place.
                if (config.getScanMode() == AnylineOcrConfig.ScanMode.LINE) {
                    anylineController.loadCmdFile("anyline_ocr_line", ANYLINE_OCR_BUNDLE_PATH);
                    anylineController.setStartVariable("$removeSmallContours", config.isRemoveSmallContours() ? 1 : 0);
                    anylineController.setStartVariable("$removeWhitespaces", config.isRemoveWhitespaces() ? 1 : 0);
                    anylineController.setStartVariable("$minSharpness", config.getMinSharpness());
                } else if (config.getScanMode() == AnylineOcrConfig.ScanMode.GRID) {
                    anylineController.loadCmdFile("anyline_ocr_grid", ANYLINE_OCR_BUNDLE_PATH);
                    anylineController.setStartVariable("$elementCountX", config.getCharCountX());
                    anylineController.setStartVariable("$elementCountY", config.getCharCountY());
                    anylineController.setStartVariable("$paddingFactorX", config.getCharPaddingXFactor());
                    anylineController.setStartVariable("$paddingFactorY", config.getCharPaddingYFactor());
                    anylineController.setStartVariable("$isBrightTextOnDark", config.isBrightTextOnDark() ? 1 : 0);
                }

                // Negative values leave $minConfidence unset, e.g. -1 skips it while 0 sets it;
                // $minCharHeight below follows the same rule, whereas $maxCharHeight is set only
                // when above 0.
                if (config.getMinConfidence() >= 0) {
                    anylineController.setStartVariable("$minConfidence", config.getMinConfidence());
                }
                // These three start variables are set for every scan mode, not only for LINE or
                // GRID.
                anylineController.setStartVariable("$tesseractLanguages", config.getTesseractLanguagesAsJsonString());
                anylineController.setStartVariable("$tesseractParameterDict", config.getTesseractParametersAsJsonString());
                anylineController.setStartVariable("$validationRegexString", config.getValidationRegex());
                if (config.getMinCharHeight() >= 0) {
                    anylineController.setStartVariable("$minCharHeight", config.getMinCharHeight());
                }

                if (config.getMaxCharHeight() > 0) {
                    anylineController.setStartVariable("$maxCharHeight", config.getMaxCharHeight());
                }
            }
        }
    }

    /**
     * Null until initAnyline has run.
     */
    public AnylineController getAnylineController() {
        return anylineController;
    }
}
