package uk.org.minerio.swing;

import fj.data.Option;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.MineRioControl;
import uk.org.minerio.control.PropertyFirer;
import uk.org.minerio.control.PropertyFirers;
import uk.org.minerio.control.RefImageControl;
import uk.org.minerio.control.ViewerProperties;

/**
 * Dialog box for showing reference images.
 * 
 */
public final class JRefViewDialog extends JZDialog implements MineRioControl, PropertyChangeListener 
{

    private static final long serialVersionUID = 1L;
    private static final ResourceBundle res = 
    		ResourceBundle.getBundle(JRefViewDialog.class.getName());
    private static final Logger _log = Logger.getLogger(JRefViewDialog.class);
	private final static String REF_IMAGE_TITLE = res.getString("Dlg_title");
	private final static String REF_IMAGE_DISCONNECT = res.getString("Dlg_disconnect");

	// Property wiring:
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private final PropertyFirer firer = PropertyFirers.getInstance(pcs);
	private ControlSet _controlSet;
	
	// JComponents:
	private JPanel _contentPanel;
	private JRefViewPanel _jRefViewPanel;
	private JRefThumbnailPanel _jRefThumbnailPanel;
	private JScrollPane _jThumbnailPane;
	
	// Data for constructing the components:
	private String _imageServerDir;
	private List<File> _refImageList;
	private List<File> _refImageThumbList;
	private int _channel = 1;
	private boolean _uiInitialised;
	/** SiteTree for finding the Image Server. */
	private final JSiteTree siteTree;
	
	/**
     * Creates a new reference image viewer framed by theParent and using the
     * given site tree.
     * 
     * @param theParent 
     *            the parent of the new dialog
     * @param siteTree 
     *            site tree of MineRio devices
     */
	public JRefViewDialog(final JFrame theParent, final JSiteTree siteTree) 
	{
		super(theParent);
		this.siteTree = siteTree;
	}
	
    @Override
    public JPanel getMainPanel() {
        return getContentPanel();
    }
	
    /**
     * Set thumbnail images for the reference image viewer.
     * @param title
     * @param dir
     * @param chan
     */
    public void setReferenceImages(String title, String dir, int chan)
    {
    	setRefImages(title, dir, chan);
    }
    
	@Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }


	@Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }
	

	/**
	 * Part of controlSet, required to get the current image producers
	 * associated with the current viewer controller. 
	 * @param newCS the new controlSet
	 */
	@Override
	public void setControlSet(ControlSet newCS) 
	{
		ControlSet oldCS = _controlSet;
		_controlSet = newCS;
		
		if (oldCS != null) {
			oldCS.removePropertyChangeListener(this);
        }
        if (newCS != null) {
            newCS.addPropertyChangeListener(this);
            // This class is not really interested in any initial values
        	// that were there.  Just listen to changes.
        }
	}
	
	/**
	 * @return the controlSet.
	 */
	@Override
	public ControlSet getControlSet()
	{
		return _controlSet;
	}

	
	@Override
    public void propertyChange(final PropertyChangeEvent ev) {
    	
    	// Any event arriving while no control set is attached fails here, because _controlSet is
    	// read without a null check.
    	JViewer vc = this._controlSet.getViewerControl();
        
        if (ViewerProperties.camera.matches(ev))
        {
        	// Notified when the JViewer camera changes.
     	   Camera[] cameras = vc.getCameras();
     	   if(cameras != null && cameras.length > 0){
     		   Integer chan = ViewerProperties.camera.newValue(ev).some();
     		   // Clamp the requested channel into 1..cameras.length so it can index cameras; e.g.
     		   // 0 gives 1, and 7 with 4 cameras gives 4.
     		   _channel = 	// rationalize
     			   (chan <= 0)? 1:
     				   (chan <= cameras.length)? chan: cameras.length;
     		   // Channels are 1-based while the array is 0-based, so channel 1 reads cameras[0].
     		   Camera c = cameras[_channel-1];
     		   if(this.isVisible()){
     			  setRefImages(c.getTitle(), _imageServerDir, _channel);
     		   }
     	   }
        }
        
        else if (ViewerProperties.host.matches(ev))
        {
     	   Option<Host> host = ViewerProperties.host.newValue(ev);
     	   // The panels are cleared on every host event, even one with no host, so stale images
     	   // never outlive a host change.
     	   resetRefImages();
     	   if (host.isSome())
     	   {
     		   Camera[] cameras = vc.getCameras(host.some());
     		   MineRioDevice mineRioDevice = siteTree.getImageServerFromAddress(host.some());
     		   if(mineRioDevice != null && cameras != null && cameras.length > 0)
     		   {
	   			  // A camera below 1 falls back to channel 1, but nothing caps it at
	   			  // cameras.length; the title lookup below checks that bound itself.
	   			  _channel = vc.getCamera();
	   			  if(vc.getCamera() < 1) _channel = 1;
	   			  String isDir = mineRioDevice.getDirectory().getAbsolutePath();
	   			  // if the image server's directory has changed, override our image server
	   			  // directory and get the reference images.
	   			  if ((_imageServerDir == null && isDir != null) || 
	   					  (_imageServerDir != null && !isDir.equals(_imageServerDir)))
	   			  {
	   				  // The stored directory gets "ref_images" appended, so a later compare with
	   				  // the raw device directory never matches; each host event therefore reloads.
	   				  _imageServerDir = 
	   					  isDir + System.getProperty("file.separator") + "ref_images";
	   				  if(this.isVisible()){ 
	   	 				// An empty title is used when the channel is past the camera list, to
	   	 				// avoid indexing outside the array.
	   	 				String tit = (_channel > cameras.length)? ("") : ((cameras[_channel - 1]).getTitle());
	   				  	setRefImages(tit, _imageServerDir, _channel);
	   				  }
	   			  }
     		   }
     	   }			      
        }

        else if (RefImageControl.newThumbnail.matches(ev)){
     	   // Notification from producer that a new thumbnail is available.
     	   
     		Option<File> tn = RefImageControl.newThumbnail.newValue(ev);
     	  if(tn.isSome()){
       		// Thumbnails that arrive while hidden are dropped; the next setRefImages lists them
       		// again from disk.
       		if (this.isVisible()) {
       			this.getRefImageThumbList().add(tn.some());
       			this.getRefImTNPanel().addReferenceImage(tn.some());
       		}
     	  }
        }

    }
	
	private void setRefImage(String title, String dir, int chan){
		this.setTitle(REF_IMAGE_TITLE + title);
		_imageServerDir = dir;
		_channel = chan;
		// Building the content panel creates both image panels, which the callers then use
		// directly.
		if(!_uiInitialised) getContentPanel(); // build the UI on first use
	}

	/**
	 * Loads the viewer's contents with the current reference images, 
	 * replacing any that existed previously. Called in response to 
	 * various events.
	 * @param title
	 * @param dir
	 * @param chan
	 */
	private synchronized 
	void setRefImages(String title, String dir, int chan){
		this.setRefImage(title, dir,chan);
		// The filters read _channel when they are built, so setRefImage must run first to set the
		// channel being listed.
		File[] 
		 _refImages = this.getRefImageFiles(_imageServerDir),
		 _refImageThumbs = this.getRefTNImageFiles(_imageServerDir);
		
		// A missing directory gives null lists, and then the panels keep whatever they showed
		// before.
		if(_refImages != null && _refImageThumbs != null)
		{
			this.setRefImageList(_refImages);
			this.setRefImageThumbList(_refImageThumbs);
			// This may add placeholder thumbnail entries to the list before the thumbnail panel is
			// loaded from it.
			this.checkReferenceImages(
					this.getRefImageList(),this.getRefImageThumbList());
			this.getRefImPanel().setReferenceImages(this.getRefImageList());
			this.getRefImTNPanel().setReferenceImages(this.getRefImageThumbList());
		}
	}
	
	/**
	 * reset the reference images in the viewer, prior to NVControl
	 * change e.g. new viewer, new camera.
	 */
	private synchronized void resetRefImages(){
		// Channel 0 and a null directory mean nothing gets listed until the next setRefImages.
		setRefImage(REF_IMAGE_DISCONNECT, null, 0);
		getRefImPanel().setReferenceImages(null);
		getRefImTNPanel().setReferenceImages(null);
	}
	
	/**
	 * the list of reference image files, created on first use
	 */
	private List<File> getRefImageList(){
		if(_refImageList == null){
			_refImageList = new ArrayList<File>();
		}
		return _refImageList;
	}
	/**
	 * the list of thumbnail image files, created on first use
	 */
	private List<File> getRefImageThumbList(){
		if(_refImageThumbList == null){
			_refImageThumbList = new ArrayList<File>();
		}
		return _refImageThumbList;
	}
	private void setRefImageThumbList(File[] files){
		reloadFileList(getRefImageThumbList(), files);
	}
	private void setRefImageList(File[] files){
		reloadFileList(getRefImageList(), files);
	}
	/**
     * remove all the old files and put in the new
     * @param files
     */
	private static void reloadFileList(List<File>list, File[] files){
		list.clear();
		list.addAll(Arrays.asList(files));
	}
	
	/**
	 * Checks that all thumbnails have been generated, and if not,
	 * requests them (using the current producer).
	 * @param refList
	 * @param tnList
	 */
	private void checkReferenceImages(List<File> refList, List<File> tnList)
	{
		if(refList != null && tnList != null){
			
			// Missing thumbnails are looked for only when there are more images than thumbnails;
			// matching counts with mismatched names go unchecked.
			if(refList.size() > tnList.size()){
				// create the missing thumbnails
				List<String> refFNList = new ArrayList<String>();
				List<String> tnFNList = new ArrayList<String>();
				
				// copy the ref image filenames into Strings, removing the extensions
				setRefImgFNList(refList, refFNList);
				// same to get the thumbnails
				setRefImgTNList(tnList, tnFNList);
				
				// Iterate through the reference list, finding any
				// without thumbnails.
				int i = 0;
				// Index i follows refFNList, which was built in refList order, so refList.get(i)
				// is the image belonging to s.
				for(String s : refFNList){
					if (!tnFNList.contains(s)){
						_log.debug("No thumbnail for reference image - " + s );
						// The expected thumbnail, e.g. "ref_cam_1_2" gives ref_cam_1_2_tn.jpg in
						// the image server directory.
						File tn = getThumbFile(s);
						// request the thumbnail
						RefImageControl.thumbnailMissing.changed(firer, null, refList.get(i));
						// add the tn to the list of thumbnails so we don't generate
						// two for the same image, if another file has been deleted
						getRefImageThumbList().add(tn);
					}
					++i;
				}
			}
			else if (refList.size() < tnList.size()){
				_log.debug("Thumbail images found with no corresponding reference images.");
			}
		}
	}

	/**
	 * Get the thumbnail File corresponding to a ref image
	 * @param s
	 */
	private File getThumbFile(String s){
		return new File(_imageServerDir, s + "_tn" + ".jpg");
	}
	
	
	/**
	 * makes a copy of List of File in List of String
	 */
	private static void setRefImgFNList(List<File> fileList, List<String> list){
		int i;
		for(File f : fileList){
			// Takes the name up to the first ".jpg", e.g. "ref_cam_1_3.jpg" gives "ref_cam_1_3";
			// without ".jpg" the whole name is kept.
			i = f.getName().indexOf(".jpg");
			if(i == -1) i = f.getName().length();
			list.add(f.getName().substring(0, i));
		}
	}
	/**
	 * same for thumbs
	 */
	private static void setRefImgTNList(List<File> fileList, List<String> list){
		String s = "_tn.jpg";
		int i;
		for(File f : fileList){
			// Strips from "_tn.jpg" on, so "ref_cam_1_3_tn.jpg" gives "ref_cam_1_3" and can be
			// compared with reference names.
			i = f.getName().indexOf(s);
			if(i == -1) i = f.getName().length();
			list.add(f.getName().substring(0, i));
		}
	}
	
	/**
	 * @return the _jRefViewPanel
	 */
	private JRefViewPanel getRefImPanel() {
		if(_jRefViewPanel == null){
			// The view panel takes the thumbnail list and the thumbnail panel takes the image
			// list, each listening to the other; creating one creates the other.
			_jRefViewPanel = new JRefViewPanel(this.getRefImageThumbList());
			_jRefViewPanel.addPropertyChangeListener(this.getRefImTNPanel());
		}
		return _jRefViewPanel;
	}
	/**
	 * @return the _jRefThumbnailPanel
	 */
	private JRefThumbnailPanel getRefImTNPanel() {
		if(_jRefThumbnailPanel == null){
			_jRefThumbnailPanel = new JRefThumbnailPanel(this.getRefImageList());
			_jRefThumbnailPanel.addPropertyChangeListener(this.getRefImPanel());
		}
		return _jRefThumbnailPanel;
	}
	
    /**
     * Retrieve a list of files from the image Server's directory
     * that are later to be used to sort our reference images
     * @param dir
     * @param filter
     * @return filtered list of files
     */
	@Nullable
	private static File[] getFilteredFiles(String dir, FileFilter filter)
	{
		File retList[] = null;
     	// A null directory, or one that does not exist, returns null rather than an empty array;
     	// listFiles can also return null.
     	File d = (dir != null)? new File(dir):null;
     	if(d != null){
     		if(d.exists()){
     			retList = d.listFiles(filter);
     		}
     	}
     	return retList;
	}
	
	private FileFilter getRefImFileFilter(){
		return new RefImFileFilter();
	}
	private FileFilter getRefImTNFileFilter(){
		return new RefImTNFileFilter();
	}
	
	private File[] getRefImageFiles(String dir){
		return getFilteredFiles(dir, getRefImFileFilter());
	}
	
	private File[] getRefTNImageFiles(String dir){
		return getFilteredFiles(dir, getRefImTNFileFilter());
	}
	
	/**
	 * filter for reference images
	 *
	 */
	final class RefImFileFilter implements FileFilter{

        // allow for numbered pics of the form	
        // ref_cam_x_<no.>_tn.jpg or ref_cam_x_<no.>.jpg	
		String refIm = "ref_cam_" + _channel +
		"(_(\\-)?[0-9]{0,10})?" + ".jpg";
		
	   @Override
	   public boolean accept(File f){
		   return f.getName().trim().toLowerCase(Locale.ENGLISH)
		   .matches(refIm);
	   }
	}
	/**
	 * Filer for ref image thumbnails
	 *
	 */
	final class RefImTNFileFilter implements FileFilter{

        // allow for numbered pics of the form		
        // ref_cam_x_<no.>_tn.jpg or ref_cam_x_<no.>.jpg	
		String refIm = "ref_cam_" + _channel +
		"(_(\\-)?[0-9]{0,10})?" + "_tn" + ".jpg";
	   
		@Override
		public boolean accept(File f){
			return f.getName().trim().toLowerCase(Locale.ENGLISH)
			.matches(refIm);
		}
	}
	
	/**
	 * Scrolling view panel containing all the thumbnail images for the 
	 * current camera currently associated with the viewer.
	 */
	private JScrollPane getThumbnailPane(){
		
		if (_jThumbnailPane == null) {
			_jThumbnailPane = new JScrollPane(getRefImTNPanel());
			// The viewport is fixed to the thumbnail panel's own sizes, which keeps it one row
			// tall.
			_jThumbnailPane.getViewport().setPreferredSize
			(getRefImTNPanel().getPreferredSize());
			_jThumbnailPane.getViewport().setMinimumSize
			(this.getRefImTNPanel().getMinimumSize());
			_jThumbnailPane.getViewport().setMaximumSize
			(this.getRefImTNPanel().getMaximumSize());
			
			//vertical scrollbar always off
			_jThumbnailPane.setVerticalScrollBarPolicy
			(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			
			//get horizontal scrollbar as needed
			_jThumbnailPane.setHorizontalScrollBarPolicy
			(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			
		}
		
		return _jThumbnailPane;
	}
	
    private JPanel getContentPanel() {
        if (_contentPanel == null) {
        	_contentPanel = new JPanel(new GridBagLayout());
            
            // Big reference image on top:
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.gridheight = 2;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.fill = GridBagConstraints.BOTH;
            _contentPanel.add(getRefImPanel(), gbc);

            // Horizontal thumbnail selection panel under it:
            gbc.gridy = 2;
            gbc.gridheight = 1;
            gbc.weightx = 1.0;
            gbc.weighty = 0.0;
            gbc.ipadx = 10;
            gbc.ipady = 10; // how much padding we want around the image.
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(1, 0, 0, 0);	
            _contentPanel.add(getThumbnailPane(), gbc);
            
            // All set.
            _uiInitialised = true;
        }
        return _contentPanel;
    }
    
    @Override
    public void tidyOnClose() {}
}
