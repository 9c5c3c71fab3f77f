/*
 * Identifies a camera by host and camera number and carries a protocol, which is HTTP unless one
 * is given.
 */
package uk.org.minerio.control;

import org.apache.commons.lang.builder.HashCodeBuilder;

import uk.org.minerio.swing.Protocol;

public final class CameraId
{
	private final Host host;
	private final int cameraNumber;
	private final Protocol protocol;

	public CameraId(Host host, int cameraNumber)
	{
		this(host, cameraNumber, Protocol.HTTP);
	}

	public CameraId(Host host, int cameraNumber, Protocol protocol)
	{
		this.host = host;
		this.cameraNumber = cameraNumber;
		this.protocol = protocol;
	}

	@Override
	public boolean equals(Object other)
	{
		boolean result = false;
		if (other instanceof CameraId)
		{
			CameraId oci = (CameraId) other;
			// Protocol is left out of equality, and out of hashCode to match, so the same host and
			// number under different protocols are equal.
			result = host.equals(oci.host) && cameraNumber == oci.cameraNumber;
		}
		return result;
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder(17, 31).append(host).append(cameraNumber).toHashCode();
	}

	public Host getHost()
	{
		return host;
	}

	public int getCameraNumber()
	{
		return cameraNumber;
	}

	public Protocol getProtocol()
	{
		return protocol;
	}
}
