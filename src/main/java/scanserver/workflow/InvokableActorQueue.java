/*
 * Buffers workflow processes for one actor and runs them on a bounded set of lazily started daemon
 * threads. enqueue stores an entry keyed by process id and step id, refuses duplicates and
 * overflow, then either wakes an idle thread or starts a new one. Each thread polls entries,
 * reloads the process by id, step and version, marks it started or resumed through the workflow
 * engine, commits, and then calls the actor's workOn. One mutex guards the queue, the thread
 * counters, keepRunning and the statistics, and an entry counts as a duplicate until its work
 * ends, not just until it is dequeued.
 */
package scanserver.workflow;

import com.miriria.workflow.InvokableActor;
import com.miriria.workflow.WorkflowEngine;
import com.miriria.workflow.WorkflowException;

import java.lang.management.ManagementFactory;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;

import daltetec.model.workflow.ProcessImpl;
import daltetec.model.workflow.SystemSecurityContext;

import scanserver.util.hibernate.HibernateUtil;

/**
 * Actor Process Queue
 * Each InvokableActor gets a Queue
 * Queue has DequeueThreads (up to threadsLimit) that call actor.workOn() for dequeued processes
 */
public class InvokableActorQueue implements InvokableActorQueueMBean {
	
	public static final int DEFAULT_THREAD_COUNT = 10;
	public static final int LIMIT_THREAD_INACTIVITY_MINS = 1;
	
	
	final Logger log;	
	final InvokableActor actor;
	final String actorName;
	final String actorId;
	final WorkflowEngine workflowEngine;
	
	/**
	 * Every thread waits and is notified on this monitor, so the queue, procSet, both thread
	 * counters and keepRunning must only be touched while holding it.
	 */
	final Object mutex = new Object();
	
	final Queue<QueueEntry> queue = new LinkedList<>();
	/**
	 * Holds entries that are queued or still being worked on; equality ignores version, so a newer
	 * version of a process at the same step is refused while the older entry is pending.
	 */
	final Set<QueueEntry> procSet = new HashSet<>();
	
	final long inactivityMillis;
	boolean keepRunning = true;
	
	int createdThreads = 0;
	/**
	 * activeThreads counts live threads not parked in wait, so createdThreads minus activeThreads
	 * is the number of idle waiters enqueue can wake.
	 */
	int activeThreads = 0;
	/**
	 * Changeable through the MBean; lowering it only blocks new threads and never stops running
	 * ones.
	 */
	int threadsLimit;
	final int queueDepthLimit;
		
	
	//Stats, access must be synchronized on mutex
	int maxCreatedThreads = 0;
	int maxQueueDepth = 0;
	long waitTimeTotal = 0;
	long maxWaitTime = 0;
	int procsTotal = 0;
	
	
	public InvokableActorQueue(InvokableActor actor, String actorName, String actorId, WorkflowEngine workflowEngine){
		// 1000*60*1 gives an idle timeout of 60000 ms before a thread with nothing to do exits.
		this(actor, actorName, actorId, workflowEngine, 1000*60*LIMIT_THREAD_INACTIVITY_MINS);
		
		try{
			ManagementFactory.getPlatformMBeanServer()
					.registerMBean(this, new ObjectName("com.miriria.WorkflowEngine:type=queue,name=" + actorName));
		}catch(Exception ex){
			log.warn("Error while registering MBean", ex);
		}
	}
	
	/**
	 * Package-private variant that skips MBean registration and takes the idle timeout directly.
	 */
	InvokableActorQueue(InvokableActor actor, String actorName, String actorId, WorkflowEngine workflowEngine, long inactivityMillis){
		this.actor = actor;
		this.actorName = actorName;
		this.actorId = actorId;
		this.workflowEngine = workflowEngine;
		
		int tcount = actor.maxConcurrentThreads();
		if(tcount <= 0)
			tcount = DEFAULT_THREAD_COUNT;
		
		this.threadsLimit = tcount;
		this.inactivityMillis = inactivityMillis;		
		// Fixed at construction, so later changes to threadsLimit leave it alone; e.g.
		// maxConcurrentThreads 4 gives 40, a non-positive value gives 10 threads and 100 entries.
		this.queueDepthLimit = 10 * threadsLimit;
		
		log = LogManager.getLogger("InvokableActorQueue." + actorName);
		
		log.debug("Created InvokableActorQueue for actor {} with threadsLimit={}, queueDepthLimit={}", 
				actorName, threadsLimit, queueDepthLimit);
	}
		
	void stop(){
		log.debug("Stopping...");
		
		synchronized(mutex){
			
			keepRunning = false;
			// notifyAll wakes every waiting thread so each re-checks keepRunning and exits.
			mutex.notifyAll();
		
			long timeoutTS = System.currentTimeMillis() + 5000;		
			while(createdThreads > 0 && timeoutTS > System.currentTimeMillis()){
				
				try{
					log.debug("Waiting for {} threads to die...", createdThreads);
					// Waiting releases the mutex so exiting threads can decrement createdThreads;
					// Math.max keeps the timeout at least 1 ms because wait(0) would block with no
					// limit.
					mutex.wait(Math.max(1L, timeoutTS - System.currentTimeMillis()));//wait for threads to die
				}catch(InterruptedException ex){}
			}
			
			// A thread inside the actor only sees keepRunning after its current work returns, so
			// it can outlive this 5 second wait.
			log.debug(createdThreads > 0 ? String.format("%d threads are still active", createdThreads) : "All dequeue threads have died");
		}
		
		try{
			ManagementFactory.getPlatformMBeanServer()
					.unregisterMBean(new ObjectName("com.miriria.WorkflowEngine:type=queue,name=" + actorName));
		}catch(Exception ex){}
		
		log.debug("Stopped");
	}
		
	int getRemainingCapacity(){
		
		synchronized(mutex){
			return queueDepthLimit - queue.size();
		}
		
	}
	
	@Override
	public int getQueueDepthLimit(){
		return queueDepthLimit;
	}
	
	boolean enqueue(ProcessImpl proc){
			
		synchronized(mutex){			
			QueueEntry qe = new QueueEntry(proc);
			// Returns false both for a duplicate and for a full queue, so the caller cannot tell
			// the two apart.
			if(procSet.contains(qe))
				return false;
			
			if(queue.size() >= queueDepthLimit)
				return false;
						
			queue.add(qe);
			procSet.add(qe);
			
			int queueDepth = queue.size();
			if(queueDepth > maxQueueDepth)
				maxQueueDepth = queueDepth;			
			
			
			// Prefers waking an idle thread; e.g. with threadsLimit 2 and both threads created and
			// active, the entry just waits until one loops back.
			if(activeThreads < createdThreads){
				log.trace("Notifying a DequeueThread (activeThreads={})", activeThreads);
				mutex.notify();
			}else if(createdThreads < threadsLimit){
				log.trace("Creating a DequeueThread (createdThreads={})", createdThreads);
				createdThreads++;
				
				if(createdThreads > maxCreatedThreads)
					maxCreatedThreads = createdThreads;
				
				// The new thread counts as active before it runs, so a following enqueue does not
				// send a notify it could miss; it finds the entry anyway since it checks the queue
				// before waiting.
				activeThreads++;
				new DequeueThread().start();				
			}else {
				log.trace("Max number of DequeueThreads created and active, process will have to wait.");				
			}
			
			log.trace("Enqueued process id={}, version={} at {} / {} for node {}, queueDepth={}", 
					proc.getId(), proc.getVersion(), proc.getStepCurrent() != null ? proc.getStepCurrent().getName() : "null", 
					proc.getStepState() != null ? proc.getStepState().name() : "null", proc.getNodeId(), queue.size());
			
			return true;
		}
		
	}

	public void clearWaitingItems(){
		synchronized(mutex){
			// Only queued entries are removed; entries being worked on stay in procSet until their
			// threads finish.
			QueueEntry qe = queue.poll();		
			int count = 0;

			while(qe != null){
				count++;
				procSet.remove(qe);
				qe = queue.poll();
			}
			
			log.debug("Removed {} items from queue, procSet.size={}", count, procSet.size());
		}
		
	}
	
	Set<Long> getEnqueuedProcesses(){
		synchronized(mutex){
			// Capacity is size/0.75 + 1, e.g. 30 entries gives 41; the result also includes
			// processes currently being worked on.
			Set<Long> procs = new HashSet<>(((int)(procSet.size() / 0.75)) + 1);//sized to avoid rehashing
			
			for(QueueEntry qe : procSet)
				procs.add(qe.processId);
			
			return procs;
		}
	}
	
	
	
	/**
	 * Static, so thread name numbers run across all queues in the JVM.
	 */
	static final AtomicInteger dequeueThreadCounter = new AtomicInteger(0);
	private class DequeueThread extends Thread {
		
		private DequeueThread(){
			super("DequeueThread-" + actorName + "-" + dequeueThreadCounter.incrementAndGet());
			
			setDaemon(true);
			setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread t, Throwable e) {
					log.error("UncaughtException in InvokableActorQueue Dequeue thread {}", t.getName(), e);
				}				
			});
		}
		
		@Override
		public void run(){
			log.trace("DequeueThread starting");
			
			while(true){
				
				//wait for new QueueEntry
				QueueEntry qe = null;
				synchronized(mutex){
					long now = System.currentTimeMillis();
					// The deadline is set once per pass, so wake-ups that find the queue empty
					// only wait out what is left of it.
					long idleLimit = now + inactivityMillis;
					
					while(queue.isEmpty() && keepRunning && now < idleLimit){
						//wait for more entries
						log.trace("Queue is empty, will wait.");
						
						// Marking itself inactive before waiting is what lets enqueue choose
						// notify over starting another thread.
						activeThreads--;
						
						try{
							 //InterruptedException should never be thrown, but just in case
							mutex.wait(idleLimit - now);
							
							log.trace("Notified or inactivity timeout");
						}catch(InterruptedException ex){}
						
						activeThreads++;
						
						now = System.currentTimeMillis();
					}
					
					// Exits when stopping even if entries remain, or when the idle deadline passed
					// with nothing queued; e.g. after 60000 ms idle the thread ends and the next
					// enqueue starts a fresh one.
					if(!keepRunning || (now >= idleLimit && queue.isEmpty())){//exit thread
						activeThreads--;
						createdThreads--;
						
						// The last thread to exit during a stop wakes the caller waiting in
						// stop().
						if(!keepRunning && createdThreads == 0)
							mutex.notify(); //notify threads waiting in stop()
						
						break;
						
					}else{					
						qe = queue.poll();
						
						if(qe != null){						
							// Wait time runs from QueueEntry creation to dequeue, in milliseconds.
							long waitTime = System.currentTimeMillis() - qe.enqueueTime;
							if(waitTime > maxWaitTime)
								maxWaitTime = waitTime;
							
							waitTimeTotal += waitTime;
							procsTotal++;
							
							log.debug("Dequeued entry : processId={}, version={}, stepId={}, queueDepth={}, waitTime={}", 								
									qe.processId, qe.version, qe.stepId, queue.size(), waitTime);
						}
					}
				}
				
				//got qe - do work: run the actor
				if(qe != null){
					try{
						invokeActor(qe.processId, qe.version, qe.stepId);
					}catch(Throwable ex){
						log.error("Uncaught error while actor {} was working on process {}", actorName, qe.processId, ex);
						
					}finally{
						synchronized(mutex){
							// Removed only after the work ends, so re-enqueueing the same process
							// and step is refused while it runs.
							procSet.remove(qe);
						}
					}
				}								
			}
						
			log.trace("DequeueThread exiting");			
		}
		
		
		/**
		 * Uses one Hibernate session per call; the engine's start or resume call is committed
		 * before workOn runs, and any failure of that step skips workOn.
		 */
		public final void invokeActor(long processId, int processVersion, long stepId){
			
			Session hbSession = HibernateUtil.openThreadSession();
			try{
				hbSession.beginTransaction();
				ProcessImpl proc = null;
				boolean resume = false;

				//Try to load the process at its current step and version
				try{
					proc = (ProcessImpl)hbSession.createQuery(
							"from ProcessImpl where id = :procId and stepCurrent = :stepId and version = :version")
							.setParameter("procId", processId, org.hibernate.type.LongType.INSTANCE)
							.setParameter("stepId", stepId, org.hibernate.type.LongType.INSTANCE)
							.setParameter("version", processVersion, org.hibernate.type.IntegerType.INSTANCE)
							.uniqueResult();

					// No match means the process has moved to another step or version since it was
					// enqueued.
					if(proc == null){//processId not found in current step
						log.trace("Could not load process with id={}, version={}, currentStepId={}. Nothing to do.", processId, processVersion, stepId);
						return;
					}

					log.debug("Loaded process id={}, version={} at {} / {} for node {} of batch {}", 
							proc.getId(), proc.getVersion(), proc.getStepCurrent() != null ? proc.getStepCurrent().getName() : "null", 
							proc.getStepState() != null ? proc.getStepState().name() : "null", proc.getNodeId(), proc.getBatchId());		

					// PROCESSING means an earlier attempt already started this step, so the engine
					// is told of a resume and workOn gets resume=true.
					if(proc.getStepState() == com.miriria.workflow.Process.StepState.PROCESSING){
						//processId is already in step-PROCESSING, resume it
						workflowEngine.actorResumingWithProcess(actorId, SystemSecurityContext.INSTANCE, proc);
						resume = true;

					}else{
						//fine, let's process it from scratch
						workflowEngine.actorStartingWithProcess(actorId, SystemSecurityContext.INSTANCE, proc);
					}

					hbSession.getTransaction().commit();

				}catch(Throwable ex){
					// && binds tighter than ||, so this matches a WorkflowException caused by a
					// stale object, or any OptimisticLockException.
					if(ex instanceof WorkflowException && ex.getCause() instanceof org.hibernate.StaleObjectStateException
							|| ex instanceof javax.persistence.OptimisticLockException){
						//process was picked up by someone else
						log.debug("Process {} was picked up by another instance. Nothing to do.", processId);
					}else{
						log.error("Error while actor {} was trying to lock process {}", getName(), processId, ex);
					}
					hbSession.getTransaction().rollback();
					return;
				}

				//then do actual processing
				actor.workOn(proc, resume);

			}catch(Throwable ex){
				// Reached for failures after the commit, mainly from workOn; it rolls back only if
				// a transaction is still active.
				if(hbSession.getTransaction() != null && hbSession.getTransaction().isActive())
					daltetec.util.SafeMethods.rollback(hbSession.getTransaction());

				log.error("Workflow error while actor {} was working on process {}", getName(), processId, ex);

			}finally{
				// Runs on every path, including the early returns above.
				HibernateUtil.closeThreadSession();
			}

		}
		
		
	}//class DequeueThread
	
	/**
	 * Snapshot of a process at enqueue time; the process must have a current step or the
	 * constructor throws inside enqueue.
	 */
	private static class QueueEntry {
		private final long processId;
		private final long stepId;
		private final int version;
		private final long enqueueTime = System.currentTimeMillis();

		private QueueEntry(ProcessImpl process) {
			this.processId = process.getId();
			this.stepId = process.getStepCurrent().getId();
			this.version = process.getVersion();
		}

		@Override
		public int hashCode() {
			int hash = 7;
			// Each long is folded by XOR of its high and low halves; version is left out to match
			// equals.
			hash = 43 * hash + (int) (this.processId ^ (this.processId >>> 32));
			hash = 43 * hash + (int) (this.stepId ^ (this.stepId >>> 32));
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final QueueEntry other = (QueueEntry) obj;
			if (this.processId != other.processId) {
				return false;
			}
			if (this.stepId != other.stepId) {
				return false;
			}
			return true;
		}
	}

	@Override
	public int getQueueDepth() {
		synchronized(mutex){
			return queue.size();
		}
	}

	@Override
	public int getMaxQueueDepth() {
		synchronized(mutex){
			return maxQueueDepth;
		}
	}

	@Override
	public int getItemsProcessed() {
		synchronized(mutex){
			return procsTotal;
		}
	}

	@Override
	public int getThreadsLimit() {
		synchronized(mutex){
			return threadsLimit;
		}
	}

	@Override
	public void setThreadsLimit(int limit) {
		synchronized(mutex){
			this.threadsLimit = limit;
		}
	}

	@Override
	public int getCreatedThreads() {
		synchronized(mutex){
			return createdThreads;
		}
	}

	@Override
	public int getMaxCreatedThreads() {
		synchronized(mutex){
			return maxCreatedThreads;
		}
	}

	@Override
	public double getAverageWaitTime() {
		synchronized(mutex){
			// Returns NaN while procsTotal is 0, e.g. after resetStatistics; 1500 ms over 3
			// entries gives 500.0.
			return waitTimeTotal / (double)procsTotal;
		}
	}

	@Override
	public long getMaxWaitTime() {
		synchronized(mutex){
			return maxWaitTime;
		}
	}

	@Override
	public void resetStatistics() {
		synchronized(mutex){
			maxQueueDepth = 0;
			procsTotal = 0;
			maxCreatedThreads = 0;
			waitTimeTotal = 0;
			maxWaitTime = 0;
		}
	}
	
	
}//class InvokableActorQueue
