package uk.org.minerio.control;

/**
 * <p>
 * A class that represents a Camera-Mask; i.e. a set of camera numbers.
 * </p>
 * 
 * 
 */
public final class CameraMask
{
	final BitMask mask;
	
	/**
	 * Creates a empty camera mask.
	 */
	public CameraMask()
	{
		mask = new BitMask();
	}
	
	private CameraMask(final BitMask mask)
	{
		this.mask = mask;
	}
	
	/**
	 * Set a camera number. Note that the camera mask has a value-semantic
	 * rather than an identity-semantic. It returns a new object.
	 * @param c the camera number to set.
	 * @return a new camera mask that includes the given camera number.
	 */
	public CameraMask set(final int c)
	{
		// Builds a copy so the receiver is left unchanged; callers must use the returned mask.
		final BitMask copy = new BitMask();
		copy.or(this.mask);
		// Camera numbers are 1-based: camera c is stored at bit c - 1, so camera 1 is bit 0.
		copy.set(c - 1);
		return new CameraMask(copy);
	}
	
	/**
	 * Gets whether a given camera Number is contained in this set.
	 */
	public boolean get(final int cameraNumber)
	{
		// Uses the same c - 1 offset as set.
		return this.mask.get(cameraNumber - 1);
	}
	
	public int length()
	{
		return this.mask.length();
	}
	
	/**
	 * Returns the mask as a hexadecimal string without leading zeros,
	 * or "0" if the mask is empty.
	 */
	public String toHexString()
	{
		if (this.mask.length() == 0)
			return "0";
		else
		{
			final String hex = this.mask.toHex();
			// Strips the leading zeros left by toHex; the empty case is handled above.
			return hex.replaceAll("^0*", "");
		}
	}
}
