package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Proxy for the _Collection interface. It also wraps the enumeration of
 * collection-like Java objects in a Variant.
 */
public class _CollectionProxy extends Dispatch {
    private final static String[] handlerClassNames = {decode(""),
                decode("")};

    /*
     * Class caches for Class resolution dynamically at runtime
     * (set before their first use below: the interface's calls go to a Collectionable, its parameters are VARIANTs)
     */
    static Class targetClassCache = Collectionable.class;
    static Class interfaceClassCache = Collectionable.class;
    static Class memberClassCache = Object.class;

    public static final Class targetClass = _CollectionProxy.targetClassCache == null
            ? (_CollectionProxy.targetClassCache = loadClass(decode("")))
            : _CollectionProxy.targetClassCache;

    /**
     * Returns the first handler that can handle the given object, or null if none can.
     */
    static Collectionable findCollectionable(Object obj) {
        int index = 0;
        // the bound is checked before each attempt unless the flow flag is set
        boolean skipBoundCheck = Dispatch.flowFlag != 0;
        while (true) {
            if (!(skipBoundCheck)) {
                if (index >= handlerClassNames.length) return null;
            }
            try {
                Collectionable handler = (Collectionable)
                        Class.forName(handlerClassNames[index]).newInstance();
                if (handler.canHandle(obj)) {
                    return handler;
                }
            } catch (Throwable throwable) {
            }
            ++index;
            skipBoundCheck = false;
        }
    }
    
    /**
     * Wraps the enumeration of the given object in a Variant, or returns null
     * if no handler accepts the object.
     */
    static Variant createEnumVariant(Object obj) throws IOException {
        Collectionable collectionable = findCollectionable( obj );
        if( collectionable != null ) {
            Enumeration enumeration = collectionable._NewEnum();
            Log.log(Log.LEVEL_DEBUG,decode("")+obj+decode("")+enumeration);
            return new Variant( decode(""), Variant.VT_DISPATCH, new EnumerationWrapper(enumeration ));
        }
        return null;
    }

    /**
     * Returns the version of Jintegra used to generate this class.
     *
     * @return The configured version string.
     */
    protected String getJintegraVersion() {
        return VersionInfo.CONFIG_VERSION;
    }

    /**
     * Resolves a class by name, turning a missing class into a
     * <code>NoClassDefFoundError</code>.
     */
    static Class loadClass(String s) {
        try{
            return Class.forName(s);
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Describes the members of this interface.
     */
    static InterfaceDesc interfaceDesc = new InterfaceDesc(
        new Uuid(decode("")), _CollectionProxy.interfaceClassCache==null?(_CollectionProxy.interfaceClassCache=loadClass(decode(""))):_CollectionProxy.interfaceClassCache,
        null, 7,
        new MemberDesc[] {
            new MemberDesc(decode(""), new Class[] { _CollectionProxy.memberClassCache==null?(_CollectionProxy.memberClassCache=loadClass(decode(""))):_CollectionProxy.memberClassCache },
                new Param[] {
                    new Param(decode(""), Variant.VT_BYREF | Variant.VT_VARIANT, Param.IN, 8, null, null),
                    new Param(decode(""), Variant.VT_VARIANT, Param.OUT | Param.RETVAL, 8, null, null)
                }),
        new MemberDesc(decode(""), new Class[] {
                    _CollectionProxy.memberClassCache==null?(_CollectionProxy.memberClassCache=loadClass(decode(""))):_CollectionProxy.memberClassCache,
                    _CollectionProxy.memberClassCache==null?(_CollectionProxy.memberClassCache=loadClass(decode(""))):_CollectionProxy.memberClassCache,
                    _CollectionProxy.memberClassCache==null?(_CollectionProxy.memberClassCache=loadClass(decode(""))):_CollectionProxy.memberClassCache,
                    _CollectionProxy.memberClassCache==null?(_CollectionProxy.memberClassCache=loadClass(decode(""))):_CollectionProxy.memberClassCache },
                new Param[] {
                    new Param(decode(""), Variant.VT_BYREF | Variant.VT_VARIANT, Param.IN, 8, null, null),
                    new Param(decode(""), Variant.VT_BYREF | Variant.VT_VARIANT, 10, 8, null, null),
                    new Param(decode(""), Variant.VT_BYREF | Variant.VT_VARIANT, 10, 8, null, null),
                    new Param(decode(""), Variant.VT_BYREF | Variant.VT_VARIANT, 10, 8, null, null),
                    new Param("", 24, 8, -842150451, null, null)
                }),
        new MemberDesc(decode(""), new Class[0],
            new Param[] {
                new Param(decode(""), Variant.VT_I4, Param.OUT | Param.RETVAL, 8, null, null)
            }),
        new MemberDesc(decode(""), new Class[] { _CollectionProxy.memberClassCache==null?(_CollectionProxy.memberClassCache=loadClass(decode(""))):_CollectionProxy.memberClassCache },
                new Param[] {
                    new Param(decode(""), Variant.VT_BYREF | Variant.VT_VARIANT, Param.IN, 8, null, null),
                    new Param("", 24, 8, -842150451, null, null)
                }),
        new MemberDesc(decode(""), new Class[0],
            new Param[] {
                new Param(decode(""), Variant.VT_UNKNOWN, Param.OUT | Param.RETVAL, 8, null, null)
            })
    });
    static { InterfaceDesc.descriptors.put(interfaceDesc.iid,interfaceDesc); InterfaceDesc.register(interfaceDesc.iid); }

    /**
     * Decodes an obfuscated string literal.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 36;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
