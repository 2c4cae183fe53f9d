/*
 * Re-sends STOP messages on a timer until they are cancelled. A caller schedules a message under a
 * coordination epoch. After the configured request timeout, a SendStopTask sends it to the group's
 * receivers and schedules itself again, so the send repeats once per timeout. Every public method
 * except shutdown, and the task's run, lock the manager itself, and that lock guards the shared
 * epoch-to-timer map. The task checks the map under the lock before sending, so a cancel that
 * races with a due task stops it.
 */
package jallavex.synchronization;

import jallavex.communication.FlexibleServerCommunicationSystem;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.leaderchange.LCMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopTimeoutManager {

    protected final Logger logger;
    protected final NodeIdentifier self;
    protected final ReplicaGroupManager groupManager;
    protected final FlexibleServerCommunicationSystem communication;
    protected long timeout;

    /**
     * One java.util.Timer, with its own thread, per epoch; an entry exists only while a
     * retransmission is pending.
     */
    protected final HashMap<Integer, Timer> stopTimers;

    public StopTimeoutManager(ReplicaGroupManager groupManager,
                              FlexibleServerCommunicationSystem communication) {
        this.groupManager = groupManager;
        this.self = groupManager.getNodeIdentifier();
        this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
        this.communication = communication;
        this.stopTimers = new HashMap<>();
        // Read once at construction; it is both the first delay and the retransmission period.
        this.timeout = groupManager.getConfiguration().getCommunicationConfiguration().getRequestTimeout();
    }

    public synchronized void scheduleStopMessage(int coordinationEpoch, LCMessage stopMessage) {
        // An existing entry is cancelled first, so an epoch never has two live timers.
        cancelScheduledStopMessage(coordinationEpoch);

        Timer stopTimer = new Timer("Stop message");
        stopTimer.schedule(new SendStopTask(stopMessage), timeout);
        stopTimers.put(coordinationEpoch, stopTimer);
    }

    public synchronized void cancelAllScheduledStopMessages() {
        for (Timer timer : stopTimers.values())
            timer.cancel();

        stopTimers.clear();
    }

    public synchronized void cancelScheduledStopMessageUpTo(int coordinationEpoch) {
        // Iterates over a copy of the keys because entries are removed inside the loop; removing
        // while iterating the live key set would throw ConcurrentModificationException.
        List<Integer> epochs = new ArrayList<>(this.stopTimers.keySet());
        for (Integer epoch : epochs) {
            if (epoch <= coordinationEpoch) {
                stopTimers.get(epoch).cancel();
                stopTimers.remove(epoch);
            }
        }
    }

    public synchronized void cancelScheduledStopMessage(int coordinationEpoch) {
        if (stopTimers.containsKey(coordinationEpoch)) {
            stopTimers.get(coordinationEpoch).cancel();
            stopTimers.remove(coordinationEpoch);
        }
    }

    public void shutdown() {
        cancelAllScheduledStopMessages();
        logger.info("RequestsTimer shut down!");
    }

    class SendStopTask extends TimerTask {

        protected final LCMessage stop;

        public SendStopTask(LCMessage stop) {
            this.stop = stop;
        }

        @Override
        public void run() {
            // Holding the manager's lock keeps this check, the send and the reschedule from
            // interleaving with cancel calls.
            synchronized (StopTimeoutManager.this) {
                // cancelled while this task was waiting to run
                if (!stopTimers.containsKey(stop.getReg())) {
                    return;
                }
                logger.info("Re-transmitting STOP message to install regency " + stop.getReg());
                // The reschedule that follows cancels the Timer whose thread is running this task;
                // Timer permits that and lets the current task finish before its thread ends.
                communication.send(groupManager.getReceiverList(stop), stop);

                // keeps re-transmitting until the epoch's timer is cancelled
                scheduleStopMessage(stop.getReg(), stop);
            }
        }
    }

}
