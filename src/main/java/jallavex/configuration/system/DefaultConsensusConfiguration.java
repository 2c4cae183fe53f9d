/*
 * Reads four consensus settings from a string map. It applies a default when a key is absent and a
 * lower bound to three of them.
 */
package jallavex.configuration.system;

import jallavex.UncheckedJallaVexException;
import jallavex.configuration.ConfigurationPart;

import java.util.HashMap;
import java.util.Map;

/**
 * Removes each recognised key from the given map, like the communication configuration. Parse
 * failures are wrapped in UncheckedJallaVexException.
 */
public class DefaultConsensusConfiguration extends ConfigurationPart implements ConsensusConfiguration {

    private static final long serialVersionUID = -2442049620186815569L;

    /**
     * Filled from the replayVerificationTime key and returned by getReplyVerificationTime.
     */
    protected final int replayVerificationTime;
    protected final int paxosHighMark;
    protected final int revivalHighMark;
    protected final int timeoutHighMark;

    public DefaultConsensusConfiguration() {
        this(new HashMap<>(0));
    }

    public DefaultConsensusConfiguration(Map<String, String> configurations) {
        try {
            // Stored without any range check, so negative values pass through. An absent key gives
            // 0.
            String config = configurations.remove("system.totalordermulticast.replayVerificationTime");
            if (config == null) {
                replayVerificationTime = 0;
            } else {
                replayVerificationTime = Integer.parseInt(config);
            }

            // Values below 10 are raised to 10, so '3' gives 10, while an absent key gives 10000.
            config = configurations.remove("system.totalordermulticast.highMark");
            if (config == null) {
                paxosHighMark = 10000;
            } else {
                final int paxosHighMarkValue = Integer.parseInt(config);
                if (paxosHighMarkValue < 10)
                    paxosHighMark = 10;
                else
                    paxosHighMark = paxosHighMarkValue;
            }

            // The default of 10 equals the floor, so an absent key, '0' and '10' all give 10.
            config = configurations.remove("system.totalordermulticast.revival_highMark");
            if (config == null) {
                revivalHighMark = 10;
            } else {
                final int revivalHighMarkValue = Integer.parseInt(config);
                if (revivalHighMarkValue < 10)
                    revivalHighMark = 10;
                else
                    revivalHighMark = revivalHighMarkValue;
            }

            // Floor of 1 and default of 200. For example, '0' or '-4' gives 1.
            config = configurations.remove("system.totalordermulticast.timeout_highMark");
            if (config == null) {
                timeoutHighMark = 200;
            } else {
                final int timeoutHighMarkValue = Integer.parseInt(config);
                if (timeoutHighMarkValue < 1)
                    timeoutHighMark = 1;
                else
                    timeoutHighMark = timeoutHighMarkValue;
            }
        } catch (final Exception cause) {
            // Keys read before a failing value stay removed from the caller's map.
            throw new UncheckedJallaVexException("Could not parse consensus configuration!", cause);
        }
    }

    @Override
    public int getReplyVerificationTime() {
        return replayVerificationTime;
    }

    @Override
    public int getPaxosHighMark() {
        return paxosHighMark;
    }

    @Override
    public int getRevivalHighMark() {
        return revivalHighMark;
    }

    @Override
    public int getTimeoutHighMark() {
        return this.timeoutHighMark;
    }
}
