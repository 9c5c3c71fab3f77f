/*
 * Holds a single localised message, loaded once from this class's resource bundle, for other
 * classes in the package.
 */
package uk.org.minerio.swing;

import java.util.ResourceBundle;

/**
 * Localised strings for the progress dialog.
 *
 */
final class JProgressDialog {

    private static final ResourceBundle resources = ResourceBundle.getBundle(JProgressDialog.class.getName());

    static final String ESTABLISHING_CONNECTION_TO_SERVER = resources.getString("CommunicatingWithServer");

}
