/*
 * Exercises Main without any window: the settings-file command line in a child JVM, a direct
 * writeTypeLibrary call that stops partway, and a missing settings file. compile and zip are
 * shared with the dialog tests. compile writes each source to a file named after its first
 * declared type, runs the system Java compiler and fails unless it returns 0. zip writes the named
 * entries, copying the contents from dir, or leaving them empty when dir is null. run starts Main
 * with this JVM's classpath in the given working folder and discards its standard output.
 */
package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Compiles the sources (one type each, in package pkg) into root/classes and returns that folder. */
    static File compile(File root, String pkg, String... sources) throws IOException {
        File src = new File(root, "src");
        File classes = new File(root, "classes");
        src.mkdirs();
        classes.mkdirs();
        List<String> args = new ArrayList<>(Arrays.asList("-d", classes.getPath()));
        for (String source : sources) {
            // The first "class X" or "interface X" names the file. For "public class Counter ..."
            // the file is Counter.java, which javac requires of a public type.
            Matcher m = Pattern.compile("(?:class|interface) (\\w+)").matcher(source);
            m.find();
            File file = new File(src, m.group(1) + ".java");
            // The package clause is put in front on the same line, so javac -d places the classes
            // under classes/pkg, for example classes/demo/Counter.class.
            Files.write(file.toPath(), ("package " + pkg + "; " + source).getBytes(StandardCharsets.UTF_8));
            args.add(file.getPath());
        }
        // Null streams make the compiler use the standard streams. Any non-zero result means a
        // compile error and fails the calling test.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        return classes;
    }

    static void zip(File zip, File dir, String... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Without dir, each entry is empty: only its name counts, as in the class-list
                // zips.
                if (dir != null) {
                    out.write(Files.readAllBytes(new File(dir, entry).toPath()));
                }
            }
        }
    }

    private Process run(File workDir, String settings) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "com.lantelio.java2com.Main", settings).directory(workDir)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Closing the child's input gives it end of stream at once if it reads, instead of waiting
        // for input that never comes.
        p.getOutputStream().close();
        // Standard error stays piped, so missingSettingsFileIsReported can read it after the exit.
        p.waitFor();
        return p;
    }

    @Test
    public void settingsFileGivesTheLibraryFileWithEachClassInterface() throws Exception {
        // Counter gives a constant, a field, a method and an add/remove pair for CountListener,
        // which extends EventListener. The library is then expected to list the listener's method
        // and the constant with its value.
        File classes = compile(tmp.newFolder("demo"), "demo",
                "public class Counter { public static final int LIMIT = 10; public int count;"
                        + " public void increment() { count++; }"
                        + " public void addCountListener(CountListener l) { }"
                        + " public void removeCountListener(CountListener l) { } }",
                "public interface CountListener extends java.util.EventListener { void counted(int n); }");
        File jar = tmp.newFile("classes.jar");
        zip(jar, classes, "demo/Counter.class", "demo/CountListener.class");
        // The class-file suffix is hidden (empty): each entry name of the class list is taken whole as a class name.
        File names = tmp.newFile("names.zip");
        zip(names, null, "demo/Counter", "demo/CountListener");

        File work = tmp.newFolder("work");
        Files.write(new File(work, "settings.xml").toPath(), ("<settings><classes>" + names + "</classes>"
                + "<library dir=\"out\" name=\"Demo\"/><autosave>false</autosave><names/><uuids/>"
                + "<classpath>" + jar + "</classpath></settings>").getBytes(StandardCharsets.UTF_8));
        // The attribute names are hidden, so the output folder and the library name both read as "null".
        new File(work, "null").mkdir();

        Process p = run(work, "settings.xml");
        assertEquals(0, p.exitValue());
        List<String> lib = Files.readAllLines(new File(work, "null/null").toPath());
        assertTrue(lib.toString(), lib.contains("DemoCounter"));
        assertTrue(lib.toString(), lib.contains("DemoCountListener"));
        // A member line is a numeric prefix followed directly by the method's Method.toString
        // text.
        assertTrue(lib.toString(), lib.contains("50030001public abstract void demo.CountListener.counted(int)"));
        // The constant appears as the prefixed class name, the field name and its value 10, run
        // together.
        assertTrue(lib.toString(), lib.contains("DemoCounterLIMIT10"));
    }

    @Test
    public void aRunThatStopsLeavesNoFileOpen() throws Exception {
        // /proc/self/fd lists this JVM's open descriptors as links, so the test runs only where
        // that folder exists.
        File procFds = new File("/proc/self/fd");
        Assume.assumeTrue(procFds.isDirectory());
        File classes = compile(tmp.newFolder("demo"), "demo", "public class Box { public int size; }");
        // writeTypeLibrary runs in this JVM, so the class folder is registered with
        // GenNetClassLoader first, as -cp would do on the command line.
        GenNetClassLoader.createClassLoader(new String[] {classes.getPath()});
        File names = tmp.newFile("names.zip");
        zip(names, null, "demo/Box");
        File out = tmp.newFolder("out");
        try {
            Main.writeTypeLibrary(out.getPath(), names.getPath(), "Demo", null, new Hashtable());
        } catch (FileNotFoundException e) {
            // the companion file's name is hidden: the run stops after the library file
        }
        String lib = new File(out, "Demo").getCanonicalPath();
        // Each descriptor link is resolved. If one still points at the library file, the writer
        // was left open when the exception escaped.
        for (File fd : procFds.listFiles()) {
            assertNotEquals(lib, fd.getCanonicalPath());
        }
    }

    @Test
    public void missingSettingsFileIsReported() throws Exception {
        File work = tmp.newFolder("work");
        Process p = run(work, "missing.xml");
        // The child still exits with 0. Its only standard-error output is one line separator, and
        // no output folder named "null" appears.
        assertEquals(0, p.exitValue());
        assertEquals(System.lineSeparator(), new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
        assertFalse(new File(work, "null").exists());
    }
}
