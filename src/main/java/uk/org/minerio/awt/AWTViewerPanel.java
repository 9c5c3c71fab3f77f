package uk.org.minerio.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.swing.border.Border;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import uk.org.minerio.control.ViewerPanel;
import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.io.ImageBuffer;

/**
 * The AWTViewerPanel class is responsible for displaying the camera image,
 * overlay and title for one position of a {@link LightweightViewer}.
 */
public final class AWTViewerPanel extends Component implements ViewerPanel {
    private static Logger log = Logger.getLogger( AWTViewerPanel.class );
    private LightweightViewer viewer;
    private Dimension bufferSize = new Dimension ( 640, 480 );
    private Dimension targetSize = new Dimension ( 640, 480 );
    private Point targetOrigin = new Point ( 0, 0 );
    private Image background = null;
    private Image overlay = null;
    private Image buffer = null;
    private String title = "";
    private int position = 0;
    private Method realCreateImage = null;

    // VMD zones to display
    private String activeVMDZones[] = null;

    // per-panel style settings - combined with the settings of the viewer
    private boolean titlesVisible = true;
    private boolean systemNameVisible = true;
    private boolean cameraNameVisible = true;
    private boolean cameraNumberVisible = true;
    private boolean timeVisible = true;
    private boolean dateVisible = true;
    private boolean showIdleImage = true;
		
    public AWTViewerPanel ( LightweightViewer viewer, int position ) {
        // Parameter types of the image creation methods
        Class[] args = { int.class, int.class };
        addComponentListener ( new ComponentAdapter() {
            public synchronized void componentResized ( ComponentEvent ce ) {
                // The buffer and the layout are rebuilt only for a non-zero size, because an image
                // of width or height 0 cannot be created.
                bufferSize = getSize();
                if ( bufferSize.width > 0 && bufferSize.height > 0 ) {
                    // The buffer is created before the target dimensions are calculated and the
                    // repaint is requested, so the repaint draws into a buffer of the new size.
                    createBuffer();
                    calculateTargetDimensions();
                    repaint();
                }
            }
        } );
        this.viewer = viewer;
        this.position = position;
        setCursor ( Cursor.getDefaultCursor() );
        try {
            // Check for Java version
            realCreateImage = Component.class.getMethod( "createImage", args );
            // The second lookup overwrites the first. createVolatileImage is used where the
            // runtime has it, and createImage is kept when the second lookup throws
            // NoSuchMethodException. If neither method exists, realCreateImage stays null and
            // createBuffer only logs the failure.
            realCreateImage = Component.class.getMethod( "createVolatileImage", args );
        } catch ( NoSuchMethodException ex ) {
            // Keep whichever method was found
        }
    }
    /** 
     * Set the panel to display the idle image for the specified viewer.
     * 
     * @param	idleImage	An image to display while the panel is idle
     */
    public void showIdleImage ( Image idleImage ) {
    	setBufferedImage ( idleImage );
    }
    /** 
     * Set the panel to display the blanking image for the specified viewer.
     * 
     * @param	blankingImage	The blanking image to display
     */
    public void showBlankingImage ( Image blankingImage ) {
    	setBufferedImage ( blankingImage );
    }
    /** 
     * Set the panel to show the timeout image for the specified viewer.
     * 
     * @param	timeoutImage	The timeout image to display
     */
    public void showTimeoutImage ( Image timeoutImage ) {
    	setBufferedImage ( timeoutImage );
    }
    /**
     * Render the data in the specified ImageBuffer to the panel.
     * 
     * @param	imageBuffer	The ImageBuffer object to display
     */
    public void renderImageBuffer ( ImageBuffer imageBuffer ) {
        // Not used in this viewer
    }
    /** Set the border properties
	 *
	 * @param	border		The border for the ViewerPanel 
	 */
    public void setBorder ( Border border ) {
        // Replace the setBorder method so that it does nothing.
        // Borders are not supported by this implementation of the ViewerPanel
    }

    /**
     * Get the BufferedImage currently being displayed on this viewer panel.
     * 
     * @return	The BufferedImage object currently being shown
     */
    public BufferedImage getBufferedImage () {
        // This throws ClassCastException when the current image is not a BufferedImage, for
        // example a volatile or toolkit image.
        return ( BufferedImage ) background;
    }
    /**
     * Set the BufferedImage to be displayed on this viewer panel
     * 
     * @param	img		The image to display on the panel
     */
    public synchronized void setBufferedImage ( Image img ) {
        // The buffer is created lazily here in case no resize has happened yet. It then uses the
        // default 640 x 480 size.
        if ( buffer == null )
            createBuffer();
        background = img;
        // A new image clears the overlay and title from the previous source, so a stale caption is
        // not drawn over an idle, blanking or timeout image.
        overlay = null;
        title = "";
        repaint();
    }
    /**
     * Get the camera that is currently associated with this viewer panel.
     * 
     * @return	The camera number
     */
    public int getChannel() {
        return viewer.getConnectionAtPosition ( position ).getCamera();
    }
    /**
     * Get the position that is associated with this viewer panel.
     * 
     * @return	The viewer panel position
     */
    public int getPosition() {
        return position;
    }
    /**
     * Set the comment/text information to display on this viewer panel.
     * 
     * @param	ce		The CommentEvent object
     */
    public void setCommentEvent ( CommentEvent ce ) {
        // Zones are stored only while the viewer draws them, so earlier zones remain if the flag
        // is later switched off and then on.
        if ( viewer.isDrawActiveVMDZones() )
            activeVMDZones = ce.getVMDZones();
        title = extractTitleString ( ce );
    }
		
    /**
     * Override Component.update() to call paint() directly.
     * 
     * @param	g		The Graphics object to be drawn on 
     */
    public void update ( Graphics g ) {
        // Painting skips the default clear of update. drawBuffer fills the whole area itself, so
        // flicker is avoided.
        paint ( g );
    }
		
    /**
     * Paint this component's image buffer onto the panel.
     */
    public void paint ( Graphics g ) {
        // Draw the component into the off-screen buffer, and then render 
        // the whole buffer to the on-screen graphics context if 
        // double-buffering is enabled. 
        if ( viewer.isDoubleBuffering() && buffer != null ) {
            // The whole frame is composed off-screen and then copied in one drawImage call.
            drawBuffer ( buffer.getGraphics() );
            g.drawImage ( buffer, 0, 0, this );
        } else {
            drawBuffer ( g );
        }
    }
    /**
     * Get the current buffer size for the viewer panel.
     * 
     * @return	Dimension The buffer size
     */
    public Dimension getBufferSize() {
        return bufferSize;
    }
    /**
     * Get the target size of the drawing buffer for this viewer panel
     * 
     * @return	Dimension	The viewer panel target size
     */
    public Dimension getTargetSize() {
        return targetSize;
    }
		
    /**
     * Get the target origin of the drawing buffer for this viewer panel
     * 
     * @return	Point	The origin of the viewer panel target size
     */
    public Point getTargetOrigin() {
        return targetOrigin;
    }
    /**
     * Set or unset the 'show idle image' property of this viewer panel.
     * 
     * @param	b	Boolean value to indicate whether the image should be shown
     */
    public void setShowIdleImage ( boolean b ) {
        showIdleImage = b;
    }
    /**
     * Determine if the idle image should be drawn onto this viewer panel.
     * 
     * @return	Boolean value indicating whether the idle image should 
     *			be drawn onto the viewer panel
     */
    public boolean isShowIdleImage() {
        return showIdleImage;
    }
    /**
     * Recalculate the dimensions of the viewer panel taking into account any 
     * gaps between viewer panels and the height of the title.
     */
    public void calculateTargetDimensions() {
        Dimension aspectRatio = viewer.getDefaultAspectRatio();
        int hgap, vgap;	
		
        // Calculate gaps around edges of viewer panel
        hgap = viewer.getHorizontalGap();
        vgap = viewer.getVerticalGap();
		
        // Calculate target dimensions, from buffer size
        targetSize = new Dimension ( bufferSize.width - ( 2 * hgap ), 
                                     bufferSize.height - ( 2 * vgap ) );
        targetOrigin = new Point ( hgap, vgap );
		
        // If titles are visible, shift the target origin based on 
        // position of title, and subtract title height from target size 
        Graphics g = getGraphics();
        if ( isTitlesAreVisible() ) {
            int fontHeight = 0;
            if ( g != null )
                fontHeight = g.getFontMetrics().getHeight();
            // The title height is taken off the image area so that the title and the picture do
            // not overlap.
            targetSize.height -= fontHeight;
            // 16: title at the top
            if ( viewer.getTitlePosition() == 16 )
                targetOrigin.y = fontHeight;
			
            if (	viewer.isMaintainAspectRatio() ) {
                // This fits the target to the default aspect ratio. With a 4:3 ratio and a 640 x
                // 400 target, 640 > 400*4/3 = 533, so the width shrinks to 533. A zero ratio width
                // or height would divide by zero.
                if ( targetSize.width > 
                    ( ( targetSize.height * aspectRatio.width ) / aspectRatio.height ) )
                    targetSize.width = 
                        ( ( targetSize.height * aspectRatio.width ) / aspectRatio.height );
                else
                    targetSize.height = 
                        ( ( targetSize.width * aspectRatio.height ) / aspectRatio.width );
                // 34: right aligned, 33: centred
                if ( viewer.getTitleAlignment() == 34 )
                    targetOrigin.x = bufferSize.width - targetSize.width;
                else if ( viewer.getTitleAlignment() == 33 )
                    targetOrigin.x = ( bufferSize.width - targetSize.width ) / 2;
                // 17: title at the bottom
                if ( viewer.getTitlePosition() == 17 )
                    targetOrigin.y = bufferSize.height - targetSize.height - fontHeight;
            }
        } else {
            if (	viewer.isMaintainAspectRatio() ) {
                if ( targetSize.width > 
                    ( ( targetSize.height * aspectRatio.width ) / aspectRatio.height ) ) {
                    targetSize.width = 
                        ( ( targetSize.height * aspectRatio.width ) / aspectRatio.height );
                    // Without titles, the letterboxed image is centred on whichever axis was
                    // reduced.
                    targetOrigin.x = ( bufferSize.width - targetSize.width ) / 2;
                } else {
                    targetSize.height = 
                        ( ( targetSize.width * aspectRatio.height ) / aspectRatio.width );
                    targetOrigin.y = ( bufferSize.height - targetSize.height ) / 2;
                }
            }
        }
    }
    /**
     * Get the background image for this viewer panel.
     * 
     * @return	The background image that is being drawn on this viewer panel
     */
    public BufferedImage getBackgroundImage() {
        return ( BufferedImage ) background;
    }
    /**
     * Set the background image for this viewer panel.
     * 
     * @param	img		The background image to draw on this viewer panel
     */
    public void setBackgroundImage ( Image img ) {
        background = img;
    }
    /**
     * Set the overlay image for this viewer panel.
     * 
     * @param	img		The overlay image to draw on this viewer panel
     */
    public void setOverlayImage ( Image img ) {
        overlay = img;
    }
    /**
     * Allow subclasses to perform additional drawing to the Graphics object
     * during the paint() method.  This method is empty by default.
     * 
     * @param	g		The Graphics object to be drawn on
     */
    public void performSpecialisedPainting ( Graphics g ) {
        // By default, this method does nothing.
    }
    /**
     * Set whether titles are visible for the AWTViewerPanel.  The titles will 
     * only be displayed if the LightweightViewer class is also set to show 
     * titles.
     * 
     * @param	b	Boolean value stating if the titles should be displayed
     */
    public void setTitlesAreVisible ( boolean b ) {
        titlesVisible = b;
    }
    /**
     * Determine if the titles are visible for this viewer panel.
     * 
     * @return	Boolean value to indicate whether titles are visible or not
     */
    public boolean isTitlesAreVisible() {
        // Each title flag takes effect only when both this panel and the viewer enable it.
        return titlesVisible && viewer.isTitlesAreVisible();
    }
    /**
     * Set whether the camera name will be displayed in the title for this 
     * viewer panel.
     * 
     * @param	b		Boolean value to indicate if camera name will be 
     *			displayed in the title
     */
    public void setTitlesIncludeCameraName ( boolean b ) {
        cameraNameVisible = b;
    }
    /**
     * Determine if camera name should be included in the title text for this
     * viewer panel.
     * 
     * @return	Boolean value to indicate whether the camera name should 
     *			be included in the title
     */
    public boolean isTitlesIncludeCameraName() {
        return cameraNameVisible && viewer.isTitlesIncludeCameraName();
    }
    /**
     * Set whether the camera number will be included in the title (for this 
     * viewer panel).  The titles will only be displayed if the 
     * <I>titlesIncludeCameraNumber</I> setting in the associated LightweightViewer 
     * class is also set to true.
     * 
     * @param	b		Boolean value stating if the camera number should be 
     *			included in the viewer title
     */
    public void setTitlesIncludeCameraNumber ( boolean b ) {
        cameraNumberVisible = b;
    }
    /**
     * Determine if the camera number should be included in the title text for 
     * this viewer panel.
     * 
     * @return	Boolean value to indicate whether the camera number should 
     *			be included in the title
     */
    public boolean isTitlesIncludeCameraNumber() {
        return cameraNumberVisible && viewer.isTitlesIncludeCameraNumber();
    }
    /**
     * Set whether the system name will be included in the title (on this viewer
     * panel).
     * 
     * @param	b		Boolean value to indicate whether the system name 
     *			should be included in the viewer title
     */
    public void setTitlesIncludeSystemName ( boolean b ) {
        systemNameVisible = b;
    }
    /**
     * Determine if the system name should be included in the title text for this
     * viewer panel.
     * 
     * @return	Boolean value to indicate whether the system name should 
     *			be included in the title text
     */
    public boolean isTitlesIncludeSystemName() {
        return systemNameVisible && viewer.isTitlesIncludeSystemName();
    }
    /**
     * Set whether the date will be included in the viewer title (on this viewer 
     * panel).
     * 
     * @param	b		Boolean value to indicate if the date should be 
     *			included in the viewer title
     */
    public void setTitlesIncludeDate ( boolean b ) {
        dateVisible = b;
    }
    /**
     * Determine if the current date value should be included in the title text
     * for this viewer panel.
     * 
     * @return	Boolean value to indicate whether the date should be 
     *			displayed in the title
     */
    public boolean isTitlesIncludeDate() {
        return dateVisible && viewer.isTitlesIncludeDate();
    }
    /**
     * Set whether time will be included in the title (for this viewer panel).
     * 
     * @param	b		Boolean value to inidicate whether the time should be 
     *			included in the viewer title
     */
    public void setTitlesIncludeTime ( boolean b ) {
        timeVisible = b;
    }
    /**
     * Determine if the current time should be included in the title text for 
     * this viewer panel.
     * 
     * @return	Boolean value to indicate whether the current time should be 
     *			displayed in the viewer title
     */
    public boolean isTitlesIncludeTime() {
        // Check the settings of this viewer panel and the parent lightweight viewer
        return timeVisible && viewer.isTitlesIncludeTime();
    }

    /**
     * Create the off-screen image buffer for this component, using the
     * image creation method that was found reflectively at construction.
     */
    private void createBuffer() {
        // The Integers will be unwrapped into primitive types for the
        // reflective method call.
        Object[] args = new Object[2];
        args[0] = new Integer ( bufferSize.width );
        args[1] = new Integer ( bufferSize.height );
        try {
            // On any failure, such as a null method, buffer keeps its previous value. It stays
            // null if no buffer was ever made, and paint then draws straight to the screen.
            buffer = ( Image ) realCreateImage.invoke ( this, args );
        } catch ( Exception ex ) {
            if ( log.isEnabledFor( Level.DEBUG ) )
                log.debug( ex.getMessage() );
        }
    }
    /**
     * Draw the current title string onto the buffered image for this viewer
     * panel.
     * 
     * @param	g		The Graphics object to draw on to
     * @param	title	The title string to draw  
     * @see		#extractTitleString
     */
    private void drawTitle ( Graphics g, String title ) {
        int title_width = 0;
        int title_height = 0;
        int x_pos = 0;
        int y_pos = 0;
		
        // If the title is too long for the buffer, default to left align
        // Use the position from the parent viewer to align the title.
        g.setFont ( viewer.getFont() );
        title_width = g.getFontMetrics().stringWidth ( title );
        title_height = g.getFontMetrics().getHeight();
        // Titles at least as wide as the buffer stay left aligned at x = 0, so their start remains
        // visible.
        if( title_width < bufferSize.width ){
            // 33: centred, 34: right aligned
            if ( viewer.getTitleAlignment() == 33 )
                x_pos = ( bufferSize.width - title_width ) / 2;
            else if ( viewer.getTitleAlignment() == 34 )
                x_pos = bufferSize.width - title_width;
        }
        // Use the position from the parent viewer to place the title
        if( viewer.getTitlePosition() == 16 )
            y_pos = title_height - g.getFontMetrics().getDescent();
        else
            y_pos = bufferSize.height - g.getFontMetrics().getDescent();
					
        // Shift the title slightly if this viewer panel is highlighted
        if ( viewer.isSelectActivePosition() &&
             viewer.getActivePosition() == position &&
             ( viewer.getHorizontalGap() == 0 || viewer.getVerticalGap() == 0 ) ) {
            // 32: left aligned
            if ( viewer.getTitleAlignment() == 32 )
                x_pos += 2;
            else if ( viewer.getTitleAlignment() == 34 )
                x_pos -= 2;
            if ( viewer.getTitlePosition() == 16 )
                y_pos += 2;
            else
                y_pos -= 2;
        }
        // Draw the title onto the buffer image using calculated values
        g.drawString ( title, x_pos, y_pos );			
    }
    /**
     * Draw this viewer panel's buffered image to the specified graphics context.
     * 
     * @param	g		Graphics context to draw the panel to
     */
    private void drawBuffer ( Graphics g ) {
        ViewerConnection conn = null;
        int hgap = 0, vgap = 0;
		
        // Fill the background with the background color
        g.setColor ( this.getBackground() );
        g.fillRect ( 0, 0, bufferSize.width, bufferSize.height );

        // If the current position is currently selected, draw a rectangle 
        // around it.  If the horizontal or vertical gap is zero, draw a
        // frame inside the buffer
        if ( viewer.isSelectActivePosition() && 
             viewer.getActivePosition() == position ) {
            g.setColor ( viewer.getActivePositionColor() );
            hgap = viewer.getHorizontalGap();
            vgap = viewer.getVerticalGap();
            // With both gaps set, the frame is a filled border as wide as the gaps. Otherwise a
            // 2-pixel outline is drawn just inside the edges.
            if ( hgap > 0 && vgap > 0 ) {
                g.fillRect ( 0, 0, bufferSize.width, bufferSize.height );
                g.setColor ( this.getBackground() );
                g.fillRect ( hgap, vgap, bufferSize.width - ( 2 * hgap ), 
                             bufferSize.height - ( 2 * vgap ) );
            } else {
                g.drawRect ( 0, 0, bufferSize.width - 1, bufferSize.height - 1 );
                g.drawRect ( 1, 1, bufferSize.width - 3, bufferSize.height - 3 );
            }
        }
        g.setColor ( this.getForeground() );
		
        // Do not attempt to draw anything if no buffered image is available
        if ( background == null )
            return;
		
        if ( isTitlesAreVisible() )
            drawTitle ( g, title );

        // Redraw the viewer pane with an idle image
        if ( background == viewer.getIdleImage() ) {
            if ( isShowIdleImage() ) {
                if ( viewer.isSelectActivePosition() && viewer.getActivePosition() == position )
                    g.drawImage ( background, 2, 2, bufferSize.width - 4, bufferSize.height - 4, this );
                else
                    g.drawImage ( background, 0, 0, bufferSize.width, bufferSize.height, this );
            }
            return;
        }
				
        // Draw the buffered image and an overlay (if available).  If maintaining
        // aspect ratio, draw the image only into the target buffer size area.
        if ( viewer.isSelectActivePosition() && viewer.getActivePosition() == position &&
             ( hgap == 0 || vgap == 0 ) )
            // Draw the current image to the panel
            g.drawImage ( background, targetOrigin.x + 2, targetOrigin.y + 2, 
                          targetSize.width - 4, targetSize.height - 4, this );
        else
            g.drawImage ( background, targetOrigin.x, targetOrigin.y, 
                          targetSize.width, targetSize.height, this );
        // Draw any overlays that may be present
        if ( overlay != null )
            g.drawImage ( overlay, targetOrigin.x, targetOrigin.y, targetSize.width, targetSize.height, this );
        // Allow sub-classes to perform additional drawing
        performSpecialisedPainting ( g );
        // Draw the active VMD zones over this buffered image
        if ( viewer.isDrawActiveVMDZones() && activeVMDZones != null )
            drawActiveVMDZones ( g );
    }
    /**
     * Draw the active VMD zone boxes over the current buffered image.  If no
     * VMD zone colour is set, the boxes are drawn in XOR paint mode to allow
     * all areas to be seen.
     * 
     * @param	g		The Graphics object to draw on to
     */
    private void drawActiveVMDZones ( Graphics g ) {
        if ( viewer.getActiveVMDZoneColor() != null ) {
            g.setColor ( viewer.getActiveVMDZoneColor() );
        } else {
            g.setColor ( Color.black );
            g.setXORMode ( Color.white );
        }
        for ( int i = 0; i < activeVMDZones.length; i++ ) {
            // Each zone string holds at least five comma-separated integers: an index, then the
            // top-left and bottom-right grid corners. A shorter string makes nextToken throw, and
            // a non-numeric token makes parseInt throw. Either exception ends the paint.
            StringTokenizer st = new StringTokenizer( activeVMDZones[i], "," );
            int index = Integer.parseInt( st.nextToken().trim() );
            // Zone coordinates are scaled from an 80 x 64 grid onto the target area. For example,
            // x = 40 on a 640-wide target gives 40 * 640 / 80 = 320. The multiply comes before the
            // divide, so integer division truncates only once.
            int tlx = Integer.parseInt ( st.nextToken().trim() ) * targetSize.width / 80;	
            int tly = Integer.parseInt( st.nextToken().trim() ) * targetSize.height / 64;
            int brx = Integer.parseInt( st.nextToken().trim() ) * targetSize.width / 80;
            int bry = Integer.parseInt( st.nextToken().trim() ) * targetSize.height / 64;
            // The grid is mapped onto the image area, not the whole panel, so the target origin
            // offset is added after scaling.
            tlx += targetOrigin.x;
            tly += targetOrigin.y;
            brx += targetOrigin.x;
            bry += targetOrigin.y;
            g.drawRect( tlx, tly, brx - tlx, bry - tly );
        }
        // Paint mode is restored after the loop, so a zone colourless XOR setting does not carry
        // into later drawing on the same Graphics.
        g.setColor ( viewer.getForeground() );
        g.setPaintMode();
    }
    /**
     * Obtain a title string suitable for display to the user representing the 
     * relevant information of the specified comment event.
     * 
     * @param	comment		The CommentEvent object that holds the new 
     *						comment time/text etc.
     * @return	The title string
     */
    private String extractTitleString ( CommentEvent comment ) {
        int numTagsUsed = 0;
        StringBuffer temp = new StringBuffer ( 80 );
        String time = null;
        String offset = comment.getUTCOffset();
        GregorianCalendar datetime = new GregorianCalendar();
        int hours = 0;
        boolean pm = false;
        String newtime = null;
		
		
        if ( isTitlesIncludeSystemName() ) {
            if ( numTagsUsed > 0 ) 
                temp.append( " " );
            temp.append( comment.getSiteId() );
            numTagsUsed++;
        }
        if ( isTitlesIncludeCameraNumber() ) {
            if ( numTagsUsed > 0 )
                temp.append( " " );
            temp.append( comment.getNumber() );
            numTagsUsed++;
        }
        if ( isTitlesIncludeCameraName() ) {
            // Camera name follows the number with ":" only when the viewer-level number flag is
            // set. When earlier tags exist and that flag is off, nothing separates the two tags.
            if ( numTagsUsed > 0 ) {
                if ( viewer.isTitlesIncludeCameraNumber() )
                    temp.append( ":" );
            } else {
                // When the name is the first tag, the title starts with a space.
                temp.append( " " );
            }
            temp.append( comment.getName() );
            numTagsUsed++;
        }
        if ( isTitlesIncludeDate() ) {
            if ( numTagsUsed > 0 )
                temp.append( " " );
            temp.append( comment.getDate() );
            numTagsUsed++;
        }
        if ( isTitlesIncludeTime() ) {
            if ( numTagsUsed > 0 )
                temp.append( " " );
            time = comment.getTime();
            // Check whether the UTC offset (in minutes) needs to be applied
            // to the encoder time
            if ( viewer.isTitlesUseGMTOffset() ) {
                // The time string must start with "HH:MM:SS". Characters 0-1, 3-4 and 6-7 are
                // parsed as hour, minute and second, and anything shorter throws.
                datetime.set ( GregorianCalendar.HOUR_OF_DAY, Integer.parseInt( time.substring( 0, 2 ) ) );
                datetime.set ( GregorianCalendar.MINUTE, Integer.parseInt( time.substring( 3, 5 ) ) );
                datetime.set ( GregorianCalendar.SECOND, Integer.parseInt( time.substring( 6, 8 ) ) );
                // The offset is in minutes and may be negative. For example, 23:30:00 with an
                // offset of 60 rolls to 00:30:00, and the calendar carries the day change.
                datetime.add ( GregorianCalendar.MINUTE, Integer.parseInt( offset ) );
                // Characters 11 to 19 of Date.toString() are the "HH:MM:SS" part of "EEE MMM dd
                // HH:mm:ss zzz yyyy". This keeps the same layout as the input for the 12-hour step
                // below.
                time = ( datetime.getTime() ).toString().substring( 11, 19 );
            }
            // Check whether the time needs to be converted to a 12 hour clock
            // and append the time to the title string
            if ( !viewer.isTitlesUse24HourFormat() ) {
                // Hours 12-23 are marked PM, and only 13-23 have 12 subtracted, so 12:05:00
                // becomes "12:05:00PM" and 15:05:00 becomes "3:05:00PM". AM times keep their
                // leading zero and hour 00 stays "00".
                hours = Integer.parseInt( time.substring( 0, 2 ) );
                if ( hours > 11 )
                    pm=true;
                if ( hours > 12 )
                    hours -= 12;
                if (pm)
                    newtime = Integer.toString( hours ) 
                              + time.substring( 2, 8 ) + "PM";
                else
                    newtime = time + "AM" ;
                time = newtime;
            }
            temp.append( time );
            numTagsUsed++;
        }
        return temp.toString();
    }
    /**
     * Get the current title string of this viewer panel.
     *
     * @return The title string.
     */
    public String getTitleString() {
        return title;
    }
}
