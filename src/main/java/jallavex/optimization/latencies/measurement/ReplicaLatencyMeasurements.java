/*
 * Tracks latency measurements for one replica during one optimization iteration and picks which
 * outgoing traffic carries measuring probes. Consensus messages are flagged by instance number,
 * and client replies by how many requests each client has sent. A flagged message or reply gets a
 * MeasuringProbe, and a NodeToNodeMeasuring holding the send time is kept per target. When the
 * probe returns, the matching finish method turns it into a measurement and files it into
 * server-server or server-client results. The reduction methods combine these results with
 * client-server data and request counts into ReplicaLatencies.
 */
package jallavex.optimization.latencies.measurement;

import jallavex.UncheckedJallaVexException;
import jallavex.communication.client.SendData;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.latencies.ReplicaLatencies;
import jallavex.optimization.latencies.measuring.MeasuringProbe;
import jallavex.optimization.latencies.measuring.NodeToNodeMeasuring;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ReplicaLatencyMeasurements extends NodeLatencyMeasurement {

	private static final long serialVersionUID = -1705096903413587679L;

    protected final OneToManyNodesLatencyMeasurements serverServerMeasurements;
    protected final OneToManyNodesLatencyMeasurements serverClientMeasurements;
	protected final ManyToManyNodesLatencyMeasurements clientServersMeasurements;
	protected final int intervalStart;
    protected final int clientMeasurementFrequency;
    protected final int serverMeasurementFrequency;
	protected final NodeRequestCounts requestsCounts;
    protected final Map<NodeIdentifier, Integer> nextMeasurement;
    protected final Lock nextMeasurementLock;
	
	protected final Map<NodeIdentifier, NodeToNodeMeasuring> ongoingServerClientMeasurings;
	protected final Map<NodeIdentifier, NodeToNodeMeasuring> ongoingServerServerMeasurings;
	
	public ReplicaLatencyMeasurements(final NodeIdentifier self, final int optimizationIteration, final int intervalStart, final int clientMeasurementFrequency, final int serverMeasurementFrequency) {
		super(self, optimizationIteration);
		// Only identifiers up to 99 pass: 99 * 10 = 990 is accepted, while 100 * 10 = 1000 is
		// rejected.
		if(self.getIdentifier() * 10 >= 1000)
			throw new UncheckedJallaVexException("Replica identifier not suitable for the meauserement trigger logic!");
		this.serverServerMeasurements = new OneToManyNodesLatencyMeasurements(self, optimizationIteration);
		this.serverClientMeasurements = new OneToManyNodesLatencyMeasurements(self, optimizationIteration);
		this.clientServersMeasurements = new ManyToManyNodesLatencyMeasurements(self, optimizationIteration);
		this.intervalStart = intervalStart;
		this.clientMeasurementFrequency = clientMeasurementFrequency;
        this.serverMeasurementFrequency = serverMeasurementFrequency;
		this.requestsCounts = new NodeRequestCounts();
		nextMeasurement = new HashMap<>();
		nextMeasurementLock = new ReentrantLock();
		ongoingServerClientMeasurings = new HashMap<>();
		ongoingServerServerMeasurings = new HashMap<>();
		logger.debug("Started {} on {} in {}.", getClass().getSimpleName(), self, intervalStart);
	}
	
	/*
	 * Client-server measuring.
	 */
	
	public void countClientRequest(final NodeIdentifier node) {
	    // Feeds the per-client counts that processClientSendData compares with nextMeasurement,
	    // and that every reduction returns alongside the latencies.
	    requestsCounts.countRequest(node);
	}
	
    public ConsensusMessage processConsensusMessage(final ConsensusMessage message) {
        // Each replica measures only the instance numbers whose offset from intervalStart leaves
        // its own identifier as remainder, e.g. intervalStart 10, frequency 4 and identifier 2
        // select instances 12, 16 and 20 but not 14.
        if((message.getNumber() - intervalStart) % serverMeasurementFrequency == source.getIdentifier()) {
            logger.debug("Server message {} requires measuring.", message);
            message.setShouldMeasure(true);
        }else
            logger.debug("Server message {} does not require measuring. Measuring inside interval: {}. Normalized: {}. Own frequency: {}. Frequency: {}",
                    message,
                    message.getNumber() - intervalStart,
                    (message.getNumber() - intervalStart) % serverMeasurementFrequency,
                    source.getIdentifier(),
                    serverMeasurementFrequency);
        return message;
    }
    
    public synchronized ConsensusMessage tryInitiateServerMeasuring(final NodeIdentifier target, final ConsensusMessage consensusMessage) {
        // Messages without the flag, and sends to this replica itself, are returned with no probe
        // and no bookkeeping.
        if(consensusMessage.getShouldMeasure() && !target.equals(source)) {
            logger.debug("Try initiate server-server measuring with {} for {}.", target, consensusMessage);
            // At most one measuring per target is kept, so a new one replaces an unanswered one,
            // whose start time is lost.
            if(ongoingServerServerMeasurings.containsKey(target))
                logger.error("There is an unfinished measuring {} for node {} that will be cleared!", ongoingServerServerMeasurings.get(target), target);
            ongoingServerServerMeasurings.put(target, new NodeToNodeMeasuring(source, optimizationIteration, consensusMessage.getNumber(), System.currentTimeMillis()));
            consensusMessage.setProbe(new MeasuringProbe(source, target, optimizationIteration, consensusMessage.getNumber()));
            return consensusMessage;
        }
        return consensusMessage;
    }
    
    public synchronized void finishServerMeasuring(final MeasuringProbe probe) {
        if(ongoingServerServerMeasurings.containsKey(probe.getTarget())) {
            // The ongoing measuring is found by the probe's target alone, and getResult decides
            // whether this probe belongs to it.
            final NodeToNodeLatencyMeasurement measurement = ongoingServerServerMeasurings.get(probe.getTarget()).getResult(probe);
            if(measurement != null) {
                logger.debug("Finished server-server measuring as {} for probe {}.", measurement, probe);
                storeServerServerMeasurement(measurement);
                // Removed only on success, so a rejected probe leaves the measuring waiting for a
                // matching one or for the next initiation.
                ongoingServerServerMeasurings.remove(probe.getTarget());
            }else
                logger.error("Could not finish server-server measuring for probe {}.", probe);
        }else
            logger.error("No ongoing measuring for probe {} found!", probe);
    }
    
	public SendData processClientSendData(final SendData sendData) {
        // Targets with identifiers up to and including 1000 pass through without any scheduling or
        // probe.
        if(sendData.getTarget().getIdentifier() <= 1000) // only targets with identifiers above 1000 are measured here
            return sendData;
	    boolean triggerMeasurement = false;
	    // The lock guards only the schedule; the probe is attached after unlocking through the
	    // synchronized tryInitiateClientMeasuring.
	    nextMeasurementLock.lock();
	    try {
    	    if(nextMeasurement.containsKey(sendData.getTarget())) {
    	        if(requestsCounts.getCount(sendData.getTarget()) >= nextMeasurement.get(sendData.getTarget())) {
    	            logger.debug("Request {} of client {} requires server-client measuring as  measuring is scheduled for request {}. Schedule next server-client measuring for request {}.",
    	                    requestsCounts.getCount(sendData.getTarget()),
    	                    sendData.getTarget(),
    	                    nextMeasurement.get(sendData.getTarget()),
    	                    nextMeasurement.get(sendData.getTarget()) + clientMeasurementFrequency);
    	            // The next trigger moves on from the scheduled count, not from the current
    	            // one: with frequency 5 and a schedule of 8, a send seen at count 9 triggers
    	            // and schedules 13.
    	            nextMeasurement.put(sendData.getTarget(), nextMeasurement.get(sendData.getTarget()) + clientMeasurementFrequency);
    	            triggerMeasurement = true;
    	        }else
    	            logger.trace("Next server-client measurement for client {} is scheduled for request {}. Ignoring request {}.",
    	                    sendData.getTarget(),
    	                    nextMeasurement.get(sendData.getTarget()),
    	                    requestsCounts.getCount(sendData.getTarget()));
    	    }else {
                logger.debug("There is no server-client measuring for {} until now. Initiating measuring now and schedule next server-client measurement for request {}.",
                        sendData.getTarget(),
                        clientMeasurementFrequency);
                // The first send to a client always triggers and schedules the next at count plus
                // frequency, e.g. count 3 with frequency 5 gives 8.
                nextMeasurement.put(sendData.getTarget(), requestsCounts.getCount(sendData.getTarget()) + clientMeasurementFrequency);
                triggerMeasurement = true;
	        }
	    }finally {
            nextMeasurementLock.unlock();
	    }

	    if(triggerMeasurement)
            return tryInitiateClientMeasuring(sendData);
	    else
	        return sendData;
	}

	public synchronized SendData tryInitiateClientMeasuring(final SendData sendData) {
        logger.debug("Try initiate server-client measuring for {}.", sendData);
        if(ongoingServerClientMeasurings.containsKey(sendData.getTarget()))
            logger.error("There is an unfinished server-clientmeasuring {} for node {} that will be cleared!", ongoingServerClientMeasurings.get(sendData.getTarget()), sendData.getTarget());
        // The consensus instance of the send data is used as the probe number, so the returned
        // probe's number is what getResult compares against.
        ongoingServerClientMeasurings.put(sendData.getTarget(), new NodeToNodeMeasuring(source, optimizationIteration, sendData.getConsensusInstance(), System.currentTimeMillis()));
        // The probe rides on the reply, so sendData must carry a non-null reply here.
        sendData.getReply().setProbe(new MeasuringProbe(source, sendData.getTarget(), optimizationIteration, sendData.getConsensusInstance()));
        return sendData;
	}
	
	public synchronized void finishClientMeasuring(final MeasuringProbe probe) {
        if(ongoingServerClientMeasurings.containsKey(probe.getTarget())) {
            // Same lookup and removal rules as finishServerMeasuring, applied to the server-client
            // map.
            final NodeToNodeLatencyMeasurement measurement = ongoingServerClientMeasurings.get(probe.getTarget()).getResult(probe);
            if(measurement != null) {
                logger.debug("Finished server-client measuring as {} for probe {}.", measurement, probe);
                storeServerClientMeasurement(measurement);
                ongoingServerClientMeasurings.remove(probe.getTarget());
            }else
                logger.error("Could not finish server-client measuring for probe {}.", probe);
        }else
            logger.error("No ongoing server-client measuring for probe {} found!", probe);
	    
	}

	/*
	 * Result related methods.
	 */
	
	public void storeServerServerMeasurement(final NodeToNodeLatencyMeasurement measurement) {
		serverServerMeasurements.store(measurement);
	}
	
	public void storeServerClientMeasurement(final NodeToNodeLatencyMeasurement measurement) {
		serverClientMeasurements.store(measurement);
	}
	
	public void storeServerClientMeasurement(final OneToManyNodesLatencyMeasurement measurements) {
		serverClientMeasurements.store(measurements);
	}
	
	/**
	 * Measurements taken by others toward several servers are kept in the many-to-many store,
	 * unlike the two one-to-many stores filled from this replica's own probes.
	 */
	public void storeClientServersMeasurements(final OneToManyNodesLatencyMeasurement measurements) {
		logger.debug("Store client server measurements {}.", measurements);
		clientServersMeasurements.store(measurements);
	}
	
	public ReplicaLatencies getMeanReduction() {
		return new ReplicaLatencies(source, optimizationIteration, serverServerMeasurements.getMeanReduction(), serverClientMeasurements.getMeanReduction(), clientServersMeasurements.getMeanReduction(), requestsCounts);
	}
	
	public ReplicaLatencies getMeanReduction(final List<? extends NodeIdentifier> targets) {
		// The target list narrows only the server-server and server-client parts; client-server
		// latencies are always reduced over everything stored.
		return new ReplicaLatencies(source, optimizationIteration, serverServerMeasurements.getMeanReduction(targets), serverClientMeasurements.getMeanReduction(targets), clientServersMeasurements.getMeanReduction(), requestsCounts);
	}

	public ReplicaLatencies getMedianReduction() {
		return new ReplicaLatencies(source, optimizationIteration, serverServerMeasurements.getMedianReduction(), serverClientMeasurements.getMedianReduction(), clientServersMeasurements.getMedianReduction(), requestsCounts);
	}
	
	public ReplicaLatencies getMedianReduction(final List<? extends NodeIdentifier> targets) {
		return new ReplicaLatencies(source, optimizationIteration, serverServerMeasurements.getMedianReduction(targets), serverClientMeasurements.getMedianReduction(targets), clientServersMeasurements.getMedianReduction(), requestsCounts);
	}
	
	@Override
	public ReplicaLatencies getResult() {
		return getMeanReduction();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.format("%s on %s (iteration: %d started in %d)  MEASURED LATENCIES ----",
				getClass().getSimpleName(), source, optimizationIteration, intervalStart));
		sb.append(String.format("%n - ServerServer: %s", serverServerMeasurements.toString()));
		sb.append(String.format("%n - ServerClient: %s", serverClientMeasurements.toString()));
		sb.append(String.format("%n - ClientsServers: %s", clientServersMeasurements.toString()));
		// Runs a full mean reduction on each call, so printing costs as much as getResult.
		sb.append(String.format("%n - Reduced result: %s", getResult().print()));
		return sb.toString();
	}
}
