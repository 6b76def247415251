package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * An object reference (OBJREF/STDOBJREF, MS-DCOM 2.2.18) and the client's handle on one remote interface; in
 * the custom form, the error information that a call's ORPCTHAT carries.
 */
class StdObjRef {
    // the OBJREF signature, "MEOW", and the standard form (MS-DCOM 2.2.18.1)
    static final long OBJREF_SIGNATURE = 0x574f454dL;
    /**
     * The standard form; any form that is not OBJREF_CUSTOM is read as this one.
     */
    static final long OBJREF_STANDARD = 1;
    static final long OBJREF_CUSTOM = 4;
    // the public references a reference hands out with each interface of an exported object
    static final int PUBLIC_REFS = 5;
    // the error of a call on a reference given back: the object has disconnected from its clients
    static final long RPC_E_DISCONNECTED = 0x80010108L;

    Uuid iid;
    long flags;
    int cPublicRefs;
    long oxid;
    long oid;
    Uuid ipid;
    private BindingTable resolverBindings;
    // the client's side: the exporter of the object's OXID that calls go through, once attached
    private RemoteObjectExporter exporter;
    private boolean released;
    // the error that a custom OBJREF carries
    private AutomationException error;

    StdObjRef(long oid, long oxid, BindingTable resolverBindings, Uuid ipid) {
        this.oid = oid;
        this.oxid = oxid;
        this.resolverBindings = resolverBindings;
        this.ipid = ipid;
        // A reference built here hands out PUBLIC_REFS references, which the receiving client
        // later gives back through release.
        this.cPublicRefs = PUBLIC_REFS;
    }

    /**
     * Reads an MInterfacePointer: the count of the OBJREF's bytes, twice, and the OBJREF.
     */
    StdObjRef(boolean unused, PacketReader in) throws IOException {
        this(unused, false, in);
    }

    /**
     * Reads an MInterfacePointer whose OBJREF may be the custom one of error information.
     */
    StdObjRef(boolean unused, boolean custom, PacketReader in) throws IOException {
        // The first of the two counts is skipped; only the second sizes the OBJREF. Above 2^31-1,
        // it turns negative and the allocation throws.
        in.readUnsignedInt(null, null);
        byte[] objRef = new byte[(int) in.readUnsignedInt(null, null)];
        in.readBytes(objRef, null);
        // The OBJREF is parsed from its own bytes, which are already consumed from the stream, so
        // the caller reads on after the whole pointer.
        readObjRef(in.subReader(objRef));
    }

    private StdObjRef() {
    }

    /**
     * The reference of an OBJREF's bytes, as a moniker carries them.
     */
    static StdObjRef read(byte[] objRef) throws IOException {
        StdObjRef ref = new StdObjRef();
        ref.readObjRef(new PacketReader(true, new ByteArrayInputStream(objRef), null));
        return ref;
    }

    private void readObjRef(PacketReader in) throws IOException {
        in.readUnsignedInt(null, null);
        long form = in.readUnsignedInt(null, null);
        iid = in.readUuid(null, null);
        if (form == OBJREF_CUSTOM) {
            // the class, no extension, the size of the data, and the data: the error's code, source and description
            in.align(true);
            in.readUuid(null, null);
            in.readUnsignedInt(null, null);
            in.readUnsignedInt(null, null);
            // Code, source and description, in the order writeErrorCustomObjRef writes them. A
            // custom reference has no OXID, OID or IPID, so only toException is meaningful.
            error = new AutomationException(in.readUnsignedInt(null, null), in.readBstring(null), in.readBstring(null));
            return;
        }
        readStd(in);
        // In the standard form, the resolver's bindings follow the STDOBJREF, as writeObjRef
        // writes them.
        resolverBindings = new BindingTable(in);
    }

    /**
     * Reads a STDOBJREF.
     */
    StdObjRef(PacketReader in) throws IOException {
        readStd(in);
    }

    private void readStd(PacketReader in) throws IOException {
        flags = in.readUnsignedInt(null, null);
        // An unsigned count above 2^31-1 turns negative in the int.
        cPublicRefs = (int) in.readUnsignedInt(null, null);
        oxid = in.readHyper(null, null);
        oid = in.readHyper(null, null);
        ipid = in.readUuid(null, null);
    }

    int getCPublicRefs() {
        return cPublicRefs;
    }

    /**
     * Writes the reference to the interface as an MInterfacePointer.
     */
    void marshal(NDROutputStream out, Uuid iid, boolean unused) throws IOException {
        // The OBJREF is built apart so that its length, written twice before it, is known first.
        NDROutputStream objRef = out.newSubStream(true);
        writeObjRef(objRef, iid, flags, cPublicRefs, oxid, oid, ipid, resolverBindings);
        byte[] b = objRef.getBuffer();
        out.writeUnsignedInt(b.length, null, null);
        out.writeUnsignedInt(b.length, null, null);
        out.writeBytes(b, 0, b.length, null);
    }

    void writeTo(NDROutputStream out) throws IOException {
        writeStd(out, flags, cPublicRefs, oxid, oid, ipid);
    }

    private static void writeStd(NDROutputStream out, long flags, long cPublicRefs, long oxid, long oid, Uuid ipid)
            throws IOException {
        out.writeUnsignedInt(flags, null, null);
        out.writeUnsignedInt(cPublicRefs, null, null);
        out.writeHyper(oxid, null, null);
        out.writeHyper(oid, null, null);
        out.writeUuid(ipid, null);
    }

    private boolean isLocal() {
        // This JVM's OXID is the OxidTable's start time, so a matching OXID marks an object
        // exported here.
        return oxid == OxidTable.getStartMillis();
    }

    StdObjRef forInterface(Uuid iid, AuthInfo authInfo) throws IOException {
        // A local reference is answered from the object table, with no call on the wire.
        return isLocal() ? OxidTable.getById(new Long(oid)).queryInterface(iid) : queryInterface(iid, authInfo);
    }

    /**
     * The Java object the reference stands for, when it was exported by this JVM.
     */
    Object getObject() {
        // Null for a remote reference, and for an OID the table does not hold.
        ObjectEntry entry = isLocal() ? OxidTable.getById(new Long(oid)) : null;
        return entry == null ? null : entry.target;
    }

    Object getLocalObject() {
        return getObject();
    }

    String describe() {
        return ipid + " " + Long.toHexString(oxid) + " " + Long.toHexString(oid) + " " + cPublicRefs;
    }

    BindingTable getBindingTable() {
        return resolverBindings;
    }

    /**
     * Calls on the reference go through the exporter of its OXID, which counts the references it carries
     * until they are released, and pings its object meanwhile.
     */
    void attach(BindingTable resolver, RemoteObjectExporter exporter, Uuid iid) {
        // Bindings read from the OBJREF are kept; the resolver's are only used when there are
        // none.
        if (resolverBindings == null) {
            resolverBindings = resolver;
        }
        this.exporter = exporter;
        this.iid = iid;
        // The exporter counts exactly the references this one carries, which release later sends
        // back in one message.
        if (cPublicRefs > 0) {
            exporter.addRef(ipid, oid, cPublicRefs);
        }
    }

    // on first use, the reference is attached to the exporter of its OXID, found through its object resolver
    private RemoteObjectExporter getExporter(AuthInfo authInfo) throws IOException {
        if (exporter == null) {
            RemoteOxidResolver resolver = RemoteOxidResolver.getOrCreate(resolverBindings, authInfo);
            RemoteObjectExporter oxidExporter = resolver.getExporter(oxid);
            // The first reference to use an exporter sets its authentication; later ones do not
            // replace it.
            if (oxidExporter.authInfo == null) {
                oxidExporter.authInfo = authInfo;
            }
            attach(resolver.getBindings(), oxidExporter, iid);
            // a reference handed out without public references (a moniker's) takes one of its own
            if (cPublicRefs == 0) {
                oxidExporter.sendAddRef(ipid, oid, 1, authInfo);
                cPublicRefs = 1;
            }
        }
        return exporter;
    }

    StdObjRef queryInterface(Uuid iid, AuthInfo authInfo) throws IOException {
        return getExporter(authInfo).queryInterface(ipid, iid, authInfo);
    }

    /**
     * Gives back the references this one carries; it can no longer be used.
     */
    void release(AuthInfo authInfo) {
        if (released) {
            Log.logError(Messages.translate(Messages.ATTEMPT_TO_RELEASE_A_RELEASED_OBJECT, this));
            return;
        }
        // Set before the call, so a release that fails is logged and never retried.
        released = true;
        try {
            // A reference holding no public references sends nothing.
            if (cPublicRefs > 0) {
                getExporter(authInfo).sendRelease(ipid, oid, cPublicRefs, false, authInfo);
            }
        } catch (IOException e) {
            Log.logError(Messages.translate(Messages.FAILED_TO_RELEASE, this, e));
        }
    }

    void sendRequest(Rpc rpc, Uuid iid, AuthInfo authInfo) throws IOException {
        // Calls after release fail locally with RPC_E_DISCONNECTED rather than reaching the
        // server.
        if (released) {
            throw new AutomationException(RPC_E_DISCONNECTED, Messages.ATTEMPT_TO_INVOKE_RPC_ON_A_RELEASED_OBJ);
        }
        getExporter(authInfo).sendRequest(ipid, rpc, iid, authInfo);
    }

    AutomationException toException() {
        return error;
    }

    /**
     * Writes an OBJREF in the standard form: the signature, the form, the interface's id, the STDOBJREF and the
     * bindings of the object resolver.
     */
    static void writeObjRef(NDROutputStream out, Uuid iid, long flags, long cPublicRefs, long oxid, long oid,
            Uuid ipid, BindingTable resolverBindings) throws IOException {
        // Field order must match readObjRef: signature, form, IID, STDOBJREF, bindings.
        out.writeUnsignedInt(OBJREF_SIGNATURE, null, null);
        out.writeUnsignedInt(OBJREF_STANDARD, null, null);
        out.writeUuid(iid, null);
        writeStd(out, flags, cPublicRefs, oxid, oid, ipid);
        resolverBindings.write(out);
    }

    /**
     * Writes the error as an MInterfacePointer whose OBJREF is in the custom form, of the error handler's class,
     * with the error's code, source and description as its data. Padding follows, up to 4 bytes past a multiple
     * of 8, and at least 4 bytes: the fault body that sends it counts the data less 4 bytes, rounded up to 8.
     */
    static void writeErrorCustomObjRef(NDROutputStream out, AutomationException e) throws IOException {
        // The data is written first so that its length is known for the size field that precedes
        // it.
        NDROutputStream data = out.newSubStream(true);
        data.writeUnsignedInt(e.getCode(), null, null);
        data.writeBstring(e.getSource(), null);
        data.writeBstring(e.getDescription(), null);
        byte[] b = data.getBuffer();
        NDROutputStream objRef = out.newSubStream(true);
        objRef.writeUnsignedInt(OBJREF_SIGNATURE, null, null);
        objRef.writeUnsignedInt(OBJREF_CUSTOM, null, null);
        objRef.writeUuid(InterfaceIds.IID_IUNKNOWN, null);
        objRef.writeUuid(InterfaceIds.ERROR_HANDLER_CLSID, null);
        objRef.writeUnsignedInt(0, null, null);
        objRef.writeUnsignedInt(b.length, null, null);
        objRef.writeBytes(b, 0, b.length, null);
        b = objRef.getBuffer();
        out.writeUnsignedInt(b.length, null, null);
        out.writeUnsignedInt(b.length, null, null);
        out.writeBytes(b, 0, b.length, null);
        // With the OBJREF ending at 100, the 4 zero bytes reach 104 and the loop pads to 108.
        // Ending at 96, they reach 100, and no padding follows.
        out.writeUnsignedInt(0, null, null);
        while (out.getPosition() % 8 != 4) {
            out.writeByte(0, null, null);
        }
    }
}
