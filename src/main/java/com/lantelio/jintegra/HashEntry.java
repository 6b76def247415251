package com.lantelio.jintegra;

/**
 * One entry of a hash bucket: key, value and the next entry.
 */
class HashEntry {
    Object key;
    Object value;
    /**
     * The next entry of the same bucket; null ends the chain.
     */
    HashEntry next;
}
