/*
 * Describes one gateway peer endpoint by host, port, id and id type, all set in the constructor
 * with no setters and with getters only for host and port. Equality compares all four fields with
 * null-safe checks, so two peers parsed from identical attributes and text compare equal.
 */
package app.vpn.connection;

public class GatewayPeer
{
	private int port;
	private String idType;
	private String id;
	private String host;
	
	public GatewayPeer(String id, String idType, int port, String host)
	{
		this.id = id;
		this.idType = idType;
		this.port = port;
		this.host = host;
	}
	
	public String getHost() { return host; }
	
	public int getPort() { return port; }

	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		GatewayPeer other = (GatewayPeer) obj;
		if(host == null)
		{
			if(other.host != null)
				return false;
		}
		else if(!host.equals(other.host))
			return false;
		
		if(id == null)
		{
			if(other.id != null)
				return false;
		}
		else if(!id.equals(other.id))
			return false;
		
		if(idType == null)
		{
			if(other.idType != null)
				return false;
		}
		else if(!idType.equals(other.idType))
			return false;
		
		if(port != other.port)
			return false;
		
		return true;
	}

	/**
	 * Folds host, id, idType and port in that order, counting null as 0, so objects that are equal
	 * under equals hash alike.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((host == null) ? 0 : host.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idType == null) ? 0 : idType.hashCode());
		result = prime * result + port;
		return result;
	}
}
