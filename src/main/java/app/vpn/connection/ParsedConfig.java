/*
 * Pairs a configuration XML string with the TunnelConfig parsed from it at construction, so
 * parsing happens once and the original text stays available.
 */
package app.vpn.connection;

import app.vpn.support.ConfigParser;

public class ParsedConfig
{
	private TunnelConfig config;
	private String configXml;
	
	public ParsedConfig(String configXml) 
	{
		config = ConfigParser.parse(configXml);
		this.configXml = configXml;
	}
	
	public TunnelConfig getConfig() 
	{
		return config;
	}
	
	public String getConfigXml() 
	{
		return configXml;
	}
}
