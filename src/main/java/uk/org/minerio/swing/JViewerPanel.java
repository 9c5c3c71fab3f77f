/*
 * Displays one numbered position of a JViewer as a Swing panel whose CardLayout flips between a
 * video card and a still-image card. Each decoded frame enters through renderImageBuffer: every
 * RenderPane overlay prepares from the buffer, the frame's comment becomes the title text, and the
 * picture goes to a VolatileImageRenderer inside a JLayeredPane held by a JScrollPane. Scale
 * factors above 100% enlarge the renderer so a drag pans the view; at 100% a longer drag exports
 * the pane's host, camera, state and time, and a drop on another pane reconnects it on a separate
 * thread. The title helpers share one scratch StringBuilder and a set of lazily built date
 * formats, so each helper empties the builder before another one uses it. Property changes whose
 * source is the owning JViewer are mirrored onto the panel's children, layout and title.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import fj.data.Option;

import uk.org.minerio.control.ImageSources;
import uk.org.minerio.control.MineRioMouseWheelCallback;
import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.control.TransferableData;
import uk.org.minerio.control.ViewerPanel;
import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;
import uk.org.minerio.graphics.PixMap;
import uk.org.minerio.io.ImageBuffer;
import uk.org.minerio.swing.analytics.AnalyticsObject;
import uk.org.minerio.ui.swing.SwingTools;
import uk.org.minerio.ui.OverlayRenderer;
import uk.org.minerio.ui.swing.VolatileImageRenderer;
import uk.org.minerio.util.MineRioLog;

/**
 * Most children are built lazily by their getters, so any method may touch them whatever the
 * construction order. The panel's mouse listener methods also register on the scroll pane, which
 * covers the video card.
 */
public class JViewerPanel extends JPanel implements ViewerPanel, PropertyChangeListener {
	private static final String CARD_STILL_IMAGE = "stillImage";
	private static final String CARD_VIDEO = "video";
	private static final String COLON = ":";
	private static final String ERROR_JVIEWER_PARAMETER_CANNOT_BE_NULL = "jViewer parameter cannot be null";
	private static final String ERROR_NO_IMAGE_TO_RENDER = "no image to render (ImageBuffer.getPixMap() == null)";
	private static final String ERROR_POSITION_PARAMETER_MUST_BE_GREATER_THAN_ZERO = "position parameter must be greater than zero";
	private static final String ERROR_UNABLE_TO_CLONE_PIXMAP = "unable to clone PixMap";
	private static final String ERROR_UNABLE_TO_PARSE_DATE_AND_TIME = "unable to parse date and time";
	public static final String ERROR_UNABLE_TO_PERFORM_DROP_OPERATION = "unable to perform drop operation";
	private static final String GMT = "GMT";
	private static final int LAYER_POSITION_OF_IMAGE_RENDERER = 2;
	private static final int MINS_PER_HOUR = 60;
	private static final int HALF = 2;
	private static final String MINUS = "-";
	private static final String PLUS = "+";
	private static final int MINIMUM_DRAG_DISTANCE = 5;
	private static final int SCALE_100_PERCENT = 100;
	private static final String PROPERTY_FONT = "font";
	private static final String PROPERTY_BACKGROUND = "background";
	private static final String PROPERTY_FOREGROUND = "foreground";
	private static final String RESOURCE_12_HOUR_FORMAT = "12HourFormat";
	private static final String RESOURCE_12_HOUR_FORMAT_WITH_MILLIS = "12HourFormatWithMillis";
	private static final String RESOURCE_24_HOUR_FORMAT = "24HourFormat";
	private static final String RESOURCE_24_HOUR_FORMAT_WITH_MILLIS = "24HourFormatWithMillis";
	private static final String SPACE = " ";
	private static final String TIME_ZONE_ID_FORMAT = "00";
	/**
	 * The square root of scaleFactor/100, applied to each axis so that the picture's area grows by
	 * the scale factor; 400 gives 4.0 and then 2.0 per axis.
	 */
	private double _axisScaleFactor;
	/**
	 * A clone of the picture of the last JPEG or admp4 frame, kept only for getBackgroundImage;
	 * null until such a frame arrives.
	 */
	private PixMap _backgroundImage;
	private CardLayout _cardLayout;
	private DateFormat _dateTimeParser;
	/**
	 * The press that may start a drag or pan; MouseHandler sets and clears it, and
	 * PanAndScanHandler replaces it at each pan step.
	 */
	private MouseEvent _firstMouseEvent;
	/**
	 * Holds only one of the two card constants and is compared by identity, so any value stored
	 * here must be one of those constants.
	 */
	private String _frontCard;
	private VolatileImageRenderer _imageRenderer;
	private JLayeredPane _jLayeredPane;
	private JScrollPane _jScrollPane;
	private JViewer _jViewer;
	private CommentEvent _lastCommentEvent;
	private DateFormat _localDateFormat;
	/**
	 * One-based position of this pane in the viewer, checked to be at least 1; it keys the drag
	 * data, the drop connection and the analytics objects drawn.
	 */
	private int _position;
	/**
	 * Overlays whose prepareToRender runs on every frame before the picture is drawn.
	 */
	private List<RenderPane> _renderPanes;
	private transient ResourceBundle _resourceBundle;
	/**
	 * Zoom in percent, never below 100; 100 means the picture fits the pane and drags start
	 * drag-and-drop rather than panning.
	 */
	private int _scaleFactor;
	private boolean _showIdleImage;
	private JImage _stillImage;
	/**
	 * Scratch buffer shared by createTitleString, getDateAndTime and getTimeZone; each of them
	 * leaves it empty on return.
	 */
	private StringBuilder _stringBuilder;
	private DecimalFormat _timeZoneIDFormat;
	private JLabel _titleBar;
	/** The line under the picture (GPS, radar), drawn below the title when the image is saved. */
	public final JLabel subtext = new JLabel();
	/**
	 * These five per-panel flags are ANDed with the viewer's title settings by the isTitlesInclude
	 * methods, so either side can turn a title part off.
	 */
	private boolean _titlesIncludeCameraName;
	private boolean _titlesIncludeCameraNumber;
	private boolean _titlesIncludeDate;
	private boolean _titlesIncludeSystemName;
	private boolean _titlesIncludeTime;
	private DateFormat _twelveHourTimeFormat;
	private DateFormat _twelveHourTimeFormatWithMillis;
	private DateFormat _twentyFourHourTimeFormat;
	private DateFormat _twentyFourHourTimeFormatWithMillis;
	private JPanel _videoCard;
	private VMDZoneRenderer _vmdZoneRenderer;
	private VSDOverlayRenderer _vsdOverlayRenderer;

	/**
	 * setJViewer must run first because initLayout and initTitles read the viewer, and setPosition
	 * must run before the analytics overlay is drawn. Either check throws before any component is
	 * built.
	 */
	public JViewerPanel(JViewer jViewer, int position) {
		setJViewer(jViewer);
		setPosition(position);

		setOpaque(true);
		setShowIdleImage(true);
		
		initLayout();
		initTitles();
		initDragAndDrop();
	}

	/**
	 * As above; a wheel turn over the pane is passed to mwcb (when not null) with its notch count
	 * and this pane's position: away from the user is up, towards the user is down.
	 */
	public JViewerPanel(JViewer jViewer, final int position, final MineRioMouseWheelCallback mwcb) {
		this(jViewer, position);
		if (mwcb != null) {
			addMouseWheelListener(new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent e) {
					if (e.getWheelRotation() < 0) {
						mwcb.wheelMovedUp(-e.getWheelRotation(), position);
					} else if (e.getWheelRotation() > 0) {
						mwcb.wheelMovedDown(e.getWheelRotation(), position);
					}
				}
			});
		}
	}

	/**
	 * The scroll pane fills the video card and would take the mouse events meant for the panel, so
	 * the listener goes on both; the matching remove method must undo both registrations.
	 */
	public final synchronized void addMouseListener(final MouseListener mouseListener) {
		super.addMouseListener(mouseListener);
		getJScrollPane().addMouseListener(mouseListener);
	}

	public final synchronized void addMouseMotionListener(final MouseMotionListener mouseMotionListener) {
		super.addMouseMotionListener(mouseMotionListener);
		getJScrollPane().addMouseMotionListener(mouseMotionListener);
	}

	public final synchronized void addMouseWheelListener(final MouseWheelListener mouseWheelListener) {
		super.addMouseWheelListener(mouseWheelListener);
		getJScrollPane().addMouseWheelListener(mouseWheelListener);
	}

	@Deprecated
	public void calculateTargetDimensions() {
	}

	/**
	 * Returns none until a JPEG or admp4 frame with a picture has been rendered; after that it
	 * converts the stored clone on each call.
	 */
	public final Option<BufferedImage> getBackgroundImage() {
		Option<BufferedImage> retBufferedImage = Option.none();

		if (_backgroundImage != null) {
			retBufferedImage = SwingTools.createBufferedImageFromPixMap(_backgroundImage, true);
		}

		return retBufferedImage;
	}

	@Deprecated
	public final Image getBufferedImage() {
		return null;
	}

	@Deprecated
	public final Dimension getBufferSize() {
		return null;
	}

	@Deprecated
	public final int getChannel() {
		return 0;
	}

	@Deprecated
	public final int getPosition() {
		return _position;
	}

	public final int getScaleFactor() {
		return _scaleFactor;
	}

	@Deprecated
	public final Point getTargetOrigin() {
		return null;
	}

	@Deprecated
	public final Dimension getTargetSize() {
		return null;
	}

	public final boolean isShowIdleImage() {
		return _showIdleImage;
	}

	/**
	 * The title counts as visible only when the label is shown and the viewer's setting agrees.
	 */
	public final boolean isTitlesAreVisible() {
		return getTitleBar().isVisible() && getJViewer().getTitleSettings().isTitlesAreVisible();
	}
	
	public final boolean isTitlesIncludeCameraName() {
		return _titlesIncludeCameraName && getJViewer().getTitleSettings().isTitlesIncludeCameraName();
	}
	
	public final boolean isTitlesIncludeCameraNumber() {
		return _titlesIncludeCameraNumber && getJViewer().getTitleSettings().isTitlesIncludeCameraNumber();
	}
	
	public final boolean isTitlesIncludeDate() {
		return _titlesIncludeDate && getJViewer().getTitleSettings().isTitlesIncludeDate();
	}
	
	public final boolean isTitlesIncludeSystemName() {
		return _titlesIncludeSystemName && getJViewer().getTitleSettings().isTitlesIncludeSystemName();
	}
	
	public final boolean isTitlesIncludeTime() {
		return _titlesIncludeTime && getJViewer().getTitleSettings().isTitlesIncludeTime();
	}

	@Deprecated
	public void performSpecialisedPainting(Graphics g) {
	}

	/**
	 * Events from any other source are ignored. The two format properties re-render the last
	 * comment at once, so the title changes without waiting for a new frame.
	 */
	public final void propertyChange(PropertyChangeEvent ev) {
		if (ev.getSource() == getJViewer()) {
			if (ev.getPropertyName().equals(PROPERTY_FONT)) {
				setFont(getJViewer().getFont());
			} else if (ev.getPropertyName().equals(PROPERTY_BACKGROUND)) {
				setBackground(getJViewer().getBackground());
			} else if (ev.getPropertyName().equals(PROPERTY_FOREGROUND)) {
				setForeground(getJViewer().getForeground());
			} else if (ev.getPropertyName().equals("maintainAspect") || ev.getPropertyName().equals("defaultAspect")) {
				resizeRenderers();
			} else if (ev.getPropertyName().equals("titleAlignment")) {
				applyTitleAlignment();
			} else if (ev.getPropertyName().equals("titlePosition")) {
				applyTitlePosition();
			} else if (ev.getPropertyName().equals("titlesShowMillisInPause")) {
				renderTitleBar(getLastCommentEvent());
			} else if (ev.getPropertyName().equals("titlesUse24HrFormat")) {
				renderTitleBar(getLastCommentEvent());
			} else if (ev.getPropertyName().equals("titlesVisible")) {
				getTitleBar().setVisible(getJViewer().getTitleSettings().isTitlesAreVisible());
			} else if (ev.getPropertyName().equals("ViewerControl.State")) {
				handleJViewerStateChange(ev.getOldValue(), ev.getNewValue());
			}
		}
	}

	public final synchronized void removeMouseListener(final MouseListener mouseListener) {
		super.removeMouseListener(mouseListener);
		getJScrollPane().removeMouseListener(mouseListener);
	}

	public final synchronized void removeMouseMotionListener(final MouseMotionListener mouseMotionListener) {
		super.removeMouseMotionListener(mouseMotionListener);
		getJScrollPane().removeMouseMotionListener(mouseMotionListener);
	}

	public final synchronized void removeMouseWheelListener(final MouseWheelListener mouseWheelListener) {
		super.removeMouseWheelListener(mouseWheelListener);
		getJScrollPane().removeMouseWheelListener(mouseWheelListener);
	}

	/**
	 * Every overlay prepares first, whatever the MIME type, so a BMP overlay buffer reaches
	 * VSDOverlayRenderer even though it updates neither the title nor the picture.
	 */
	public final void renderImageBuffer(final ImageBuffer imageBuffer) {
		for (RenderPane renderPane : getRenderPanes()) {
			renderPane.prepareToRender(imageBuffer);
		}

		// Only buffers whose type starts with one of these two prefixes carry a titled picture;
		// other types skip the title, the last comment and the renderer.
		if (imageBuffer.getMIMEType().startsWith("image/jpeg") || imageBuffer.getMIMEType().startsWith("image/admp4")) {
			CommentEvent commentEvent = new CommentEvent(this, imageBuffer.getComment(), imageBuffer.getHost());
			// The title is built from this frame's comment before it is stored as the last one;
			// the label text itself changes later on the event thread.
			renderTitleBar(commentEvent);
			setLastCommentEvent(commentEvent);

			try {
				PixMap pixMap = imageBuffer.getPictureData().orSome((PixMap) null);

				if (pixMap != null) {
					// The clone is stored first, and the renderer then receives the original
					// pixmap.
					setBackgroundImage((PixMap) pixMap.clone());
					getImageRenderer().renderImage(pixMap);
				} else {
					MineRioLog.logError(JViewerPanel.class, ERROR_NO_IMAGE_TO_RENDER, imageBuffer);
				}
			} catch (CloneNotSupportedException ex) {
				MineRioLog.logError(JViewerPanel.class, ERROR_UNABLE_TO_CLONE_PIXMAP, ex);
			}
		}

		// Any buffer, of whatever type, brings the video card back to the front after an idle,
		// blanking or timeout picture.
		if (getFrontCard() != CARD_VIDEO) {
			setFrontCard(CARD_VIDEO);
		}
	}

	/**
	 * Colour changes are copied to the title bar, renderer, layered pane and still image, so the
	 * whole pane keeps one background.
	 */
	public final void setBackground(Color color) {
		super.setBackground(color);
		getTitleBar().setBackground(color);
		getImageRenderer().setBackground(color);
		getJLayeredPane().setBackground(color);
		getStillImage().setBackground(color);
	}

	@Deprecated
	public void setBackgroundImage(Image i) {
	}

	@Deprecated
	public void setBufferedImage(Image i) {
	}

	@Deprecated
	public void setCommentEvent(CommentEvent e) {
	}

	public final void setFont(Font font) {
		super.setFont(font);
		getTitleBar().setFont(font);
	}

	public final void setForeground(Color color) {
		super.setForeground(color);
		getTitleBar().setForeground(color);
		getImageRenderer().setForeground(color);
		getJLayeredPane().setForeground(color);
		getStillImage().setForeground(color);
	}

	@Deprecated
	public void setOverlayImage(Image i) {
	}

	/**
	 * Values of 100 or less all become 100. For example, 200 gives a ratio of 2.0 and an axis
	 * factor of about 1.414, so the picture's area doubles; 50 gives 100 and an axis factor of
	 * 1.0.
	 */
	public final void setScaleFactor(int scaleFactor) {
		if (scaleFactor > SCALE_100_PERCENT) {
			_scaleFactor = scaleFactor;
		} else {
			_scaleFactor = SCALE_100_PERCENT;
		}

		double scaleFactorAsFloat = (double) _scaleFactor / (double) SCALE_100_PERCENT;

		// The renderers are resized at once, which also gives the layered pane a preferred size
		// larger than the viewport when zoomed, so the scroll pane can pan.
		setAxisScaleFactor(Math.sqrt(scaleFactorAsFloat));
		resizeRenderers();
	}

	public final void setShowIdleImage(boolean showIdleImage) {
		_showIdleImage = showIdleImage;
	}

	public final void setTitlesAreVisible(boolean titlesAreVisible) {
		getTitleBar().setVisible(titlesAreVisible);
	}
	
	public final void setTitlesIncludeCameraName(boolean titlesIncludeCameraName) {
		_titlesIncludeCameraName = titlesIncludeCameraName;
	}
	
	public final void setTitlesIncludeCameraNumber(boolean titlesIncludeCameraNumber) {
		_titlesIncludeCameraNumber = titlesIncludeCameraNumber;
	}
	
	public final void setTitlesIncludeDate(boolean titlesIncludeDate) {
		_titlesIncludeDate = titlesIncludeDate;
	}
	
	public final void setTitlesIncludeSystemName(boolean titlesIncludeSystemName) {
		_titlesIncludeSystemName = titlesIncludeSystemName;
	}
	
	public final void setTitlesIncludeTime(boolean titlesIncludeTime) {
		_titlesIncludeTime = titlesIncludeTime;
	}

	public final void showBlankingImage(Image blankingImage) {
		setStillImage(blankingImage);
	}

	/**
	 * With idle images turned off, the still card is still brought forward but with no picture, so
	 * the video is hidden either way.
	 */
	public final void showIdleImage(Image idleImage) {
		if (isShowIdleImage()) {
			setStillImage(idleImage);
		} else {
			setStillImage(null);
		}
	}

	public final void showTimeoutImage(Image timeoutImage) {
		setStillImage(timeoutImage);
	}

	/**
	 * When the number is also shown, the name joins it with a colon rather than a space; a site
	 * "A", number "3" and name "Gate" give "A 3:Gate".
	 */
	private void appendCameraName(StringBuilder stringBuilder, CommentEvent commentEvent) {
		if (isTitlesIncludeCameraName()) {
			if (isTitlesIncludeCameraNumber()) {
				stringBuilder.append(COLON);
			} else if (stringBuilder.length() > 0) {
				stringBuilder.append(SPACE);
			}

			stringBuilder.append(commentEvent.getName());
		}
	}

	/**
	 * A space separates the number from the system name only when something is already in the
	 * builder.
	 */
	private void appendCameraNumber(StringBuilder stringBuilder, CommentEvent commentEvent) {
		if (isTitlesIncludeCameraNumber()) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append(SPACE);
			}

			stringBuilder.append(commentEvent.getNumber());
		}
	}

	private void appendDate(StringBuilder stringBuilder, Date date) {
		if (isTitlesIncludeDate()) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append(SPACE);
			}

			stringBuilder.append(getLocalDateFormat().format(date));
		}
	}

	/**
	 * Needs no separator because it is always appended first.
	 */
	private void appendSystemName(StringBuilder stringBuilder, CommentEvent commentEvent) {
		if (isTitlesIncludeSystemName()) {
			stringBuilder.append(commentEvent.getSiteId());
		}
	}

	/**
	 * The display formats have already been set to the right time zone by getDateAndTime.
	 * Milliseconds appear only when the setting is on and the viewer is paused.
	 */
	private void appendTime(StringBuilder stringBuilder, Date time, String locale) {
		if (isTitlesIncludeTime()) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append(SPACE);
			}

			if (getJViewer().getTitleSettings().isTitlesUse24HourFormat()) {
				if (getJViewer().getTitleSettings().isTitlesShowMillisInPause() && getJViewer().getState().equals(State.PAUSED)) {
					stringBuilder.append(getTwentyFourHourTimeFormatWithMillis().format(time));
				} else {
					stringBuilder.append(getTwentyFourHourTimeFormat().format(time));
				}
			} else {
				if (getJViewer().getTitleSettings().isTitlesShowMillisInPause() && getJViewer().getState().equals(State.PAUSED)) {
					stringBuilder.append(getTwelveHourTimeFormatWithMillis().format(time));
				} else {
					stringBuilder.append(getTwelveHourTimeFormat().format(time));
				}
			}

			// The suffix is the comment's own locale text when GMT offsets are in use; otherwise
			// it is the literal GMT, matching the GMT zone then set on the formats.
			stringBuilder.append(SPACE);

			if (getJViewer().getTitleSettings().isTitlesUseGMTOffset()) {
				stringBuilder.append(locale);
			} else {
				stringBuilder.append(GMT);
			}
		}
	}
	
	/**
	 * Unlike the other parts, alarm text has no include flag; it is added whenever the comment has
	 * any.
	 */
	private void appendAlarmText(StringBuilder stringBuilder, CommentEvent event) {
		if (event.getAlarmText() != null) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append(SPACE);
			}

			stringBuilder.append(event.getAlarmText());
		}
	}

	/**
	 * Only the two values tested here change the alignment; any other value gives left.
	 */
	private void applyTitleAlignment() {
		if (getJViewer().getTitleSettings().getTitleAlignment() == 33) {
			getTitleBar().setHorizontalAlignment(JLabel.CENTER);
		} else if (getJViewer().getTitleSettings().getTitleAlignment() == 34) {
			getTitleBar().setHorizontalAlignment(JLabel.RIGHT);
		} else {
			getTitleBar().setHorizontalAlignment(JLabel.LEFT);
		}
	}

	/**
	 * A value of 16 puts the title above the video and any other value below it. Adding the label
	 * again moves it, because a Swing component has only one parent.
	 */
	private void applyTitlePosition() {
		if (getJViewer().getTitleSettings().getTitlePosition() == 16) {
			getVideoCard().add(getTitleBar(), BorderLayout.NORTH);
		} else {
			getVideoCard().add(getTitleBar(), BorderLayout.SOUTH);
		}
	}

	/**
	 * The title order is system name, camera number, camera name, date, time, then alarm text. The
	 * timestamp is parsed only when a date or time is wanted, and the parse also sets the display
	 * time zones. If parsing fails, the date is null and the date and time are left out.
	 */
	private String createTitleString(CommentEvent commentEvent) {
		String retString = null;
		Date imageTimestamp = null;

		if (commentEvent != null) {
			if (isTitlesIncludeDate() || isTitlesIncludeTime()) {
				// This must run before the builder is taken below, because getDateAndTime fills
				// and empties the same builder and sets the time zones that appendDate and
				// appendTime then use.
				imageTimestamp = getDateAndTime(commentEvent);
			}

			StringBuilder stringBuilder = getStringBuilder();

			appendSystemName(stringBuilder, commentEvent);
			appendCameraNumber(stringBuilder, commentEvent);
			appendCameraName(stringBuilder, commentEvent);
			if (imageTimestamp != null) {
				appendDate(stringBuilder, imageTimestamp);
				appendTime(stringBuilder, imageTimestamp, commentEvent.getLocale());
			}

			appendAlarmText(stringBuilder, commentEvent);
			
			retString = stringBuilder.toString();

			// The builder is emptied so the next caller starts from nothing.
			stringBuilder.setLength(0);
		}

		return retString;
	}

	private double getAxisScaleFactor() {
		return _axisScaleFactor;
	}

	private CardLayout getCardLayout() {
		if (_cardLayout == null) {
			_cardLayout = new CardLayout();
		}

		return _cardLayout;
	}

	/**
	 * Builds one string of the form day/month/year hour:min:sec millis from the comment's date
	 * entry, time and milliseconds (0 when absent) and parses it in GMT. A parse failure returns
	 * null, so the caller leaves out both date and time.
	 */
	private Date getDateAndTime(CommentEvent commentEvent) {
		Date retDate = null;
		StringBuilder stringBuilder = getStringBuilder();

		stringBuilder.append(commentEvent.getData("Date: "));
		stringBuilder.append(SPACE);
		stringBuilder.append(commentEvent.getTime());
		stringBuilder.append(SPACE);

		if (commentEvent.getMillisecs() != null) {
			stringBuilder.append(commentEvent.getMillisecs());
		} else {
			stringBuilder.append(0);
		}

		try {
			retDate = getDateTimeParser().parse(stringBuilder.toString());
		} catch (ParseException ex) {
			retDate = null;

			MineRioLog.logError(JViewerPanel.class, ERROR_UNABLE_TO_PARSE_DATE_AND_TIME, ex);
		} finally {
			// The builder is emptied in finally so a failed parse still leaves it empty for
			// getTimeZone below.
			stringBuilder.setLength(0);
		}

		TimeZone timeZone;

		// The zone is set even when parsing failed, and it is set on all five display formats so
		// the date and every time format agree.
		if (getJViewer().getTitleSettings().isTitlesUseGMTOffset()) {
			timeZone = getTimeZone(commentEvent);
		} else {
			timeZone = TimeZone.getTimeZone(GMT);
		}

		getLocalDateFormat().setTimeZone(timeZone);
		getTwelveHourTimeFormat().setTimeZone(timeZone);
		getTwelveHourTimeFormatWithMillis().setTimeZone(timeZone);
		getTwentyFourHourTimeFormat().setTimeZone(timeZone);
		getTwentyFourHourTimeFormatWithMillis().setTimeZone(timeZone);

		return retDate;
	}

	private DateFormat getDateTimeParser() {
		if (_dateTimeParser == null) {
			// The pattern must match the string built in getDateAndTime; the parser runs in GMT,
			// and display in another zone is left to the display formats.
			_dateTimeParser = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS");
			_dateTimeParser.setTimeZone(TimeZone.getTimeZone(GMT));
		}

		return _dateTimeParser;
	}

	private MouseEvent getFirstMouseEvent() {
		return _firstMouseEvent;
	}

	private String getFrontCard() {
		return _frontCard;
	}

	private VolatileImageRenderer getImageRenderer() {
		if (_imageRenderer == null) {
			_imageRenderer = new VolatileImageRenderer();
		}

		return _imageRenderer;
	}

	private JLayeredPane getJLayeredPane() {
		if (_jLayeredPane == null) {
			_jLayeredPane = new JLayeredPane();
			_jLayeredPane.setOpaque(true);
		}

		return _jLayeredPane;
	}

	/**
	 * Wheel scrolling is turned off so that turning the wheel does not scroll a zoomed view; wheel
	 * events then reach only the listeners added to the pane. The two PanAndScanHandler instances
	 * do not record presses: panning relies on MouseHandler, which the overridden addMouseListener
	 * also puts on the scroll pane.
	 */
	private JScrollPane getJScrollPane() {
		if (_jScrollPane == null) {
			_jScrollPane = new JScrollPane(getJLayeredPane());

			_jScrollPane.addComponentListener(new ResizeHandler());
			_jScrollPane.setWheelScrollingEnabled(false);
			_jScrollPane.addMouseListener(new PanAndScanHandler());
			_jScrollPane.addMouseMotionListener(new PanAndScanHandler());
		}

		return _jScrollPane;
	}

	private JViewer getJViewer() {
		return _jViewer;
	}

	private CommentEvent getLastCommentEvent() {
		return _lastCommentEvent;
	}

	/**
	 * The whole comment of the last frame shown, or "" before the first frame.
	 */
	public final String getLastCommentText() {
		return getLastCommentEvent() == null ? "" : getLastCommentEvent().getComment();
	}

	/**
	 * Like getLastCommentText, these return an empty string until renderImageBuffer has stored a
	 * comment.
	 */
	public final String getLastCommentSiteId() {
		return getLastCommentEvent() == null ? "" : getLastCommentEvent().getSiteId();
	}

	public final String getLastCommentCameraNumber() {
		return getLastCommentEvent() == null ? "" : getLastCommentEvent().getNumber();
	}

	public final String getLastCommentDate() {
		return getLastCommentEvent() == null ? "" : getLastCommentEvent().getDate();
	}

	public final String getLastCommentTime() {
		return getLastCommentEvent() == null ? "" : getLastCommentEvent().getTime();
	}

	/**
	 * The UTC offset of the last frame; 0 before the first frame or when it is not a number.
	 */
	public final int getLastUTCOffset() {
		if (getLastCommentEvent() == null) {
			return 0;
		}
		try {
			// Parsed the same way as in getTimeZone, so both read the same number of minutes.
			return Integer.parseInt(getLastCommentEvent().getUTCOffset().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public final String getLastCommentMilliseconds() {
		return getLastCommentEvent() == null ? "" : getLastCommentEvent().getMillisecs();
	}

	/**
	 * True while the pane shows video rather than the idle or timeout picture.
	 */
	public final boolean isShowingVideo() {
		return getFrontCard() == CARD_VIDEO;
	}

	/**
	 * This pane draws no text-in-image overlay, so there is no comment listener to remove.
	 */
	public final CommentListener getTextInImageOverlayRenderer() {
		return null;
	}

	/**
	 * The locale's default date style; getDateAndTime replaces its time zone for every titled
	 * frame.
	 */
	private DateFormat getLocalDateFormat() {
		if (_localDateFormat == null) {
			_localDateFormat = DateFormat.getDateInstance();
		}

		return _localDateFormat;
	}

	private List<RenderPane> getRenderPanes() {
		if (_renderPanes == null) {
			_renderPanes = new LinkedList<RenderPane>();
		}

		return _renderPanes;
	}

	private ResourceBundle getResourceBundle() {
		if (_resourceBundle == null) {
			// Looked up by this class's fully qualified name; a missing bundle makes the first
			// time-format request throw MissingResourceException.
			_resourceBundle = ResourceBundle.getBundle(getClass().getName());
		}

		return _resourceBundle;
	}

	private JImage getStillImage() {
		if (_stillImage == null) {
			_stillImage = new JImage();
		}

		return _stillImage;
	}

	private StringBuilder getStringBuilder() {
		if (_stringBuilder == null) {
			_stringBuilder = new StringBuilder();
		}

		return _stringBuilder;
	}

	/**
	 * Turns an offset in minutes into a custom zone ID: 330 gives "GMT+05:30", -90 gives
	 * "GMT-01:30", and 0 gives plain "GMT". A non-numeric offset is treated as 0.
	 */
	private TimeZone getTimeZone(CommentEvent commentEvent) {
		TimeZone retTimeZone = null;
		int offsetInMins;

		try {
			offsetInMins = Integer.parseInt(commentEvent.getUTCOffset().trim());
		} catch (NumberFormatException ex) {
			offsetInMins = 0;
		}
		StringBuilder stringBuilder = getStringBuilder();

		stringBuilder.append(GMT);

		if (offsetInMins != 0) {
			if (offsetInMins > 0) {
				stringBuilder.append(PLUS);
			} else {
				stringBuilder.append(MINUS);
			}

			// The sign is written once, so hours and minutes are taken from the magnitude and each
			// is padded to two digits.
			int absoluteOffsetInMins = Math.abs(offsetInMins);

			stringBuilder.append(getTimeZoneIDFormat().format(absoluteOffsetInMins / MINS_PER_HOUR));
			stringBuilder.append(COLON);
			stringBuilder.append(getTimeZoneIDFormat().format(absoluteOffsetInMins % MINS_PER_HOUR));
		}

		retTimeZone = TimeZone.getTimeZone(stringBuilder.toString());

		stringBuilder.setLength(0);

		return retTimeZone;
	}

	private DecimalFormat getTimeZoneIDFormat() {
		if (_timeZoneIDFormat == null) {
			_timeZoneIDFormat = new DecimalFormat(TIME_ZONE_ID_FORMAT);
		}

		return _timeZoneIDFormat;
	}

	/**
	 * Reads the label, which renderTitleBar updates later on the event thread, so just after a
	 * frame this can still show the previous title.
	 */
	public String getTitleString() {
		return getTitleBar().getText();
	}

	private JLabel getTitleBar() {
		if (_titleBar == null) {
			_titleBar = new JLabel(SPACE);
		}

		return _titleBar;
	}

	private DateFormat getTwelveHourTimeFormat() {
		if (_twelveHourTimeFormat == null) {
			_twelveHourTimeFormat = new SimpleDateFormat(getResourceBundle().getString(RESOURCE_12_HOUR_FORMAT));
		}

		return _twelveHourTimeFormat;
	}

	private DateFormat getTwelveHourTimeFormatWithMillis() {
		if (_twelveHourTimeFormatWithMillis == null) {
			_twelveHourTimeFormatWithMillis = new SimpleDateFormat(getResourceBundle().getString(RESOURCE_12_HOUR_FORMAT_WITH_MILLIS));
		}

		return _twelveHourTimeFormatWithMillis;
	}

	private DateFormat getTwentyFourHourTimeFormat() {
		if (_twentyFourHourTimeFormat == null) {
			_twentyFourHourTimeFormat = new SimpleDateFormat(getResourceBundle().getString(RESOURCE_24_HOUR_FORMAT));
		}

		return _twentyFourHourTimeFormat;
	}

	/**
	 * Holds the scroll pane in the centre, and applyTitlePosition adds the title bar north or
	 * south of it; it is not opaque, so the panel's background shows through.
	 */
	public JPanel getVideoCard() {
		if (_videoCard == null) {
			_videoCard = new JPanel(new BorderLayout());
			_videoCard.setOpaque(false);
			_videoCard.add(getJScrollPane(), BorderLayout.CENTER);
		}

		return _videoCard;
	}

	private DateFormat getTwentyFourHourTimeFormatWithMillis() {
		if (_twentyFourHourTimeFormatWithMillis == null) {
			_twentyFourHourTimeFormatWithMillis = new SimpleDateFormat(getResourceBundle().getString(RESOURCE_24_HOUR_FORMAT_WITH_MILLIS));
		}

		return _twentyFourHourTimeFormatWithMillis;
	}

	/**
	 * Both lazy overlay getters must return one shared instance, because initLayout registers the
	 * same object as a RenderPane and as an overlay.
	 */
	private VMDZoneRenderer getVMDZoneRenderer() {
		if (_vmdZoneRenderer == null) {
			_vmdZoneRenderer = new VMDZoneRenderer(getJViewer());
		}

		return _vmdZoneRenderer;
	}

	private VSDOverlayRenderer getVSDOverlayRenderer() {
		if (_vsdOverlayRenderer == null) {
			_vsdOverlayRenderer = new VSDOverlayRenderer(getJViewer());
		}

		return _vsdOverlayRenderer;
	}

	/**
	 * Milliseconds are shown only while paused, so entering or leaving pause re-renders the last
	 * title to add or drop them.
	 */
	private void handleJViewerStateChange(Object oldState, Object newState) {
		if (State.PAUSED.equals(newState) || State.PAUSED.equals(oldState)) {
			renderTitleBar(getLastCommentEvent());
		}
	}
	
	private void initDragAndDrop() {
		setTransferHandler(new DragAndDropHandler());
		// Goes through the overridden addMouseListener, so presses on the scroll pane are recorded
		// too; panning depends on that.
		addMouseListener(new MouseHandler());
		addMouseMotionListener(new MouseMotionHandler());
	}

	private void initLayout() {
		setLayout(getCardLayout());
		// A JLayeredPane has no layout manager by default, so the renderer's bounds come only from
		// resizeRenderers.
		getJLayeredPane().add(getImageRenderer(), JLayeredPane.DEFAULT_LAYER, LAYER_POSITION_OF_IMAGE_RENDERER);

		// VSD and VMD renderers are both per-frame RenderPanes and overlays drawn by the renderer,
		// and they are added in this order, before the analytics overlay.
		getRenderPanes().add(getVSDOverlayRenderer());
		getImageRenderer().addOverlayRenderer(getVSDOverlayRenderer());

		getRenderPanes().add(getVMDZoneRenderer());
		getImageRenderer().addOverlayRenderer(getVMDZoneRenderer());

		// the analytics overlays (swing/analytics/AnalyticsDisplay) kept for this panel's position
		getImageRenderer().addOverlayRenderer(new OverlayRenderer() {
			public void renderOverlay(Graphics g, int width, int height) {
				// Unlike the other overlays, this one reads the viewer's analytics objects for
				// this position each time it is drawn, with no per-frame preparation.
				for (AnalyticsObject object : getJViewer().getAnalyticsObjects().getObjectsForSegment(_position)) {
					object.renderTo((Graphics2D) g, width, height);
				}
			}
		});

		add(getVideoCard(), CARD_VIDEO);
		add(getStillImage(), CARD_STILL_IMAGE);
		setFrontCard(CARD_VIDEO);

		// This sets the axis factor to 1.0 before the first resize; at construction the scroll
		// pane still has zero size, so the renderer gets empty bounds until the first resize
		// event.
		setScaleFactor(SCALE_100_PERCENT);

		resizeRenderers();
	}

	/**
	 * Every per-panel flag starts true, so at first the viewer's title settings alone decide which
	 * parts appear.
	 */
	private void initTitles() {
		applyTitleAlignment();
		applyTitlePosition();
		getTitleBar().setVisible(getJViewer().getTitleSettings().isTitlesAreVisible());

		setTitlesIncludeCameraName(true);
		setTitlesIncludeCameraNumber(true);
		setTitlesIncludeDate(true);
		setTitlesIncludeSystemName(true);
		setTitlesIncludeTime(true);
	}

	/**
	 * The string is built on the calling thread, and only the label update is passed to the event
	 * thread. A null comment leaves the current title as it is.
	 */
	private void renderTitleBar(final CommentEvent commentEvent) {
		if (commentEvent != null) {
			final String title = createTitleString(commentEvent);

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					getTitleBar().setText(title);
				}
			});
		}
	}

	/**
	 * Fits the renderer to the scroll pane, letterboxed to the viewer's default aspect when asked,
	 * and multiplies by the axis factor. For example, an 800x400 pane at 4:3 gives 400*4/3 = 533 <
	 * 800, so width 533, height 400 and x = (800-533)/2 = 133. At axis factor 2, width is 1066,
	 * height 800 and x = (1600-1066)/2 = 267.
	 */
	private void resizeRenderers() {
		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;
		double axisScaleFactor = getAxisScaleFactor();
		Dimension panelSize = getJScrollPane().getSize();

		if (panelSize.width > 0 && panelSize.height > 0) {
			if (getJViewer().isMaintainAspectRatio()) {
				Dimension aspectRatio = getJViewer().getDefaultAspectRatio();
							
				// Integer arithmetic: the width that matches the full height is computed before
				// scaling, and the picture is pillarboxed when the pane is wider than that.
				if (panelSize.width > ((panelSize.height * aspectRatio.width) / aspectRatio.height)) {
					width = (panelSize.height * aspectRatio.width) / aspectRatio.height;
					width = (int) (axisScaleFactor * width);
					height = (int) (axisScaleFactor * panelSize.height);
					x = (((int) (axisScaleFactor * panelSize.width) - width) / HALF);
				} else {
					// For a tall 400x600 pane at 4:3, the height is 400*3/4 = 300 and y =
					// (600-300)/2 = 150 at axis factor 1.
					height = (panelSize.width * aspectRatio.height) / aspectRatio.width;
					height = (int) (axisScaleFactor * height);
					width = (int) (axisScaleFactor * panelSize.width);
					y = (((int) (axisScaleFactor * panelSize.height) - height) / HALF);
				}
			} else {
				width = (int) (axisScaleFactor * panelSize.width);
				height = (int) (axisScaleFactor * panelSize.height);
			}
		}

		// When zoomed, the layered pane asks for the enlarged size so the viewport can scroll; at
		// 1.0 the preferred size is cleared so the pane simply fills the viewport.
		if (axisScaleFactor != 1) {
			getJLayeredPane().setPreferredSize(new Dimension((int) (panelSize.width * axisScaleFactor), (int) (panelSize.height * axisScaleFactor)));
		} else {
			getJLayeredPane().setPreferredSize(null);
		}

		getImageRenderer().setBounds(x, y, width, height);
		// The scroll pane is validated so the viewport picks up the new preferred size before the
		// repaint queued on the event thread.
		getJScrollPane().validate();

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				getJLayeredPane().repaint();
			}
		});
	}

	private void setAxisScaleFactor(double axisScaleFactor) {
		_axisScaleFactor = axisScaleFactor;
	}

	private void setBackgroundImage(PixMap backgroundImage) {
		_backgroundImage = backgroundImage;
	}

	private void setFirstMouseEvent(MouseEvent firstMouseEvent) {
		_firstMouseEvent = firstMouseEvent;
	}

	private void setFrontCard(String frontCard) {
		// The card is shown before the field is updated, so the field never names a card that is
		// not showing.
		getCardLayout().show(this, frontCard);

		_frontCard = frontCard;
	}

	private void setJViewer(JViewer jViewer) {
		if (jViewer == null) {
			throw new NullPointerException(ERROR_JVIEWER_PARAMETER_CANNOT_BE_NULL);
		}

		_jViewer = jViewer;
	}

	private void setLastCommentEvent(CommentEvent lastCommentEvent) {
		_lastCommentEvent = lastCommentEvent;
	}

	private void setPosition(int position) {
		if (position < 1) {
			throw new RuntimeException(ERROR_POSITION_PARAMETER_MUST_BE_GREATER_THAN_ZERO);
		}

		_position = position;
	}

	/**
	 * The new picture is set before the card flips, so the still card never appears holding the
	 * old one. The video surface is then cleared as well.
	 */
	private void setStillImage(Image stillImage) {
		getStillImage().setImage(stillImage);

		if (getFrontCard() != CARD_STILL_IMAGE) {
			setFrontCard(CARD_STILL_IMAGE);
		}

		getImageRenderer().clearDisplaySurface();
	}
	
	/**
	 * Accepts drops only of TransferableData, and it starts drags that export this pane's
	 * connection as a copy.
	 */
	private class DragAndDropHandler extends TransferHandler {
		public DragAndDropHandler() {			
		}
		
		public boolean canImport(JComponent c, DataFlavor[] flavors) {
			boolean retBoolean = false;
			
			// Either kind of drop being enabled is enough to accept the flavour; importData then
			// applies the stricter source checks.
			if (getJViewer().isDropEnabled() || getJViewer().isInternalDragAndDropEnabled()) {
				for (int i = 0; i < flavors.length; i += 1) {
					if (flavors[i].equals(TransferableData.DATA_FLAVOR)) {
						retBoolean = true;
					}
				}
			}
			
			return retBoolean;
		}
		
		public boolean importData(JComponent c, Transferable t) {
			boolean retBoolean = false;			
			DataFlavor[] transferDataFlavors = t.getTransferDataFlavors();
			TransferableData transferableData = null;
			JViewerPanel sourcePanel = null;
			JViewer sourceViewer = null;
			boolean actionValid = true;		
			
			if (canImport(c, transferDataFlavors)) {
								
				try {
					transferableData = (TransferableData) t.getTransferData(TransferableData.DATA_FLAVOR);

					// A source that is not a JViewerPanel skips the checks below and is accepted
					// as it is.
					if (transferableData.getSource() instanceof JViewerPanel) {
						sourcePanel = (JViewerPanel) transferableData.getSource();
						
						// Walk up to the JViewer that contains the source panel
						Container parent = sourcePanel.getParent();
						
						// Expects the source panel to sit somewhere inside a JViewer.
						while (!(parent instanceof JViewer)) {
							parent = parent.getParent();
						}
						
						sourceViewer = (JViewer) parent; 
						
						// A pane dropped onto itself is rejected; a pane from the same viewer
						// needs internal drag-and-drop, and one from another viewer needs drop
						// enabled.
						if (sourcePanel == JViewerPanel.this) {
							actionValid = false;
						}
						
						if (!getJViewer().isInternalDragAndDropEnabled() && (sourceViewer == getJViewer())) {
							actionValid = false;
						}
						
						if (!getJViewer().isDropEnabled() && (sourceViewer != getJViewer())) {
							actionValid = false;
						}
					}
					
					if (actionValid) {
						// The reconnect runs on its own thread, so importData returns true as soon
						// as the task has started, without waiting for it.
						new DropTask(transferableData).start();
						retBoolean = true;
					}
				} catch (IOException ex) {
					MineRioLog.logError(JViewerPanel.class, ERROR_UNABLE_TO_PERFORM_DROP_OPERATION, ex);
				} catch (UnsupportedFlavorException ex) {
					MineRioLog.logError(JViewerPanel.class, ERROR_UNABLE_TO_PERFORM_DROP_OPERATION, ex);
				}
			}
			
			return retBoolean;
		}
	
		public int getSourceActions(JComponent c) {
			return COPY;
		}
		
		/**
		 * Returns null, so no drag starts, when the viewer has no host or has no connection at
		 * this position.
		 */
		protected Transferable createTransferable(JComponent c) {
			TransferableData transferableData = new TransferableData(JViewerPanel.this, Option.some(JViewerPanel.this.getPosition()));
			Transferable retTransferable = null;
			
			if (getJViewer().getHost() != null) {
				ViewerConnection vc = getJViewer().getConnectionAtPosition(JViewerPanel.this.getPosition()).orSome((ViewerConnection) null);
				if (vc != null) {
					transferableData.setHost(vc.getHost(), vc.getProtocol());
					transferableData.setCamera(vc.getCamera());
					transferableData.setState(getJViewer().getState());
	
					// A time is sent only when not live, so that the drop target can seek to the
					// same moment.
					if (!getJViewer().getState().equals(State.LIVE)) {
						transferableData.setJulianTime(getJViewer().getLastImageTimeAsJulian());
					}
				
					retTransferable = transferableData;
				}
			}
			
			return retTransferable;
		}
	}

	private class DropTask extends Thread {
		private static final String ERROR_TRANSFERABLEDATA_PARAM_CANNOT_BE_NULL = "transferableData parameter cannot be null";
		private TransferableData _transferableData;

		public DropTask(TransferableData transferableData) {
			setTransferableData(transferableData);
		}

		/**
		 * Runs off the event thread. It connects the given camera at this pane's position when a
		 * host and a positive camera are present, seeks when a positive Julian time is given, then
		 * applies the state; a drop that carries no state restarts the viewer.
		 */
		public void run() {
			TransferableData transferableData = getTransferableData();
			uk.org.minerio.swing.State newState = null;
			
			if (transferableData.getHost() != null && transferableData.getCamera() > 0) {
				getJViewer().addConnection(ImageSources.fromHostProtocolAndCamera(transferableData.getHost(), transferableData.getProtocol(), transferableData.getCamera()), getPosition());
			}

			if (transferableData.getJulianTime() > 0) {
				getJViewer().setJulianTime(transferableData.getJulianTime());
			}

			newState = transferableData.getState();

			if (newState != null) {
				if (newState.equals(uk.org.minerio.swing.State.LIVE)) {
					getJViewer().live();
				} else if (newState.equals(uk.org.minerio.swing.State.PAUSED)) {
					// The paused state maps to stop.
					getJViewer().stop();
				} else if (newState.equals(uk.org.minerio.swing.State.PLAY)) {
					getJViewer().play();
				} else if (newState.equals(uk.org.minerio.swing.State.REWIND)) {
					getJViewer().rewind();
				} else if (newState.equals(uk.org.minerio.swing.State.FORWARD)) {
					getJViewer().fastForward();
				}
			} else {
				getJViewer().restart();
			}
		}

		private TransferableData getTransferableData() {
			return _transferableData;
		}

		private void setTransferableData(TransferableData transferableData) {
			if (transferableData == null) {
				throw new NullPointerException(ERROR_TRANSFERABLEDATA_PARAM_CANNOT_BE_NULL);
			}

			_transferableData = transferableData;
		}
	}

	private class MouseHandler extends MouseAdapter {
		public MouseHandler() {
		}

		/**
		 * A press is kept only when some drag is allowed and the viewer is not idle; otherwise no
		 * drag or pan can start from it.
		 */
		public void mousePressed(MouseEvent mouseEvent) {
			if ((getJViewer().isDragEnabled() || getJViewer().isInternalDragAndDropEnabled())
					&& !getJViewer().getState().equals(State.IDLE)) {
				setFirstMouseEvent(mouseEvent);
			}
		}

		/**
		 * Clearing on release means a later drag with no fresh press starts nothing.
		 */
		public void mouseReleased(MouseEvent mouseEvent) {
			setFirstMouseEvent(null);
			super.mouseReleased(mouseEvent);
		}
	}

	private class MouseMotionHandler extends MouseMotionAdapter {
		public MouseMotionHandler() {
		}

		public void mouseDragged(MouseEvent mouseEvent) {
			int dx = 0;
			int dy = 0;
			MouseEvent firstMouseEvent = getFirstMouseEvent();

			// Drag and drop starts only at 100% scale and only after moving more than 5 pixels on
			// either axis. When zoomed, the same gesture pans instead. Where point-and-click
			// telemetry aims (PointAndClickTelemetry.isTriggerEvent) the drag is its zoom box, as
			// JViewer.isInternalDragAndDropEnabled has it for telemetry in multiway.
			boolean aiming = JViewer.telemetryEnabled && getJViewer().getState().equals(State.LIVE)
					&& (getJViewer().getTelemetryEnabledInMultiway() || getJViewer().getLayoutPlugin().getMaxPosition() == 1);
			if (getScaleFactor() == SCALE_100_PERCENT && firstMouseEvent != null && !aiming) {
				dx = Math.abs(mouseEvent.getX() - firstMouseEvent.getX());
				dy = Math.abs(mouseEvent.getY() - firstMouseEvent.getY());

				// For example, a press at (10,10) and a drag to (14,17) give dx 4 and dy 7, and 7
				// > 5 starts the drag.
				if (dx > MINIMUM_DRAG_DISTANCE || dy > MINIMUM_DRAG_DISTANCE) {
					// The drag is exported with the original press event, and the press is cleared
					// so each press starts at most one drag.
					getTransferHandler().exportAsDrag(JViewerPanel.this, firstMouseEvent, TransferHandler.COPY);
					setFirstMouseEvent(null);
				}
			}
		}
	}

	/**
	 * Only registered on the scroll pane; it reads the press recorded by MouseHandler and changes
	 * the cursor of the outer panel.
	 */
	private class PanAndScanHandler extends MouseAdapter implements MouseMotionListener {
		public PanAndScanHandler() {
		}

		public void mouseDragged(MouseEvent mouseEvent) {
			MouseEvent firstMouseEvent = getFirstMouseEvent();

			if (getScaleFactor() > SCALE_100_PERCENT && firstMouseEvent != null) {
				int dx = mouseEvent.getX() - firstMouseEvent.getX();
				int dy = mouseEvent.getY() - firstMouseEvent.getY();
				JViewport viewPort = getJScrollPane().getViewport();
				Point point;

				// The reference point moves to each event, so every step pans only by the movement
				// since the last one.
				setFirstMouseEvent(mouseEvent);

				point = viewPort.getViewPosition();
				// The view moves opposite to the mouse, so the picture follows the pointer.
				point.translate(-dx, -dy);

				int xMax = viewPort.getViewSize().width
						- viewPort.getExtentSize().width;
				int yMax = viewPort.getViewSize().height
						- viewPort.getExtentSize().height;

				// Clamped to 0..viewSize-extent. With a view 1600 wide, an extent of 800 and x at
				// 790, a 20-pixel drag to the left gives 810, which is clamped to 800.
				if (point.x < 0) {
					point.x = 0;
				} else if (point.x > xMax) {
					point.x = xMax;
				}

				if (point.y < 0) {
					point.y = 0;
				} else if (point.y > yMax) {
					point.y = yMax;
				}

				viewPort.setViewPosition(point);
			}
		}

		public void mouseMoved(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
			super.mouseEntered(e);

			if (getScaleFactor() > SCALE_100_PERCENT) {
				setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			}
		}

		public void mouseExited(MouseEvent e) {
			super.mouseExited(e);
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Keeps the overlay size last recorded by a subclass; getSize never returns null, and before
	 * any size is set it is 0x0.
	 */
	private abstract static class RenderPane {
		private Dimension _size;

		public RenderPane() {
		}

		public abstract void prepareToRender(ImageBuffer imageBuffer);

		protected int getHeight() {
			return getSize().height;
		}

		protected int getWidth() {
			return getSize().width;
		}

		protected Dimension getSize() {
			if (_size == null) {
				_size = new Dimension();
			}

			return _size;
		}

		protected void setSize(Dimension size) {
			_size = size;
		}
	}
	
	private class ResizeHandler extends ComponentAdapter {
		public ResizeHandler() {
		}

		/**
		 * Each size change of the scroll pane recomputes the renderer's bounds for the current
		 * aspect and zoom.
		 */
		public void componentResized(ComponentEvent ev) {
			resizeRenderers();
		}
	}

	/**
	 * Caches the active motion-detection zones of the latest frame, keyed by their comment text,
	 * as rectangles scaled to the overlay size.
	 */
	private static class VMDZoneRenderer extends RenderPane implements OverlayRenderer {
		private JViewer _jViewer;
		private Map<String, Rectangle> _vmdZones;

		public VMDZoneRenderer(JViewer jViewer) {
			setJViewer(jViewer);
		}

		public void prepareToRender(ImageBuffer imageBuffer) {
			CommentEvent commentEvent = new CommentEvent(this, imageBuffer.getComment(), imageBuffer.getHost());
			String[] vmdZoneStrings = commentEvent.getVMDZones();
			Set<String> zonesToKeep = new HashSet<String>();

			// The map is locked here and in renderOverlay, so a frame update and a draw cannot
			// change or read it at the same time.
			synchronized (getVMDZones()) {
				if (vmdZoneStrings != null) {
					for (String vmdZoneString : vmdZoneStrings) {
						zonesToKeep.add(vmdZoneString);

						// Only zones not yet in the cache are parsed; zones seen before keep their
						// rectangle.
						if (getVMDZones().get(vmdZoneString) == null) {
							getVMDZones().put(vmdZoneString, parse(vmdZoneString));
						}
					}
				}

				if (!getVMDZones().isEmpty()) {
					// Zones missing from this frame are dropped, and a frame with no zones empties
					// the cache.
					getVMDZones().keySet().retainAll(zonesToKeep);
				}
			}
		}

		public void renderOverlay(Graphics g, int width, int height) {
			// The size is recorded for parse, and cached zones are parsed again whenever it
			// changes.
			if (getWidth() != width || getHeight() != height) {
				// Until the first draw the size is 0x0, so zones parsed earlier are zero-sized
				// until this re-parse.
				setSize(new Dimension(width, height));

				synchronized (getVMDZones()) {
					for (Map.Entry<String, Rectangle> entry : getVMDZones().entrySet()) {
						entry.setValue(parse(entry.getKey()));
					}
				}
			}

			if (getJViewer().isDrawActiveVMDZones()) {
				synchronized (getVMDZones()) {
					Collection<Rectangle> zones = getVMDZones().values();
					Color zoneColor = getJViewer().getActiveVMDZoneColor();

					// With no colour set, the zones are drawn in XOR mode so they stay visible on
					// light and dark video alike.
					if (zoneColor != null) {
						g.setColor(zoneColor);
					} else {
						g.setColor(Color.black);
						g.setXORMode(Color.white);
					}

					for (Rectangle zone : zones) {
						g.drawRect(zone.x, zone.y, zone.width, zone.height);
					}
				}
			}
		}

		private JViewer getJViewer() {
			return _jViewer;
		}

		private Map<String, Rectangle> getVMDZones() {
			if (_vmdZones == null) {
				_vmdZones = new HashMap<String, Rectangle>();
			}

			return _vmdZones;
		}

		private Rectangle parse(String activeVMDZoneString) {
			Rectangle retRectangle = null;
			StringTokenizer stringTokenizer = new StringTokenizer(activeVMDZoneString, ",");
			Dimension size = getSize();
			Dimension resolution = getJViewer().getVMDResolution();

			// The first field is skipped; the next four are the corners x1,y1,x2,y2 in VMD
			// resolution units, and width and height are their differences.
			stringTokenizer.nextToken();

			int x = Integer.parseInt(stringTokenizer.nextToken().trim());
			int y = Integer.parseInt(stringTokenizer.nextToken().trim());
			int width = Integer.parseInt(stringTokenizer.nextToken().trim()) - x;
			int height = Integer.parseInt(stringTokenizer.nextToken().trim()) - y;

			// Each value is multiplied before it is divided so the integer scaling keeps
			// precision. For example, corners 10,20,60,80 at resolution 100x100 on a 400x300
			// overlay give x 40, y 60, width 200 and height 180.
			x *= size.width;
			x /= resolution.width;
			y *= size.height;
			y /= resolution.height;
			width *= size.width;
			width /= resolution.width;
			height *= size.height;
			height /= resolution.height;

			retRectangle = new Rectangle(x, y, width, height);

			return retRectangle;
		}

		private void setJViewer(JViewer jViewer) {
			_jViewer = jViewer;
		}
	}
	
	/**
	 * Holds an optional picture that is stretched over the whole video area; it comes from BMP
	 * buffers only while the viewer's VSD drawing is on.
	 */
	private static class VSDOverlayRenderer extends RenderPane implements OverlayRenderer {
		private JViewer _jViewer;
		private Image _sourceImage;
		
		private VSDOverlayRenderer(JViewer jViewer) {
			setJViewer(jViewer);
		}

		public void renderOverlay(Graphics g, int width, int height) {
			if (getSourceImage() != null) {
				g.drawImage(getSourceImage(), 0, 0, width, height, null);
			}
		}

		public void prepareToRender(ImageBuffer imageBuffer) {
			if (getJViewer().isDrawVSDOverlay()) {
				// Buffers of other types leave the current overlay in place, so it persists across
				// the JPEG frames that follow.
				if (imageBuffer.getMIMEType().equals("image/bmp")) {
					PixMap image = imageBuffer.getPictureData().orSome((PixMap) null);

					if (image != null && !image.isEmpty()) {
						// The pixmap's pixels become an AWT image with one row per scanline of the
						// pixmap's width.
						MemoryImageSource mis = new MemoryImageSource(image.getWidth(), image.getHeight(), image.getPixels(), 0, image.getWidth());

						setSourceImage(Toolkit.getDefaultToolkit().createImage(mis));
					}
				}
			} else if (getSourceImage() != null) {
				setSourceImage(null);
			}
		}

		private void setJViewer(JViewer jViewer) {
			_jViewer = jViewer;
			// A property listener is registered on the viewer for each renderer created.
			jViewer.addPropertyChangeListener(new JViewerPropertyHandler());
		}

		private JViewer getJViewer() {
			return _jViewer;
		}

		private void setSourceImage(Image sourceImage) {
			_sourceImage = sourceImage;
		}

		private Image getSourceImage() {
			return _sourceImage;
		}

		/**
		 * Clears the overlay whenever the camera, host, state, resolution or image format changes,
		 * so an overlay from the old source is not drawn over the new one.
		 */
		private class JViewerPropertyHandler implements PropertyChangeListener {
			private Set<String> validProperties = new HashSet<String>();

			JViewerPropertyHandler() {
				validProperties.add("ViewerControl.Camera");
				validProperties.add("ViewerControl.Host");

				validProperties.add("ViewerControl.State");
				validProperties.add("ViewerControl.PlaybackResolution");
				validProperties.add("ViewerControl.LiveResolution");
				validProperties.add("ViewerControl.ImageFormat");
			}
			
			public void propertyChange(PropertyChangeEvent evt) {
				if (validProperties.contains(evt.getPropertyName())) {
					setSourceImage(null);
				}
			}
		}
	}
}
