package com.selsara.utils.sitemap;

import com.selsara.utils.common.Resolution;

/**
 * The settings of one unit in a camera group: the unit's IP address, the cameras shown from it
 * (a camera specifier such as "1-4,7", see ParseCameraSpecifier) and their resolution.
 * The fields are edited in place by MultiCamSettingsTable and the drop handlers.
 */
public class CamSettingsData
{
	public String ipaddress = "";
	public String cameraMask = "";
	/**
	 * HIGH is also what the edit dialog falls back to for no or unknown selection.
	 */
	public Resolution resolution = Resolution.HIGH;

	/**
	 * The camera numbers cameraMask names, in the order written; none for an empty specifier.
	 */
	public int[] getCameraNumberArray()
	{
		// A null list becomes an empty array, so callers can loop without a null check.
		int[] cameraNumbers = ParseCameraSpecifier.getCameraList(cameraMask);
		return cameraNumbers == null ? new int[0] : cameraNumbers;
	}
}
