package uk.org.minerio.awt;

/**
* Common constants for a viewer component.
*/
public interface ViewerConstants {

	/**
	* Position: top.
	*/
	public static final int TOP = 0x10;

	/**
	* Position: bottom.
	*/
	public static final int BOTTOM = 0x11;

	/**
	* Alignment: centre.
	*/
	public static final int CENTRE_ALIGN = 0x21;

	/**
	* Alignment: right.
	*/
	public static final int RIGHT_ALIGN = 0x22;

	/**
	* Invalid camera number.
	*/
	public static final int INVALID_CAMERA = 0;

	/**
	* Image resolution: high resolution.
	*/
	public static final String HI_RESOLUTION = "hi";

	/**
	* Image resolution: medium resolution.
	*/
	public static final String MED_RESOLUTION = "med";

	/**
	* Image resolution: low resolution.
	*/
	public static final String LOW_RESOLUTION = "lo";

	/**
	* Image format: JFIF/JPG.
	*/
	public static final String IMAGE_FORMAT_JFIF = "jfif";

	/**
	* Image format: MPEG-4 (also referred to as MP4).
	*/
	public final static String IMAGE_FORMAT_MPEG4 = "mp4";

	/**
	* Video stream format: binary.
	*/
	public static final String STREAM_FORMAT_BINARY = "binary";

	/**
	* Video stream format: MIME.
	*/
	public static final String STREAM_FORMAT_MIME = "mime";
	
	/**
	 * Interface fields are implicitly public static final, so this is a constant like the others.
	 */
	String HOST_PROPERTY_ARC_ID = "HostData.ArcId";
}
