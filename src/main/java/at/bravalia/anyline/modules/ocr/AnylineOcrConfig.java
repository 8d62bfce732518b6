/*
 * Mutable settings object whose fields start at defaults: LINE mode, -1 for minSharpness,
 * minConfidence and minCharHeight, zero for the character counts, padding factors and
 * maxCharHeight, an empty language array and an empty regex. Only the scan mode, custom script,
 * character counts, minimum confidence and languages have setters here, so the other fields keep
 * their defaults. The two JSON methods turn the language array and the parameter map into text.
 */
package at.bravalia.anyline.modules.ocr;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Configuration that {@link AnylineOcrHelper} applies to its controller: a custom script or command
 * file, or a scan mode with its start variables. Negative minConfidence and minCharHeight, and a
 * maxCharHeight of zero, leave the script's defaults.
 */
public class AnylineOcrConfig {

    public enum ScanMode { LINE, GRID }

    private ScanMode scanMode = ScanMode.LINE;
    private String customScript;
    private String customCmdFile;
    private boolean removeSmallContours;
    private boolean removeWhitespaces;
    /**
     * Starts at -1 like the other unset markers, and no setter here changes it.
     */
    private int minSharpness = -1;
    private int charCountX;
    private int charCountY;
    private double charPaddingXFactor;
    private double charPaddingYFactor;
    private boolean brightTextOnDark;
    private int minConfidence = -1;
    private String[] tesseractLanguages = new String[0];
    /**
     * Null by default; the JSON method below turns null into an empty string rather than "{}".
     */
    private Map<String, String> tesseractParameters;
    private String validationRegex = "";
    private int minCharHeight = -1;
    private int maxCharHeight;

    public ScanMode getScanMode() { return scanMode; }
    public void setScanMode(ScanMode scanMode) { this.scanMode = scanMode; }
    public String getCustomScript() { return customScript; }
    public void setCustomScript(String customScript) { this.customScript = customScript; }
    public String getCustomCmdFile() { return customCmdFile; }
    public boolean isRemoveSmallContours() { return removeSmallContours; }
    public boolean isRemoveWhitespaces() { return removeWhitespaces; }
    public int getMinSharpness() { return minSharpness; }
    public int getCharCountX() { return charCountX; }
    public void setCharCountX(int charCountX) { this.charCountX = charCountX; }
    public int getCharCountY() { return charCountY; }
    public void setCharCountY(int charCountY) { this.charCountY = charCountY; }
    public double getCharPaddingXFactor() { return charPaddingXFactor; }
    public double getCharPaddingYFactor() { return charPaddingYFactor; }
    public boolean isBrightTextOnDark() { return brightTextOnDark; }
    public int getMinConfidence() { return minConfidence; }
    public void setMinConfidence(int minConfidence) { this.minConfidence = minConfidence; }
    /**
     * Varargs: setTesseractLanguages("eng", "deu") stores a two-element array, and the array is
     * kept as passed, not copied.
     */
    public void setTesseractLanguages(String... tesseractLanguages) { this.tesseractLanguages = tesseractLanguages; }
    public String getValidationRegex() { return validationRegex; }
    public int getMinCharHeight() { return minCharHeight; }
    public int getMaxCharHeight() { return maxCharHeight; }

    public String getTesseractLanguagesAsJsonString() {
        // Example: languages {"eng"} give ["eng"], and the default empty array gives [].
        return new JSONArray(java.util.Arrays.asList(tesseractLanguages)).toString();
    }

    public String getTesseractParametersAsJsonString() {
        // A map holding a to b gives {"a":"b"}, with keys in the map's iteration order.
        return tesseractParameters == null ? "" : new JSONObject(tesseractParameters).toString();
    }
}
