/*
 * Receives a callback for each kind of map selection: a single camera, a camera group or a
 * recorder unit.
 */
package com.selsara.utils.sitemap;

import java.util.EventListener;

public interface MapControlListener extends EventListener {

	void cameraSelected(MapControlEvent mapControlEvent);

	void cameraGroupSelected(MapControlEvent mapControlEvent);

	void unitSelected(MapControlEvent mapControlEvent);

}
