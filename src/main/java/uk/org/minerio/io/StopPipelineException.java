/*
 * Checked exception that carries a message meant for the user.
 */
package uk.org.minerio.io;

public class StopPipelineException extends Exception {

    StopPipelineException(String messageToUser) {
        super( messageToUser );
    }
}
