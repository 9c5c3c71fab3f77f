/*
 * Reads one alarm's fields from a tree cache node through the typed getters of CachedDBObject, so
 * a missing field reads as 0 or an empty string. getResponseImages parses the raw message text for
 * a list of response image numbers. getComparator supplies an ordering of alarms by time raised.
 */
package uk.org.minerio.common.edp.db.cache;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

/**
 * The POJO for an Alarm object.
 * 
 */
public class Alarm extends CachedDBObject {
	/**
	 * Matched against an upper-cased copy of the message, so the marker is found in any letter
	 * case.
	 */
	private static final String RESPONSE_IMAGES = "RESPONSE-IMAGES";

	/**
	 * Creates a POJO for an Alarm object.
	 * @param treeCache 
	 * @param fqn 
	 */
    public Alarm(TreeCache treeCache, Fqn fqn) {
        super(treeCache, fqn);
    }
	
    public int getAlarmId() {
        return getFieldAsInt("alarmId");
    }

	public int getAlarmTriggerId() {
        return getFieldAsInt("alarmTriggerId");
    }

	public int getAlarmSourceId() {
        return getFieldAsInt("alarmSourceId");
    }

	public String getAlarmSessionId() {
        return getFieldAsString("alarmSessionId");
    }

	public String getArcId() {
        return getFieldAsString("arcId");
    }

	public String getRaisedBy() {
        return getFieldAsString("raisedBy");
    }

	public long getTimeRaised() {
        return getFieldAsLong("timeRaised");
    }

	public long getArrivalTime() {
        return getFieldAsLong("arrivalTime");
    }

	public int getChannelNumber() {
        return getFieldAsInt("channelNumber");
    }

	/**
	 * A missing raw field reads as an empty string, which yields an empty array.
	 */
	public Integer[] getResponseImages() {
		return getResponseImages(getRaw());
    }

	public int getDetectorNumber() {
        return getFieldAsInt("detectorNumber");
    }

	public int getPresetNumber() {
        return getFieldAsInt("activatingPreset");
    }

	public int getPriorityId() {
        return getFieldAsInt("priorityId");
    }
	
	public String getRaw() {
		return getFieldAsString("raw");
	}

	@SuppressWarnings("rawtypes")
	public Comparator getComparator(String field) {
		Comparator retComparator = null;
		if (field.equals("timeRaised")) {
			retComparator = new AlarmTimeRaisedComparator();
		}
		return retComparator;
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private class AlarmTimeRaisedComparator implements Comparator {
	@Override
		public int compare(Object alarmOne, Object alarmTwo) {
			int retInt = 0;
			// A null or non-Alarm argument compares as equal (0).
			if (alarmOne != null && alarmTwo != null) {
				if (alarmOne instanceof Alarm && alarmTwo instanceof Alarm) {
					Alarm one = (Alarm) alarmOne;
					Alarm two = (Alarm) alarmTwo;
					// Only the sign of the difference is used.
					long sum = one.getTimeRaised() - two.getTimeRaised();
					// For example, 1000 raised against 1500 gives -500, so -1.
					if (sum != 0) {
						if (sum < 0) {
							retInt = -1;
						} else {
							retInt = 1;
						}
					}
				}
			}
			return retInt;
		}
	}

	/**
	 * Returns an array of the response images for the given EDP message.
	 * 
	 * @param msg
	 * @return The response images.
	 */
	private static Integer[] getResponseImages(String msg) {
		// Always get in uppercase.
		String upMsg = msg.toUpperCase();
		
		// Drops duplicates but keeps first-seen order: "RESPONSE-IMAGES: 3, 1, 3" gives [3, 1].
		Set<Integer> images = new LinkedHashSet<Integer>();

		// Find the text.
		int responseIndex = upMsg.indexOf(RESPONSE_IMAGES);
		if (responseIndex != -1) {
			// Got the start of the response images.
			int lineEnd = upMsg.indexOf("\n", responseIndex);
			// With no newline after the marker, the values run to the end of the message.
			if (lineEnd == -1) {
				lineEnd = upMsg.length();
			}
			int colonPos = upMsg.indexOf(":", responseIndex);
			// The colon must be on the same line as the marker, or no images are read.
			if (colonPos != -1 && colonPos < lineEnd) {
				String[] values = upMsg.substring(colonPos + 1, lineEnd).split(",");
				if (values != null && values.length > 0) {
					for (String rImage: values) {
						try {
							if (rImage != null) {
								images.add(Integer.parseInt(rImage.trim()));
							}
						} catch (NumberFormatException ex) {
							// One bad entry aborts the whole parse, including an empty entry from
							// "1,,2" or nothing after the colon.
							throw new NumberFormatException("response image format error");
						}
					}
				}
			}
		}

		// Returns an empty array when the marker is absent.
		return images.toArray(new Integer[0]);
	}
}
