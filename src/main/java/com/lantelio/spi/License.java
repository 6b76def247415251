package com.lantelio.spi;

/** A licence that can be checked. */
public interface License {
    boolean check(boolean verbose, StringBuffer sb1, StringBuffer sb2);
}
