package uk.org.minerio.swing.common;

import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Holds the display state of an ErrorTracker and pushes it into that tracker's UI fields.
 */
class Model {

	private final ErrorTracker errorTracker;
		
	// this is the text reported in the error description text box (infoString)
	String string;
	// parameters of the error report
	Map<String, String> parameters;
	int currentIndex = 0;
	
	
	Model(ErrorTracker outer) {
		this.errorTracker = outer;
		string = "";
		parameters = new HashMap<String, String>();
	}
	
	// update the UI with information about the i-th error
	void setExceptionNumber(int i) {
		// Expects i to be a valid index whenever the list is not empty. The counter is 1-based: i
		// = 0 of 3 errors shows "1 of 3".
		currentIndex = i;
    	if (errorTracker.exceptions.isEmpty()) {
    		errorTracker.ui.xOfY.setText(ErrorTracker.NO_ERRORS_TO_REPORT);
    	} else {
    		errorTracker.ui.xOfY.setText((i+1) + " of " + errorTracker.exceptions.size() );
    	}
    	string = errorTracker.exceptions.isEmpty() ? "" : errorTracker.exceptionToString(errorTracker.exceptionsAsList().get(i));

    	if (string.isEmpty()) {
    		errorTracker.ui.error.setText("");
    		errorTracker.ui.label.setText("");
    	} else {
	        String toBeHtml = errorTracker.exceptionAsHtml(string, errorTracker.httpParameters(string));
    		errorTracker.ui.error.setText(ErrorTracker.firstLine(string));
    		errorTracker.ui.label.setText(toBeHtml);
    	}
    	
        enableOrDisableSend();
	}
	
	// enable the 'Send Report' button when applicable:
    // - there's a non-empty user comment or
    // - (there's an error in the list and it hasn't been reported yet)
    void enableOrDisableSend() {
        // Disabled first, then enabled only if the current error has not been reported yet or the
        // user comment is not empty.
        errorTracker.ui.send.setEnabled(false);
        Throwable t = getCurrentException();
        boolean enableSend = false;
        if (!errorTracker.exceptions.isEmpty())
            enableSend = !errorTracker.exceptions.get(t);
        if (!errorTracker.ui.textArea.getText().isEmpty())
            enableSend = true;
        errorTracker.ui.send.setEnabled(enableSend);
    }

    /** @return null if there are no exceptions, otherwise:  
     * the current exception to be displayed; if this is no longer valid (eg. because the list has changed) the closest valid exception is returned 
     */
    public Throwable getCurrentException() {
        if (errorTracker.exceptionsAsList().isEmpty())
            return null;
        // Clamps the stored index and keeps the result: index 5 with 3 errors becomes 2, and -1
        // becomes 0.
        currentIndex = Math.max(0, currentIndex);
        currentIndex = Math.min(currentIndex, errorTracker.exceptionsAsList().size() - 1);
        return errorTracker.exceptionsAsList().get(currentIndex);
    }
    
    public void updated() {
        // only show the icon if there is an error to report
        errorTracker.ui.icon.get().setVisible(!errorTracker.exceptions.isEmpty());
        
        // update the send button state
        enableOrDisableSend();
           
        // only enable the user comment textArea when there is an error to report
        errorTracker.ui.textArea.setEnabled(!errorTracker.exceptions.isEmpty());
        
        // only enable the clear-errors button when there is an error to report
        errorTracker.ui.clear.setEnabled(!errorTracker.exceptions.isEmpty());

        // if there is a 'new' error that hasn't been reported yet then display the new icon 
        for (Map.Entry<Throwable,Boolean> entry : errorTracker.exceptions.entrySet()) {
            // A false value marks an error not yet reported. One such error is enough to pick the
            // new-error icon, so the loop stops there.
            if (!entry.getValue()) {
                errorTracker.ui.icon.get().setIcon(new ImageIcon(ErrorTrackerUI.class.getResource("fatalError.png")));
                return;
            }
        }
        
        // if there isn't an error that hasn't been reported then display the 'read' icon
        errorTracker.ui.icon.get().setIcon(new ImageIcon(ErrorTrackerUI.class.getResource("fatalError-read.png")));
    }    
}
