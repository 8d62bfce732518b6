/*
 * Stand-in for the Anyline SDK (OCR engine and camera view), which is not served by any registry:
 * the engine's listener. Whoever plays the engine (a test or the start) calls these methods.
 */
package at.bravalia.anyline;

import at.bravalia.anyline.core.RunFailure;

public interface AnylineListener {

    void onReportsVariable(String variableName, Object value);

    void onFinishedWithOutput(Object output);

    void onAbortRun(RunFailure runFailure);
}
