package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class RemoteObjectExporter {
    private long oxid;
    private Uuid classId;
    private BindingTable connection;
    private RemoteOxidResolver transport;
    AuthInfo authInfo;
    private boolean released = false;

    private static boolean trackingEnabled = DebugSettings.isTrackingEnabled();
    private Hashtable refsByUuid = new Hashtable();
    private Hashtable refsByOid = new Hashtable();
    private Hashtable batchedRefs = new Hashtable();
    static boolean executeAsync = Dispatch.isAsyncRelease();

    long getOxid() {
        return oxid;
    }

    int getTransportFirst() {
        return transport.getMajorVersion();
    }

    int getTransportSecond() {
        return transport.getMinorVersion();
    }

    void addRef(Uuid objectId, long refId, int refCount) {
        int flowMode = Dispatch.flowMode;
        Log.log(2, decodeString("") + refCount + decodeString("") + objectId + decodeString("") + refId);
        PingEntry newUuidRef = new PingEntry(refCount);
        PingEntry newOidRef = new PingEntry(refCount);
        boolean uuidNew = false;
        boolean oidNew = false;
        String logMsg = "";
        Long oidKey = new Long(refId);

        int newUuidCount = 0;
        int newOidCount = 0;

        synchronized(this) {
            PingEntry existingUuidRef = (PingEntry)refsByUuid.get(objectId);
            Log.log(3, decodeString("") + existingUuidRef);
            if(existingUuidRef == null) {
                uuidNew = true;
            }

            if(uuidNew) {
                refsByUuid.put(objectId, newUuidRef);
                if(flowMode != 0) {
                    existingUuidRef.add(refCount);
                }
            } else {
                existingUuidRef.add(refCount);
            }

            newUuidCount = uuidNew ? refCount : existingUuidRef.count;

            PingEntry existingOidRef = (PingEntry)refsByOid.get(oidKey);
            Log.log(3, decodeString("") + existingOidRef);
            if(existingOidRef == null) {
                oidNew = true;
            }

            if(oidNew) {
                refsByOid.put(oidKey, newOidRef);
                if(flowMode != 0) {
                    existingOidRef.add(refCount);
                }
            } else {
                existingOidRef.add(refCount);
            }

            newOidCount = oidNew ? refCount : existingOidRef.count;
        }

        logMsg = decodeString("") + objectId + decodeString("") + newUuidCount;
        Log.log(3, logMsg + decodeString("") + refId + decodeString("") + newOidCount);
    }

    void releaseRef(Uuid objectId, long refId, int refCount) {
        int flowMode = Dispatch.flowMode;
        Log.log(3, decodeString("") + refCount + decodeString("") + objectId + decodeString("") + refId);
        String logMsg = "";
        Long oidKey = new Long(refId);
        PingEntry existingUuidRef = null;
        PingEntry existingOidRef = null;
        int uuidRemaining = 0;
        int oidRemaining = 0;

        synchronized(this) {
            existingUuidRef = (PingEntry)refsByUuid.get(objectId);
            if(existingUuidRef != null) {
                existingUuidRef.subtract(refCount);
                uuidRemaining = existingUuidRef.count;
                if(uuidRemaining == 0) {
                    refsByUuid.remove(objectId);
                }
            }

            existingOidRef = (PingEntry)refsByOid.get(oidKey);
            if(existingOidRef != null) {
                existingOidRef.subtract(refCount);
                oidRemaining = existingOidRef.count;
                if(oidRemaining == 0) {
                    refsByOid.remove(oidKey);
                }
            }

            if(trackingEnabled && refsByUuid.size() == 0 && refsByOid.size() == 0) {
                transport.removePingEntry(oxid);
            }
        }

        if(existingUuidRef == null) {
            String warnMsg = Messages.translate(Messages.ATTEMPT_TO_RELEASE_NON_EXISTENT, decodeString(""), objectId);
            Log.logInfo(warnMsg);
        }

        if(existingUuidRef != null || flowMode != 0) {
            logMsg = decodeString("") + objectId + decodeString("") + uuidRemaining;
        }
        if(uuidRemaining < 0) {
            String warnObj = Messages.translate(Messages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES, decodeString(""), objectId);
            Log.logInfo(warnObj);
        }

        if(existingOidRef == null) {
            String warnOid = Messages.translate(Messages.ATTEMPT_TO_RELEASE_NON_EXISTENT, decodeString(""), Long.toString(refId));
            Log.logInfo(warnOid);
        }

        if(existingOidRef != null || flowMode != 0) {
            logMsg = logMsg + decodeString("") + oidKey + decodeString("") + oidRemaining;
        }
        if(oidRemaining < 0) {
            String warnTooMany = Messages.translate(Messages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES, decodeString(""), Long.toString(refId));
            Log.logInfo(warnTooMany);
        }

        Log.log(3, logMsg);
    }

    synchronized void releaseAll() {
        ReleaseTask.setReleased(true);
        flushBatchedRefs();
        if(refsByUuid.size() == 0) {
            return;
        }

        Log.log(3, decodeString("") + refsByUuid.size() + decodeString(""));
        Rpc pingRequest = new RemRelease(refsByUuid);
        pingRequest.setVersion(getTransportFirst(), getTransportSecond());

        try {
            ensureConnected();
            ConnectionHandler2 connection = ConnectionHandler2.obtain(this.connection, InterfaceIds.IID_IREM_UNKNOWN, null);
            pingRequest.call(connection, classId, oxid, InterfaceIds.IID_IREM_UNKNOWN);
        } catch(IOException ex) {
            String errorMsg = Messages.translate(Messages.ERROR_RELEASING_ALL_OBJ_REFS, ex);
            Log.logInfo(errorMsg);
        }

        released = true;
    }

    void collectOidsInto(Vector out) {
        Hashtable clonedTable = (Hashtable)((Hashtable)refsByOid).clone();
        Enumeration keys = clonedTable.keys();

        while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if(!out.contains(key)) {
                out.addElement(key);
            }
        }

    }

    RemoteObjectExporter(long oxid, Uuid classId, BindingTable connection) {
        Log.log(2, decodeString("") + oxid + decodeString("") + classId + decodeString("") + connection);
        this.oxid = oxid;
        this.classId = classId;
        this.connection = connection;
    }

    RemoteObjectExporter(long oxid, RemoteOxidResolver transport) {
        Log.log(2, decodeString("") + oxid + decodeString("") + transport);
        this.oxid = oxid;
        this.transport = transport;
    }

    void updateEndpoint(Uuid classId, BindingTable connection) {
        Log.log(2, decodeString("") + oxid + decodeString("") + classId + decodeString("") + connection.getName());
        this.classId = classId;
        this.connection = connection;
    }

    private void ensureConnected() throws IOException {
        if(connection == null) {
            Log.log(3, decodeString("") + this);
            synchronized(this) {
                if(connection == null) {
                    transport.pingRemote(this, authInfo);
                }
            }
        }
    }

    void sendAddRef(Uuid objectId, long refId, int refCount, AuthInfo authInfo) throws IOException {
        Log.log(3, decodeString("") + objectId);
        Rpc addRefRequest = new RemAddRef(objectId, refCount);
        addRefRequest.setVersion(getTransportFirst(), getTransportSecond());
        ensureConnected();
        ConnectionHandler2 connection = ConnectionHandler2.obtain(this.connection, InterfaceIds.IID_IREM_UNKNOWN, authInfo);
        addRefRequest.call(connection, classId, oxid, InterfaceIds.IID_IREM_UNKNOWN);
        addRef(objectId, refId, refCount);
    }

    void addBatchedRef(Uuid objectId, long refId, int refCount) {
        PingEntry newRef = new PingEntry(refCount);
        // the same lock as the flush's swap, so that no reference goes into a table already flushed
        synchronized(this) {
            PingEntry existingRef = (PingEntry)batchedRefs.get(objectId);
            if(existingRef == null) {
                batchedRefs.put(objectId, newRef);
                if(Dispatch.flowMode != 0) {
                    existingRef.add(refCount);
                }
            } else {
                existingRef.add(refCount);
            }
        }
    }

    void flushBatchedRefs() {
        Log.log(3, decodeString(""));
        Hashtable refsToFlush;
        Hashtable newBatch = new Hashtable();
        synchronized(this) {
            refsToFlush = batchedRefs;
            batchedRefs = newBatch;
        }

        if(refsToFlush.size() == 0) {
            Log.log(3, decodeString(""));
            return;
        }

        Log.log(2, "" + this + decodeString("") + refsToFlush.size() + decodeString(""));
        Rpc pingRequest = new RemRelease(refsToFlush);
        pingRequest.setVersion(getTransportFirst(), getTransportSecond());

        try {
            Log.log(3, this + decodeString(""));
            ensureConnected();
            Log.log(3, this + decodeString(""));
            ConnectionHandler2 connection = ConnectionHandler2.obtain(this.connection, InterfaceIds.IID_IREM_UNKNOWN, null);
            Log.log(3, this + decodeString(""));
            pingRequest.call(connection, classId, oxid, InterfaceIds.IID_IREM_UNKNOWN);
            Log.log(3, decodeString(""));
        } catch(IOException ex) {
            String warnMsg = Messages.translate(Messages.ERROR_RELEASING_BATCHED_OBJ_REFS, refsToFlush, ex);
            Log.logInfo(warnMsg);
        }

    }

    void sendRelease(Uuid objectId, long refId, int refCount, boolean synchronous, AuthInfo authInfo) throws IOException {
        if(executeAsync && !synchronous) {
            Executable releaseTask = new ReleaseTask(this, objectId, refId, refCount);
            Dispatch.getExecutor().executeOnce(releaseTask, null, null);
            return;
        }

        releaseRef(objectId, refId, refCount);
        Rpc pingRequest = new RemRelease(objectId, refCount);
        pingRequest.setVersion(getTransportFirst(), getTransportSecond());

        try {
            ensureConnected();
            ConnectionHandler2 connection = ConnectionHandler2.obtain(this.connection, InterfaceIds.IID_IREM_UNKNOWN, authInfo);
            pingRequest.call(connection, classId, oxid, InterfaceIds.IID_IREM_UNKNOWN);
        } catch(IOException ex) {
        }

    }

    StdObjRef queryInterface(Uuid ipid, Uuid iid, AuthInfo authInfo) throws IOException {
        checkNotReleased();
        Log.log(3, decodeString("") + iid + decodeString("") + ipid);
        if(iid == null) {
            throw new NullPointerException();
        }

        RemQueryInterfaceRequest queryRequest = new RemQueryInterfaceRequest(ipid, iid);
        queryRequest.setVersion(getTransportFirst(), getTransportSecond());
        ensureConnected();
        ConnectionHandler2 connection = ConnectionHandler2.obtain(this.connection, InterfaceIds.IID_IREM_UNKNOWN, authInfo);
        queryRequest.call(connection, classId, oxid, InterfaceIds.IID_IREM_UNKNOWN);
        if(queryRequest.getObjRef() == null) {
            String warnMsg = Messages.translate(Messages.RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID, iid, ipid);
            Log.logInfo(warnMsg);
            return null;
        }

        StdObjRef objRef = queryRequest.getObjRef();
        objRef.attach(transport.getOxid(), this, iid);
        return objRef;
    }

    void sendRequest(Uuid objectId, Rpc request, Uuid iid, AuthInfo authInfo) throws IOException {
        checkNotReleased();
        ensureConnected();
        ConnectionHandler2 connection = ConnectionHandler2.obtain(this.connection, iid, authInfo);
        connection.selectInterface(iid);
        request.setVersion(getTransportFirst(), getTransportSecond());
        request.call(connection, objectId, oxid, iid);
    }

    private void checkNotReleased() {
        if(released) {
            String errorMsg = Messages.translate(Messages.CANNOT_USE_COM_OBJS, decodeString(""));
            Log.logInfo(errorMsg);
            throw new RuntimeException(errorMsg);
        }
    }

    public String toString() {
        String oxidHex = Long.toHexString(oxid);
        return Messages.translate(Messages.REM_OBJECT_EXPORTER_TO_STRING, oxidHex, connection);
    }

    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        char[] keys = new char[]{41, 73, 12, 27, 79};
        int length = chars.length;

        for(int i = 0; i < length; ++i) {
            int keyIndex = i % keys.length;
            int currentKey = keys[keyIndex];
            int charValue = chars[i];
            chars[i] = (char)(charValue ^ currentKey);
        }

        return new String(chars);
    }

}
