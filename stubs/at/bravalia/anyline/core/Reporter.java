/*
 * Stand-in for the Anyline SDK (OCR engine and camera view), which is not served by any registry:
 * the quality reporter; it only keeps its switch.
 */
package at.bravalia.anyline.core;

public class Reporter {

    private static final Reporter INSTANCE = new Reporter();
    private boolean debugReportingOn;

    public static Reporter getInstance() {
        return INSTANCE;
    }

    public void setDebugReportingOn(boolean on) {
        debugReportingOn = on;
    }
}
