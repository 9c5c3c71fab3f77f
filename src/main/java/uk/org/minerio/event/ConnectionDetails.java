/*
 * Holds the arc id, camera number, host and port of one connection, and keeps a combined
 * "host:port" string in step whenever either half changes.
 */
package uk.org.minerio.event;

public class ConnectionDetails
{
	private String _arcId;
	private int _cameraNumber;
	private String _ipAddress;
	private int _port;
	private String _ipAddressAndPort;
	
	public ConnectionDetails( )
	{
		this.setArcId("NoArcIdSet");
		this.setCameraNumber(0);
		this.setIpAddress("127.0.0.1");
		this.setPort(80);
	}
	
	public ConnectionDetails( String arcId, int camera, String ip_port )
	{
		this.setArcId( arcId );
		this.setCameraNumber(camera);
		this.setIpAddressAndPort( ip_port );
	}

	public ConnectionDetails( String arcId, int camera, String ip, int port )
	{
		this.setArcId( arcId );
		this.setCameraNumber(camera);
		this.setIpAddress(ip);
		this.setPort(port);
	}
	
	public void setIpAddressAndPort( String iap )
	{
		String ip = "127.0.0.1";
		int port = 80;
		
		if( iap != null )
		{
			if( iap.toLowerCase().startsWith("http://") )
			{
				iap = iap.substring(7);
			}
			
			if( iap.length() > 0 )
			{
				int idx = iap.indexOf(":");
				
				if( idx != -1 )
				{
					ip = iap.substring( 0, idx );
					try
					{
						port = Integer.parseInt(iap.substring(idx+1));
					}
					catch( NumberFormatException ex )
					{
						ex.printStackTrace();
					}
				}
				else
				{
					ip = iap;
				}
			}
		}
		
		this.setIpAddress(ip);
		this.setPort(port);
	}
	
	public String getIpAddressAndPort()
	{
		return _ipAddressAndPort;
	}
	
	public String getArcId() 
	{
		return _arcId;
	}

	public void setArcId(String id) 
	{
		_arcId = id;
	}

	public int getCameraNumber() 
	{
		return _cameraNumber;
	}

	public void setCameraNumber(int number) 
	{
		_cameraNumber = number;
	}

	public String getIpAddress() 
	{
		return _ipAddress;
	}

	public void setIpAddress(String address) 
	{
		_ipAddress = address;
		// Both setters rebuild the combined string from the other half's current value, so it ends
		// correct after the last of the two calls.
		_ipAddressAndPort = _ipAddress + ":" + this.getPort();
	}

	public int getPort() 
	{
		return _port;
	}

	public void setPort(int port) 
	{
		_port = port;
		_ipAddressAndPort = this.getIpAddress() + ":" + _port;
	}	
}
