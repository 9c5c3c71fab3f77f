/*
 * Callback interface that receives debug log text as plain strings.
 */
package uk.org.minerio.replayserver;

public interface DebugListener
{
    public void addToDebugLog(String log);
}
