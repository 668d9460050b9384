/*
 * Holds a gateway name together with its list of peers.
 */
package app.vpn.connection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TunnelConfig
{
	private String name;
	private List<GatewayPeer> peers;
	
	public TunnelConfig(String name, List<GatewayPeer> peers) 
	{
		this.name = name;
		// Copies the list, then wraps it, so later changes to the caller's list do not show here
		// and getPeers callers cannot modify it.
		this.peers = Collections.unmodifiableList(new ArrayList<>(peers));
	}
	
	public String getName() { return name; }
	
	public List<GatewayPeer> getPeers() { return peers; }
}
