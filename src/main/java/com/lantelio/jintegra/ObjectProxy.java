package com.lantelio.jintegra;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * An exported Java object as COM sees it: its target, the thread context its calls run in, its listeners, and
 * the IDispatch and vtable calls made on it through reflection.
 * Placeholder: issue 9 fills in its members, which throw UnsupportedOperationException until then.
 */
class ObjectProxy {
    Object target;
    Object attachment;
    long countZeroTime;
    long releaseDelay;
    Hashtable sourceRegistries;

    ObjectProxy(Object target, Object context) {
        throw new UnsupportedOperationException();
    }

    Object getContext() {
        throw new UnsupportedOperationException();
    }

    Object getThreadContext() {
        throw new UnsupportedOperationException();
    }

    void unexport() {
        throw new UnsupportedOperationException();
    }

    void setListener(Object listener) {
        throw new UnsupportedOperationException();
    }

    static String listenerClassName(Uuid iid) {
        throw new UnsupportedOperationException();
    }

    Class loadListenerClass(String name) {
        throw new UnsupportedOperationException();
    }

    Class[] listenerTypes(Class listenerClass) {
        throw new UnsupportedOperationException();
    }

    Method findListenerMethod(String name, Class[] types) {
        throw new UnsupportedOperationException();
    }

    Method findReturnMethod(Method listenerMethod) {
        throw new UnsupportedOperationException();
    }

    void addIntermediary(Uuid iid, Object intermediary) {
        throw new UnsupportedOperationException();
    }

    void prepareInterface(Uuid iid) {
        throw new UnsupportedOperationException();
    }

    int getIdOfName(String upperName) {
        throw new UnsupportedOperationException();
    }

    Variant performIDispatchInvoke(int dispid, long flags, Variant[] args) throws AutomationException {
        throw new UnsupportedOperationException();
    }

    Object invokeMember(InterfaceDesc idesc, int methodNum, Object[] args) throws AutomationException {
        throw new UnsupportedOperationException();
    }
}
