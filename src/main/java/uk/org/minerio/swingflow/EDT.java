package uk.org.minerio.swingflow;

import javax.swing.SwingUtilities;

/**
 * Marks code that must be run on the event dispatch thread. {@link Assert#onEdt()} checks this at runtime.
 */
public @interface EDT {
    
    public static class Assert {
        
        /**
         * Throws IllegalStateException whenever the calling thread is not the Swing event dispatch
         * thread; otherwise it does nothing.
         */
        public static void onEdt() {
            if (!SwingUtilities.isEventDispatchThread()) { throw new IllegalStateException("Unsafe use of Swing code detected."); }
        }
        
    }
    
}
