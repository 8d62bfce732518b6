/*
 * Stand-in for the Anyline SDK (OCR engine and camera view), which is not served by any registry:
 * the listener told when the camera opened or failed.
 */
package at.bravalia.anyline.camera;

public interface CameraOpenListener {

    void onCameraOpened(CameraController cameraController, int width, int height);

    void onCameraError(Exception e);
}
