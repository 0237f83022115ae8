/*
 * Wraps an OperationPriorityQueue so that an operation needing a licensed resource is only handed
 * out by dequeue once a ResourceSemaphore permit is held for it. dequeue takes the next request
 * from the priority queue and tries to take a permit at once, scheduling its renewal; if none is
 * free, a blocking acquire runs on acquireService and the request later lands in readyQueue, which
 * dequeue serves first. doneWith stops renewal and releases the permit, and cancelOperation
 * searches pendingRequests, readyQueue and operations in turn. All shared state is guarded by this
 * object's monitor, which also carries the wait/notify signals between enqueue, the acquire tasks
 * and blocked dequeue callers.
 */
package scanserver.dispatcher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.UuidUtil;

import daltetec.licensing.LicenseAttribute;
import daltetec.licensing.ResourceSemaphore;

public class OperationProxyQueue {
	private static Logger logger = LogManager.getLogger(OperationProxyQueue.class);

	/**
	 * Cleared only by close; after that enqueue and dequeue throw QueueClosingException.
	 */
	boolean open = true;
	final OperationPriorityQueue opQueue;
	ScheduledExecutorService execService = null;
	ExecutorService acquireService = null;
	/**
	 * Requests whose background acquire has ended, whether acquired, failed or canceled; served
	 * FIFO and ahead of the priority queue.
	 */
	final Queue<OperationRequest> readyQueue = new LinkedList<>();
	/**
	 * Keyed by operation uuid; an entry lives while its acquire task runs and is removed by that
	 * task or by cancelOperation, whichever takes the monitor first.
	 */
	final Map<String, PermitRequest> pendingRequests = new HashMap<>();
	/**
	 * Every enqueued request by operation uuid until doneWith, so cancelOperation can still find
	 * requests sitting in the priority queue or already running.
	 */
	final Map<String, OperationRequest> operations = new HashMap<>(); 
	
	/**
	 * Ties a request waiting on a background acquire to its permit uuid and task. canceled is
	 * written and read only under the queue's monitor, so a task that gets a permit after
	 * cancellation knows to give it back.
	 */
	static class PermitRequest {
		final OperationRequest opReq;
		final String permitUuid;
		boolean canceled = false;
		Future acquireTask;
		
		public PermitRequest(OperationRequest opReq, String permitUuid) {
			this.opReq = opReq;
			this.permitUuid = permitUuid;
		}
	}

	public OperationProxyQueue() {
		opQueue = new OperationPriorityQueue();

		// Daemon threads, so the pools never keep the JVM alive. The two scheduled threads run the
		// permit renewals; the blocking acquires run on two threads of their own.
		ThreadFactory defFactory = Executors.defaultThreadFactory();
		ThreadFactory daemonFactory = new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = defFactory.newThread(r);
				t.setName("ProxyQueue-" + t.getName());
				t.setDaemon(true);
				return t;
			}
		};
		// A fixed pool of two, so at most two acquires block at once; further acquire tasks wait
		// in the executor's queue.
		acquireService = Executors.newFixedThreadPool(2, daemonFactory);
		execService = Executors.newScheduledThreadPool(2, daemonFactory);
	}

	void onHighPriorityTimeout(Runnable runnable) {
		opQueue.onHighPriorityTimeout(runnable);
	}
	
	/**
	 * notifyAll wakes every thread blocked in dequeue so each sees open false and throws instead
	 * of waiting forever.
	 */
	void close() {
		synchronized(this) {
			open = false;
			opQueue.close();
			execService.shutdown();
			acquireService.shutdown();
			notifyAll();
		}
	}
	
	/**
	 * notify wakes a single blocked dequeue caller, matching the single request just added.
	 */
	void enqueue(OperationRequest opReq) throws OperationPriorityQueue.QueueClosingException {
		synchronized(this) {
			if (!open) throw new OperationPriorityQueue.QueueClosingException();
			opQueue.enqueue(opReq);
			
			String opUuid = opReq.getOperation().getUuid();
			operations.put(opUuid, opReq);
			logger.trace("Added operation with uuid={}, id={} (operations.size={})", opUuid, opReq.getOperation().getId(), operations.size());
			
			notify();
		}
	}
	
	/**
	 * Returns a request ready to run, or null when none is available right now, including when the
	 * chosen request has just been passed to a background acquire. prio null accepts any priority.
	 * With blockIfEmpty it waits until either queue has content or the queue closes.
	 */
	OperationRequest dequeue(OperationPriority prio, boolean blockIfEmpty) throws OperationPriorityQueue.QueueClosingException {
		synchronized(this) {
			if (blockIfEmpty) {
				// Loops because another dequeue may have taken the item first; interrupts are
				// swallowed so the wait continues.
				while (open && readyQueue.isEmpty() && opQueue.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException ignore) {}
				}
			}
			if (!open) throw new OperationPriorityQueue.QueueClosingException();
			
			// Only the head of readyQueue is checked; if its priority differs from prio, it stays
			// and this call falls through to opQueue.
			if (!readyQueue.isEmpty() && (prio == null || prio == readyQueue.peek().getPriority())) {
				OperationRequest opReq = readyQueue.remove();
				logger.trace("Dequeued operation from permit-ready queue uuid={} id={} priority={}", opReq.getOperation().getUuid(), opReq.getOperation().getId(), opReq.getPriority());
				return opReq;
			}

			OperationRequest opReq = opQueue.dequeue(prio);
			if (opReq == null) {
				logger.trace("OperationPriorityQueue had nothing to dequeue");
				return null;
			}
			Operation op = opReq.getOperation();
			logger.trace("Dequeued operation from OperationPriorityQueue uuid={} id={} priority={} requiredResource={}", opReq.getOperation().getUuid(), opReq.getOperation().getId(),
					opReq.getPriority(), op.getRequiredResource());
			// No required resource means no permit: the request goes out at once.
			if (op.getRequiredResource() == null) {
				return opReq;
			}
			else {
				try {

					// A canceled request is returned without a permit, so the caller sees its
					// canceled result; its permit uuid stays unset, so doneWith releases nothing
					// for it.
					if (opReq.getResult().isCanceled()) {
						logger.trace(String.format("Operation has been canceled, no need to acquire permit"));
						return opReq;
					}
					
					final ResourceSemaphore semaphore = ResourceSemaphore.getForAttribute(
							LicenseAttribute.licenseAttributeForId(op.getRequiredResource()));
					if (semaphore == null) throw new RuntimeException(
							String.format("No ResourceSemaphore registered for %s", op.getRequiredResource()));

					// A fresh uuid per attempt names this holder in acquire, renew, release and
					// cancelAcquire.
					final String permitUuid = UuidUtil.generateUuid();
					// The permit uuid is stored on the operation before renewal starts so doneWith
					// can find and release it.
					if (semaphore.tryAcquire(op.getCodeBase(), permitUuid, op.getPermitExpTimeoutMs())) {
						logger.trace("Acquired permit {} for codeBase={} resource={}", permitUuid, op.getCodeBase(), op.getRequiredResource());
						op.setAcquiredPermitUuid(permitUuid);
						scheduleRenewalTask(opReq, semaphore, permitUuid);
						return opReq;
					}
					else {
						// Registered under the monitor before submission; the task needs the same
						// monitor to remove the entry, so it cannot finish before the entry
						// exists.
						final PermitRequest permitReq = new PermitRequest(opReq, permitUuid);
						pendingRequests.put(op.getUuid(), permitReq);
						
						permitReq.acquireTask = acquireService.submit(new Runnable() {
							@Override
							public void run() {
								// The blocking acquire runs outside the monitor so enqueue,
								// dequeue and cancelOperation are not held up while it waits.
								Exception acqEx = null;
								boolean acquired = false;
								try {
									long start = System.currentTimeMillis();
									semaphore.acquire(op.getCodeBase(), permitUuid, op.getPermitExpTimeoutMs());
									acquired = true;
									long end = System.currentTimeMillis();
									logger.trace("Acquired permit {} for codeBase={} resource={} after {} ms", permitUuid, op.getCodeBase(), op.getRequiredResource(),
											end - start);
									
								}
								catch (Exception ex) {
									acqEx = ex;
								}
								
								// Outcomes are applied under the monitor so they are ordered
								// against cancelOperation.
								synchronized(OperationProxyQueue.this) {
									// cancelOperation has already queued the request and dropped
									// the pending entry, so the task only returns a permit it may
									// have obtained.
									if (permitReq.canceled) {
										logger.trace("Acquire request was canceled");
										if (acquired) {
											try {
												semaphore.release(op.getCodeBase(), permitUuid);
											}
											catch (Exception ex) {
												logger.error("Error while releasing permit {}", permitUuid, ex);
											}
										}
										return;
									}
										
									// A failed acquire finishes the result with an error but the
									// request still goes to readyQueue, so a dequeue caller
									// receives it.
									if (acqEx != null) {
										opReq.getResult().setResult(null, new DispatcherException(String.format("Failed to acquire permit for codeBase=%s, resource=%s",
												op.getCodeBase(), op.getRequiredResource()), acqEx));
									}
									else {
										op.setAcquiredPermitUuid(permitUuid);
										scheduleRenewalTask(opReq, semaphore, permitUuid);
									}
									
	
									readyQueue.add(opReq);
									pendingRequests.remove(op.getUuid());
									OperationProxyQueue.this.notify();	
								}
							}
						});
					
						logger.trace("Placed dequeued operation in permit pending queue. Returning null operation at this cycle.");
						return null;
					}
				}
				catch (Exception ex) {
					// Any exception in the permit path, such as no semaphore for the resource or a
					// failing tryAcquire, finishes the result with a DispatcherException and
					// returns the request so the caller sees the error.
					opReq.getResult().setResult(null, new DispatcherException(String.format("Failed to acquire permit for codeBase=%s, resource=%s",
							op.getCodeBase(), op.getRequiredResource()), ex));
					return opReq;
				}
			}
		}
	}
	
	
	/**
	 * Renews every renewal interval, first run one interval from now: with interval 30000 ms it
	 * runs at 30 s, 60 s and so on, each time passing the expiry timeout. Exceptions are caught
	 * and logged because a periodic task that throws would get no further runs.
	 */
	private void scheduleRenewalTask(OperationRequest opReq, final ResourceSemaphore semaphore, final String permitUuid) {
		final Operation op = opReq.getOperation();
		ScheduledFuture task = execService.scheduleAtFixedRate(
			new Runnable() {
				@Override
				public void run() {
					try {
						semaphore.renew(op.getCodeBase(), permitUuid, op.getPermitExpTimeoutMs());
					}
					catch (Exception ex) {
						logger.error("Failed to renew permit {} for codeBase={}, resource={}", permitUuid, op.getCodeBase(), op.getRequiredResource(), ex);
					}
				}
			},
			op.getPermitRenewalIntervalMs(),
			op.getPermitRenewalIntervalMs(),
			TimeUnit.MILLISECONDS);
		// Kept on the request so doneWith can cancel it.
		opReq.setPermitRenewalTask(task);
		logger.trace("Scheduled permit renewal task for {} interval={} ms, expiration={} ms", permitUuid, op.getPermitRenewalIntervalMs(), op.getPermitExpTimeoutMs());
	}
	
	/**
	 * Passes the request back to opQueue, then stops renewal and releases any held permit; release
	 * errors are logged, not thrown.
	 */
	void doneWith(OperationRequest opReq) throws OperationPriorityQueue.QueueClosingException {
		synchronized(this) {
			logger.trace("Done with operation uuid={}", opReq.getOperation().getUuid());
			
			opQueue.doneWith(opReq);
			
			Operation op = opReq.getOperation();

			if (op.getRequiredResource() != null) {
				String permitUuid = op.getAcquiredPermitUuid();
				
				// could be that permit was never acquired
				if (permitUuid != null) {
					ScheduledFuture task = opReq.getPermitRenewalTask();
					if (task != null) {
						// cancel(false) lets a renewal already running finish but stops further
						// runs before the permit is released.
						task.cancel(false);
						logger.trace("Canceled permit renewal task for {}", permitUuid);
						opReq.setPermitRenewalTask(null);
					}	
					try {
						final ResourceSemaphore semaphore = ResourceSemaphore.getForAttribute(
								LicenseAttribute.licenseAttributeForId(op.getRequiredResource()));
						if (semaphore == null) throw new RuntimeException(
								String.format("No ResourceSemaphore registered for %s", op.getRequiredResource()));
						
						logger.trace("Releasing permit {}", permitUuid);
						semaphore.release(op.getCodeBase(), permitUuid);
					}
					catch (Exception ex) {
						logger.error("Error while releasing permit {}", permitUuid, ex);
					}
				}
			}
			
			// Removed last; after this cancelOperation no longer finds the uuid.
			operations.remove(opReq.getOperation().getUuid());
			logger.trace("Removed operation with uuid {} (operations.size={})", op.getUuid(), operations.size());
		}
	}

	/**
	 * Returns true whenever the uuid is found in any of the three places, whatever the result's
	 * own cancel returns; false only for an unknown uuid.
	 */
	boolean cancelOperation(Operation cancelOp) {
		synchronized(this) {
			logger.trace("Request to cancel operation with uuid={} id={}", cancelOp.getUuid(), cancelOp.getId());
			
			PermitRequest permitReq = pendingRequests.remove(cancelOp.getUuid());
			if (permitReq != null) {
				logger.trace("Found Operation in pendingRequests");
				
				OperationRequest opReq = permitReq.opReq;
				Operation op = opReq.getOperation();

				// cancel(true) interrupts the acquire thread if it is still waiting; if it is
				// instead blocked on this monitor, it will see canceled once it gets in and
				// release any permit it got.
				if (!permitReq.acquireTask.isDone()) {
					boolean res = permitReq.acquireTask.cancel(true);
					logger.trace("Attempted to cancel task to acquire permit {}, result={}", permitReq.permitUuid, res);
				}
				
				try {
					final ResourceSemaphore semaphore = ResourceSemaphore.getForAttribute(
							LicenseAttribute.licenseAttributeForId(op.getRequiredResource()));
					if (semaphore == null) throw new RuntimeException(
							String.format("No ResourceSemaphore registered for %s", op.getRequiredResource()));
					semaphore.cancelAcquire(op.getCodeBase(), permitReq.permitUuid);
					logger.trace("cancelAcquire for permit {} was successfull", permitReq.permitUuid);
				}
				catch (Exception ex) {
					logger.error("Error while calling cancelAcquire for permit {}", permitReq.permitUuid, ex);
				}
				
				// Must be set before the monitor is left, as the acquire task checks it as soon as
				// it enters.
				permitReq.canceled = true;
				
				opReq.getResult().cancel();
				
				// The canceled request still goes out through dequeue, where its canceled result
				// is visible; notify wakes one waiter for it.
				readyQueue.add(opReq);
				
				notify();
				return true;
			}
			else {
				// Requests found in readyQueue stay in place; only their result is canceled.
				Iterator<OperationRequest> iter = readyQueue.iterator();
				while (iter.hasNext()) {
					OperationRequest opReq = iter.next();
					if (opReq.getOperation().getUuid().equals(cancelOp.getUuid())) {
						logger.trace("Found Operation in readyQueue, will mark it as canceled");

						opReq.getResult().cancel();
						return true;
					}
				}
			}

			OperationRequest opReq = operations.get(cancelOp.getUuid());
			if (opReq != null) {
				OperationResult opRes = opReq.getResult();
				
				logger.trace("Found Operation in map, will mark it as canceled");

				opRes.cancel();
				return true;
			}
			
			logger.trace("Operation with uuid={} was not found in OperationProxyQueue", cancelOp.getUuid());
			
			return false;
		}
	}
}
