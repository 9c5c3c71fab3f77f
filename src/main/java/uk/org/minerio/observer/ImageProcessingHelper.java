/*
 * Writes reference images and their thumbnails under a device directory and exports images with
 * text, with each of these jobs run on its own new thread. File names come from the site tree's
 * device for the connection's host, the camera number and the reference index. Thumbnails are
 * scaled to 64 by 48 and written as JPEG. After a reference image and its thumbnail are written, a
 * new-thumbnail property change goes out to listeners added with addPropertyChangeListener.
 */
package uk.org.minerio.observer;

import fj.data.Option;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.control.ImageProcessing;
import uk.org.minerio.control.PropertyFirer;
import uk.org.minerio.control.PropertyFirers;
import uk.org.minerio.control.RefImageControl;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.JViewerPopupActionListener;
import uk.org.minerio.swing.MineRioDevice;

/**
 * Helper for exporting text/images to and from some regular file.
 * Should abstract the physical media a little.
 */
public final class ImageProcessingHelper
{
	/**
	 * Set on first use by getLog.
	 */
	private Logger _log;

	public ImageProcessingHelper()
	{
		pcs = new PropertyChangeSupport(this);
		// The firer is obtained for the pcs built just above, so pcs must exist first.
		firer = PropertyFirers.getInstance(pcs);
	}

	private final PropertyChangeSupport pcs;
	private final PropertyFirer firer;

	/**
	 * Save the thumbnail for this file.
	 * @param f the reference image we are interested in.
	 */
	public void saveThumbnailImage(final File f)
	{
		// The call returns at once; the file is written later on a fresh thread.
		new ThreadPerTaskExecutor().execute(new Runnable()
		{
			public void run()
			{
				BufferedImage ref = ImageProcessing.readImage(f);
				File tnFile = getThumbnailFile(f);
				// A null parent means the thumbnail goes in the current directory, so there is no
				// directory to check.
				if(tnFile.getParentFile() == null || checkDir(tnFile.getParentFile()))
				{
					BufferedImage thumb = ImageProcessing.scaleImage(ref, 64, 48);
					// For example, /x/ref_cam_2_5.jpg gives the thumbnail path
					// /x/ref_cam_2_5_tn.jpg.
					ImageProcessing.writeImage(thumb, getThumbnailFile(f), ImageProcessing.ImageFileTypes.JPEG.informalName());
				}
			}
		});
	}

	/**
	 * Save images
	 * @param tree The site tree for auxiliary data
	 * @param conn the connection from which we take info
	 * @param ref the reference image we are interested in.
	 * @param tn the associated thumbnail image.
	 * @param refImageNo  the reference image no to identify it.
	 */
	public void saveReferenceImage(final JSiteTree tree, final ViewerConnection conn, final BufferedImage ref, final BufferedImage tn, final int refImageNo)
	{
		new ThreadPerTaskExecutor().execute(new Runnable()
		{
			public void run()
			{
				// A null tree or connection makes the task do nothing.
				if(tree!=null && conn!=null)
				{
					// The Option runs this loop once or not at all; it is empty when the tree has
					// no device for the connection's host.
					for(File refFile : getReferenceFile(tree, conn, refImageNo))
					{
						if(checkDir(refFile.getParentFile()))
						{
							File tnFile = getThumbnailFile(tree, conn, refImageNo);
							ImageProcessing.writeImage(ref, refFile, ImageProcessing.ImageFileTypes.JPEG.informalName() /* @todo Image Type*/);
							ImageProcessing.writeImage(tn, tnFile, ImageProcessing.ImageFileTypes.JPEG.informalName() /* @todo Image Type*/);
							// Listeners are told only after both images have been written.
							fireNewThumbnailImage(tnFile);
						}
					}
				}
			}
		});
	}

	public static void exportImagesAndText(final ImageProcessing.PDFOrRTF pdfOrRtf,
																				 final String uText,
																				 final File destination,
																				 final JViewerPopupActionListener.ImageInfo... imageInfos)
	{
		new ThreadPerTaskExecutor().execute(new Runnable()
		{
			public void run()
			{
				ImageProcessing.exportImagesWithText(pdfOrRtf, uText, destination, imageInfos);
			}
		});
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		pcs.addPropertyChangeListener(listener);
	}

	/**
	 * Runs each task on a new thread, with no pool and no limit on threads.
	 */
	static final class ThreadPerTaskExecutor implements Executor
	{
		public void execute(final Runnable r)
		{
			new Thread(r).start();
		}
	}

	private static Option<File> getReferenceFile(JSiteTree tree, ViewerConnection conn, int refImageIndex)
	{
		MineRioDevice imageServer = tree.getImageServerFromAddress(conn.getHost());
		if (imageServer == null) return Option.none();
		String dir = imageServer.getDirectory().getAbsolutePath() + System.getProperty("file.separator") + "ref_images";
		int chanNo = conn.getCamera();
		// For example, directory /data, camera 2 and index 5 give
		// /data/ref_images/ref_cam_2_5.jpg.
		String refStr = "ref_cam_" + chanNo + '_' + refImageIndex + ".jpg";
		return Option.some(new File(dir, refStr));
	}

	private static File getThumbnailFile(JSiteTree tree, ViewerConnection conn, int refImageIndex)
	{
		// Unlike getReferenceFile, there is no null check on the device here; it is only called
		// after getReferenceFile found one for the same host.
		String dir = tree.getImageServerFromAddress(conn.getHost()).getDirectory().getAbsolutePath() + System.getProperty("file.separator") + "ref_images";
		int chanNo = conn.getCamera();
		String tnStr = "ref_cam_" + chanNo + '_' + refImageIndex + '_' + "tn" + ".jpg";
		return new File(dir, tnStr);
	}

	private static File getThumbnailFile(File f)
	{
      // The name is cut at the first ".jpg"; a name without ".jpg" gives -1, and substring throws.
      return new File(f.getParentFile(), f.getName().substring(0,f.getName().indexOf(".jpg")) + '_' + "tn" + ".jpg");
	}
	private void fireNewThumbnailImage(File f)
	{
		RefImageControl.newThumbnail.changed(firer, null, f);
	}

	/**
	 * Returns false only when creating a missing directory throws a SecurityException, which is
	 * logged at debug level.
	 */
	private boolean checkDir(File d)
	{
		boolean ret = true;
		if (!d.exists())
		{
			try
			{
				d.mkdirs();
			}
			catch(SecurityException ex)
			{
				getLog().debug("Reference image directory create - " + ex.getMessage());
				ret = false;
			}
		}
		else if (d.isDirectory())
		{
			ret = true;
		}
		return ret;
	}

	private Logger getLog()
	{
		if (_log == null)
			_log = Logger.getLogger(ImageProcessingHelper.class);
		return _log;
	}

}
