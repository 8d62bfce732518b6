/*
 * Stand-in for the Anyline SDK (OCR engine and camera view), which is not served by any registry:
 * the engine's argument error.
 */
package at.bravalia.anyline.core;

public class ArgumentException extends Exception {

    public ArgumentException(String message) {
        super(message);
    }
}
