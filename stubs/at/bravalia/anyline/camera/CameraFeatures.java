/*
 * Stand-in for the Anyline SDK (OCR engine and camera view), which is not served by any registry:
 * camera feature names.
 */
package at.bravalia.anyline.camera;

public class CameraFeatures {

    public enum FocusMode { AUTO, CONTINUOUS_VIDEO, FIXED }

    private FocusMode focusMode = FocusMode.CONTINUOUS_VIDEO;

    public void setFocusMode(FocusMode focusMode) {
        this.focusMode = focusMode;
    }
}
