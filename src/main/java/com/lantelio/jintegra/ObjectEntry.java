package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

final class ObjectEntry extends ObjectProxy
{
    private Hashtable interfaceDescs = new Hashtable();
    private Hashtable connectionPoints = new Hashtable();
    private static long nextObjectId = System.currentTimeMillis();
    private static Object idLock = new Object(); // for synch'ing access to nextObjectId and instanceCount
    private long objectId;

    private Uuid dispatchIpid = new Uuid();
    private Uuid containerIpid = new Uuid();
    private Uuid errorInfoIpid = new Uuid();
    private Uuid typeInfoIpid = new Uuid();
    private Uuid extraIpid = new Uuid();
    private Uuid enumConnectionsIpid = new Uuid();

    // this is used to keep track of whether objects have been released by the client
    long refCount = 0;

    // time of the last access, used to expire idle objects
    private long lastAccessTime = System.currentTimeMillis();

    int serial;
    static volatile int instanceCount = 0;

    Throwable pendingError = null;

    synchronized void addRef(int cPublicRefs)
    {
        refCount += cPublicRefs;

        if (countZeroTime != -1)
        {
            countZeroTime = 0;
        }
        Log.log(Log.LEVEL_DEBUG, xorString("") + refCount + xorString("") + this);
    }

    synchronized void releaseRef(long cPublicRefs)
    {
        refCount -= cPublicRefs;
        Log.log(Log.LEVEL_DEBUG, xorString("") + refCount + xorString("") + this);
        if (refCount == 0)
        {
            Log.log(Log.LEVEL_DEBUG, this + xorString(""));
            releaseResources();
        }
        else if (countZeroTime != -1 && refCount == 1 && releaseDelay != 0)
        {
            countZeroTime = System.currentTimeMillis() + releaseDelay;
        }
    }

    synchronized long getRemainingLifetime(long currentTime)
    {
        if (refCount == 0)
        {
            return 120000L;
        }

        Log.log(Log.LEVEL_DEBUG, this + xorString("") + (currentTime - lastAccessTime) / 1000 + xorString(""));

        if (DebugSettings.getReleaseTimeoutMinutes() != 0)
        {
            if (lastAccessTime < currentTime - DebugSettings.getReleaseTimeoutMinutes() * 60 * 1000)
            {
                Log.log(Log.LEVEL_INFO, this + xorString("") + DebugSettings.getReleaseTimeoutMinutes() + xorString(""));
                releaseRef(refCount);
                return 120000L;
            }
            else
            {
                return lastAccessTime + DebugSettings.getReleaseTimeoutMinutes() * 60 * 1000 - currentTime;
            }
        }

        return 0L;
    }

    private void releaseResources()
    {
        if (dispatchIpid != null)
        {
            OxidTable.removeUuid(dispatchIpid);
        }
        if (containerIpid != null)
        {
            OxidTable.removeUuid(containerIpid);
        }
        if (errorInfoIpid != null)
        {
            OxidTable.removeUuid(errorInfoIpid);
        }
        if (typeInfoIpid != null)
        {
            OxidTable.removeUuid(typeInfoIpid);
        }

        if (extraIpid != null)
        {
            OxidTable.removeUuid(extraIpid);
        }
        if (enumConnectionsIpid != null)
        {
            OxidTable.removeUuid(enumConnectionsIpid);
            if (target instanceof ConnectionEnumerator)
            {
                ((ConnectionEnumerator) target).release(enumConnectionsIpid);
            }
        }

        if (interfaceDescs != null)
        {
            Enumeration interfaceIpids = interfaceDescs.keys();

            while (interfaceIpids.hasMoreElements())
            {
                Uuid ipid = (Uuid) interfaceIpids.nextElement();
                OxidTable.removeUuid(ipid);
            }
        }

        if (connectionPoints != null)
        {
            Enumeration pointIpids = connectionPoints.keys();

            while (pointIpids.hasMoreElements())
            {
                Uuid ipid = (Uuid) pointIpids.nextElement();
                connectionPoints.remove(ipid);
                OxidTable.removeUuid(ipid);
            }
        }

        if (sourceRegistries != null)
        {
            Enumeration ipids = sourceRegistries.keys();
            while (ipids.hasMoreElements())
            {
                Uuid ipid = (Uuid) ipids.nextElement();
                // remove it from the hash
                sourceRegistries.remove(ipid);
                // make sure its not in the OxidTable.
                OxidTable.removeUuid(ipid);
            }
        }

        OxidTable.removeId(objectId);
        OxidTable.removeExported(target);
        ObjectReleaser.remove(target);

        target = null;
        listener = null;
    }

    long getLastAccessTime()
    {
        return lastAccessTime;
    }

    void touch()
    {
        lastAccessTime = System.currentTimeMillis();
    }

    ObjectEntry(Object target, Object context)
    {
        super(target, context);

        synchronized (idLock)
        {
            serial = instanceCount++;
        }

        // add 1 to the public ref count for this interface
        addRef(1);

        // get a unique identifier for this object
        synchronized (idLock)
        {
            this.objectId = nextObjectId++;
        }

        // register the UUIDs for this object with the OXID
        OxidTable.registerUuid(dispatchIpid, this);
        OxidTable.registerUuid(containerIpid, this);
        OxidTable.registerUuid(errorInfoIpid, this);
        OxidTable.registerUuid(typeInfoIpid, this);
        OxidTable.registerUuid(enumConnectionsIpid, this);
        OxidTable.registerId(objectId, this);

        // add an additional reference so that the lease will be handled correctly
        if (releaseDelay != 0)
        {
            addRef(1);
        }
    }

    ObjectEntry(Object target, long objectId, Object context)
    {
        super(target, context);

        synchronized (idLock)
        {
            serial = instanceCount++;
        }

        this.objectId = objectId;

        // register the UUIDs for this object with the OXID
        OxidTable.registerUuid(dispatchIpid, this);
        OxidTable.registerUuid(containerIpid, this);
        OxidTable.registerUuid(errorInfoIpid, this);
        OxidTable.registerUuid(typeInfoIpid, this);
        OxidTable.registerUuid(enumConnectionsIpid, this);
        OxidTable.registerId(objectId, this);

        // add an additional reference so that the lease will be handled correctly
        if (releaseDelay != 0)
        {
            addRef(1);
        }
    }

    /**
     * @return Standard reference for this object's Dispatch interface.
     */
    StdObjRef getDispatchRef()
    {
        StdObjRef ref = new StdObjRef(objectId, OxidTable.getStartMillis(), OxidResolverService.getBindings(), dispatchIpid);
        addRef(ref.getCPublicRefs());
        return ref;
    }

    /**
     * @return Standard reference for the given interface ipid of this object. This
     * interface should already have been registered.
     */
    StdObjRef createRef(Uuid interfaceIpid)
    {
        StdObjRef ref = new StdObjRef(objectId, OxidTable.getStartMillis(), OxidResolverService.getBindings(), interfaceIpid);
        addRef(ref.getCPublicRefs());
        return ref;
    }

    /**
     * Invokes a method on this object.
     *
     * @param argsStream   A stream from which arguments can be unmarshalled.
     * @param retvalStream A stream to which return values can be marshalled.
     * @param ipid         The ipid on which to invoke the method.
     * @param methodNum    The method number to invoke.
     * @return Any COM exception thrown.
     * @exception IOException A low level network error occurred.
     */
    AutomationException dispatchCall(PacketReader argsStream, NDROutputStream retvalStream, Uuid ipid, int methodNum) throws IOException
    {
        // see if anyone needs to handle this call first
        if (ipid.equals(containerIpid))
        {
            handleContainerCall(argsStream, retvalStream, methodNum);
            return null;
        }

        if (connectionPoints.containsKey(ipid))
        {
            handleConnectionPointCall(argsStream, retvalStream, methodNum, ipid);
            return null;
        }

        if (ipid.equals(dispatchIpid))
        {
            handleDispatchCall(argsStream, retvalStream, methodNum);
            return null;
        }

        if (ipid.equals(errorInfoIpid))
        {
            handleErrorInfoCall(argsStream, retvalStream, methodNum);
            return null;
        }

        if (ipid.equals(typeInfoIpid))
        {
            handleTypeInfoCall(argsStream, retvalStream, methodNum);
            return null;
        }

        if (ipid.equals(enumConnectionsIpid))
        {
            handleEnumConnectionsCall(argsStream, retvalStream, methodNum, ipid);
            return null;
        }

        // OK, we don't know how to handle this call. Let's go and check to
        // see if the interface desc for this ipid can handle this call
        // we may return an AutomationException
        return invokeInterfaceMethod(argsStream, retvalStream, ipid, methodNum);
    }

    /**
     * Handles a call to the ITypeInfo interface.
     */
    private void handleTypeInfoCall(PacketReader argsStream, NDROutputStream retvalStream,
                                    int methodNum) throws IOException
    {
        switch (methodNum)
        {
            case 3:
                // GetTypeAttr
                Log.log(Log.LEVEL_INFO, xorString("") + this + xorString(""));
                retvalStream.writeUnsignedInt(1, xorString(""), xorString(""));
                retvalStream.writeUnsignedInt(1, xorString(""), xorString(""));
                retvalStream.writeUnsignedInt(1, xorString(""), xorString(""));
                break;
            case 5:
                // GetFuncDesc
                Log.log(Log.LEVEL_INFO, xorString("") + this + xorString(""));
                retvalStream.writeUnsignedInt(1, xorString(""), xorString(""));
                retvalStream.writeUnsignedInt(1, xorString(""), xorString(""));
                retvalStream.writeUnsignedInt(0, xorString(""), xorString(""));
                break;
            default:
                Log.log(Log.LEVEL_ERROR, Messages.translate(Messages.ITYPE_INFO_METHOD_NOT_IMPLEMENTED, Integer.toString(methodNum)));
                throw new OffsetIOException(1745L);
        }
    }

    /**
     * Handles a call to the ISupportErrorInfo interface.
     */
    private void handleErrorInfoCall(PacketReader argsStream, NDROutputStream retvalStream,
                                     int methodNum) throws IOException
    {
        switch (methodNum)
        {
            case 3:
                // InterfaceSupportsErrorInfo method

                // get the parameters
                argsStream.begin(xorString(""));
                Uuid interfaceIpid = argsStream.readUuid(xorString(""), xorString(""));
                argsStream.end();

                // this object supports all the ipids it offers
                Log.log(Log.LEVEL_INFO, xorString("") + this);
                Log.log(Log.LEVEL_DEBUG, xorString("") + this + xorString("") + interfaceIpid);

                // write OK response
                retvalStream.begin(xorString(""));
                retvalStream.writeUnsignedInt(0, xorString(""), xorString(""));
                retvalStream.end();
                break;
            default:
                Log.log(Log.LEVEL_ERROR, Messages.translate(Messages.ISUPPORT_ERROR_INFO_METHOD_NOT_IMPLEMENTED, Integer.toString(methodNum)));
                throw new OffsetIOException(1745L);
        }
    }

    /**
     * Handles a call to the IConnectionPoint interface.
     */
    private void handleConnectionPointCall(PacketReader argsStream, NDROutputStream retvalStream, int methodNum, Uuid ipid) throws IOException
    {
        switch (methodNum)
        {
            case 5:
                // Advise
                advise(argsStream, retvalStream, ipid);
                return;
            case 6:
                // Unadvise
                unadvise(argsStream, retvalStream, ipid);
                return;
            case 7:
                // EnumConnections method

                enumConnections(argsStream, retvalStream, ipid);
                return;
        }

        Log.log(Log.LEVEL_ERROR, Messages.translate(Messages.ICONNECTION_POINT_METHOD_NOT_IMPLEMENTED, Integer.toString(methodNum)));
        throw new OffsetIOException(1745L);
    }

    /**
     * Implements IConnectionPoint.Advise.
     */
    private void advise(PacketReader argsStream, NDROutputStream retvalStream, Uuid ipid) throws IOException
    {
        Log.log(Log.LEVEL_INFO, xorString("") + this + xorString(""));

        // get the arguments
        argsStream.begin(xorString(""));
        argsStream.readUnsignedInt(xorString(""), xorString(""));
        StdObjRef objRef = new StdObjRef(false, argsStream);
        argsStream.end();

        try
        {
            // register this ObjRef
            DispatchRegistry dreg = (DispatchRegistry) connectionPoints.get(ipid);
            long cookie = dreg.createDispatch(objRef);

            // write return value
            retvalStream.begin(xorString(""));
            retvalStream.writeUnsignedInt(cookie, xorString(""), xorString(""));
            retvalStream.writeUnsignedInt(0, xorString(""), xorString(""));
            retvalStream.end();
        }
        catch (InvocationTargetException ex)
        {
            Log.logError(Messages.translate(Messages.PROXY_NOT_FOUND_OR_NOT_CREATED, ex));
            ex.getTargetException().printStackTrace();
            throw new RuntimeException(Messages.translate(Messages.PROXY_NOT_FOUND_OR_NOT_CREATED, ex.getTargetException()));
        }
        catch (Exception ex)
        {
            Log.logError(Messages.translate(Messages.PROXY_NOT_FOUND_OR_NOT_CREATED, ex));
            ex.printStackTrace();
            throw new RuntimeException(Messages.translate(Messages.PROXY_NOT_FOUND_OR_NOT_CREATED, ex));
        }
    }

    /**
     * Implements IConnectionPoint.Unadvise.
     */
    private void unadvise(PacketReader argsStream, NDROutputStream retvalStream, Uuid ipid) throws IOException
    {
        Log.log(Log.LEVEL_INFO, xorString("") + this + xorString(""));

        // get the arguments
        argsStream.begin(xorString(""));
        long cookie = argsStream.readUnsignedInt(xorString(""), xorString(""));
        argsStream.end();

        long hr = EXCEPTION;
        try
        {
            // unregister this cookie
            DispatchRegistry dreg = (DispatchRegistry) connectionPoints.get(ipid);
            // CONNECT_E_NOCONNECTION for a cookie it did not give
            hr = dreg.removeDispatch(cookie) == null ? -2147220992L : 0L;
        }
        catch (IllegalAccessException ex)
        {
            Log.logError(Messages.translate(Messages.PROXY_NOT_FOUND_OR_NOT_CREATED, ex));
        }
        catch (InvocationTargetException ex)
        {
            Log.logError(Messages.translate(Messages.PROXY_NOT_FOUND_OR_NOT_CREATED, ex));
        }
        finally
        {
            // make sure we send a message
            retvalStream.begin(xorString(""));
            retvalStream.writeUnsignedInt(hr, xorString(""), xorString(""));
            retvalStream.end();
        }
    }

    /**
     * Implements IConnectionPoint.EnumConnections
     */
    private void enumConnections(PacketReader argsStream, NDROutputStream retvalStream, Uuid ipid) throws IOException
    {
        Log.log(Log.LEVEL_INFO, xorString("") + this + xorString(""));

        // read (empty) arguments for request
        argsStream.begin(xorString(""));
        argsStream.end();

        // write the response buffer
        retvalStream.begin(xorString(""));

        // now write the custom marshalled data
        long cFixedBufferLen = retvalStream.fixedBufferLength();
        retvalStream.writeUnsignedInt(cFixedBufferLen, xorString(""), xorString(""));

        // get the dispatch registry for this ipid
        DispatchRegistry dreg = (DispatchRegistry) connectionPoints.get(ipid);
        ConnectionEnumerator ep = new ConnectionEnumerator(dreg);
        StdObjRef objRef = OxidTable.getObjRef(ep, InterfaceIds.IID_IENUM_CONNECTIONS, null);
        objRef.marshal(retvalStream, InterfaceIds.IID_IENUM_CONNECTIONS, false);
        Log.logDebug(xorString("") + enumConnectionsIpid);

        // write "success" return value
        retvalStream.writeUnsignedInt(0, xorString(""), xorString(""));
        retvalStream.end();
    }

    private void handleEnumConnectionsCall(PacketReader argsStream, NDROutputStream retvalStream, int methodNum, Uuid ipid) throws IOException
    {
        switch (methodNum)
        {
            case 3:
                enumConnectionsNext(argsStream, retvalStream, ipid);
                return;
        }

        Log.log(Log.LEVEL_ERROR, Messages.translate(Messages.IENUM_CONNECTION_POINTS_METHOD_NOT_IMPLEMENTED, Integer.toString(methodNum)));
        throw new OffsetIOException(1745L);
    }

    private void enumConnectionsNext(PacketReader argsStream, NDROutputStream retvalStream, Uuid ipid) throws IOException
    {
        Log.log(Log.LEVEL_INFO, xorString(""));

        // get the arguments
        argsStream.begin(xorString(""));
        long celt = argsStream.readUnsignedInt(xorString(""), xorString(""));
        ConnectionEnumerator ce = (ConnectionEnumerator) target;
        argsStream.end();

        if (celt < 0 || celt > Integer.MAX_VALUE)
        {
            throw new OffsetIOException(2147614719L);
        }

        // no more connections can come back than Advise has ever given cookies for
        int size = (int) Math.min(celt, DispatchRegistry.nextId - 1);
        long[] fetched = new long[size];
        StdObjRef[] tgtConnData = new StdObjRef[size];

        int count = ce.next(ipid, fetched, tgtConnData);

        retvalStream.begin(xorString(""));
        retvalStream.writeUnsignedInt(celt, xorString(""), xorString("")); // count passed
        retvalStream.writeUnsignedInt(0, xorString(""), xorString(""));
        retvalStream.writeUnsignedInt(count, xorString(""), xorString(""));

        for (int i = 0; i < count; i++)
        {
            retvalStream.writeUnsignedInt(tgtConnData[i] == null ? 0 : fetched[i], xorString(""), xorString(""));
            retvalStream.writeUnsignedInt(fetched[i], xorString(""), xorString(""));
        }

        // write the connection references
        for (int j = 0; j < count; j++)
        {
            if (tgtConnData[j] != null)
            {
                tgtConnData[j].forInterface(InterfaceIds.IID_IUNKNOWN, null).marshal(retvalStream, InterfaceIds.IID_IUNKNOWN, false);
            }
        }

        retvalStream.writeUnsignedInt(count, xorString(""), xorString("")); // the actual number returned
        // set the status code (S_FALSE if fewer than requested were returned)
        retvalStream.writeUnsignedInt(count == celt ? 0L : 1L, xorString(""), xorString(""));
        retvalStream.end();
    }

    /**
     * Handles a call to the IConnectionPointContainer interface.
     */
    private void handleContainerCall(PacketReader argsStream,
                                     NDROutputStream retvalStream,
                                     int methodNum) throws IOException
    {
        switch (methodNum)
        {
            case 4:
                // FindConnectionPoint method
                findConnectionPoint(argsStream, retvalStream);
                return;
        }

        Log.log(Log.LEVEL_ERROR, Messages.translate(Messages.ICONNECTION_POINT_CONTAINER_METHOD_NOT_IMPLEMENTED, Integer.toString(methodNum)));
        try
        {
            throw new Exception();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        throw new OffsetIOException(1745L);
    }

    /**
     * Implements IConnectionPointContainer.FindConnectionPoint.
     */
    private void findConnectionPoint(PacketReader argsStream, NDROutputStream retvalStream) throws IOException
    {
        // get the arguments and write the response
        argsStream.begin(xorString(""));
        Uuid iidSrc = argsStream.readUuid(xorString(""), xorString(""));
        argsStream.end();

        Log.log(Log.LEVEL_DEBUG, xorString("") + iidSrc + xorString("") + this);

        // Check that we can fulfill this request for a connection point by looking
        // up the listener class and methods for the source interface.
        // If we can, we create (if required) and return a connection point.
        // If not we return an error.

        // first see whether the requested source interface has already been requested
        DispatchRegistry dreg = (DispatchRegistry) sourceRegistries.get(iidSrc);

        // if we haven't asked for this before, then we have some work to do
        if (dreg == null)
        {
            String listenerClassName = ObjectProxy.listenerClassName(iidSrc);
            Class listenerClass = null;
            Method addMethod = null;
            Method removeMethod = null;

            listenerClass = loadListenerClass(listenerClassName);
            addMethod = findAddMethod(listenerClassName,
                    listenerTypes(listenerClass));
            removeMethod = findRemoveMethod(addMethod);

            // test if we can find the listener methods
            if (addMethod != null && removeMethod != null)
            {
                // create new dispatch registry and store for future requests
                Uuid ipid = new Uuid();
                OxidTable.registerUuid(ipid, this);

                Log.log(Log.LEVEL_DEBUG, xorString(""));
                try
                {
                    // create a new dispatch registry to which we'll add proxies
                    if (listenerClass != null)
                    {
                        dreg = new DispatchRegistry(target, addMethod,
                                removeMethod,
                                listenerClass, ipid, iidSrc);
                    }
                    else
                    {
                        Class[] paraTypes = addMethod.getParameterTypes();
                        dreg = new DispatchRegistry(target, addMethod,
                                removeMethod,
                                paraTypes[0].getName(), ipid, iidSrc);
                    }

                    connectionPoints.put(ipid, dreg);
                    sourceRegistries.put(iidSrc, dreg);
                }
                catch (ClassNotFoundException ex)
                {
                    OxidTable.removeUuid(ipid);
                    Log.logError(Messages.translate(Messages.PROXY_NOT_FOUND_OR_NOT_CREATED, ex));
                }
                catch (NoSuchMethodException ex)
                {
                    OxidTable.removeUuid(ipid);
                    Log.logError(Messages.translate(Messages.PROXY_NOT_FOUND_OR_NOT_CREATED, ex));
                }
            }
        }

        // if we've got a valid connection point
        if (dreg != null)
        {
            Uuid ipid = (Uuid) dreg.getPointIpid();

            retvalStream.begin(xorString(""));
            // output the size
            long cFixedBufferLen = retvalStream.fixedBufferLength();
            retvalStream.writeUnsignedInt(cFixedBufferLen, xorString(""), xorString(""));
            createRef(ipid).marshal(retvalStream, InterfaceIds.IID_ICONNECTION_POINT, false);
            retvalStream.writeUnsignedInt(0, xorString(""), xorString(""));
            retvalStream.end();
        }
        else
        {
            Log.logError(Messages.translate(Messages.ICONNECTION_POINT_CONTAINER_FIND_CONNECTION_POINT_FAILED, this));
            retvalStream.begin(xorString(""));
            retvalStream.writeUnsignedInt(0, xorString(""), xorString(""));
            retvalStream.writeUnsignedInt(-2147220992L, xorString(""), xorString(""));
            retvalStream.end();
        }
    }

    /**
     * Obtains an StdObjRef belonging to this object represented by an Uuid.
     *
     * @param iid The Uuid for the interface to obtain.
     * @return The StdObjRef.
     */
    StdObjRef queryInterface(Uuid iid)
    {
        // special exceptions for ConnectionEnumerator's IEnumConnections interface
        if (iid.equals(InterfaceIds.IID_IENUM_CONNECTIONS)
                && target instanceof ConnectionEnumerator)
        {
            Log.log(Log.LEVEL_DEBUG, xorString("") + this);
            return createRef(enumConnectionsIpid);
        }

        // special exceptions for IConnectionPointContainer interface
        if (iid.equals(InterfaceIds.IID_ICONNECTION_POINT_CONTAINER))
        {
            Log.log(Log.LEVEL_DEBUG, xorString("") + this);
            return createRef(containerIpid);
        }

        // special exceptions for IDispatch interface
        if (iid.equals(InterfaceIds.IID_IDISPATCH))
        {
            Log.log(Log.LEVEL_DEBUG, xorString("") + this);
            return createRef(dispatchIpid);
        }

        if (iid.equals(InterfaceIds.IID_IUNKNOWN))
        {
            Log.log(Log.LEVEL_DEBUG, xorString("") + this);
            return createRef(dispatchIpid);
        }

        if (iid.equals(InterfaceIds.IID_ISUPPORT_ERROR_INFO))
        {
            Log.log(Log.LEVEL_DEBUG, xorString("") + this);
            return createRef(errorInfoIpid);
        }

        if (iid.equals(InterfaceIds.IID_VB_COLLECTION))
        {
            // Check if target supports Collectionable
            Collectionable ifc = _CollectionProxy.findCollectionable(target);
            if (ifc != null)
            {
                Uuid ipid = new Uuid(); // unique IPID
                OxidTable.registerUuid(ipid, this);
                // use a fake interface desc that wraps the Collectionable
                interfaceDescs.put(ipid,
                        _CollectionProxy.interfaceDesc);
                addIntermediary(iid, ifc); // this interface is associated with the intermediary ifc
                Log.log(Log.LEVEL_DEBUG, xorString("") + this);
                return createRef(ipid);
            }
            else
            {
                Log.log(Log.LEVEL_DEBUG, xorString("") + this);
                return null;
            }
        }

        if (iid.equals(InterfaceIds.IID_IENUM_VARIANT))
        {
            // Check if target is an enumeration wrapper
            if (target instanceof EnumerationWrapper)
            {
                Uuid ipid = new Uuid(); // unique IPID
                OxidTable.registerUuid(ipid, this);
                // use an interface desc of the IEnumVARIANT interface
                interfaceDescs.put(ipid, InterfaceDesc.forIid(InterfaceIds.IID_IENUM_VARIANT));
                Log.log(Log.LEVEL_DEBUG, xorString("") + this);
                return createRef(ipid);
            }
            else
            {
                Log.log(Log.LEVEL_DEBUG, xorString("") + this);
            }
            return null;
        }

        // normal handling ...
        prepareInterface(iid);
        InterfaceDesc idesc = InterfaceDesc.forIid(iid);
        if (idesc != null)
        {
            Class ifcT = idesc.javaInterface;
            if (!ifcT.isInstance(target))
            {
                Log.logError(Messages.translate(Messages.TARGET_NOT_INTERFACE_DESC_TARGET_CLASS, target, ifcT));
            }
            else
            {
                Uuid interfaceIpid = new Uuid();
                OxidTable.registerUuid(interfaceIpid, this);
                interfaceDescs.put(interfaceIpid, idesc);
                StdObjRef ref = createRef(interfaceIpid);
                Log.log(Log.LEVEL_DEBUG, xorString("") + InterfaceIds.nameOf(iid) + xorString("") + this +
                        xorString("") + ref);
                return ref;
            }
        }
        else
        {
            Log.logError(Messages.translate(Messages.INTERFACE_IS_NULL, iid));
        }
        Log.log(Log.LEVEL_DEBUG, xorString("") + InterfaceIds.nameOf(iid) + xorString("") + this);
        return null;
    }

    void registerInterface(Uuid interfaceIpid, Uuid iid)
    {
        OxidTable.registerUuid(interfaceIpid, this);
        interfaceDescs.put(interfaceIpid, InterfaceDesc.forIid(iid));
    }

    /**
     * Invokes an interface method on this object.
     *
     * @param argsStream   A Stream from which to unmarshall the arguments.
     * @param retvalStream A Stream to which the results are marshalled.
     * @param ipid         The Uuid of the interface on which to invoke the method.
     * @param methodNum    The number of the method to invoke.
     */
    private AutomationException invokeInterfaceMethod(PacketReader argsStream, NDROutputStream retvalStream, Uuid ipid, int methodNum) throws IOException
    {
        MemberDesc mdesc = null;
        try
        {
            // get interface description for this ipid
            InterfaceDesc idesc = (InterfaceDesc) interfaceDescs.get(ipid);
            if (idesc == null)
            {
                Object[] errorArg = new Object[]{Integer.toString(methodNum), ipid, this};
                Log.log(Log.LEVEL_ERROR, Messages.translate(Messages.CALL_METHOD_ON_NONEXISTANT_IPID, errorArg));
                throw new OffsetIOException(1745L);
            }

            // IDispatch methods on interfaces without a vtable are handled as dispatch calls
            if (idesc.vtable == null && methodNum <= 6
                    && (idesc.firstSlot == 7 || idesc.typeInfo == null))
            {
                handleDispatchCall(argsStream, retvalStream, methodNum);
                return null;
            }
            // init the member desc for the specified method
            mdesc = idesc.getMember(methodNum);
            // create a marshaller for this operation
            Marshaller marshall = new Marshaller(mdesc);

            // unmarshal the arguments for this operation
            Object[] args = marshall.unmarshalArgs(argsStream);

            // now that we have the arguments, we can invoke the method
            // and obtain a return value
            Object result = null;
            AutomationException exception = null;
            try
            {
                result = invokeMember(idesc, methodNum, args);
            }
            catch (AutomationException ex)
            {
                exception = ex;
            }

            // now marshall back the results
            marshall.marshalArgs(retvalStream, result);
            if (exception == null)
            {
                // if the invocation was successful, then we write a "success" result
                retvalStream.writeUnsignedInt(0, xorString(""), xorString(""));
                return null;
            }
            else
            {
                if (exception instanceof AutomationException)
                {
                    retvalStream.writeUnsignedInt(exception.getCode(), xorString(""), xorString(""));
                    return AutomationException.copyOf(exception);
                }
                else
                {
                    retvalStream.writeUnsignedInt(2147549445L, xorString(""), xorString(""));
                    return AutomationException.copyOf(exception);
                }
            }
        }
        catch (OffsetIOException ex)
        {
            // make sure we rethrow offset exceptions
            throw ex;
        }
        catch (Throwable ex)
        {
            // log it just so we have a record
            Log.logError(Messages.translate(Messages.UNEXPECTED_ERROR_INVOKING, ex, mdesc));
            Log.printStackTrace(ex);
            ex.printStackTrace();

            throw new OffsetIOException(2147614719L);
        }
    }

    /**
     * Handles an attempt to invoke an IDispatch interface method on the Java object.
     *
     * @param argsStream   A Stream from which the method arguments can be unmarshalled.
     * @param retvalStream A Stream to which the return value can be marshalled.
     * @param methodNum    The method number to invoke
     */
    private void handleDispatchCall(PacketReader argsStream,
                                    NDROutputStream retvalStream,
                                    int methodNum) throws IOException
    {
        switch (methodNum)
        {
            case 3:
                getTypeInfoCount(argsStream, retvalStream);
                return;

            case 4:
                getTypeInfo(argsStream, retvalStream);
                return;

            case 5:
                getIdsOfNames(argsStream, retvalStream);
                return;

            case 6:
                invokeDispatch(argsStream, retvalStream);
                return;

        }

        // log the fact that someone is attempting to invoke an unsupported method
        Log.log(Log.LEVEL_ERROR, Messages.translate(Messages.ATTEMPT_TO_INVOKE_UNSUPPORTED_IDISPATCH_METHOD, Integer.toString(methodNum), this));

        // throw a remote exception
        throw new OffsetIOException(1745L);
    }

    /**
     * Handles IDispatch.getTypeInfoCount.
     */
    private void getTypeInfoCount(PacketReader argsStream, NDROutputStream retvalStream) throws IOException
    {
        Log.log(Log.LEVEL_INFO, xorString("") + this + xorString(""));
        argsStream.begin(xorString(""));
        argsStream.end();

        retvalStream.begin(xorString(""));
        // output the pctinfo ref id
        retvalStream.writeUnsignedInt(0, xorString(""), xorString(""));
        // output "unimplemented" constant
        retvalStream.writeUnsignedInt(2147500033L, xorString(""), xorString(""));
        retvalStream.end();
    }

    /**
     * Handles IDispatch.getTypeInfo.
     */
    private void getTypeInfo(PacketReader argsStream, NDROutputStream retvalStream) throws IOException
    {
        Log.log(Log.LEVEL_INFO, xorString("") + this + xorString(""));
        argsStream.begin(xorString(""));
        long itinfo = argsStream.readUnsignedInt(xorString(""), xorString(""));
        long lcid = argsStream.readUnsignedInt(xorString(""), xorString(""));
        argsStream.end();

        retvalStream.begin(xorString(""));
        // output the NULL pointer
        retvalStream.writeUnsignedInt(0, xorString(""), xorString(""));
        // output the error code
        retvalStream.writeUnsignedInt(2147614731L, xorString(""), xorString(""));
        retvalStream.end();
    }

    /**
     * Handles IDispatch.getIdsOfNames.
     */
    private void getIdsOfNames(PacketReader argsStream, NDROutputStream retvalStream) throws IOException
    {
        // parse the arguments
        int dispid = -1;
        long hResult = Invoke.DISP_E_UNKNOWNNAME;
        argsStream.begin(xorString(""));
        argsStream.readUuid(xorString(""), xorString(""));

        // only a single name is supported; named parameters are rejected
        if (argsStream.readUnsignedInt(xorString(""), xorString("")) == 1)
        {
            argsStream.readUnsignedInt(xorString(""), xorString(""));
            argsStream.readUnsignedInt(xorString(""), xorString(""));
            argsStream.readUnsignedInt(xorString(""), xorString(""));
            argsStream.readUnsignedInt(xorString(""), xorString(""));
            String name = argsStream.readString(xorString("")).toUpperCase();
            long trailer = argsStream.readUnsignedInt(xorString(""), xorString(""));
            long stringArrayTrailer = argsStream.readUnsignedInt(xorString(""), xorString(""));
            argsStream.end();

            // look up its dispatch id
            dispid = getIdOfName(name);

            if (dispid != -1)
            {
                // successfully found the ID of the named method
                hResult = 0L;

                Log.log(Log.LEVEL_INFO, xorString("") + this +
                        xorString("") + name +
                        xorString("") + dispid);
            }
            else
            {
                // couldn't find a matching name, so fail
                Log.log(Log.LEVEL_ERROR, Messages.translate(Messages.IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER, this, name));
            }
        }
        else
        {
            // can't support named parameters, so fail
            dispid = 0;
            hResult = 2147614727L;
            Log.log(Log.LEVEL_ERROR, Messages.translate(Messages.IDISPATCH_GET_IDS_OF_NAMES_NAMED_PARAMETERS_NOT_SUPPORTED, this));
        }
        // write the return value
        retvalStream.begin(xorString(""));
        retvalStream.writeUnsignedInt(1, xorString(""), xorString("")); // write the length of the array
        retvalStream.writeUnsignedInt(dispid, xorString(""), xorString(""));
        // write the status code
        retvalStream.writeUnsignedInt(hResult, xorString(""), xorString(""));
        retvalStream.end();
    }


    /**
     * Invokes a method using the Dispatch interface.
     */
    private void invokeDispatch(PacketReader argsStream, NDROutputStream retvalStream) throws IOException
    {
        Variant[] cArgRefVariants = null;

        try
        {
            argsStream.begin(xorString(""));
            // read ID of member to invoke
            int dispid = argsStream.readInt(xorString(""), xorString(""));
            argsStream.readUuid(xorString(""), xorString(""));
            argsStream.readUnsignedInt(xorString(""), xorString(""));
            long flags = argsStream.readUnsignedInt(xorString(""), xorString(""));
            // read and unmarshall arguments
            int[] varrefIndices = {0};  // an array length 1 for return
            Variant[] args = readArguments(argsStream, flags, varrefIndices);
            int argCount = args.length;
            int[] indices = readIndices(argsStream, varrefIndices[0]);
            int cArgRefs = (int) argsStream.readUnsignedInt(xorString(""), xorString(""));
            if (cArgRefs < 0 || cArgRefs > argCount)
            {
                throw new OffsetIOException(2147614719L);
            }
            // read in the by-ref indices and values
            int[] cArgModRefIndices = new int[cArgRefs];
            cArgRefVariants = readArgumentValues(argsStream, args, cArgModRefIndices);
            restoreArguments(args, indices, flags);
            Variant retval = performIDispatchInvoke(dispid, flags, args);
            // drop by-ref values whose argument slot is empty after the call
            for (int i = 0; i < cArgRefs; i++)
            {
                if (args[args.length - cArgModRefIndices[i] - 1] == null)
                {
                    cArgRefVariants[i] = null;
                }
            }
            writeInvokeResult(retvalStream, null, retval, cArgRefVariants);
        }
        catch (AutomationException ex)
        {
            // report the exception to the caller
            writeInvokeResult(retvalStream, ex, null, cArgRefVariants);
        }
        catch (Throwable ex)
        {
            Log.logError(Messages.translate(Messages.UNEXPECTED_ERROR_AT_STAGE, Integer.toString(-1), ex));
            ex.printStackTrace();
            throw new OffsetIOException(2147614719L);
        }
    }

    /**
     * Unpacks the Dispatch.invoke arguments from the Buffer.
     */
    private Variant[] readArguments(PacketReader argsStream, long flags, int[] varrefIndices) throws IOException
    {
        argsStream.begin(xorString(""));
        long argsPointer = argsStream.readUnsignedInt(xorString(""), xorString(""));
        argsStream.readUnsignedInt(xorString(""), xorString(""));
        int argLength = (int) argsStream.readUnsignedInt(xorString(""), xorString(""));
        int refCount = (int) argsStream.readUnsignedInt(xorString(""), xorString(""));
        // the array's count, unless its pointer is null
        if (argsPointer != 0)
            argsStream.readUnsignedInt(xorString(""), xorString(""));
        if (argLength < 0 || refCount < 0 || refCount > argLength)
        {
            throw new OffsetIOException(2147614719L);
        }
        for (int i = 0; i < argLength; i++)
        {
            argsStream.readBytes(4, xorString(""));
        }
        Variant[] dispatchArgs = new Variant[argLength];
        varrefIndices[0] = refCount;
        // the arguments arrive in reverse order
        for (int i = dispatchArgs.length - 1; i >= 0; i--)
        {
            argsStream.align(8);
            dispatchArgs[i] = new Variant(xorString("") + i);
            dispatchArgs[i].readFrom(argsStream);
        }
        argsStream.align(4);
        argsStream.end();

        return dispatchArgs;
    }

    // reads the indices of the by-ref arguments
    int[] readIndices(PacketReader argsStream, int refCount)
            throws IOException
    {
        if (refCount == 0) return null;
        int[] indices = new int[refCount];
        argsStream.readUnsignedInt(xorString(""), xorString(""));
        for (int i = 0; i < indices.length; i++)
        {
            indices[i] = (int) argsStream.readUnsignedInt(xorString(""), xorString(""));
        }
        return indices;

    }

    // rearranges the arguments according to the by-ref index table
    void restoreArguments(Variant[] args, int[] indices, long dispatchArgFlags)
    {
        if (indices == null)
            return;

        Variant[] dup = new Variant[args.length];
        for (int i = 0; i < args.length; i++)
        { // make a copy of the arguments; the named ones, first on the wire, are the last here
            dup[i] = args[i];
            if (i >= args.length - indices.length)
                args[i] = null;
        }
        // a property put's value (DISPID_PROPERTYPUT) is the setter's last parameter, after any index
        if ((dispatchArgFlags & Invoke.DISPATCH_PROPERTYPUT) != 0 && indices.length == 1)
            indices[0] = args.length - 1;
        for (int i = 0; i < indices.length; i++)
        {
            args[indices[i]] = dup[dup.length - i - 1];
        }
    }

    // reads the by-ref argument values and stores them into their argument slots
    private Variant[] readArgumentValues(PacketReader reader, Variant[] args, int[] indices) throws IOException
    {
        reader.readUnsignedInt(xorString(""), xorString(""));
        int noArrayItems = indices.length;
        for (int i = 0; i < noArrayItems; i++)
        {
            indices[i] = (int) reader.readUnsignedInt(xorString(""), xorString("") + i + "");
        }
        reader.readUnsignedInt(xorString(""), xorString(""));
        if (noArrayItems > 0)
        {
            if (!reader.readBytes(4, xorString("")).equals(Variant.USER_MARSHAL_MARKER))
                reader.readBytes(4, xorString(""));
            for (int i = 1; i < noArrayItems; i++)
                reader.readBytes(4, xorString(""));
        }
        Variant[] argsDup = new Variant[noArrayItems];
        for (int i = 0; i < noArrayItems; i++)
        {
            reader.align(8);
            if (indices[i] < 0 || indices[i] >= args.length)
            {
                throw new OffsetIOException(2147614719L);
            }
            int argIndex = args.length - indices[i] - 1;
            argsDup[i] = new Variant(xorString("") + argIndex);
            args[argIndex] = argsDup[i];
            argsDup[i].readFrom(reader);
        }
        return argsDup;
    }

    // writes the IDispatch.Invoke response
    void writeInvokeResult(NDROutputStream retvalStream, AutomationException ex, Variant retval, Variant[] argRefVariants) throws IOException
    {
        retvalStream.begin(xorString(""));
        retvalStream.writePointer(xorString(""), xorString(""));

        retvalStream.writeUnsignedInt(1, xorString(""), xorString(""));
        if (retval == null)
        {
            Variant.writeNull(retvalStream);
        }
        else
        {
            retval.writeTo(retvalStream);
        }

        long errorCode = 0;
        String interfaceSrc = null;
        String description = null;
        String helpFile = null;
        if (ex != null)
        {
            errorCode = ex.getCode();
            description = ex.getDescription();
            interfaceSrc = ex.getSource();
            helpFile = xorString("");
        }
        // EXCEPINFO (MS-OAUT 2.2.36): the pointers of its three BSTRs, whose bodies follow the structure
        String[] texts = {interfaceSrc, description, helpFile};
        retvalStream.begin(xorString(""));
        retvalStream.writeShort(0, xorString(""), xorString(""));
        retvalStream.writeShort(0, xorString(""), xorString(""));
        for (int i = 0; i < texts.length; i++)
            retvalStream.writeUnsignedInt(texts[i] == null ? 0 : retvalStream.nextReferentId(), xorString(""), xorString(""));

        retvalStream.writeUnsignedInt(0, xorString(""), xorString(""));
        retvalStream.writeUnsignedInt(0, xorString(""), xorString(""));
        retvalStream.writeUnsignedInt(0, xorString(""), xorString(""));
        retvalStream.writeUnsignedInt(errorCode, xorString(""), xorString(""));
        for (int i = 0; i < texts.length; i++)
            if (texts[i] != null)
                retvalStream.writeBstring(texts[i], xorString(""));
        retvalStream.end();

        retvalStream.writeUnsignedInt(0, xorString(""), xorString(""));

        if (argRefVariants != null && argRefVariants.length > 0)
        {
            retvalStream.writeUnsignedInt(argRefVariants.length, xorString(""), xorString(""));

            // write a pointer for each element that carries a value
            for (int i = 0; i < argRefVariants.length; i++)
            {
                if (argRefVariants[i] != null
                        && (argRefVariants[i].getVT() != Variant.VT_DISPATCH || argRefVariants[i].getVARIANT() != null)
                        && (argRefVariants[i].getVT() != Variant.VT_UNKNOWN || argRefVariants[i].getVARIANT() != null))
                {
                    retvalStream.writePointer(xorString(""), xorString(""));
                }
                else
                {
                    retvalStream.writeUnsignedInt(0, xorString(""), xorString(""));
                }
            }

            retvalStream.align(8);
            // write the elements that carry a value
            for (int i = 0; i < argRefVariants.length; i++)
            {
                if (argRefVariants[i] != null
                        && (argRefVariants[i].getVT() != Variant.VT_DISPATCH || argRefVariants[i].getVARIANT() != null)
                        && (argRefVariants[i].getVT() != Variant.VT_UNKNOWN || argRefVariants[i].getVARIANT() != null))
                {
                    argRefVariants[i].writeTo(retvalStream);
                }
            }
        } else {
            retvalStream.writeUnsignedInt(0, xorString(""), xorString(""));
        }

        retvalStream.writeUnsignedInt(errorCode, xorString(""), xorString(""));
        retvalStream.end();
    }

    void release()
    {
        // dereference this object
        releaseRef(1);
    }

    private byte[] encodeLong(long value) throws IOException
    {
        NDROutputStream s = new NDROutputStream(true, null);
        s.writeLong(value, null, null);
        return s.toByteArray();
    }

    protected void finalize()
    {
        target = null;
    }

    private static String xorString(String s)
    {
        char[] arr = s.toCharArray();
        for (int i = 0, l = arr.length; i < l; i++)
        {
            char c = arr[i];
            switch (i % 5)
            {
                case 0:
                    c ^= 'A';
                    break;
                case 1:
                    c ^= '|';
                    break;
                case 2:
                    c ^= 'i';
                    break;
                case 3:
                    c ^= 'z';
                    break;
                default:
                    c ^= 'C';
                    break;
            }
            arr[i] = c;
        }
        return new String(arr);
    }
}
