package uk.org.minerio.control;

/**
 * Class to represent an action table mask and camera number.  The bit mask
 * defines which inputs from your DVRs/NVRs will be mapped to the camera.
 * The mask must be set on a bit per bit basis.
 * You should use the class BitMask to make it easier. For example:
 * <pre>
 *     int cameraNo = 0;
 *     BitMask bm = new BitMask(32);				// 32 bit mask
 *     bm.set(0);									// Set for Dvr 0, Input 0.
 *     ACTMask mask = new ACTMask(cameraNo, bm, false);	// The mask that will be
 *     												    used for the action
 *     												    table.
 * </pre>
 */
public class ACTMask
{
	/**
	 * Creates a new camera number and mask based on the BitMask variable.
	 * @param camNo The camera number.
	 * @param bm The BitMask class user to make things smoother.
	 * @param isActive If this mask is initially being searched.
	 */
	public ACTMask(int camNo, BitMask bm, boolean isActive)
	{
	    cameraNo = camNo;
	    // A separate BitMask of the same size is kept rather than holding bm itself.
	    actMask = new BitMask(bm.size());
	    isInSearch = isActive;
	    // Must run after actMask is created, since copyBits writes into it.
	    copyBits(bm);
	}

	/**
	 * Sets the BitMask to be used.
	 * @param bm THe new bit mask to set for this class.
	 */
	public void setACTMask(BitMask bm)
	{
		// Rewrites the bits of the existing mask rather than replacing the object, so a mask
		// already returned by getACTMask shows the new bits.
		copyBits(bm);
	}

	/**
	 * Returns the camera number associated to this object.
	 * @return The associated camera number for this mask.
	 */
	public int getCameraNo()
	{
		return cameraNo;
	}

	/**
	 * Returns the BitMask used for this ACTMask.
	 * @return The bit mask used for this action table mask.
	 */
	public BitMask getACTMask()
	{
		// Returns the internal mask itself; changes made through it change this object.
		return actMask;
	}

	/**
	 * Sets if this Action Table Mask is currently being searched.
	 * @param status If this flag is being searched or not.
	 */
	public void setInSearch(boolean status)
	{
		isInSearch = status;
	}

	public boolean isInSearch()
	{
		return isInSearch;
	}

	/**
	 * Copies the Bit Mask across.
	 * @param bm - Bit Mask used to create the ACT Mask
	 */
	private void copyBits(BitMask bm)
	{
		// Clearing first makes the result match bm instead of combining it with the bits held
		// before.
		actMask.clear();
		actMask.or(bm);
	}

	private final BitMask actMask;
	private int cameraNo;
	private boolean isInSearch = false;
}
