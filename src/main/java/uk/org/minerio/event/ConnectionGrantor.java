package uk.org.minerio.event;

/**
 * Hook for admission rules beyond a plain limit on the number of connections.
 */
public interface ConnectionGrantor
{
	/**
	 * Perform any additional checks to determine if the connection should
	 * be granted other than a simple limit of maxium connections
	 * 
	 * @param connDetails ConnectionDetails - details of the connection
	 * @return boolean TRUE if connection should be granted, FALSE otherwise
	 */
	public boolean grantConnection( ConnectionDetails connDetails );
}
