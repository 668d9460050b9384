/*
 * Holds the record of one VPN connection: host, port, an optional id, creation time, username, the
 * parsed gateway configuration, the current and previous ConnectionState, and a set of numeric
 * error codes. Instances come from ConnectionBuilder, which supplies every field except the state.
 * Errors arrive through addError and are read by hasCertificateError, hasPendingAuth and
 * getErrorMessageId until clearErrors empties them. Gateway name and peers are read through the
 * ParsedConfig, giving null or an empty list when no config is set.
 */
package app.vpn.connection;

import com.belsario.sslvpn.service.StateService.ConnectionState;
import com.belsario.sslvpn.service.LogService;

import resourceids.StringIds;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Identity is the id alone. equals and hashCode ignore host, state and config, and two connections
 * without an id are equal.
 */
public class Connection
{
	/**
	 * The constructor always replaces this initial Date with the builder's value, which defaults
	 * to the moment the builder was created.
	 */
	private Date created = new Date();
	private ConnectionState state = ConnectionState.DISCONNECTED;
	/**
	 * Starts equal to state, so before any setState both getters report DISCONNECTED.
	 */
	private ConnectionState previousState = state;
	/**
	 * Because this is a set, adding a code twice keeps one entry, and arrival order is not
	 * recorded; getErrorMessageId therefore ranks codes by a fixed priority.
	 */
	private Set<Integer> errorCodes = new HashSet<>();
	
	/**
	 * Boxed so it can stay null until assigned; setId allows only one assignment, and only from
	 * null.
	 */
	private Long id;
	private final String host;
	private final int port;
	private ParsedConfig config;
	private String username;

	
	private Connection(ConnectionBuilder builder)
	{
		this.id = builder.id;
		this.host = builder.host;
		this.port = builder.port;
		this.config = builder.config;
		this.created = builder.created;
		this.username = builder.username;
	}
	
	/**
	 * Every code is stored, but only the three certificate codes produce a log line; any other
	 * code, such as 13 read by hasPendingAuth, is kept silently.
	 */
	public void addError(int code)
	{
		errorCodes.add(code);
		
		String errorMessage = null;
		
		// 14-16 are the gateway certificate error codes
		switch (code)
		{
			case 16:
				errorMessage = "Gateway certificate is invalid";
				break;
				
			case 14:
				errorMessage = "Gateway certificate cannot be verified using trusted CAs";
				break;
				
			case 15:
				errorMessage = "Gateway certificate identity does not match the one specified in the gateway configuration";
				break;
		}
		
		if( errorMessage != null )
		{
			LogService.error("Connection", errorMessage);
		}
	}
	
	public void clearErrors()
	{
		errorCodes.clear();
	}
	
	/**
	 * Priority is fixed and does not depend on arrival order: with codes 16 and 14 recorded, the
	 * result is status_certificate_untrusted because 14 is checked first. With no certificate code
	 * at all it still returns status_certificate_error, so the result alone does not show that an
	 * error occurred.
	 */
	public int getErrorMessageId()
	{
		int id = StringIds.status_certificate_error;
		
		if( errorCodes.contains(14) )
			id = StringIds.status_certificate_untrusted;
		else if( errorCodes.contains(15) )
			id = StringIds.status_certificate_mismatch;
		else if( errorCodes.contains(16) )
			id = StringIds.status_certificate_invalid;
		
		return id;
	}
	
	public String getConfigXml()
	{
		return config != null ? config.getConfigXml() : null;
	}
	
	public Long getId() { return id; }
	
    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(getClass() != obj.getClass())
            return false;
        
        Connection other = (Connection) obj;
        if(id == null)
        {
            if(other.id != null)
                return false;
        }
        else if (!id.equals(other.id))
            return false;
        
        return true;
    }
    
    public String getHost() { return host; }
    
    public int getPort() { return port; }
    
    public Date getCreated() { return created; }
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes only id, matching equals: id 5L gives 31 * 1 + 5 = 36, and a null id gives 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }
    
    public List<GatewayPeer> getPeers()
    {
        if(config != null)
            return config.getConfig().getPeers();
        else
            return Collections.emptyList();
    }
    
    public ConnectionState getPreviousState()
    {
        return previousState;
    }
    
    public ConnectionState getState()
    {
        return state;
    }
    
    public String getGatewayName()
    {
        return config != null ? config.getConfig().getName() : null;
    }
    
    public String getUsername() { return username; }
    
    /**
     * Check if connection has certificate errors.
     */
    public boolean hasCertificateError()
    {
        return errorCodes.contains(15) ||
                errorCodes.contains(16) ||
                errorCodes.contains(14);
    }
    
    /**
     * True only when code 13 has been recorded by addError and not cleared since.
     */
    public boolean hasPendingAuth()
    {
        if(errorCodes.contains(13) )
            return true;
        
        return false;
    }
    
    public boolean isConfigMissing()
    {
        return config == null;
    }
    
    /**
     * Parses at once and replaces any earlier config; a failed parse still leaves a non-null
     * ParsedConfig, so isConfigMissing returns false.
     */
    public void setConfigXml(String configXml)
    {
        this.config = new ParsedConfig(configXml);
    }
    
    /**
     * Takes a primitive, so the id can never return to null, and a second call throws even with
     * the same value. Since equals and hashCode use id, assigning it changes the hash of an
     * instance built without one.
     */
    public void setId(long id)
    {
        if( this.id != null )
            throw new IllegalStateException("Trying to overwrite connection id");
        
        this.id = id;
    }
    
    public void setCreated(Date created) { this.created = created; }
    
    /**
     * previousState always takes the state being replaced, even when the new state is the same, so
     * setting one state twice makes previous and current equal.
     */
    public void setState(ConnectionState state)
    {
        previousState = this.state;
        this.state = state;
    }
    
    public void setUsername(String username) 
    { 
        this.username = username; 
    }
    
    /**
     * Host and port are required by the constructor; id, config and username stay null unless set.
     */
    public static class ConnectionBuilder
    {
        private final int port;
        private final String host;
        
        private Long id;
        private ParsedConfig config;
        private Date created = new Date();
        private String username;
        
        public ConnectionBuilder(String host, int port)
        {
            this.host = host;
            this.port = port;
        }
        
        public Connection build()
        {
            return new Connection(this);
        }
        
        public ConnectionBuilder setConfig(ParsedConfig config)
        {
            this.config = config;
            return this;
        }
        
        public ConnectionBuilder setId(Long id)
        {
            this.id = id;
            return this;
        }
        
        /**
         * Takes milliseconds since the epoch, as Date(long) expects.
         */
        public ConnectionBuilder setCreated(Long created)
        {
            this.created = new Date(created);
            return this;
        }
        
        public ConnectionBuilder setUsername(String username)
        {
            this.username = username;
            return this;
        }
    }
}
