/*
 * Gets the connection-point container interface of a remote object and keeps one ConnectionPoint
 * per interface id. The constructor queries the interface and fails with ClassCastException when
 * the object does not provide it. findConnectionPoint answers from the cache or asks the server
 * once and stores the result. release frees the container reference and then every cached point,
 * and nulls both fields, so the object cannot be used afterwards.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

class ConnectionPointContainer {
    private StdObjRef objRef;
    /**
     * Keyed by Uuid, so lookups rely on Uuid's equals and hashCode.
     */
    private Hashtable connectionPoints = new Hashtable();


    /**
     * Only drops references and clears the table; no remote release request is sent from here.
     */
    protected void finalize() throws Throwable
    {
        Log.log(Log.LEVEL_DEBUG, decodeString(""));
        super.finalize();
        objRef = null;
        if(null != connectionPoints){
            connectionPoints.clear();
            connectionPoints = null;
        }
    }
    /**
     * Must be called at most once, because it nulls objRef and connectionPoints and a second call
     * dereferences them.
     */
    public void release(AuthInfo ai){
        objRef.release(ai);
        objRef = null;
        Enumeration e = connectionPoints.elements();
        while(e.hasMoreElements())
        {
            ConnectionPoint cp = (ConnectionPoint)e.nextElement();
            cp.release(ai);
        }
        connectionPoints.clear();
        connectionPoints = null;
    }



    /**
     * Package private constructor
     */
    ConnectionPointContainer(StdObjRef objRef, AuthInfo ai) throws IOException
    {
        this.objRef = objRef.queryInterface(
            InterfaceIds.IID_ICONNECTION_POINT_CONTAINER, ai);
        if(null == this.objRef)
        {
            throw new ClassCastException(
             Messages.REMOTE_COM_OBJECT_NOT_SUPPORT_ICONNECTION_POINT_CONTAINER);
        }
    }


	/**
     * Obtain an IConnectionPoint object.
	 * Locate the connection point for the specified interface.
	 * @param  iid  the interface
     * @exception IOException Remote protocol error
     */
    ConnectionPoint findConnectionPoint(Uuid iid, AuthInfo ai) throws IOException{
        // A cache hit skips the server round trip, so repeated requests for one iid share one
        // ConnectionPoint.
        ConnectionPoint cp = 
            (ConnectionPoint)connectionPoints.get(iid);
        if(null != cp)
        {
            return cp;
        }
        
        FindConnectionPoint req = 
            new FindConnectionPoint(iid);
        objRef.sendRequest(req, 
            InterfaceIds.IID_ICONNECTION_POINT_CONTAINER, ai);
        StdObjRef newRef = req.getConnectionPoint();
        // The constructor runs ConnectionPoint.init4 before storing the reference.
        cp = new ConnectionPoint(newRef);
        connectionPoints.put(iid, cp);
        return cp;
    }


   // Decodes an obfuscated string literal.
   private static String decodeString(String s)
   {
       final int KEY[] = 
 { 0x0D, 0x59, 0x50, 0x32, 0x27};
       char R[]=s.toCharArray();
       // Character i is XORed with KEY[i % 5], which restores the text when applied to already
       // XORed input.
       for(int i=0,length=R.length;i<length;i++) R[i] = (char)(R[i] ^ KEY[i%5]);
       return new String(R);
   }

}
