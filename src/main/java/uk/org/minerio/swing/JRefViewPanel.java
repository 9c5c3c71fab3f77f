package uk.org.minerio.swing;

import fj.data.Option;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

import uk.org.minerio.control.PropertyFirer;
import uk.org.minerio.control.PropertyFirers;
import uk.org.minerio.control.RefImageControl;

/**
 * Displays the currently active reference image at full resolution.	
 */
public final class JRefViewPanel extends JComponent implements PropertyChangeListener
{

	private static final long serialVersionUID = 1L;
	private static final String NO_IMAGE_STRING = "No Image Found!";
    private static final int PANEL_WIDTH = 320, PANEL_HEIGHT = 256;

    // Property wiring:
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private final PropertyFirer firer = PropertyFirers.getInstance(pcs);
	
    private BufferedImage image;

    private int pWidth, pHeight; // panel size
    private int imWidth, imHeight; // image dimensions
    private boolean drawImage = true; // false is separate message is to be drawn
    
    /**
     * Creates a new JRefViewPanel of PANEL_WIDTH x PANEL_HEIGHT without an image.
     * Until the image is set through {@link #setReferenceImages},
     * a text message will be shown rather than a picture.
     */
    public JRefViewPanel()
    {
        super();
        
        pWidth = PANEL_WIDTH;
        pHeight = PANEL_HEIGHT;
        
        // Add listeners:
        addMouseListener(new MouseHelper());
        addComponentListener(new RefImagePanelResizedHandler());
    }
    
    
    /**
     * Creates a new JRefViewPanel of PANEL_WIDTH x PANEL_HEIGHT with several images.
     * 
     * @param files 
     *            the image Files whose images are to be loaded.
     * 
     */
    public JRefViewPanel(final List<File> files)
    {
        this();
        setReferenceImages(files);
    }
    
    
    /**
     * Sets the container of reference images (clear it if empty)
     */
    public synchronized void setReferenceImages(final List<File> files){
    	
    	if (files != null && !files.isEmpty()){

			// Every file is read in the background and each finished read replaces the image, so
			// the one that finishes last stays shown.
			for (File file: files){
				loadRefImage(file);
			}

    	} else {
    		this.setImage(null);
    	}
    }
	
	
	@Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }


	@Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }
	
	
    //utility to return a ref image file from a ref TN file
    private static Option<File> getRefImageFile(String refTNFileName){
    	StringBuffer sb = new StringBuffer(refTNFileName);
    	// Removes the first "_tn", so ref_cam_1_tn.jpg maps to ref_cam_1.jpg; a name without "_tn"
    	// gives none.
    	int i = sb.indexOf("_tn");
    	if(i < 0) return Option.none();
    	sb = sb.delete(i, i + "_tn".length());
		return Option.some(new File(sb.toString()));
    }
    
    
	/**
	 * Property changed, e.g. selected reference image changed.
	 * Load the references image associated with the thumbnail file
	 * e.g. ref_cam_1.jpg is associated with ref_cam_1_tn.jpg
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent ev) {
	   if(RefImageControl.source.matches(ev)){
		 Option<String> tnFileName = RefImageControl.source.newValue(ev);
		 boolean doneSomething = false;
		 // The loops run only when an option is some, and an absent or unmapped name shows the
		 // no-image message instead.
		 for(String filename : tnFileName){
			 for(File refFile : getRefImageFile(filename)){
				loadRefImage(refFile);
				doneSomething = true;
			 }
		 }
		 if(!doneSomething)setImage(null);
	   }
	}
	
    /**
     * Uses the image from the given im.
     */
    public synchronized
	void setImage(BufferedImage im)
    {
    	// If given image, display it.  If not, draw "No Image Found!"
    	if(im != null) 
    	{
    		image = im;
	        // Saves the source size so paintComponent can scale the whole image into the panel.
	        imWidth = image.getWidth(this);
	        imHeight = image.getHeight(this);
	        drawImage = true;
    	}
    	else
    	{
    		// The old image is kept but not drawn, and a later setImage replaces it.
    		drawImage = false;
    	}
    	
    	repaint();
        
    } // end of setImage()
	
	
    @Override
    public void paintComponent(Graphics g)
    {
    	if(drawImage){
	        // Stretches the full image to the panel size, ignoring aspect ratio.
	        g.drawImage(image, 0, 0, pWidth, pHeight,   // to these dimensions
	                     0, 0, imWidth, imHeight, this); // from these dimensions
    	}
    	else{
    		g.setColor(Color.black);
    		g.fillRect(0, 0, pWidth, pHeight);

    		g.setColor(Color.white);
    		Font f = new Font("Sans-serif", Font.BOLD, 18);
    		g.setFont(f);
    		FontMetrics fm = g.getFontMetrics();
    		final int w = fm.stringWidth(NO_IMAGE_STRING);
    		final int h = fm.getHeight();

    		// Centred on the live component size; h is subtracted from the baseline, so the text
    		// sits slightly high.
    		g.drawString(NO_IMAGE_STRING, 
    				(getWidth() - w)/2, (getHeight() - h)/2);
    	}
    } // end of paintComponent()
    
    
    @Override
    public Dimension getPreferredSize()
    {
        return new Dimension(pWidth, pHeight);
    } 

    @Override
    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize()
    {
        return getPreferredSize();
    }
    
    private void loadRefImage(final File f){
 	   new ImageReader(f).execute();
 	}
    
    private void switchRefImage(){
 	   RefImageControl.id.changed(firer, null, null);
    }
    
    /**
     * Background thread to read image in.
     */
    private final class ImageReader extends SwingWorker<BufferedImage, Void>
    {
        private final File imFile;
        private BufferedImage im;
        
        
        private ImageReader(final File f)
        {
            imFile = f;
        }

        @Override
        protected BufferedImage doInBackground()
                throws IOException
        {
            // ImageIO.read returns null for a format it cannot read, which then shows the no-image
            // message.
            return ImageIO.read(imFile);
        }
        
        @Override
        protected void done()
        {
            try
            {
                // On a failed read im stays null, or keeps an earlier value, and setImage is still
                // called on the event thread.
                im = get();
            }
            catch (ExecutionException e)
            {
                Logger.getLogger(getClass()).error("", e);
            }
            catch (InterruptedException e)
            {
                Logger.getLogger(getClass()).error("", e);
            }
            setImage(im);
        }
    }
    
    final class MouseHelper extends MouseAdapter
    {
    	// Handles clicks on the component.
        @Override
        public void mouseClicked(MouseEvent e){
        	switchRefImage();
        }
    }
    
    final class RefImagePanelResizedHandler extends ComponentAdapter{
        @Override
        public void componentResized(ComponentEvent ev){
            Dimension size = getSize();
            // Tracks the actual size so images and the background fill the resized panel.
            pWidth = size.width;
            pHeight = size.height;
            repaint();
        }
    }

}
