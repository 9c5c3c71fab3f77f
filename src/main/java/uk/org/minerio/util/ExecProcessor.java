/*
 * Listener that receives an external process's output text, error text and exit value.
 */
package uk.org.minerio.util;

import java.util.EventListener;

public interface ExecProcessor extends EventListener {
    public void processNewInput(String msg);

    public void processNewError(String msg);

    public void processEnded(int exitValue);
}
