/*
 * Tracks a Uuid per thread and, for each Uuid, a stack of causality ids kept as Longs. setCurrent
 * binds a Uuid to the calling thread and clear removes that binding, while current and contains
 * read it. acquire appends an id under the thread's Uuid, or under a new Uuid when the thread has
 * none. release must be called with the same id and the Uuid that acquire returned. The mutating
 * methods and contains lock on the class; current relies only on Hashtable's own locking.
 */
package com.lantelio.jintegra;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

final class CausalityIds{

	/**
	 * Maps a Thread to the Uuid given by setCurrent; an entry stays until clear runs on that same
	 * thread.
	 */
	private static Hashtable threadUuids = new Hashtable();
	/**
	 * Maps a Uuid to a Vector of Long causality ids; release removes a Uuid once its Vector
	 * empties.
	 */
	private static Hashtable causalityIds = new Hashtable();

	static void dump(PrintStream out){
		out.println(decode("").concat(String.valueOf(threadUuids.size())));
		out.println(decode("").concat(String.valueOf(causalityIds.size())));
	}

	/**
	 * A zero id gets a fresh Uuid and nothing is recorded. Otherwise ids stack under the thread's
	 * Uuid, so acquiring 5 and then 7 on one thread leaves [5, 7].
	 */
	static synchronized Uuid acquire(long causalityId,String dispatchName){
    	if(causalityId == 0) return new Uuid();
    	Thread thr = Thread.currentThread();
    	Uuid u = (Uuid)threadUuids.get(thr);
    	Vector v;
    	// A thread with no Uuid gets a new one whose Vector already holds the id; when
    	// Dispatch.controlFlag is 0 it returns here and skips the append below.
    	if(u==null){
    		u = new Uuid();
    		v = new Vector();
    		v.addElement(new Long(causalityId));
    		causalityIds.put(u,v);

    		Log.log( Log.LEVEL_DEBUG , decode("")+u+decode("")+thr+decode("")+causalityId+decode("")+dispatchName);
			if(Dispatch.controlFlag == 0) return u;
    	}
    	v = (Vector)causalityIds.get(u);
    	// A Vector emptied by release was removed, so a new one is made for the Uuid.
    	if(v==null){
    		v = new Vector();
    		causalityIds.put(u,v);
    	}
		v.addElement(new Long(causalityId));
		Log.log( Log.LEVEL_DEBUG , decode("")+u+decode("")+thr+decode("")+causalityId+decode("")+v.size()+decode("")+dispatchName);

    	return u;
    }

    /**
     * Removes the first Long equal to the id and drops the Uuid when none remain. A zero id does
     * nothing, matching acquire, which records nothing for zero.
     */
    static synchronized void release(long causalityId,String dispatchName,Uuid u){
    	if(causalityId==0) return;
    	Vector v= (Vector)causalityIds.get(u);
    	// No Vector means this Uuid has no ids left to release, so an error is logged and both
    	// tables stay unchanged.
    	if(v==null){
    		Log.error(Messages.translate(Messages.CLEAR_CAUSALITY_ID_AFTER_OUTBOUND_REQUEST_TO,
    		        Long.toString(causalityId),
    		        dispatchName));

    		return;
    	}
		v.removeElement(new Long(causalityId));
		if(v.size()==0){
			causalityIds.remove(u);
		}
		Log.log( Log.LEVEL_DEBUG , decode("")+u+decode("")+Thread.currentThread()+decode("")+causalityId+decode("")+v.size()+decode("")+dispatchName);
    }

    /**
     * Returns null when the calling thread has no Uuid bound.
     */
    static Uuid current(){
    	return (Uuid)threadUuids.get(Thread.currentThread());
    }

    /**
     * True only when the thread has a Uuid and that Uuid's Vector holds an equal Long.
     */
    static synchronized boolean contains(Long l){
    	Thread thr = Thread.currentThread();
    	Uuid u = (Uuid)threadUuids.get(thr);
    	if(u==null){
    		return false;
    	}
    	Vector v = (Vector)causalityIds.get(u);
    	return v!=null && v.contains(l);
    }

    static synchronized void setCurrent(Uuid u){
        Thread thr = Thread.currentThread();
        threadUuids.put(thr,u);
        Log.log( Log.LEVEL_DEBUG , decode("")+u+decode("")+thr);
    }

	static synchronized void clear(){
       Thread thr = Thread.currentThread();
	   threadUuids.remove(thr);
	   Log.log( Log.LEVEL_DEBUG , decode("")+Thread.currentThread());
    }

    /**
     * XORs each char with one of five keys chosen by index modulo 5, so applying it twice returns
     * the input.
     */
    private static String decode(String str) {
        char[] ret = str.toCharArray();
        int len = ret.length;
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
                case 0:
                    ret[i] ^= 1;
                    break;

                case 1:
                    ret[i] ^= 118;
                    break;

                case 2:
                    ret[i] ^= 43;
                    break;

                case 3:
                    ret[i] ^= 6;
                    break;

                default:
                    ret[i] ^= 100;
            }
        }
        return new String(ret);
    }
}
