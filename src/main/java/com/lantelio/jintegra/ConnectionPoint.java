/*
 * Wraps a remote connection-point reference and sends subscribe, unsubscribe and enumerate
 * requests through it under the caller's AuthInfo. Every constructor call first runs init4, which
 * registers a licensed class with PDUManagerImpl and clears its flag once that succeeds. advise
 * sends an Advise request, finds the proxy of the object the server returns and binds the listener
 * to it. unadvise looks the proxy up from the listener, sends UnAdvise and unbinds it.
 * enumConnections wraps the reply's reference in a new EnumConnections.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class ConnectionPoint{
  private StdObjRef objRef;
  /**
   * Loaded on the first init4 that finds it null, then reused.
   */
  static Class licensedClass;
  /**
   * Stays true until a licensing call completes; if that call throws, it stays true and the next
   * constructor tries again.
   */
  private static boolean initialized=true;
static protected synchronized void init4(){if(initialized){try{
PDUManagerImpl.licenseClass(licensedClass==null?(licensedClass=loadClass(decodeString(""))):licensedClass);
  initialized=false;}catch(Exception e){}}}


    /**
     * Package private constructor.
     */
    ConnectionPoint(StdObjRef objRef) throws IOException
    {
       init4();
        this.objRef = objRef;
    }


    /**
     * Frees only the wrapped reference; no listener binding is touched here.
     */
    void release(AuthInfo ai)
    {
        objRef.release(ai);
    }


    /**
     * Subscribes the sink and binds the listener to the proxy of the
     * returned object. Returns the subscription cookie.
     */
    Long advise(Object sink, Object listener, AuthInfo ai) throws IOException
    {
        Advise req = new Advise(sink);
        objRef.sendRequest(req, InterfaceIds.IID_ICONNECTION_POINT, ai);

        Log.log(Log.LEVEL_DEBUG, decodeString("") + req.getCookie()
                + decodeString("") + req.status);

        ObjectProxy serverProxy = null;
        // In native mode the returned reference is a NativeObjRef that carries its own proxy;
        // otherwise the proxy is found in OxidTable by the reference's local object.
        if(Dispatch.isNativeMode())
        {
            serverProxy = ((NativeObjRef)(req.getObjRef())).getProxy();
        } else{
            serverProxy = OxidTable.getProxy(req.getObjRef().getLocalObject());
        }
        // A missing proxy is only logged, so the cookie is still returned while the server-side
        // subscription has no listener bound to it.
        if(null == serverProxy)
        {
            Log.logError(Messages.translate(
                Messages.CANNOT_FIND_OBJECT_PROXY, req.getObjRef()));
            return new Long(req.getCookie());
        }
        serverProxy.setListener(listener);
        return new Long(req.getCookie());
    }


    /**
     * The proxy is looked up before anything is sent, so an unknown listener causes no request;
     * the listener is unbound only after sendRequest returns, so an IOException leaves it bound.
     */
    void unadvise(Long cookie, Object listener, AuthInfo ai)
        throws IOException
    {
        ObjectProxy serverProxy = null;
        if(Dispatch.isNativeMode())
        {
            serverProxy = NativeObjectProxy.proxyFor(listener);
        } else{
            serverProxy = OxidTable.getProxy(listener);
        }
        if(null == serverProxy)
        {
            Log.logError(Messages.translate(
                Messages.ATTEMPT_TO_UNSUBSCRIBE_FROM_UNKNOWN_LISTENER, listener));
            return;
        }
        UnAdvise req = new UnAdvise(cookie);
        objRef.sendRequest(req, InterfaceIds.IID_ICONNECTION_POINT, ai);
        serverProxy.setListener(null);
    }


    /**
     * Each call makes a new round trip and a new EnumConnections that uses the same AuthInfo.
     */
    EnumConnections enumConnections(AuthInfo ai) throws IOException
    {
        ConnectionPointsReply req = new ConnectionPointsReply();
        objRef.sendRequest(req, InterfaceIds.IID_ICONNECTION_POINT, ai);
        return new EnumConnections(req.getObjRef(), ai);
    }
    /**
     * Turns ClassNotFoundException into the unchecked TypeNotPresentException, which init4's catch
     * absorbs.
     */
    static Class loadClass(String name)
   {
       try
       {
           return Class.forName(name);
       }
       catch(ClassNotFoundException ex)
       {
           throw new TypeNotPresentException(name, ex);
       }
   }

   // Decodes an obfuscated string literal.
   private static String decodeString(String s)
   {
       // XOR is its own inverse, so the same routine both encodes and decodes.
       final int KEY[] = 
 { 0x52, 0x34, 0x79, 0x5e, 0x42};
       char R[]=s.toCharArray();
       // Character i is XORed with KEY[i % 5], so the key repeats every five characters and the
       // output has the input's length.
       for(int i=0,length=R.length;i<length;i++) R[i] = (char)(R[i] ^ KEY[i%5]);
       return new String(R);
   }

}
