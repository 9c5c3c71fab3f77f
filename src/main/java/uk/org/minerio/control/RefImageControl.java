/*
 * Holds typed property keys for reference image change events, plus the directory, file name
 * parts, extension and 64 by 48 pixel thumbnail size used for reference image files.
 */
package uk.org.minerio.control;

import java.io.File;

public final class RefImageControl {

    /**
     * Typed as Void, so oldValue and newValue only succeed when the event value is null. Any
     * non-null value makes the cast throw ClassCastException.
     */
    public static final Property<Void> id = new Property<>("RefImageControl.imageId", Void.class);
    public static final Property<String> source = new Property<>("RefImageControl.imageSrc", String.class);
    public static final Property<File> newThumbnail = new Property<>("RefImageControl.newThumb", File.class);
    public static final Property<File> thumbnailMissing = new Property<>("RefImageControl.thumbMissing", File.class);

    //reference images
    public static final String REF_IMAGE_DIR                        = "ref_images";
    public static final String REF_IMAGE_FILE                       = "ref_cam_";
    public static final String REF_IMAGE_TN_FILE                    = "_tn";
    public static final String REF_IMAGE_FILE_EXT                   = ".jpg";
    public static final int    REF_THUMB_IMAGE_PIXEL_WIDTH          = 64;
    public static final int    REF_THUMB_IMAGE_PIXEL_HEIGHT         = 48;

}
