/*
 * A camera scan view that sets up a recognition engine for one of several meter, barcode or
 * serial-number modes and passes each result to a listener. initAnyline stores the listener,
 * builds the controller around a callback object, registers the asset paths and reporting, and
 * then calls setScanMode so the stored mode loads its command file. setScanMode, while holding
 * lock, sets the cutout geometry and auto-flash thresholds for the mode, sets the start variables
 * when a controller exists, and then resets scale, crop and light counting. While a run is going,
 * reported variables update the latest frame, the brightness count, the scale, the crop rectangle
 * and the feedback drawing. When the run finishes, the mode picks the result key, and that result
 * goes to the listener together with a clone of the last frame.
 */
package at.bravalia.anyline.modules.energy;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import at.bravalia.anyline.AnylineController;
import at.bravalia.anyline.AnylineListener;
import at.bravalia.anyline.camera.AnylineViewConfig;
import at.bravalia.anyline.camera.CameraFeatures;
import at.bravalia.anyline.core.ArgumentException;
import at.bravalia.anyline.core.CheckLicense;
import at.bravalia.anyline.core.Reporter;
import at.bravalia.anyline.core.RunFailure;
import at.bravalia.anyline.models.AnylineImage;
import at.bravalia.anyline.models.AnylineResult;
import at.bravalia.anyline.modules.AnylineBaseModuleView;
import at.bravalia.anyline.util.NumUtil;

import org.opencv.core.Rect;

/**
 * The type parameter is the listener type that initAnyline receives; initAnyline also registers
 * the view as the controller's image provider.
 */
public class EnergyScanView extends AnylineBaseModuleView<EnergyResultListener> {

    private static final String TAG = "EnergyScanView";

    /**
     * Assigned only in initAnyline and called without a null check in onFinishedWithOutput, so
     * initAnyline must run before any scan can finish.
     */
    private EnergyResultListener resultListener;

    /**
     * Starts as ELECTRIC_METER; initAnyline applies whatever mode is stored here, so a mode chosen
     * before init takes full effect once the controller exists.
     */
    private ScanMode scanMode = ScanMode.ELECTRIC_METER;

    /**
     * The most recent frame reported as $image; it supplies the width used for scaling and the
     * clone sent with each result.
     */
    private AnylineImage lastImage;

    /**
     * While true, initAnyline turns debug reporting on, but only if the license check passes.
     */
    private boolean reportingEnabled = true;

    public EnergyScanView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // set auto focus
        getPreferredCameraConfig().setFocusMode(CameraFeatures.FocusMode.AUTO);
    }

    public EnergyScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanMode getScanMode() {
        return scanMode;
    }

    @Override
    public void setConfig(AnylineViewConfig viewConfig) {
        // The preview size is fixed at 1280 high by 720 wide before the base class applies the
        // config, replacing any preview size the caller set.
        viewConfig.setPreferredPreviewHeight(1280);
        viewConfig.setPreferredPreviewWidth(720);
        super.setConfig(viewConfig);
    }

    public void setScanMode(ScanMode scanMode) {
        // The mode and all cutout writes change together under lock, so other code synchronized on
        // the same lock never sees a half-applied mode.
        synchronized (lock) {
            this.scanMode = scanMode;
            // These 90 percent caps are the default for every mode; the BARCODE case lowers both
            // to 80.
            getConfig().setCutoutMaxWidthPercent(90);
            getConfig().setCutoutMaxHeightPercent(90);

            // Devices whose model string contains "bt2pro" get no auto-flash thresholds here;
            // several cases below set thresholds again in their own non-bt2pro branch, and water
            // and barcode replace these values with brighter levels.
            if (!Build.MODEL.contains("bt2pro")) {
                setLevelsForAutoFlash(12, 80, 14, 25);
                setCountsForAutoFlash(15, 15, 10, 20);
            }

            switch (scanMode) {
                case ELECTRIC_METER:
                    // The controller is null until initAnyline runs, so before that only the
                    // cutout is applied; the command file loads later when initAnyline calls
                    // setScanMode again.
                    if (anylineController != null) {
                        anylineController.loadCmdFile("energy_meter", "anyline/module_energy");

                        anylineController.setStartVariable("$minDigits", 5);
                        anylineController.setStartVariable("$maxDigits", 6);
                        anylineController.setStartVariable("$filterSettings", "DEFAULT");
                    }
                    // Off bt2pro the cutout is 540 wide with ratio 4.3; on bt2pro applyCutout
                    // shrinks it to 300 wide with an X offset of 170.
                    applyCutout(540, 4.3f);
                    break;

                // ELECTRIC_METER_5_1 and ELECTRIC_METER_6_1 share one command file and differ only
                // in $digitsCount, which is 6 and 7.
                case ELECTRIC_METER_5_1:
                    if (anylineController != null) {
                        anylineController.loadCmdFile("energy_electric_meter_select_digit_count", "anyline/module_energy");
                        anylineController.setStartVariable("$digitsCount", 6);
                    }
                    applyCutout(540, 4.3f);
                    break;

                case ELECTRIC_METER_6_1:
                    if (anylineController != null) {
                        anylineController.loadCmdFile("energy_electric_meter_select_digit_count", "anyline/module_energy");
                        anylineController.setStartVariable("$digitsCount", 7);
                    }
                    applyCutout(540, 4.3f);
                    break;

                // Same setup as ELECTRIC_METER, plus $hasWhiteBack set to 1.
                case ANALOG_METER_WHITE:
                    if (anylineController != null) {
                        anylineController.loadCmdFile("energy_meter", "anyline/module_energy");

                        anylineController.setStartVariable("$minDigits", 5);
                        anylineController.setStartVariable("$maxDigits", 6);
                        anylineController.setStartVariable("$filterSettings", "DEFAULT");
                        anylineController.setStartVariable("$hasWhiteBack", 1);
                    }
                    applyCutout(540, 4.3f);
                    break;

                case ANALOG_METER_4:
                    if (anylineController != null) {
                        anylineController.loadCmdFile("energy_meter", "anyline/module_energy");

                        anylineController.setStartVariable("$minDigits", 4);
                        anylineController.setStartVariable("$maxDigits", 4);
                        anylineController.setStartVariable("$filterSettings", "DEFAULT");
                    }

                    // A smaller cutout: 360 wide with ratio 3.6 off bt2pro, and 200 wide with an X
                    // offset of 220 on bt2pro.
                    applyCutout(360, 3.6f);
                    break;

                case ANALOG_METER_7:
                    if (anylineController != null) {
                        anylineController.loadCmdFile("energy_meter", "anyline/module_energy");

                        anylineController.setStartVariable("$minDigits", 7);
                        anylineController.setStartVariable("$maxDigits", 7);
                        anylineController.setStartVariable("$filterSettings", "DEFAULT");
                    }
                    applyCutout(540, 4.3f);
                    break;

                case GAS_METER:
                    if (anylineController != null) {
                        anylineController.loadCmdFile("energy_meter", "anyline/module_energy");

                        anylineController.setStartVariable("$minDigits", 5);
                        anylineController.setStartVariable("$maxDigits", 5);
                        anylineController.setStartVariable("$filterSettings", "GAS");
                    }

                    // The gas modes differ from the electric ones in the "GAS" filter setting and
                    // the wider 5.3 ratio.
                    applyCutout(540, 5.3f);
                    break;

                case GAS_METER_6:
                    if (anylineController != null) {
                        anylineController.loadCmdFile("energy_meter", "anyline/module_energy");

                        anylineController.setStartVariable("$minDigits", 6);
                        anylineController.setStartVariable("$maxDigits", 6);
                        anylineController.setStartVariable("$filterSettings", "GAS");
                    }

                    applyCutout(540, 5.3f);

                    break;

                case SERIAL_NUMBER:
                    if (anylineController != null) {
                        anylineController.loadCmdFile("energy_serial", "anyline/module_energy");
                    }

                    // The bt2pro layout uses a fixed 300 width, aligned to the top, with both
                    // offsets at 170; other devices get auto-flash thresholds and a 420 width.
                    if (Build.MODEL.contains("bt2pro")) {
                        getConfig().setCutoutWidth(300);
                        getConfig().setCutoutAlignment(AnylineViewConfig.CutoutAlignment.TOP);
                        getConfig().setCutoutOffsetY(170);
                        getConfig().setCutoutOffsetX(170);
                    } else {
                        setLevelsForAutoFlash(12, 80, 14, 25);
                        setCountsForAutoFlash(15, 15, 10, 20);
                        getConfig().setCutoutWidth(420);
                    }
                    // The 4.5 ratio applies on both device branches.
                    getConfig().setCutoutRatio(4.5f);
                    break;

                case WATER_METER_WHITE:
                    if (anylineController != null) {
                        anylineController.loadCmdFile("water_meter_white", "anyline/module_energy");
                    }

                    if (Build.MODEL.contains("bt2pro")) {
                        getConfig().setCutoutWidth(280);
                        getConfig().setCutoutAlignment(AnylineViewConfig.CutoutAlignment.TOP);
                        getConfig().setCutoutOffsetY(170);
                        getConfig().setCutoutOffsetX(170);
                    } else {
                        // Water meters use brighter levels (40, 90) and lower counts (4, 4) than
                        // the meter default of 12, 80 and 15, 15.
                        setLevelsForAutoFlash(40, 90, 10, 25);
                        setCountsForAutoFlash(4, 4, 10, 20);
                        getConfig().setCutoutWidth(480);
                    }

                    getConfig().setCutoutRatio(4.2f);
                    break;

                case WATER_METER_BLACK:
                    if (anylineController != null) {
                        anylineController.loadCmdFile("water_meter_black", "anyline/module_energy");
                        // This command file takes $digitCount, whereas the digit-select file above
                        // takes $digitsCount; each name has to match its own command file.
                        anylineController.setStartVariable("$digitCount", 8);
                    }
                    applyCutout(540, 4.3f);
                    break;

                case BARCODE:
                    if (anylineController != null) {
                        // Loaded from the barcode module folder, which is the second asset path
                        // registered in initAnyline.
                        anylineController.loadCmdFile("ean", "anyline/module_barcode");
                    }

                    if (Build.MODEL.contains("bt2pro")) {
                        getConfig().setCutoutWidth(300);
                        getConfig().setCutoutAlignment(AnylineViewConfig.CutoutAlignment.TOP);
                        getConfig().setCutoutOffsetY(170);
                        getConfig().setCutoutOffsetX(170);
                    } else {
                        setLevelsForAutoFlash(40, 90, 10, 25);
                        setCountsForAutoFlash(4, 4, 10, 20);
                    }
                    // The width is set to 0 on every device, which replaces the 300 set in the
                    // bt2pro branch; this mode also uses 80 percent caps instead of 90.
                    getConfig().setCutoutWidth(0);
                    getConfig().setCutoutMaxWidthPercent(80);
                    getConfig().setCutoutMaxHeightPercent(80);
                    getConfig().setCutoutRatio(1.25f);
                    break;

                case DIGITAL_METER:
                    if (anylineController != null) {
                        anylineController.loadCmdFile("digital_meter", "anyline/module_energy");
                    }

                    if (Build.MODEL.contains("bt2pro")) {
                        getConfig().setCutoutWidth(300);
                        getConfig().setCutoutAlignment(AnylineViewConfig.CutoutAlignment.TOP);
                        getConfig().setCutoutOffsetY(170);
                        getConfig().setCutoutOffsetX(170);
                    } else {
                        setLevelsForAutoFlash(12, 80, 14, 25);
                        setCountsForAutoFlash(15, 15, 10, 20);
                        getConfig().setCutoutWidth(540);
                    }
                    getConfig().setCutoutMaxWidthPercent(90);
                    getConfig().setCutoutMaxHeightPercent(90);
                    getConfig().setCutoutRatio(2.25F);
                    break;

                case HEAT_METER_4:
                    // Heat meters share one setup in setHeatMeterMode and differ only in the digit
                    // count passed in.
                    setHeatMeterMode(4);
                    break;

                case HEAT_METER_5:
                    setHeatMeterMode(5);
                    break;

                case HEAT_METER_6:
                    setHeatMeterMode(6);
                    break;
            }
        }
        // After any mode change, scale returns to 1, the crop rect is cleared and light counting
        // restarts, so values from the previous run don't carry into the new one.
        setScale(1);
        setCropRect(null);
        resetLightLevelCounter();

        // The drawing and the cutout view are refreshed only once the view has a width, meaning
        // after layout; before that, layout itself shows the new config.
        if (getWidth() > 0) {
            clearDrawing();
            clearFeedback();
            updateCutoutView();
        }
    }

    /**
     * On bt2pro the width is scaled by 5/9 and centred in 640, so 540 gives width 300 with X
     * offset 170, and 360 gives 200 with offset 220. Other devices use the width unchanged, and
     * the ratio is set in both cases.
     */
    private void applyCutout(int width, float ratio) {
        if (Build.MODEL.contains("bt2pro")) {
            //calculate according to device width
            int cutoutWidth = Math.round(width / ( 9f ) * 5f);
            getConfig().setCutoutWidth(cutoutWidth);
            getConfig().setCutoutOffsetX((640 - cutoutWidth) / 2);
            getConfig().setCutoutOffsetY(170);
        } else {
            getConfig().setCutoutWidth(width);
        }
        getConfig().setCutoutRatio(ratio);
    }

    private void setHeatMeterMode(int countDigits) {
        if (Build.MODEL.contains("bt2pro")) {
            getConfig().setCutoutWidth(300);
            getConfig().setCutoutAlignment(AnylineViewConfig.CutoutAlignment.TOP);
            getConfig().setCutoutOffsetY(170);
            getConfig().setCutoutOffsetX(170);
        } else {
            setLevelsForAutoFlash(12, 80, 14, 25);
            setCountsForAutoFlash(15, 15, 10, 20);
            getConfig().setCutoutWidth(540);
        }
        // Resets the light counter right after the new thresholds are set; setScanMode resets it
        // again after the switch.
        resetLightLevelCounter();

        getConfig().setCutoutMaxWidthPercent(90);
        getConfig().setCutoutMaxHeightPercent(90);
        getConfig().setCutoutRatio(2.25F);

        if (anylineController != null) {
            anylineController.loadCmdFile("digital_heat_meter", "anyline/module_energy");

            // For countDigits 5 the pattern is ^(\d{5})(\d{0,3}): a group of exactly five digits,
            // then up to three more.
            String digitRegEx = "^(\\d{" + countDigits + "})(\\d{0,3})";
            anylineController.setStartVariable("$regexGroupBeforeAndAfterThePointString", digitRegEx);

            // Validation needs a literal point between the groups: with 5 digits, "12345.67"
            // matches and "1234567" does not.
            String validationRegEx = "^(\\d{" + countDigits + "})\\.(\\d{0,3})";
            anylineController.setStartVariable("$validationRegexString", validationRegEx);
        }
    }

    @Override
    public void initAnyline(String licenseKey, EnergyResultListener resultListener) {
        // Stored before the controller is built, so callbacks from the new controller already have
        // a listener.
        this.resultListener = resultListener;

        // This local shares its name with the field, but it is the callback object; the field
        // receives the controller built from it below.
        AnylineListener anylineController = new AnylineListener() {
            @Override
            public void onReportsVariable(String variableName, Object object) {
                // Ownership: each new frame releases the one before it, and lastImage stays held
                // until the next $image arrives.
                if ("$image".equals(variableName) && object instanceof AnylineImage) {
                    if (lastImage != null) {
                        lastImage.release();
                    }
                    lastImage = (AnylineImage) object;
                }

                // Each brightness report feeds the auto-flash counting, which uses the thresholds
                // set per mode.
                if ("$brightness".equals(variableName)) {
                    float brightness = NumUtil.asFloat(object);
                    calculateBrightnessCount(brightness);
                }

                // Scale is the frame width divided by the width the engine resized to; for
                // example, a 1280-wide frame with $resizeWidth 640 gives 2. Reports that arrive
                // before any $image are ignored.
                if ("$resizeWidth".equals(variableName) && lastImage != null) {
                    float resizeWidth = NumUtil.asFloat(object);
                    setScale(lastImage.getWidth() / resizeWidth);
                }

                // Either name sets the crop rect, but only when the value is an OpenCV Rect; other
                // types are skipped.
                if (("$cropRect".equals(variableName) || "$contourRect".equals(variableName))
                        && object instanceof Rect) {
                    Rect cropRect = (Rect) object;
                    setCropRect(cropRect);
                }

                // These checks are separate ifs, not else-ifs, so any name containing "Contours",
                // as well as the listed names, is drawn as feedback.
                if ("$contours".equals(variableName) ||
                        variableName.contains("Contours") ||
                    "$filteredSegConts".equals(variableName) ||
                        "$textRect".equals(variableName)
                        ) {
                    drawFeedback(object);
                }
            }

            @Override
            public void onFinishedWithOutput(Object output) {
                AnylineImage fullSizeImage = null;
                // Every mode except BARCODE and SERIAL_NUMBER fetches the full-size frame; those
                // two send null as the last listener argument.
                if (scanMode != ScanMode.BARCODE && scanMode != ScanMode.SERIAL_NUMBER) {
                    fullSizeImage = getLastImageWithFullSize();
                }

                commonOnFinishedAction();
                cancelFeedback();

                String outputToReport;
                // The result key depends on the mode: "ean" for barcodes, "serial_number" for
                // serials and "$result" for every meter mode.
                switch (scanMode) {
                    case BARCODE:
                        outputToReport = ((AnylineResult) output).getResult("ean");
                        break;
                    case SERIAL_NUMBER:
                        outputToReport = ((AnylineResult) output).getResult("serial_number");
                        break;
                    default:
                        outputToReport = ((AnylineResult) output).getResult("$result");
                        break;
                }

                // Passes a clone rather than lastImage itself, since the field is released when
                // the next frame arrives; this requires that an $image was reported during the
                // run.
                resultListener.onResult(scanMode, outputToReport, lastImage.clone(), fullSizeImage);
            }

            @Override
            public void onAbortRun(RunFailure runFailure) {
                // A failed run is logged only in debug mode, and its feedback drawing is cleared.
                if (isDebug)Log.d(TAG, "RunFailure: ("  + runFailure.errorCode() + ") " + runFailure.getMessage());
                clearFeedback();
            }


        };
        // The view passes itself to the controller, and the next line also makes it the source of
        // camera frames.
        this.anylineController = new AnylineController(getContext(), licenseKey, this, anylineController);
        this.anylineController.setImageProvider(this);
        this.anylineController.setAssetJsonPaths(
                "anyline/module_energy/anyline_assets.json",
                "anyline/module_barcode/anyline_assets.json"
        );

        // Cancel-on-result and debug are copied from the base-class flags at init time, so later
        // changes to those flags don't reach this controller.
        this.anylineController.setCancelOnResult(isCancelOnResult);
        this.anylineController.setDebug(this.isDebug);

        try {
            // Reporting is only switched on here, never off; an ArgumentException from the license
            // check is rethrown as an unchecked exception.
            if (reportingEnabled && CheckLicense.getInstance().checkLicense(licenseKey)) {
                Reporter.getInstance().setDebugReportingOn(true);
            }
        } catch (ArgumentException e) {
            throw new RuntimeException("Illegal Usage");
        }

        // Applies the stored mode now that a controller exists, which loads its command file and
        // start variables.
        setScanMode(scanMode);
    }

    public void setReportingEnabled(boolean enabled) {
        // Changes the reporter at once and also stores the flag, which the next initAnyline reads.
        this.reportingEnabled = enabled;
        Reporter.getInstance().setDebugReportingOn(enabled);
    }

    @Override
    public void cancelScanning() {
        super.cancelScanning();
    }


    /**
     * Every constant has its own case in setScanMode; any mode other than BARCODE and
     * SERIAL_NUMBER reports the "$result" key.
     */
    public enum ScanMode {
        ELECTRIC_METER, ELECTRIC_METER_5_1, ELECTRIC_METER_6_1, GAS_METER, GAS_METER_6, WATER_METER_WHITE, WATER_METER_BLACK, DIGITAL_METER, HEAT_METER_4, HEAT_METER_5, HEAT_METER_6, BARCODE, SERIAL_NUMBER, ANALOG_METER_WHITE, ANALOG_METER_4, ANALOG_METER_7
        }

}
