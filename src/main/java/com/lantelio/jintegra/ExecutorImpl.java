package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;
import com.lantelio.spi.Executor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs {@link Executable}s on pooled worker threads. Each worker thread is an
 * instance of {@link ExecutorWorker}.
 * <p>
 * Work submitted without a thread context is handed to a spare worker. Work
 * submitted with a thread context is either handed to the worker bound to
 * that context (keyed mode) or to a worker taken from a pool whose number of
 * busy threads is limited.
 */
public class ExecutorImpl implements Executor {

	private boolean keyedMode = DebugSettings.isKeyedThreading();

	private Hashtable keyToThread = new Hashtable();

	private Hashtable threadToKey = new Hashtable();

	private Vector busyThreads = new Vector();

	private Vector idleThreads = new Vector();

	/**
	 * runningThreads contains the workers currently handling work that was
	 * submitted without a thread context.
	 */
	private Vector runningThreads = new Vector();

	/**
	 * spareThreads contains such workers that have finished their work and
	 * can be reused.
	 */
	private Vector spareThreads = new Vector();

	private int keyedThreadCount;

	private long idleTimeout;

	private int maxThreads = DebugSettings.getMaxThreads();

	private long threadNameCounter = 0;

	public ExecutorImpl() {
		Log.logDebug(decodeString("") + maxThreads);
	}

	/**
	 * Removes a worker that has quit from the pool's bookkeeping.
	 * 
	 * @param w
	 *            the worker that has quit.
	 */
	synchronized void releaseThread(ExecutorWorker w) {
		Log.logDebug(decodeString("") + w + decodeString(""));
		if (w.contextWorker) {
			if (keyedMode) {
				Object key = threadToKey.remove(w);
				if (key == null)
					return;
				keyToThread.remove(key);
				Log.logDebug(decodeString("") + w + decodeString("") + key
						+ decodeString(""));
				if (Dispatch.flowControl == 0)
					return;
			}
			busyThreads.removeElement(w);

			idleThreads.removeElement(w);
			if (Dispatch.flowControl == 0)
				return;
		}
		runningThreads.removeElement(w);
		spareThreads.removeElement(w);
	}

	/**
	 * Return the worker thread to the set of available threads. A busy context
	 * worker becomes idle and a waiting caller is notified; a running
	 * worker without context becomes spare.
	 * 
	 * @param w
	 *            thread to put on the available threads list.
	 */
	void returnThread(ExecutorWorker w) {
		Log.log(Log.LEVEL_DEBUG, decodeString("") + w);
		if (w.contextWorker) {
			boolean found = false;

			synchronized (this) {
				if (busyThreads.removeElement(w)) {
					found = true;
					idleThreads.addElement(w);
					this.notify();
				}
			}
			if (!found)
				return;

			Log.log(Log.LEVEL_DEBUG, decodeString("") + w);
			if (Dispatch.flowControl == 0)
				return;
		}
		synchronized (this) {
			if (runningThreads.removeElement(w)) {
				spareThreads.addElement(w);
				Log.log(Log.LEVEL_DEBUG, decodeString("") + w);
			}
		}
	}

	/**
	 * Return a thread for exclusive use. If <code>maxThreads</code> threads
	 * are already busy we wait until one is returned. Otherwise an idle thread
	 * is reused, or a new one is created if none is idle.
	 * 
	 * @return a worker thread
	 */
	private synchronized ExecutorWorker acquireThread() {
		int flow = Dispatch.flowControl;
		Log.log(Log.LEVEL_DEBUG, decodeString("") + busyThreads.size()
				+ decodeString(""));

		boolean ready = flow == 0;
		while (true) {
			int level;
			if (ready) {
				if (busyThreads.size() == maxThreads) {
					ready = false;
					continue;
				}
				level = this.idleThreads.size();
				if (flow == 0) {
					ExecutorWorker res;
					if (level != 0) {
						Log.log(Log.LEVEL_DEBUG, decodeString("")
								+ this.idleThreads.size() + decodeString(""));

						res = (ExecutorWorker) this.idleThreads.firstElement();
						this.idleThreads.removeElementAt(0);

						Log.log(Log.LEVEL_DEBUG, decodeString("") + res);
					} else {
						res = new ExecutorWorker(idleTimeout, this, true);

						res.setDaemon(true);
						res.setName(decodeString("") + threadNameCounter++);
						Log.log(Log.LEVEL_DEBUG, decodeString("") + res);
					}

					busyThreads.addElement(res);

					return res;
				}
			} else {
				level = Log.LEVEL_DEBUG;
			}
			Log.log(level, decodeString(""));

			try {
				// wait until we have a free thread
				this.wait();
			} catch (InterruptedException e) {
				// check again for a free thread
			}
			ready = true;
		}
	}

	/**
	 * Find a spare worker, or create one if there is none, and place it on
	 * the running threads list.
	 * 
	 * @return a handle to the worker that has been assigned to carry out the
	 *         job.
	 */
	private synchronized ExecutorWorker getSpareThread() {
		ExecutorWorker worker = null;
		if (spareThreads.size() != 0) {
			worker = (ExecutorWorker) spareThreads.firstElement();
			spareThreads.removeElementAt(0);

			Log.log(Log.LEVEL_DEBUG, decodeString("") + worker);
		} else {
			worker = new ExecutorWorker(idleTimeout, this, false);

			worker.setDaemon(true);
			worker.setName(decodeString(""));

			Log.log(Log.LEVEL_DEBUG, decodeString("") + worker);
		}
		runningThreads.addElement(worker);

		return worker;
	}

	/**
	 * Execute some work just once.
	 * <p>
	 * In keyed mode the work is queued on the thread currently allocated to
	 * the given key, or on a new thread allocated to this key.
	 * 
	 * @param exec
	 *            is the <code>Executable</code>to execute
	 * @param threadContext
	 *            is the thread context
	 * @param callerCredentials
	 *            are the caller's credentials
	 * @return false if no thread could be found for the work
	 */
	public boolean executeOnce(Executable exec, Object threadContext,
			CallerCredentials callerCredentials) {

		if (threadContext == null) {

			ExecutorWorker res = getSpareThread();

			res.submit(exec, callerCredentials);

			// if not yet started then start it
			if (!res.isAlive())
				res.start();
			return true;
		} else {
			ExecutorWorker keyedWorker = null;
			if (keyedMode) {
				synchronized (this) {
					Log.log(Log.LEVEL_DEBUG, decodeString("") + threadContext);
					keyedWorker = (ExecutorWorker) keyToThread
							.get(threadContext);

					if (keyedWorker == null) {
						if (keyToThread.size() >= maxThreads) {
							Log.log(Log.LEVEL_DEBUG, decodeString("") + threadContext
									+ decodeString(""));
							return false;
						} else {
							Log.log(Log.LEVEL_DEBUG, decodeString("") + threadContext + decodeString(""));
							keyedWorker = new ExecutorWorker(idleTimeout,
									this, true);

							keyedWorker.setDaemon(true);
							keyedWorker.setName(decodeString("")
									+ keyedThreadCount++);

							keyedWorker.start();
							keyToThread.put(threadContext, keyedWorker);
							threadToKey.put(keyedWorker, threadContext);
						}
					}
					Log.logDebug(decodeString("") + keyedWorker + decodeString("")
							+ threadContext);
				}
				keyedWorker.enqueue(exec, callerCredentials);
				return true;
			} else {
				keyedWorker = acquireThread();
				if (keyedWorker == null) {
					return false;
				}
				keyedWorker.enqueue(exec, callerCredentials);

				// in case this is a new thread
				if (!keyedWorker.isAlive())
					keyedWorker.start();
				return true;
			}

		}
	}

	/**
	 * Get thread context for the thread that is currently being used.
	 */
	public Object getCurrentThreadContext() {
		return threadToKey.get(Thread.currentThread());
	}

	public void setCurrentThreadContext(Object context) {
		threadToKey.put(Thread.currentThread(), context);
	}

	public void clearCurrentThreadContext() {
		threadToKey.remove(Thread.currentThread());
	}

	/**
	 * Execute some work repeatedly at regular intervals on a thread of its
	 * own.
	 * 
	 * @param exec
	 *            the job to run repeatedly
	 * @param interval
	 *            the interval between repeats
	 */
	public void executeRepeatedly(Executable exec, long interval) {
		ExecutorWorker res = new ExecutorWorker(idleTimeout, this, false);
		res.setDaemon(true);
		res.setName(decodeString("") + exec);

		res.submitRepeating(exec, interval, null);
		res.start();
	}

	/**
	 * Sets the key to no longer hold its thread.
	 * 
	 * @param key
	 */
	public void releaseThreadContext(Object key) {
		ExecutorWorker w = (ExecutorWorker) keyToThread.get(key);
		// the context may have been released before
		if (w != null)
			w.requestStop();
	}

	/**
	 * Tries to create and start a thread. If successful then threading is
	 * available.
	 */
	public boolean isThreadingAvailable() {
		Thread t = null;
		try {
			t = new Thread(decodeString(""));
			t.setDaemon(true);
			t.start();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Specifies the length of time a worker may wait without work.
	 * 
	 * @param time
	 *            the idle timeout passed on to new workers.
	 */
	public void setIdleThreadTimeout(long time) {
		idleTimeout = time;
	}

	private static String decodeString(String in) {
		char[] chars = in.toCharArray();
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			char c = chars[i];
			int key;
			switch (i % 5) {
			case 0:
				key = 57;
				break;
			case 1:
				key = 124;
				break;
			case 2:
				key = 53;
				break;
			case 3:
				key = 12;
				break;
			default:
				key = 35;
				break;
			}
			chars[i] = (char) (c ^ key);
		}
		return new String(chars);
	}
}
