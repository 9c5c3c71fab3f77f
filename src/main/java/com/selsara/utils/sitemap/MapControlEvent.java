/*
 * Carries a map selection to listeners: either one camera's name, address, number and resolution,
 * or a group's list of camera settings.
 */
package com.selsara.utils.sitemap;

import com.selsara.utils.common.Resolution;

import java.util.EventObject;
import java.util.List;

public class MapControlEvent extends EventObject {
	public String name;
	public String ipAddress;
	public int camera;
	public String cameraText;
	public Resolution cameraResolution;
	public List<CamSettingsData> multiCamSettings;

	public MapControlEvent(Object source) {
		super(source);
	}
}
