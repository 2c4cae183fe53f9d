package jallavex.tom.flex.sender;

import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A thread that cancels a timer. */
public class ClearTimerThread extends Thread {

    /** Logger for this class. */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /** Clearable timer during request invoking. */
    protected final Timer timer;

    /**
     * Timer only lives to clear its timers.
     */
    public ClearTimerThread(Timer timer) {
        this.timer = timer;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        timer.cancel();
    }
}
