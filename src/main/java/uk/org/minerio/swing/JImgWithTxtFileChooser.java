/*
 * Extends the Swing file chooser into a modal save dialog that shows an image thumbnail as its
 * accessory and, below the chooser, a read-only comment pane and an editable user-text pane in a
 * vertical split above Save and Cancel buttons. Callers set the site, camera, date, time, offset
 * and milliseconds parts so getDefaultFile can build a name, and set the preview image and texts
 * before calling showDialog. showDialog blocks until a button handler stores the result in _retval
 * and hides the dialog. Dialog moves and resizes are recorded, and when the window is closed the
 * last bounds and divider location are pushed to the two public Watch fields.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.basic.BasicFileChooserUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.apache.log4j.Logger;

import uk.org.minerio.watch.Watch;

/**
 * Description: A custom composite swing component to allow the user
 * to select a filename to which to save image and text data.
 * There is some text input functionality provided too.
 */
public final class JImgWithTxtFileChooser extends JFileChooser {

	public enum FileFormat {JPEG, PDF, RTF}

	/**
	 * Receives the dialog bounds when the window is closed; the value is whatever componentMoved
	 * or componentResized last recorded, or null if neither ran.
	 */
	public final Watch<Rectangle> dialogBounds = new Watch<Rectangle>();

	/**
	 * Receives the split pane divider position in pixels when the dialog window is closed.
	 */
	public final Watch<Integer> dialogSplitLocation = new Watch<Integer>();

	// load all resources
	private static final ResourceBundle res =
			ResourceBundle.getBundle(JImgWithTxtFileChooser.class.getName());

	// constants
	private static final int DEFAULT_DIALOG_WIDTH = 670;
	private static final int DEFAULT_DIALOG_HEIGHT = 630;
	/**
	 * Pixel position of the divider between the comment and user text panels; a value of 0 set
	 * through setSplitLocation means half way instead.
	 */
	private static final int DEFAULT_DIALOG_SPLIT_LOCATION = 131;
	private static final String TIME_SEPARATOR = ":";
	private static final String DEFAULT_DOC_STYLE = "regular";
	private static final String SAVE_TEXT_WITH_IMAGE =
			res.getString("SaveTextWithImage");
	private static final String IMAGE_THUMBNAIL =
			res.getString("ImageThumbnail");
	private static final String SAVE =
			res.getString("Save");
	private static final String SAVE_USER_TEXT_TO_FILE =
			res.getString("SaveUserTextToFile");
	private static final String CANCEL_USER_TEXT =
			res.getString("CancelUserText");
	private static final String CANCEL =
			res.getString("Cancel");
	private static final String IMAGE_COMMENT_TEXT =
			res.getString("ImageCommentText");
	private static final String USER_COMMENT_TEXT =
			res.getString("UserCommentText");

	private JDialog dialog;
	private JTextPane commentTextPane;
	private JTextPane userTextPane;
	private JSplitPane splitPane;
	private JScrollPane commentScrollPane;
	private JScrollPane userScrollPane;
	private JPanel _ap;
	private JPanel textControlPanel;
	private JPanel _jcp;
	private JPanel _jcbp;
	private JPanel userTextPanel;
	private JPanel _jctpanel;
	private JButton ok;
	private JButton cancel;
	/**
	 * Captured once at construction and used to narrow the preferred width of the two titled text
	 * panels.
	 */
	private final Insets insets = getInsets();
	private BufferedImage image;
	private Rectangle _bRect;
	private final ActionListener controlButtonHandler = new CntlHandler();
	private DialogComponentListener dialogComponentListener;
	private StyledDocument commentTextPaneStyledDocument;
	private StyledDocument userTextPaneStyledDocument;
	private String commentText;
	private String siteId;
	private String date;
	private String cameraNumber;
	private String time;
	private int offset;
	private String milliseconds;
	/**
	 * Result handed back by showDialog: -1 until the Save or Cancel handler overwrites it with
	 * APPROVE_OPTION or CANCEL_OPTION.
	 */
	private int _retval;
	/**
	 * Shared by both buttons as their preferred size, grown to the larger width and the larger
	 * height of the two.
	 */
	private final Dimension dimension = new Dimension(0, 0);
	/**
	 * Read only when the split pane is first built, so setSplitLocation must run before the first
	 * showDialog to have any effect.
	 */
	private int _dlgSplitLocation = DEFAULT_DIALOG_SPLIT_LOCATION;

    public void propertyChange() {

	}

	/**
	 * getText returns the trimmed text, but the comment pane shows the untrimmed text.
	 */
	public void setCommentText(String text) {
		commentText = text.trim();
		updateDocument(getCDoc(), text, 0);
	}

	public void setUserText(String text) {
		updateDocument(getUserTextPaneStyledDocument(), text, 0);
	}

	public void setDimensions() {
	}

	public void setSplitLocation(int loc) {
		_dlgSplitLocation = loc;
	}

	public String getText() {
		return commentText;
	}

	public void setSiteId(String id) {
		siteId = id;
	}

	public void setDate(String d) {
		date = d;
	}

	public String getDate() {
		return processDate(date);
	}

	public void setCameraNumber(String camNo) {
		cameraNumber = camNo;
	}

	public String getCameraNumber() {
		return cameraNumber;
	}

	public void setTime(String t) {
		time = t;
	}

    public void setUTCOffset(int offset) {
        this.offset = offset;
    }

	public String getTime() {
		return processTime(time, offset);
	}

	public void setMilliseconds(String ms) {
		milliseconds = ms;
	}

	/**
	 * Installs the thumbnail panel as the accessory; the panel and its ImagePreview are built only
	 * on the first call, so a later image reaches the thumbnail at the next directory or
	 * selected-file change event, when it re-reads getPreviewImage.
	 */
	public void setPreviewImage(BufferedImage im) {
		image = im;
		setAccessory(getAP());
	}

	public BufferedImage getPreviewImage() {
		return image;
	}

	/**
	 * Joins the parts with hyphens: site "S1", camera "3", date "a/b c", a time that processTime
	 * turns into "11507" and milliseconds "250" give "S1-3-a-b-c-11507-250"; an unset site, camera
	 * or milliseconds appears as "null", while an unset date or time throws because processDate
	 * and processTime dereference it.
	 */
	public File getDefaultFile() {
		String sb = siteId +
				'-' + cameraNumber +
				'-' + getDate() +
 				'-' + getTime() +
				'-' + milliseconds;
		return new File(sb);
	}

	// This parent parameter is the parent that we're showing this dialog box on.
	public int showDialog(Component parent, String approveButtonText)
			throws HeadlessException {
		dialog = createDialog(parent);
		_retval = -1; // reset next return value from file chooser
		dialog.pack();
		// The dialog is modal, so this call blocks, and _retval is read only after a button
		// handler has hidden the dialog.
		dialog.setVisible(true);
		return _retval;
	}

	public String getUserText() {
		return getUserTextPane().getText();
	}

	/**
	 * Uses the preferred size as the minimum size.
	 */
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public FileFormat getOutputFileFormat() {
		// The format depends only on the prefix of the current filter's description, so a
		// description starting "PDF" gives PDF; any other prefix throws IllegalStateException.
		String desc = getFileFilter().getDescription();
		if (desc.startsWith("JPEG")) {
			return FileFormat.JPEG;
		} else if (desc.startsWith("PDF")) {
			return FileFormat.PDF;
		} else if (desc.startsWith("RTF")) {
			return FileFormat.RTF;
		} else {
			throw new IllegalStateException();
		}
	}

	protected JDialog createDialog(Component parent) throws HeadlessException {
		if (dialog == null) {
			// super.createDialog places this chooser in the dialog's content pane, which the text
			// panels rely on because they size themselves from getParent().
			dialog = super.createDialog(parent);

			dialog.setTitle(SAVE_TEXT_WITH_IMAGE);

			dialog.setModal(true);
			dialog.setResizable(true);

			// Built only after the chooser has been placed, so getParent() in the panel getters is
			// non-null.
			dialog.add(getTextControlPanel(), BorderLayout.SOUTH);

			dialog.pack();

			dialog.setLocationRelativeTo(parent);
			// The 670 by 630 minimum stops the user shrinking the dialog below that size.
			dialog.setMinimumSize(new Dimension(DEFAULT_DIALOG_WIDTH, DEFAULT_DIALOG_HEIGHT));
			dialog.addWindowListener(new DialogWindowListener());
			// Together with the window listener, this keeps _bRect current while the dialog is
			// open and publishes it on close.
			dialog.addComponentListener(getComponentListener());
		}
		return dialog;
	}

	private static String processDate(String d) {
		// Each run of characters that are not ASCII letters or digits becomes a single hyphen, so
		// "a/b c" gives "a-b-c" and "x..y" gives "x-y".
		return d.replaceAll("[^0-9a-zA-Z]+", "-");
	}

	private static String processTime(String t, int offset) {
		// replace the ':' separators with nothing because ':' is not an allowed character in filenames
		String[] parts = t.split(TIME_SEPARATOR);

        // The offset is divided by 60 with truncation, so only whole hours shift the hour: for
        // "23:15:07", an offset of 120 gives (23+24+2)%24 = 1 and an offset of -90 gives
        // (23+24-1)%24 = 22. The first part must parse as an integer even when there are not three
        // parts; otherwise NumberFormatException propagates.
        int hours = (Integer.parseInt(parts[0]) + 24 + offset / 60) % 24;
        parts[0] = String.valueOf(hours);

		Calendar calendar = Calendar.getInstance();
		// Fallback built from the current hour, minute and second without zero padding, so 9:05:03
		// gives "953".
		String now = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) +
				calendar.get(Calendar.MINUTE) +
				calendar.get(Calendar.SECOND);
		// if we couldn't parse out the hours, mins and secs then take now
		return parts.length == 3 ? parts[0] + parts[1] + parts[2] : now;
	}

	public JDialog getDlg() {
		return dialog;
	}

	private JPanel getAP() {
		// Empty panels on the four BorderLayout edges act as padding around the titled thumbnail
		// panel.
		if (_ap == null) {
			_ap = new JPanel(new BorderLayout());

			_ap.add(new JPanel(), BorderLayout.WEST);
			_ap.add(new JPanel(), BorderLayout.EAST);
			_ap.add(new JPanel(), BorderLayout.NORTH);
			_ap.add(new JPanel(), BorderLayout.SOUTH);

			JPanel centerPanel = new JPanel(new BorderLayout());

			Border etchedBorder =
					BorderFactory.createEtchedBorder(Color.white, new Color(165, 163, 151));
			Border titledBorder = new TitledBorder(etchedBorder, IMAGE_THUMBNAIL);

			centerPanel.setBorder(titledBorder);

			// create a new instance of JScrollPane so that
			// we can override it's getPreferredSize() method
			// and hence make sure that the panel isn't too big.
			centerPanel.add(new JScrollPane(new ImagePreview(this, getPreviewImage(), ImagePreview.HEIGHT)) {
				// A fixed preferred size of 210 by 220 keeps the accessory from growing to the
				// full image size.
				public Dimension getPreferredSize() {
					return new Dimension(210, 220);
				}
			}, BorderLayout.CENTER);

			_ap.add(centerPanel);
		}
		return _ap;
	}

	/**
	 *
	 * @param doc a document to write
	 * @param text the text to write to the doc
	 * @param location the offset in the doc to begin writing
	 */
	private static void updateDocument(StyledDocument doc, String text, int location) {
		// update the document with the comment text
		// just remove everything then write it.
		try {
			// Clearing the whole document first means each call replaces the text rather than
			// appending to it; the text is inserted in the "regular" style that
			// addStylesToDocument registered when the document was first fetched.
			doc.remove(0, doc.getLength());
			doc.insertString(location, text, doc.getStyle(DEFAULT_DOC_STYLE));
		} catch (BadLocationException ex) {
			// The exception is logged and not rethrown, so callers see no failure.
			Logger.getLogger(JImgWithTxtFileChooser.class).error("",ex);
		}
	}

	/**
	 * get the comment document for this
	 * object. Creates it from the
	 * comment text pane if it hasn't
	 * already been created.
	 *
	 * @return the document
	 */
	private StyledDocument getCDoc() {
		if (commentTextPaneStyledDocument == null) {
			// The first call also registers the "regular" style, which updateDocument looks up by
			// name.
			commentTextPaneStyledDocument = getCommentTextPane().getStyledDocument();
			addStylesToDocument(commentTextPaneStyledDocument);
		}
		return commentTextPaneStyledDocument;
	}

	/**
	 * get the user text styled document for this
	 * object. Creates it from the
	 * user text pane if it hasn't
	 * already been created.
	 *
	 * @return the document
	 */
	private StyledDocument getUserTextPaneStyledDocument() {
		if (userTextPaneStyledDocument == null) {
			userTextPaneStyledDocument = getUserTextPane().getStyledDocument();
			addStylesToDocument(userTextPaneStyledDocument);
		}
		return userTextPaneStyledDocument;
	}

	private JTextPane getCommentTextPane() {
		if (commentTextPane == null) {
			commentTextPane = new JTextPane();
			commentTextPane.setEditable(false);
			// When the look and feel gives text panes the same foreground and background colour,
			// the text field colours are used instead so the text stays visible.
			if (UIManager.getColor("TextPane.foreground").equals(UIManager.getColor("TextPane.background"))) {
				commentTextPane.setForeground(UIManager.getColor("TextField.foreground"));
				commentTextPane.setBackground(UIManager.getColor("TextField.background"));
			}
		}
		return commentTextPane;
	}

	private JTextPane getUserTextPane() {
		if (userTextPane == null) {
			userTextPane = new JTextPane();
			if (UIManager.getColor("TextPane.foreground").equals(UIManager.getColor("TextPane.background"))) {
				userTextPane.setForeground(UIManager.getColor("TextField.foreground"));
				userTextPane.setBackground(UIManager.getColor("TextField.background"));
			}
		}
		return userTextPane;
	}

	private static void addStylesToDocument(StyledDocument doc) {
		//Initialize some styles.
		Style def = StyleContext.getDefaultStyleContext().
				getStyle(StyleContext.DEFAULT_STYLE);

		// "regular" is a child of the default style context's default style, so setting the font
		// family on that parent afterwards still reaches "regular" through attribute resolution.
		doc.addStyle(DEFAULT_DOC_STYLE, def);
		StyleConstants.setFontFamily(def, "SansSerif");
	}

	private JScrollPane getCommentScrollPane() {
		if (commentScrollPane == null) {
			commentScrollPane = new JScrollPane(getCommentTextPane());
			commentScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			commentScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			// The width is the chooser's current width minus its insets, with 100 pixels of
			// height; the 10 by 10 minimum lets the split pane squeeze the pane.
			commentScrollPane.setPreferredSize(new Dimension(getWidth() - (getInsets().left + getInsets().right), 100));
			commentScrollPane.setMinimumSize(new Dimension(10, 10));

		}
		return commentScrollPane;
	}

	private JScrollPane getUserScrollPane() {
		if (userScrollPane == null) {
			userScrollPane = new JScrollPane(getUserTextPane());
			userScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			userScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			// Uses the same width rule as the comment pane, but is 40 pixels high.
			userScrollPane.setPreferredSize(new Dimension(getWidth() - (getInsets().left + getInsets().right), 40));
			userScrollPane.setMinimumSize(new Dimension(10, 10));
		}
		return userScrollPane;
	}

	private JPanel getUserTextPanel() {
		if (userTextPanel == null) {
			userTextPanel = new JPanel();
			userTextPanel.setBorder(BorderFactory.createTitledBorder(USER_COMMENT_TEXT));
			// getParent() must be non-null here, which holds once super.createDialog has placed
			// the chooser in the dialog.
			userTextPanel.setPreferredSize(new Dimension(getParent().getWidth() - (insets.left + insets.right), 100));
			userTextPanel.add(getUserScrollPane());
		}
		return userTextPanel;
	}

	private JPanel getCommentTextPanel() {
		if (_jctpanel == null) {
			_jctpanel = new JPanel();
			_jctpanel.setBorder(BorderFactory.createTitledBorder(IMAGE_COMMENT_TEXT));
			_jctpanel.setPreferredSize(new Dimension(getParent().getWidth() - (insets.left + insets.right), 100));
			_jctpanel.add(getCommentScrollPane());
		}
		return _jctpanel;
	}

	private JSplitPane getJSP() {
		if (splitPane == null) {
			splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			splitPane.setTopComponent(getCommentTextPanel());
			splitPane.setBottomComponent(getUserTextPanel());
			splitPane.setOneTouchExpandable(true);
			// A value of 0 asks for a proportional split at half the height; any other value is a
			// pixel position measured from the top.
			if (_dlgSplitLocation == 0) {
				splitPane.setDividerLocation(0.5);
			} else {
				splitPane.setDividerLocation(_dlgSplitLocation);
			}
		}
		return splitPane;
	}

	private JButton getOkBtn() {
		if (ok == null) {
			ok = new JButton(SAVE);
			ok.addActionListener(controlButtonHandler);
			ok.setToolTipText(SAVE_USER_TEXT_TO_FILE);
		}
		return ok;
	}

	private JPanel getCntlBtnPanel() {
		if (_jcp == null) {
			_jcp = new JPanel();
			// Sizes are equalised before the buttons are added; the getters create both buttons if
			// they do not yet exist.
			normaliseButtonSize();
			_jcp.add(getOkBtn());
			_jcp.add(getCancelBtn());

		}
		return _jcp;
	}

	private JPanel getCntlBtns() {
		if (_jcbp == null) {
			_jcbp = new JPanel();
			_jcbp.setLayout(new BorderLayout());
			_jcbp.add(getCntlBtnPanel(), BorderLayout.EAST);
		}
		return _jcbp;
	}

	private JPanel getTextControlPanel() {
		if (textControlPanel == null) {
			textControlPanel = new JPanel();
			textControlPanel.setLayout(new BorderLayout());
			textControlPanel.add(getJSP(), BorderLayout.CENTER);
			textControlPanel.add(getCntlBtns(), BorderLayout.SOUTH);
		}
		return textControlPanel;
	}

	private JButton getCancelBtn() {
		if (cancel == null) {
			cancel = new JButton(CANCEL);
			cancel.addActionListener(controlButtonHandler);
			cancel.setToolTipText(CANCEL_USER_TEXT);
		}
		return cancel;
	}

	private DialogComponentListener getComponentListener() {
		if (dialogComponentListener == null) {
			dialogComponentListener = new DialogComponentListener();
		}
		return dialogComponentListener;
	}

	/**
	 * Keeps a running maximum in the shared dimension, so Save at 70x25 and Cancel at 80x23 give
	 * 80x25 for both buttons.
	 */
	private void normaliseButtonGroupSize(AbstractButton b) {
		if (b.getPreferredSize().width > dimension.width) { dimension.width = b.getPreferredSize().width; }
		if (b.getPreferredSize().height > dimension.height) { dimension.height = b.getPreferredSize().height; }
	}

	private void normaliseButtonSize() {
		normaliseButtonGroupSize(getOkBtn());
		normaliseButtonGroupSize(getCancelBtn());
		getOkBtn().setPreferredSize(dimension);
		getCancelBtn().setPreferredSize(dimension);
	}

	final class CntlHandler implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			// The buttons are told apart by their action command, which defaults to the button
			// label, so this relies on the Save and Cancel resource strings being different.
			if (((JButton) event.getSource()).getActionCommand().equals(SAVE)) {
				// The installed UI must be a BasicFileChooserUI, or the cast throws
				// ClassCastException; the typed file name is read from it, passed through
				// IO.sanitise and joined to the current directory.
				BasicFileChooserUI fui = (BasicFileChooserUI) getUI();
				String filename = IO.sanitise(fui.getFileName());
				setSelectedFile(new File(getCurrentDirectory(), filename));
				_retval = JFileChooser.APPROVE_OPTION;
				// Hiding the modal dialog returns control to showDialog, which then returns
				// _retval.
				getDlg().setVisible(false);
			} else if (((JButton) event.getSource()).getActionCommand().equals(CANCEL)) {
				_retval = JFileChooser.CANCEL_OPTION;
				getDlg().setVisible(false);
			}
		}
	}  // end of CntlHandler class

	final class DialogWindowListener extends WindowAdapter {  // note it's a window adapter not a component adapter
		/**
		 * Runs after the dialog window is disposed and publishes the bounds last recorded by
		 * DialogComponentListener and the current divider location, passing null as the first
		 * argument to each Watch.
		 */
		public void windowClosed(WindowEvent e) {
			// notify the watches
			dialogBounds.changed(null, _bRect);
			dialogSplitLocation.changed(null, getJSP().getDividerLocation());
		}
	}

	final class DialogComponentListener extends ComponentAdapter {
		public void componentMoved(ComponentEvent event) {
			// Each move or resize overwrites the same field, so only the latest bounds remain when
			// the window is closed.
			_bRect = event.getComponent().getBounds();
		}

		public void componentResized(ComponentEvent event) {
			_bRect = event.getComponent().getBounds();
		}
	}

	// for the accessory
	final class ImagePreview extends JComponent
			implements PropertyChangeListener {
		private static final int HEIGHT = 150;
		/**
		 * Target thumbnail height in pixels; the width follows from the image's aspect ratio.
		 */
		private int h = HEIGHT;
		private ImageIcon thumb;

		ImagePreview(JFileChooser parent, Image image, int h) {
			// Registers for the chooser's property changes so the thumbnail can refresh when the
			// user navigates.
			parent.addPropertyChangeListener(this);
			setImage(image, h);
		}

		// when the selected directory changes then the
		// image accessory will want to fetch the selected image too.
		public void propertyChange(PropertyChangeEvent ev) {
			// Only directory and selected-file changes trigger a refresh, which re-reads the
			// chooser's current preview image.
			if (ev.getPropertyName().equals(JFileChooser.DIRECTORY_CHANGED_PROPERTY)
					|| ev.getPropertyName().equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
				setImage(getPreviewImage());
			}
		}

		public void setImage(Image image) {
			// A null image leaves the previous thumbnail in place; a width of -1 makes
			// getScaledInstance keep the aspect ratio, so a 400x300 image at height 150 becomes
			// 200x150.
			if (image != null) {
				thumb = new ImageIcon(image.getScaledInstance(-1, h, Image.SCALE_DEFAULT));
				revalidate();
				repaint();
			}
		}

		public void setImage(Image image, int h) {
			this.h = h;
			setImage(image);
		}

		public Dimension getPreferredSize() {
			// The preferred size is the scaled icon's width by the target height.
			return new Dimension(thumb.getIconWidth(), h);
		}

		public void paintComponent(Graphics g) {
			thumb.paintIcon(this, g, 0, 0);
		}
	}
}
