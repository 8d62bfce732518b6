/*
 * Stand-in for the Anyline SDK (OCR engine and camera view), which is not served by any registry:
 * the licence check. It always refuses: there is no licence here.
 */
package at.bravalia.anyline.core;

public class CheckLicense {

    private static final CheckLicense INSTANCE = new CheckLicense();

    public static CheckLicense getInstance() {
        return INSTANCE;
    }

    public boolean checkLicense(String licenseKey) throws ArgumentException {
        return false;
    }
}
