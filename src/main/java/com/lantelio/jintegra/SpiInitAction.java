/*
 * Privileged action that starts Dispatch in a fixed order. It runs Dispatch.prepareInit, gets an
 * Executor from Manager for the service and provider classes, installs it, checks that it is
 * non-null, sets its idle-thread timeout from DebugSettings and then runs Dispatch.completeInit.
 * It always returns null.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executor;
import com.lantelio.spi.Manager;

import java.security.PrivilegedAction;

/**
 * Sets up the SPI executor used by Dispatch.
 */
class SpiInitAction implements PrivilegedAction {

    /**
     * Preassigned, so the loadClass branch in run is taken only if a field is set to null.
     */
    static Class serviceClass = Executor.class;
    static Class providerClass = ExecutorImpl.class;

    public Object run(){
        try{
            // A RuntimeException here is printed and rethrown as a new RuntimeException with only
            // its message, so the original type and stack trace are not passed on.
            Dispatch.prepareInit();
        }catch(RuntimeException e){
            System.out.println(e);
            throw new RuntimeException(e.getMessage());
        }

        Object executor = Manager.get(
            (serviceClass == null? (serviceClass=loadClass(decodeString(""))):serviceClass), 
            (providerClass == null? (providerClass=loadClass(decodeString(""))):providerClass));
		Dispatch.setExecutor((Executor)executor);

        // Checked after setExecutor, so a null result has already been installed when this
        // exception is thrown.
        if(Dispatch.getExecutor() == null)
            throw new RuntimeException(Messages.NO_SPI_THREAD_MANAGER);
        Dispatch.getExecutor().setIdleThreadTimeout(DebugSettings.getIdleThreadTimeout());

        // Runs only after the executor is installed and its timeout set.
        Dispatch.completeInit();

        return null;
    }
    static Class loadClass(String name)
   {
       try
       {
           return Class.forName(name);
       }
       catch(ClassNotFoundException ex)
       {
           // An Error rather than an exception, so catch blocks for Exception do not stop it.
           throw new NoClassDefFoundError(ex.getMessage());
       }
   }

   // Decodes an obfuscated string literal.
   private static String decodeString(String s)
   {
       final int KEY[] = 
 { 0x39, 0x6d, 0x33, 0x79, 0x6e};
       char R[]=s.toCharArray();
       for(int i=0,length=R.length;i<length;i++) R[i] = (char)(R[i] ^ KEY[i%5]);
       return new String(R);
   }

}
