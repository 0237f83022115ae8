/*
 * Schedules queued operation requests across clients using an array-backed binary min-heap of
 * ClientEntry objects, one per client with queued requests. enqueue adds a request to its client's
 * entry and inserts the entry into the heap if it had nothing queued. dequeue takes from the root
 * entry and counts it as in service, then sifts or removes the root, and doneWith later lowers
 * that count. Each entry stores its own heap index, and bubbleUp and trickleDown keep it in step
 * with swaps. When a High request becomes the head and a callback is set, a daemon Timer checks it
 * again after one second.
 */
package scanserver.dispatcher;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * A priority queue for OperationRequest's. The entries in the queue are OperationRequest's belonging to
 * individual clients (OperationRequest.getClientId() returns client's id). Each client keeps separate
 * queues for High and Normal priority requests, and clients with pending High priority requests are
 * served first.
 * 
 * Fairness is implemented using a heap structure that directly reflects client priority for dequeuing in it's root. Heap priority is
 * calculated from following client parameters:
 * - Serve count (i.e. resource count - the number dequeue requests currently being served by the client)
 * - Queue length (number of queued requests for this client of certain type)
 * - Last served timestamp
 */
class OperationPriorityQueue {
	private final static Logger logger = LogManager.getLogger(OperationPriorityQueue.class);
	
	
	private static final float EXPAND_RATIO = 1.5f;
	private static final int MIN_HEAP_CAPACITY = 10;
	private static final int HIGH_PRIORITY_TIMEOUT_MS = 1000;

	/**
	 * Holds each client with queued or in-service requests; an entry stays here after leaving the
	 * heap until doneWith drops its resourceCount to zero.
	 */
	final Map<String, ClientEntry> entryMap = new HashMap<>();
	private Timer highPrioTimer = new Timer("opQueue-timer", true);
	ClientEntry[] heap = new ClientEntry[MIN_HEAP_CAPACITY];
	int entryCount = 0;
	int maxEntryCount = 0;
	int maxHeapLength = heap.length;
	boolean open = true;
	Runnable htRunnable = null;
	
	/**
	 * Without a callback, no timeout task is ever scheduled.
	 */
	void onHighPriorityTimeout(Runnable runnable) {
		this.htRunnable = runnable;
	}
	
	boolean isEmpty() {
		return entryCount == 0;
	}
	
	synchronized void enqueue(OperationRequest opReq) throws QueueClosingException {
		if (!open) {
			throw new QueueClosingException();
		}
		String clientId = opReq.getClientId();
		ClientEntry entry = entryMap.get(clientId);
		if (entry == null) {
			entry = new ClientEntry(clientId);
			entryMap.put(clientId, entry);
		}
		// An entry with an empty queue is outside the heap even if it still has requests in
		// service, so it is appended at the end and then sifted up.
		if (entry.queueEmpty()) {
			// Insert the new ClientEntry into heap
			enlargeHeap();
			heap[entryCount] = entry;
			entry.idx = entryCount;
			entryCount++;
			if (entryCount > maxEntryCount) {
				maxEntryCount = entryCount;
			}
		}
		entry.enqueue(opReq);
		// Sifting up is enough because adding a request can only raise an entry's rank: it sets
		// the High flag or lengthens its queue.
		entry.idx = bubbleUp(entry.idx);
		if (htRunnable != null && opReq.getPriority() == OperationPriority.High) {
			OperationRequest currReq = peek();
			// Only a High request now at the head gets a timer; one queued behind another client's
			// higher-ranked entry is armed later by dequeue when it reaches the head.
			if (opReq == currReq) {
				scheduleHighPriorityTask(opReq);
			}
		}
	}
	
	/**
	 * Runs on the timer thread; the head check holds the queue lock, but the callback runs after
	 * the lock is released.
	 */
	void highPriorityTimeout(OperationRequest opReq) {
		boolean shouldRun;
		synchronized (this) {
			// Identity check: if the request was dequeued, was outranked, or the queue closed
			// (peek returns null), nothing runs.
			shouldRun = opReq == peek();
		}
		if (shouldRun) {
			htRunnable.run();
		}
	}
	
	OperationRequest dequeue() throws QueueClosingException {
		return dequeue(null);
	}
	
	/**
	 * With a null prio any head is taken; with a prio given, a head of another priority yields
	 * null and leaves the queue unchanged.
	 */
	synchronized OperationRequest dequeue(OperationPriority prio) throws QueueClosingException {
		if (!open) {
			throw new QueueClosingException();
		}
		if (entryCount == 0) {
			return null;
		}
		// Get ClientEntry from the heap root
		ClientEntry entry = heap[0];
		if (prio == null || prio == entry.peek().getPriority()) {
			// Raising the count first makes the entry rank below clients with fewer requests in
			// service; doneWith lowers it again.
			entry.resourceCount++;
			OperationRequest opReq = entry.dequeue();
			entry.lastServed = System.currentTimeMillis();
			if (entry.queueEmpty()) {
				// Remove the ClientEntry from heap
				int lastIdx = entryCount - 1;
				// The last entry moves to the root and trickles down; if the root was the only
				// entry, entryCount reaches 0 and nothing moves.
				ClientEntry last = heap[lastIdx];
				heap[lastIdx] = null;
				entryCount--;
				if (entryCount > 0) {
					heap[0] = last;
					last.idx = trickleDown(0);
				}
				// Example: with heap length 15 and entryCount 6, 6 < 7, so the array shrinks to
				// max(ceil(9.0), 10) = 10.
				shrinkHeap();
			} else {
				// The root may now rank lower because of a higher count, a shorter queue or a
				// newer lastServed, so it is sifted down.
				entry.idx = trickleDown(0);
			}
			// Process possible high priority timeout schedule
			if (htRunnable != null) {
				OperationRequest newHead = peek();
				if (newHead != null && newHead.getPriority() == OperationPriority.High) {
					scheduleHighPriorityTask(newHead);
				}
			}
			return opReq;
		} else {	// unexpected priority type
			return null;
		}
	}
	
	private void scheduleHighPriorityTask(OperationRequest opReq) {
		try {
			try {
				highPrioTimer.schedule(new TimeoutTask(opReq), HIGH_PRIORITY_TIMEOUT_MS);
			} catch (IllegalStateException ex) {	// timer was canceled, replace it with a new one
				logger.warn("Failed to schedule high priority timeout task: {}", ex.toString(), ex);
				logger.debug("Starting new Timer for high priority timeout tasks");
				highPrioTimer.cancel();
				highPrioTimer = new Timer("opQueue-timer", true);
				highPrioTimer.schedule(new TimeoutTask(opReq), HIGH_PRIORITY_TIMEOUT_MS);
			}
		} catch (Exception ex) {
			// Any other scheduling failure is logged and swallowed so that enqueue and dequeue
			// still complete.
			logger.error("Failed to schedule high priority timeout task for operation {}: {}", opReq.getOperation().getId(), ex.toString(), ex);
		}
	}
	
	synchronized OperationRequest peek() {
		if (!open || entryCount == 0) {
			return null;
		}
		return heap[0].peek();
	}
	
	/**
	 * Must follow a dequeue of opReq, because the entry is used without a null check. A queued
	 * entry only bubbles up, since fewer requests in service raises its rank.
	 */
	synchronized void doneWith(OperationRequest opReq) throws QueueClosingException {
		ClientEntry entry = entryMap.get(opReq.getClientId());
		entry.resourceCount--;
		if (!entry.queueEmpty()) {
			entry.idx = bubbleUp(entry.idx);
		} else {
			if (entry.resourceCount == 0) {
				entryMap.remove(opReq.getClientId());
			}
		}
	}
	
	/**
	 * Afterwards enqueue and dequeue throw QueueClosingException, peek returns null, and
	 * Timer.cancel discards any pending tasks.
	 */
	void close() {
		open = false;
		highPrioTimer.cancel();
	}
	
	//*** Private methods
	
	private void enlargeHeap() {
		// Grows the array by half when it is full, for example 10 to 15 to 23 (ceil of 22.5).
		if (entryCount == heap.length) {
			ClientEntry[] newHeap = new ClientEntry[(int) Math.ceil(heap.length * EXPAND_RATIO)];
			System.arraycopy(heap, 0, newHeap, 0, heap.length);
			heap = newHeap;
			if (heap.length > maxHeapLength) {
				maxHeapLength = heap.length;
			}
		}
	}
	
	private void shrinkHeap() {
		if (entryCount < (heap.length >> 1)) {
			ClientEntry[] newHeap = new ClientEntry[Math.max((int) Math.ceil(entryCount * EXPAND_RATIO), MIN_HEAP_CAPACITY)];
			System.arraycopy(heap, 0, newHeap, 0, entryCount);
			heap = newHeap;
		}
	}
	
	/**
	 * Returns the moving entry's final index for the caller to store; each displaced parent
	 * updates its own idx here.
	 */
	private int bubbleUp(int idx) {
		while (idx > 0) {
			int idxP = (idx - 1) >> 1;
			ClientEntry entryC = heap[idx];
			ClientEntry entryP = heap[idxP];
			if (compareClients(entryC, entryP) < 0) {
				heap[idxP] = entryC;
				heap[idx] = entryP;
				entryP.idx = idx;
			} else {
				break;
			}
			idx = idxP;
		}
		return idx;
	}
	
	/**
	 * Swaps down with the higher-ranked child, the left one on a tie; cl == limit means there is
	 * no right child.
	 */
	private int trickleDown(int idx) {
		final int limit = entryCount - 1;
		int cl;
		while ((cl = (idx << 1) + 1) <= limit) {
			ClientEntry e = heap[idx];
			ClientEntry el = heap[cl];
			final ClientEntry es;	// smaller of el and er
			int cs;	// child index of es
			if (cl < limit) {
				int cr = cl + 1;
				ClientEntry er = heap[cr];
				cs = compareClients(el, er) <= 0 ? cl : cr;
				es = cs == cl ? el : er;
			} else {
				cs = cl;
				es = el;
			}
			if (compareClients(e, es) > 0) {	// compare e and es
				heap[idx] = es;
				heap[cs] = e;
				es.idx = idx;
			} else {
				break;
			}
			idx = cs;
		}
		return idx;
	}
	
	/**
	 * A negative result places entry1 nearer the root. Order: a queued High request, then fewer
	 * requests in service, then the longer queue of that class, then the earlier lastServed. A
	 * client never served has lastServed 0.
	 */
	private static int compareClients(ClientEntry entry1, ClientEntry entry2) {
		if (entry1 == entry2) {
			return 0;
		}
		if (entry1.isHighPriority != entry2.isHighPriority) {
			return entry1.isHighPriority ? -1 : 1;
		} else {
			if (entry1.resourceCount != entry2.resourceCount) {
				return entry1.resourceCount < entry2.resourceCount ? -1 : 1;
			} else {
				int ql1, ql2;
				if (entry1.isHighPriority) {
					ql1 = entry1.oqHi.size();
					ql2 = entry2.oqHi.size();
				} else {
					ql1 = entry1.oqNorm.size();
					ql2 = entry2.oqNorm.size();
				}
				if (ql1 != ql2) {
					return ql1 > ql2 ? -1 : 1;
				} else {
					if (entry1.lastServed != entry2.lastServed) {
						return entry1.lastServed < entry2.lastServed ? -1 : 1;
					} else {
						return 0;	// indifferent
					}
				}
			}
		}
	}

	//*** Internal classes

	static class QueueClosingException extends Exception {
		public QueueClosingException() {
		}
	}
	
	static class ClientEntry {
		final String key;
		final Queue<OperationRequest> oqHi = new LinkedList<>();
		final Queue<OperationRequest> oqNorm = new LinkedList<>();
		int idx;
		int resourceCount = 0;
		long lastServed = 0;
		/**
		 * True exactly while oqHi is non-empty: it is set on a High enqueue and recomputed after
		 * each dequeue.
		 */
		boolean isHighPriority = false;
		
		private ClientEntry(String key) {
			this.key = key;
		}

		private void enqueue(OperationRequest opReq) {
			if (opReq.getPriority() == OperationPriority.High) {
				oqHi.add(opReq);
				isHighPriority = true;
			} else {
				oqNorm.add(opReq);
			}
		}
		
		private OperationRequest dequeue() {
			// A client's High requests always leave before its Normal ones.
			OperationRequest opReq = !oqHi.isEmpty() ? oqHi.remove() : oqNorm.remove();
			isHighPriority = !oqHi.isEmpty();
			return opReq;
		}
		
		private OperationRequest peek() {
			return !oqHi.isEmpty() ? oqHi.peek() : oqNorm.peek();
		}
		
		private boolean queueEmpty() {
			return oqHi.isEmpty() && oqNorm.isEmpty();
		}
	}
	
	class TimeoutTask extends TimerTask {
		final OperationRequest opReq;
		private TimeoutTask(OperationRequest opReq) {
			this.opReq = opReq;
		}
		
		@Override
		public void run() {
			try {
				highPriorityTimeout(opReq);
			} catch (Throwable t) {
				logger.error("Error in high priority timeout task", t);
			}
		}
	}

}
