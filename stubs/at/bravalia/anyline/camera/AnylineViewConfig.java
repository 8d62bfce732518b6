/*
 * Stand-in for the Anyline SDK (OCR engine and camera view), which is not served by any registry:
 * the view's configuration: preview size, flash mode and the cutout. setConfigFromAsset reads
 * a JSON object with the optional keys flash ("auto", "on", "off"), cutoutWidth and cutoutRatio.
 */
package at.bravalia.anyline.camera;

import org.json.JSONObject;

public class AnylineViewConfig {

    public enum FlashMode { AUTO, ON, OFF }

    public enum CutoutAlignment { TOP, CENTER, BOTTOM }

    private int preferredPreviewWidth = 640;
    private int preferredPreviewHeight = 480;
    private FlashMode flashMode = FlashMode.OFF;
    private CutoutAlignment cutoutAlignment = CutoutAlignment.CENTER;
    private int cutoutWidth;
    private float cutoutRatio = 1f;
    private int cutoutOffsetX;
    private int cutoutOffsetY;
    private int cutoutMaxWidthPercent = 100;
    private int cutoutMaxHeightPercent = 100;

    public AnylineViewConfig() {
    }

    public AnylineViewConfig(JSONObject json) {
        flashMode = FlashMode.valueOf(json.optString("flash", "off").toUpperCase());
        cutoutWidth = json.optInt("cutoutWidth", cutoutWidth);
        cutoutRatio = (float) json.optDouble("cutoutRatio", cutoutRatio);
    }

    public int getPreferredPreviewWidth() { return preferredPreviewWidth; }
    public void setPreferredPreviewWidth(int width) { preferredPreviewWidth = width; }
    public int getPreferredPreviewHeight() { return preferredPreviewHeight; }
    public void setPreferredPreviewHeight(int height) { preferredPreviewHeight = height; }
    public FlashMode getFlashMode() { return flashMode; }
    public CutoutAlignment getCutoutAlignment() { return cutoutAlignment; }
    public void setCutoutAlignment(CutoutAlignment alignment) { cutoutAlignment = alignment; }
    public int getCutoutWidth() { return cutoutWidth; }
    public void setCutoutWidth(int width) { cutoutWidth = width; }
    public float getCutoutRatio() { return cutoutRatio; }
    public void setCutoutRatio(float ratio) { cutoutRatio = ratio; }
    public int getCutoutOffsetX() { return cutoutOffsetX; }
    public void setCutoutOffsetX(int offset) { cutoutOffsetX = offset; }
    public int getCutoutOffsetY() { return cutoutOffsetY; }
    public void setCutoutOffsetY(int offset) { cutoutOffsetY = offset; }
    public int getCutoutMaxWidthPercent() { return cutoutMaxWidthPercent; }
    public void setCutoutMaxWidthPercent(int percent) { cutoutMaxWidthPercent = percent; }
    public int getCutoutMaxHeightPercent() { return cutoutMaxHeightPercent; }
    public void setCutoutMaxHeightPercent(int percent) { cutoutMaxHeightPercent = percent; }
}
