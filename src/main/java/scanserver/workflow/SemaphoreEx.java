/*
 * Semaphore that remembers its total permit count so it can be resized to an absolute target, and
 * can run work while holding one permit; permits counts configured permits, not available ones.
 */
package scanserver.workflow;

import java.util.concurrent.Semaphore;

import daltetec.util.Throwing;

public class SemaphoreEx extends Semaphore {
	
	private int permits;

	public SemaphoreEx(int permits) {
		super(permits);
		this.permits = permits;
	}

	public SemaphoreEx(int permits, boolean fair) {
		super(permits, fair);
		this.permits = permits;
	}
	
	
	public int getPermits(){
		return permits;
	}
	
	
	/**
	 * @param permitsCount target permits count
	 * Reduces or increases permits available so that the target count is achieved.
	 */
	public void setAbsolutePermits(int permitsCount){
		// E.g. permits 5: target 3 calls reducePermits(2), target 8 calls increasePermits(3).
		if(permitsCount > permits){
			increasePermits(permitsCount - permits);
			
		}else if(permitsCount < permits){
			reducePermits(permits - permitsCount);
		}
	}
	
	public void increasePermits(int increase){
		this.permits += increase;
		this.release(increase);
	}
	
	@Override
	public void reducePermits(int reduction){
		this.permits -= reduction;
		super.reducePermits(reduction);		
	}
	
	public <E extends Throwable> void doWorkExc(Throwing.Specific.Runnable<E> work) throws E {
		
		try{
			this.acquire();

			try{
				work.run();
		
			}finally{
				this.release();
			}
			
		}catch(Exception e){//work's exceptions are redeclared
			// Catches InterruptedException from acquire too; the unchecked cast rethrows any
			// Exception unchanged.
			throw (E)e;
		}		
	}
	
}
