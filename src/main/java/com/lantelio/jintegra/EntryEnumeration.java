/*
 * Walks the bucket array from the last index down to zero and yields every entry in each bucket's
 * chain before moving to the next bucket. The returnValues flag picks whether values or keys are
 * returned. hasMoreElements and nextElement share index and nextEntry, so either one may advance
 * to the next non-empty bucket.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the entries of a hash bucket array, following each
 * bucket's chain, and yields either the values or the keys.
 */

class EntryEnumeration implements Enumeration
{
	HashEntry buckets[];
	HashEntry nextEntry;
	int index;
	boolean returnValues;

	EntryEnumeration(HashEntry buckets[], boolean returnValues)
	{
		this.buckets = buckets;
		this.returnValues = returnValues;
		// Starts one past the end because each scan decrements index before reading a bucket.
		this.index = buckets.length;
	}

	public boolean hasMoreElements()
	{
		if (nextEntry != null)
		{
			return true;
		}

		// A found entry stays in nextEntry, so repeated calls don't skip it and the following
		// nextElement returns it.
		while (index-- > 0)
		{
			if ((nextEntry = buckets[index]) != null)
			{
				return true;
			}
		}

		return false;
	}

	public Object nextElement() 
	{
		if (nextEntry == null)
		{
			// This repeats the scan in hasMoreElements, so nextElement also works without a prior
			// hasMoreElements call.
			while (index-- > 0 && (nextEntry = buckets[index]) == null) {}
		}

		if (nextEntry != null)
		{
			HashEntry e = nextEntry;
			// When the chain ends, the next scan resumes at bucket index - 1.
			nextEntry = e.next;
			return returnValues ? e.value : e.key;
		}

		throw new NoSuchElementException(decodeString(""));
	}

	private static String decodeString(String in) {
		char c[] = in.toCharArray();
		for (int i = 0, n = c.length; i < n; i++)
			c[i] ^= (i % 5) != 0
			        ? ((i % 5) != 1 ? ((i % 5) != 2 ? ((i % 5) != 3 ? 0x46 : 0x7f) : 0x1c) : 0x59)
			        : 0x3f;
		return new String(c);
	}
}
