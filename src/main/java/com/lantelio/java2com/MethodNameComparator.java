package com.lantelio.java2com;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 *  Orders methods by name, then by signature, so that dispids and name
 *  suffixes come out the same on every run.
 */
class MethodNameComparator implements Comparator {

   public int compare(Object o1, Object o2) {
      Method m1 = (Method)o1;
      Method m2 = (Method)o2;
      int c = m1.getName().compareTo(m2.getName());
      if (c != 0) {
         return c;
      }
      // toString holds the return and parameter types, so overloads of one name sort the same way
      // on each run.
      return m1.toString().compareTo(m2.toString());
   }
}
