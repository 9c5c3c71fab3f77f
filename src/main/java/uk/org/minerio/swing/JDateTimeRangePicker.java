/*
 * A Swing panel for choosing a start and end date-time with two drop-down choosers, keeping the
 * end at least minRange milliseconds after the start. The constructor creates both choosers and
 * then builds the layout in jbInit. One shared change listener moves the other chooser when the
 * gap becomes too small, then fires a "date" property change. getDialog places the panel in a
 * JDialog, shows OK and Cancel buttons, and records which one closed it in buttonState. Cancel
 * restores the values last given to the setters. An undecorated dialog can be dragged with the
 * mouse.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class JDateTimeRangePicker extends JPanel{
	/**
	 * Set of strings to get language specific versions
	 * from the resource bundle 
	 */
	private static final ResourceBundle resources = ResourceBundle.getBundle("uk.org.minerio.swing.JDateTimeRangePicker");
	/**
	 * Values returned by getSelectedButton; NOT_SELECTED stays in force until OK or Cancel is
	 * pressed on a dialog.
	 */
	public static final int NOT_SELECTED = 0;
	public static final int OK = 1;
	public static final int CANCEL = 2;
	
	/**
	 * Alignment codes for setAlignment; any value other than HORIZONTAL gives the stacked two-row
	 * grid.
	 */
	public static final int HORIZONTAL = 1;
	public static final int VERTICAL = 2;
	
	private static final Logger log = Logger.getLogger(JDateTimeRangePicker.class);
	
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel centerCenterPanel = new JPanel();
	JPanel endDatePanel = new JPanel();
	JPanel startDatePanel = new JPanel();
	Border etchedRaisedborder = BorderFactory.createEtchedBorder(EtchedBorder.RAISED, Color.white, new Color(165, 163, 151));
	Border etchedLoweredBorder = BorderFactory.createEtchedBorder(Color.white, new Color(165, 163, 151));
	TitledBorder mainTitleBorder;
	TitledBorder startDateBorder;
	TitledBorder endDateBorder;
	/**
	 * jbInit replaces this through setAlignment, so the initial 2x1 grid is never shown.
	 */
	GridLayout gridLayout1 = new GridLayout(2, 1);
	FlowLayout flowLayout1 = new FlowLayout();
	final JDateChooserDropDown startDate;
	final JDateChooserDropDown endDate;
	BorderLayout borderLayout2 = new BorderLayout();
	BorderLayout borderLayout3 = new BorderLayout();
	/**
	 * -1 matches neither alignment code, so the first setAlignment call always rebuilds the grid.
	 */
	int alignment = -1;
	/**
	 * Smallest allowed gap between start and end, in milliseconds; the default of 1000 is one
	 * second.
	 */
	long minRange = 1000;
	private JDialog jDialog = null;
	JPanel centerPanel = new JPanel();
	BorderLayout borderLayout4 = new BorderLayout();
	JPanel southCenterPanel = new JPanel();
	JButton okButton = new JButton();
	JButton cancelButton = new JButton();
	JPanel southButtonPanel = new JPanel();
	BorderLayout borderLayout6 = new BorderLayout();
	
	/**
	 * Set by getDialog; only then are the buttons shown and do OK and Cancel change buttonState
	 * and hide the dialog.
	 */
	private boolean onDialog = false;
	
	/**
	 * The values last passed to the setters, which Cancel puts back into the choosers.
	 */
	long originalStartDate = 0L;
	long originalEndDate = 0L;
	
	private int buttonState = 0;
	
	private static final String CANCEL_TEXT = resources.getString("Cancel");
	private static final String OK_TEXT = resources.getString("OK");
	private static final String PLEASE_SELECT = resources.getString("PleaseSelect");
	private static final String START_DATE = resources.getString("Start_Date");
	private static final String END_DATE = resources.getString("End_Date");
	private static final String START_DATE_EQUALS = resources.getString("Start_Date_Equals");
	private static final String END_DATE_EQUALS = resources.getString("End_Date_Equals");
	
	/**
	 * Both choosers must exist before jbInit, which attaches listeners to them; any exception from
	 * jbInit is only logged at debug level, so the panel may be left partly built.
	 */
	public JDateTimeRangePicker(JViewer viewer){
		startDate = new JDateChooserDropDown(viewer);
		endDate = new JDateChooserDropDown(viewer);
		try {
			jbInit();
		}
		catch (Exception ex) {
			log.debug(ex.getMessage());
		}
	}
	
	/**
	 * endRequired is not read; this behaves exactly as the one-argument constructor.
	 */
	public JDateTimeRangePicker(JViewer viewer, boolean endRequired){
		this(viewer);
	}
	
	private void jbInit() throws Exception{
		this.setLayout(borderLayout1);
		// One listener serves both choosers and tells them apart by the event source.
		MyChangeListener changeListener = new MyChangeListener();
		startDate.addChangeListener(changeListener);
		endDate.addChangeListener(changeListener);
		this.setAlignment(HORIZONTAL);
		startDatePanel.setLayout(borderLayout3);
		endDatePanel.setLayout(borderLayout2);
		centerPanel.setLayout(borderLayout4);
		southButtonPanel.setLayout(flowLayout1);
		southCenterPanel.setLayout(borderLayout6);
		centerCenterPanel.add(startDatePanel);
		startDatePanel.add(startDate.component, BorderLayout.CENTER);
		centerCenterPanel.add(endDatePanel);
		endDatePanel.add(endDate.component, BorderLayout.CENTER);
		
		this.setMainTitle(PLEASE_SELECT);
		this.setStartDateTitle(START_DATE);
		this.setEndDateTitle(END_DATE);
		
		
		centerPanel.add(centerCenterPanel,BorderLayout.CENTER);
		this.add(centerPanel, BorderLayout.CENTER);
		
		centerPanel.add(southCenterPanel, BorderLayout.SOUTH);
		southCenterPanel.add(southButtonPanel, java.awt.BorderLayout.EAST);
		
		// onDialog is still false here, so this only configures the buttons and does not add them.
		initButtons(true);
	}
	
	/**
	 * Only the two choosers are enabled or disabled; the buttons and the panel itself are left as
	 * they are.
	 */
	public void setEnabled(boolean enable){
		startDate.setEnabled(enable);
		endDate.setEnabled(enable);
	}
	
	/**
	 * A null or empty title removes the border instead of showing an empty caption.
	 */
	public void setMainTitle(String title){
		if (title != null && !title.equals("")){
				mainTitleBorder = new TitledBorder(etchedRaisedborder, title);
				centerPanel.setBorder(mainTitleBorder);
		}
		else{
			centerPanel.setBorder(null);
		}
		centerPanel.repaint();
	}
	
	public void setStartDateTitle(String title){
		if (title != null && !title.equals("")){
			startDateBorder = new TitledBorder(etchedLoweredBorder, title);
			startDatePanel.setBorder(startDateBorder);
		}
		else{
			startDatePanel.setBorder(null);
		}
		startDatePanel.repaint();
	}
	
	public void setEndDateTitle(String title){
		if(title != null && !title.equals("")){
			endDateBorder = new TitledBorder(etchedLoweredBorder, title);
			endDatePanel.setBorder(endDateBorder);
		}
		else{
			endDatePanel.setBorder(null);
		}
		endDatePanel.repaint();
	}
	
	public void setAlignment(int newAlignment){
		if (newAlignment != alignment){
			if (newAlignment == HORIZONTAL){
				gridLayout1 = new GridLayout(1, 2);
			}
			else{
				gridLayout1 = new GridLayout(2, 1);
			}
			centerCenterPanel.setLayout(gridLayout1);
			centerCenterPanel.revalidate();
			centerCenterPanel.repaint();
		}
	}
	
	public long getStartDateInMillis(){
		return startDate.getSelectedTime();
	}
	
	public void setStartDateInMillis(long sd){
		originalStartDate = sd;
		startDate.updateDisplayedTime(sd, startDate.getTimeZone());
	}
	
	public long getEndDateInMillis(){
		return endDate.getSelectedTime();
	}
	
	public void setEndDateInMillis(long ed){
		originalEndDate = ed;
		endDate.updateDisplayedTime(ed, endDate.getTimeZone());
	}
	
	public void setMinRange(long millis){
		minRange = millis;
	}
	
	public long getMinRange(){
		return minRange;
	}
	
	public int getSelectedButton(){
		return buttonState;
	}
	
	/**
	 * Each call makes a new JDialog and resets buttonState. For a modal dialog, the caller reads
	 * getSelectedButton after setVisible(true) returns.
	 */
	public JDialog getDialog(JFrame parent, String title, boolean modal, boolean undecorated){
		jDialog = new JDialog(parent, title, modal);
		jDialog.setUndecorated(undecorated);
		onDialog = true;
		buttonState = NOT_SELECTED;
		this.initButtons(false);
		// Without a title bar the title moves into the panel border, and the drag adapter lets the
		// window be moved by any point of it.
		if(undecorated){
			DragWindowAdapter dwa = new DragWindowAdapter(jDialog);
			jDialog.addMouseListener(dwa);
			jDialog.addMouseMotionListener(dwa);
			// set up alternative title
			setMainTitle(title);
		}
		jDialog.getContentPane().add(this);
		return jDialog;
	}
	
	/**
	 * The original values are restored even when the panel is not on a dialog.
	 */
	private void onCancel(ActionEvent evt){
		this.setStartDateInMillis(originalStartDate);
		this.setEndDateInMillis(originalEndDate);
		if(onDialog){
			buttonState = this.CANCEL;
			jDialog.setVisible(false);
		}
		
	}
	
	private void onOkClicked(ActionEvent evt){
		if(onDialog){
			buttonState = this.OK;
			jDialog.setVisible(false);
		}
	}
	
	/**
	 * The first call sizes the buttons and wires their listeners. Later calls remove both buttons
	 * before adding them again, so repeated getDialog calls do not add duplicates. OK is added
	 * before Cancel.
	 */
	private void initButtons(boolean firstTime){
		if(firstTime){
			Dimension buttonSize = new Dimension(72,20);
			Dimension buttonSize2 = new Dimension(54,16);
			cancelButton.setText(CANCEL_TEXT);
			cancelButton.setMargin(new Insets(2, 2, 2, 2));
			cancelButton.setMaximumSize(buttonSize);
			cancelButton.setMinimumSize(buttonSize);
			cancelButton.setPreferredSize(buttonSize);
			cancelButton.setDefaultCapable(true);
			cancelButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					onCancel(evt);
				}
			});
			
			okButton.setText(OK_TEXT);
			okButton.setMargin(new Insets(2, 2, 2, 2));
			okButton.setMaximumSize(buttonSize);
			okButton.setMinimumSize(buttonSize);
			okButton.setPreferredSize(buttonSize);
			okButton.setDefaultCapable(true);
			okButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					onOkClicked(evt);
				}
			});
		}
		else{
			southButtonPanel.remove(cancelButton);
			southButtonPanel.remove(okButton);
		}
		if(onDialog){
			southButtonPanel.add(okButton);
			southButtonPanel.add(cancelButton);
		}
	}
	
	private class MyChangeListener implements ChangeListener{
		public void stateChanged(ChangeEvent e){
			boolean startDateChange = false;
			// Only an event from the start chooser's displayedDialog counts as a start change; any
			// other source is handled as an end change.
			if(e.getSource() == startDate.displayedDialog){
				startDateChange = true;
			}
			
			// Times that are zero or negative are treated as unset (0).
			long start = 0L;
			if(getStartDateInMillis() > 0L){
				start = getStartDateInMillis();
			}
			long end = 0L;
			if(getEndDateInMillis() > 0L){
				end = getEndDateInMillis();
			}
			// With both values non-negative, this runs when at least one time is set.
			if((end != 0L && start != 0L) || start+end > 0L){
				// Example with minRange 1000: the start changes to 5000 while the end is 5500, so
				// the end is pushed to 6000. If instead the end changes to 5500 while the start is
				// 5000, the else branch pulls the start back to 4500.
				if(start+minRange > end && startDateChange){
					if(start != 0L){
						end = start+minRange;
						endDate.updateDisplayedTime(end, endDate.getTimeZone());
					}
				}
				else if(end-minRange < start && end != 0L){
					start = end-minRange;
					startDate.updateDisplayedTime(start, startDate.getTimeZone());
				}
			}
			// No event fires when start equals or passes end. The old value carries the start and
			// the new value carries the end.
			if (start < end) {
				firePropertyChange("date", start, end);
			}
		}
	}
	 
	 /**
	  * Moves the dialog by the distance the pointer travels between the press and each drag event.
	  */
	 private class DragWindowAdapter extends MouseAdapter implements MouseMotionListener{
	  		// the JDialog being dragged
	 	 	private final JDialog msgWnd;
	 	 	
	   		// the x/y coordinates for the prev mouse event
	   		private int mousePrevX;
	   		private int mousePrevY;    
	    
			/**
			 * Creates a DragWindowAdapter to let a window be dragged
			 * around the screen
			 * @param mw window to be dragged
			 */
			public DragWindowAdapter(JDialog mw)
			{
		   		super();
		    	
		    	msgWnd = mw;
			}

    		/**
	    	 * Save the coordinates where the press occurred
	    	 * @param e event object containing the coordinates
	    	 */
		    public void mousePressed(MouseEvent e)
		    {
	    		super.mousePressed(e);
		    	
	    		// These are relative to the dialog, so they stay valid after the dialog moves.
	    		mousePrevX = e.getX();
	    		mousePrevY = e.getY();
		    }

	    	/**
	    	 * Called to move the window around the screen
	    	 * @param e event object containing the coordinates
	    	 */
		    public void mouseDragged(MouseEvent e)
		    {
	    		int X = e.getX();
	    		int Y = e.getY();
	    		int moveX, moveY;
	    		int newFrameX, newFrameY;
	    		int MsgX = msgWnd.getX();
	    		int MsgY = msgWnd.getY();
	    		
	    		// Example: after a press at (10,10), a drag event at (15,12) moves the window by
	    		// (5,2). The pointer is then at (10,10) in the window again, so the stored press
	    		// point stays the reference.
	    		moveX = X - mousePrevX;
				moveY = Y - mousePrevY;
				// A zero move skips setLocation and repaint.
				if ((moveX == 0) && (moveY == 0)) return;
				mousePrevX = X - moveX;
				mousePrevY = Y - moveY;
				// move the window by the distance the mouse moved
				newFrameX = MsgX + moveX;
				newFrameY = MsgY + moveY;
				msgWnd.setLocation(newFrameX, newFrameY);
	    		msgWnd.repaint();
		    }

	    	/**
	    	 * Empty to satisfy the interface, in fact we do not need
	    	 * to pay attention to these mouse events
	    	 * @param e the event to check, in fact we ignore the event
	    	 */
		    public void mouseMoved(MouseEvent e) {}
		  }
}
