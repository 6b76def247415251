package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Resolves OXIDs through a remote OXID resolver and keeps the objects exported
 * by that resolver's machine alive by pinging them.
 */

final class RemoteOxidResolver
		implements
			Executable {

    static int defaultMinorVersion = 4;

    static boolean schedulingEnabled = Dispatch.isSchedulingEnabled();

    private BindingTable resolverBindings;

    /**
     * All resolvers, keyed by their binding table
     */

    private static Hashtable resolvers = new Hashtable();

    private Object lock = new Object();

    /**
     * The exporters of this resolver's OXIDs, keyed by OXID
     */

    private Hashtable exporters = new Hashtable();

    int majorVersion = 5;

    int minorVersion = 4;

    private static boolean shuttingDown = false;

    private static final int executeIntervalMs = 10000;

    long lastCleanupTime = 0;

    private static final long cleanupIntervalMs = 2 * 60 * 1000;

    /**
     * The ping set id given by the remote resolver, 0 while there is none
     */

    private long pingId = 0;

    /**
     * The OIDs currently in the remote ping set
     */

    private Vector pinnedObjects;

    private int pingSequence;

    /**
     * Returns the binding table defining the end point to which this instance
     * connects
     * 
     * @return BindingTable the binding table
     */

    BindingTable getBindings() {
        return resolverBindings;
    }

    /**
     * Returns a textual representation of this object.
     * 
     * @return String a textual representation of this object.
     */

    public String toString() {
        return Messages.translate(Messages.REM_OXID_RESOLVER_TO_STRING, resolverBindings);
    }

    /**
     * Constructs a new RemoteOxidResolver for the specified binding table.
     * 
     * @param bindings The resolver's bindings
     */

    private RemoteOxidResolver(BindingTable bindings) {
        super();

        Log.log(Log.LEVEL_DEBUG, unscramble("") + bindings);

        resolverBindings = bindings;

        minorVersion = defaultMinorVersion;
    }

    /**
     * Dumps statistics for all remote resolvers to PrintStream.
     * 
     * @param ps PrintStream destination for statistics
     */

    static void dumpStatistics(PrintStream ps) {
        int resolverCount = 0;
        ps.println(unscramble("") + resolvers.size());
        for (Enumeration e = resolvers.elements(); e.hasMoreElements();) {
            RemoteOxidResolver roxr = (RemoteOxidResolver) e.nextElement();
            ps.println(unscramble("") + resolverCount++
                    + unscramble("") + roxr.exporters.size());
        }
    }

    /**
     * Returns the remote oxid resolver for the given binding.
     * 
     * @param binding the binding
     * @return RemoteOxidResolver the resolver
     */

    static synchronized RemoteOxidResolver getOrCreate(BindingTable binding,
            AuthInfo authInfo) throws IOException {
        RemoteOxidResolver roxr = (RemoteOxidResolver) resolvers.get(binding);
        if (roxr == null) {
            roxr = new RemoteOxidResolver(binding);
            if (schedulingEnabled)
                Dispatch.getExecutor().executeRepeatedly(roxr, executeIntervalMs);
            resolvers.put(binding, roxr);
        }
        return roxr;
    }

    /**
     * Returns the remote oxid resolver for the given host name.
     * 
     * @param host the host name
     * @return RemoteOxidResolver the resolver
     */

    static synchronized RemoteOxidResolver getOrCreateByHost(String host)
            throws IOException {
        if (host.indexOf("") == -1) {
            try {
                host = InetAddress.getByName(host).getHostAddress();
            } catch (Throwable t) {
            }
            host += unscramble("");
        }
        BindingTable binding = new BindingTable();
        binding.addBinding(BindingTable.TYPE_STRING, host);
        RemoteOxidResolver roxr = (RemoteOxidResolver) resolvers.get(binding);
        if (roxr == null) {
            roxr = new RemoteOxidResolver(binding);
            if (schedulingEnabled)
                Dispatch.getExecutor().executeRepeatedly(roxr, executeIntervalMs);
            resolvers.put(binding, roxr);
        }
        return roxr;
    }

    /**
     * Returns the RPOT entry for the given OXID, creating it if necessary.
     * 
     * @param oxid the oxid
     * @return RemoteObjectExporter the exporter
     */

    synchronized RemoteObjectExporter getExporter(long oxid)
            throws IOException {
        RemoteObjectExporter roe = (RemoteObjectExporter) exporters.get(new Long(
                oxid));
        if (roe != null)
            return roe;

        roe = new RemoteObjectExporter(oxid, this);
        exporters.put(new Long(oxid), roe);
        return roe;
    }

    /**
     * Removes a RemoteObjectExporter from this ROXR.
     * 
     * @param oxid Long oxid
     */

    synchronized void removeExporter(long oxid) {
        RemoteObjectExporter roe = (RemoteObjectExporter) exporters.get(new Long(
                oxid));

        exporters.remove(new Long(oxid));

        Log.logError(unscramble("") + roe);
    }

    /**
     * Resolves the OXID of the given entry again and updates its endpoint.
     * 
     * @param roe RemoteObjectExporter entry to resolve
     */

    void resolveEndpoint(RemoteObjectExporter roe, AuthInfo authInfo)
            throws IOException {
        ResolveOxid2Request resolveOxid2Request = new ResolveOxid2Request(
                roe.getOxid());
        resolveOxid2Request.call(RpcConnectionHandler.obtain(resolverBindings,
                InterfaceIds.IID_IOXID_RESOLVER, authInfo), null, 0,
                InterfaceIds.IID_IOXID_RESOLVER);

        roe.updateEndpoint(resolveOxid2Request.getIpid(),
                resolveOxid2Request.getBindings());
    }

    /**
     * Adds a RemoteObjectExporter to this ROXR's RPOT.
     * 
     * @param oxidToAdd Long oxid
     * @param ipid Uuid to add
     * @param bindings BindingTable endpoint
     */

    synchronized RemoteObjectExporter addExporter(long oxidToAdd, Uuid ipid,
            BindingTable bindings) {
        RemoteObjectExporter roe = (RemoteObjectExporter) exporters.get(new Long(
                oxidToAdd));
        if (roe != null)
            return roe;

        roe = new RemoteObjectExporter(oxidToAdd, ipid, bindings);
        exporters.put(new Long(oxidToAdd), roe);
        return roe;
    }

    /**
     * Returns the major version for this remote resolver (see the COM
     * specification).
     * 
     * @return int the major version
     */

    int getMajorVersion() {
        return majorVersion;
    }

    /**
     * Returns the minor version for this remote resolver (see the COM
     * specification).
     * 
     * @return int the minor version
     */

    int getMinorVersion() {
        return minorVersion;
    }

    /**
     * Creates an object of a class on the resolver's machine
     * (IRemoteActivation::RemoteActivation) and returns a StdObjRef to its
     * interface. The object returned contains enough information about the
     * remote object to allow us to connect back to it without going back to
     * the resolver
     * 
     * @param clsid Uuid class id
     * @param interfaceId Uuid iid
     * @return StdObjRef the object reference
     */

    StdObjRef activate(Uuid clsid, Uuid interfaceId, AuthInfo authInfo)
            throws IOException,
                com.lantelio.jintegra.AutomationException {
        RpcConnectionHandler connHandler = RpcConnectionHandler.obtain(resolverBindings,
                InterfaceIds.IID_IOXID_RESOLVER, authInfo);
        Log.log(Log.LEVEL_INFO, unscramble("") + resolverBindings + unscramble("") + clsid
                + "" + interfaceId);
        ResolveOxidRequest resolveOxidRequest = new ResolveOxidRequest(clsid,
                interfaceId);
        resolveOxidRequest.setVersion(majorVersion, 1);
        resolveOxidRequest.call(connHandler, null, 0,
                InterfaceIds.IID_IREMOTE_ACTIVATION);

        // Lower the minor version to the one the remote side supports
        if (resolveOxidRequest.versionMinor < minorVersion) {
            minorVersion = resolveOxidRequest.versionMinor;
            defaultMinorVersion = minorVersion;
            Log.logError(unscramble("") + defaultMinorVersion);
        }

        // Pick the endpoint of the returned bindings that matches this
        // resolver's bindings
        BindingTable bindingTable = resolveOxidRequest.getObjRef().getBindingTable();
        RpcConnectionHandler.pickEndpoint(bindingTable, resolverBindings);

        RemoteOxidResolver resolver = getOrCreate(bindingTable, authInfo);
        resolver.resolverBindings = bindingTable;
        resolver.majorVersion = majorVersion;
        resolver.minorVersion = minorVersion;

        // add the RemoteObjectExporter to the ROXR's RPOT here. It will be used
        // for pings.
        RemoteObjectExporter roe = resolver.getExporter(resolveOxidRequest.getOxid());
        roe.updateEndpoint(resolveOxidRequest.getIpid(),
                resolveOxidRequest.getBindings());
        return resolveOxidRequest.getObjRef();
    }

    /**
     * Called when the process is terminating to release all the remote oxids.
     */

    static void shutdown() {
        Log.log(Log.LEVEL_DEBUG, unscramble(""));
        shuttingDown = true;
        for (Enumeration e = resolvers.elements(); e.hasMoreElements();) {
            RemoteOxidResolver roxr = (RemoteOxidResolver) e.nextElement();
            roxr.releaseEntries();
        }
    }

    /**
     * Release all ping entries
     */

    private void releaseEntries() {
        shuttingDown = true;
        for (Enumeration e = exporters.elements(); e.hasMoreElements();) {
            RemoteObjectExporter exporter = (RemoteObjectExporter) e.nextElement();
            exporter.releaseAll();
        }
    }

    public void execute() {
        for (Enumeration entries = exporters.elements(); entries
                .hasMoreElements();) {
            RemoteObjectExporter entry = (RemoteObjectExporter) entries.nextElement();
            entry.flushBatchedRefs();
        }

        long now = System.currentTimeMillis();
        if (now - lastCleanupTime >= cleanupIntervalMs) {
            lastCleanupTime = now;
            pingPinnedObjects();
        }
    }

    /*
     * Keeps the OIDs of all ping entries pinned at the remote resolver. The
     * first call creates the ping set; later calls send only the OIDs added and
     * removed since, or a simple ping when nothing changed.
     */

    private void pingPinnedObjects() {
        Vector toPinVector = new Vector();

        for (Enumeration entries = exporters.elements(); entries.hasMoreElements();) {
            RemoteObjectExporter entry = (RemoteObjectExporter) entries.nextElement();
            entry.collectOidsInto(toPinVector);
        }

        if (pingId == 0) {
            if (toPinVector.size() == 0)
                return;

            PingSetUpdate pingSetUpdate = new PingSetUpdate(toPinVector,
                    new Vector(), pingId, pingSequence++);
            try {
                Log.log(Log.LEVEL_INFO, "" + this + unscramble("") + toPinVector);
                pingSetUpdate.call(RpcConnectionHandler.obtain(resolverBindings,
                        InterfaceIds.IID_IOXID_RESOLVER, null), null, 0,
                        InterfaceIds.IID_IOXID_RESOLVER);
                if (pingSetUpdate.timeout != 0)
                    throw new AutomationException(pingSetUpdate.timeout);
                pinnedObjects = toPinVector;
                pingId = pingSetUpdate.getPingId();
                Log.log(Log.LEVEL_INFO, "" + this + unscramble("") + pingId);
            } catch (IOException _e) {
                Log.logError(Messages.translate(
                        Messages.ERROR_PERFORMING_INITIAL_COMPLEX_PING, this, _e));
            }
            return;
        }

        Vector toRemove = new Vector();
        Vector toAdd = new Vector();

        for (Enumeration e = toPinVector.elements(); e.hasMoreElements();) {
            Object oid = e.nextElement();
            if (!pinnedObjects.contains(oid))
                toAdd.addElement(oid);
        }

        for (Enumeration e = pinnedObjects.elements(); e.hasMoreElements();) {
            Object oid = e.nextElement();
            if (!toPinVector.contains(oid))
                toRemove.addElement(oid);
        }

        if (toAdd.size() == 0 && toRemove.size() == 0) {
            if (pinnedObjects.size() != 0) {
                SimplePingRequest simplePingRequest = new SimplePingRequest(
                        pingId);
                try {
                    Log.log(Log.LEVEL_INFO, "" + this + unscramble("") + pingId);
                    simplePingRequest.call(RpcConnectionHandler.obtain(resolverBindings,
                            InterfaceIds.IID_IOXID_RESOLVER, null), null, 0,
                            InterfaceIds.IID_IOXID_RESOLVER);
                } catch (IOException _e) {
                    pingId = 0;
                    Log.logError(Messages.translate(Messages.ERROR_PERFORMING_SIMPLE_PING,
                            this, _e));
                }
            }
            return;
        }

        PingSetUpdate pingSetUpdate = new PingSetUpdate(toAdd, toRemove,
                pingId, pingSequence++);
        try {
            for (Enumeration e = toAdd.elements(); e.hasMoreElements();)
                pinnedObjects.addElement(e.nextElement());
            for (Enumeration e = toRemove.elements(); e.hasMoreElements();) {
                pinnedObjects.removeElement(e.nextElement());
            }
            Log.log(Log.LEVEL_INFO, "" + this + unscramble("") + pingId + unscramble("") + toAdd + unscramble("") + toRemove);
            pingSetUpdate.call(RpcConnectionHandler.obtain(resolverBindings,
                    InterfaceIds.IID_IOXID_RESOLVER, null), null, 0,
                    InterfaceIds.IID_IOXID_RESOLVER);
            if (pingSetUpdate.timeout != 0) {
                pingId = 0;
                throw new AutomationException(pingSetUpdate.timeout);
            }
        } catch (IOException _e) {
            pingId = 0;
            Log.logError(Messages.translate(
                    Messages.ERROR_PERFORMING_SUBSEQUENT_COMPLEX_PING, this, _e));
        }
    }

    /**
     * Restores a scrambled string literal.
     */

    private static String unscramble(String s) {
        char[] chars = s.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0 :
                    key = 45;
                    break;
                case 1 :
                    key = 19;
                    break;
                case 2 :
                    key = 110;
                    break;
                case 3 :
                    key = 46;
                    break;
                default :
                    key = 61;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        return new String(chars);
    }

}
