/*
 * Runs queued Executable jobs one at a time on a dedicated thread. During each job, the
 * credentials queued with it are installed through AuthInfo. enqueue appends to two parallel
 * Vectors under the worker's monitor and notifies. run takes jobs from the head through takeNext,
 * which returns the worker to its ExecutorImpl and waits when the queue is empty. If
 * repeatInterval is not -1, each finished job is queued again after a sleep. The loop ends on
 * requestStop, on an empty queue after a wait, or on interrupt, and every exit calls
 * executor.releaseThread.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

import java.util.Vector;

class ExecutorWorker extends Thread {
	private boolean stopped = false;
	/**
	 * executables and credentials are parallel queues, so index i in one belongs to index i in the
	 * other.
	 */
	private Vector executables = new Vector();
	private Vector credentials = new Vector();
	boolean contextWorker = false;
	private long idleTimeout;
	/**
	 * -1 means each job runs once; submitRepeating sets this for the whole worker, so later jobs
	 * repeat too.
	 */
	long repeatInterval = -1;

	ExecutorImpl executor;

	/**
	 * A null group makes the Thread join the group of the thread that creates it.
	 */
	private static ThreadGroup threadGroup = DebugSettings.useMainThreadGroup() ? getMainThreadGroup() : null;

	ExecutorWorker(long idleTimeout, ExecutorImpl executor, boolean contextWorker) {
		super(threadGroup, "");
		this.idleTimeout = idleTimeout;
		this.executor = executor;
		this.contextWorker = contextWorker;
	}

	synchronized void requestStop() {
		stopped = true;
		notify();
	}

	synchronized void submit(Executable executable, CallerCredentials callerCredentials) {
		enqueue( executable , callerCredentials );
	}

	synchronized void submitRepeating(Executable executable, long interval, CallerCredentials callerCredentials) {
		enqueue( executable , callerCredentials );
		this.repeatInterval = interval;
	}

	synchronized void enqueue(Executable executable, CallerCredentials callerCredentials) {
		executables.addElement( executable );
		// Null credentials become a plain Object placeholder so both Vectors keep the same length;
		// takeNext turns any non-CallerCredentials back into null.
		credentials.addElement( callerCredentials != null ? callerCredentials : new Object() );
		notify();
	}

	/**
	 * One-element arrays act as out-parameters. If the queue is still empty after the wait of up
	 * to idleTimeout ms, both slots stay null and run treats that as the signal to end.
	 */
	private synchronized void takeNext(Executable nextJob[], CallerCredentials nextCredentials[]) throws InterruptedException {
		//return next Executable, block when empty 
		if( executables.size() == 0 && !stopped )
	{
			executor.returnThread( this );
			wait( idleTimeout );
		}
		if( stopped ) return;
	if( executables.size() != 0){
		nextJob[0] = (Executable) executables.firstElement();
		Object obj = credentials.firstElement();
		if(obj instanceof CallerCredentials)
			nextCredentials[0]=(CallerCredentials)obj ;
		else nextCredentials[0]=null;
		executables.removeElementAt(0);
		credentials.removeElementAt(0);

		Log.log( Log.LEVEL_DEBUG , decode("") + nextJob[0] + decode("") + this );
	}
	}

	public void run() {

		// optional hook looked up by name; any failure is ignored
		try{
			Class c = Class.forName(decode(""));
			c.getMethod(decode("")).invoke(null);
			Log.log( Log.LEVEL_DEBUG , decode("") + this );
		} catch(Throwable t) { }
		try{
			// the stop check may be skipped on the first pass only
			boolean checkStopped = Dispatch.controlFlag == 0;
			while( true )
			{
				if( checkStopped && this.stopped ) break;
				checkStopped = true;

				final Executable nextJob[] = new Executable[]{null};
				final CallerCredentials cc[] = new CallerCredentials[]{null};
				takeNext( nextJob , cc );
				if( this.stopped || nextJob[0] == null ) 
				{
					break;
				}
				try{
					// Credentials are reset in finally so the next job never inherits them.
					AuthInfo.setCallerCredentials(cc[0]);
					nextJob[0].execute();
				}catch(Throwable t){
					Log.error( Messages.translate(Messages.EXECUTOR_UNEXPECTED_ERROR, t, nextJob[0]) );
					Log.printStackTrace( t );
				}finally{
					AuthInfo.setCallerCredentials(null);
				}

				if( this.stopped ) break;

				if( repeatInterval != -1 )
{
					// The job goes to the tail before the sleep, so other queued jobs run before
					// it repeats.
					enqueue(nextJob[0],cc[0]);
					sleep( repeatInterval);
				}
			}
		}catch(InterruptedException ignoreMe){}
		finally{
			// Runs on every exit path, including interrupt and thrown Errors, so the executor
			// always gets the thread back.
			executor.releaseThread( this );
		}
	}

	/**
	 * Returns the current group when its name matches a fixed name. Otherwise it climbs through
	 * parent groups and, when Dispatch.controlFlag is 0, returns the first matching ancestor; if
	 * none matches, it returns the root group.
	 */
	public static ThreadGroup getMainThreadGroup(){
    	ThreadGroup ret = Thread.currentThread().getThreadGroup();
		if(ret.getName().equals(decode("")))
			return ret;

    	while(ret.getParent() != null)
    	{
    		ret = ret.getParent();
    		ThreadGroup group = ret;
			while(group.getName().equals(decode(""))) {
				group = ret;
				if(Dispatch.controlFlag == 0)
					return group;
			}
    	}
		return ret;
	}

	private static String decode(String str) {
		char[] ret = str.toCharArray();
		int len = ret.length;
		for (int i = 0; i < len; i++) {
			switch (i % 5) {
			case 0:
				ret[i] ^= 36;
				break;

			case 1:
				ret[i] ^= 83;
				break;

			case 2:
				ret[i] ^= 23;
				break;

			case 3:
				ret[i] ^= 97;
				break;

			default:
				ret[i] ^= 39;
			}
		}
		return new String(ret);
	}
}
