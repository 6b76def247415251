package com.lantelio.jintegra;

/**
 * The connections of a remote connection point, read through its IEnumConnections.
 * Placeholder: issue 13 fills in its members, which throw UnsupportedOperationException until then.
 */
class EnumConnections {
    EnumConnections(StdObjRef enumRef, AuthInfo authInfo) {
        throw new UnsupportedOperationException();
    }
}
