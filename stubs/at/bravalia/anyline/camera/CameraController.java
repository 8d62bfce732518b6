/*
 * Stand-in for the Anyline SDK (OCR engine and camera view), which is not served by any registry:
 * the camera controller handed to a CameraOpenListener. No camera device is driven here.
 */
package at.bravalia.anyline.camera;

public class CameraController {
}
