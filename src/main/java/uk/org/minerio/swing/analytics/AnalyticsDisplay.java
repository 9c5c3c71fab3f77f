/*
 * Turns "PRESENTATION:" XML in viewer comment events into overlay shapes in the viewer's
 * AnalyticsObjects store, and removes shapes that the latest event no longer mentions. Each
 * comment event first copies every id in the store into invalidObjectIds, then parses each XML
 * line. Each shape it draws takes its own id back out of that set, so the ids left at the end are
 * removed from both the store and the primitives list. The primitives list links each shape's XML
 * identity to its store id, so a shape sent again keeps its id and is replaced. A change of host
 * or camera clears the whole overlay, and events need setControlSet to have run first because both
 * handlers read controlSet and analyticsObjects.
 */
package uk.org.minerio.swing.analytics;

import fj.data.Option;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.MineRioControl;
import uk.org.minerio.control.ViewerProperties;
import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;
import uk.org.minerio.util.Strings;

/**
 * Draws analytics overlays from comment events that carry "PRESENTATION:" XML. Each shape is
 * stored in AnalyticsObjects under a generated id and tracked here by its XML identity (segment,
 * region, element name, id).
 */
public final class AnalyticsDisplay implements MineRioControl, CommentListener, PropertyChangeListener {

    /**
     * Null until setControlSet is called, and null again after it is given null.
     */
    private ControlSet controlSet = null;
    /**
     * Taken from the current control set's viewer control; every shape drawn here is added to and
     * removed from this store.
     */
    private AnalyticsObjects analyticsObjects;
    /**
     * One entry per drawn shape; searched linearly by findPrimitive and pruned by object id in
     * removePrimitive.
     */
    private final List<Primitive> primitives = new ArrayList<Primitive>();
    /**
     * Colour for rect elements; regions, tripwires, triggers and tracks are drawn in the yellow
     * colours below.
     */
    private final Color rectColor = Color.decode("0x00FFFF");
    private final Color regionColor = Color.decode("0xFFFF00");
    private final Color tripwireColor = Color.decode("0xFFFF00");
    private final Color trackColor = Color.decode("0xFFFF00");
    /**
     * Host of the last comment event that carried presentation data; it stays null until such an
     * event arrives, so any host change before then clears the overlay.
     */
    private Host oldHost;
    /**
     * Ids not yet redrawn in the current pass; it is filled by processCommentEvent and
     * clearOverlay and emptied one id at a time by updateObject.
     */
    private Set<Integer> invalidObjectIds;

    @Override
    public void setControlSet(ControlSet newCS) {
        // Stops listening to the old control set and drops its store before switching, so events
        // from the old viewer no longer reach this display.
        if (controlSet != null) {
            controlSet.getViewerControl().removeCommentListener(this);
            controlSet.removePropertyChangeListener(this);
            analyticsObjects = null;
        }

        controlSet = newCS;

        if (controlSet != null) {
            controlSet.getViewerControl().addCommentListener(this);
            controlSet.addPropertyChangeListener(this);
            analyticsObjects = controlSet.getViewerControl().getAnalyticsObjects();
        }
    }

    @Override
    public ControlSet getControlSet() {
        return controlSet;
    }

    @Override
    public void processCommentEvent(CommentEvent comment) {
        Logger logger = Logger.getLogger(getClass());

        // Null when the event carries no presentation data, which is the case that clears the
        // overlay below.
        String[] presentationLines = comment.getMultiLineData("PRESENTATION:");

        if (presentationLines != null) {
            // The comment number is parsed as an int, so a non-numeric number throws
            // NumberFormatException. Shapes go to the first matching connection's position, or to
            // segment 0 when none match.
            ViewerConnection[] connections = controlSet.getViewerControl().getConnections(comment.getHost(), Integer.parseInt(comment.getNumber()));
            oldHost = comment.getHost();
            int segment = 0;
            if (connections.length > 0) {
                segment = connections[0].getPosition();
            }

            // getIDs returns a new sorted copy, so removals from the store during the loop below
            // don't disturb it. For example, with ids {3, 4, 5} stored and an event that redraws
            // only 3 and 5, id 4 is left in the set and removed.
            invalidObjectIds = analyticsObjects.getIDs();

            // A line that fails to parse or read is logged and skipped, and the rest are still
            // handled. Runtime exceptions such as a missing attribute or a wrong root element are
            // not caught, and they propagate past the cleanup loop.
            for (String presentationLine: presentationLines) {
                try {
                    parseXML(segment, presentationLine);
                } catch (JDOMException ex) {
                    logger.error("Unable to parse presentation XML", ex);
                } catch (IOException ex) {
                    logger.error("Unable to read presentation XML", ex);
                }
            }

            for (Integer objectId: invalidObjectIds) {
                analyticsObjects.remove(objectId);
                removePrimitive(objectId);
            }
        } else {
            clearOverlay();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The overlay stays only when the new host equals the host of the last presentation event.
        if (ViewerProperties.host.matches(evt)) {
            Option<Host> newHost = ViewerProperties.host.newValue(evt);
            if (newHost.isNone() || !newHost.some().equals(oldHost)) {
                clearOverlay();
            }
        } else if (ViewerProperties.camera.matches(evt)) {
            Option<Integer> oldCamera = ViewerProperties.camera.oldValue(evt);
            // A missing new camera value clears the overlay.
            Option<Integer> newCamera = ViewerProperties.camera.newValue(evt);
            // Only an unchanged camera keeps the overlay, and a missing old value also clears it.
            if (newCamera.isNone() || oldCamera.isNone() || !oldCamera.some().equals(newCamera.some())) {
                clearOverlay();
            }
        }
    }

    /**
     * Removes every id in the store and its primitive, and resets invalidObjectIds to the ids
     * removed.
     */
    public void clearOverlay() {
        invalidObjectIds = analyticsObjects.getIDs();
        for (Integer objectId: invalidObjectIds) {
            analyticsObjects.remove(objectId);
            removePrimitive(objectId);
        }
    }

    /**
     * Synchronized on this display. The builder turns off external entities and external DTD
     * loading, and single quotes are stripped from the text before parsing. The root element must
     * be named presentation, in any case, or IllegalArgumentException is thrown. Objects, then
     * tripwires, then tracks are drawn, so each kind is added to the store in that order.
     */
    synchronized void parseXML(int segment, String xml) throws JDOMException, IOException {

        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document = builder.build(new StringReader(xml.replace("'", "")));
        Element presentation = document.getRootElement();

        if (presentation == null) {
            throw new NullPointerException("presentiation == null");
        } else if (!Strings.equalsIgnoreCase(presentation.getName(), "presentation")) {
            throw new IllegalArgumentException("Not a presentation element");
        }

        parseObjects(segment, presentation.getChildren("object"));
        parseTripwires(segment, presentation.getChildren("tripwire"));
        parseTracks(segment, presentation.getChildren("track"));
    }

    /**
     * Each object element needs an integer region attribute, and a missing one makes getAttribute
     * return null and throws. The object's own box is keyed under region -1, while its rect
     * children are keyed under the object's region.
     */
    private void parseObjects(int segment, List objects) throws DataConversionException {
        for (Object object1 : objects) {
            Element object = (Element) object1;
            int region = object.getAttribute("region").getIntValue();
            drawBox(segment, -1, object, regionColor);
            parseRects(segment, region, object.getChildren("rect"));
        }
    }

    private void parseRects(int segment, int region, List rects) throws DataConversionException {
        for (Object rect1 : rects) {
            Element rect = (Element) rect1;
            drawBox(segment, region, rect, rectColor);
        }
    }

    /**
     * Each tripwire needs an integer region attribute; its line is drawn first and then one arrow
     * for each trigger child.
     */
    private void parseTripwires(int segment, List tripwires) throws DataConversionException {
        for (Object tripwire1 : tripwires) {
            Element tripwire = (Element) tripwire1;
            int region = tripwire.getAttribute("region").getIntValue();
            drawLine(segment, region, tripwire, tripwireColor);
            parseTriggers(segment, region, tripwire);
        }
    }

    /**
     * Each trigger needs a target child; the arrow is keyed by kind "trigger", the tripwire's
     * region and the target's id, so targets without an id share -1 and the last of them wins.
     */
    private void parseTriggers(int segment, int region, Element tripwire) throws DataConversionException {
        List triggers = tripwire.getChildren("trigger");
        for (Object trigger1 : triggers) {
            Element trigger = (Element) trigger1;
            float[] intersectBounds = getIntersectBoundsFrom(trigger, tripwire);
            int xmlId = getXmlIdFrom(trigger.getChild("target"));
            drawArrow(segment, region, xmlId, intersectBounds, tripwireColor);
        }
    }
    
    /**
     * Returns an arrow from the target's intersect point, perpendicular to the tripwire and always
     * 10 units long. For example, tripwire bounds 0,0,10,0 with intersect 5,0 give a baseline of
     * 10,0 and a scaleRatio of 1, so the arrow runs from (5,0) to (5,-10); with direction "out"
     * the swapped bounds give (5,10). A zero-length tripwire makes scaleRatio 0, so the end
     * coordinates become NaN.
     */
    private static float[] getIntersectBoundsFrom(Element trigger, Element tripwire){
    	//get bounds from tripwire element
    	float[] bounds = getBoundsFrom(tripwire);
    	//get intersect text from the trigger target
    	String[] intersect = trigger.getChild("target").getAttributeValue("intersect").split(",");
    	//swap bounds if trigger direction is "out" so that we can use the same
    	//computation for both directions
    	String direction = trigger.getAttributeValue("direction");
    	// The direction is compared ignoring case; any other value, including a missing attribute,
    	// keeps the bounds in their given order.
    	if(Strings.equalsIgnoreCase(direction, "out")){
    		//swap x parameters
    		float temp = bounds[0];
    		bounds[0] = bounds[2];
    		bounds[2] = temp;
    		//swap y parameters
    		temp = bounds[1];
    		bounds[1] = bounds[3];
    		bounds[3] = temp;
    	}

    	//set the arrow tail at the intersect text co-ordinates
    	float x0 = Float.parseFloat(intersect[0]);
    	float y0 = Float.parseFloat(intersect[1]);
    	//calculate a vector parallel to the tripwire base line
    	float baseLineXDiff = bounds[2] - bounds[0];
    	float baseLineYDiff = bounds[3] - bounds[1];
    	
    	//length of the tripwire base line
    	float baseLineLength = (float)Math.sqrt((baseLineXDiff * baseLineXDiff) + (baseLineYDiff * baseLineYDiff));
    	//we don't want it as long as the tripwire so calculate a scaling factor based on this distance
    	float scaleRatio = baseLineLength / 10.0f;
    	//calculate the trigger arrow vector components by rotating the baseline and applying the scale
    	//factor
    	float x1 = x0 + (baseLineYDiff/scaleRatio);
    	// Turning (dx, dy) into (dy, -dx) gives a quarter turn, and dividing by baseLineLength /
    	// 10 leaves a vector of length 10.
    	float y1 = y0 - (baseLineXDiff/scaleRatio);
    	
    	return new float[]{x0, y0, x1, y1};
    }

    /**
     * The integer object_id attribute stands in for the region in the key, so a track's box and
     * polylines are grouped under that id.
     */
    private void parseTracks(int segment, List tracks) throws DataConversionException {
        for (Object track1 : tracks) {
            Element track = (Element) track1;
            int object_id = track.getAttribute("object_id").getIntValue();
            drawBox(segment, object_id, track, trackColor);
            parsePolyline(segment, object_id, track.getChildren("polyline"), trackColor);
        }
    }

    private void parsePolyline(int segment, int object_id, List polylines, Color color) throws DataConversionException {
        for (Object polyline1 : polylines) {
            Element polyline = (Element) polyline1;
            drawPolyline(segment, object_id, polyline, color);
        }
    }

    // Polyline coordinates are parsed but nothing is drawn for them.
    private int drawPolyline(int segment, int object_id, Element polyline, Color color) throws DataConversionException {
        getFloatArrayFrom(polyline, "x");
        getFloatArrayFrom(polyline, "y");
        return object_id;
    }

    /**
     * An existing primitive with the same (segment, region, element name, xmlId) keeps its object
     * id, so the shape is replaced in place. Elements of one name without an id all share xmlId -1,
     * so the last of them wins.
     */
    private int drawBox(int segment, int region, Element box, Color color) throws DataConversionException {
        int xmlId = getXmlIdFrom(box);
        float[] bounds = getBoundsFrom(box);

        Primitive primitive = findPrimitive(segment, region, box.getName(), xmlId);
        // A new id comes from the shared static counter only when no primitive with this identity
        // exists yet.
        int objectId = primitive == null ? AnalyticsObjects.getNextID() : primitive.objectId;
        AnalyticsObject object = AnalyticsObjectFactory.createBox(bounds[0], bounds[1], bounds[2], bounds[3], color);
        updateObject(segment, region, box.getName(), xmlId, objectId, primitive, object);
        return objectId;
    }

    private int drawLine(int segment, int region, Element line, Color color) throws DataConversionException {
        int xmlId = getXmlIdFrom(line);
        float[] bounds = getBoundsFrom(line);

        Primitive primitive = findPrimitive(segment, region, line.getName(), xmlId);
        int objectId = primitive == null ? AnalyticsObjects.getNextID() : primitive.objectId;
        AnalyticsObject object = AnalyticsObjectFactory.createLine(bounds[0], bounds[1], bounds[2], bounds[3], color);
        updateObject(segment, region, line.getName(), xmlId, objectId, primitive, object);
        return objectId;
    }
    
    /**
     * The xml id is passed in rather than read from an element, and the kind is fixed to "trigger"
     * to match parseTriggers.
     */
    private int drawArrow(int segment, int region, int xmlId, float[] bounds, Color color) throws DataConversionException {

        Primitive primitive = findPrimitive(segment, region, "trigger", xmlId);
        int objectId = primitive == null ? AnalyticsObjects.getNextID() : primitive.objectId;
        AnalyticsObject object = AnalyticsObjectFactory.createArrow(bounds[0], bounds[1], bounds[2], bounds[3], color);
        updateObject(segment, region, "trigger", xmlId, objectId, primitive, object);
        return objectId;
    }

    /**
     * The old entry is removed first because add rejects an id already in use. A primitive is
     * recorded only for a new shape, and the id is taken out of invalidObjectIds so the
     * end-of-event cleanup keeps it.
     */
    private void updateObject(int segment, int region, String kind, int xmlId, int objectId, Primitive primitive, AnalyticsObject object) {
        analyticsObjects.remove(objectId);
        analyticsObjects.add(objectId, segment, object);
        if (primitive == null) {
            primitives.add(new Primitive(segment, region, kind, xmlId, objectId));
        }
        invalidObjectIds.remove(objectId);
    }

    /**
     * Splits a comma-separated attribute into floats, so "1,2.5" gives {1.0, 2.5}; a missing
     * attribute throws NullPointerException and a non-numeric part throws NumberFormatException.
     */
    private static float[] getFloatArrayFrom(Element element, String name) {
        String[] stringArray = element.getAttributeValue(name).split(",");
        float[] floatArray = new float[stringArray.length];
        int i = 0;
        for (String eliment: stringArray) {
            floatArray[i] = Float.parseFloat(eliment);
            i++;
        }
        return floatArray;
    }

    /**
     * Reads the first four comma-separated values of bounds as x0, y0, x1, y1; fewer than four
     * throws ArrayIndexOutOfBoundsException, and any extra values are ignored.
     */
    private static float[] getBoundsFrom(Element element) {
        String[] bounds = element.getAttributeValue("bounds").split(",");

        float x0 = Float.parseFloat(bounds[0]);
        float y0 = Float.parseFloat(bounds[1]);
        float x1 = Float.parseFloat(bounds[2]);
        float y1 = Float.parseFloat(bounds[3]);

        return new float[]{x0, y0, x1, y1};
    }

    /**
     * Returns -1 when there is no id attribute; a non-integer id throws DataConversionException.
     */
    private static int getXmlIdFrom(Element element) throws DataConversionException {
        Attribute id = element.getAttribute("id");
        return id != null ? id.getIntValue() : -1;
    }

    @Nullable
    private Primitive findPrimitive(int segment, int region, String kind, int xmlId) {
        for (Primitive primitive : primitives) {
            if (primitive.segment == segment && primitive.region == region && primitive.kind.equals(kind) && primitive.xmlId == xmlId) {
                return primitive;
            }
        }

        return null;
    }

    private void removePrimitive(int objectId) {
        // Goes through the iterator so entries can be dropped during the loop without a
        // ConcurrentModificationException; every entry with the id is removed.
        Iterator<Primitive> i = primitives.iterator();
        while (i.hasNext()) {
            Primitive primitive = i.next();
            if (primitive.objectId == objectId) {
                i.remove();
            }
        }
    }

    /**
     * Fixed key of segment, region, element kind and xml id, plus the store id it maps to.
     */
    private static class Primitive {

        final int segment, region, xmlId, objectId;
        final String kind;

        Primitive(int segment, int region, String kind, int xmlId, int objectId) {
            this.segment = segment;
            this.region = region;
            this.kind = kind;
            this.xmlId = xmlId;
            this.objectId = objectId;
        }
    }
}
