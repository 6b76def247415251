package com.lantelio.jintegra;

import java.lang.reflect.Method;

/**
 * The description of one member of a COM interface: its name, Java parameter types and parameters, the last
 * of which is the return value's; the method of the Java interface, once its description is registered.
 */
class MemberDesc {
    String name;
    Class[] paramTypes;
    Param[] params;
    /**
     * Null until the description is registered, and also when the Java interface has no such
     * method.
     */
    Method method;

    MemberDesc(String name, Class[] paramTypes, Param[] params) {
        this.name = name;
        this.paramTypes = paramTypes;
        this.params = params;
    }
}
