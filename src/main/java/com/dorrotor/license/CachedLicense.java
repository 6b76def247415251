package com.dorrotor.license;

import com.lantelio.spi.License;

import java.lang.reflect.InvocationTargetException;

/**
 * A wrapper for a license that saves the Java Class object of the check
 * method's parameters to speed checking.
 */
public class CachedLicense
    implements License               
{
    /**
     * @exclude . Don't document Jintegra implementation files.
     * Set the target of the cached license.
     * @param target the object to be checked
     * @param methodName the name of the 'check' methods on the 'target' object.
     */
    protected void setTargetAndMethod(Object target, Object methodName)
    {
        this.target     = target;
        this.methodName = methodName;
    }

    /**
     * @exclude . Don't document Jintegra implementation files.
     * Check the license.
     */
    public boolean check(boolean verbose, StringBuffer sb1, StringBuffer sb2)
    {
        // The check is refused unless the first argument is true.
        if (!verbose)
            throw new LicenseException(xorDecode(""));

        try
        {
            target.getClass().getMethod((String)methodName, new Class[] { stringBufferClass == null ? (stringBufferClass = classForName(xorDecode(""))) : stringBufferClass,
                                                                          stringBufferClass == null ? (stringBufferClass = classForName(xorDecode(""))) : stringBufferClass} )
                                       .invoke(target, new Object[] {sb1, sb2});
            return true;                                                  
        }
        catch(Throwable e)
        {
            JintegraHelpers.logError(e);
            
            // Rethrow license failures as a new LicenseException, anything else as a generic one.
            if (e instanceof LicenseException)
            {
                throw new LicenseException(e.getMessage());
            }
            else
            if (e instanceof InvocationTargetException)
            {
                InvocationTargetException ite = (InvocationTargetException)e;
                JintegraHelpers.logError(ite.getTargetException());
                if (ite.getTargetException() instanceof LicenseException)
                {
                    throw new LicenseException(ite.getTargetException().getMessage());
                }
            }
            throw new LicenseException(xorDecode(""));
        }
    }
            
    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    private static String xorDecode(String s)
    {
        char[] c = s.toCharArray();
        int i = c.length;
        
        for(int j = 0; j < i; j++)
        {
            int key;
            switch(j % 5)
            {
                case 0: key = 81; break;
                case 1: key = 110; break;
                case 2: key = 102; break;
                case 3: key = 36; break;
                default: key = 3; break;
            }
            c[j] = (char)(c[j] ^ key);
        }
        
        return new String(c);
    }
    
    // instance variables
    protected Object target     = null; // instance of class we're checking
    protected Object methodName = null; // name of check method we're calling
    
    // static variables
    static Class stringBufferClass = null;
}
