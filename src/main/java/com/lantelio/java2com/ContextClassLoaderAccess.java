/*
 * Reaches two methods of Thread through reflection rather than calling them directly, and looks
 * both up once, when the class loads. If a lookup throws, its Method field stays null and the
 * public methods quietly degrade: the setter does nothing, the getter returns null, and
 * isContextLoaderAvailable reports false. Every call acts on the current thread.
 */
package com.lantelio.java2com;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ContextClassLoaderAccess
{
    static Class threadClass = Thread.class;
    static Class classLoaderClass = ClassLoader.class;
    private static Method getContextMethod;
    private static Method setContextMethod;

    static {
        // getContextMethod is looked up as a public Thread method with no parameters, and
        // setContextMethod as one taking a single ClassLoader. Both Class fields are already set
        // here, because static initializers run in textual order. Any Exception from the lookups
        // is swallowed, which leaves the affected field null.
        try {
            getContextMethod = (threadClass == null
                                ? (threadClass = classForName(decode("")))
                                : threadClass).getMethod(decode(""));
            setContextMethod = (threadClass == null
                                ? (threadClass = classForName(decode("")))
                                : threadClass).
                getMethod(decode(""),
                          new Class[] { classLoaderClass == null
                                        ? (classLoaderClass =
                                           classForName(decode("")))
                                        : classLoaderClass });
        } catch (Exception e) {
        }
    }

    public static void setContextClassLoader(ClassLoader loader)
    {
        // Returns early when the setter lookup failed, so calling this is harmless on a runtime
        // without the method.
        if (setContextMethod == null) {
            return;
        }
        try {
            // IllegalAccessException and InvocationTargetException from invoke are ignored, so a
            // failed set passes silently.
            setContextMethod.invoke(Thread.currentThread(), loader);
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    public static ClassLoader getContextClassLoader()
    {
        if (getContextMethod == null) {
            return null;
        }
        try {
            // The result is cast to ClassLoader. If invoke throws either checked reflection
            // exception, control falls through to return null, the same value returned when the
            // method is unavailable.
            return (ClassLoader)getContextMethod.invoke(Thread.currentThread());
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        return null;
    }

    public static boolean isContextLoaderAvailable()
    {
        // True only when both lookups succeeded, so neither accessor will take its early-return
        // path.
        return getContextMethod != null && setContextMethod != null;
    }

    static Class classForName(String name)
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /* strings are stored XOR-encoded with a repeating five-value key */
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 88;
                break;
            case 1:
                key = 67;
                break;
            case 2:
                key = 65;
                break;
            case 3:
                key = 36;
                break;
            default:
                key = 65;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars);
    }
}
