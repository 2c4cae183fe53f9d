/*
 * Implements the whole Configuration type by delegation. Grouped settings come from a
 * SystemConfiguration, replica addresses and identifiers from a HostsConfiguration, and keys from
 * a KeyLoader; all three are fixed at construction. Each flat setting accessor forwards to one
 * section of the system configuration on every call. Host lookups resolve a replica by id through
 * the hosts configuration, while the legacy mutators and getProperty throw
 * UnsupportedOperationException. Key getters turn loader failures into IllegalStateException for
 * this node's own keys and into null for another node's public key.
 */
package jallavex.configuration;

import jallavex.configuration.hosts.HostsConfiguration;
import jallavex.configuration.keys.KeyLoader;
import jallavex.configuration.system.CommunicationConfiguration;
import jallavex.configuration.system.ConsensusConfiguration;
import jallavex.configuration.system.DebugConfiguration;
import jallavex.configuration.system.GroupConfiguration;
import jallavex.configuration.system.SecurityConfiguration;
import jallavex.configuration.system.StateConfiguration;
import jallavex.configuration.system.StaticConfiguration;
import jallavex.location.LocationConfiguration;
import jallavex.location.LocationOptimizationConfiguration;
import jallavex.reconfiguration.util.LegacyHostsConfiguration;

import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConfiguration implements  Configuration {

	/**
	 * Configuration extends Serializable, and a fixed UID keeps the serialized form from depending
	 * on the value the runtime would otherwise compute.
	 */
	private static final long serialVersionUID = 3715155640342568163L;
	
	/**
	 * Created for each instance in the constructor and named after the runtime class plus this
	 * node's static identifier.
	 */
	protected final Logger logger;
	
	protected final SystemConfiguration system;
	protected final HostsConfiguration hosts;
	protected final KeyLoader keyLoader;
	
	public AbstractConfiguration(final SystemConfiguration system,
			final HostsConfiguration hosts, final KeyLoader keyLoader) {
		this.system = system;
		this.hosts = hosts;
		this.keyLoader = keyLoader;
		// Naming the logger reads system.getStaticConfiguration(), so system must be non-null and
		// must have a static configuration. The identifier object is joined to the name through
		// its toString.
		this.logger = LoggerFactory.getLogger(this.getClass().getCanonicalName()
				+ system.getStaticConfiguration().getIdentifier());
	}

	@Override
	public SystemConfiguration getSystemConfiguration() {
		// Returns the very instance given to the constructor.
		return system;
	}
	
	@Override
	public KeyLoader getKeyLoader() {
		return this.keyLoader;
	}
	
	@Override
	public DebugConfiguration getDebugConfiguration() {
		// Section getters hand back the system configuration's sections, and the flat accessors
		// further down read through these same calls.
		return this.system.getDebugConfiguration();
	}
	
	@Override
	public ConsensusConfiguration getConsensusConfiguration() {
		return this.system.getConsensusConfiguration();
	}
	
	@Override
	public CommunicationConfiguration getCommunicationConfiguration() {
		return this.system.getCommunicationConfiguration();
	}
	
	@Override
	public GroupConfiguration getGroupConfiguration() {
		return this.system.getGroupConfiguration();
	}
	
	@Override
	public LocationConfiguration getLocationConfiguration() {
		return this.system.getLocationConfiguration();
	}
	
	@Override
	public LocationOptimizationConfiguration getLocationOptimizationConfiguration() {
		return this.system.getLocationOptimizationConfiguration();
	}
	
	@Override
	public SecurityConfiguration getSecurityConfiguration() {
		return this.system.getSecurityConfiguration();
	}
	
	@Override
	public StateConfiguration getStateConfiguration() {
		return this.system.getStateConfiguration();
	}
	
	@Override
	public StaticConfiguration getStaticConfiguration() {
		return this.system.getStaticConfiguration();
	}
	
	@Override
	public HostsConfiguration getHostsConfiguration() {
		return this.hosts;
	}
	
	/**
	 * From here on, each flat setting reads one field of a single section per call; this class
	 * caches nothing, so the values follow whatever the sections return at that moment.
	 */
	@Override
	public boolean useBlockingChannels() {
		return this.system.getCommunicationConfiguration().useBlockingChannels();
	}

	@Override
	public int getAutoConnectLimit() {
		return this.system.getCommunicationConfiguration().getAutoConnectLimit();
	}

	@Override
	public int getRequestTimeout() {
		return this.system.getCommunicationConfiguration().getRequestTimeout();
	}

	@Override
	public int getInQueueSize() {
		return this.system.getCommunicationConfiguration().getInQueueSize();
	}

	@Override
	public int getOutQueueSize() {
		return this.system.getCommunicationConfiguration().getOutQueueSize();
	}

	@Override
	public boolean isUseSenderThread() {
		return this.system.getCommunicationConfiguration().isUseSenderThread();
	}

	@Override
	public int getNumberOfNIOThreads() {
		return this.system.getCommunicationConfiguration().getNumberOfNIOThreads();
	}

	@Override
	public boolean isDropClientRequests() {
		return this.system.getCommunicationConfiguration().isDropClientRequests();
	}

	@Override
	public int getMaxClientRequests() {
		return this.system.getCommunicationConfiguration().getMaxClientRequests();
	}

	@Override
	public int getNumRepliers() {
		return this.system.getCommunicationConfiguration().getNumRepliers();
	}

	@Override
	public int getNumNettyWorkers() {
		return this.system.getCommunicationConfiguration().getNumNettyWorkers();
	}
	
	@Override
	public boolean getSameBatchSize() {
		return this.system.getCommunicationConfiguration().getSameBatchSize();
	}

	@Override
	public boolean getFairBatch() {
		return this.system.getCommunicationConfiguration().getFairBatch();
	}

	@Override
	public int getBatchTimeout() {
		return this.system.getCommunicationConfiguration().getBatchTimeout();
	}

	@Override
	public int getMaxBatchSize() {
		return this.system.getCommunicationConfiguration().getMaxBatchSize();
	}

	@Override
	public String getViewStoreClass() {
		return this.system.getGroupConfiguration().getViewStoreClass();
	}

	@Override
	public int[] getInitialView() {
		return this.system.getGroupConfiguration().getInitialPassiveView();
	}

	@Override
	public boolean isResumePreviousView() {
		return this.system.getGroupConfiguration().isResumePreviousView();
	}
	
	/**
	 * n and f both come from the group section, and this class does no arithmetic on them.
	 */
	@Override
	public int getN() {
		return this.system.getGroupConfiguration().getN();
	}
	
	@Override
	public int getF() {
		return this.system.getGroupConfiguration().getF();
	}
	
	@Override
	public boolean isBFT() {
		return this.system.getGroupConfiguration().isBFT();
	}
	
	@Override
	public String getBindAddress() {
		return this.system.getGroupConfiguration().getBindAddress();
	}
	
	@Override
	public int getPassiveNodeCount() {
		return this.system.getGroupConfiguration().getPassiveNodeCount();
	}
	
	@Override
	public int[] getInitialPassiveView() {
		return this.system.getGroupConfiguration().getInitialPassiveView();
	}
	
	@Override
	public boolean isTheTTP() {
		return this.system.getSecurityConfiguration().isTheTTP();
	}

	@Override
	public int getTTPId() {
		return this.system.getSecurityConfiguration().getTTPId();
	}

	@Override
	public int getNumberOfNonces() {
		return this.system.getSecurityConfiguration().getNumberOfNonces();
	}

	@Override
	public int getUseSignatures() {
		return this.system.getSecurityConfiguration().getUseSignatures();
	}

	@Override
	public boolean useDefaultKeys() {
		return this.system.getSecurityConfiguration().useDefaultKeys();
	}

	@Override
	public String getSSLTLSProtocolVersion() {
		return this.system.getSecurityConfiguration().getSSLTLSProtocolVersion();
	}

	@Override
	public String getSSLTLSKeyStore() {
		return this.system.getSecurityConfiguration().getSSLTLSKeyStore();
	}

	@Override
	public String[] getEnabledCiphers() {
		return this.system.getSecurityConfiguration().getEnabledCiphers();
	}
	
	@Override
	public String getSecretKeyAlgorithm() {
		return this.system.getSecurityConfiguration().getSecretKeyAlgorithm();
	}
	
	@Override
	public String getSignatureAlgorithm() {
		return this.system.getSecurityConfiguration().getSignatureAlgorithm();
	}
	
	@Override
	public String getHashAlgorithm() {
		return this.system.getSecurityConfiguration().getHashAlgorithm();
	}
	
	@Override
	public String getSecretKeyAlgorithmProvider() {
		return this.system.getSecurityConfiguration().getSecretKeyAlgorithmProvider();
	}
	
	@Override
	public String getSignatureAlgorithmProvider() {
		return this.system.getSecurityConfiguration().getSignatureAlgorithmProvider();
	}
	
	@Override
	public String getHashAlgorithmProvider() {
		return this.system.getSecurityConfiguration().getHashAlgorithmProvider();
	}
	
	/**
	 * Checkpoint periods and the logging and state-transfer flags all come from the state section.
	 */
	@Override
	public boolean isStateTransferEnabled() {
		return this.system.getStateConfiguration().isStateTransferEnabled();
	}

	@Override
	public int getCheckpointPeriod() {
		return this.system.getStateConfiguration().getCheckpointPeriod();
	}

	@Override
	public boolean isToWriteCkpsToDisk() {
		return this.system.getStateConfiguration().isToWriteCkpsToDisk();
	}

	@Override
	public boolean isToWriteSyncCkp() {
		return this.system.getStateConfiguration().isToWriteSyncCkp();
	}

	@Override
	public boolean isToLog() {
		return this.system.getStateConfiguration().isToLog();
	}

	@Override
	public boolean isToWriteSyncLog() {
		return this.system.getStateConfiguration().isToWriteSyncLog();
	}

	@Override
	public boolean logToDisk() {
		return this.system.getStateConfiguration().logToDisk();
	}

	@Override
	public boolean isToLogParallel() {
		return this.system.getStateConfiguration().isToLogParallel();
	}

	@Override
	public int getGlobalCheckpointPeriod() {
		return this.system.getStateConfiguration().getGlobalCheckpointPeriod();
	}
	
	@Override
	public int getProcessId() {
		// The static identifier is an object, and its getIdentifier() gives the integer id
		// returned as the process id.
		return this.system.getStaticConfiguration().getIdentifier().getIdentifier();
	}
	
	@Override
	public String getConfigHome() {
		return this.system.getStaticConfiguration().getConfigurationDirectory();
	}
	
	@Override
	public boolean isShutdownHookEnabled() {
		// The configuration directory and the shutdown-hook flag come from the static section,
		// like the process id.
		return this.system.getStaticConfiguration().isShutdownHookEnabled();
	}
	
	@Override
	public int getReplyVerificationTime() {
		return this.system.getConsensusConfiguration().getReplyVerificationTime();
	}

	@Override
	public int getPaxosHighMark() {
		return this.system.getConsensusConfiguration().getPaxosHighMark();
	}

	@Override
	public int getRevivalHighMark() {
		return this.system.getConsensusConfiguration().getRevivalHighMark();
	}

	@Override
	public int getTimeoutHighMark() {
		return this.system.getConsensusConfiguration().getTimeoutHighMark();
	}
	
	
	/*
	 * TOMConfiguration interface
	 */

	@Override
	public String getProperty(final String key) {
		// Lookup by key is not offered, so callers must use the typed accessors; any key, null
		// included, ends up here.
		throw new UnsupportedOperationException("Use accessors!");
	}

	/**
	 * Always returns the shared immutable empty map, so lookups find nothing and any attempt to
	 * put throws UnsupportedOperationException.
	 */
	@Override
	public Map<String, String> getProperties() {
		// TODO: fix it!
		return Collections.emptyMap();
	}

	@Override
	public InetSocketAddress getRemoteAddress(final int id) {
		// Client-facing service address of replica id; the server-to-server variant below uses the
		// group socket address instead.
		return this.hosts.getReplica(id).getAddress().getServiceSocketAddress();
	}
	
	@Override
	public InetSocketAddress getServerToServerRemoteAddress(final int id) {
		return this.hosts.getReplica(id).getAddress().getGroupSocketAddress();
	}

	// get the address used to bind a server socket (to listen for
	// connections),
	// but with the clients/servers port
	@Override
	public InetSocketAddress getLocalAddress(final int id) {
		// InetSocketAddress(int) pairs the port with the wildcard address, so a service port of
		// 11000 binds on all local interfaces at 11000; the replica's host part is not used.
		return new InetSocketAddress(this.hosts.getReplica(id).getAddress().getServiceSocketAddress().getPort());
	}
	
	@Override
	public String getHost(final int id) {
		// getHostName may do a reverse name lookup when the address was built from a bare IP.
		return this.hosts.getReplica(id).getAddress().getServiceSocketAddress().getHostName();
	}

	@Override
	public int getPort(final int id) {
		return this.hosts.getReplica(id).getAddress().getServiceSocketAddress().getPort();
	}
	
	@Override
	public int getServerToServerPort(final int id) {
		// Port for traffic between replicas, taken from the group socket address rather than the
		// service one.
		return this.hosts.getReplica(id).getAddress().getGroupSocketAddress().getPort();
	}

	@Override
	public LegacyHostsConfiguration getHostsConfigs() {
		// This object already implements LegacyHostsConfiguration, so the legacy host view is the
		// object itself, backed by the same hosts configuration.
		return this;
	}

	@Override
	public void add(int id, String host, int port, int portRR) {
		// Hosts are read-only through this class: add, setPort and addHostInfo all throw.
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	public int getNum() {
		// Counts the entries of the replica list, whatever their ids are.
		return this.hosts.getReplicas().size();
	}

	@Override
	public int[] getHostsIds() {
		// Ids come out in list order, not sorted: replicas listed as 0, 1, 3 give [0, 1, 3], and a
		// list of 4, 2 gives [4, 2].
		final int[] result = new int[this.hosts.getReplicas().size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = this.hosts.getReplicas().get(i).getIdentifier();
		}
		return result;
	}

	@Override
	public void setPort(int id, int port) {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	public void addHostInfo(int id, String host, int port, int portRR) {
		throw new UnsupportedOperationException("Not implemented!");
	}
	
	@Override
	public PublicKey getPublicKey() {
		try {
			// This node's own public key is required, so a loader failure is logged and rethrown
			// unchecked with its cause kept.
			return this.getKeyLoader().loadPublicKey();
		} catch (Exception e) {
			logger.error("Could not load public key", e);
			throw new IllegalStateException("Could not load public key", e);
		}
	}

	@Override
	public PublicKey getPublicKey(int id) {
		try {
			// Unlike the other key getters, a failure for another node's key gives null, so
			// callers must check the result.
			return this.getKeyLoader().loadPublicKey(id);
		} catch (Exception e) {
			logger.error("Could not load public key", e);
			return null;
		}
	}

	@Override
	public PrivateKey getPrivateKey() {
		try {
			// Handled like the own public key: the failure is logged, then wrapped in
			// IllegalStateException.
			return this.getKeyLoader().loadPrivateKey();
		} catch (Exception e) {
			logger.error("Could not load private key", e);
			throw new IllegalStateException("Could not load private key", e);
		}
	}
	
}
