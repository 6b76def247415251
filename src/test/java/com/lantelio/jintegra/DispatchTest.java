package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DispatchTest {
    // the server's setting: the host it listens on, and the password of an empty user
    private static final String SETTING = "127.0.0.1";

    private static Process server;
    private static BufferedReader serverOut;
    private static int port;

    // an interface of the counter, called through its vtable
    public interface Adder {
        int add(int n);
    }

    private static final Uuid IID_ADDER = new Uuid("3e0b1f52-6c1d-4c55-9a3e-2f4b8d7c6a10");

    // both sides describe it alike
    private static void describeAdder() {
        // The 7 is the vtable index of add: IUnknown's 3 methods and IDispatch's 4 come first,
        // which is why vtblInvoke below passes 7.
        InterfaceDesc.descriptors.put(IID_ADDER, new InterfaceDesc(IID_ADDER, Adder.class, null, 7, new MemberDesc[] {
            new MemberDesc("add", new Class[] {int.class}, new Param[] {
                new Param("n", Variant.VT_I4, Param.IN, 8, null, null),
                new Param("", Variant.VT_I4, Param.OUT | Param.RETVAL, 8, null, null)})}));
        // The descriptor is only put in the map first, then registered.
        InterfaceDesc.register(IID_ADDER);
    }

    // the test's own class, which the client asks the server's activator for
    public static class Counter implements Adder {
        private int count;

        public int add(int n) {
            if (n < 0) {
                throw new IllegalArgumentException("negative");
            }
            return count += n;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    // The server, in a JVM of its own: a JVM runtime registered behind the licence gate. It prints its port,
    // then the class of each object it drops, and runs until its input ends.
    public static void main(String[] args) throws Exception {
        System.getProperties().setProperty("", SETTING);
        PDUManagerImpl.licenseClass(DispatchTest.class);
        Jvm.register("test");
        describeAdder();
        // Every object the server drops prints its class name. Those lines follow the port on
        // stdout, and the test reads them through serverOut.
        Cleaner.addUnreferencedListener(new Unreferenced() {
            public void objectUnreferenced(Object ref) {
                System.out.println(ref.getClass().getName());
            }
        });
        System.out.println(DcomConnectionHandler.getLocalPort());
        System.in.read();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), DispatchTest.class.getName())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The reader is kept, because the test reads later lines from the same stream.
        serverOut = new BufferedReader(new InputStreamReader(server.getInputStream()));
        port = Integer.parseInt(serverOut.readLine());
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test(timeout = 60000)
    public void javaCreatesCallsAndReleasesAJavaObjectOfTheServer() throws Exception {
        Dispatch jvm = new Dispatch(GetJvmMoniker.get(SETTING, port), new AuthInfo("", "", SETTING));
        Dispatch counter = (Dispatch) jvm.get(Counter.class.getName());
        // A new Counter starts at 0, so adding 3 returns 3.
        assertEquals(3, counter.invoke("add", new Object[] {3}));
        counter.put("count", 10);
        assertEquals(10, counter.get("count"));

        // the method's exception, and a name the object does not have
        try {
            // add throws before changing count, so count stays 10.
            counter.invoke("add", new Object[] {-1});
            fail("negative added");
        } catch (AutomationException e) {
            assertTrue(e.getDescription().contains("negative"));
        }
        try {
            counter.invoke("subtract", new Object[] {1});
            fail("unknown name called");
        } catch (AutomationException e) {
            assertEquals(Invoke.DISP_E_UNKNOWNNAME, e.getCode());
        }

        // a second reference, to its IUnknown, which is released too before the object is dropped
        Dispatch unknown = new Dispatch(counter, InterfaceIds.IID_IUNKNOWN.toString());
        unknown.queryInterface();
        assertNotSame(counter.getObjRef(), unknown.getObjRef());

        // a third, to the interface called through its vtable; the method's exception comes as error information
        describeAdder();
        Dispatch adder = new Dispatch(counter, IID_ADDER.toString());
        // The count is 10 plus 2, giving 12. The null fills the slot of the out retval parameter.
        assertEquals(12, adder.vtblInvoke("add", 7, new Object[] {2, null}));
        try {
            adder.vtblInvoke("add", 7, new Object[] {-1, null});
            fail("negative added");
        } catch (AutomationException e) {
            assertTrue(e.getDescription().contains("negative"));
        }

        // the resolver's repeated task, run now: the objects' ping set is made at the server
        RemoteOxidResolver resolver = RemoteOxidResolver.getOrCreateByHost(SETTING + "[" + port + "]");
        // Clearing the time makes execute treat the cleanup as due.
        resolver.lastCleanupTime = 0;
        resolver.execute();
        // pingId is private, so it is read by reflection. A non-zero value means the server made a
        // ping set.
        Field pingId = RemoteOxidResolver.class.getDeclaredField("pingId");
        pingId.setAccessible(true);
        assertNotEquals(0L, pingId.getLong(resolver));

        counter.release();
        unknown.release();
        adder.release();
        // the releases go with the task's next run, every 10 s
        assertEquals(Counter.class.getName(), serverOut.readLine());
        try {
            counter.get("count");
            fail("called");
        } catch (AutomationException e) {
            // The object is gone from the server, so a call through the old reference is refused.
            assertEquals(StdObjRef.RPC_E_DISCONNECTED, e.getCode());
        }
    }

    @Test(timeout = 60000)
    public void javaCreatesAnObjectByClassIdThroughRemoteActivation() throws Exception {
        // the server's OXID resolver tells the IRemUnknown and the bindings of its OXID
        BindingTable server = new BindingTable();
        server.addBinding(BindingTable.TYPE_STRING, SETTING + "[" + port + "]");
        ResolveOxid2Request resolve = new ResolveOxid2Request(OxidResolverService.localOxid);
        resolve.call(RpcConnectionHandler.obtain(server, InterfaceIds.IID_IOXID_RESOLVER, null), null, 0,
                InterfaceIds.IID_IOXID_RESOLVER);
        // Port 0 takes any free port, which the client then reaches through getLocalPort.
        try (ServerSocket listener = new ServerSocket(0)) {
            // a host whose RemoteActivation answers with the server's activator (MS-DCOM 3.1.2.5.2.3.1)
            Thread host = new Thread(() -> {
                try (Socket socket = listener.accept()) {
                    ServerPduHandler handler = new ServerPduHandler(socket.getOutputStream(), null, 0, null, 0);
                    // the bind to the resolver, and the alter-context to IRemoteActivation
                    handler.newPDU(socket.getInputStream());
                    handler.newPDU(socket.getInputStream());
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    byte[] request = new byte[16];
                    in.readFully(request);
                    // The request's body is skipped unread. Only the call id in its header is
                    // needed.
                    in.skipBytes(RpcFragmentHeader.readFragLength(request, true) - 16);

                    NDROutputStream out = new NDROutputStream(true, null);
                    // ORPCTHAT, the OXID, its bindings, IRemUnknown's IPID, the authentication hint, the version
                    out.writeInt(0, null, null);
                    out.writeInt(0, null, null);
                    out.writeHyper(OxidResolverService.localOxid, null, null);
                    out.writeInt(out.nextReferentId(), null, null);
                    out.writeInt(resolve.getBindings().size() - 2, null, null);
                    resolve.getBindings().write(out);
                    out.writeUuid(resolve.getIpid(), null);
                    out.writeInt(0, null, null);
                    // This is COM version 5.7.
                    out.writeShort(5, null, null);
                    out.writeShort(7, null, null);
                    // the result, the interface's reference and its result
                    out.writeInt(0, null, null);
                    out.writeInt(1, null, null);
                    out.writeInt(out.nextReferentId(), null, null);
                    StdObjRef.read(Base64.getDecoder().decode(GetJvmMoniker.get(SETTING, port)))
                            .marshal(out, InterfaceIds.IID_IDISPATCH, false);
                    out.writeInt(1, null, null);
                    out.writeInt(0, null, null);
                    out.writeInt(0, null, null);
                    // The call_id is at offset 12 of the request header, and the response must
                    // carry the same one.
                    handler.sendFragments(out, PacketReader.readIntAt(true, request, 12), 0, 0);
                } catch (IOException e) {
                }
            });
            // The thread is a daemon, so it does not keep the JVM alive if no client ever
            // connects.
            host.setDaemon(true);
            host.start();
            Dispatch jvm = new Dispatch(new Uuid().toString(), SETTING + "[" + listener.getLocalPort() + "]", null);
            try {
                // This name is refused by the server's activator, which shows the remote
                // activation led to it.
                jvm.get("no.such.Class");
                fail("unknown class created");
            } catch (AutomationException e) {
                assertEquals(Invoke.DISP_E_UNKNOWNNAME, e.getCode());
            }
        }
    }

    @Test
    public void remoteActivationWrittenWhereNoAuthenticationIsCurrentAsksAsAnUnauthenticatedCall() throws Exception {
        // a thread that holds no connection
        AuthBase.setCurrent(null);
        ResolveOxidRequest activation = new ResolveOxidRequest(new Uuid(), InterfaceIds.IID_IDISPATCH);
        activation.setVersion(5, 1);
        NDROutputStream out = new NDROutputStream(true, null);
        activation.writeRequest(out);
        // after the ORPCTHIS (32 bytes), the CLSID, the object's name and its storage: the level
        assertEquals(1, PacketReader.readIntAt(true, out.getBuffer(), 56));
    }
}
