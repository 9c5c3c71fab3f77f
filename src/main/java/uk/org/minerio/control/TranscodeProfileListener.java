package uk.org.minerio.control;

/**
 * Callbacks run on the thread that changed the profiles, while that TranscodeProfiles instance is
 * locked. A reload from XML arrives as one profilesCleared call followed by a profileAdded call
 * for each profile.
 */
public
interface TranscodeProfileListener
{
	/**
	 * A new profile has been added
	 *
	 * @param name The profile name
	 * @param parameters A string containing the query parameter names and values to be used for this profile when transcoding
	 */
	public
	void profileAdded(String name, String parameters);

	/**
	 * A profile has been removed
	 *
	 * @param name The profile name
	 * @param oldParameters A string containing the query parameters and values for this profile at the time it was removed
	 */
	public
	void profileRemoved(String name, String oldParameters);

	/**
	 * All profiles have been cleared
	 */
	public
	void profilesCleared();

	/**
	 * A profile has been replaced by a new set of parameters
	 *
	 * @param name The profile name
	 * @param oldParameters A string containing the query parameters and values for this profile old profile when it was last retrieved
	 * @param newParameters A string containing the query parameters and values for this profile new profile when it was last retrieved
	 */
	public
	void profileUpdated(String name, String oldParameters, String newParameters);
}
