/*
 * Serves the object-exporter side of remote COM calls: it keeps process-wide tables of exported
 * Java objects and answers interface queries, reference additions and releases that arrive for
 * them. Incoming requests pass through scheduleRequest, which hands them to IncomingRequest with a
 * little-endian NDR reply stream; the three handle methods read the request struct from a
 * PacketReader, look entries up by IPID, and write a reply struct. getObjRef builds object
 * references for outgoing Java objects, creating an export on first use. A repeating task, started
 * by the constructor, expires stale entries and unexports proxies whose idle time has passed. All
 * tables and settings are static, so every instance shares them.
 */
package com.lantelio.jintegra;

import com.dorrotor.license.LicenseException;
import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;
import com.lantelio.spi.Executor;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

class OxidTable {
    /**
     * Entries keyed by a Long object id; registerId and removeId wrap the primitive, so getById
     * must be given a Long.
     */
    private static Hashtable entriesByOid = new Hashtable();
    /**
     * Entries keyed by interface pointer id; every incoming query, add-ref and release finds its
     * target here, and an unknown key gets an error status.
     */
    private static Hashtable entriesByIpid = new Hashtable();
    /**
     * Created once when the class loads, so each process reports one identifier.
     */
    private static Uuid processUuid = new Uuid();
    /**
     * Taken at class load and logged by the constructor alongside the bindings.
     */
    private static long startMillis = System.currentTimeMillis();
    private int pendingCount;
    private static volatile int sequence;
    /**
     * Shared executor that runs the periodic cleanup and supplies the per-thread context for new
     * exports.
     */
    private static Executor executor = Dispatch.getExecutor();
    private static boolean licensed = false;
    /**
     * Installed at most once through setExportChecker; while null, createExport lets every object
     * be exported.
     */
    private static ObjectExportChecker exportChecker = null;
    private static BindingTable bindings;
    /**
     * Maps each exported Java object to its ObjectEntry; its monitor also serialises export
     * lookup-or-create against remote releases.
     */
    static JHashtable exportedObjects = new JHashtable();

    static String describeStats() {
        return new StringBuffer().append(decryptString("")).append(entriesByOid.size()).append(decryptString("")).append(entriesByIpid.size()).toString();
    }

    // Only callers from the expected package may enable the licensed mode.
    protected static synchronized void licenseClass(Class caller) {
        // A class whose name lacks the required prefix gets a LicenseException and leaves the flag
        // unchanged.
        if (!caller.getName().startsWith(decryptString(""))) {
            throw new LicenseException(decryptString(""));
        }
        licensed = true;
    }

    static void printStats(PrintStream printStream) {
        printStream.println(new StringBuffer().append(decryptString("")).append(entriesByOid.size()).toString());
        printStream.println(new StringBuffer().append(decryptString("")).append(entriesByIpid.size()).toString());
    }

    /**
     * The first checker installed stays; any later call throws SecurityException, even when given
     * null.
     */
    static synchronized void setExportChecker(ObjectExportChecker objectExportChecker) throws SecurityException {
        if (exportChecker != null) {
            throw new SecurityException(Messages.OBJECT_EXPORT_CHECKER_ALREADY_INSTALLED);
        }
        exportChecker = objectExportChecker;
    }

    static void logTables() {
        Log.log(Log.LEVEL_DEBUG, new StringBuffer().append(decryptString("")).append(entriesByOid).toString());
        Log.log(Log.LEVEL_DEBUG, new StringBuffer().append(decryptString("")).append(entriesByIpid).toString());
    }

    /**
     * A null reference yields null rather than failing.
     */
    static Object unwrapRef(StdObjRef stdObjRef) {
        return stdObjRef == null ? null : stdObjRef.getObject();
    }

    static long getStartMillis() {
        return startMillis;
    }

    /**
     * Hashtable.put replaces any entry already held for the same IPID, and a null key or value
     * throws NullPointerException.
     */
    static void registerUuid(Uuid uuid, ObjectEntry objectEntry) {
        entriesByIpid.put(uuid, objectEntry);
    }

    static void registerId(long oid, ObjectEntry objectEntry) {
        entriesByOid.put(new Long(oid), objectEntry);
    }

    static void removeUuid(Uuid uuid) {
        entriesByIpid.remove(uuid);
    }

    static void removeId(long oid) {
        entriesByOid.remove(new Long(oid));
    }

    static Uuid getProcessUuid() {
        return processUuid;
    }

    static ObjectEntry getByUuid(Uuid uuid) {
        return (ObjectEntry) entriesByIpid.get(uuid);
    }

    static ObjectEntry getById(Long oid) {
        return (ObjectEntry) entriesByOid.get(oid);
    }

    static BindingTable getBindings() {
        return bindings;
    }

    /**
     * Each construction overwrites the shared bindings and schedules another cleanup task, so the
     * tables are not tied to one instance.
     */
    OxidTable(BindingTable bindingTable) {
        bindings = bindingTable;
        Log.log(Log.LEVEL_INFO, new StringBuffer().append(decryptString("")).append(bindingTable).append(decryptString("")).append(startMillis).toString());
        // at each ping period: objects that are no longer pinged, or whose lease is over, are released
        executor.executeRepeatedly(new Executable() {
            public void execute() {
                expireStale();
                releaseIdleProxies();
            }
        }, InterfaceIds.PING_PERIOD_MILLIS);
    }

    /**
     * The reply stream is created here, set to little-endian, and passed with all request fields
     * to IncomingRequest, which runs the call and writes the answer.
     */
    void scheduleRequest(ServerPduHandler serverPduHandler, PacketReader packetReader, int opnum, long callId, int contextId, Uuid ipid, Uuid causalityId, int authPadLength, CallerCredentials callerCredentials, PrintStream printStream) {
        NDROutputStream output = new NDROutputStream(true, printStream);
        output.setLittleEndian(true);
        IncomingRequest.dispatch(new IncomingRequest(this, serverPduHandler, packetReader, output, opnum, callId, contextId, ipid, causalityId, authPadLength, callerCredentials));
    }

    /**
     * Reads an IPID, a skipped unsigned int, the IID count and another skipped unsigned int, then
     * one IID per count, before writing any output.
     */
    void handleQueryInterface(PacketReader packetReader, NDROutputStream output) throws IOException {
        packetReader.beginStruct(decryptString(""));
        Uuid ipid = packetReader.readUuid(decryptString(""), decryptString(""));
        packetReader.readUnsignedInt(decryptString(""), decryptString(""));
        int count = packetReader.readInt(decryptString(""), decryptString(""));
        packetReader.readUnsignedInt(decryptString(""), decryptString(""));
        // A negative count ends the call with an IOException before any IID is read; zero reads no
        // IIDs.
        checkCount(count);
        ArrayList iidList = new ArrayList();
        for (int index = 0; index < count; index++) {
            iidList.add(packetReader.readUuid(decryptString(""), new StringBuffer().append(decryptString("")).append(index).append("").toString()));
        }
        Uuid[] iids = (Uuid[]) iidList.toArray(new Uuid[iidList.size()]);
        packetReader.endStruct();
        output.beginStruct(decryptString(""));
        output.beginStruct(decryptString(""));
        ObjectEntry objectEntry = getByUuid(ipid);
        if (objectEntry != null) {
            Log.log(Log.LEVEL_INFO, new StringBuffer().append(decryptString("")).append(objectEntry).toString());
            // A fresh referent id marks the result array as present, followed by its element
            // count.
            output.writeInt(output.nextReferentId(), decryptString(""), decryptString(""));
            output.writeUnsignedInt(count, decryptString(""), decryptString(""));
            boolean noneSupported = true;
            boolean allSupported = true;
            // One result is written per requested IID, in request order, so the caller can match
            // answers to its request by position.
            for (int index = 0; index < count; index++) {
                StdObjRef stdObjRef = objectEntry.queryInterface(iids[index]);
                if (stdObjRef == null) {
                    // An unsupported IID still takes a slot: the failure code, 8-byte alignment,
                    // then zero counts, zero hypers and the null UUID as a placeholder.
                    Object[] arguments = {ipid, objectEntry, iids[index]};
                    Log.log(Log.LEVEL_ERROR, Messages.translate(Messages.IREM_UNKNOWN_IID_NOT_SUPPORTED, arguments));
                    output.writeUnsignedInt(2147500034L, decryptString(""), decryptString(""));
                    output.align(8);
                    output.writeUnsignedInt(0L, decryptString(""), decryptString(""));
                    output.writeUnsignedInt(0L, decryptString(""), decryptString(""));
                    output.writeHyper(0L, decryptString(""), decryptString(""));
                    output.writeHyper(0L, decryptString(""), decryptString(""));
                    output.writeUuid(InterfaceIds.NULL_UUID, decryptString(""));
                    allSupported = false;
                } else {
                    Log.log(Log.LEVEL_DEBUG, new StringBuffer().append(decryptString("")).append(stdObjRef.describe()).toString());
                    output.writeUnsignedInt(0L, decryptString(""), decryptString(""));
                    output.align(8);
                    stdObjRef.writeTo(output);
                    noneSupported = false;
                }
            }
            // S_OK if every interface was found, E_NOINTERFACE if none was, S_FALSE otherwise
            long result = 1L;
            // With three IIDs of which two are found, neither flag survives and the result stays
            // 1; with a count of zero the loop never runs, allSupported stays true and the result
            // is 0.
            if (allSupported) {
                result = 0L;
            } else if (noneSupported) {
                result = 2147500034L;
            }
            output.writeUnsignedInt(result, decryptString(""), decryptString(""));
            output.endStruct();
            output.endStruct();
            return;
        }
        // For an unknown IPID a zero is written where the result array pointer would be, then an
        // error code as the call result.
        Log.log(Log.LEVEL_ERROR, Messages.translate(Messages.IREM_UNKNOWN_RECEIVED_ON_UNKNOWN_IPID, decryptString(""), ipid));
        output.writeUnsignedInt(0L, decryptString(""), decryptString(""));
        output.writeUnsignedInt(2147549460L, decryptString(""), decryptString(""));
        output.endStruct();
        output.endStruct();
    }

    private static void checkCount(int count) throws IOException {
        if (count < 0) {
            throw new IOException(new StringBuffer().append("Invalid element count: ").append(count).toString());
        }
    }

    /**
     * Reads a count, a skipped unsigned int, then one struct per entry holding an IPID, a
     * reference count and a further skipped value.
     */
    void handleRemAddRef(PacketReader packetReader, NDROutputStream output) throws IOException {
        packetReader.beginStruct(decryptString(""));
        int count = packetReader.readInt(decryptString(""), decryptString(""));
        packetReader.readUnsignedInt(decryptString(""), decryptString(""));
        checkCount(count);
        ArrayList results = new ArrayList();
        Log.log(Log.LEVEL_INFO, new StringBuffer().append(decryptString("")).append(count).append(decryptString("")).toString());
        for (int index = 0; index < count; index++) {
            packetReader.beginStruct(new StringBuffer().append(decryptString("")).append(index).append("").toString());
            Uuid ipid = packetReader.readUuid(decryptString(""), decryptString(""));
            long refs = packetReader.readUnsignedInt(decryptString(""), decryptString(""));
            packetReader.readUnsignedInt(decryptString(""), decryptString(""));
            // Each entry gets its own status, 0 when the IPID is known and its count is added, 1
            // when it is not; an unknown IPID does not stop the remaining entries.
            ObjectEntry objectEntry = getByUuid(ipid);
            if (objectEntry != null) {
                Log.log(Log.LEVEL_DEBUG, new StringBuffer().append(decryptString("")).append(refs).append(decryptString("")).append(processUuid).append(decryptString("")).append(objectEntry).append("").toString());
                results.add(new Long(0L));
                objectEntry.addRef((int) refs);
            } else {
                Log.log(Log.LEVEL_ERROR, Messages.translate(Messages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID, decryptString(""), ipid));
                results.add(new Long(1L));
            }
            packetReader.endStruct();
        }
        packetReader.endStruct();
        output.beginStruct(decryptString(""));
        // The reply lists one status per entry read, in order, followed by a zero call result.
        output.writeUnsignedInt(results.size(), decryptString(""), decryptString(""));
        for (int index = 0; index < results.size(); index++) {
            output.writeUnsignedInt(((Long) results.get(index)).longValue(), decryptString(""), new StringBuffer().append(decryptString("")).append(index).append("").toString());
        }
        output.writeUnsignedInt(0L, decryptString(""), decryptString(""));
        output.endStruct();
    }

    /**
     * Parses the same shape as handleRemAddRef, releasing instead of adding references for each
     * known IPID.
     */
    void handleRemRelease(PacketReader packetReader, NDROutputStream output) throws IOException {
        packetReader.beginStruct(decryptString(""));
        int count = packetReader.readInt(decryptString(""), decryptString(""));
        packetReader.readUnsignedInt(decryptString(""), decryptString(""));
        checkCount(count);
        ArrayList results = new ArrayList();
        Log.log(Log.LEVEL_INFO, new StringBuffer().append(decryptString("")).append(count).append(decryptString("")).toString());
        for (int index = 0; index < count; index++) {
            packetReader.beginStruct(new StringBuffer().append(decryptString("")).append(index).append("").toString());
            Uuid ipid = packetReader.readUuid(decryptString(""), decryptString(""));
            long refs = packetReader.readUnsignedInt(decryptString(""), decryptString(""));
            packetReader.readUnsignedInt(decryptString(""), decryptString(""));
            ObjectEntry objectEntry = getByUuid(ipid);
            if (objectEntry != null) {
                Log.log(Log.LEVEL_DEBUG, new StringBuffer().append(decryptString("")).append(refs).append(decryptString("")).append(ipid).append(decryptString("")).append(objectEntry).append("").toString());
                results.add(new Long(0L));
                // Taking the exportedObjects lock keeps a release from interleaving with getObjRef
                // looking up or creating the same export.
                synchronized (exportedObjects) {
                    objectEntry.releaseRef((int) refs);
                }
            } else {
                Log.log(Log.LEVEL_ERROR, Messages.translate(Messages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID, decryptString(""), ipid));
                results.add(new Long(1L));
            }
            packetReader.endStruct();
        }
        packetReader.endStruct();
        // RemRelease answers with its HRESULT alone (MS-DCOM 3.1.1.5.6.1.3)
        output.beginStruct(decryptString(""));
        output.writeUnsignedInt(0L, decryptString(""), decryptString(""));
        output.endStruct();
    }

    static void removeExported(Object object) {
        exportedObjects.remove(object);
    }

    /**
     * In native mode the proxy comes from NativeObjectProxy; otherwise the exported-object table
     * is consulted, giving null for an object never exported.
     */
    static ObjectProxy getProxy(Object object) {
        return Dispatch.isNativeMode() ? NativeObjectProxy.proxyFor(object) : (ObjectProxy) exportedObjects.get(object);
    }

    static void putExported(Object object, ObjectEntry objectEntry) {
        exportedObjects.put(object, objectEntry);
    }

    /**
     * Existing remote, Dispatch or standard references are narrowed to the requested interface;
     * only plain Java objects go through the native or export paths.
     */
    static StdObjRef getObjRef(Object object, Uuid uuid, AuthInfo authInfo) throws IOException {
        StdObjRef stdObjRef = null;
        if (object instanceof RemoteObjRef) {
            stdObjRef = ((RemoteObjRef) object).getJintegraDispatch().getObjRef();
        } else if (object instanceof Dispatch) {
            stdObjRef = ((Dispatch) object).getObjRef();
        } else if (object instanceof StdObjRef) {
            stdObjRef = (StdObjRef) object;
        }
        if (stdObjRef != null) {
            return stdObjRef.forInterface(uuid, authInfo);
        }
        // Native mode defaults a missing interface id to IDispatch and returns null when no thunk
        // is produced.
        if (Dispatch.isNativeMode()) {
            if (uuid == null) {
                uuid = InterfaceIds.IID_IDISPATCH;
            }
            long thunk = NativeObjectProxy.thunkFor(object, uuid.toString());
            return thunk == 0L ? null : new NativeObjRef(uuid.toString(), 0, thunk);
        }
        ObjectEntry objectEntry = null;
        // Lookup and creation happen under one lock, so two threads exporting the same object
        // share a single ObjectEntry.
        try {
            synchronized (exportedObjects) {
                Log.log(Log.LEVEL_DEBUG, new StringBuffer().append(decryptString("")).append(object).toString());
                objectEntry = (ObjectEntry) exportedObjects.get(object);
                if (objectEntry == null) {
                    objectEntry = createExport(object);
                } else {
                    objectEntry.addRef(1);
                    Log.log(Log.LEVEL_DEBUG, decryptString(""));
                }
            }
            // A null interface id asks for the dispatch reference instead of a specific interface.
            if (uuid == null) {
                return objectEntry.getDispatchRef();
            }
            return objectEntry.queryInterface(uuid);
        } finally {
            if (objectEntry != null) {
                objectEntry.releaseRef(1L);
            }
        }
    }

    /**
     * Called only from getObjRef while the exportedObjects lock is held, so the put below cannot
     * race another creation of the same object.
     */
    private static ObjectEntry createExport(Object object) throws OffsetIOException {
        // A rejection by the installed checker throws OffsetIOException carrying a status code,
        // and nothing is added to the table.
        if (exportChecker != null && !exportChecker.exportAllowed(object)) {
            Log.log(Log.LEVEL_DEBUG, new StringBuffer().append(decryptString("")).append(object).append(decryptString("")).toString());
            throw new OffsetIOException(2147549467L);
        }
        // The executor's thread context is preferred; when it is null, the current causality id
        // becomes the entry's context.
        Object currentThreadContext = executor.getCurrentThreadContext();
        Object context = currentThreadContext == null ? CausalityIds.current() : currentThreadContext;
        ObjectEntry objectEntry = new ObjectEntry(object, context);
        exportedObjects.put(object, objectEntry);
        return objectEntry;
    }

    /**
     * Runs on each ping period from the constructor's task, before releaseIdleProxies.
     */
    static void expireStale() {
        // One timestamp is taken so every entry in this pass is measured against the same instant.
        long now = System.currentTimeMillis();
        Log.log(Log.LEVEL_DEBUG, decryptString(""));
        Enumeration enumeration = exportedObjects.elements();
        while (enumeration.hasMoreElements()) {
            ObjectEntry objectEntry = (ObjectEntry) enumeration.nextElement();
            // entries living in a Jvm context are skipped
            if (!(objectEntry.getContext() instanceof Jvm)) {
                objectEntry.getRemainingLifetime(now);
            }
        }
        Log.log(Log.LEVEL_DEBUG, decryptString(""));
    }

    /**
     * Treats each element of the exported-object table as an ObjectProxy and locks it while
     * checking its zero-count time.
     */
    static void releaseIdleProxies() {
        long now = System.currentTimeMillis();
        Log.log(Log.LEVEL_DEBUG, decryptString(""));
        Enumeration enumeration = exportedObjects.elements();
        while (enumeration.hasMoreElements()) {
            ObjectProxy objectProxy = (ObjectProxy) enumeration.nextElement();
            synchronized (objectProxy) {
                // The values -1 and 0 mean no pending release; only a time set and already passed
                // triggers the unexport.
                if (objectProxy.countZeroTime != -1L && objectProxy.countZeroTime != 0L && objectProxy.countZeroTime < now) {
                    Log.log(Log.LEVEL_DEBUG, new StringBuffer().append(decryptString("")).append(objectProxy).toString());
                    // The time is reset to -1 before unexporting, so a later pass will not
                    // unexport the same proxy again.
                    objectProxy.countZeroTime = -1L;
                    objectProxy.unexport();
                }
            }
        }
        Log.log(Log.LEVEL_DEBUG, decryptString(""));
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decryptString(String string) {
        // Each character is combined with a key chosen by its position modulo 5; the output has
        // the same length as the input.
        char[] chars = string.toCharArray();
        int length = chars.length;
        for (int index = 0; index < length; index++) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        return new String(chars);
    }
}
