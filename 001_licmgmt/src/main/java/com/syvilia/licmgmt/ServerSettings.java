package com.syvilia.licmgmt;

/**
 * Contains settings for the LM-X server which LM-X clients are allowed to
 * connect to.
 */
public final class ServerSettings
{

	private final String host;
	private final String port;
	private final boolean isExternal;
	private final boolean isEnabled;

	/**
	 * Empty, disabled and not external. createFrom returns it for null input or input without a
	 * separator.
	 */
	public static final ServerSettings NOT_AVAILABLE = new ServerSettings( "", "", false, false );

	/**
	 * Creates a new instance of {@link ServerSettings} containing settings for a LM-X server.
	 *
	 * @param host
	 *           the host address/host name, or IP address of the LM-X server
	 * @param port
	 *           the port that the server is listening to
	 */
	public ServerSettings( final String host, final String port )
	{
		// Defaults to enabled and not external.
		this( host, port, true, false );
	}

	/**
	 * Creates a new instance of {@link ServerSettings} containing settings for a LM-X server.
	 *
	 * @param host
	 *           the host address/host name, or IP address of the LM-X server
	 * @param port
	 *           the port that the server is listening to
	 * @param isEnabled
	 *           if <code>true</code> the server address is valid and clients can try to connect to
	 *           it
	 * @param isExternal
	 *           if <code>true</code> the {@link ServerSettings} is derived from a SYVILIA defined
	 *           value.
	 */
	public ServerSettings( final String host, final String port, final boolean isEnabled, final boolean isExternal )
	{
		this.host = host;
		this.port = port;
		this.isEnabled = isEnabled;
		this.isExternal = isExternal;
	}

	/**
	 * Factory method
	 */
	public static ServerSettings createFrom( final String server, final boolean isExternal )
	{
		return createFrom( server, true, isExternal );
	}

	/**
	 * Factory method for a server given as "port@host" or "host%port"; either part may be empty.
	 */
	public static ServerSettings createFrom( final String server, final boolean isEnabled, final boolean isExternal )
	{
		// "@" is checked first, so "6200@lic%1" gives host "lic%1" and port "6200". A string with
		// neither separator gives NOT_AVAILABLE.
		if ( server != null )
		{
			if ( server.contains( "@" ) )
			{
				// The limit -1 keeps empty parts, so "6200@" gives host "" instead of an index
				// error. Parts past the second are dropped.
				String[] data = server.split( "@", -1 );
				return new ServerSettings( data[ 1 ], data[ 0 ], isEnabled, isExternal );
			}
			else if ( server.contains( "%" ) )
			{
				String[] data = server.split( "%", -1 );
				return new ServerSettings( data[ 0 ], data[ 1 ], isEnabled, isExternal );
			}
		}
		return ServerSettings.NOT_AVAILABLE;
	}

	public String getHost()
	{
		return host;
	}

	public String getPort()
	{
		return port;
	}

	public boolean isExternal()
	{
		return isExternal;
	}

	public boolean isEnabled()
	{
		return isEnabled;
	}

	public String getServerUrl()
	{
		return host == null || host.isEmpty() ? "<none>" : host + "%" + port;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ( ( host == null ) ? 0 : host.hashCode() );
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + ( isEnabled ? 1231 : 1237 );
		result = prime * result + ( isExternal ? 1231 : 1237 );
		result = prime * result + ( ( port == null ) ? 0 : port.hashCode() );
		return result;
	}

	@Override
	public boolean equals( final Object obj )
	{
		if ( this == obj )
		{
			return true;
		}
		if ( obj == null )
		{
			return false;
		}
		if ( getClass() != obj.getClass() )
		{
			return false;
		}
		ServerSettings other = (ServerSettings) obj;
		if ( host == null )
		{
			if ( other.host != null )
			{
				return false;
			}
		}
		else if ( !host.equals( other.host ) )
		{
			return false;
		}
		if ( isEnabled != other.isEnabled )
		{
			return false;
		}
		if ( isExternal != other.isExternal )
		{
			return false;
		}
		if ( port == null )
		{
			if ( other.port != null )
			{
				return false;
			}
		}
		else if ( !port.equals( other.port ) )
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		if ( host != null && !host.isEmpty() )
		{
			builder.append( getHost() );
		}
		else
		{
			builder.append( "<none>" );
		}
		builder.append( "%" ).append( getPort() ).append( " (enabled:" ).append( isEnabled() ).append( ")" );
		builder.append( ", " );
		builder.append( "(external:" ).append( isExternal() ).append( ")" );
		return builder.toString();
	}
}
