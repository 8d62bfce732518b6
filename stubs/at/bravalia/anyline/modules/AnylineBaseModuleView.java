/*
 * Stand-in for the Anyline SDK (OCR engine and camera view), which is not served by any registry:
 * the base of the scan modules: the controller, the scale and crop rectangle of the reported
 * frames, auto-flash brightness counting and the feedback drawn over the preview, kept as state.
 */
package at.bravalia.anyline.modules;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;

import at.bravalia.anyline.AnylineController;
import at.bravalia.anyline.camera.AnylineBaseView;
import at.bravalia.anyline.models.AnylineImage;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Rect;

public abstract class AnylineBaseModuleView<T> extends AnylineBaseView implements AnylineBaseView.AnylineImageProvider {

    protected final Object lock = new Object();
    protected AnylineController anylineController;
    protected boolean isDebug;
    protected boolean isCancelOnResult = true;

    private float scale = 1f;
    private Rect cropRect;
    private final int[] flashLevels = new int[4];
    private final int[] flashCounts = new int[4];
    private int darkCount;
    private int brightCount;
    private final List<Object> feedback = new ArrayList<>();
    private final List<List<PointF>> shapes = new ArrayList<>();

    public AnylineBaseModuleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract void initAnyline(String licenseKey, T resultListener);

    @Override
    public AnylineImage nextAnylineImage() {
        return plainFrame();
    }

    public AnylineController getAnylineController() {
        return anylineController;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
    }

    public void setCancelOnResult(boolean cancelOnResult) {
        isCancelOnResult = cancelOnResult;
    }

    /** Brightness levels: turn the flash on below the first pair, off above the second. */
    protected void setLevelsForAutoFlash(int onLow, int offHigh, int onDelta, int offDelta) {
        flashLevels[0] = onLow;
        flashLevels[1] = offHigh;
        flashLevels[2] = onDelta;
        flashLevels[3] = offDelta;
    }

    protected void setCountsForAutoFlash(int onCount, int offCount, int minCount, int maxCount) {
        flashCounts[0] = onCount;
        flashCounts[1] = offCount;
        flashCounts[2] = minCount;
        flashCounts[3] = maxCount;
    }

    protected void resetLightLevelCounter() {
        darkCount = 0;
        brightCount = 0;
    }

    /**
     * Only counts frames against the first two levels: the deltas and counts are never read and no
     * flash is switched, unlike the SDK's auto-flash.
     */
    protected void calculateBrightnessCount(float brightness) {
        if (brightness < flashLevels[0]) {
            darkCount++;
        } else if (brightness > flashLevels[1]) {
            brightCount++;
        }
    }

    protected void drawFeedback(Object feedbackObject) {
        feedback.add(feedbackObject);
    }

    /**
     * Only the points are kept; colors, stroke width and corner radius are ignored and nothing is
     * painted, unlike the SDK's view, which draws the shape over the preview.
     */
    protected void drawShape(List<PointF> points, int strokeColor, int strokeWidth, int fillColor, int cornerRadius) {
        shapes.add(points);
    }

    protected void clearDrawing() {
        shapes.clear();
    }

    protected void clearFeedback() {
        feedback.clear();
    }

    protected void cancelFeedback() {
        feedback.clear();
    }

    protected void updateCutoutView() {
        invalidate();
    }

    protected void commonOnFinishedAction() {
        clearDrawing();
    }
}
