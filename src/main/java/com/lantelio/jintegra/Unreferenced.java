package com.lantelio.jintegra;

/**
 * Is told when an exported object is no longer referenced by any client.
 */
interface Unreferenced {
    /**
     * ref is typed Object; an implementation casts it itself.
     */
    void objectUnreferenced(Object ref);
}
