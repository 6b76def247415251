/*
 * Adapts a java.util.List to the Collectionable interface, using one-based numeric positions.
 * canHandle must accept a List before any other call, because it stores the list that item, add,
 * count, _NewEnum and remove work on, and the field is null until then. Bad input is rejected by
 * throwing AutomationException with one shared code, sometimes with a message key. Edits go
 * straight into the held list, so whoever holds that list sees them.
 */
package com.lantelio.jintegra;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.List;

/**
 * A handler for the Collectionable interface that exposes a java.util.List as a collection.
 */
public class JavaUtilListCollector implements Collectionable
{
	/**
	 * Set only by canHandle and held by reference; null before that call succeeds.
	 */
	List list;
	
	JavaUtilListCollector() throws ClassNotFoundException
	{
		// Fail early with a ClassNotFoundException if the looked-up class is not available.
		String requiredClassName = decodeString("");
		Class.forName(requiredClassName);
	}
	
	public Object item(Object index) throws AutomationException
	{
		// An index passed as an array is replaced by its first element.
		if (index!=null && index.getClass().isArray())
		{
			// Array.get also boxes primitive elements, so an int[] {3} becomes Integer 3; an empty
			// array makes it throw ArrayIndexOutOfBoundsException.
			index = Array.get(index, 0);
		}
                    
		// Any Number is accepted as a one-based index.
		if (index!=null && index instanceof Number)
		{
                    // Index 1 gives ix 0, the first element. Index 0 gives -1, and any index above
                    // size gives ix >= size; both map to null. intValue truncates fractions, so
                    // 2.9 selects the second element.
                    int ix = ((Number)index).intValue()-1;
                    Object ret = ix<0 || ix>=list.size() ? null : list.get(ix);
                    // A stored null element looks the same as an out-of-range index here, so it
                    // also throws.
                    if (ret==null)
                        throw new AutomationException(2147614725L);
			
                    return ret;

                }
                    // Reached for a null or non-numeric index; the value is logged before the
                    // error is thrown.
                    Log.logError(Messages.translate(Messages.PARAMETER_NOT_A_NUMBER, index));
		throw new AutomationException(2147614725L);
	}
	
	//---------------------------------------------------------------------------
	public void add(Object item, Object key, Object before, Object after) throws AutomationException
	{
		// Keys are not supported, so any key rejects the call before the list is touched.
		if (key!=null)
			throw new AutomationException(2147614725L, Messages.KEY_CANNOT_BE_SPECIFIED);

		if (before!=null)
		{
			if (after!=null)
				throw new AutomationException(2147614725L, Messages.BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED); 
				
			int ix = -1;
			// While Dispatch.controlFlag is zero, a Number is a one-based position, so before 1
			// inserts at index 0; otherwise the Number is searched for as an element value by
			// indexOf below.
			if (before instanceof Number)
			{	ix = ((Number)before).intValue()-1;
                            if (Dispatch.controlFlag==0)
                            {
                                // A position outside 0..size makes List.add throw
                                // IndexOutOfBoundsException rather than AutomationException.
                                list.add(ix, item);
                                return;
                            }
			}
			// indexOf compares with equals and returns the first match, so with duplicates the
			// item goes in front of the first one.
			ix = list.indexOf(before);
			if (ix==-1)
				throw new AutomationException(2147614725L, Messages.BEFORE_OBJECT_NOT_FOUND); 
				
			list.add(ix, item);
			return;
		}
		
		if (after!=null)
		{
			if (before!=null)
				throw new AutomationException(2147614725L, Messages.BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED); 
			
			int ix = -1;
			if (after instanceof Number)
			{	ix = ((Number)after).intValue();
                            if (Dispatch.controlFlag==0)
                            {
                                list.add(ix, item);
                                return;
                            }
			}
			ix = list.indexOf(after);
			if (ix==-1)
				throw new AutomationException(2147614725L, Messages.AFTER_OBJECT_NOT_FOUND);
			ix++;
				
			list.add(ix, item); // insert after means insert before index+1.
			return;
		}
			
		// With no position given, the item is appended at the end.
		list.add(item);
		return;
	}
	
	//---------------------------------------------------------------------------
	public int count() throws AutomationException
	{
		return list.size();
	}
	
	//---------------------------------------------------------------------------
	public Enumeration _NewEnum() throws AutomationException	
	{
		// The enumeration wraps a ListIterator over the held list itself.
		return new EnumerationWrapper(new ListIteratorAdapter(list.listIterator()));
	}
	
	//---------------------------------------------------------------------------
	public void remove(Object key) throws AutomationException
	{
		if (key==null)
			throw new AutomationException(2147614725L);

		int ix = -1;
		if (key instanceof Number)
		{
			// Number keys are one-based positions: key 1 removes index 0, and keys outside 1..size
			// throw before anything is removed.
			ix = ((Number)key).intValue()-1;
                     if (ix<0 || ix>=list.size())
                         throw new AutomationException(2147614725L);
                     list.remove(ix);
                     if (Dispatch.controlFlag==0) return;
		}
			
		// If the key was an integer, we don't want to carry on and do an
		// additional remove()!
		if (list.remove(key)==false)
			throw new AutomationException(2147614725L, Messages.OBJECT_NOT_FOUND);
	}
	
	/**
	 * Checks whether the object is a List and, if so, takes it over.
	 */
	 public boolean canHandle(Object key)
	{
		if (key instanceof List)
		{
			// Any List implementation qualifies, and a later successful call replaces the list
			// held before.
			list = (List)key;
			return true;
		}
		return false;
	}
    private static String decodeString(String x) {
        // Each character is XORed with one of five key values picked by its position modulo 5, so
        // the key repeats every five characters. Applying it twice gives back the input, and an
        // empty input yields an empty string.
        char chars[]=x.toCharArray();
        for(int i=0,n=chars.length;i<n;chars[i]=(char)(chars[i]^(switch(i%5){
        case 0: yield 96;
        case 1: yield 98;
        case 2: yield 24;
        case 3: yield 34;
        default: yield 50;
    })),i++);
        return new String(chars);
    }
}
