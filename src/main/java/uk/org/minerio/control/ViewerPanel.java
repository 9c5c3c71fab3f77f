/*
 * Declares what a monitor needs from a viewing panel: mouse listener management, rendering of
 * image buffers and idle or timeout images, a border and title, and read access to the most recent
 * comment's site, camera, date, time, milliseconds and UTC offset.
 */
package uk.org.minerio.control;

import fj.data.Option;

import java.awt.Image;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.border.Border;

import uk.org.minerio.event.CommentListener;
import uk.org.minerio.io.ImageBuffer;

/**
 * An interface to allow monitors and other objects to manage ViewerPanel implementations
 */
public interface ViewerPanel
{

    /**
     * Returns an Option, so an absent background image is an empty value rather than null.
     */
    Option<BufferedImage> getBackgroundImage();

    int getPosition();

    void removeMouseListener(MouseListener listener);

    void addMouseMotionListener(MouseMotionListener listener);

    void removeMouseMotionListener(MouseMotionListener listener);

    void showIdleImage(Image image);

    void showTimeoutImage(Image image);

    void renderImageBuffer(ImageBuffer data);

    void setBorder(Border border);

    String getTitleString();

    String getLastCommentText();

    String getLastCommentSiteId();

    String getLastCommentCameraNumber();

    String getLastCommentDate();

    String getLastCommentTime();

    /**
     * The only last-comment accessor that returns an int; the others return strings.
     */
    int getLastUTCOffset();

    String getLastCommentMilliseconds();

    boolean isShowingVideo();

    CommentListener getTextInImageOverlayRenderer();

}// end ViewerPanel
