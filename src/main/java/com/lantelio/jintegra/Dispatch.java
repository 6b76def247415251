package com.lantelio.jintegra;

import com.lantelio.spi.Executor;

import java.io.IOException;
import java.lang.reflect.Array;
import java.security.AccessController;
import java.util.Hashtable;

/**
 * A proxy for a COM object, called by name through its IDispatch, and the base of the proxies for other
 * interfaces. Its class holds the static state that the transport reads, and starts the runtime: on its first
 * use it looks up the executor that calls run on.
 */
public class Dispatch {
    // opaque control flags that the runtime's code reads; they stay 0
    static int controlFlag, flowControl, flowFlag, flowMode;

    // an opaque predicate of the same kind: it answers what it is asked
    static boolean isEnabled(boolean enabled) {
        return enabled;
    }

    // description of the runtime, written at the head of the log
    static String runtimeInfo;

    private static Executor executor;

    static {
        // Runs once, when the class first loads, with the privileges of this code rather than
        // those of its callers.
        AccessController.doPrivileged(new SpiInitAction());
    }

    // Before the runtime's services are looked up: the runtime's description for the head of the log.
    static void prepareInit() {
        runtimeInfo = BuildInfo.versionBanner;
    }

    // Once they are in place: on exit, the runtime releases what it holds.
    static void completeInit() {
        Runtime.getRuntime().addShutdownHook(new ShutdownHook());
    }

    static Executor getExecutor() {
        return executor;
    }

    static void setExecutor(Executor executor) {
        Dispatch.executor = executor;
    }

    // the reference that calls go through, the interface it is for and the credentials that calls bind with
    private StdObjRef objRef;
    private Uuid iid;
    private AuthInfo authInfo;
    // the object's connection points, once a listener is added, and the cookie of each listener's connection
    private ConnectionPointContainer connectionPoints;
    private Hashtable cookies = new Hashtable();

    public Dispatch() {
    }

    /**
     * A proxy for an interface (the text of its id; IDispatch when null) of a COM object: another proxy, an
     * object reference, or the text of one as GetJvmMoniker gives it (the base64 of its OBJREF, since the
     * moniker's own prefix is hidden and empty in this copy).
     */
    public Dispatch(Object obj, String iid) throws IOException {
        // An iid of null means IDispatch; a proxy made from another proxy keeps its credentials.
        this(obj, iid == null ? null : new Uuid(iid), obj instanceof Dispatch ? ((Dispatch) obj).authInfo : null);
    }

    /**
     * Attaches to the IDispatch of a COM object (see above); calls authenticate with the credentials.
     */
    public Dispatch(Object obj, AuthInfo authInfo) throws IOException {
        this(obj, null, authInfo);
    }

    /**
     * Creates an object of the class on the host, named by its string binding host[port], through its
     * IRemoteActivation.
     */
    public Dispatch(String clsid, String host, AuthInfo authInfo) throws IOException {
        // The new object is asked for IDispatch, and the proxy reaches it with the same
        // credentials.
        this(RemoteOxidResolver.getOrCreateByHost(host).activate(new Uuid(clsid), InterfaceIds.IID_IDISPATCH,
                authInfo), null, authInfo);
    }

    private Dispatch(Object obj, Uuid iid, AuthInfo authInfo) throws IOException {
        this.iid = iid == null ? InterfaceIds.IID_IDISPATCH : iid;
        this.authInfo = authInfo;
        // A proxy takes the other proxy's reference itself rather than a new one.
        if (obj instanceof Dispatch) {
            objRef = ((Dispatch) obj).objRef;
        } else if (obj instanceof StdObjRef) {
            objRef = (StdObjRef) obj;
        } else if (obj instanceof String) {
            // Text is decoded as Base64 and read as an OBJREF; malformed text throws from the
            // decoder.
            objRef = StdObjRef.read(java.util.Base64.getDecoder().decode((String) obj));
        } else {
            // Null falls here too, since instanceof is false for null.
            throw new IllegalArgumentException(Messages.translate(Messages.ARGUMENT_NOT_COM_OBJECT, obj));
        }
    }

    protected String getJintegraVersion() {
        return Messages.INTERNAL_VERSION;
    }

    StdObjRef getObjRef() {
        return objRef;
    }

    /**
     * Takes the reference to the proxy's own interface, when the one it holds is to another; an object that
     * refuses the interface gives E_NOINTERFACE, and the proxy keeps the reference it holds.
     */
    void queryInterface() throws IOException {
        // Compared by value; no call is made when the held reference is already for the interface.
        if (!iid.equals(objRef.iid)) {
            StdObjRef ref = objRef.queryInterface(iid, authInfo);
            if (ref == null) {
                throw new AutomationException(0x80004002L);
            }
            objRef = ref;
        }
    }

    /**
     * Calls the member in the vtable slot of the proxy's interface, whose description is registered, with the
     * parameters (one-element arrays for those that are out, the last for the result), and answers the result.
     * A failure comes back as the error information the call carried, when the object says it stands for the
     * interface, or as its HRESULT alone.
     */
    protected Object vtblInvoke(String name, int index, Object[] params) throws IOException {
        queryInterface();
        Marshaller marshaller = new Marshaller(iid, index, params);
        // A fresh id for each call.
        marshaller.setUuid(new Uuid());
        marshaller.setVersion(5, RemoteOxidResolver.defaultMinorVersion);
        Request request = new Request(index, marshaller.buildRequest().getBuffer(), name, null);
        objRef.sendRequest(request, iid, authInfo);
        marshaller.readOutParams(request.getResponseStream());
        // The HRESULT follows the out parameters in the response.
        long hresult = request.getResponseStream().readUnsignedInt(null, null);
        // The top bit of an HRESULT marks failure: 0x80004002 fails, while 0 and 1 succeed.
        if ((hresult & 0x80000000L) != 0) {
            AutomationException e = request.getException();
            // The detailed error is used only when one came with the call and the object confirms
            // that it covers this interface.
            throw e != null && supportsErrorInfo() ? e : new AutomationException(hresult);
        }
        // Example: with params {"x", new int[1]} the answer is the int the call put in slot 0; a
        // last parameter that is not an array answers null.
        Object result = params.length == 0 ? null : params[params.length - 1];
        return result != null && result.getClass().isArray() ? Array.get(result, 0) : null;
    }

    // whether the object's error information stands for the proxy's interface (ISupportErrorInfo)
    private boolean supportsErrorInfo() throws IOException {
        StdObjRef errorInfo = objRef.queryInterface(InterfaceIds.IID_ISUPPORT_ERROR_INFO, authInfo);
        IidCheck check = new IidCheck(iid);
        errorInfo.sendRequest(check, InterfaceIds.IID_ISUPPORT_ERROR_INFO, authInfo);
        // Released right after the single check, with the same credentials.
        errorInfo.release(authInfo);
        return check.isFound();
    }

    /**
     * Calls the method of the name with the arguments, through IDispatch, and answers its result.
     */
    public Object invoke(String name, Object[] args) throws IOException {
        return invoke(name, Invoke.DISPATCH_METHOD, args);
    }

    /**
     * The value of the property of the name.
     */
    public Object get(String name) throws IOException {
        return invoke(name, Invoke.DISPATCH_PROPERTYGET, new Object[0]);
    }

    /**
     * Sets the property of the name to the value.
     */
    public void put(String name, Object value) throws IOException {
        invoke(name, Invoke.DISPATCH_PROPERTYPUT, new Object[] {value});
    }

    private Object invoke(String name, int flags, Object[] args) throws IOException {
        GetIdsOfNames names = new GetIdsOfNames(name);
        // Each call resolves the name to a dispid again, so one invoke takes two round trips.
        objRef.sendRequest(names, InterfaceIds.IID_IDISPATCH, authInfo);
        if (names.isFailed()) {
            // The message names a method or a property, according to the flags.
            throw new AutomationException(Invoke.DISP_E_UNKNOWNNAME, Messages.translate(
                    flags == Invoke.DISPATCH_METHOD ? Messages.NO_SUCH_METHOD : Messages.NO_SUCH_PROPERTY, name));
        }
        Invoke invoke = new Invoke(names.getId(), flags, args);
        objRef.sendRequest(invoke, InterfaceIds.IID_IDISPATCH, authInfo);
        Object result = invoke.getResult();
        // a proxy that the call gives calls with this one's credentials
        if (result instanceof Dispatch && ((Dispatch) result).authInfo == null) {
            ((Dispatch) result).authInfo = authInfo;
        }
        return result;
    }

    /**
     * Subscribes the listener to the object's events of the source interface (the text of its id): the listener
     * is exported, and the object calls its methods by name through IDispatch.
     */
    public void addListener(String iid, Object listener) throws IOException {
        // Connection points are looked up once and kept for later listeners.
        if (connectionPoints == null) {
            connectionPoints = new ConnectionPointContainer(objRef, authInfo);
        }
        ConnectionPoint point = connectionPoints.findConnectionPoint(new Uuid(iid), authInfo);
        // A listener added twice keeps only its latest cookie.
        cookies.put(listener, point.advise(listener, listener, authInfo));
    }

    /**
     * Ends the listener's subscription to the object's events of the source interface.
     */
    public void removeListener(String iid, Object listener) throws IOException {
        // The cookie is dropped before unadvise, so the listener is forgotten even when that call
        // throws.
        Long cookie = (Long) cookies.remove(listener);
        if (cookie == null) {
            // A listener that was never added, or was already removed, has no cookie.
            throw new IllegalArgumentException(Messages.translate(Messages.COOKIE_NOT_DEFINED, listener));
        }
        connectionPoints.findConnectionPoint(new Uuid(iid), authInfo).unadvise(cookie, listener, authInfo);
    }

    /**
     * Gives the object back: the references this proxy holds (its connection points' too) are released, and it
     * can no longer be called.
     */
    public void release() {
        // Connection points go first, while the object's reference is still held.
        if (connectionPoints != null) {
            connectionPoints.release(authInfo);
        }
        objRef.release(authInfo);
    }

    // native mode: a native host has loaded this JVM as an in-process server and called NativeInitInproc.init
    static boolean isNativeMode() {
        return NativeInitInproc.initCalled;
    }

    // the remote resolvers' repeated task (pings and batched releases) runs on the runtime's executor
    static boolean isSchedulingEnabled() {
        // Null until setExecutor; without an executor nothing is scheduled.
        return executor != null;
    }

    // releases are batched for that task to send
    static boolean isAsyncRelease() {
        // Releases are batched only when that task can run to send them.
        return isSchedulingEnabled();
    }
}
