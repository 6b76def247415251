package com.lantelio.jintegra;

import java.lang.reflect.Method;

/**
 * The description of one member of a COM interface: its name, Java parameter types and parameters.
 * Placeholder: issue 11 fills in its members, which throw UnsupportedOperationException until then.
 */
class MemberDesc {
    String name;
    Class[] paramTypes;
    Param[] params;
    Method method;

    MemberDesc(String name, Class[] paramTypes, Param[] params) {
        throw new UnsupportedOperationException();
    }
}
