/*
 * Holds overlay shapes by id and groups those ids by segment in three maps that add and remove
 * keep in step. idToObject holds each shape, idToSegment records which segment an id is in, and
 * segmentToIds keeps each segment's ids in insertion order. Ids come from one static counter
 * shared by every instance.
 */
package uk.org.minerio.swing.analytics;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalyticsObjects {
	
	private static int nextId = 1;
	
	private final Map<Integer, CopyOnWriteArrayList<Integer>> segmentToIds = new HashMap<Integer, CopyOnWriteArrayList<Integer>>();
	private final Map<Integer, AnalyticsObject> idToObject = new ConcurrentHashMap<Integer, AnalyticsObject>();
	private final Map<Integer, Integer> idToSegment = new HashMap<Integer, Integer>();

	/**
	 * Hands out positive ids only; after MAX_VALUE - 1 is returned the counter restarts at 1, so
	 * MAX_VALUE itself is never given out.
	 */
	public static synchronized int getNextID() {
		if(nextId == Integer.MAX_VALUE)
			nextId = 1;
		return nextId++;
	}

	public void add(int id, int segment, AnalyticsObject object) {
		if ( object == null ) {
			throw new NullPointerException("object == null");
		}
		// Duplicate ids are rejected, so a caller replacing a shape removes the id first.
		if ( idToObject.containsKey( id ) ) {
			throw new IllegalArgumentException("id already in use");
		}

		idToObject.put( id, object );
		idToSegment.put( id, segment );
		CopyOnWriteArrayList<Integer> idsInSegment = segmentToIds.get(segment);
		if ( idsInSegment == null ) {
			idsInSegment = new CopyOnWriteArrayList<Integer>();
			segmentToIds.put( segment, idsInSegment );
		}
		idsInSegment.add( id );
	}

	/**
	 * Unknown ids are ignored.
	 */
	public void remove(int id) {
		if ( idToObject.containsKey( id ) ) {
			int segment = idToSegment.remove(id);
			idToObject.remove(id);
			List<Integer> segmentIds = segmentToIds.get(segment);
			if ( segmentIds != null ) {
				// indexOf finds where the id sits, and removal is by that index. A segment whose
				// list becomes empty loses its key.
				segmentIds.remove(segmentIds.indexOf(id));
				if ( segmentIds.isEmpty() ) {
					segmentToIds.remove(segment);
				}
			}
		}
	}

	/**
	 * Returns a new list of the segment's shapes in insertion order, skipping ids whose shape is
	 * gone; it is empty for an unknown segment.
	 */
	public List<AnalyticsObject> getObjectsForSegment(int segment) {
		List<AnalyticsObject> objects = new LinkedList<AnalyticsObject>();
		List<Integer> ids = segmentToIds.get(segment);
		if ( ids != null ) {
			for ( int id : ids ) {
				AnalyticsObject analyticsObject = idToObject.get(id);
				if( analyticsObject != null ) {
					objects.add(analyticsObject);
				}
			}
		}
		return objects;
	}

    /**
     * A sorted copy of the current ids; later adds and removes don't change it.
     */
    public Set<Integer> getIDs() {
        Set<Integer> ids = new TreeSet<Integer>();
        ids.addAll(idToObject.keySet());
        return ids;
    }
}
