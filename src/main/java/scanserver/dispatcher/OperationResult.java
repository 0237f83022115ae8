/*
 * Tracks one operation through the Waiting, Executing, Canceled and Finished states, holding its
 * output or error and letting threads block in getOutput until a final state. State changes are
 * synchronized on this object: willExecute moves Waiting to Executing, cancel moves Waiting or
 * Executing to Canceled, and setResult moves any state but Canceled to Finished. Canceled is never
 * left, and listeners registered for cancellation and completion each run at most once.
 */
package scanserver.dispatcher;

import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OperationResult<Out> {
	private static final Logger LOG = LogManager.getLogger(OperationResult.class);
	
	private final Operation operation;
	private State state = State.Waiting;
	private Out outValue = null;
	private DispatcherException error = null;
	protected Function<Void, Void> onCompletion = null;
	protected Function<Void, Void> onCancel = null;
	protected Predicate<String> matching = null;
	
	public OperationResult(Operation operation) {
		this.operation = operation;
	}

	/**
	 * Listeners chain in registration order from a no-op seed; they run only when cancel hits an
	 * Executing result, not a Waiting one.
	 */
	public void onCancel(Runnable onCancel) {
		if (this.onCancel == null) {
			this.onCancel = p -> {
				return null;
			};
		}
		this.onCancel = this.onCancel.andThen(p -> {
			onCancel.run();
			return null;
		});
	}
	
	/**
	 * Chained the same way; the chain runs in the first getOutput call that returns or throws.
	 */
	public void onCompletion(Runnable onCompletion) {
		if (this.onCompletion == null) {
			this.onCompletion = p -> {
				return null;
			};
		}
		this.onCompletion = this.onCompletion.andThen(p -> {
			onCompletion.run();
			return null;
		});
	}
	
	/**
	 * Specify a predicate that {@link #matches(String)} uses to determine if a message corresponds to this operation.
	 * @param matcher predicate that will be called with the message to check if it matches this operation
	 */
	public void matching(Predicate<String> matcher) {
		this.matching = matcher;
	}
	
	/**
	 * With no matcher set, no message matches.
	 */
	public boolean matches(String match) {
		if (matching != null) {
			return matching.test(match);
		}
		else {
			return false;
		}
	}
	
	/**
	 * Returns false if already Canceled or Finished. From Executing it runs the onCancel chain
	 * once, then falls through to the Waiting case; notifyAll wakes getOutput callers, which then
	 * throw OperationCanceledException.
	 */
	public synchronized boolean cancel() {
		boolean res;
		switch (state) {
		case Canceled:
		case Finished:
			res = false;
			break;
		case Executing:
			if (onCancel != null) {
				onCancel.apply(null);
				onCancel = null;
			}
			// no break
		case Waiting:
			state = State.Canceled;
			res = true;
			break;
		default:
			throw new RuntimeException("Unknown state: " + state);
		}
		
		notifyAll();
		
		return res;
	}
	
	/**
	 * Blocks until Canceled or Finished. The finally block runs the completion chain whether a
	 * value or an exception leaves; the chain is cleared only when it completes, so one that
	 * throws runs again on the next call.
	 */
	public synchronized Out getOutput() throws InterruptedException, DispatcherException {
		while (state == State.Waiting || state == State.Executing) {
			wait();
		}

		try {
			if (error != null) throw error;
			if (state == State.Canceled) throw new OperationCanceledException();
			return outValue;
		}
		finally {
			if (onCompletion != null) {
				try {
					onCompletion.apply(null);
					onCompletion = null;
				}
				catch (Exception ex) {
					LOG.error("Error while calling onCompletion listener", ex);
				}
			}
		}
	}
	
	public Operation getOperation() {
		return operation;
	}
	
	/**
	 * Claims a Waiting result by moving it to Executing; true also if already Executing, false for
	 * final states so the caller skips the work.
	 */
	public synchronized boolean willExecute() {
		switch (state) {
		case Canceled:
		case Finished:
			LOG.trace("will not execute operation. state={}", state);
			return false;
		case Executing:
			break;
		case Waiting:
			state = State.Executing;
			break;
		default:
			throw new RuntimeException("Unknown state: " + state);
		}
		
		return true;
	}
	
	/**
	 * Ignored once canceled; otherwise the state becomes Finished, replacing any earlier value and
	 * error.
	 */
	public synchronized void setResult(Out outValue, DispatcherException error) {
		LOG.trace("setting result: out={} error={} state={}", outValue, error, state);
		if (state != State.Canceled) {
			this.outValue = outValue;
			this.error = error;
			state = State.Finished;
			notifyAll();
		}
	}
	
	public synchronized boolean isExecuting() {
		return state == State.Executing;
	}
	
	public synchronized boolean isCanceled() {
		return state == State.Canceled;
	}
	
	/**
	 * Canceled results and results finished with an error both count as unsuccessful.
	 */
	public synchronized boolean isSuccessful() {
		return state == State.Finished && error == null;
	}
	
	static enum State {
		Waiting,
		Executing,
		Canceled,
		Finished
	}
}
