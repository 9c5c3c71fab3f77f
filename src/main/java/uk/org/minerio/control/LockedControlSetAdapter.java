package uk.org.minerio.control;

/**
 * Provides an interface for the ability to change the licence unlock code for a <code>ControlSet</code> object.
 *
 */
public interface LockedControlSetAdapter extends MineRioControl {

	/**
	 * Sets the licensee name for use with a locked control set.
	 *
	 * @param licensee
	 * 		the licensee name.
	 */
	public void setLicensee(String licensee);

	/**
	 * Retrieves the licensee name.
	 *
	 * @return the licensee name.
	 */
	public String getLicensee();

	/**
	 * Sets the unlock code for use with a locked control set.
	 *
	 * @param unlockCode
	 * 		the unlock code.
	 */
	public void setUnlockCode(String unlockCode);
}
