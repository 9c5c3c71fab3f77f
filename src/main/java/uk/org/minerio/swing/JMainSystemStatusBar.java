package uk.org.minerio.swing;

/**
 * Extends the JStatusBar class to provide a default status bar for an 
 * application to use or add its statuses to. This is a singleton class
 * so there is only the one instance per application.
 */
public class JMainSystemStatusBar extends JStatusBar {
	// The main instance of JMainSystemStatusBar
	private static JMainSystemStatusBar _statusBar = null;
	
	
	// Cannot call a constructor as it is a singleton.
    private JMainSystemStatusBar() {
        super();
    }	
	
 
    /**
     * Get an instance of the JMainSystemStatusBar, this is a singleton class
     * so only a single instance of the class exists. The first time the method
     * is called a new instance is constructed and then that instance is
     * always returned. This means that two threads on different processors
     * can ask for an instance at exactly the same time and get the same
     * instance.
     * @return The single instance of the JMainSystemStatusBar class.
     */
    public static JMainSystemStatusBar getMainSystemStatusBar() {
    	// Check if the instance has been constructed. If it has then
    	// return it as it is cheaper than going via a synchronized
    	// block.
    	if (_statusBar == null) {
    		
    		// Check if this thread should be the one to construct the
    		// instance.
    		synchronized (JMainSystemStatusBar.class) {
    			
    			// Need to double check that the field hasn't become set, if it has
    			// another thread must have created an instance while
    			// this one was waiting for access to the synchronized block
    			// so don't create an instance if the field is now set.
    			if (_statusBar == null)
    				_statusBar = new JMainSystemStatusBar();
    		}
    	}
    	
    	// Return the single instance of the JMainSystemStatusBar class
    	return _statusBar;
    }
}
