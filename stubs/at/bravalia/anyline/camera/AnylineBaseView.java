/*
 * Stand-in for the Anyline SDK (OCR engine and camera view), which is not served by any registry:
 * the camera view. No camera device is opened: a picture or full-size frame is a plain frame of
 * the preferred preview size; scanning state, config and cutout are kept for the modules.
 */
package at.bravalia.anyline.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import at.bravalia.anyline.models.AnylineImage;
import at.bravalia.anyline.util.AssetUtil;

import org.json.JSONObject;

public class AnylineBaseView extends FrameLayout {

    /** Gives the engine the next image to process. */
    public interface AnylineImageProvider {
        AnylineImage nextAnylineImage();
    }

    private AnylineViewConfig config = new AnylineViewConfig();
    private final CameraFeatures preferredCameraConfig = new CameraFeatures();
    private CameraOpenListener cameraOpenListener;
    private PictureTakenListener pictureTakenListener;
    private boolean scanning;

    public AnylineBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setConfig(AnylineViewConfig config) {
        this.config = config;
    }

    public AnylineViewConfig getConfig() {
        return config;
    }

    public void setConfigFromAsset(String assetPath) throws Exception {
        setConfig(new AnylineViewConfig(new JSONObject(AssetUtil.readFile(getContext(), assetPath))));
    }

    public CameraFeatures getPreferredCameraConfig() {
        return preferredCameraConfig;
    }

    public void setCameraOpenListener(CameraOpenListener listener) {
        this.cameraOpenListener = listener;
    }

    public void setPictureTakenListener(PictureTakenListener listener) {
        this.pictureTakenListener = listener;
    }

    public void startScanning() {
        scanning = true;
    }

    public void cancelScanning() {
        scanning = false;
    }

    public void releaseCamera() {
        scanning = false;
    }

    public void resetAutoFocusTimer() {
    }

    /** Takes a picture: the plain frame goes to the PictureTakenListener. */
    public void takePicture() {
        if (pictureTakenListener != null) {
            pictureTakenListener.onPictureTaken(plainFrame());
        }
    }

    public AnylineImage getLastImageWithFullSize() {
        return plainFrame();
    }

    /** The cutout in view coordinates, from the config's width, ratio and offsets. */
    public Rect getCutoutRect() {
        int width = config.getCutoutWidth();
        int height = config.getCutoutRatio() > 0 ? Math.round(width / config.getCutoutRatio()) : 0;
        return new Rect(config.getCutoutOffsetX(), config.getCutoutOffsetY(),
                config.getCutoutOffsetX() + width, config.getCutoutOffsetY() + height);
    }

    protected AnylineImage plainFrame() {
        Bitmap frame = Bitmap.createBitmap(config.getPreferredPreviewWidth(), config.getPreferredPreviewHeight(),
                Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        return new AnylineImage(frame);
    }
}
