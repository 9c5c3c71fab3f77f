package uk.org.minerio.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

import uk.org.minerio.control.PropertyFirer;
import uk.org.minerio.control.PropertyFirers;
import uk.org.minerio.control.RefImageControl;
import uk.org.minerio.i18n.Common;

/**
 * This class lays out and interacts with the thumbnails of the reference images. The images are shown in a row of toggle buttons
 * that respond to click events and update their appearance accordingly. When a reference image button is clicked an event is generated
 * which notifies the {@link RefImageControl} of the selected image. Reference images can be added by the user, in which case
 * a new button will be added to the end of the row. Following the addition of a new button, the panel will be re-sized so as to accommodate the
 * additional button.
 * <br>
 * When images are set the first listed button is activated. When no images are set, a single "No Image" button is shown.
 */
public final class JRefThumbnailPanel extends JPanel implements PropertyChangeListener {
	
	static private final ResourceBundle resources = ResourceBundle.getBundle( JRefThumbnailPanel.class.getName() );
	
	static private final String  THUMB_BTN_TOOLTIP_TXT = resources.getString( "Tooltip" );
	static private final String NO_IMAGE_BTN_TOOLTIP_TXT = resources.getString( "NoImageTooltip" );
	
	private static final int H_GAP = 3;
	private static final int V_GAP = 5;
	
	private List<ImageButton> _thumbs;  // The button list
    private Icon _noImageIcon;
	private final PropertyChangeSupport pcs = new PropertyChangeSupport( this );
	private final PropertyFirer firer = PropertyFirers.getInstance( pcs );
	private ActionListener _buttonHandler = new ButtonHandler();
	private GridBagConstraints _gc;
    private ButtonGroup _buttonGroup;
	private ImageButton _activeBtn;
	private List<File> _thumbNailFiles;
	
	private int _nThumbs; // Number of thumbnails to be displayed
	private boolean _noRefImages = true;
	
	/**
	 * Constructor which accepts the list of thumbnail image files as parameter. 
	 * 
	 * @param tns List of thumbnail images with which the window initialised
	 */
	public JRefThumbnailPanel( List<File> tns )
	{
		setRefImages( tns );
		// Counted from the buttons setRefImages added, so an empty or null list gives the one "No
		// Image" button.
		_nThumbs = getThumbs().size();
		initUI();
	}

	/**
	 * Selects the next thumbnail when a {@link RefImageControl#id} property change is received.
	 */
	@Override
    public void propertyChange( PropertyChangeEvent ev )
	{
		if ( RefImageControl.id.matches( ev ) )
		{
			selectNextThumbnail();
		}
	}
	
	/**
	 * Adds given {@link PropertyChangeListener} to increase monitoring.
	 * 
	 * @param listener {@link PropertyChangeListener}.
	 */
	@Override
    public void addPropertyChangeListener( final PropertyChangeListener listener )
	{
		super.addPropertyChangeListener( listener );
		// The check is needed because the JPanel constructor can call this before the field
		// initialisers have run, when pcs is still null.
		if ( pcs != null )
		{
			pcs.addPropertyChangeListener( listener );
		}
	}
	
	/**
	 * Removes given {@link PropertyChangeListener} so decreasing monitoring
	 * 
	 * @param listener {@link PropertyChangeListener}.
	 */
	@Override
    public void removePropertyChangeListener( final PropertyChangeListener listener )
	{
		// Both the super class list and pcs are updated here.
		super.removePropertyChangeListener( listener );
		pcs.removePropertyChangeListener( listener );
	}
	
	/**
	 * Takes the supplied thumbnail name, generates an icon and adds this on to the end of the row of currently displayed buttons.
	 * 
	 * @param f File
	 */
	public synchronized void addReferenceImage( File f )
	{
		// Only when the flag is set is a fresh empty button appended at column _nThumbs, before
		// the count is recomputed below.
		if ( _noRefImages )
		{
			newDefaultThumbnail( _nThumbs );
		}

		// The flag is set again here whether or not a button was appended above.
		_noRefImages = true;
		getThumbnailFiles().add( f );
		_nThumbs = getThumbnailFiles().size();
		// The new button's index is the last one, e.g. with 3 files listed after f is added the
		// loader fills index 2. The size is read from the file list after f is added to it.
		new ThumbnailImageLoader( f, _nThumbs-1 ).execute();
		RefImageControl.source.changed( firer, null, f.getAbsolutePath() );
		resizeComponent( getPanelWidth(), getPanelHeight() );
	}
	
	/**
	 * Takes a list of files and sets them as the reference images. If the list is null or empty then place a "No Images" icon on the thumbnail.
	 * 
	 * @param files List of thumbnail images to be applied to the reference image list.
	 */
	public synchronized void setReferenceImages( List<File> files )
	{
		setRefImages( files );
	}
	
	/**
	 * @return Dimension of the thumbnail panel.
	 */
	@Override
    public Dimension getPreferredSize()
	{
		return new Dimension( getPanelWidth(), getPanelHeight() );
	}

	/**
	 * @return minimum size.
	 */
	@Override
    public Dimension getMinimumSize( )
	{
	     return getPreferredSize( );
	}
	
	/**
	 * Creates {@link ImageIcon} from the image file name.
	 * 
	 * @param path Image file name and path
	 * @return Image icon
	 */
	static ImageIcon createImageIcon( String path )
	{
		return new ImageIcon( path );
	}
	
	/**
	 * Takes list of files and assigns to private member variable and then calls for all thumbnails to be loaded. If list is null or empty,
	 * just loads a "No Images" Icon into the first thumbnail button.
	 * 
	 * @param files Reference images file names
	 */
	private synchronized void setRefImages( List<File> files )
	{
		if ( files != null && !files.isEmpty() )
		{
			// Buttons are rebuilt before the files are stored and loaded, so every loader index
			// has a button to fill.
			manageThumbnails( files.size() );
			_thumbNailFiles = Collections.synchronizedList( new ArrayList<File>( files ) );
			loadThumbnails();
			// The flag is set here when images are present and cleared in the else branch, so it
			// holds true whenever real images are listed.
			_noRefImages = true;
			// The first button becomes the active one; buttons built at index 0 get the green
			// "selected" border, so this matches what is drawn.
			_activeBtn = getThumbs().get( 0 );
		}
		else if ( files == null || files.isEmpty() )
		{
			// The empty branch leaves _activeBtn untouched, so selecting the next thumbnail still
			// acts on whatever button was active before.
			_noRefImages = false;
			manageThumbnails( 1 );
			_thumbNailFiles = null;
			setNoImageThumbnail( 0 );
		}
	}
	
	/**
	 * Synchronized method to reset the thumbnails.
	 * 
	 * @param nThumbs Number of thumb nails
	 */
	private synchronized void manageThumbnails( final int nThumbs )
	{
		resetThumbnails( nThumbs );
		resizeComponent( getPanelWidth(), getPanelHeight() );
	}
	
	private void resizeComponent( final int w, final int h )
	{
		setPreferredSize( new Dimension( w, h ) );
		revalidate();
	}
	
	/**
	 * (re)Initialises the UI thumbnail panel.
	 */
	private void initUI()
	{
		setLayout( new GridBagLayout() );
	    getGBC().weightx = 1.0;
	    getGBC().weighty = 1.0;
	    getGBC().fill = GridBagConstraints.NONE ;
	    getGBC().gridx = 0; // The column and row position of the component within the grid
	    getGBC().gridy = 0;
        getGBC().insets = new Insets( 5, 5, 5, 5 );
        setSize( getPanelWidth(), getPanelHeight() );
        setPreferredSize( new Dimension( getPanelWidth(), getPanelHeight() ) );
        setMinimumSize( new Dimension( getPanelWidth(), getPanelHeight() ) );
        setMaximumSize( new Dimension( getPanelWidth(), getPanelHeight() ) );
	}
	
	private GridBagConstraints getGBC()
	{
		if ( _gc == null )
		{
			_gc = new GridBagConstraints();
		}
		return _gc;
	}
	
	/**
	 * @return Height of {@link JPanel} thumbnail display panel.
	 */
	private static int getPanelHeight()
	{
		// Fixed height that fits a 48 pixel icon plus the 5 pixel insets and the 2 pixel border.
		return 58;
	}
	
	/**
	 * @return Width of Thumbnail display panel
	 */
	private int getPanelWidth()
	{
		// Each thumbnail gets a 70 pixel column, e.g. 3 thumbnails give a 210 wide panel. With
		// _nThumbs at 0 the width is 0.
		return 70 * _nThumbs;
	}
	
	/**
	 * @return Button handler.
	 */
	private ActionListener getButtonHandler()
	{
		if ( _buttonHandler == null )
		{
			_buttonHandler = new ButtonHandler();
		}
		return _buttonHandler;
	}
	
	/**
	 * @return with Thumbnail file list
	 */
	private List<File> getThumbnailFiles()
	{
		if ( _thumbNailFiles == null )
		{
			_thumbNailFiles = Collections.synchronizedList( new ArrayList<File>() );
		}
		return _thumbNailFiles;
	}
	
	/**
	 * @return List of image buttons
	 */
	private List<ImageButton> getThumbs()
	{
		if ( _thumbs == null )
		{
			_thumbs = Collections.synchronizedList( new ArrayList<ImageButton>() );
		}
		return _thumbs;
	}
	
	/**
	 * Clears the image button list.
	 */
	private void resetThumbs()
	{
		getThumbs().clear();
	}
	
	/**
	 * Determines and returns the required border colour for the button
	 * 
	 * @param i Image index
	 * @return border colour
	 */
	private static Color getBorderColor( int i )
	{
		// Only the first column starts highlighted, matching _activeBtn being the first button.
		return i == 0 ? Color.green : Color.black;
	}
	
	/**
	 * Updates the thumbnail button's image to reflect the new image contained in the 'icon' parameter. If 'null' is passed
	 * in, a 'no image' icon is applied. Also sets the button's file name to the passed in filename.
	 * 
	 * @param icon Thumbnail Icon
	 * @param fn File Name
	 * @param i Thumbnail Index
	 */
	private synchronized void updateThumbnail( final Icon icon, final String fn, final int i )
	{
		// The check allows only indexes from 0 to size-1; callers pass indexes in that range.
		if ( !getThumbs().isEmpty() && ( i >= 0 ) && ( i < getThumbs().size() ) )
		{
			if ( icon != null )
			{
				getThumbs().get( i ).setIcon( icon );
				getThumbs().get( i ).setFileName( fn );
				getThumbs().get( i ).repaint();
			}
			else
			{
				getThumbs().get( i ).setIcon( getNoImageIcon() );
				getThumbs().get( i ).setFileName( null );
				getThumbs().get( i ).repaint();
			}
		}
		// Revalidated even when no button was changed.
		revalidate();
	}
	
	/**
	 * Resets the thumbnail panel. Used when changing the number of thumbnails.
	 * 
	 * @param n Number of default thumbnails.
	 */
	private void resetThumbnails( int n )
	{
		// Buttons are removed from the group and the panel, and the list itself is cleared later
		// in addDefaultThumbnails.
		for ( ImageButton ib : getThumbs() )
		{
			getBtnGroup().remove( ib );
			remove( ib );
			repaint();
		}
		revalidate();
		addDefaultThumbnails( n, 0 );
	}
	
	/**
	 * Adds a new Thumbnail Button at the given column of the thumbnail panel.
	 * 
	 * @param x The column position of the new button within the grid
	 */
	private void newDefaultThumbnail( int x )
	{
		// The shared constraints object is changed in place; add copies it, so later changes do
		// not move buttons already added.
		getGBC().gridx = x;
		ImageButton ib = getDefaultButton( x );
		getThumbs().add( ib );
		getBtnGroup().add( ib );
		add( ib, getGBC() );
		repaint();
	}
	
	/**
	 * Generates the required number of default buttons, starting at the given column.
	 * 
	 * @param thumbs Number of default thumbnails.
	 * @param x The column position of the component within the grid
	 */
	private void addDefaultThumbnails( int thumbs, int x )
	{
		// The start column is kept so the count below includes any columns before x.
		int cells = x;
		resetThumbs();
		for ( int i = 0; i < thumbs; i++ )
		{
			getGBC().gridx = x;
			ImageButton ib = getDefaultButton( x );
			getThumbs().add( ib );        // Add this button to list of buttons
			getBtnGroup().add( ib ); // And to the button group
			add( ib, getGBC() );
			repaint();
			x++;
		}
		// E.g. 3 thumbnails from column 0 give _nThumbs = 3, which sets the panel width.
		_nThumbs = thumbs + cells;
		revalidate();
	}
	
	/**
	 * @param i Button index to be used to determine button border colour.
	 * @return The new button.
	 */
	private ImageButton getDefaultButton( final int i )
	{
		return new ImageButton( new DefaultIcon(), getBorderColor( i ), null );
	}
	
	/**
	 * Places a 'No Image' icon into the button pointed to by the index argument and sets its fileName.
	 * 
	 * @param index Image index into the list of ImageButtons
	 */
	private void setNoImageThumbnail( int index )
	{
		updateThumbnail( getNoImageIcon(), NO_IMAGE_BTN_TOOLTIP_TXT, index );
	}
	
	/**
	 * Kicks off worker threads to load the thumbnails. 
	 */
	private void loadThumbnails()
	{
		int i = 0;
		for ( File f : getThumbnailFiles() )
		{
			new ThumbnailImageLoader( f, i++ ).execute();
		}
	}
	
	/**
	 * @return Button group.
	 */
	private ButtonGroup getBtnGroup()
	{
		if ( _buttonGroup == null )
		{
			_buttonGroup = new ButtonGroup();
		}
		return _buttonGroup;
	}	
	
	/**
	 * Selects the next thumbnail in the list, wrapping round to the first, and notifies the RefImageControl.
	 */
	private void selectNextThumbnail()
	{
		if ( _activeBtn == null )
		{
			return;
		}

		// Wraps round, e.g. active index 2 of 3 gives (2+1)%3 = 0. If _activeBtn is no longer in
		// the list, indexOf returns -1 and the search starts at the first button. Hidden buttons
		// are skipped.
		int n = getThumbs().size();
		int i = getThumbs().indexOf( _activeBtn );
		ImageButton ib = null;
		for ( int k = 0; k < n && ib == null; k++ )
		{
			i = ( i + 1 ) % n;
			if ( getThumbs().get( i ).isVisible() )
			{
				ib = getThumbs().get( i );
			}
		}
		if ( ib == null )
		{
			return;
		}
		updateBtnStatus( _activeBtn, ib );
		RefImageControl.source.changed( firer, null, ib.getFilename() );
	}

	private void updateBtnStatus( final ImageButton oldBtn, final ImageButton newBtn )
	{
		oldBtn.deselect();
		newBtn.select();
		_activeBtn = newBtn;
		oldBtn.repaint();
		newBtn.repaint();
		revalidate();
	}
	
	/**
	 * Class which provides a single instance of a button which has an associated icon. This is used for all buttons of the display area.
	 * 
	 */
	final class ImageButton extends JToggleButton
	{
		private String filename;
		
		ImageButton( Icon icon, 
				     Color bc,
				     final String fn )
		{
			setIndex();
			filename = fn;
			setIcon( icon );
	        setHorizontalAlignment( CENTER );
	        setVerticalAlignment( CENTER );
	        // Sized from the icon; GridBagLayout then uses the preferred size.
	        setSize( icon.getIconWidth(), icon.getIconHeight() );
	        setContentAreaFilled( false );
	        setBorderPainted( true );
	        setMargin( new Insets( 0, 0, 0, 0 ) );
	        setBorder( BorderFactory.createLineBorder( bc, 2 ) );
	        setText( null);
	        setToolTipText( THUMB_BTN_TOOLTIP_TXT );
			addActionListener( getButtonHandler() );
			
			addMouseListener( new MouseAdapter()
			{
				@Override
                public void mousePressed( MouseEvent e )
				{mouseReleased(e);}

				@Override
                public void mouseReleased( MouseEvent e )
				{
					if( e.isPopupTrigger() )
					{
						JPopupMenu menu = new JPopupMenu();
						
						JMenuItem delete = new JMenuItem( Common.DELETE );
						
						delete.addActionListener( new ActionListener()
						{
							@Override
                            public void actionPerformed( ActionEvent e )
							{
								if(!new File( filename ).delete())
									JOptionPane.showMessageDialog( JRefThumbnailPanel.this, Common.CANNOT_DELETE + ": " + filename );
								// The thumbnail name is taken to end in "_tn.jpg", and the full
								// image has the same name ending in ".jpg"; both files are
								// deleted.
								if(!new File( filename.replaceAll( "_tn\\.jpg",".jpg" ) ).delete())
									JOptionPane.showMessageDialog( JRefThumbnailPanel.this, Common.CANNOT_DELETE + ": " + filename );
								// Only the button is hidden; it stays in the thumbnail list and
								// the button group.
								setVisible( false );
							}
						}	);
						
						menu.add( delete );
						
						menu.show( e.getComponent(),e.getX(),e.getY() );
					}
				}
			}	);
		}
		
		void select()
		{
			setBorder( BorderFactory.createLineBorder( Color.green, 2 ) );
		}
		
		void deselect()
		{
			setBorder( BorderFactory.createLineBorder( Color.black, 2 ) );
		}
		
		void setIndex()
		{ }
		
		void setFileName( final String fn )
		{
			filename = fn;
		}
		
		String getFilename()
		{
			return filename;
		}		
	}
	
	/**
	 * Handler class for the thumbnail panel buttons.
	 * 
	 */
	final class ButtonHandler implements ActionListener
	{
	
		/**
	     * Callback method to process action event when an image button is pressed. When this occurs the
	     * pressed button is highlighted as active and the previous one is un-highlighted. Once this is done
	     * an event is generated by which the new image is made active.
		 */
		@Override
        public void actionPerformed( ActionEvent e )
		{
			ImageButton ib = ( ImageButton ) e.getSource();
			// If _activeBtn is null, as when no images were ever set, the pressed button is used
			// as the old one too.
			updateBtnStatus( _activeBtn != null ? _activeBtn : ib, ib );
			RefImageControl.source.changed( firer, null, ib.getFilename() );
		}
	}

	private Icon getNoImageIcon()
	{
		if ( _noImageIcon == null )
		{
			_noImageIcon = new NoImageIcon();
		}
		return _noImageIcon;
	}
	
	/**
	 * Used to invoke {@link JRefThumbnailPanel#createImageIcon(String)} outside the EDT so as to prevent the app hanging
	 * while loading the associated image.
	 * 
	 */
	public final class ThumbnailImageLoader extends SwingWorker<Icon, Void>
	{
		private final File file;
		private Icon icon;
		private final int index;
		
		ThumbnailImageLoader( final File f, final int i )
		{
			file = f;
			index = i;
		}
		 
		@Override
        protected Icon doInBackground()
		{
			// A null file gives a null icon, and updateThumbnail shows the "No Image" icon for it.
			return file == null ? null : createImageIcon( getFileName() );
		}
 
		@Override
        protected void done()
		{
			try
			{
				icon = get();
				updateThumbnail( icon, getFileName(), index );
			}
			catch ( ExecutionException e )
			{
				// A failed load is only logged, and the button keeps its placeholder icon.
				Logger.getLogger( getClass() ).error( "", e );
			}
			catch ( InterruptedException e )
			{
				Logger.getLogger( getClass() ).error( "", e );
			}
		}
		
		private String getFileName()
		{
			// A null file gives an empty name, which updateThumbnail never stores since a null
			// file yields a null icon.
			return file != null ? file.getAbsolutePath() : "";
		}
	}
	
	 /**
     * Placeholder {@link Icon} used for buttons whose thumbnail image has not been loaded.
     * 
     */
	private static final class DefaultIcon implements Icon
	{
		@Override
        public int getIconHeight()
		{
			return 48;
		}
		
		@Override
        public int getIconWidth()
		{
			return 64;
		}

		@Override
        public void paintIcon( final Component component, final Graphics gc, final int x, final int y )
		{
			// Draws only an outline the size of a thumbnail, so empty slots keep the row layout.
			gc.drawRect( x, y, getIconWidth(), getIconHeight() );
		}		
	}
	
private static final class NoImageIcon implements Icon
{

	@Override
    public int getIconHeight()
	{
		return 48;
	}

	@Override
    public int getIconWidth()
	{
		return 64;
	}

	@Override
    public void paintIcon( final Component component, final Graphics gc, final int x, final int y )
	{
		  Graphics2D g2d = ( Graphics2D ) gc;
		  g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		 
		  final int width = getIconWidth();
		  final int height = getIconHeight();
		  final int bottom = y + height;
		  final int right = x + width;
	
		  g2d.setColor( Color.green );
		  // Draws a green cross from corner to corner over the icon's 64 by 48 area.
		  g2d.drawLine( x, y, right, bottom );
		  g2d.drawLine( x, bottom, right, y );
	}
	}	
}
