/*
 * Supplies JavaBeans metadata for JViewer: forty property descriptors and one colour 32x32 icon.
 * Each descriptor names its getter and setter; a null name marks a property as read-only or
 * write-only. If any named method cannot be resolved on JViewer, the whole set is dropped and null
 * is returned.
 */
package uk.org.minerio.swing;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>
 * {@code JViewerBeanInfo} provides property information for the {@link uk.org.minerio.swing.JViewer} class.
 * </p>
 */
public class JViewerBeanInfo extends SimpleBeanInfo 
{
    private static Logger log = Logger.getLogger(JViewerBeanInfo.class);
    /**
     * The class on which every accessor name below is resolved.
     */
    private Class beanClass = JViewer.class;

    //--------------------------------------------------------------------------

    private String iconColor16x16Filename = null;
    /**
     * The only icon kind with a file; loadImage returns null if the resource is absent.
     */
    private String iconColor32x32Filename = "JViewer.gif";
    private String iconMono16x16Filename  = null;
    private String iconMono32x32Filename  = null;
    
    //--------------------------------------------------------------------------
    
    public JViewerBeanInfo()
    {
        super();

    } // constructor()
	
    //--------------------------------------------------------------------------
    
	/**
	 * <p>
	 * Gets the property descriptions describing the properties of the bean
	 * that this {@code BeanInfo} describes.
	 * </p>
	 * 
	 * @return  An array of property descriptors.
	 */
	public PropertyDescriptor[] getPropertyDescriptors()
	{
           
		try
		{
			// A null getter name makes this write-only. julianTime and localJulianTime are built
			// the same way, so these three can be set but not read through the descriptors.
			PropertyDescriptor _alarmEvent = new PropertyDescriptor("alarmEvent", beanClass, null, "setAlarmEvent");
			PropertyDescriptor _audioChannel = new PropertyDescriptor("audioChannel", beanClass, "getAudioChannel", "setAudioChannel");
			PropertyDescriptor _camera = new PropertyDescriptor("camera", beanClass, "getCamera", "setCamera");
			PropertyDescriptor _cameraMask = new PropertyDescriptor("cameraMask", beanClass, "getCameraMask", "setCameraMask");
			// A null setter name makes this read-only. The same holds for currentJulianTime,
			// lastImageTimeAsJulian, lastImageTimeAsString, numberOfAudioChannels,
			// numberOfCamerasInMask and state. That gives seven read-only properties.
			PropertyDescriptor _cameras = new PropertyDescriptor("cameras", beanClass, "getCameras", null);
			// Boolean properties here name an "is" getter, which must return boolean. The
			// constructor checks that each named method exists with a suitable signature and
			// throws IntrospectionException otherwise.
			PropertyDescriptor _convertToMono = new PropertyDescriptor("convertToMono", beanClass, "isConvertToMono", "setConvertToMono");
			PropertyDescriptor _currentJulianTime = new PropertyDescriptor("currentJulianTime", beanClass, "getCurrentJulianTime", null);
			// This boolean property uses a "get" prefix rather than "is"; the descriptor accepts
			// either form as long as the method exists.
			PropertyDescriptor _dragEnabled = new PropertyDescriptor("dragEnabled", beanClass, "getDragEnabled", "setDragEnabled");
			PropertyDescriptor _drawActiveVMDZones = new PropertyDescriptor("drawActiveVMDZones", beanClass, "isDrawActiveVMDZones", "setDrawActiveVMDZones");
			PropertyDescriptor _fastForwardMultiplier = new PropertyDescriptor("fastForwardMultiplier", beanClass, "getFastForwardMultiplier", "setFastForwardMultiplier");
			PropertyDescriptor _horizontalGap = new PropertyDescriptor("horizontalGap", beanClass, "getHorizontalGap", "setHorizontalGap");
			PropertyDescriptor _host = new PropertyDescriptor("host", beanClass, "getHost", "setHost");
			PropertyDescriptor _idleImage = new PropertyDescriptor("idleImage", beanClass, "getIdleImage", "setIdleImage");
			PropertyDescriptor _imageFormat = new PropertyDescriptor("imageFormat", beanClass, "getImageFormat", "setImageFormat");
			PropertyDescriptor _julianTime = new PropertyDescriptor("julianTime", beanClass, null, "setJulianTime");
			PropertyDescriptor _lastImageTimeAsJulian = new PropertyDescriptor("lastImageTimeAsJulian", beanClass, "getLastImageTimeAsJulian", null);
			PropertyDescriptor _lastImageTimeAsString = new PropertyDescriptor("lastImageTimeAsString", beanClass, "getLastImageTimeAsString", null);
			PropertyDescriptor _localJulianTime = new PropertyDescriptor("localJulianTime", beanClass, null, "setLocalJulianTime");
			PropertyDescriptor _maintainAspectRatio = new PropertyDescriptor("maintainAspectRatio", beanClass, "isMaintainAspectRatio", "setMaintainAspectRatio");
			PropertyDescriptor _numberOfAudioChannels = new PropertyDescriptor("numberOfAudioChannels", beanClass, "getNumberOfAudioChannels", null);
			PropertyDescriptor _numberOfBuffers = new PropertyDescriptor("numberOfBuffers", beanClass, "getNumberOfBuffers", "setNumberOfBuffers");
			PropertyDescriptor _numberOfCamerasInMask = new PropertyDescriptor("numberOfCamerasInMask", beanClass, "getNumberOfCamerasInMask", null);
			PropertyDescriptor _packetSize = new PropertyDescriptor("packetSize", beanClass, "getPacketSize", "setPacketSize");
			// Exposed as a read/write property like the others, so a tool reading this descriptor
			// can get and set its value.
			PropertyDescriptor _password = new PropertyDescriptor("password", beanClass, "getPassword", "setPassword");
			PropertyDescriptor _rate = new PropertyDescriptor("rate", beanClass, "getRate", "setRate");
			PropertyDescriptor _resolution = new PropertyDescriptor("resolution", beanClass, "getResolution", "setResolution");
			PropertyDescriptor _selectActivePosition = new PropertyDescriptor("selectActivePosition", beanClass, "isSelectActivePosition", "setSelectActivePosition");
			PropertyDescriptor _state = new PropertyDescriptor("state", beanClass, "getState", null);
			PropertyDescriptor _titleAlignment = new PropertyDescriptor("titleAlignment", beanClass, "getTitleAlignment", "setTitleAlignment");
			PropertyDescriptor _titlePosition = new PropertyDescriptor("titlePosition", beanClass, "getTitlePosition", "setTitlePosition");
			PropertyDescriptor _titlesAreVisible = new PropertyDescriptor("titlesAreVisible", beanClass, "isTitlesAreVisible", "setTitlesAreVisible");
			PropertyDescriptor _titlesIncludeCameraName = new PropertyDescriptor("titlesIncludeCameraName", beanClass, "isTitlesIncludeCameraName", "setTitlesIncludeCameraName");
			PropertyDescriptor _titlesIncludeCameraNumber = new PropertyDescriptor("titlesIncludeCameraNumber", beanClass, "isTitlesIncludeCameraNumber", "setTitlesIncludeCameraNumber");
			PropertyDescriptor _titlesIncludeDate = new PropertyDescriptor("titlesIncludeDate", beanClass, "isTitlesIncludeDate", "setTitlesIncludeDate");
			PropertyDescriptor _titlesIncludeSystemName = new PropertyDescriptor("titlesIncludeSystemName", beanClass, "isTitlesIncludeSystemName", "setTitlesIncludeSystemName");
			PropertyDescriptor _titlesIncludeTime = new PropertyDescriptor("titlesIncludeTime", beanClass, "isTitlesIncludeTime", "setTitlesIncludeTime");
			PropertyDescriptor _titlesUse24HourFormat = new PropertyDescriptor("titlesUse24HourFormat", beanClass, "isTitlesUse24HourFormat", "setTitlesUse24HourFormat");
			PropertyDescriptor _titlesUseGMTOffset = new PropertyDescriptor("titlesUseGMTOffset", beanClass, "isTitlesUseGMTOffset", "setTitlesUseGMTOffset");
			PropertyDescriptor _username = new PropertyDescriptor("username", beanClass, "getUsername", "setUsername");
			PropertyDescriptor _verticalGap = new PropertyDescriptor("verticalGap", beanClass, "getVerticalGap", "setVerticalGap");


    	
			// The array order is the order tools list the properties in: alphabetical by name. A
			// new property needs both its descriptor and an entry here, or it will not be listed.
			PropertyDescriptor[] pds = new PropertyDescriptor[] {
	    		_alarmEvent, 
	    		_audioChannel, 
	    		_camera, 
	    		_cameraMask, 
	    		_cameras, 
	    		_convertToMono, 
	    		_currentJulianTime, 
	    		_dragEnabled, 
	    		_drawActiveVMDZones, 
	    		_fastForwardMultiplier, 
	    		_horizontalGap, 
	    		_host, 
	    		_idleImage, 
	    		_imageFormat, 
	    		_julianTime, 
	    		_lastImageTimeAsJulian, 
	    		_lastImageTimeAsString, 
	    		_localJulianTime, 
	    		_maintainAspectRatio, 
	    		_numberOfAudioChannels, 
	    		_numberOfBuffers, 
	    		_numberOfCamerasInMask, 
	    		_packetSize, 
	    		_password, 
	    		_rate, 
	    		_resolution, 
	    		_selectActivePosition, 
	    		_state, 
	    		_titleAlignment, 
	    		_titlePosition, 
	    		_titlesAreVisible, 
	    		_titlesIncludeCameraName, 
	    		_titlesIncludeCameraNumber, 
	    		_titlesIncludeDate, 
	    		_titlesIncludeSystemName, 
	    		_titlesIncludeTime, 
	    		_titlesUse24HourFormat, 
	    		_titlesUseGMTOffset, 
	    		_username, 
	    		_verticalGap, 

	    	};
    	
			return pds;
		}
		catch (IntrospectionException ex)
		{
			// One unresolved accessor among the forty sends control here, so no descriptors are
			// returned at all. The exception message is logged only at DEBUG.
			if (log.isEnabledFor(Level.DEBUG))
				log.debug(ex.getMessage());
			return null;
		}
	} // getPropertyDescriptors()

	//--------------------------------------------------------------------------
	
    public Image getIcon(int iconKind)
    {
        switch (iconKind)
        {
            // Each case loads its image only when a filename is set. A null filename, or any kind
            // not listed here, gives null.
            case ICON_COLOR_16x16:  return (iconColor16x16Filename != null) ? loadImage(iconColor16x16Filename) : null;
            case ICON_COLOR_32x32:  return (iconColor32x32Filename != null) ? loadImage(iconColor32x32Filename) : null;
            case ICON_MONO_16x16:   return (iconMono16x16Filename  != null) ? loadImage(iconMono16x16Filename)  : null;
            case ICON_MONO_32x32:   return (iconMono32x32Filename  != null) ? loadImage(iconMono32x32Filename)  : null;
            default: return null;
        }
    } // getIcon()
	
} // class JViewerBeanInfo
