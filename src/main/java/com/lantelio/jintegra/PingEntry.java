package com.lantelio.jintegra;

/**
 * A reference count kept for a remote object between pings.
 */
final class PingEntry {
    int count;

    PingEntry(int count) {
        this.count = count;
    }

    void add(int n) {
        count += n;
    }

    /**
     * Nothing here keeps the count from going below zero.
     */
    void subtract(int n) {
        count -= n;
    }
}
