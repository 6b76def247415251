package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

@RunWith(Parameterized.class)
public class CollectionTest {
    // the setting of both sides: the server's host, the password of an empty user, and the client's lookahead
    private static final String SETTING = "127.0.0.1";

    private static Process server;
    private static int port;

    @Parameters(name = "{0}")
    public static Object[] kinds() {
        // Each test runs once per kind, so elements is exercised with each list class; which
        // branch it takes depends on what canHandle accepts.
        return new Object[] {"java.util.ArrayList", "java.util.Vector"};
    }

    @Parameter
    public String kind;

    // the server's object: a list of a kind, and the enumeration of a list as its handler's _NewEnum makes it
    public static class Lists {
        public List list(String kind) throws Exception {
            // The kind is built through its public no-argument constructor, so only list classes
            // that have one can be named in kinds.
            List list = (List) Class.forName(kind).getDeclaredConstructor().newInstance();
            // The elements are a String, an Integer and a Double, so each comes back as a
            // different variant type and must be turned back into its own Java type.
            list.addAll(Arrays.asList("a", 2, 3.5));
            return list;
        }

        // the list's handler cannot be made (its constructor looks up a hidden class name): its enumeration is
        // made here as it makes it
        public Enumeration elements(List list) throws AutomationException {
            JavaUtilVectorCollector vectors = new JavaUtilVectorCollector();
            return vectors.canHandle(list) ? vectors._NewEnum()
                    : new EnumerationWrapper(new ListIteratorAdapter(list.listIterator()));
        }
    }

    // The server, in a JVM of its own, registered behind the licence gate; it prints its port and runs until its
    // input ends.
    public static void main(String[] args) throws Exception {
        // The server runs in a separate JVM and does not inherit the client's system properties,
        // so it sets the same setting before it registers.
        System.getProperties().setProperty("", SETTING);
        PDUManagerImpl.licenseClass(CollectionTest.class);
        Jvm.register("test");
        System.out.println(DcomConnectionHandler.getLocalPort());
        // This blocks until the parent closes the pipe or destroys the process, which keeps the
        // listener alive for the whole test class.
        System.in.read();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        System.getProperties().setProperty("", SETTING);
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), CollectionTest.class.getName())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The first line the server prints is its port, and readLine blocks until it arrives. If
        // the server dies first, readLine returns null and parseInt throws, so the class fails at
        // once.
        port = Integer.parseInt(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test(timeout = 60000)
    public void listOfTheServerIsWalkedThroughVariantEnumerationWhileItsCollectionInterfaceIsRefused()
            throws Exception {
        AuthInfo auth = new AuthInfo("", "", SETTING);
        Dispatch lists = (Dispatch) new Dispatch(GetJvmMoniker.get(SETTING, port), auth).get(Lists.class.getName());
        Dispatch list = (Dispatch) lists.invoke("list", new Object[] {kind});
        // The element is added after the list was made, so the expected lists below end with "d"
        // only if the remote list itself is being enumerated.
        list.invoke("add", new Object[] {"d"});
        // Count, Item, Add, Remove and _NewEnum stop here: no handler is found, their class names being hidden
        try {
            new Dispatch(list, InterfaceIds.IID_VB_COLLECTION.toString()).queryInterface();
            fail();
        } catch (AutomationException e) {
            // 0x80004002 is E_NOINTERFACE.
            assertEquals(0x80004002L, e.getCode());
        }

        Enumeration items = new VariantEnumeration(lists.invoke("elements", new Object[] {list}));
        assertEquals(Arrays.asList("a", 2, 3.5, "d"), Collections.list(items));

        // without the lookahead, hasMoreElements asks for the next element itself
        VariantEnumeration.lookahead = false;
        try {
            items = new VariantEnumeration(lists.invoke("elements", new Object[] {list}));
            assertEquals(Arrays.asList("a", 2, 3.5, "d"), Collections.list(items));
        } finally {
            // The lookahead flag is static, so it is restored even when the assertion fails;
            // otherwise later tests in the same JVM would run without it.
            VariantEnumeration.lookahead = true;
        }
    }
}
