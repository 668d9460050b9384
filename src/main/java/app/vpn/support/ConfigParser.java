/*
 * Turns configuration XML into a TunnelConfig with the JDK DOM parser. Only the first ssl-tunnel
 * element is read: its name attribute becomes the tunnel name, and each ssl-peer element below it
 * becomes a GatewayPeer. Parse failures are logged and yield null, as does a document with no
 * ssl-tunnel element.
 */
package app.vpn.support;

import app.vpn.connection.GatewayPeer;
import app.vpn.connection.TunnelConfig;

import com.belsario.sslvpn.service.LogService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class ConfigParser
{
	public static TunnelConfig parse(String xml)
	{
		TunnelConfig config = null;
		
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try
		{
			// Do not resolve external entities
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch(ParserConfigurationException e)
		{
			// Parser does not support these features
		}
		DocumentBuilder docBuilder = null;
		Document xmlDoc = null;
		
		try
		{
			// getBytes uses the platform default charset; a null xml throws here, is caught below,
			// and parse returns null.
			InputStream configStream = new ByteArrayInputStream(xml.getBytes());
			
			docBuilder = docBuilderFactory.newDocumentBuilder();
			xmlDoc = docBuilder.parse(configStream);
		} 
		catch(Exception e)
		{
			LogService.error("ConfigParser", "Error while parsing configuration", e);
		}
		
		if(xmlDoc != null)
		{
			// Matches at any depth in document order; any ssl-tunnel after the first is ignored.
			NodeList gateways = xmlDoc.getElementsByTagName("ssl-tunnel");
			
			if(gateways.getLength() > 0)
			{
				Element gatewayElement = (Element) gateways.item(0);
				String name = gatewayElement.getAttribute("name");
				
				// A tunnel without ssl-peer elements still yields a TunnelConfig, with an empty
				// peer list.
				List<GatewayPeer> peers = new ArrayList<>();
				// Searches only below this tunnel element, at any depth, so peers of other tunnels
				// are excluded.
				NodeList peerElements = gatewayElement.getElementsByTagName("ssl-peer");
				
				for( int peerIndex = 0;  peerIndex < peerElements.getLength(); ++peerIndex )
				{
					Element peerElement = (Element) peerElements.item(peerIndex);
					
					String id = peerElement.getAttribute("id");
					String idType = peerElement.getAttribute("id-type");
					// A non-numeric port throws NumberFormatException, which is not caught here
					// and leaves parse.
					int port = Integer.parseInt(peerElement.getAttribute("port"));
					// The text of the element and all its descendants becomes the host, untrimmed.
					String host = peerElement.getTextContent();
					
					GatewayPeer peer = new GatewayPeer(id, idType, port, host);
					peers.add(peer);
				}
				
				config = new TunnelConfig(name, peers);
			}
		}
		
		return config;
	}
}
