/*
 * Future that a provisioning task settles from outside by calling complete, fail or cancel, while
 * callers block in get until that happens. A latch with a count of one is released by whichever of
 * the three comes first. Those methods are synchronized and do nothing once the state has left
 * RUNNING, so the first outcome wins. get then returns the result for COMPLETED and otherwise
 * throws ExecutionException wrapping the stored cause. Subclasses supply interrupt, which cancel
 * calls to stop the underlying work.
 */
package provisioning.common;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProvisioningFuture<V> implements Future<V> {
	
	/**
	 * RUNNING is the only non-terminal state; the label is what toString and the log messages
	 * show.
	 */
	public enum State {
		
		RUNNING("running"),
		COMPLETED("completed"),
		FAILED("failed"),
		CANCELED("canceled");

		private final String label;
		
		State(String label) {
			this.label = label;
		}
		
		@Override
		public String toString() {
			return label;
		}
		
	}
	
	protected final Logger log;
	
	protected final String taskName;
	
	protected final CountDownLatch finishLatch;
	
	protected State state;
	
	protected V result;
	
	protected Throwable cause;
	
	public ProvisioningFuture(String taskName) {
		super();
		this.taskName = taskName;
		this.finishLatch = new CountDownLatch(1);
		this.state = State.RUNNING;
		// The logger name is the subclass's canonical name with the task name appended directly,
		// without a separator, so each task gets its own logger.
		this.log = LoggerFactory.getLogger(getClass().getCanonicalName() + taskName);
	}

	@Override
	public synchronized boolean cancel(boolean mayInterruptIfRunning) {
		log.debug("{} {} is canceling.", getClass().getSimpleName(), taskName);
		if (this.state != State.RUNNING) {
			log.warn("Canceling non-running future failed! Current future state is {}.", this.state.toString());
			return false;
		}
		this.state = State.CANCELED;
		// interrupt runs whatever mayInterruptIfRunning says, and before the latch is released, so
		// waiting callers wake only after the subclass has been asked to stop.
		interrupt();
		// With a CancellationException stored as cause, get on a canceled future throws
		// ExecutionException wrapping it rather than a bare CancellationException.
		this.cause = new CancellationException(String.format("%s task has been canceled!", taskName));
		this.finishLatch.countDown();
		log.debug("{} {} canceled.", getClass().getSimpleName(), taskName);
		return true;
	}
	
	public abstract void interrupt();

	public synchronized void fail(Throwable cause) {
		if (this.state != State.RUNNING) {
			log.warn("Failing non-running future failed! Current future state is {}.", this.state.toString());
			return;
		}
		log.debug("{} {} failed! Adding cause {} to future.", getClass().getSimpleName(), taskName, cause.getClass().getSimpleName());
		this.state = State.FAILED;
		this.cause = cause;
		this.finishLatch.countDown();
		log.debug("{} {} finished.", getClass().getSimpleName(), taskName);
	}

	public synchronized void complete(V result) {
		// Example: complete after cancel only logs a warning, so the result stays null and the
		// future stays CANCELED.
		if (this.state != State.RUNNING) {
			log.warn("Finishing non-running future failed! Current future state is {}.", this.state.toString());
			return;
		}
		log.debug("{} {} completed! Adding result to future.", getClass().getSimpleName(), taskName);
		this.state = State.COMPLETED;
		this.result = result;
		this.finishLatch.countDown();
		log.debug("{} {} finished.", getClass().getSimpleName(), taskName);
	}

	@Override
	public boolean isCancelled() {
		return this.state == State.CANCELED;
	}

	@Override
	public boolean isDone() {
		return this.state != State.RUNNING;
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		log.debug("Waiting until {} {} finishes.", getClass().getSimpleName(), taskName);
		this.finishLatch.await();
		return getValueOrThrow();
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		log.debug("Waiting for {} {} until {} {} finishes.", timeout, unit.toString(), getClass().getSimpleName(), taskName);
		// await returns false when the timeout passes with the latch still at one, which becomes a
		// TimeoutException; the state is unchanged, so a later get can still succeed.
		if (this.finishLatch.await(timeout, unit)) {
			return getValueOrThrow();
		}
		throw new TimeoutException("Task was not finished before timeout was reached!");
	}
	
	private V getValueOrThrow() throws ExecutionException {
		if (this.state != State.COMPLETED) {
			log.debug("{} {} failed ({}). Throwing exception {}.", getClass().getSimpleName(), taskName, this.state.toString(), this.cause.getClass().getSimpleName());
			throw new ExecutionException(String.format("Task %s failed with state %s!", taskName, this.state.toString()), this.cause);
		}
		log.debug("{} {} finished successfully ({}). Getting result.", getClass().getSimpleName(), taskName, this.state.toString());
		return this.result;
	}
	
}
