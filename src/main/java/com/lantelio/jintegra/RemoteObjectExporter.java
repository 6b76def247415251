/*
 * Tracks the reference counts a client holds on the interfaces of one remote object exporter,
 * identified by oxid, and sends the remote-unknown calls that add, release and query them. Counts
 * are kept twice, per interface ipid and per object id, in PingEntry tables guarded by the
 * instance monitor. A release is either sent at once or handed to a ReleaseTask, which queues it
 * into batchedRefs. flushBatchedRefs later swaps that table out and sends it as one
 * ComplexPingRequest. Each remote call first runs ensureConnected, and after releaseAll,
 * queryInterface and sendRequest throw.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class RemoteObjectExporter {
    private long oxid;
    private Uuid remUnknownIpid;
    private BindingTable endpoint;
    private RemoteOxidResolver resolver;
    /**
     * Package-visible; handed to the resolver when ensureConnected has to look up the endpoint.
     */
    AuthInfo authInfo;
    /**
     * Set only by releaseAll, and set even when its final remote call fails.
     */
    private boolean released = false;

    /**
     * Read once when the class loads; when true, releaseRef unregisters the exporter from the
     * resolver once both count tables are empty.
     */
    private static boolean trackingEnabled = DebugSettings.isTrackingEnabled();
    private Hashtable refsByUuid = new Hashtable();
    private Hashtable refsByOid = new Hashtable();
    /**
     * Pending releases per ipid; flushBatchedRefs replaces this table rather than clearing it.
     */
    private Hashtable batchedRefs = new Hashtable();
    static boolean executeAsync = Dispatch.isAsyncRelease();

    long getOxid() {
        return oxid;
    }

    int getMajorVersion() {
        return resolver.getMajorVersion();
    }

    int getMinorVersion() {
        return resolver.getMinorVersion();
    }

    /**
     * Both tables are updated inside one synchronized block so their counts change together. A new
     * entry starts at refCount, and an existing one is increased. Example: an ipid holding 2 that
     * gets addRef of 3 ends at 5, while a first addRef of 3 creates an entry of 3. The resulting
     * counts are captured under the lock and logged after it.
     */
    void addRef(Uuid ipid, long oid, int refCount) {
        int flowMode = Dispatch.flowMode;
        Log.log(Log.LEVEL_INFO, decodeString("") + refCount + decodeString("") + ipid + decodeString("") + oid);
        PingEntry newUuidRef = new PingEntry(refCount);
        PingEntry newOidRef = new PingEntry(refCount);
        boolean uuidNew = false;
        boolean oidNew = false;
        String logMsg = "";
        // Hashtable needs an object key; Long compares by value, so equal oids find the same
        // entry.
        Long oidKey = new Long(oid);

        int newUuidCount = 0;
        int newOidCount = 0;

        synchronized(this) {
            PingEntry existingUuidRef = (PingEntry)refsByUuid.get(ipid);
            Log.log(Log.LEVEL_DEBUG, decodeString("") + existingUuidRef);
            if(existingUuidRef == null) {
                uuidNew = true;
            }

            if(uuidNew) {
                refsByUuid.put(ipid, newUuidRef);
                if(flowMode != 0) {
                    existingUuidRef.add(refCount);
                }
            } else {
                existingUuidRef.add(refCount);
            }

            newUuidCount = uuidNew ? refCount : existingUuidRef.count;

            PingEntry existingOidRef = (PingEntry)refsByOid.get(oidKey);
            Log.log(Log.LEVEL_DEBUG, decodeString("") + existingOidRef);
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

        logMsg = decodeString("") + ipid + decodeString("") + newUuidCount;
        Log.log(Log.LEVEL_DEBUG, logMsg + decodeString("") + oid + decodeString("") + newOidCount);
    }

    /**
     * Subtracts refCount from both the ipid entry and the oid entry, removing an entry only when
     * it reaches exactly 0. Example: an entry of 2 released by 3 becomes -1, stays in the table,
     * and is reported as released too many times. All error logging happens after the lock is
     * dropped.
     */
    void releaseRef(Uuid ipid, long oid, int refCount) {
        int flowMode = Dispatch.flowMode;
        Log.log(Log.LEVEL_DEBUG, decodeString("") + refCount + decodeString("") + ipid + decodeString("") + oid);
        String logMsg = "";
        Long oidKey = new Long(oid);
        PingEntry existingUuidRef = null;
        PingEntry existingOidRef = null;
        int uuidRemaining = 0;
        int oidRemaining = 0;

        synchronized(this) {
            existingUuidRef = (PingEntry)refsByUuid.get(ipid);
            if(existingUuidRef != null) {
                existingUuidRef.subtract(refCount);
                uuidRemaining = existingUuidRef.count;
                if(uuidRemaining == 0) {
                    refsByUuid.remove(ipid);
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

            // With tracking on, the exporter unregisters its oxid from the resolver as soon as the
            // last counted reference is gone.
            if(trackingEnabled && refsByUuid.size() == 0 && refsByOid.size() == 0) {
                resolver.removeExporter(oxid);
            }
        }

        if(existingUuidRef == null) {
            Log.logError(Messages.translate(Messages.ATTEMPT_TO_RELEASE_NON_EXISTENT, decodeString(""), ipid));
        }

        if(existingUuidRef != null || flowMode != 0) {
            logMsg = decodeString("") + ipid + decodeString("") + uuidRemaining;
        }
        if(uuidRemaining < 0) {
            Log.logError(Messages.translate(Messages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES, decodeString(""), ipid));
        }

        if(existingOidRef == null) {
            Log.logError(Messages.translate(Messages.ATTEMPT_TO_RELEASE_NON_EXISTENT, decodeString(""), Long.toString(oid)));
        }

        if(existingOidRef != null || flowMode != 0) {
            logMsg = logMsg + decodeString("") + oidKey + decodeString("") + oidRemaining;
        }
        if(oidRemaining < 0) {
            Log.logError(Messages.translate(Messages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES, decodeString(""), Long.toString(oid)));
        }

        Log.log(Log.LEVEL_DEBUG, logMsg);
    }

    /**
     * Sets the static ReleaseTask flag first, so queued tasks that have not run yet return without
     * touching the tables. It then flushes the batch and sends one request covering every ipid
     * count still held. flushBatchedRefs locks the same monitor again, which is allowed because
     * Java monitors are reentrant.
     */
    synchronized void releaseAll() {
        ReleaseTask.setReleased(true);
        flushBatchedRefs();
        if(refsByUuid.size() == 0) {
            return;
        }

        Log.log(Log.LEVEL_DEBUG, decodeString("") + refsByUuid.size() + decodeString(""));
        Rpc releaseRequest = new ComplexPingRequest(refsByUuid);
        releaseRequest.setVersion(getMajorVersion(), getMinorVersion());

        try {
            ensureConnected();
            RpcConnectionHandler connection = RpcConnectionHandler.obtain(endpoint, InterfaceIds.IID_IREM_UNKNOWN, null);
            releaseRequest.call(connection, remUnknownIpid, oxid, InterfaceIds.IID_IREM_UNKNOWN);
        } catch(IOException ex) {
            Log.logError(Messages.translate(Messages.ERROR_RELEASING_ALL_OBJ_REFS, ex));
        }

        // Reached whether or not the request succeeded; from here on, checkNotReleased rejects
        // queries and requests.
        released = true;
    }

    /**
     * Enumerates a clone, so concurrent changes to refsByOid cannot disturb the loop. Only oid
     * keys not already in out are added, using equals on the Long keys.
     */
    void collectOidsInto(Vector out) {
        Hashtable clonedTable = (Hashtable)refsByOid.clone();
        Enumeration keys = clonedTable.keys();

        while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if(!out.contains(key)) {
                out.addElement(key);
            }
        }

    }

    /**
     * Used when the endpoint is already known; resolver stays null with this constructor.
     */
    RemoteObjectExporter(long oxid, Uuid remUnknownIpid, BindingTable endpoint) {
        Log.log(Log.LEVEL_INFO, decodeString("") + oxid + decodeString("") + remUnknownIpid + decodeString("") + endpoint);
        this.oxid = oxid;
        this.remUnknownIpid = remUnknownIpid;
        this.endpoint = endpoint;
    }

    /**
     * Used when only the resolver is known; endpoint stays null until ensureConnected resolves it.
     */
    RemoteObjectExporter(long oxid, RemoteOxidResolver resolver) {
        Log.log(Log.LEVEL_INFO, decodeString("") + oxid + decodeString("") + resolver);
        this.oxid = oxid;
        this.resolver = resolver;
    }

    /**
     * Replaces the ipid and endpoint that every later remote call is sent through.
     */
    void updateEndpoint(Uuid remUnknownIpid, BindingTable endpoint) {
        Log.log(Log.LEVEL_INFO, decodeString("") + oxid + decodeString("") + remUnknownIpid + decodeString("") + endpoint.getName());
        this.remUnknownIpid = remUnknownIpid;
        this.endpoint = endpoint;
    }

    /**
     * The outer check skips locking once an endpoint exists. The inner check, under the lock, lets
     * only one thread ask the resolver when several find the endpoint missing.
     */
    private void ensureConnected() throws IOException {
        if(endpoint == null) {
            Log.log(Log.LEVEL_DEBUG, decodeString("") + this);
            synchronized(this) {
                if(endpoint == null) {
                    resolver.resolveEndpoint(this, authInfo);
                }
            }
        }
    }

    /**
     * The remote call comes first, and the local counts are raised only after it returns. If it
     * throws IOException, the local tables stay unchanged.
     */
    void sendAddRef(Uuid ipid, long oid, int refCount, AuthInfo authInfo) throws IOException {
        Log.log(Log.LEVEL_DEBUG, decodeString("") + ipid);
        Rpc addRefRequest = new RemAddRef(ipid, refCount);
        addRefRequest.setVersion(getMajorVersion(), getMinorVersion());
        ensureConnected();
        RpcConnectionHandler connection = RpcConnectionHandler.obtain(endpoint, InterfaceIds.IID_IREM_UNKNOWN, authInfo);
        addRefRequest.call(connection, remUnknownIpid, oxid, InterfaceIds.IID_IREM_UNKNOWN);
        addRef(ipid, oid, refCount);
    }

    /**
     * Batches by ipid only; the oid is not recorded here. Example: two tasks releasing 1 and 2 on
     * the same ipid leave a single entry of 3 for the next flush.
     */
    void addBatchedRef(Uuid ipid, long oid, int refCount) {
        PingEntry newRef = new PingEntry(refCount);
        // the same lock as the flush's swap, so that no reference goes into a table already flushed
        synchronized(this) {
            PingEntry existingRef = (PingEntry)batchedRefs.get(ipid);
            if(existingRef == null) {
                batchedRefs.put(ipid, newRef);
                if(Dispatch.flowMode != 0) {
                    existingRef.add(refCount);
                }
            } else {
                existingRef.add(refCount);
            }
        }
    }

    /**
     * The table is swapped under the lock and sent outside it, so addBatchedRef is not blocked
     * during the network call. Refs added after the swap go into the new table for the following
     * flush.
     */
    void flushBatchedRefs() {
        Log.log(Log.LEVEL_DEBUG, decodeString(""));
        Hashtable refsToFlush;
        Hashtable newBatch = new Hashtable();
        synchronized(this) {
            refsToFlush = batchedRefs;
            batchedRefs = newBatch;
        }

        if(refsToFlush.size() == 0) {
            Log.log(Log.LEVEL_DEBUG, decodeString(""));
            return;
        }

        Log.log(Log.LEVEL_INFO, "" + this + decodeString("") + refsToFlush.size() + decodeString(""));
        Rpc releaseRequest = new ComplexPingRequest(refsToFlush);
        releaseRequest.setVersion(getMajorVersion(), getMinorVersion());

        try {
            Log.log(Log.LEVEL_DEBUG, this + decodeString(""));
            ensureConnected();
            Log.log(Log.LEVEL_DEBUG, this + decodeString(""));
            RpcConnectionHandler connection = RpcConnectionHandler.obtain(endpoint, InterfaceIds.IID_IREM_UNKNOWN, null);
            Log.log(Log.LEVEL_DEBUG, this + decodeString(""));
            releaseRequest.call(connection, remUnknownIpid, oxid, InterfaceIds.IID_IREM_UNKNOWN);
            Log.log(Log.LEVEL_DEBUG, decodeString(""));
        } catch(IOException ex) {
            // On failure, the swapped-out entries are logged and not put back into batchedRefs.
            Log.logError(Messages.translate(Messages.ERROR_RELEASING_BATCHED_OBJ_REFS, refsToFlush, ex));
        }

    }

    /**
     * In asynchronous mode, a non-synchronous release returns before any local change, and the
     * queued ReleaseTask applies it later. Otherwise the local counts are lowered before the
     * request is built and sent.
     */
    void sendRelease(Uuid ipid, long oid, int refCount, boolean synchronous, AuthInfo authInfo) throws IOException {
        if(executeAsync && !synchronous) {
            Executable releaseTask = new ReleaseTask(this, ipid, oid, refCount);
            Dispatch.getExecutor().executeOnce(releaseTask, null, null);
            return;
        }

        releaseRef(ipid, oid, refCount);
        Rpc releaseRequest = new ComplexPingRequest(ipid, refCount);
        releaseRequest.setVersion(getMajorVersion(), getMinorVersion());

        try {
            ensureConnected();
            RpcConnectionHandler connection = RpcConnectionHandler.obtain(endpoint, InterfaceIds.IID_IREM_UNKNOWN, authInfo);
            releaseRequest.call(connection, remUnknownIpid, oxid, InterfaceIds.IID_IREM_UNKNOWN);
        } catch(IOException ex) {
        }

    }

    /**
     * Fails first if the exporter was released, then rejects a null iid. If the response carries
     * no object reference, the method logs an error and returns null. Otherwise the reference is
     * attached to the resolver's bindings and to this exporter before it is returned.
     */
    StdObjRef queryInterface(Uuid ipid, Uuid iid, AuthInfo authInfo) throws IOException {
        checkNotReleased();
        Log.log(Log.LEVEL_DEBUG, decodeString("") + iid + decodeString("") + ipid);
        if(iid == null) {
            throw new NullPointerException();
        }

        RemQueryInterfaceRequest queryRequest = new RemQueryInterfaceRequest(ipid, iid);
        queryRequest.setVersion(getMajorVersion(), getMinorVersion());
        ensureConnected();
        RpcConnectionHandler connection = RpcConnectionHandler.obtain(endpoint, InterfaceIds.IID_IREM_UNKNOWN, authInfo);
        queryRequest.call(connection, remUnknownIpid, oxid, InterfaceIds.IID_IREM_UNKNOWN);
        if(queryRequest.getObjRef() == null) {
            Log.logError(Messages.translate(Messages.RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID, iid, ipid));
            return null;
        }

        StdObjRef objRef = queryRequest.getObjRef();
        objRef.attach(resolver.getBindings(), this, iid);
        return objRef;
    }

    /**
     * Unlike the other calls, the connection is obtained and bound for the caller's iid rather
     * than the remote-unknown interface, and the call targets the caller's ipid.
     */
    void sendRequest(Uuid ipid, Rpc request, Uuid iid, AuthInfo authInfo) throws IOException {
        checkNotReleased();
        ensureConnected();
        RpcConnectionHandler connection = RpcConnectionHandler.obtain(endpoint, iid, authInfo);
        connection.bind(iid);
        request.setVersion(getMajorVersion(), getMinorVersion());
        request.call(connection, ipid, oxid, iid);
    }

    private void checkNotReleased() {
        if(released) {
            String errorMsg = Messages.translate(Messages.CANNOT_USE_COM_OBJS, decodeString(""));
            Log.logError(errorMsg);
            throw new RuntimeException(errorMsg);
        }
    }

    public String toString() {
        return Messages.translate(Messages.REM_OBJECT_EXPORTER_TO_STRING, Long.toHexString(oxid), endpoint);
    }

    /**
     * XORs each character with a five-entry key picked by index modulo 5, so applying it twice
     * gives back the input.
     */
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
