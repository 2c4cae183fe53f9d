package jallavex.tom.flex.sender;

import jallavex.communication.SystemMessage;
import jallavex.communication.client.FlexibleCommunicationSystemClientSide;
import jallavex.communication.client.netty.FlexibleNettyClientServerCommunicationSystemClientSide;
import jallavex.configuration.DefaultFlexibleConfiguration;
import jallavex.configuration.FlexibleConfiguration;
import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.group.management.ProxyGroupManager;
import jallavex.identity.ClientAddress;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;
import jallavex.tom.sender.TotalOrderMulticastSender;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a flexible implementation of sending messages via the clients's underlying flexible communication system.
 */
public abstract class AbstractTotalOrderMulticastSender implements TotalOrderMulticastSender, ServiceResponseHandler, Closeable, AutoCloseable {

    /** Logger for this class. */
    protected final Logger logger;

    /** Identifier of the process this client represents. */
    protected final NodeIdentifier self;

    /** Handles communication group reconfigurations. */
    protected final ProxyGroupManager groupManager;

    /** Configuration of this proxy. */
    protected final FlexibleConfiguration configuration;

    /** Default timeout of blocking invoke methods. */
    protected final int defaultInvokeTimeoutMs;
    /** Default timeout of blocking unordered invoke methods. */
    protected final int defaultInvokeUnorderedTimeoutMs;

    /** Global session nonce used to identif messages belonging to this session. */
    protected final AtomicInteger sessionCounter;
    /** Ongoing request counter of ordered request. */
    protected final AtomicInteger orderedSequenceCounter;
    /** Ongoing request counter of unordered request. */
    protected final AtomicInteger unorderedSequenceCounter;
    /** Ongoing operation counter, independent of request counters used to gaurantee order of conflicting operations. */
    protected final AtomicInteger operationCounter;

    /** Underlying communication system that manages network connections. */
    protected final FlexibleCommunicationSystemClientSide communication;

    /** Whether or not the result is signed. */
    protected boolean useSignatures = false;

    /** Socket address of this client proxy. */
    protected final ClientAddress clientAddress;

    /** {@inheritDoc} */
    @Override
    public void close() {
        communication.close();
    }

    /**
     * Initializes the proxy to request to the given system of service replicas.
     */
    public AbstractTotalOrderMulticastSender(int processIdentifier) {
        this(processIdentifier, "", null);
    }

    public AbstractTotalOrderMulticastSender(int processIdentifier, ClientAddress clientAddress) {
        this(processIdentifier, "", clientAddress);
    }

    /**
     * Initializes the proxy to request to the given system of service replicas.
     */
    public AbstractTotalOrderMulticastSender(int processIdentifier, String configurationDirectory) {
        this(processIdentifier, configurationDirectory, null);
    }
    /**
     * Initializes the proxy to request to the given system of service replicas.
     */
    public AbstractTotalOrderMulticastSender(int processIdentifier, String configurationDirectory, ClientAddress clientAddress) {
        // store configuration
        this.self = NodeIdentifier.node(processIdentifier);
        logger = LoggerFactory.getLogger(getClass().getCanonicalName() + "." + self.getIdentifier());
        this.configuration = DefaultFlexibleConfiguration.fromConfigurationDirectory(self, Paths.get(configurationDirectory));
        this.defaultInvokeTimeoutMs = configuration.getCommunicationConfiguration().getInvokeTimeout();
        this.defaultInvokeUnorderedTimeoutMs = configuration.getCommunicationConfiguration().getInvokeUnorderedTimeout();
        // setup communication system
        this.groupManager = new ProxyGroupManager(configuration);
        this.clientAddress = determineClientAddress(configuration, clientAddress, self);
        if (this.clientAddress != null) {
            logger.info("Setting client address to {}.", this.clientAddress);
        }
        this.communication = new FlexibleNettyClientServerCommunicationSystemClientSide(groupManager, this.clientAddress);
        this.communication.setResponseHandler(this);
        // set basic stats
        useSignatures = configuration.getSecurityConfiguration().getUseSignatures() == 1;

        // initialize request counters
        this.sessionCounter = new AtomicInteger(new Random().nextInt());
        this.orderedSequenceCounter = new AtomicInteger(0);
        this.unorderedSequenceCounter = new AtomicInteger(0);
        this.operationCounter = new AtomicInteger(0);
    }

    protected ClientAddress determineClientAddress(FlexibleConfiguration configuration, ClientAddress clientAddress, NodeIdentifier self) {
        // do not specify socket if we should not
        if (!configuration.getCommunicationConfiguration().setLocalSocketAddress()) {
            return null;
        }
        // if client address is set, use it
        if (clientAddress != null) {
            logger.info("Using specified client address {} for {} ({}).", clientAddress, self.getName(), self.getIdentifier());
            return clientAddress;
        }
        if (groupManager.getClientsConfiguration() != null) {
            // else determine values from configuration file, first lookup who we are
            if (groupManager.getClientsConfiguration().getClient(self.getIdentifier()) != null) {
                logger.info("Using client address {} for {} ({}).", groupManager.getClientsConfiguration().getClient(self.getIdentifier()).getAddress(), self.getName(), self.getIdentifier());
                return groupManager.getClientsConfiguration().getClient(self.getIdentifier()).getAddress();
            }
            // we could also be running in a client with multiple proxies and we should use the basic clients address
            if (groupManager.getClientsConfiguration().getClient(self.getIdentifier() / 1000 - 1) != null) {
                logger.info("Using client address {} for client {} on behalf of {} ({}).", groupManager.getClientsConfiguration().getClient(self.getIdentifier() / 1000 - 1).getAddress(), self.getIdentifier() / 1000 - 1, self.getName(), self.getIdentifier());
                return groupManager.getClientsConfiguration().getClient(self.getIdentifier() / 1000 - 1).getAddress();
            }
        }
        // otherwise no socket address is set
        logger.info("Using no specific client address for {} ({}).", self.getName(), self.getIdentifier());
        return null;
    }

    /** Returns the next sequence number for the given message type. */
    public int generateSequenceIdentifier(TOMMessageType type) {
        if (type == TOMMessageType.UNORDERED_REQUEST) {
            return unorderedSequenceCounter.getAndIncrement();
        } else {
            return orderedSequenceCounter.getAndIncrement();
        }
    }

    /** Can be used to process message before sending them. */
    protected TOMMessage onSendMeasuringMessage(NodeIdentifier target, TOMMessage message) {
        return message;
    }

    /** Returns the next operation id. */
    public int generateOperationId() {
        return operationCounter.getAndIncrement();
    }

    public FlexibleConfiguration getConfiguration() {
        return configuration;
    }

    /** {@inheritDoc} */
    @Override
    public void multicast(TOMMessage message) {
        multicast(message, groupManager.getReceiverList(message));

    }

    /** {@inheritDoc} */
    @Override
    public void multicast(TOMMessage message, List<? extends NodeIdentifier> targets) {
        if (targets == null || targets.isEmpty()) {
            targets = groupManager.getReceiverList(message);
        }
        logger.debug("{} sends message {} to {}.", self, message, targets);
        if (message.shouldMeasure) {
            for (NodeIdentifier target : targets) {
                communication.send(useSignatures, target, onSendMeasuringMessage(target, message));
            }
        } else {
            communication.send(useSignatures, targets, message);
        }
    }

    /**
     * Resend a message after updating its value.
     */
    protected void resend(TOMMessage message) {
        if (message.getSender() != self.getIdentifier())
            throw new IllegalArgumentException("Cannot resend messages from other nodes!");
        message.setViewIndex(groupManager.getCurrentView().getIndex());
        message.setSession(sessionCounter.get());
        multicast(message);
    }
    /**
     * Resend a message after updating its value.
     */
    protected void resend(TOMMessage message, TOMMessageType type) {
        message.setType(type);
        resend(message);
    }

    /** Creates a message with the given content and sends it to the given targets, or to the receivers of the current view if none are given. */
    public void sendMessageToTargets(byte[] content, int reqId, int operationId, List<? extends NodeIdentifier> targets, TOMMessageType msgType) {
        TOMMessage message = new TOMMessage(self.getIdentifier(), sessionCounter.get(), generateSequenceIdentifier(msgType), operationId, content, groupManager.getIndex(), msgType);
        multicast(message, targets);
    }

    /** Returns the current session identifier. */
    public int getSession() {
        return sessionCounter.get();
    }

    /**
     * Update current view to given one.
     */
    protected void establishView(byte[] viewBytes) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(viewBytes); ObjectInputStream ois = new ObjectInputStream(bais)) {
            ois.setObjectInputFilter(SystemMessage.MESSAGE_CLASS_FILTER);
            ReconfigurableStandbyGroupView view = (ReconfigurableStandbyGroupView) ois.readObject();
            establishView(view);
        } catch (IOException | ClassNotFoundException cause) {
            logger.warn("Could not extract view from bytes!", cause);
        }
    }

    /**
     * Establish a new view.
     */
    @Override
    public void establishView(ReconfigurableStandbyGroupView view) {
        if (groupManager.getCurrentView().getIndex().equals(view.getIndex())) {
            logger.info("Current view {} of {} matches given view {}. Maintaining current connections.", groupManager.getCurrentView().getIndex(), self.getName(), view.getIndex());
            return;
        }
        long reconfigurationStart = System.currentTimeMillis();
        groupManager.establish(view);
        communication.updateConnections();
        logger.info("{} established view {} and updated connections in {} ms.", self.getName(), view.getIndex(), System.currentTimeMillis() - reconfigurationStart);
    }
}
