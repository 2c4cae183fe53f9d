/*
 * Turns a flat map of string settings into fixed communication options. The constructor removes
 * each key it reads from the given map and parses it. It substitutes a default when a key is
 * absent and raises some values to a floor. The getters then only return the stored fields. The
 * caller's map must be mutable, and afterwards it holds only the keys this class does not handle.
 * Any exception during parsing is wrapped in UncheckedJallaVexException.
 */
package jallavex.configuration.system;

import jallavex.UncheckedJallaVexException;
import jallavex.configuration.ConfigurationPart;

import java.util.HashMap;
import java.util.Map;

public class DefaultCommunicationConfiguration extends ConfigurationPart implements CommunicationConfiguration {

    private static final long serialVersionUID = 1857146558298092673L;

    protected final int autoConnectLimit;
    protected final boolean channelsBlocking;
    protected final int requestTimeout;
    protected final int inQueueSize;
    protected final int outQueueSize;
    protected final boolean useSenderThread;
    protected final int numNIOThreads;
    protected final boolean dropClientRequests;
    protected final int clientRequestQueueSize;
    protected final int serviceMessageDelay;
    protected final int systemMessageDelay;
    protected final int numRepliers;
    protected final int numNettyWorkers;
    protected final int batchTimeout;
    protected final int maxBatchSize;
    protected final boolean sameBatchSize;
    protected final boolean fairBatch;
    protected final int invokeTimeout;
    protected final int invokeUnorderedTimeout;
    protected final boolean rewriteLocalServiceAddress;
    protected final boolean setLocalSocketAddress;

    /**
     * An empty map means every key is absent, so every field takes its default.
     */
    public DefaultCommunicationConfiguration() {
        this(new HashMap<>(0));
    }

    /**
     * A null map makes the first remove throw NullPointerException, which the catch wraps like any
     * parse error.
     */
    public DefaultCommunicationConfiguration(Map<String, String> configurations) {
        try {
            // No range check is applied: any integer, including negatives other than -1, is stored
            // as given.
            String config = configurations.remove("system.autoconnect");
            if (config == null)
                autoConnectLimit = -1;
            else
                autoConnectLimit = Integer.parseInt(config);

            // Only true in some letter case gives true. Any other text, such as yes or 1, yields
            // false.
            config = configurations.remove("system.channels.blocking");
            if (config == null)
                channelsBlocking = false;
            else
                channelsBlocking = config.equalsIgnoreCase("true");

            // Negative timeouts are raised to 0 rather than replaced by the default. For example,
            // -5 becomes 0, while an absent key gives 2000.
            config = configurations.remove("system.totalordermulticast.timeout");
            if (config == null) {
                requestTimeout = 2000;
            } else {
                final int requestTimeoutValue = Integer.parseInt(config);
                if (requestTimeoutValue < 0)
                    requestTimeout = 0;
                else
                    requestTimeout = requestTimeoutValue;
            }

            // Same clamp as the request timeout: an absent key gives 40000 and a negative value
            // gives 0.
            config = configurations.remove("system.totalordermulticast.invokeTimeout");
            if (config == null) {
                invokeTimeout = 40000;
            } else {
                final int invokeTimeoutValue = Integer.parseInt(config);
                if (invokeTimeoutValue < 0)
                    invokeTimeout = 0;
                else
                    invokeTimeout = invokeTimeoutValue;
            }

            // Same clamp again, with an absent default of 10000.
            config = configurations.remove("system.totalordermulticast.invokeUnorderedTimeout");
            if (config == null) {
                invokeUnorderedTimeout = 10000;
            } else {
                final int invokeUnorderedTimeoutValue = Integer.parseInt(config);
                if (invokeUnorderedTimeoutValue < 0)
                    invokeUnorderedTimeout = 0;
                else
                    invokeUnorderedTimeout = invokeUnorderedTimeoutValue;
            }

            // Boolean.parseBoolean accepts only true, ignoring case. Every other value, including
            // a misspelling, silently becomes false.
            config = configurations.remove("system.communication.useSenderThread");
            if (config == null)
                useSenderThread = false;
            else
                useSenderThread = Boolean.parseBoolean(config);

            config = configurations.remove("system.communication.numNIOThreads");
            if (config == null)
                numNIOThreads = 2;
            else
                numNIOThreads = Integer.parseInt(config);

            // The floor differs from the default: an absent key gives 500000, but 0 or a negative
            // value gives only 1000.
            config = configurations.remove("system.communication.inQueueSize");
            if (config == null) {
                inQueueSize = 500000;
            } else {
                final int inQueueSizeValue = Integer.parseInt(config);
                if (inQueueSizeValue < 1)
                    inQueueSize = 1000;
                else
                    inQueueSize = inQueueSizeValue;
            }

            // Mirrors the input queue: 500000 when absent, 1000 when below 1.
            config = configurations.remove("system.communication.outQueueSize");
            if (config == null) {
                outQueueSize = 500000;
            } else {
                final int outQueueSizeValue = Integer.parseInt(config);
                if (outQueueSizeValue < 1)
                    outQueueSize = 1000;
                else
                    outQueueSize = outQueueSizeValue;
            }

            config = configurations.remove("system.communication.dropClientRequests");
            if (config == null)
                dropClientRequests = false;
            else
                dropClientRequests = Boolean.parseBoolean(config);

            // Stored as clientRequestQueueSize but exposed through getMaxClientRequests. Defaults
            // to 0 with no range check.
            config = configurations.remove("system.communication.clientRequestQueueSize");
            if (config == null)
                clientRequestQueueSize = 0;
            else
                clientRequestQueueSize = Integer.parseInt(config);

            // Both address flags default to false and follow the same parseBoolean rule.
            config = configurations.remove("system.communication.rewriteLocalServiceAddress");
            if (config != null)
                rewriteLocalServiceAddress = Boolean.parseBoolean(config);
            else
                rewriteLocalServiceAddress = false;

            config = configurations.remove("system.communication.setLocalSocketAddress");
            if (config != null)
                setLocalSocketAddress = Boolean.parseBoolean(config);
            else
                setLocalSocketAddress = false;

            // Both delays default to -1 and are not clamped, so any integer passes through
            // unchanged.
            config = configurations.remove("system.communication.serviceMessageDelay");
            if (config == null)
                serviceMessageDelay = -1;
            else
                serviceMessageDelay = Integer.parseInt(config);

            config = configurations.remove("system.communication.systemMessageDelay");
            if (config == null)
                systemMessageDelay = -1;
            else
                systemMessageDelay = Integer.parseInt(config);

            // Defaults to 16 repliers. Zero or negative values are kept as given.
            config = configurations.remove("system.numrepliers");
            if (config == null)
                numRepliers = 16;
            else
                numRepliers = Integer.parseInt(config);

            config = configurations.remove("system.numnettyworkers");
            if (config == null)
                numNettyWorkers = 0;
            else
                numNettyWorkers = Integer.parseInt(config);

            // Zero and negative values collapse to -1, so '0' and an absent key both give -1,
            // while '50' gives 50.
            config = configurations.remove("system.totalordermulticast.batchtimeout");
            if (config == null) {
                batchTimeout = -1;
            } else {
                final int batchTimeoutValue = Integer.parseInt(config);
                if (batchTimeoutValue <= 0)
                    batchTimeout = -1;
                else
                    batchTimeout = batchTimeoutValue;
            }

            // Kept as parsed with no lower bound. An absent key gives 1024.
            config = configurations.remove("system.totalordermulticast.maxbatchsize");
            if (config == null)
                maxBatchSize = 1024;
            else
                maxBatchSize = Integer.parseInt(config);

            config = configurations.remove("system.totalordermulticast.fairbatch");
            if (config != null)
                fairBatch = Boolean.parseBoolean(config);
            else
                fairBatch = false;

            // Read from system.samebatchsize, outside the totalordermulticast prefix used by the
            // other batch keys.
            config = configurations.remove("system.samebatchsize");
            if (config != null)
                sameBatchSize = Boolean.parseBoolean(config);
            else
                sameBatchSize = false;

        } catch (final Exception cause) {
            // Keys removed before the failing one stay removed from the caller's map, because
            // removal happens as each field is parsed. Integer.parseInt rejects surrounding
            // blanks, so ' 5' also fails.
            throw new UncheckedJallaVexException("Could not parse consensus configuration!", cause);
        }
    }

    @Override
    public int getAutoConnectLimit() {
        return autoConnectLimit;
    }

    @Override
    public boolean useBlockingChannels() {
        return channelsBlocking;
    }

    @Override
    public int getRequestTimeout() {
        return requestTimeout;
    }

    @Override
    public int getInQueueSize() {
        return inQueueSize;
    }

    @Override
    public int getOutQueueSize() {
        return outQueueSize;
    }

    @Override
    public boolean isUseSenderThread() {
        return useSenderThread;
    }

    @Override
    public int getNumberOfNIOThreads() {
        return numNIOThreads;
    }

    @Override
    public boolean isDropClientRequests() {
        return dropClientRequests;
    }

    /**
     * Returns the value read from system.communication.clientRequestQueueSize.
     */
    @Override
    public int getMaxClientRequests() {
        return clientRequestQueueSize;
    }

    @Override
    public int getServiceMessageDelay() {
        return serviceMessageDelay;
    }

    @Override
    public int getSystemMessageDelay() {
        return systemMessageDelay;
    }

    @Override
    public int getNumRepliers() {
        return numRepliers;
    }

    @Override
    public int getNumNettyWorkers() {
        return numNettyWorkers;
    }

    @Override
    public int getBatchTimeout() {
        return batchTimeout;
    }

    @Override
    public int getMaxBatchSize() {
        return maxBatchSize;
    }

    @Override
    public boolean getSameBatchSize() {
        return sameBatchSize;
    }

    @Override
    public boolean getFairBatch() {
        return fairBatch;
    }

    @Override
    public int getInvokeTimeout() {
        return invokeTimeout;
    }

    @Override
    public int getInvokeUnorderedTimeout() {
        return invokeUnorderedTimeout;
    }

    @Override
    public boolean rewriteLocalServiceAddress() {
        return rewriteLocalServiceAddress;
    }

    @Override
    public boolean setLocalSocketAddress() {
        return this.setLocalSocketAddress;
    }
}
