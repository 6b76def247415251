/*
 * Maps exported objects to their values by identity: the identity hash picks one of a fixed 101
 * buckets, each a singly linked chain of HashEntry, and put, get and remove hold the table's lock
 * while walking the chain with ==. The bucket array never grows.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * The table of exported objects, by the object itself: keys are told apart by identity, so that two objects
 * that are equal stay two exports.
 */
class JHashtable {
    private HashEntry buckets[] = new HashEntry[101];

    private int indexOf(Object key) {
        // Masking the sign bit keeps a negative identity hash from giving a negative index: -5
        // becomes 2147483643, which lands in bucket 29.
        return (System.identityHashCode(key) & 0x7fffffff) % buckets.length;
    }

    synchronized Object put(Object key, Object value) {
        int index = indexOf(key);
        for (HashEntry e = buckets[index]; e != null; e = e.next) {
            if (e.key == key) {
                Object old = e.value;
                e.value = value;
                return old;
            }
        }
        HashEntry e = new HashEntry();
        e.key = key;
        e.value = value;
        // A new key's entry goes at the head of its chain.
        e.next = buckets[index];
        buckets[index] = e;
        return null;
    }

    synchronized Object get(Object key) {
        for (HashEntry e = buckets[indexOf(key)]; e != null; e = e.next) {
            if (e.key == key) {
                return e.value;
            }
        }
        return null;
    }

    synchronized Object remove(Object key) {
        int index = indexOf(key);
        for (HashEntry e = buckets[index], previous = null; e != null; previous = e, e = e.next) {
            if (e.key == key) {
                if (previous == null) {
                    buckets[index] = e.next;
                } else {
                    previous.next = e.next;
                }
                return e.value;
            }
        }
        return null;
    }

    Enumeration elements() {
        return new EntryEnumeration(buckets, true);
    }
}
