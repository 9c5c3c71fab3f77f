/*
 * Builds a one-row status bar: a GridBagLayout panel whose columns hold a main message label, a
 * progress bar, a small message label and, in column 3, a pin toggle or custom buttons. Each show
 * flag adds or removes its etched panel only when the value changes, and panels and labels are
 * created on first use. Setting the main message saves the text it replaces, which a one-shot
 * Swing timer, a mouse exit or revertMessage restores. Components passed to enableHints show a
 * hint from the hint map while the mouse is over them.
 */
package uk.org.minerio.swing.common;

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
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.MenuElement;
import javax.swing.Timer;
import javax.swing.table.JTableHeader;

import uk.org.minerio.swing.EDT;
import uk.org.minerio.util.ResourceHelper;

/**
 * A small Class for providing Status Bar like functionality.
 */
public final class JStatusBar extends JPanel implements MouseListener, ActionListener {

	/**
	 * Grid columns on row 0: 0 holds the main message, 1 the progress bar, 2 the small message and
	 * 3 the buttons.
	 */
	public final JPanel mainPanel = new JPanel( new GridBagLayout() );
	private JPanel _mainMessagePanel;
	private JPanel _progressPanel;
	private JPanel _smallPanel;
	private JLabel _mainMessage;
	/**
	 * Callers reach the progress bar through get() on this wrapper rather than holding the bar
	 * directly.
	 */
	private EDT<JProgressBar> _statusProgressBar;
	private JLabel _smallMessage;
	
	/**
	 * All three flags start false, so the constructor's setShowMainMessage(true) really adds the
	 * panel.
	 */
	private boolean _showMainMessage;
	private boolean _showProgress;
	private boolean _showSmallMessage;
	

	/**
	 * Keys are held weakly, so an entry does not keep its component alive.
	 */
	private Map<Component,String> _hintMap;
	
	/**
	 * Text put back by revertMessage; it starts as a single space.
	 */
	private String _revertMessage = " ";
	
	private Window _parent;
	private JToggleButton _onTopToggle;
	private Timer _timer;
	
	private boolean showOnTopToggleButton = true; 
	
	/**
	 * Shared instance, built when the class is loaded.
	 */
	public static final JStatusBar mainStatusBar = new JStatusBar();
	
	/**
	 * Builds a new Status Bar...
	 */
	public JStatusBar() {
		this.jbInit();
	}
	
	private void jbInit() {
		this.setLayout( new BorderLayout() );
		
		
		//this is the container for the components...
		this.add( this.mainPanel, BorderLayout.CENTER );
		
		//which panels are shown by default
		this.setShowMainMessage( true );
		// The flags already default to false, so these two calls change nothing and only make the
		// default layout explicit.
		this.setShowProgress( false );
		this.setShowSmallMessage( false );


			
	}
	
	
	public JToggleButton getOnTopToggleButton() {
		// The toggle is made once. It goes into column 3 only if removeOnTopToggleButton had not
		// been called before this first call, so a later call never adds it again.
		if(this._onTopToggle == null) {
			ImageIcon iOff = ResourceHelper.getIcon("uk/org/minerio/swing/redpushpin2.png");
			this._onTopToggle = new JToggleButton( iOff );

			ImageIcon iOn = ResourceHelper.getIcon("uk/org/minerio/swing/redpushpin1.png");
			this._onTopToggle.setSelectedIcon( iOn );
			
			if(this.showOnTopToggleButton) {
				//add it to the main panel...
				this.mainPanel.add( 
						this._onTopToggle, 
						new GridBagConstraints( 
								3, 0, 
								1, 1, 
								0.0, 0.0, 
								GridBagConstraints.WEST, GridBagConstraints.NONE, 
								new Insets(0, 0, 0, 0), 
								0, 0) );
			}
		}
		return this._onTopToggle;
	}
	
	/**
	 * removes the extra Toggle button to switch on top off.
	 */
	public void removeOnTopToggleButton() {
		// Setting the flag first means a first getOnTopToggleButton call made after this builds
		// the button but does not add it.
		this.showOnTopToggleButton = false;
		if(this._onTopToggle != null) {
			this.mainPanel.remove( this._onTopToggle );
		}
	}
	
	
	/**
	 * add a custom button to the status bar
	 */
	public void addCustomButton( JButton button ) {
		// Uses the same cell, column 3 row 0, as the on-top toggle.
		this.mainPanel.add( 
			button, 
			new GridBagConstraints( 
					3, 0, 
					1, 1, 
					0.0, 0.0, 
					GridBagConstraints.WEST, GridBagConstraints.NONE, 
					new Insets(0, 0, 0, 0), 
					0, 0) );

	}
	
	
	//### Main Panel...
	public void setShowMainMessage(boolean showMainMessage) {
		// Acts only on a change, so repeated calls with the same value do nothing.
		if(this._showMainMessage != showMainMessage) {
			this._showMainMessage = showMainMessage;
			if(this._showMainMessage) {
				//add...
				this.setMainMessage("");
				this.getMainMessagePanel().add( BorderLayout.CENTER, this.getMainMessage() );
				
				// Weight 0.6 against the progress panel's 0.4 shares spare width 60/40; the small
				// panel's weight of 0 keeps its preferred width.
				this.mainPanel.add( 
						this.getMainMessagePanel(), 
						new GridBagConstraints( 
								0, 0, 
								1, 1, 
								0.6, 0.0, 
								GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
								new Insets(0, 0, 0, 0), 
								0, 0) );
			} else {
				//remove it...
				this.mainPanel.remove( this.getMainMessagePanel() );
			}
		}
	}
	

	JPanel getMainMessagePanel() {
		if(this._mainMessagePanel == null) {
			this._mainMessagePanel = new JPanel( new BorderLayout() );
			this._mainMessagePanel.setBorder( BorderFactory.createEtchedBorder( Color.white, new Color( 165, 163, 151 ) ) );
			// A one-space label on the west side pads the message away from the border.
			this._mainMessagePanel.add( BorderLayout.WEST, new JLabel(" ") );
		}
		return this._mainMessagePanel;
	}

	//### ProgressBar Panel
	private JPanel getProgressPanel() {
		if(this._progressPanel == null) {
			this._progressPanel = new JPanel( new BorderLayout() );
			this._progressPanel.setBorder( BorderFactory.createEtchedBorder( Color.white, new Color( 165, 163, 151 ) ) );
		}
		return this._progressPanel;
	}
	
	/**
	 * Grabs the progress bar. we do this to ensure that all access to it is done via the EDT
	 */
	private EDT<JProgressBar> getProgressBar() {
		if(this._statusProgressBar == null) {
			this._statusProgressBar = EDT.create( new JProgressBar() );
		}
		return this._statusProgressBar;
	}
	
	
	//### popup
	public void setParentWindow(Window parent) {
		if(this._parent != null ) {
		}
		this._parent = parent;
		if(this._parent != null ) {
		}
			
	}
	
	public void setProgressStringPainted(boolean painted) {
		this.getProgressBar().get().setStringPainted( painted );
	}


	
	
	/**
	 * Shows the bar, then sets its range; for example (0, 100) followed by updateProgressValue(50)
	 * shows it half full.
	 */
	public void setShowProgress(int minVal, int maxVal) {
		this.setShowProgress( true );
		this.getProgressBar().get().setMinimum( minVal );
		this.getProgressBar().get().setMaximum( maxVal );
	}


	public void setShowIndeterminateProgress() {
		setIndeterminateProgress(true);
	}
	
	
	public void setHideIndeterminateProgress() {
		setIndeterminateProgress(false);
	}


	/**
	 * Both callers show the bar, so hiding indeterminate mode leaves a visible determinate bar.
	 */
	private void setIndeterminateProgress(boolean indeterminate) {
		
		this.setShowProgress( true );
		this.getProgressBar().get().setIndeterminate( indeterminate );
	}
	
	
	public void setShowProgress(boolean showProgress) {
		if(this._showProgress != showProgress) {
			this._showProgress = showProgress; 
			if(this._showProgress) {
				this.mainPanel.add( 
						this.getProgressPanel(), 
						new GridBagConstraints( 
								1, 0, 
								1, 1, 
								0.4, 0.0, 
								GridBagConstraints.WEST, GridBagConstraints.BOTH, 
								new Insets(0, 0, 0, 0), 
								0, 0) );
				// Size and parent are set again each time the bar is shown, since hiding removes
				// only the outer panel.
				this.getProgressBar().get().setPreferredSize( new Dimension( 100, 14 ) );
				this.getProgressPanel().add( BorderLayout.CENTER, this.getProgressBar().get() );
			} else {
				this.mainPanel.remove( this.getProgressPanel() );
			}
			// Only this toggle revalidates the panel; the message toggles do not.
			this.mainPanel.validate();
		}
	}
	

	
	//### Small Panel
	private JPanel getSmallPanel() {
		if(this._smallPanel == null) {
			this._smallPanel = new JPanel( new BorderLayout() );
			this._smallPanel.setBorder( BorderFactory.createEtchedBorder( Color.white, new Color( 165, 163, 151 ) ) );
		}
		return this._smallPanel;
	}

	/**
	 * The timer is created once, with this status bar as its listener and firing a single time;
	 * later calls only stop it and restart it with the new delay.
	 */
	private void setTimer(int delay) {
		if(this._timer == null) {
			this._timer = new Timer(delay, this);
			this._timer.setRepeats( false );
		}
		this._timer.stop();
		// A delay of zero or less just cancels a pending revert. For example,
		// setMainMessage("Saved", 3000) reverts 3 seconds later through actionPerformed.
		if(delay > 0) {
			this._timer.setInitialDelay( delay );
			this._timer.restart();
		}
	}
	
	
	public void setShowSmallMessage(boolean showSmallMessage) {
		if(this._showSmallMessage != showSmallMessage) {
			this._showSmallMessage = showSmallMessage;
			if(this._showSmallMessage) {
				this.getSmallPanel().add( BorderLayout.CENTER, this.getSmallMessage() );
				this.mainPanel.add( 
						this.getSmallPanel(), 
						new GridBagConstraints( 
								2, 0, 
								1, 1, 
								0.0, 0.0, 
								GridBagConstraints.WEST, GridBagConstraints.NONE, 
								new Insets(0, 0, 0, 0), 
								0, 0) );
			} else {
				//remove...
				this.mainPanel.remove( this.getSmallPanel() );
			}
		}
	}
	
	
	
	
	public void updateProgressValue( int val ) {
		this.getProgressBar().get().setValue( val );
	}
	
	public JLabel getMainMessage() {
		if(this._mainMessage == null) {
			this._mainMessage = new JLabel();
		}
		return this._mainMessage;
	}
	
	
	private void setRevertMessage() {
		// Captures the label's current text before it is overwritten.
		this._revertMessage = this.getMainMessage().getText();
	}
	
	private void setRevertMessage(String message) {
		if(message == null) {
			message = " ";
		}
		this._revertMessage = message;
	}
	

	public void setMainMessageAndClear(String message, int delay) {
		this.setMainMessage( message, delay );
		// Runs after the message is set, so when the timer fires the label is emptied rather than
		// restored to the earlier text.
		this.setRevertMessage( "" );
	}
	
	
	public void setMainMessage(String message, int delay) {
		this.setMainMessage( message );
		this.setTimer( delay );
	}
	
	
	public void setMainMessage(String message) {
		// Stops any earlier delayed revert so it cannot overwrite this new message.
		this.setTimer( 0 );
		this.setRevertMessage();
		// A null message is shown as a single space.
		if(message == null) {
			message = " ";
		}
		this.getMainMessage().setText( message );
	}

	public void revertMessage() {
		this.getMainMessage().setText( this._revertMessage );
	}
	
	
	
	//### SmallMessage...
	private JLabel getSmallMessage() {
		if(this._smallMessage == null) {
			this._smallMessage = new JLabel();
		}
		return this._smallMessage;
	}
	
	private Map<Component,String> getHintMap() {
		if(this._hintMap == null) {
			this._hintMap = new WeakHashMap<Component,String>();
		}
		return this._hintMap;
	}
		
	/**
	 * Adds this as a mouse listener to the component, then recurses into container children and
	 * menu sub-elements. Calling it twice on the same tree registers the listener twice.
	 */
	public void enableHints(Component comp) {
		comp.addMouseListener( this );
		if(comp instanceof Container) {
			Component[] components = ((Container)comp).getComponents();
			for (Component component : components) {
				this.enableHints( component );
			}
		}
		if(comp instanceof MenuElement) {
			MenuElement[] elements = ((MenuElement)comp).getSubElements();
			for (int i = 0; i < elements.length ; i++) {
				this.enableHints( elements[ i ].getComponent() );
			}
		}
	}

	/**
	 * search the hintmap for a hint for this comp...
	 */
	private String getHintFor(Component comp) {
		// Lookup order: the component itself, then for a label the component it labels, and for a
		// table header its table.
		String hint = this.getHintMap().get( comp );
		if(hint == null) {
			if(comp instanceof JLabel) {
				hint = this.getHintMap().get(((JLabel)comp).getLabelFor() );
			} else if(comp instanceof JTableHeader) {
				hint = this.getHintMap().get(((JTableHeader)comp).getTable() );
			}
		}
		return hint;
	}
	
	public void mouseEntered(MouseEvent e) {
		Component comp = (Component)e.getSource();
		String hint = null;
		// Walks up the parent chain until a hint is found, so a button inside a panel that has a
		// hint shows the panel's hint.
		do {
			hint = this.getHintFor( comp );
			comp = comp.getParent();
		} while((hint == null) && (comp != null) );
		
		// With no hint the message stays, but mouseExited still restores the saved text.
		if(hint != null) {
			this.setMainMessage( hint );
		}
	}
	
	public void mouseExited(MouseEvent e) {
		this.revertMessage();
	}
	
	public void mouseClicked(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}

	
	/**
	 * Called by the revert timer, which is this class's only ActionListener registration.
	 */
	public void actionPerformed(ActionEvent e) {
		this.revertMessage();
	}
	/**
	 * Grabs the main Status bar..
	 */
	public static JStatusBar getMainSystemStatusBar() {
		return mainStatusBar;
	}
	
}
