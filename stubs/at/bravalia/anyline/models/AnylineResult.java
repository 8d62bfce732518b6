/*
 * Stand-in for the Anyline SDK (OCR engine and camera view), which is not served by any registry:
 * the output of a finished run: named result strings.
 */
package at.bravalia.anyline.models;

import java.util.HashMap;
import java.util.Map;

public class AnylineResult {

    private final Map<String, String> results = new HashMap<>();

    public AnylineResult put(String name, String value) {
        results.put(name, value);
        return this;
    }

    public String getResult(String name) {
        return results.get(name);
    }

    @Override
    public String toString() {
        return results.toString();
    }
}
