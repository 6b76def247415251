package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * DispatchRegistry keeps dispatches that are registered through an add method
 * and unregistered through a remove method of the same target object.
 * Each registered dispatch is identified by a generated long id, so that it
 * can be removed again later, and the registered dispatches can be handed
 * out in batches per source object.
 */
final class DispatchRegistry { 
    
    Object getPointIpid() { return pointIpid; }
    
    Uuid getSourceIid() { return sourceIid; }

    DispatchRegistry(Object target, Method addMethod, Method removeMethod,
                    Class dispatchSubClass, Object pointIpid, Uuid sourceIid ) throws NoSuchMethodException {
        this.target = target;
        this.addMethod = addMethod;
        this.removeMethod = removeMethod;
        this.pointIpid = pointIpid;
        this.sourceIid = sourceIid;
        dispatchConstructor = dispatchSubClass.getConstructor(
        		new Class[] { cachedParamClass==null?(cachedParamClass=loadClass(decode(""))):cachedParamClass } );
    }

    DispatchRegistry(Object target, Method addMethod, Method removeMethod,
                    String shortDispatchClassName, Object pointIpid, Uuid sourceIid ) throws ClassNotFoundException, NoSuchMethodException {
        this(target, addMethod, removeMethod, Class.forName( shortDispatchClassName + decode("") ),
                pointIpid, sourceIid);
    }
    
    Object target; //the "this" instance for the add method
    
    Method addMethod; //the "add" method to use
    
    Method removeMethod; //the "remove" method to use
    
    Object pointIpid; //the IPID of the connection point
    
    Uuid sourceIid; //the id of the source interface

    Constructor dispatchConstructor;
    
    Hashtable dispatchesById = new Hashtable(); //id vs. Dispatch
    
    Hashtable enumerations = new Hashtable(); //source vs. enumeration
    
    /*
     * registers the passed dispatch.
     * @return an id to remove it again later
     */
    long createDispatch( StdObjRef sinkRef ) throws InstantiationException, IllegalAccessException, InvocationTargetException {
        Dispatch d = (Dispatch)(dispatchConstructor.newInstance(new Object[] { sinkRef } ));
        try {
            d.queryInterface();
            if(d.getObjRef() != sinkRef) {
                Cleaner.release(sinkRef);
            }
        } catch(IOException e) {}
        Object[] args = new Object[] { d };
        Log.log(Log.LEVEL_DEBUG,decode("")+addMethod);
        addMethod.invoke( target, args );
        long id = nextId++;
        dispatchesById.put(new Long(id),d);
        Log.trace(decode("")+id+decode("")+dispatchesById);
        return id;
    }

    /**
     * Unregisters the dispatch with the given id and releases it.
     */
    Dispatch removeDispatch(long id ) throws IllegalAccessException, InvocationTargetException {
        Dispatch d = (Dispatch)dispatchesById.remove(new Long(id));
        Log.trace(decode("")+id+decode("")+dispatchesById);
        if(d == null) {
            return null;
        }
        Object[] args = new Object[] { d };
        removeMethod.invoke( target, args );
        Cleaner.release(d);
        return d;//NB null means it wasn't found originally
    }
    
    int fetchRefs(Object source, long ids[], StdObjRef refs[]) throws IOException {
        int flag = Dispatch.flowFlag;
        Enumeration enumeration = (Enumeration)enumerations.get(source);
        Log.log(Log.LEVEL_DEBUG,decode("")+source+decode("")+enumeration);
        dispatchesById.size();
        if(enumeration==null) { //first call for this source: start a new enumeration
            enumeration = dispatchesById.keys();
            enumerations.put(source,enumeration);
        }
        int count = 0;
        boolean checkLimit = flag == 0;
        while(true) {
            int more;
            if(checkLimit) {
                if(count < ids.length) {
                    checkLimit = false;
                    continue;
                }
                Log.log(Log.LEVEL_DEBUG,decode("")+source+decode("")+ids.length+decode(""));
                more = ids.length;
                if(flag == 0) {
                    return more;
                }
            } else {
                more = enumeration.hasMoreElements() ? 1 : 0;
            }
            if(more == 0) { //no more registered dispatches
                Log.log(Log.LEVEL_DEBUG,decode("")+source+decode("")+count+decode(""));
                return count;
            }
            Long id = (Long)enumeration.nextElement();
            ids[count] = id.longValue();
            refs[count] = ((Dispatch)dispatchesById.get(id)).getObjRef();
            ++count;
            checkLimit = true;
        }
    }
    
    void releaseEnumeration(Object source) {
        Log.log(Log.LEVEL_DEBUG,decode("")+source+decode(""));
		enumerations.remove(source);
    }
    
    // parameter class of the dispatch constructor: the reference, as a public constructor takes it
    static Class cachedParamClass = Object.class;

    static long nextId = 1L;
    
    /*
     * Resolves a class by name, turning a missing class into a
     * NoClassDefFoundError.
     */
    static Class loadClass(String s) {
        try{
            return Class.forName(s);
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /*
     * Decodes an obfuscated string literal.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
