/*
 * A camera view that finds documents in two phases, switched by the mode field. In SCAN mode it
 * reads values the controller reports for preview frames, maps the reported outline into view
 * coordinates and frames it. When a run finishes it hands a clone of the last cropped preview
 * image to the listener, stops and takes a full picture. The picture callback swaps in an image
 * provider that returns that one picture and starts PICTURE mode, whose output image goes to the
 * listener with the full picture, after which the view returns to SCAN unless it cancels on
 * result. Meanwhile an accelerometer listener, registered on each start and removed on cancel,
 * sets "$skip" while the phone shakes.
 */
package at.bravalia.anyline.modules.document;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.Log;

import at.bravalia.anyline.AnylineController;
import at.bravalia.anyline.AnylineListener;
import at.bravalia.anyline.camera.AnylineViewConfig;
import at.bravalia.anyline.camera.PictureTakenListener;
import at.bravalia.anyline.core.RunFailure;
import at.bravalia.anyline.core.Square;
import at.bravalia.anyline.models.AnylineImage;
import at.bravalia.anyline.models.AnylineResult;
import at.bravalia.anyline.modules.AnylineBaseModuleView;
import at.bravalia.anyline.util.NumUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

/**
 * UI element which handles all the magic for scanning documents like invoices, passports, business cards, ...
 */
public class DocumentScanView extends AnylineBaseModuleView<DocumentResultListener>
{

    /**
     * Log tag, taken from the simple class name.
     */
    private static final String TAG = DocumentScanView.class.getSimpleName();

    /**
     * Outline from the latest "$square" report. It is never cleared, so "$anglesValid" always
     * frames the most recent square reported.
     */
    private Square square;

    /**
     * Full-resolution picture from takePicture. The image provider for PICTURE mode returns it,
     * and a newer picture releases it. After onResult the field is set to null without being
     * released here.
     */
    AnylineImage fullImage;
    /**
     * Deskewed image reported as "$outImage" in PICTURE mode. A newer report or a new picture
     * releases it.
     */
    private AnylineImage outputImage;

    /**
     * Sent as "$minBrightness" in startWithMode, so a new value takes effect on the next start.
     */
    private float minBrightness = 60f;
    /**
     * Magnitudes of the last two accelerometer readings. startWithMode resets both to gravity so
     * the first delta at rest is near zero.
     */
    private float currentAcceleration;
    private float previousAcceleration;
    /**
     * Decaying sum of reading-to-reading changes; see onSensorChanged.
     */
    private float smoothedShake;
    /**
     * Running sum of the values in shakeHistory, kept in step so the window average needs no loop.
     * Unlike smoothedShake, neither it nor the history is reset on start.
     */
    private Float shakeSum = 0f;
    /**
     * Sliding window of the last smoothed shake values. The 4 is only the initial capacity;
     * onSensorChanged caps the size at 4.
     */
    private ArrayDeque<Float> shakeHistory = new ArrayDeque<Float>(4);

    private DocumentResultListener resultListener;
    /**
     * Read by every listener callback to decide how a report, a finish or an abort is handled.
     */
    private int mode = ProcessingMode.SCAN;
    /**
     * MIN_VALUE means the value has not been reported yet; the framing math then uses a scale of 1
     * and no border offset.
     */
    private Integer resizeWidth = Integer.MIN_VALUE;
    private Integer contourBorder = Integer.MIN_VALUE;

    public enum DocumentError
    {
        /**
         * Error when the Outline of a Document is not found in the image
         */
        DOCUMENT_OUTLINE_NOT_FOUND,

        /**
         * Error when there is too much tilt on the document
         */
        DOCUMENT_SKEW_TOO_HIGH,

        /**
         * Error when there is a spot of light glaring on documents (which usually makes them unreadable)
         */
        GLARE_DETECTED,

        /**
         * Error when the image is too dark to be potentially readable.
         */
        IMAGE_TOO_DARK,

        /**
         * Error when the document has not been sharply scanned
         */
        DOCUMENT_NOT_SHARP,

        /**
         * Error when the user moved the phone too much during scanning
         */
        SHAKE_DETECTED,

        /**
         * Unknown error
         */
        UNKNOWN
    }

    private final SensorManager sensorManager;
    private final Sensor accelerometer;


    public DocumentScanView(Context context, AttributeSet attrs)
    {
        // Delegates with a default style of 0.
        this(context, attrs, 0);
    }

    public DocumentScanView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // initialize accelerometer
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device without an accelerometer.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Handles the result of takePicture, which onFinishedWithOutput calls at the end of a SCAN
        // run.
        setPictureTakenListener(new PictureTakenListener()
        {
            @Override
            public void onPictureTaken(AnylineImage picture)
            {
                // resultListener is set in initAnyline, so a picture must not be taken before
                // that.
                resultListener.onTakePictureSuccess();
                clearDrawing();
                // reset the output image
                if (outputImage != null)
                {
                    outputImage.release();
                    outputImage = null;
                }
                cancelScanning();
                // The provider reads fullImage each time it is called, so the assignment below is
                // what the PICTURE run sees.
                anylineController.setImageProvider(new AnylineImageProvider()
                {
                    @Override
                    public AnylineImage nextAnylineImage()
                    {
                        return fullImage;
                    }
                });

                if (fullImage != null)
                {
                    fullImage.release();
                }
                fullImage = picture;
                // Stops the PICTURE run after its first result.
                anylineController.setCancelOnResult(true);
                anylineController.setStartVariable("$isFullDoc", 1);
                // Clears any skip flag the shake listener may have left at 1, so the picture is
                // always processed.
                anylineController.setStartVariable("$skip", 0);
                startWithMode(ProcessingMode.PICTURE);
            }

            @Override
            public void onTakePictureError(Throwable e)
            {
                // On failure, restores SCAN mode: the view itself as image provider, the user's
                // cancel-on-result choice and "$isFullDoc" 0.
                Log.e(TAG, "Could not take picture", e);
                resultListener.onTakePictureError(e);
                // reset to normal scanning
                cancelScanning();
                anylineController.setImageProvider(DocumentScanView.this);
                anylineController.setCancelOnResult(isCancelOnResult);
                anylineController.setStartVariable("$isFullDoc", 0);
                startWithMode(ProcessingMode.SCAN);
            }
        });
    }


    /**
     * Override to initialize the view with auto flash.
     * <p>
     * This also sets appropriate brightness levels for the document module.
     *
     * @param viewConfig view configuration
     */
    @Override
    public void setConfig(AnylineViewConfig viewConfig)
    {
        // Auto-flash levels are set before super.setConfig, which receives the configuration
        // afterwards.
        if (viewConfig.getFlashMode() == AnylineViewConfig.FlashMode.AUTO)
        {
            setLevelsForAutoFlash(40, 90, 10, 25);
        }
        super.setConfig(viewConfig);
    }

    /**
     * Initialize the view with a license key and {@link DocumentResultListener}.
     * <p>
     * The resultListener will get called whenever the view found a document in the image and was able to de-skew
     * the document.
     * <p>
     * The image that contains the de-skewed image can then be used to further process it.
     * </p>
     *
     * @param licenseKey     you Anyline license key
     * @param resultListener the result listener
     */
    @Override
    public void initAnyline(String licenseKey, DocumentResultListener resultListener)
    {
        // Every callback below and the picture callback use this field.
        this.resultListener = resultListener;
        AnylineListener anylineListener = new AnylineListener()
        {

            @Override
            public void onReportsVariable(String name, Object value)
            {
                // Preview reports; in PICTURE mode they are all ignored.
                if (mode == ProcessingMode.SCAN)
                {
                    if ("$brightness".equals(name))
                    {
                        // NumUtil converts the reported object to a number before use.
                        float b = NumUtil.asFloat(value);
                        calculateBrightnessCount(b);
                    }

                    if ("$resizeWidth".equals(name))
                    {
                        resizeWidth = NumUtil.asInteger(value);
                    }

                    if ("$contourBorder".equals(name))
                    {
                        contourBorder = NumUtil.asInteger(value);
                    }

                    // complete outline of document
                    if ("$square".equals(name) && value instanceof Square)
                    {
                        square = (Square) value;
                    }

                    // check if angles of document are valid --> draw framing
                    if ("$anglesValid".equals(name) && square != null)
                    {
                        int anglesValid = NumUtil.asInteger(value);

                        if (square != null)
                        {
                            List<PointF> pointsForFraming = new ArrayList<>(4);

                            Point upLeft = square.upLeft();
                            Point upRight = square.upRight();
                            Point downLeft = square.downLeft();
                            Point downRight = square.downRight();

                            // add offset to drawn points if we cropped cutout view
                            Rect cutoutRect = getCutoutRect();
                            // Maps points from the resized, bordered cutout image back to view
                            // coordinates. Example: cutout left 100, top 200, width 800,
                            // resizeWidth 400 gives factor 2; contourBorder 10 gives offset 20.
                            // upLeft (5,5) becomes (130,230). upRight x 195 becomes 390+100+20-20
                            // = 490. So only the left and top edges are shifted by the border.
                            float offsetX = cutoutRect.left;
                            float offsetY = cutoutRect.top;
                            float resizeFactor = 1.0f;
                            if (resizeWidth != Integer.MIN_VALUE)
                            {
                                // we have to scale up points from the resized image to points from the cropped image
                                resizeFactor = (float) cutoutRect.width() / resizeWidth;
                            }
                            float contourOffset = 0f;
                            if (contourBorder != Integer.MIN_VALUE)
                            {
                                contourOffset = contourBorder * resizeFactor;
                            }

                            offsetX += contourOffset;
                            offsetY += contourOffset;

                            // Corners are added clockwise from top-left so drawShape gets a closed
                            // polygon without crossing edges.
                            pointsForFraming.add(new PointF((float) (upLeft.x * resizeFactor) + offsetX, (float) (upLeft.y * resizeFactor) + offsetY));
                            pointsForFraming.add(new PointF((float) (upRight.x * resizeFactor) + offsetX - contourOffset, (float) (upRight.y * resizeFactor) + offsetY));
                            pointsForFraming.add(new PointF((float) (downRight.x * resizeFactor) + offsetX - contourOffset, (float) (downRight.y * resizeFactor) + offsetY - contourOffset));
                            pointsForFraming.add(new PointF((float) (downLeft.x * resizeFactor) + offsetX, (float) (downLeft.y * resizeFactor) + offsetY - contourOffset));

                            // The listener returns true to draw its own framing; false lets the
                            // view draw it.
                            boolean handled = resultListener.onDocumentOutlineDetected(pointsForFraming, anglesValid == 1);
                            if (!handled)
                            {
                                if (anglesValid == 1)
                                {
                                    // everything looks great. Highlight it.
                                    int green = Color.parseColor("#00AFFE");
                                    // Stroke width 2 in this colour, with a fill of the same
                                    // colour at alpha 70 of 255.
                                    drawShape(pointsForFraming, green, 2, Color.argb(70, Color.red(green), Color.green(green), Color.blue(green)), 4);
                                }
                                else
                                {
                                    // not so good. Make it red.
                                    int red = Color.RED;
                                    drawShape(pointsForFraming, red, 2, Color.argb(70, Color.red(red), Color.green(red), Color.blue(red)), 4);
                                }
                            }

                        }
                    }

                    // Full and resized preview images share one slot; the previous one is released
                    // before it is replaced.
                    if (("$image".equals(name) || "$resizedImage".equals(name)) && value instanceof AnylineImage)
                    {
                        if (lastImage != null)
                        {
                            lastImage.release();
                        }
                        lastImage = (AnylineImage) value;
                    }

                    // The cropped preview image is the one cloned and sent to the listener when
                    // the SCAN run finishes.
                    if ("$resizedCroppedImage".equals(name) && value instanceof AnylineImage)
                    {
                        if (lastCroppedImage != null)
                        {
                            lastCroppedImage.release();
                        }
                        lastCroppedImage = (AnylineImage) value;
                    }
                }
                else if (mode == ProcessingMode.PICTURE)
                {
                    // In PICTURE mode the result object is only logged; the listener gets the
                    // images instead.
                    if ("$result".equals(name) && value instanceof AnylineResult)
                    {
                        AnylineResult res = (AnylineResult) value;
                        if (isDebug)
                        {
                            Log.d(TAG, "Reporting result: " + res.toString());
                        }
                    }

                    if ("$outImage".equals(name) && value instanceof AnylineImage)
                    {
                        if (outputImage != null)
                        {
                            outputImage.release();
                        }
                        outputImage = (AnylineImage) value;
                    }
                }
            }

            // Latest preview images, owned by this listener object until released in
            // onFinishedWithOutput or replaced.
            public AnylineImage lastImage, lastCroppedImage;

            @Override
            public void onFinishedWithOutput(Object resultData)
            {
                // A finished SCAN run means a good document was seen in the preview, so a full
                // picture is taken next.
                if (mode == ProcessingMode.SCAN)
                {
                    // capture the image
                    AnylineImage clone = lastCroppedImage.clone();
                    resultListener.onPreviewProcessingSuccess(clone);
                    if (lastImage != null)
                    {
                        lastImage.release();
                    }
                    lastCroppedImage.release();
                    lastImage = null;
                    lastCroppedImage = null;
                    // Order matters: cancelScanning also removes the sensor listener, and the
                    // picture callback restarts processing in PICTURE mode.
                    cancelScanning();
                    resetAutoFocusTimer();
                    takePicture();
                }
                else
                { // ProcessingMode.PICTURE
                    // clearDrawing runs before and after commonOnFinishedAction.
                    clearDrawing();

                    commonOnFinishedAction();

                    clearDrawing();
                    // Add image to resultData
                    resultListener.onResult(outputImage, fullImage);

                    // reset output images
                    outputImage = null;
                    // Both fields are nulled so the next picture or result does not release images
                    // already handed to the listener.
                    fullImage = null;

                    // isCancelOnResult is the user's setting, distinct from the forced cancel used
                    // for PICTURE runs.
                    if (!isCancelOnResult)
                    {
                        // reset to normal scanning
                        cancelScanning();
                        anylineController.setImageProvider(DocumentScanView.this);
                        anylineController.setCancelOnResult(isCancelOnResult);
                        anylineController.setStartVariable("$isFullDoc", 0);
                        startWithMode(ProcessingMode.SCAN);
                    }
                    else
                    {
                        // Scanning stays stopped here, so the accelerometer registered in
                        // startWithMode is released.
                        sensorManager.unregisterListener(sensorListener);
                    }
                }
            }

            @Override
            public void onAbortRun(RunFailure runFailure)
            {
                if (isDebug)
                {
                    Log.d(TAG, "RunFailure: (" + runFailure.errorCode() + ") " + runFailure.getMessage());
                }
                // Maps controller error codes to DocumentError. SCAN failures go to
                // onPreviewProcessingFailure and PICTURE failures to onPictureProcessingFailure.
                // Only the outline-not-found codes 5001 and 5009 also clear the framing.
                switch (runFailure.errorCode())
                {
                    case 5001:
                    case 5009:
                        if (mode == ProcessingMode.SCAN)
                        {
                            resultListener.onPreviewProcessingFailure(DocumentError.DOCUMENT_OUTLINE_NOT_FOUND);
                        }
                        else
                        { // ProcessingMode.PICTURE
                            resultListener.onPictureProcessingFailure(DocumentError.DOCUMENT_OUTLINE_NOT_FOUND);
                        }
                        clearDrawing();
                        break;
                    case 5010:
                        if (mode == ProcessingMode.SCAN)
                        {
                            resultListener.onPreviewProcessingFailure(DocumentError.DOCUMENT_SKEW_TOO_HIGH);
                        }
                        else
                        { // ProcessingMode.PICTURE
                            resultListener.onPictureProcessingFailure(DocumentError.DOCUMENT_SKEW_TOO_HIGH);
                        }
                        break;
                    case 5011:
                        if (mode == ProcessingMode.SCAN)
                        {
                            resultListener.onPreviewProcessingFailure(DocumentError.DOCUMENT_NOT_SHARP);
                        }
                        else
                        { // ProcessingMode.PICTURE
                            resultListener.onPictureProcessingFailure(DocumentError.DOCUMENT_NOT_SHARP);
                        }
                        break;
                    case 5012:
                        if (mode == ProcessingMode.SCAN)
                        {
                            resultListener.onPreviewProcessingFailure(DocumentError.IMAGE_TOO_DARK);
                        }
                        else
                        { // ProcessingMode.PICTURE
                            resultListener.onPictureProcessingFailure(DocumentError.IMAGE_TOO_DARK);
                        }
                        break;
                    // Unlisted codes are reported only in PICTURE mode; in SCAN mode they pass
                    // silently.
                    default:
                        if (mode == ProcessingMode.PICTURE)
                        {
                            resultListener.onPictureProcessingFailure(DocumentError.UNKNOWN);
                        }
                        break;
                }
                // Any failure of a full picture returns to preview scanning with the user's
                // settings.
                if (mode == ProcessingMode.PICTURE)
                {
                    clearDrawing();
                    cancelScanning();
                    anylineController.setImageProvider(DocumentScanView.this);
                    anylineController.setCancelOnResult(isCancelOnResult);
                    anylineController.setStartVariable("$isFullDoc", 0);
                    startWithMode(ProcessingMode.SCAN);
                }
            }
        };
        // The view passes itself as the image provider, so SCAN mode processes the camera preview.
        anylineController = new AnylineController(getContext(), licenseKey, this, anylineListener);
        anylineController.setAssetJsonPaths("anyline/module_document/anyline_assets.json");
        // Settings are applied before loadCmdFile, which loads the document module from the asset
        // folder.
        anylineController.setCancelOnResult(isCancelOnResult);
        anylineController.setDebug(isDebug);
        anylineController.loadCmdFile("document", "anyline/module_document");
    }

    /**
     * set a new value for the min brightness of images
     *
     * @param newValue values below will be reported "too dark"
     */
    public void setMinBrightness(float newValue)
    {
        minBrightness = newValue;
    }

    /**
     * Null before the first picture and after each onResult.
     */
    public AnylineImage getCurrentFullImage()
    {
        return fullImage;
    }

    @Override
    public void startScanning()
    {
        // Public starts always begin in SCAN mode.
        startWithMode(ProcessingMode.SCAN);
    }

    private void startWithMode(int mode)
    {
        // Resets the magnitudes to gravity and the smoothed value to zero so a new run does not
        // inherit the last shake.
        currentAcceleration = SensorManager.GRAVITY_EARTH;
        previousAcceleration = SensorManager.GRAVITY_EARTH;
        smoothedShake = 0f;

        this.mode = mode;
        // Registered on every start and removed in cancelScanning, so the listener only runs while
        // processing.
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);

        // Before initAnyline there is no controller, so the brightness threshold is applied on a
        // later start.
        if (anylineController != null)
        {
            anylineController.setStartVariable("$minBrightness", minBrightness);
        }

        super.startScanning();
    }

    @Override
    public void cancelScanning()
    {
        // Removes the sensor listener before stopping, so no "$skip" update arrives after cancel.
        sensorManager.unregisterListener(sensorListener);
        super.cancelScanning();
    }

    /**
     * Turns accelerometer readings into a shake score and toggles "$skip" and the SHAKE_DETECTED
     * report.
     */
    private SensorEventListener sensorListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            // do nothing on accelerometer update if the Anyline controller is not initialized
            if (anylineController == null)
            {
                return;
            }
            // Many sensors return 3 values, one for each axis.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            {
                // Magnitude of the acceleration vector, about 9.81 at rest; only the change
                // between readings is used, so the phone's orientation does not matter.
                float x = event.values[0], y = event.values[1], z = event.values[2];
                previousAcceleration = currentAcceleration;
                currentAcceleration = (float) Math.sqrt((x * x + y * y + z * z));
                float delta = Math.abs(currentAcceleration - previousAcceleration);
                // Exponential decay: a steady delta d approaches 10·d. Example: delta 0.3 each
                // reading approaches 3.0, above the 2.7 threshold; 0.2 approaches 2.0, below it.
                smoothedShake = smoothedShake * 0.9f + delta;
                // Drops the oldest value once four are held, keeping shakeSum equal to the
                // window's sum.
                if (shakeHistory.size() >= 4)
                {
                    shakeSum -= shakeHistory.removeFirst();
                }
                shakeHistory.add(smoothedShake);
                shakeSum += smoothedShake;

                // The window is never empty here because a value was just added; the average over
                // up to four values smooths out single spikes.
                if ((shakeSum / shakeHistory.size()) > 2.7f)
                {
                    clearDrawing();
                    // Makes the controller skip frames while shaking and clears the framing, which
                    // would otherwise stay on screen.
                    anylineController.setStartVariable("$skip", 1);

                    resultListener.onPreviewProcessingFailure(DocumentError.SHAKE_DETECTED);
                }
                else
                {
                    // Below the threshold every reading clears the skip flag, so processing
                    // resumes once the phone is still.
                    anylineController.setStartVariable("$skip", 0);
                }
            }
        }

        // Accuracy changes are ignored.
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {

        }

    };

    /**
     * Int constants compared by value with the mode field.
     */
    private static final class ProcessingMode
    {
        public static final int SCAN = 0x01;
        public static final int PICTURE = 0x02;

        protected ProcessingMode()
        {
        }
    }
}
