/*
 * Paints one image centred in the component, either stretched to fill it or scaled down to keep
 * its aspect ratio when setARKept(true). setImage loads the image on the Swing event thread,
 * waiting until it has fully loaded, so its size is known before it is painted. The preferred size
 * is the image's own size, or 0x0 when there is no image.
 */
package uk.org.minerio.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class JImage extends JComponent implements ComponentListener
{

	private Dimension imageSize = new Dimension( 0, 0 );
	private Image image = null;
	private boolean _isARMaintained = false;

	public JImage()
	{
		super();
		addComponentListener( this );
	}

	public JImage(String f)
	{
		this();
		setImage(f);
	}

	public Image getImage()
	{
		return image;
	}

	public void setImage(String f)
	{
		setImage(Toolkit.getDefaultToolkit().getImage(f));
	}

	public void setImage(final Image newImage)
	{
		SwingUtilities.invokeLater( new Runnable(){
			public void run()
			{
				// The tracker blocks until the image is fully loaded, so getWidth and getHeight
				// return real sizes rather than -1.
				MediaTracker mt = new MediaTracker(JImage.this);
				image = newImage;
				if (image != null)
				{
					mt.addImage(image,0);
					// If the wait is interrupted, the size is still read below.
					try { mt.waitForAll(); } catch (InterruptedException ex) {}
					mt.removeImage(image);
					imageSize = new Dimension(
							image.getWidth(null),
							image.getHeight(null));
					repaint();
				}
				else
				{
					imageSize = new Dimension(0,0);
				}
			}
		});
	}

	// Called when this component is resized.
	public void componentResized( ComponentEvent ce )
	{
		repaint();
	}

	// Called after this component has been moved.
	public void componentMoved( ComponentEvent ce )
	{}

	// Called after this component has been made invisible.
	public void componentHidden( ComponentEvent ce )
	{}

	// Called after this component has been made visible.
	public void componentShown( ComponentEvent ce )
	{}

	/**
	 * Returns the loaded image size, so a layout that respects preferred size shows the image at
	 * its native size.
	 */
	public Dimension getPreferredSize()
	{
		return imageSize;
	}

	public boolean isARKept()
	{
		return _isARMaintained;
	}

	public void setARKept( boolean b )
	{
		_isARMaintained = b;
	}

	protected void paintComponent(Graphics g)
	{
		if (image != null)
		{
			// The origin centres the drawn box: a 200x100 component with a 50-pixel-tall image
			// starts at y=25.
			g.drawImage(image, getXOrigin(), getYOrigin(), getImageWidth(), getImageHeight(), this );
		}
		else
		{
			// With no image, the component is filled with its background colour.
			g.setColor( getBackground() );
			g.fillRect( 0, 0, getWidth(), getHeight() );
		}
	}

	private int getXOrigin()
	{
		return (getSize().width - getImageWidth())/2;
	}
	private int getYOrigin()
	{
		return (getSize().height - getImageHeight())/2;
	}
	private int getImageWidth()
	{
		return _isARMaintained ? scaledWidth() : getSize().width;
	}
	private int getImageHeight()
	{
		return _isARMaintained ? scaledHeight() : getSize().height;
	}
	// Only scale by the minimum factor and do not "scale up" if the image is smaller than the component.
	private double scale()
	{
		// The smaller fit factor is capped at 1.0: a 400x100 image in 200x100 gives min(0.5, 1.0,
		// 1.0) = 0.5, drawn 200x50, while a 50x50 image stays 50x50.
		return Math.min(Math.min((double)getSize().width/(double)imageSize.width, (double)getSize().height/(double)imageSize.height),1.0);
	}
	private int scaledWidth()
	{
		return (int)( scale() * imageSize.width );
	}
	private int scaledHeight()
	{
		return (int)( scale() * imageSize.height );
	}
}
