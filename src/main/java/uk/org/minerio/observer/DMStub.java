/*
 * Implements DMMap with a stored control set and a setSiteFolder that alternates between returning
 * a label naming the folder and returning null.
 */
package uk.org.minerio.observer;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JLabel;

import uk.org.minerio.control.ControlSet;

/**
 * A stub for testing the DMMap plugin interface. Alternate calls to
 * setSiteFolder return a label or null.
 */
public class DMStub implements DMMap 
{
    private ControlSet _controlSet = null;
    /**
     * Starts true because toggleNull flips it before returning it, so the first setSiteFolder call
     * gets a label, the second gets null, and so on.
     */
    private boolean _returnNull = true;
        
    public ControlSet getControlSet()
    {
        return (_controlSet);
    }
    
    public void setControlSet(ControlSet newCS) 
    {
        _controlSet = newCS;
    }

    public JComponent setSiteFolder(File folder) 
    {
        JLabel l = null;
        
        if (!toggleNull())
        {
           l = new JLabel ("Testing initial plugin -- " + folder);
        }
        
        return l;
    }
    
    private boolean toggleNull()
    {
        _returnNull = (!_returnNull);
        
        return (_returnNull);
    }
    
}
