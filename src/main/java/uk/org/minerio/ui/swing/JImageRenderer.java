package uk.org.minerio.ui.swing;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import uk.org.minerio.graphics.PixMap;
import uk.org.minerio.ui.IImageRenderer;
import uk.org.minerio.ui.OverlayRenderer;

public final class JImageRenderer extends javax.swing.JComponent implements IImageRenderer
{
	
	/**
	 * A resize changes the scale factors, so the cached transform is marked stale before a repaint
	 * is requested.
	 */
	private final class ResizeHandler extends ComponentAdapter
	{
		
		@Override
		public void componentResized(final ComponentEvent ev)
		{
			
			// if we are resized the op is no longer valid
			JImageRenderer.this.setTransformOpValid(false);
			JImageRenderer.this.autoRepaint();
			
		}
		
	}
	
	private static final long			serialVersionUID					= 1L;
	private static final float			ACCELERATION_PRIORITY_MAX			= 1.0f;
	private static final float			ACCELERATION_PRIORITY_HIGH			= 0.9f;
	
	private boolean						_autoRepaint;
	private transient BufferedImage		_sourceImage;
	private transient BufferedImage		_targetImage;
	private transient AffineTransformOp	_transformOp;
	private boolean						_transformOpValid;
	/**
	 * Pixels are copied straight into a TYPE_INT_ARGB raster, so the input must already be ARGB
	 * ints.
	 */
	private static String[] pixelFormats = { "argb" };
	
	
	public JImageRenderer()
	{
		
		super();
		setOpaque(true);
		// Painting draws a scaled offscreen image that covers the whole area, so Swing's extra
		// double buffer is not needed.
		setDoubleBuffered(false);
		_autoRepaint = true;
		addComponentListener(new ResizeHandler());
		
	}
	
	/* Overlays are not supported by this renderer. */
	@Override
	public void addOverlayRenderer(final OverlayRenderer overlayRenderer)
	{
		
	}
	
	@Override
	public JComponent getComponent()
	{
		
		return this;
		
	}
	
	@Override
	public String[] getInputPixelFormats()
	{
		
		return pixelFormats;
		
	}
	
	@Override
	public void clearDisplaySurface()
	{
		
		resetSourceImage();
		autoRepaint();
		
	}
	
	public boolean isAutoRepaint()
	{
		
		return _autoRepaint;
		
	}
	
	@Override
	public int renderImage(final PixMap image)
	{
		
		int ret = -1;
		// A null or empty PixMap returns -1 and leaves the previous frame on screen.
		if (null != image && !image.isEmpty()) ret = 0;
		
		if (0 == ret)
		{
			
			// copy the pixels into the renderer's BufferedImage
			final BufferedImage sourceImage = getSourceImage(image.getWidth(),
					image.getHeight());
			// setDataElements expects exactly width*height ints, which getSourceImage guarantees
			// by rebuilding the image to match.
			sourceImage.getRaster().setDataElements(0, 0, image.getWidth(),
					image.getHeight(), image.getPixels());
			
			// and kick off an update
			autoRepaint();
			
		}
		
		return ret;
		
	}
	
	public void setAutoRepaint(final boolean autoRepaint)
	{
		
		_autoRepaint = autoRepaint;
		
	}
	
	@Override
	protected void paintComponent(final Graphics graphics)
	{
		
		// get hold of our source image to see if we actually have any video
		final BufferedImage sourceImage = _sourceImage;
		
		if (null != sourceImage)
		{
			
			// transform it into a display image
			final BufferedImage targetImage = transformImage(sourceImage);
			
			// and paint our component with the transformed image
			graphics.drawImage(targetImage, 0, 0, null);
			
		}
		else
		{
			
			// paint ourselves with the current background color
			graphics.setColor(getBackground());
			graphics.fillRect(0, 0, getWidth(), getHeight());
			
		}
		
	}
	
	private void autoRepaint()
	{
		
		// With auto-repaint off, a new frame is stored but not shown until the caller repaints.
		if (_autoRepaint) repaint();
		
	}
	
	private BufferedImage getTargetImage()
	{
		
		boolean createOffscreenImage = false;
		final int height = getHeight();
		final int width = getWidth();
		
		if (null == _targetImage)
		{
			
			// no image -- create one
			createOffscreenImage = true;
			
		}
		else if (_targetImage.getWidth() != width)
		{
			
			// the width is different -- create a new image
			createOffscreenImage = true;
			
		}
		else if (_targetImage.getHeight() != height)
		{
			
			// the height is different -- create a new image
			createOffscreenImage = true;
			
		}
		
		if (createOffscreenImage)
		{
			
			// we actually have some space
			if (height > 0 && width > 0)
			{
				
				// create a new pane
				_targetImage = new BufferedImage(width, height,
						BufferedImage.TYPE_INT_ARGB);
				_targetImage.setAccelerationPriority(ACCELERATION_PRIORITY_MAX);
				
			}
			else
			{
				
				// do nothing -- user will have to retry
				_targetImage = null;
				
			}
			
		}
		
		return _targetImage;
		
	}
	
	private AffineTransformOp getTransformOp(final BufferedImage sourceImage)
	{
		
		// The op is rebuilt after a resize or a change in source size and is reused otherwise.
		if (null == _transformOp || !_transformOpValid)
		{
			
			// get the insets
			final Insets insets = getInsets();
			
			// calc the client area
			final double sourceWidth = sourceImage.getWidth();
			final double sourceHeight = sourceImage.getHeight();
			final double targetWidth = getWidth() - insets.left
					- insets.right;
			final double targetHeight = getHeight() - insets.top
					- insets.bottom;
					
			// compute scaling factors
			final double xScalingFactor = targetWidth / sourceWidth;
			final double yScalingFactor = targetHeight / sourceHeight;
			
			// create the scaler
			final AffineTransform transform = AffineTransform
					.getTranslateInstance(insets.left, insets.top);
			transform.concatenate(AffineTransform.getScaleInstance(
					xScalingFactor, yScalingFactor));
					
			_transformOp = new AffineTransformOp(transform,
					AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
			_transformOpValid = true;
			
		}
		
		return _transformOp;
		
	}
	
	private BufferedImage getSourceImage()
	{
		
		return _sourceImage;
		
	}
	
	private BufferedImage getSourceImage(final int width, final int height)
	{
		
		// check if we need to remake the source image
		if (null == _sourceImage || _sourceImage.getWidth() != width
				|| _sourceImage.getHeight() != height)
		{
			
			// got to have space
			if (width > 0 && height > 0)
			{
				
				// create a new ARGB image
				_sourceImage = new BufferedImage(width, height,
						BufferedImage.TYPE_INT_ARGB);
						
				// Slightly below the target image's priority, so the image drawn to screen is
				// preferred for acceleration.
				_sourceImage.setAccelerationPriority(ACCELERATION_PRIORITY_HIGH);
				
				// remaking the source image will invalidate the transform-op
				_transformOpValid = false;
				
			}
			else
			{
				
				// this operation is illegal -- user will have to retry
				_sourceImage = null;
				
			}
			
		}
		
		return _sourceImage;
		
	}
	
	private boolean isTransformOpValid()
	{
		
		return _transformOpValid;
		
	}
	
	private void resetSourceImage()
	{
		
		_sourceImage = null;
		
	}
	
	private void setTransformOpValid(final boolean transformOpValid)
	{
		
		_transformOpValid = transformOpValid;
		
	}
	
	private BufferedImage transformImage(final BufferedImage sourceImage)
	{
		
		BufferedImage retBufferedImage = null;
		
		// create and get hold of our target image
		retBufferedImage = getTargetImage();
		if (null != retBufferedImage)
		{
			
			// get hold of a transform-op with the specified source image
			final AffineTransformOp transformOp = getTransformOp(sourceImage);
			
			// scale it into the offscreen image
			transformOp.filter(sourceImage.getRaster(),
					retBufferedImage.getRaster());
					
		}
		
		return retBufferedImage;
		
	}
	
}
