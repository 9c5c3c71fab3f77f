package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.MenuElement;
import javax.swing.Timer;
import javax.swing.table.JTableHeader;

import uk.org.minerio.util.ResourceHelper;

public class JStatusBar extends JPanel implements MouseListener, ActionListener {
  
	private JPanel _mainPanel = null;
	private JPanel _mainMessagePanel = null;
	private JPanel _progressPanel = null;
	private JPanel _smallPanel = null;
	private JLabel _mainMessage = null;
	private JProgressBar _statusProgressBar = null;
	private JLabel _smallMessage = new JLabel();
	private boolean _showMainMessage = false;
	private boolean _showProgress = false;
	private boolean _showSmallMessage = false;
    
    private Map _hintMap = null;
    
    private String _revertMessage = " ";
    
    private boolean _hintShowing = false;

	private Window _parent;
	
    private boolean _showOnTopToggle = false;
    private JToggleButton _onTopToggle = null;
    
    private Timer _timer;
    
	public JStatusBar() {
		try {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void jbInit() throws Exception {
		this.setLayout(new BorderLayout());
		this.add(getMainPanel(), BorderLayout.CENTER);
		
        // All three flags start false, and the setters only act on a change, so only the main
        // message panel is added here.
        setShowMainMessage(true);
        setShowProgress(false);
        setShowSmallMessage(false);
		
	}
	
	//-- convenience panel --//
	private JPanel getMainPanel() {
		// The layout is set only when the panel is first created. The call inside this block sees
		// the now non-null field and does not recurse again.
		if (_mainPanel == null) {
			_mainPanel = new JPanel();
			getMainPanel().setLayout(new GridBagLayout());
		}
		return _mainPanel;
	}
	
    public boolean isOnTopToggleShowing() {
        boolean retBool = false;
        
        if (_onTopToggle != null) {
            retBool = _onTopToggle.isVisible();
        }
        
        return retBool;
    }
    
    public JToggleButton getOnTopToggleButton() {
        if (_onTopToggle == null) {
        	ImageIcon iOff = ResourceHelper.getIcon("uk/org/minerio/swing/redpushpin2.png");
            _onTopToggle = new JToggleButton(iOff);
        	ImageIcon iOn = ResourceHelper.getIcon("uk/org/minerio/swing/redpushpin1.png");
            _onTopToggle.setSelectedIcon(iOn);
            // The toggle is created and placed in column 3 on the first call. Calling this getter
            // is what adds it to the bar.
            getMainPanel().add(_onTopToggle, new GridBagConstraints(3,0,1,1,0,0,
            		GridBagConstraints.WEST, 
					GridBagConstraints.NONE, new Insets(0,0,0,0),0,0));
        }
    
        return _onTopToggle;
    }

    public boolean isOnTopToggleOn() {
        boolean retBool = false;
        
        // Checking visibility first means this method never creates the toggle when it does not
        // exist yet.
        if (isOnTopToggleShowing() == true) {
            retBool = getOnTopToggleButton().isSelected();
        }
        
        return retBool;
    }
    
	public void setShowMainMessage(boolean sm) {
		if (_showMainMessage != sm) {
			_showMainMessage = sm;
			
			if (_showMainMessage == true) {
				// Clearing the text here also saves the previous text as the revert text.
				setMainMessage("");
				getMainMessagePanel().add(getMainMessage(), BorderLayout.CENTER);
				getMainPanel().add(getMainMessagePanel(), new GridBagConstraints(0,0,1,1,.6,0,
									GridBagConstraints.WEST, 
									GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));
			}
			else {
				getMainPanel().remove(getMainMessagePanel());
			}		
			
		}
	}
	
	private JPanel getMainMessagePanel() {
		if (_mainMessagePanel == null) {
			_mainMessagePanel = new JPanel(new BorderLayout());
			_mainMessagePanel.setBorder(BorderFactory.createEtchedBorder(Color.white, new Color(165,163,151)));

			// This fixed single-space label on the west side sets the message text in from the
			// border.
			_mainMessagePanel.add(new JLabel(" "), BorderLayout.WEST);
		}
		
		return _mainMessagePanel;
	}

	private JPanel getProgressPanel() {
		if (_progressPanel == null) {
			_progressPanel = new JPanel(new BorderLayout());
			_progressPanel.setBorder(BorderFactory.createEtchedBorder(Color.white, new Color(165,163,151)));
		}
		
		return _progressPanel;
	}
	
	private JProgressBar getProgressBar() {
		if (_statusProgressBar == null) {
			_statusProgressBar = new JProgressBar();
		}
		
		return _statusProgressBar;
	}
	
	public void setParentWindow(Window parent) {
	    if (_parent != null) {
	    }
	    
		_parent = parent;
		
		if (_parent != null) {
		}
	}
	
	public Window getParentWindow() {
		return _parent;
	}
	
	public void setProgressStringPainted(boolean b) {
		getProgressBar().setStringPainted(b);
	}
	
	
	/* =========================================================================
	 * METHOD: setShowProgress
	 * DESC:	make progress bar visible with the given range
	 * =======================================================================*/
	public void setShowProgress(int minVal, int maxVal) {
		// The bar is shown before the range is set. The range setters go straight to the
		// JProgressBar, so minVal and maxVal follow its rules for keeping value inside the range.
		setShowProgress(true);
		getProgressBar().setMinimum(minVal);
		getProgressBar().setMaximum(maxVal);
	}
	
	public void setShowIndeterminateProgress() {
		setShowProgress(true);
		// Indeterminate mode is only switched on here. Hiding the bar does not switch it off.
		getProgressBar().setIndeterminate(true);
	}
	
	public void setShowProgress(boolean sp) {
		// Repeated calls with the same value do nothing, so the panel is never added twice.
		if (_showProgress != sp) {
			_showProgress = sp;
			
			if (_showProgress == true) {
				// GridBag column 1 takes 0.4 of the extra width, next to the main message in
				// column 0 at 0.6. The small message is in column 2 and the pin toggle is in
				// column 3.
				getMainPanel().add(getProgressPanel(), new GridBagConstraints(1,0,1,1,.4,0,
						GridBagConstraints.WEST, 
						GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));

				getProgressBar().setPreferredSize(new Dimension(100, 16));
				getProgressPanel().add(getProgressBar(), BorderLayout.CENTER);
			}
			else {
				getMainPanel().remove(getProgressPanel());
			}
			
			getMainPanel().validate();
		}
	}
	
	
	/* =========================================================================
	 * METHOD: getSmallPanel
	 * DESC:	get the panel holding the small message label
	 * =======================================================================*/
	private JPanel getSmallPanel() {
		if (_smallPanel == null) {
			_smallPanel = new JPanel(new BorderLayout());
			_smallPanel.setBorder(BorderFactory.createEtchedBorder(Color.white, new Color(165,163,151)));
		}
		
		return _smallPanel;
	}
	
	/**
	 * A single non-repeating timer is created on the first call and reused after that. Each call
	 * stops it, and a positive delay starts one fresh countdown. Expiry calls actionPerformed,
	 * which reverts the main message.
	 */
	private void setTimer(int delay) {
		if (_timer == null) {
			_timer = new Timer(delay, this);
			_timer.setRepeats(false);
		}
		
		_timer.stop();
		
		if (delay > 0) {
			_timer.setInitialDelay(delay);
			_timer.restart();
		}
	}
	
	/* =========================================================================
	 * METHOD: setShowSmallMessage
	 * DESC:	show or hide the small message label
	 * =======================================================================*/
	public void setShowSmallMessage(boolean sm) {
		if (_showSmallMessage != sm) {
			_showSmallMessage = sm;
			
			if (_showSmallMessage == true) {
				getSmallPanel().add(getSmallMessage(), BorderLayout.CENTER);
				// This uses _mainPanel directly, which relies on jbInit having already created it
				// through getMainPanel().
				_mainPanel.add(getSmallPanel(), new GridBagConstraints(2,0,1,1,0,0,
						GridBagConstraints.WEST, 
						GridBagConstraints.NONE, new Insets(0,0,0,0),0,0));
			}
			else {
				getMainPanel().remove(getSmallPanel());
			}
		}
	}
	
	public boolean showProgress() {
		return _showProgress;
	}
	
	public void updateProgressValue(int val) {
		getProgressBar().setValue(val);
	}
	
	
	/* =========================================================================
	 * METHOD: getMainMessage
	 * DESC:	get the main message label
	 * RETURN:	JLabel
	 * =======================================================================*/
	public JLabel getMainMessage() {
		if (_mainMessage == null) {
			_mainMessage = new JLabel();
		}
		
		return _mainMessage;
	}
	
	private void setRevertMessage() {
	    _revertMessage = getMainMessage().getText();
	}
	
	private void setRevertMessage(String rm) {
 	    // A null revert text is stored as a single space instead.
 	    if (rm == null) { rm = new String(" "); }
	    _revertMessage = rm;
	}
	
	private String getRevertMessage() {
	    return _revertMessage;
	}

	/* =========================================================================
	 * METHOD: setMainMessage
	 * DESC:	set main message, note that this is only shown if 
	 * 			setShowMainMessage(true) has previously been called.
	 * PARMS:	message = String, main message
	 * RETURN:	void
	 * =======================================================================*/
	public void setMainMessageAndClear(String message, int delay) {
		// The order matters here. setMainMessage stores the old text as the revert text, and the
		// line after it overwrites that with "", so the timer clears the message instead of
		// restoring the old one.
		setMainMessage(message, delay);
		setRevertMessage("");
	}
	
	/**
	 * If delay is above 0, the message reverts after that many milliseconds. If delay is 0 or
	 * less, the message stays until it is replaced.
	 */
	public void setMainMessage(String message, int delay) {
		setMainMessage(message);
		
		setTimer(delay);
	}
	
	public void setMainMessage(String message) {
		// Stopping any pending timer first keeps an earlier delayed revert from overwriting the
		// text set here. Setting the timer to 0 only stops it and never restarts it.
		setTimer(0); //make sure that if the timer was set for a previous expiry,
					//it won't go and clear the message that we're trying to set here!
	    
	    setRevertMessage();
	    
 	    // A null message is shown as a single space.
 	    if (message == null) { message = new String(" "); }
	    
		getMainMessage().setText(message);
	}
	
	public void revertMessage() {
	    getMainMessage().setText(getRevertMessage());
	}
	
	
	/* =========================================================================
	 * METHOD: getSmallMessage
	 * DESC:	get the small message label
	 * RETURN:	JLabel
	 * =======================================================================*/
	private JLabel getSmallMessage() {
		if (_smallMessage == null) {
			_smallMessage = new JLabel();
		}
		
		return _smallMessage;
	}
	
	
	/* =========================================================================
	 * METHOD: getHintMap
	 * DESC:	Lazy instantiation of getHintMap
	 * =======================================================================*/
	private Map getHintMap() {
	    // The map uses weak keys, so registering a hint does not keep a removed component alive.
	    if (_hintMap == null) {
	        _hintMap = new WeakHashMap();
	    }
	    
	    return _hintMap;
	}
	
	
	/* =========================================================================
	 * METHOD: addHintFor
	 * DESC:	Add a hint for the specified component.
	 * PARMS:	comp = The component to add the hint for. 
	 *			 		It is NOT added as a mouse listener for the 
	 *					displaying the hint. Please call enableHints on any
	 *					components you call addHintFor on.
	 *			hintText = The hint text to be used for the specified comp
	 * =======================================================================*/
	public void addHintFor(Component comp, String hintText) {
	    // Putting a hint for the same component again replaces the old one. The component still
	    // needs enableHints before the hint is shown.
	    this.getHintMap().put(comp, hintText);
	}
	
	
	/* =========================================================================
	 * METHOD: enableHints
	 * DESC:	Enables hints for the component specified and for all of its 
	 *			children components also (for those components that it can 
	 *			get their children).
	 * PARMS:	comp = The component you wish to enable hints for. Its children
	 *					components will also be enabled. 
	 * =======================================================================*/
	public void enableHints(Component comp) {
	    // Every component in the tree gets this object as a mouse listener, including menu
	    // sub-elements that getComponents() does not return.
	    comp.addMouseListener(this);
	    
	    if (comp instanceof Container) {
	        Component[] components = ((Container) comp).getComponents();

	        for (int i = 0; i < components.length; i++) {
	            enableHints(components[i]);
	        }
	    }
	    
	    if (comp instanceof MenuElement) {
	    	MenuElement[] elements = ((MenuElement) comp).getSubElements();
	    	
	        for (int i = 0; i < elements.length; i++) {
	            enableHints(elements[i].getComponent());
	        }
	    }
	}

	
	/* =========================================================================
	 * METHOD: getHintFor
	 * DESC:	Returns the hint message for the specified component, or for
	 *			the component a label is for, or for the table of a table
	 *			header.
	 * RETURN:	The hint message found, or null if there is none.
	 * =======================================================================*/
	private String getHintFor(Component comp) {
	    // A JLabel with no hint of its own uses the hint of the component it labels. A
	    // JTableHeader uses the hint of its table.
	    String hint = (String) getHintMap().get(comp);
	    
	    if (hint == null) {
	        if (comp instanceof JLabel) {
                hint = (String) getHintMap().get(((JLabel) comp).getLabelFor());
	        }
	        else if (comp instanceof JTableHeader) {
	            hint = (String) getHintMap().get(((JTableHeader) comp).getTable());
	        }
	    }
	    
	    return hint;
	}

	  // Shows the hint of the entered component or of its closest parent that has one
	  public void mouseEntered(MouseEvent e)
	  {
		  Component comp = (Component)e.getSource();

		  String hint;
		  
		  // This checks the source first and then each ancestor, so a hint on a container also
		  // covers its children. The loop stops at the first hint or when there are no more
		  // parents.
		  do {
			  hint = getHintFor(comp);
			  comp = comp.getParent();
		  }
		  while ((hint == null) && (comp != null));

		  // Because setMainMessage runs here, the text shown before entering becomes the revert
		  // text, and mouseExited brings it back.
		  if (hint != null) {
			  setMainMessage(hint);
			  _hintShowing = true;
		  }
	  }

	  public void mouseExited(MouseEvent e)
	  {
		  if (_hintShowing) {
			  _hintShowing = false;
			  revertMessage();
		  }
 		}

	  public void mouseClicked(MouseEvent e) {}

	  public void mousePressed(MouseEvent e) {}

	  public void mouseReleased(MouseEvent e) {}

	  /**
	   * This is only reached when the timer fires, because this object is registered only as the
	   * timer's listener.
	   */
	  public void actionPerformed(ActionEvent e) {
		  revertMessage();
		  
  	}

}
