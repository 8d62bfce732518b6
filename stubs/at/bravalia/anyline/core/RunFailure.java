/*
 * Stand-in for the Anyline SDK (OCR engine and camera view), which is not served by any registry:
 * the failure that ends a run, with its error code.
 */
package at.bravalia.anyline.core;

public class RunFailure extends Exception {

    private final int errorCode;

    public RunFailure(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int errorCode() {
        return errorCode;
    }
}
