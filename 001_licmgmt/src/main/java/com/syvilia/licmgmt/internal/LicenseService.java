package com.syvilia.licmgmt.internal;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.xformation.lmx.LmxLicenseInfo;
import com.xformation.lmx.LmxStatus;
import com.syvilia.licmgmt.ILicenseManager;
import com.syvilia.licmgmt.ILicenseService;
import com.syvilia.licmgmt.LicenseException;
import com.syvilia.licmgmt.ServerSettings;
import com.syvilia.licmgmt.internal.events.LicenseEvent;
import com.syvilia.licmgmt.internal.preferences.LicensePreferences;

import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.Platform;

/**
 * Handles the initialization of LM-X by creating {@link LicenseManager}
 * instances for each feature.<br />
 */
public final class LicenseService implements ILicenseService
{
	/**
	 * True only when the JVM was started with a JDWP agent option. Any failure while reading the
	 * arguments yields false.
	 */
	public static final boolean DEBUG = isDebugWireProtocol();

	private static boolean isDebugWireProtocol()
	{
		try
		{
			String arguments = ManagementFactory.getRuntimeMXBean().getInputArguments().toString();
			return arguments.contains( "-agentlib:jdwp" ) || arguments.contains( "-Xrunjdwp" );
		}
		catch ( Throwable e )
		{
			return false;
		}
	}

	private class EventSubscriber
	{
		/**
		 * The Object parameter makes the EventBus deliver every posted event here.
		 */
		@Subscribe
		public void printAllEventsToConsole( Object event )
		{
			LoggingHelper.info( "Event occurred: %s", event );
			// The following system output is only written when a debugger is attached
			if ( DEBUG )
			{
				System.out.println( "License Event: " + event );
			}
		}
	}

	private final EventBus eventBus;
	/**
	 * Mapping from featureId to {@link ILicenseManager}
	 */
	private final Map<String, LicenseManager> registry = new ConcurrentHashMap<>();
	private final LicenseSettings licenseSettings;

	/**
	 * Creates a new LicenseService. Should only be called by {@link ILicenseService#INSTANCE}.
	 */
	public LicenseService()
	{
		// INSTANCE is still null while its own initialiser runs, so only that first construction
		// passes. Any later new LicenseService() throws.
		if ( ILicenseService.INSTANCE != null ) {
			throw new IllegalStateException( "Please use ILicenseService.INSTANCE to access the license service." );
		}
		LoggingHelper.info( "Initializing SYVILIA license management service." );
		eventBus = new EventBus();

		registerForEvents( new EventSubscriber() );
		licenseSettings = new LicenseSettings();
		// Registered once, since only one instance can be built. The hook releases every manager
		// at JVM exit.
		Runtime.getRuntime().addShutdownHook( new ShutdownHook() );
	}

	public ILicenseSettings getSettings()
	{
		return licenseSettings;
	}

	@Override
	public ServerSettings getServerSettings()
	{
		return licenseSettings.getServerSettings();
	}

	@Override
	public void setServerSettings( final ServerSettings newServerSettings )
	{
		licenseSettings.setServerSettings( newServerSettings );
	}

	@Override
	public ILicenseManager getLicenseManager( final String featureId, final String version ) throws LicenseException
	{
		return getLicenseManager( featureId, version, Collections.<String> emptyList() );
	}

	@Override
	public ILicenseManager getLicenseManager( final String featureId, final String version, final String licPath )
			throws LicenseException
	{
		return getLicenseManager( featureId, version, Collections.singletonList( licPath ) );
	}

	/**
	 * Synchronized so two callers cannot both create and register a manager for the same feature
	 * id. A null id skips the lookup because ConcurrentHashMap rejects null keys.
	 */
	@Override
	public synchronized ILicenseManager getLicenseManager( final String featureId, final String version,
			final List<String> licPaths ) throws LicenseException
	{
		// returns the existing licenseManager, else null (a null id is left to the constructor's check)
		LicenseManager licManager = featureId == null ? null : registry.get( featureId );
		// if no LicenseManager is registered for this featureId, create a new one
		if ( licManager == null )
		{
			licManager = new LicenseManager( featureId, version, licPaths );
			// The stored enablement is applied only inside a running Eclipse platform. Elsewhere
			// the manager keeps its constructed state.
			if ( Platform.isRunning() )
			{
				licManager.setEnabled( LicensePreferences.isLicenseEnabled( featureId ) );
			}
			registry.put( featureId, licManager );
		}
		// if a LicenseManager for this feature ID has already been created, check
		// if the requested version matches the LicenseManager's version.
		else if ( !licManager.getFeatureVersion().equals( version ) )
		{
			// A different version for a known id is logged and rejected, and the version
			// registered first stays.
			GeneralExceptionHelper.throwBasicLicenseException( String.format(
					"License manager for feature '%s' already initialized for different version (%s vs %s)", featureId,
					version, licManager.getFeatureVersion() ) );
		}
		else
		{
			// check licPath if more paths are available (adds them to the list)
			licManager.checkForUpdatedLicensePaths( licPaths );
		}
		// Logged for reused managers too, not only for new ones.
		LoggingHelper.info( "Created license manager for feature '%s' with version '%s'.", featureId, version );
		return licManager;
	}

	@Override
	public Collection<ILicenseManager> getAllLicenseManagers()
	{
		// A live read-only view, so later registrations and removals show through it. Copy it
		// before removing managers while iterating.
		return Collections.unmodifiableCollection( registry.values() );
	}

	public void clear()
	{
		// Drops managers without releasing them. shutdownAllLicenseManagers releases them first.
		registry.clear();
		licenseSettings.clear();
	}

	/**
	 * Needs a LicenseManager from this service because of the cast. Only a successful release
	 * leads to shutdown and removal; otherwise the manager stays registered.
	 */
	public void shutdownAndRemoveLicenseManager( ILicenseManager licManager )
	{
		LoggingHelper.debug( "Shutting down and removing LicenseManager for feature '%s'.", licManager.getFeatureId() );
		synchronized ( licManager )
		{
			LmxStatus status = licManager.release();
			if ( LmxStatus.LMX_SUCCESS.equals( status ) )
			{
				( (LicenseManager) licManager ).shutdown();
				registry.remove( licManager.getFeatureId() );
				licManager = null; // API does not have another concept.
			}
		}// no else. if something went wrong here we are out of options.
	}

	public void shutdownAllLicenseManagers()
	{
		LoggingHelper.debug( "Shutting down and removing all LicenseManagers..." );
		synchronized ( LicenseService.class )
		{
			// Copied to an array so that removals from the registry cannot disturb the loop.
			ILicenseManager[] licManagers = getAllLicenseManagers().toArray( new ILicenseManager[ 0 ] );
			for ( int i = 0; i < licManagers.length; i++ )
			{
				shutdownAndRemoveLicenseManager( licManagers[ i ] );
			}
			// Also drops managers whose release failed, and resets the settings.
			clear();
		}
	}

	/*
	 * No longer supported: LM-X does not support retrieving available features without given
	 * feature information. Always throws an UnsupportedOperationException.
	 */
	public static List<LmxLicenseInfo> getAllAvailableFeatures( String[] licenseKeyPaths )
	{
		throw new UnsupportedOperationException(
				"This feature is not supported any more by LM-X and will be removed in the next version." );
	}

	public void postEvent( LicenseEvent event )
	{
		eventBus.post( event );
	}

	public void registerForEvents( Object eventSubscriber )
	{
		eventBus.register( eventSubscriber );
	}

	public void unregisterForEvents( Object eventSubscriber )
	{
		eventBus.unregister( eventSubscriber );
	}

	/**
	 * Creates a new shutdown Hook that removes and shuts down all remaining License Managers.
	 * Shutdown hooks are properly executed, even on SIGINT and SIGTERM.
	 */
	static class ShutdownHook extends Thread
	{
		@Override
		public void run()
		{
			LoggingHelper.debug( "Shutdown hook called." );
			( (LicenseService) ILicenseService.INSTANCE ).shutdownAllLicenseManagers();
			super.run();
		}
	}
}
