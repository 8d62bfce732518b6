/*
 * Robolectric tests that drive the scan views and the OCR helper without a camera: each builds a
 * view or helper, initialises it, takes the controller's listener and calls its report, finish and
 * abort methods in the order the engine would. They then check the controller's command file and
 * start variables, the view's config, and which callbacks reached the listener, in which order.
 */
package at.bravalia.anyline.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import at.bravalia.anyline.AnylineController;
import at.bravalia.anyline.AnylineListener;
import at.bravalia.anyline.core.RunFailure;
import at.bravalia.anyline.core.Square;
import at.bravalia.anyline.core.Vector_Contour;
import at.bravalia.anyline.models.AnylineImage;
import at.bravalia.anyline.models.AnylineResult;
import at.bravalia.anyline.modules.document.DocumentResultListener;
import at.bravalia.anyline.modules.document.DocumentScanView;
import at.bravalia.anyline.modules.energy.EnergyScanView;
import at.bravalia.anyline.modules.ocr.AnylineOcrBaseListener;
import at.bravalia.anyline.modules.ocr.AnylineOcrConfig;
import at.bravalia.anyline.modules.ocr.AnylineOcrError;
import at.bravalia.anyline.modules.ocr.AnylineOcrHelper;
import at.bravalia.anyline.modules.ocr.AnylineOcrResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ScanModulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A 10-pixel-high bitmap whose width marks which image ended up in a result.
     */
    private static AnylineImage image(int width) {
        return new AnylineImage(Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void energyScanModesSetCommandFileStartVariablesAndCutout() {
        EnergyScanView view = new EnergyScanView(app, null);
        // Set before initAnyline, the mode already changes the cutout; the later calls reconfigure
        // the same controller fetched once below.
        view.setScanMode(EnergyScanView.ScanMode.GAS_METER);
        assertEquals(540, view.getConfig().getCutoutWidth());
        assertEquals(5.3f, view.getConfig().getCutoutRatio(), 0.001);

        view.initAnyline("", (mode, result, image, fullImage) -> { });
        AnylineController controller = view.getAnylineController();
        assertEquals("energy_meter", controller.getCmdFile());
        assertEquals("GAS", controller.getStartVariable("$filterSettings"));
        assertEquals(5, controller.getStartVariable("$maxDigits"));

        // Switching to a barcode mode also moves the bundle path and replaces the fixed cutout
        // width by a maximum width percentage.
        view.setScanMode(EnergyScanView.ScanMode.BARCODE);
        assertEquals("ean", controller.getCmdFile());
        assertEquals("anyline/module_barcode", controller.getBundlePath());
        assertEquals(0, view.getConfig().getCutoutWidth());
        assertEquals(80, view.getConfig().getCutoutMaxWidthPercent());

        view.setScanMode(EnergyScanView.ScanMode.HEAT_METER_5);
        assertEquals("digital_heat_meter", controller.getCmdFile());
        assertEquals("^(\\d{5})\\.(\\d{0,3})", controller.getStartVariable("$validationRegexString"));

        view.setScanMode(EnergyScanView.ScanMode.SERIAL_NUMBER);
        assertEquals("energy_serial", controller.getCmdFile());
        assertEquals(420, view.getConfig().getCutoutWidth());
        assertEquals(90, view.getConfig().getCutoutMaxWidthPercent());
    }

    /** Records what a DocumentScanView reports. */
    private static class DocumentEvents implements DocumentResultListener {
        final List<Object> events = new ArrayList<>();
        List<PointF> outline;

        public boolean onDocumentOutlineDetected(List<PointF> points, boolean anglesValid) {
            outline = points;
            events.add("outline " + anglesValid);
            return true;
        }
        public void onPreviewProcessingSuccess(AnylineImage image) { events.add("preview"); }
        public void onPreviewProcessingFailure(DocumentScanView.DocumentError error) { events.add(error); }
        public void onPictureProcessingFailure(DocumentScanView.DocumentError error) { events.add("picture " + error); }
        public void onTakePictureSuccess() { events.add("picture taken"); }
        public void onTakePictureError(Throwable error) { events.add(error); }
        public void onResult(AnylineImage transformed, AnylineImage full) { events.add(transformed.getWidth()); }
    }

    @Test
    public void documentOutlinesPicturesAndErrorsReachTheListener() {
        DocumentScanView view = new DocumentScanView(app, null);
        // The asserted outline corners below are in view coordinates and depend on this cutout
        // width, ratio and offset.
        view.getConfig().setCutoutWidth(200);
        view.getConfig().setCutoutRatio(2f);
        view.getConfig().setCutoutOffsetX(10);
        DocumentEvents listener = new DocumentEvents();
        view.initAnyline("", listener);
        view.setCancelOnResult(true);
        // Calls on this listener play the engine's part, in the order the engine would send them.
        AnylineListener engine = view.getAnylineController().getListener();

        engine.onReportsVariable("$resizeWidth", 100);
        engine.onReportsVariable("$contourBorder", 5);
        engine.onReportsVariable("$square", new Square(new Point(0, 0), new Point(100, 0), new Point(100, 50), new Point(0, 50)));
        // Only after $anglesValid does one outline event go out, with 1 reported as true; the
        // three earlier reports produce no event.
        engine.onReportsVariable("$anglesValid", 1);
        assertEquals(new PointF(20, 10), listener.outline.get(0));
        assertEquals(new PointF(210, 100), listener.outline.get(2));

        // Codes 5010 and 5009 arrive as preview failures, recorded as bare errors: skew too high,
        // then outline not found.
        engine.onAbortRun(new RunFailure(5010, "skew"));
        engine.onAbortRun(new RunFailure(5009, "no outline"));

        engine.onReportsVariable("$image", image(300));
        engine.onReportsVariable("$resizedCroppedImage", image(120));
        // The first finish after the preview images reports preview and picture taken and sets
        // $isFullDoc to 1 instead of delivering a result.
        engine.onFinishedWithOutput(new AnylineResult());
        assertEquals(1, view.getAnylineController().getStartVariable("$isFullDoc"));
        engine.onReportsVariable("$outImage", image(80));
        // The second finish delivers the result, and its transformed image is the $outImage of
        // width 80, not the 300 or 120 reported earlier.
        engine.onFinishedWithOutput(new AnylineResult());

        assertEquals(List.of("outline true", DocumentScanView.DocumentError.DOCUMENT_SKEW_TOO_HIGH,
                DocumentScanView.DocumentError.DOCUMENT_OUTLINE_NOT_FOUND, "preview", "picture taken", 80), listener.events);
    }

    @Test
    public void shakingTheDeviceSkipsFramesAndIsReported() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Registers a shadow accelerometer before the view is built, so the view can find one on
        // the sensor manager.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        DocumentScanView view = new DocumentScanView(app, null);
        DocumentEvents listener = new DocumentEvents();
        view.initAnyline("", listener);
        view.startScanning();
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0f, 0f, SensorManager.GRAVITY_EARTH}).build());
        assertEquals(0, view.getAnylineController().getStartVariable("$skip"));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{15f, 0f, SensorManager.GRAVITY_EARTH}).build());
        assertEquals(1, view.getAnylineController().getStartVariable("$skip"));
        assertEquals(List.of(DocumentScanView.DocumentError.SHAKE_DETECTED), listener.events);
    }

    @Test
    public void ocrHelperAppliesTheConfigAndTurnsReportsIntoResultsAndErrors() {
        List<Object> reported = new ArrayList<>();
        AnylineOcrResult[] result = new AnylineOcrResult[1];
        AnylineOcrError[] error = new AnylineOcrError[1];
        AnylineOcrHelper helper = new AnylineOcrHelper(app);
        AnylineOcrConfig config = new AnylineOcrConfig();
        // Grid mode with 4 by 2 characters and one language; minConfidence keeps its default of
        // -1.
        config.setScanMode(AnylineOcrConfig.ScanMode.GRID);
        config.setCharCountX(4);
        config.setCharCountY(2);
        config.setTesseractLanguages("eng");
        helper.setAnylineOcrConfig(config);
        EnergyScanView view = new EnergyScanView(app, null);
        AnylineOcrBaseListener listener = new AnylineOcrBaseListener() {
            public void onReport(String name, Object value) { reported.add(name); }
            public void onResult(AnylineOcrResult ocrResult) { result[0] = ocrResult; }
            public void onAbortRun(AnylineOcrError ocrError, String message) { error[0] = ocrError; }
        };
        helper.initAnyline("", listener, null, view);

        AnylineController controller = helper.getAnylineController();
        // The grid mode selects its own command file, the languages arrive as JSON text, and the
        // unset minConfidence adds no start variable.
        assertEquals("anyline_ocr_grid", controller.getCmdFile());
        assertEquals(4, controller.getStartVariable("$elementCountX"));
        assertEquals("[\"eng\"]", controller.getStartVariable("$tesseractLanguages"));
        assertNull(controller.getStartVariable("$minConfidence"));

        AnylineListener engine = controller.getListener();
        AnylineImage frame = image(640);
        // This exact frame object comes back later as the result image.
        engine.onReportsVariable("$image", frame);
        engine.onReportsVariable("$thresholdedImage", image(640));
        // A resize width of 320 against the 640-pixel frame sets the view scale to 2.
        engine.onReportsVariable("$resizeWidth", 320);
        engine.onReportsVariable("$brightness", 88.5);
        engine.onReportsVariable("$contours", new Vector_Contour());
        engine.onFinishedWithOutput(new AnylineResult().put("text", "AB12"));
        // Only $thresholdedImage and $brightness are passed on to onReport; $image, $resizeWidth
        // and $contours are consumed by the helper.
        assertEquals(List.of("$thresholdedImage", "$brightness"), reported);
        assertEquals(2f, view.getScale(), 0.001);
        assertEquals("AB12", result[0].getText());
        assertSame(frame, result[0].getImage());

        // Code 5016 maps to NO_LINES_FOUND; an unknown code such as 4242 falls back to OTHER.
        engine.onAbortRun(new RunFailure(5016, "no lines"));
        assertEquals(AnylineOcrError.NO_LINES_FOUND, error[0]);
        engine.onAbortRun(new RunFailure(4242, "other"));
        assertEquals(AnylineOcrError.OTHER, error[0]);

        // without a view, the size and crop reports change nothing and the run still ends in a result
        AnylineOcrHelper viewless = new AnylineOcrHelper(app);
        // The two-argument initAnyline has neither UI listener nor view; the same listener object
        // receives this helper's result.
        viewless.initAnyline("", listener);
        AnylineListener viewlessEngine = viewless.getAnylineController().getListener();
        viewlessEngine.onReportsVariable("$image", image(640));
        viewlessEngine.onReportsVariable("$resizeWidth", 320);
        viewlessEngine.onReportsVariable("$cropRect", new Rect(0, 0, 10, 10));
        viewlessEngine.onFinishedWithOutput(new AnylineResult().put("text", "CD34"));
        assertEquals("CD34", result[0].getText());

        // Copies the asset settings.json into the tessdata folder of the OCR module under the
        // files directory, with null as the third argument.
        AnylineOcrHelper.copyTrainedData(app, "settings.json", null);
        assertTrue(new File(app.getFilesDir(), "anyline/module_anyline_ocr/tessdata/settings.json").exists());
    }
}
