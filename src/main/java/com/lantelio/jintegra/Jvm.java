package com.lantelio.jintegra;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;

/**
 * The JVM as a COM object that remote and in-process clients bind to, by tag: its activator. Through IDispatch
 * a client names a Java class (GetIDsOfNames) and gets a new instance of it (Invoke), exported as an IDispatch.
 */
public class Jvm {
    // the object id the activator is exported under, which GetJvmMoniker writes into its reference
    static long oid = 1L;

    /**
     * Activators by tag; lookup gives null for a tag that was never registered.
     */
    private static Hashtable registered = new Hashtable();
    private static Jvm current;
    // the classes the clients named, by their upper-cased names
    private static Hashtable classes = new Hashtable();

    static Jvm lookup(String tag) {
        return (Jvm) registered.get(tag);
    }

    /**
     * Starts the runtime for this JVM (the OXID resolver opens the listener) and exports the activator at
     * Jvm.oid and InterfaceIds.ACTIVATOR_IPID, then wakes those who wait for the JVM.
     */
    public static void register(String tag) {
        // the resolver's first use starts the listener
        OxidResolverService.getBindings();
        Jvm jvm = new Jvm();
        // IDispatch calls on the activator are late bound: its description has no vtable
        InterfaceDesc.descriptors.put(InterfaceIds.IID_IDISPATCH,
                new InterfaceDesc(InterfaceIds.IID_IDISPATCH, null, null, 7, new MemberDesc[0]));
        ObjectEntry entry = new ObjectEntry(jvm, oid, jvm);
        entry.registerInterface(InterfaceIds.ACTIVATOR_IPID, InterfaceIds.IID_IDISPATCH);
        // the JVM's own reference: the activator lives as long as the JVM
        entry.addRef(1);
        OxidTable.putExported(jvm, entry);
        // Published before the waiters are woken, so that they find the JVM through lookup and
        // current.
        registered.put(tag, jvm);
        current = jvm;
        NativeInitInproc.signalJvm();
    }

    static Jvm current() {
        return current;
    }

    Object newInstance(String upperName) throws AutomationException {
        try {
            // A class that was not found (null), or one without an accessible no-argument
            // constructor, also fails here, as an AutomationException.
            return classNamed(upperName).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Log.logError(Messages.translate(Messages.CREATE_INSTANCE_FAILED, upperName, e));
            throw new AutomationException(ObjectProxy.EXCEPTION, getClass().getName(), e.toString());
        }
    }

    /**
     * The class whose name is the given one but for letter case, or null. The name reaches the activator
     * upper-cased, so it is looked for along the class path and in the runtime's modules.
     */
    static synchronized Class classNamed(String upperName) {
        // Only found classes are kept, so a name that is not found is searched for again on each
        // call.
        Class c = (Class) classes.get(upperName);
        if (c != null) {
            return c;
        }
        try {
            String[] classPath = System.getProperty("java.class.path").split(File.pathSeparator);
            for (int i = 0; c == null && i < classPath.length; i++) {
                Path path = Paths.get(classPath[i]);
                // Directories are walked and other files are opened as zip file systems; an entry
                // that is neither, or is missing, is passed over.
                if (Files.isDirectory(path)) {
                    c = find(path, upperName);
                } else if (Files.isRegularFile(path)) {
                    // The cast picks the ClassLoader overload, which a bare null would leave
                    // ambiguous with the Map one.
                    try (FileSystem jar = FileSystems.newFileSystem(path, (ClassLoader) null)) {
                        c = find(jar.getPath("/"), upperName);
                    }
                }
            }
            Path modules = FileSystems.getFileSystem(URI.create("jrt:/")).getPath("/modules");
            try (DirectoryStream<Path> roots = Files.newDirectoryStream(modules)) {
                for (Path root : roots) {
                    // Once the class is found, the remaining modules are passed over without a
                    // search.
                    c = c != null ? c : find(root, upperName);
                }
            }
        } catch (IOException e) {
            // An I/O error ends the search; a class found before it is still kept and returned.
            Log.logError(Messages.translate(Messages.CREATE_INSTANCE_FAILED, upperName, e));
        }
        if (c != null) {
            classes.put(upperName, c);
        }
        return c;
    }

    // follows the package names down from the root, then takes a file named like the class that loads as it
    private static Class find(Path root, String upperName) throws IOException {
        // "JAVA.UTIL.HASHTABLE" follows java and util, then loads the file Hashtable.class as
        // java.util.Hashtable, with the names in their own case.
        String[] parts = upperName.split("\\.");
        Path dir = root;
        String name = "";
        for (int i = 0; dir != null && i < parts.length - 1; i++) {
            Path next = null;
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
                for (Path entry : entries) {
                    String file = entry.getFileName().toString().replace("/", "");
                    // Among directories that differ only in case, the first one listed is taken.
                    if (next == null && Files.isDirectory(entry) && file.equalsIgnoreCase(parts[i])) {
                        next = entry;
                        name += file + ".";
                    }
                }
            }
            dir = next;
        }
        if (dir != null && Files.isDirectory(dir)) {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
                for (Path entry : entries) {
                    String file = entry.getFileName().toString();
                    int dot = file.lastIndexOf('.');
                    // Any extension is tried; a file that is not this class fails to load, and the
                    // search goes on.
                    if (dot > 0 && file.substring(0, dot).equalsIgnoreCase(parts[parts.length - 1])) {
                        try {
                            return Class.forName(name + file.substring(0, dot));
                        } catch (ClassNotFoundException | LinkageError e) {
                            // not a class file, or not this class
                        }
                    }
                }
            }
        }
        return null;
    }
}
