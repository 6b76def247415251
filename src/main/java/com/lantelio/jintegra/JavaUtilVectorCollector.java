/*
 * Adapts a java.util.Vector to the Collectionable interface with one-based numeric positions,
 * using Vector's own element methods. canHandle stores the vector that every other method works
 * on, so it must succeed first; the field is null until then. Invalid indexes, keys or positions
 * raise AutomationException with one shared code, some with a message key. Changes go straight
 * into the held vector.
 */
package com.lantelio.jintegra;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A handler for the Collectionable interface that exposes a java.util.Vector as a collection.
 */
public class JavaUtilVectorCollector implements Collectionable
{
	/**
	 * Held by reference from canHandle; null before that call succeeds.
	 */
	Vector vector;
	
	public Object item(Object index) throws AutomationException
	{
		// An index passed as an array is replaced by its first element.
		if (index!=null && index.getClass().isArray())
			index = Array.get(index, 0);

		// Any Number is accepted as a one-based index.
		if (index!=null && index instanceof Number)
		{
			// Index 3 selects elementAt(2). An index of 0 or less, or above size, maps to null and
			// so throws, as does a stored null element.
			int ix = ((Number)index).intValue()-1;
			Object ret = ix<0 || ix>=vector.size() ? null : vector.elementAt(ix);
			if (ret==null)
				throw new AutomationException(2147614725L);
			return ret;
		}
			
		// Null and non-numeric indexes throw here without being logged.
		throw new AutomationException(2147614725L);
	}
	
	//---------------------------------------------------------------------------
	public void add(Object item, Object key, Object before, Object after) throws AutomationException
	{
	    // The key is logged at debug level before it is checked, so rejected keys are logged too;
	    // a null key appears as the text null.
	    Log.log(Log.LEVEL_DEBUG,decodeString("")+key);
		if (key!=null)
			throw new AutomationException(2147614725L, Messages.KEY_CANNOT_BE_SPECIFIED);

		if (before!=null)
		{
			if (after!=null)
				throw new AutomationException(2147614725L, Messages.BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED); 
				
			int ix = -1;
			if (before instanceof Number)
			{	ix = ((Number)before).intValue()-1;
                            // With Dispatch.controlFlag zero, a Number before is a one-based
                            // position, so before 1 inserts at index 0; otherwise it is looked up
                            // as an element value.
                            if (Dispatch.controlFlag==0)
                            {
                                // insertElementAt throws ArrayIndexOutOfBoundsException for a
                                // position below 0 or above size.
                                vector.insertElementAt(item, ix);
                                return;
                            }
			}
			ix = vector.indexOf(before);
			if (ix==-1)
				throw new AutomationException(2147614725L, Messages.BEFORE_OBJECT_NOT_FOUND); 
				
			vector.insertElementAt(item, ix);
			return;
		}
		
		if (after!=null)
		{
			if (before!=null)
				throw new AutomationException(2147614725L, Messages.BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED); 
			
			int ix = -1;
			if (after instanceof Number)
			{	ix = ((Number)after).intValue()-1;
                            if (Dispatch.controlFlag==0)
                            {
                                vector.insertElementAt(item, ix + 1);
                                return;
                            }
			}
			// indexOf uses equals and takes the first match, so with duplicates the item goes
			// after the first one.
			ix = vector.indexOf(after);
			if (ix==-1)
				throw new AutomationException(2147614725L, Messages.AFTER_OBJECT_NOT_FOUND);
				
			vector.insertElementAt(item, ix + 1); // insert after means insert before index+1.
			return;
		}
			
		vector.addElement(item);
		return;
	}
	
	//---------------------------------------------------------------------------
	public int count() throws AutomationException
	{
		return vector.size();
	}
	
	//---------------------------------------------------------------------------
	public Enumeration _NewEnum() throws AutomationException	
	{
		// Vector.elements enumerates the held vector itself.
		return new EnumerationWrapper(vector.elements());
	}
	
	//---------------------------------------------------------------------------
	public void remove(Object key) throws AutomationException
	{
		if (key==null)
			throw new AutomationException(2147614725L);

		int ix = -1;
		if (key instanceof Number)
		{
			// Key 1 removes element 0; keys outside 1..size throw before anything is removed.
			ix = ((Number)key).intValue()-1;
                     if (ix<0 || ix>=vector.size())
                         throw new AutomationException(2147614725L);
                     vector.removeElementAt(ix);
                     if (Dispatch.controlFlag==0) return;
		}
			
		// If the key was an integer, we don't want to carry on and do an
		// additional remove()!
		if (vector.removeElement(key)==false)
			throw new AutomationException(2147614725L, Messages.OBJECT_NOT_FOUND);
	}
	
	/**
	 * Checks whether the object is a Vector and, if so, takes it over.
	 */
	 public boolean canHandle(Object key)
	{
		if (key instanceof Vector)
		{
			// Only Vector instances qualify, and a later successful call replaces the vector held
			// before.
			vector = (Vector)key;
			return true;
		}
		return false;
	}
    private static String decodeString(String x) {
        // Each character is XORed with one of five key values chosen by its position modulo 5.
        // Applying it twice restores the input, and an empty input yields an empty string.
        char chars[]=x.toCharArray();
        for(int i=0,n=chars.length;i<n;chars[i]=(char)(chars[i]^(switch(i%5){
        case 0: yield 90;
        case 1: yield 86;
        case 2: yield 25;
        case 3: yield 77;
        default: yield 46;
    })),i++);
        return new String(chars);
    }
}
