package com.lantelio.java2com;

import java.util.Comparator;

/** Orders the names editor's classes by class name.
 */
class ClassNameComparator implements Comparator {

    ClassNameComparator(ClassMappingDialog dialog) {
    }

    /**
     * Both arguments must be ClassMembers; they are ordered by fully qualified class name.
     */
    public int compare(Object a, Object b) {
        return ((ClassMembers)a).sourceClass.getName().compareTo(((ClassMembers)b).sourceClass.getName());
    }
}
