package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An exported Java object as COM sees it: its target, the thread context its calls run in, its listeners, and
 * the IDispatch and vtable calls made on it through reflection. A name's dispid is its place in the list of the
 * names the clients asked for, from 1; DISPID_NEWENUM asks for the enumeration of a collection.
 */
abstract class ObjectProxy {
    // DISPATCH_PROPERTYGET and DISPATCH_PROPERTYPUT; the HRESULTs DISP_E_MEMBERNOTFOUND and DISP_E_EXCEPTION
    static final long PROPERTYGET = 2, PROPERTYPUT = 4;
    /**
     * These are kept as long so the HRESULTs stay positive; as an int, 0x80020003 would be
     * negative.
     */
    static final long MEMBER_NOT_FOUND = 0x80020003L, EXCEPTION = 0x80020009L;
    static final int DISPID_NEWENUM = -4;

    Object target;
    Object listener;
    long countZeroTime;
    long releaseDelay;
    // the connection point of each source interface asked for, by its id
    Hashtable sourceRegistries = new Hashtable();
    private Object context;
    /**
     * Names are only ever appended, so a dispid stays valid for every client for the proxy's life.
     */
    private Vector names = new Vector();
    // the objects that calls on an interface go to instead of the target, by the interface's id
    private Hashtable intermediaries = new Hashtable();

    ObjectProxy(Object target, Object context) {
        this.target = target;
        this.context = context;
    }

    Object getContext() {
        return context;
    }

    Object getThreadContext() {
        return context;
    }

    // drops the reference the exporter holds
    abstract void release();

    void unexport() {
        release();
    }

    // the listener bound to the proxy of an exported sink (ConnectionPoint.advise); it goes with the target
    void setListener(Object listener) {
        this.listener = listener;
    }

    /**
     * The name of the class that stands on this side for the sinks of a source interface: a Dispatch subclass
     * implementing the Java listener, named after the interface's id, dashes as underscores, as the runtime and
     * the type-library tool name classes after ids.
     */
    static String listenerClassName(Uuid iid) {
        return iid.toString().replace('-', '_');
    }

    // that class, as the target's class loader finds it; null if there is none
    Class loadListenerClass(String name) {
        try {
            return Class.forName(name, true, target.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    // the listener types the class implements
    Class[] listenerTypes(Class listenerClass) {
        return listenerClass == null ? new Class[0] : listenerClass.getInterfaces();
    }

    // the target's add method that takes one of the listener types
    Method findAddMethod(String name, Class[] types) {
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Class[] parameters = methods[i].getParameterTypes();
            if (methods[i].getName().startsWith("add") && parameters.length == 1
                    && Arrays.asList(types).contains(parameters[0])) {
                return methods[i];
            }
        }
        return null;
    }

    // the remove method of the pair, with the add method's name and parameter
    Method findRemoveMethod(Method addMethod) {
        try {
            // addFooListener pairs with removeFooListener taking the same parameter types.
            return addMethod == null ? null : target.getClass().getMethod(
                    "remove" + addMethod.getName().substring(3), addMethod.getParameterTypes());
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    void addIntermediary(Uuid iid, Object intermediary) {
        intermediaries.put(iid, intermediary);
    }

    /**
     * Initialises the interfaces the target implements, so that the descriptions their classes register are in
     * the registry when the interface is looked up by its id.
     */
    void prepareInterface(Uuid iid) {
        // Superclasses are walked because getInterfaces lists only a class's own interfaces. The
        // walk stops once the id is registered.
        for (Class c = target.getClass(); c != null && InterfaceDesc.forIid(iid) == null; c = c.getSuperclass()) {
            Class[] interfaces = c.getInterfaces();
            for (int i = 0; i < interfaces.length; i++) {
                try {
                    Class.forName(interfaces[i].getName(), true, interfaces[i].getClassLoader());
                } catch (ClassNotFoundException e) {
                    // it was loaded with the target's class
                }
            }
        }
    }

    /**
     * The dispid of a member of the target, or for the JVM's activator of a class, by its upper-cased name;
     * -1 if there is none.
     */
    int getIdOfName(String upperName) {
        // Unknown names get no dispid. Flags -1 has every bit set, so getters and setters count
        // too.
        boolean known = target instanceof Jvm ? Jvm.classNamed(upperName) != null : findMember(upperName, -1, -1) != null;
        if (!known) {
            return -1;
        }
        // The check, the append and the lookup run under one lock, so two clients asking for the
        // same name get the same dispid. The first name asked for is 1.
        synchronized (names) {
            if (!names.contains(upperName)) {
                names.addElement(upperName);
            }
            return names.indexOf(upperName) + 1;
        }
    }

    /**
     * Calls the member of the dispid: a method, or the getter or setter of a property, with the arguments'
     * values. The JVM's activator answers a new instance of the class, as an IDispatch.
     */
    Variant performIDispatchInvoke(int dispid, long flags, Variant[] args) throws IOException {
        if (dispid == DISPID_NEWENUM) {
            Variant enumeration = _CollectionProxy.createEnumVariant(target);
            if (enumeration == null) {
                throw new AutomationException(MEMBER_NOT_FOUND);
            }
            return enumeration;
        }
        // Zero, other negatives, or a dispid beyond those handed out find no member.
        String name = dispid > 0 && dispid <= names.size() ? (String) names.elementAt(dispid - 1) : null;
        if (name == null) {
            throw new AutomationException(MEMBER_NOT_FOUND);
        }
        if (target instanceof Jvm) {
            // Here the name is the upper-cased class name, and the arguments are not used.
            return new Variant(name, Variant.VT_DISPATCH, ((Jvm) target).newInstance(name));
        }
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i].getVARIANT();
        }
        // The method is chosen by name, flags and argument count only. Among overloads of equal
        // count, the first in getMethods order wins, and that order is unspecified.
        Method method = findMember(name, flags, values.length);
        if (method == null) {
            throw new AutomationException(MEMBER_NOT_FOUND);
        }
        Object result = invoke(target, method, values);
        // A void member answers null, not an empty Variant.
        return method.getReturnType() == void.class ? null : new Variant(name, Variant.vtOf(result), result);
    }

    /**
     * Calls the vtable member of the interface, on its intermediary if it has one.
     */
    Object invokeMember(InterfaceDesc idesc, int methodNum, Object[] args) throws AutomationException {
        Object intermediary = intermediaries.get(idesc.iid);
        // An intermediary added for the interface receives the call in place of the target.
        return invoke(intermediary == null ? target : intermediary, idesc.getMember(methodNum).method, args);
    }

    private Object invoke(Object on, Method method, Object[] args) throws AutomationException {
        try {
            return method.invoke(on, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            // A member's own AutomationException passes through unchanged. Anything else, wrong
            // argument types included, becomes DISP_E_EXCEPTION with the target's class name.
            if (t instanceof AutomationException) {
                throw (AutomationException) t;
            }
            throw new AutomationException(EXCEPTION, target.getClass().getName(), t.toString());
        } catch (Exception e) {
            throw new AutomationException(EXCEPTION, target.getClass().getName(), e.toString());
        }
    }

    /**
     * The public method of the target with the upper-cased name, or for a property get or put its getter or
     * setter (any of them for flags -1), taking count arguments (any count when it is negative).
     */
    private Method findMember(String upperName, long flags, int count) {
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            // The comparison is on upper case, so method names match regardless of case.
            String name = methods[i].getName().toUpperCase();
            int parameters = methods[i].getParameterTypes().length;
            boolean named = name.equals(upperName)
                    || (flags & PROPERTYGET) != 0 && (name.equals("GET" + upperName) || name.equals("IS" + upperName))
                    || (flags & PROPERTYPUT) != 0 && name.equals("SET" + upperName);
            if (named && (count < 0 || parameters == count)) {
                return methods[i];
            }
        }
        return null;
    }
}
