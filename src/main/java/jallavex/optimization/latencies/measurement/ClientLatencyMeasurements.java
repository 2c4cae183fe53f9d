/*
 * Runs one client-side measurement round for a single iteration and correlation identifier.
 * Trigger probes, one per source, go through processTriggerProbe into an EqualValueSynchronization
 * sized by triggerQuorum; once it reports agreement, processServiceMessage(message) marks the next
 * ordered request and starts a result timer. processServiceMessage(target, message) records a
 * start time per target and returns a probe-carrying clone, and processMeasuringProbe turns
 * returning probes into measurements. trySendResult sends the collected set through
 * SendLatenciesTask when enough targets have answered. triggerLock guards trigger, timer and send
 * state; measuringLock guards per-target measurings and is taken either alone or inside
 * triggerLock.
 */
package jallavex.optimization.latencies.measurement;

import jallavex.UncheckedJallaVexException;
import jallavex.common.EqualValueSynchronization;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.latencies.measuring.MeasuringProbe;
import jallavex.optimization.latencies.measuring.NodeToNodeMeasuring;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;
import jallavex.tom.flex.sender.FlexibleServiceProxy;
import jallavex.tom.flex.sender.task.SendLatenciesTask;

import com.google.common.math.Stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class ClientLatencyMeasurements extends CorrelatedLatencyMeasurement {
  private static final long serialVersionUID = -1705096903413587679L;
  
  protected final OneToManyNodesLatencyMeasurement measurements;
  
  /**
   * triggerQuorum sizes the trigger synchronization; responseQuorum is the least number of
   * measured targets that may be sent once the wait time has passed; extendedResponseQuorum is the
   * count that sends at once; maxWaitTimeFactor multiplies the largest trigger probe delay into
   * the wait time.
   */
  protected final int triggerQuorum;
  protected final int responseQuorum;
  protected final int extendedResponseQuorum;
  protected final int maxWaitTimeFactor;

  protected final EqualValueSynchronization<MeasuringProbe> triggerSynchronization;
  /**
   * At most one trigger probe is kept per source node; later ones from the same source are
   * rejected.
   */
  protected final Map<NodeIdentifier, MeasuringProbe> receivedTrigger;
  
  protected final FlexibleServiceProxy sender;
  
  /**
   * Only ever grows; it starts at zero, so the first positive wait time is always adopted.
   */
  protected long maxWaitTimeMs;
  protected boolean shouldMeasure;
  protected boolean isMeasuring;
  protected boolean hasWaitTimePassed;
  /**
   * Once set, further trigger probes are rejected and trySendResult returns without sending.
   */
  protected boolean wasSent;
  
  protected Timer timer;
  /**
   * Moment the marked request was processed; the result timer is due at sendTime plus the wait
   * time.
   */
  protected long sendTime;
  
  protected final Map<NodeIdentifier, NodeToNodeMeasuring> ongoingClientServerMeasurings;
  
  protected final ReentrantLock triggerLock;
  protected final ReentrantLock measuringLock;
  
  public ClientLatencyMeasurements(NodeIdentifier self, int optimizationIteration, int correlationIdentifier, 
      int triggerQuorum, int responseQuorum, int extendedResponseQuorum, int maxWaitTimeFactor, FlexibleServiceProxy sender) {
    super(self, optimizationIteration, correlationIdentifier);

    // Client identifiers below 1000 are rejected here, before any state is set.
    if (self.getIdentifier() < 1000) {
      throw new UncheckedJallaVexException(String.format("Client identifier %s not suitable for the meauserement trigger logic!", self));
    }

    this.triggerQuorum = triggerQuorum;
    this.responseQuorum = responseQuorum;
    this.extendedResponseQuorum = extendedResponseQuorum;
    this.maxWaitTimeFactor = maxWaitTimeFactor;
    this.triggerSynchronization = new EqualValueSynchronization<>(triggerQuorum);
    this.receivedTrigger = new HashMap<>();
    
    this.shouldMeasure = false;
    
    this.ongoingClientServerMeasurings = new HashMap<>();
    this.measurements = new OneToManyNodesLatencyMeasurement(self, optimizationIteration);
    
    this.triggerLock = new ReentrantLock();
    this.measuringLock = new ReentrantLock();
    
    this.sender = sender;
  }

  /**
   * Returns whether measuring is now due, and false for duplicates or after the result was sent.
   * The probe is stored before the synchronization sees it, so the maximum in rescheduleTimer
   * always includes it, and a probe arriving mid-measurement can extend the wait.
   */
  public boolean processTriggerProbe(MeasuringProbe probe) {
    logger.debug("Processing trigger probe {}.", probe);
    
    this.triggerLock.lock();
    try {
      if (this.wasSent) {
        logger.error("Measurements for probe probe {} from node {} for iteration {} and correlation {} was already sent!", probe, probe.getSource(), this.optimizationIteration, this.correlationIdentifier);
        return false;
      }
      
      if (this.receivedTrigger.containsKey(probe.getSource())) {
        logger.error("Received already probe {} from node {} for iteration {} and correlation {}!", probe, probe.getSource(), this.optimizationIteration, this.correlationIdentifier);
        return false;
      }

      this.receivedTrigger.put(probe.getSource(), probe);  
      
      if (!this.shouldMeasure) {
        logger.debug("Client should measure next time possible, based on received trigger probe {} from {} in iteration {} for correlation {}.", 
            probe, probe.getSource(), this.optimizationIteration, this.correlationIdentifier);
        // Once shouldMeasure turns true it is never reset, so later probes bypass the
        // synchronization.
        this.shouldMeasure = this.triggerSynchronization.addValue(probe.getSource(), probe);
      }
      
      if (this.isMeasuring) {
        logger.debug("Client received {} from {}, but is already measuring in iteration {} for correlation {}. Resetting result timer.", 
            probe, probe.getSource(), this.optimizationIteration, this.correlationIdentifier);
        
        this.rescheduleTimer();
      }
      
      return this.shouldMeasure;
    } finally {
      this.triggerLock.unlock();
    }
  }
  
  /**
   * This class calls it only with triggerLock held and at least one stored probe; Guava's
   * Stats.max throws on an empty set. Example: delays 20 and 35 with factor 3 give 105 ms; if the
   * current wait was 60, the old timer is cancelled and a new one fires at sendTime + 105. A
   * shorter or equal wait changes nothing.
   */
  public void rescheduleTimer() {
    //the wait time scales with the largest delay among the received trigger probes
    long maxProbeDelay = (long) Stats.of(new ArrayList<>(this.receivedTrigger.values()).stream().mapToLong(MeasuringProbe::getProbeDelay)).max();
    long newWaitTimeMs = maxProbeDelay * this.maxWaitTimeFactor;
    
    if (newWaitTimeMs > this.maxWaitTimeMs) {
      this.maxWaitTimeMs = newWaitTimeMs;
      
      // If the new deadline is already past, no new timer is set and any existing one keeps its
      // schedule.
      long remainingTimeMs = this.sendTime + newWaitTimeMs - System.currentTimeMillis();
      if (remainingTimeMs > 0) {
        if (this.timer != null) {
          this.timer.cancel();
        }
        
        this.hasWaitTimePassed = false;
        final Timer newTimer = new Timer();
        this.timer = newTimer;
        // The task cancels its own Timer after running so that timer's thread ends.
        newTimer.schedule(new TimerTask() {
          @Override
          public void run() {
            try {
              awaitTimeoutReached();
            } finally {
              newTimer.cancel();
            }
          }
        }, remainingTimeMs);
      }
    }
  }
  
  protected final void awaitTimeoutReached() {
    // Set before taking the lock, so trySendResult, which takes the reentrant lock again, sees the
    // elapsed wait and may send with only responseQuorum answers.
    this.hasWaitTimePassed = true;
    
    this.triggerLock.lock();
    try {
      if (!this.wasSent) {
        this.trySendResult();
      }
    } finally {
      this.triggerLock.unlock();
    }
  }
  
  public TOMMessage processServiceMessage(TOMMessage message) {
    this.triggerLock.lock();
    try {
      // Only one request per round is marked, since isMeasuring stays true afterwards; request
      // types other than ORDERED_REQUEST never start a round.
      if (!this.wasSent && this.shouldMeasure && !this.isMeasuring && message.getReqType() == TOMMessageType.ORDERED_REQUEST) {
        logger.debug("Initiating mesaurement for message {} in iteration {} and correlation.", message, this.optimizationIteration, this.correlationIdentifier);
        this.isMeasuring = true;      
        
        // The flags are written onto the passed message itself; the per-target overload reads them
        // to decide whether to attach a probe.
        message.shouldMeasure = true;
        message.measuringCorrelationIdentifier = this.correlationIdentifier;
        
        this.hasWaitTimePassed = false;
        // The wait time is counted from this moment.
        this.sendTime = System.currentTimeMillis();
        this.rescheduleTimer();
      } else {
        if (logger.isTraceEnabled()) {
          logger.debug("Checking if mesaurement for message {} has to be initiated in iteration {} and correlation. wasSent {}, shouldMeasure {}, isMeasuring {}, reqType {}", 
            message, this.optimizationIteration, this.correlationIdentifier, this.wasSent, this.shouldMeasure, this.isMeasuring, message.getReqType());
        }
      }
    } finally {
      this.triggerLock.unlock();
    }
    
    return message;
  }
  
  public TOMMessage processServiceMessage(NodeIdentifier target, TOMMessage message) {
    //add a probe to the message, if there is an ongoing measuring
    if (message.shouldMeasure) {
      // The start time is taken before cloning; a later marked message for the same target
      // replaces the earlier entry.
      NodeToNodeMeasuring measuring = new NodeToNodeMeasuring(this.source, this.optimizationIteration, message.measuringCorrelationIdentifier, System.currentTimeMillis());
      this.measuringLock.lock();
      try {
        this.ongoingClientServerMeasurings.put(target, measuring);
      } finally {
        this.measuringLock.unlock();
      }
      
      MeasuringProbe probe = new MeasuringProbe(this.source, target, this.optimizationIteration, message.measuringCorrelationIdentifier);
      TOMMessage clone;
      try {
        clone = message.clone();
      } catch (CloneNotSupportedException cause) {
        throw new UncheckedJallaVexException("Cloning message failed!", cause);
      }
      clone.setProbe(probe);
      // Cleared on the clone so it does not carry serialized bytes or a signature left over from
      // the original, which has no probe.
      clone.serializedMessage = null;
      clone.serializedMessageSignature = null;
      
      logger.debug("Initiating measuring {} with probe {} at {}. Integrating probe into message {}.", target.getName(), probe, probe.getSendTime(), clone);
      
      return clone;
    }
    
    return message;
  }
  
  public void processMeasuringProbe(MeasuringProbe probe) {
    this.measuringLock.lock();
    try {
      //only record probes for which a measuring was initiated
      if (!this.ongoingClientServerMeasurings.containsKey(probe.getTarget())) {
        logger.error("Received already probe {} from node {}, without initiated measuring {}!", probe, probe.getTarget());
        return;
      }
      
      // The result comes from the stored start time and the returned probe; the entry stays in the
      // map afterwards.
      NodeToNodeLatencyMeasurement measurement = this.ongoingClientServerMeasurings.get(probe.getTarget()).getResult(probe);
      logger.debug("Finished client-server measurement {} with probe {}. Start: {}, End: {}, Duration: {}", 
          measurement, probe, this.ongoingClientServerMeasurings.get(probe.getTarget()).getStartTime(), probe.getReceptionTime(), (probe.getReceptionTime() - this.ongoingClientServerMeasurings.get(probe.getTarget()).getStartTime()));
      
      this.measurements.store(measurement);
    } finally {
      this.measuringLock.unlock();
    }
    
    // Called after measuringLock is released, because trySendResult takes triggerLock first and
    // then measuringLock; holding measuringLock here would reverse that order.
    this.trySendResult();
  }
  
  public void trySendResult() {
    this.triggerLock.lock();
    try {
      if (this.wasSent) {
        return;
      }
      
      this.measuringLock.lock();
      try {
        int responses = this.measurements.getTargets().size();
        
        // Example with responseQuorum 3 and extendedResponseQuorum 5: five measured targets send
        // at once, three or four send only after the timer has fired, and fewer never send from
        // here.
        if (responses == this.extendedResponseQuorum || (responses >= this.responseQuorum && this.hasWaitTimePassed)) {
          logger.debug("Sending back {} client-server measurements: {}", responses, this.getResult());
          this.sendResult();
        }
      } finally {
        this.measuringLock.unlock();
      }
    } finally {
      this.triggerLock.unlock();
    }
  }
  
  public void sendResult() {
    this.triggerLock.lock();
    try {
      // Does not check wasSent itself; trySendResult does that check under the same lock before
      // calling it.
      new SendLatenciesTask(this.source, this.correlationIdentifier, this.sender, this.measurements).start();
      this.wasSent = true;
      if (this.timer != null) {
        this.timer.cancel();
      }
    } finally {
      this.triggerLock.unlock();
    }
  }
  
  @Override
  public int getCorrelationIdentifier() {
    return this.correlationIdentifier;
  }

  /**
   * Sends only if the quorum conditions already hold; otherwise nothing is sent and any pending
   * timer keeps running.
   */
  public void close() {
    this.trySendResult();
  }

  @Override
  public OneToManyNodesLatencyMeasurement getResult() {
    return this.measurements;
  }
}
