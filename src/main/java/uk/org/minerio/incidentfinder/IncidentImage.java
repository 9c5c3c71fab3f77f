package uk.org.minerio.incidentfinder;

import java.awt.Image;
import java.util.Calendar;

/**
 * The class contain an image, the timestamp of the image, and the channel the
 * image was taken from.
 *
 */
public final class IncidentImage {
    public final Image image;
    public final Calendar timestamp;
    public final int channel;

    /**
     * Image and timestamp must not be null; channel is not checked, but the panel uses it as a
     * grid row.
     */
    public IncidentImage(Image _image, Calendar _timestamp, int _channel) {
        if(_image == null) {
            throw new NullPointerException("image == null");
        }

        if(_timestamp == null) {
            throw new NullPointerException("timestamp == null");
        }

        image = _image;
        timestamp = _timestamp;
        channel = _channel;
    }
}
