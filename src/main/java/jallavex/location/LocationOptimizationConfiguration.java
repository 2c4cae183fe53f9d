/*
 * Extends the generic optimization settings with values used for location optimization: a
 * measurement offset, client and server measurement frequencies, whether clients are stationary,
 * wait time and penalty factors, and a ranking history size. Values come either from the long
 * positional constructor or from a string map, where each absent key falls back to its matching
 * default constant. The superclass reads its own keys from the same map before these are read.
 */
package jallavex.location;

import jallavex.optimization.OptimizationConfiguration;

import java.util.Map;

public class LocationOptimizationConfiguration extends OptimizationConfiguration {

	/**
	 * The keys differ in spelling from the field names: the frequency keys use
	 * client_measurement_frequency and server_measurement_frequency, the factor keys are
	 * camelCase, and the ranking history size sits under optimization.exploration. Map entries
	 * must match these strings exactly.
	 */
	protected static final String configMeasurementOffset = "optimization.measurement.offset";
	protected static final String configClientMesaurementFrequency = "optimization.location.client_measurement_frequency";
	protected static final String configServerMesaurementFrequency = "optimization.location.server_measurement_frequency";
	protected static final String configStationaryClients = "optimization.location.stationary_clients";
	protected static final String configWaitTimeFactor = "optimization.location.waitTimeFactor";
	protected static final String configPenaltyFactor = "optimization.location.penaltyFactor";
	protected static final String configRankingHistorySize = "optimization.exploration.rankingHistorySize";

	/**
	 * Used when the map lacks a key. For example, an empty map gives offset 20, client frequency
	 * 100, server frequency 1000, stationary clients true, wait factor 4, penalty factor 2 and
	 * history size 16.
	 */
	protected static final int defaultMeasurementOffset = 20;
	protected static final int defaultClientMesaurementFrequency = 100;
	protected static final int defaultServerMesaurementFrequency = 1000;
	protected static final boolean defaultStationaryClients = true;
	protected static final int defaultWaitTimeFactor = 4;
	protected static final int defaultPenaltyFactor = 2;
	protected static final int defaultRankingHistorySize = 16;

	protected final int measurementOffset;
	protected final int clientMesaurementFrequency;
	protected final int serverMesaurementFrequency;
	protected final boolean stationaryClients;
	protected final int waitTimeFactor;
	protected final int penaltyFactor;
	protected final int rankingHistorySize;

	/**
	 * The first six arguments go unchanged, in the same order, to the superclass; the arguments
	 * from measurementOffset on are stored by this class.
	 */
	public LocationOptimizationConfiguration(boolean enabled, int monitoringIntervalLength, int monitoringOffset,
			int distributionIntervalLength, int decisionIntervalLength, int reconfigurationStepLength,
			int measurementOffset, int clientMesaurementFrequency, int serverMesaurementFrequency,
			boolean stationaryClients, int waitTimeFactor, int penaltyFactor, int rankingHistorySize) {
		super(enabled, monitoringIntervalLength, monitoringOffset, distributionIntervalLength, decisionIntervalLength,
				reconfigurationStepLength);
		this.measurementOffset = measurementOffset;
		this.clientMesaurementFrequency = clientMesaurementFrequency;
		this.serverMesaurementFrequency = serverMesaurementFrequency;
		this.stationaryClients = stationaryClients;
		this.waitTimeFactor = waitTimeFactor;
		this.penaltyFactor = penaltyFactor;
		this.rankingHistorySize = rankingHistorySize;
	}

	public LocationOptimizationConfiguration(Map<String, String> configuration) {
		super(configuration);
		// Each lookup resolves to the inherited getValueOrDefault overload that matches the
		// default's type: int for six keys and boolean for stationary clients.
		this.measurementOffset = getValueOrDefault(configuration, configMeasurementOffset, defaultMeasurementOffset);
		this.clientMesaurementFrequency = getValueOrDefault(configuration, configClientMesaurementFrequency,
				defaultClientMesaurementFrequency);
		this.serverMesaurementFrequency = getValueOrDefault(configuration, configServerMesaurementFrequency,
				defaultServerMesaurementFrequency);
		this.stationaryClients = getValueOrDefault(configuration, configStationaryClients, defaultStationaryClients);
		this.waitTimeFactor = getValueOrDefault(configuration, configWaitTimeFactor, defaultWaitTimeFactor);
		this.penaltyFactor = getValueOrDefault(configuration, configPenaltyFactor, defaultPenaltyFactor);
		this.rankingHistorySize = getValueOrDefault(configuration, configRankingHistorySize, defaultRankingHistorySize);
	}

	public int getMeasurementOffset() {
		return measurementOffset;
	}

	public int getClientMesaurementFrequency() {
		return clientMesaurementFrequency;
	}

	public int getServerMesaurementFrequency() {
		return serverMesaurementFrequency;
	}

	public boolean isStationaryClients() {
		return stationaryClients;
	}

	public int getWaitTimeFactor() {
		return waitTimeFactor;
	}

	public int getPenaltyFactor() {
		return penaltyFactor;
	}

	public int getRankingHistorySize() {
		return rankingHistorySize;
	}

}
