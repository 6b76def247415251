/*
 * Compiles a rules package once and points GenNetClassLoader at it. Before each test, Main's queue
 * and analysed table and the shared name map are reset, and single classes are then analysed into
 * ClassMembers. The tests check which classes get a coclass and how IDL names are formed or taken
 * from the map. They also check which listener types are queued and which static finals become
 * constants. The last test checks that the 4003 dispids in the IDL match those in the generated
 * wrapper file.
 */
package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The analyser's rules on small classes, as they behave with the hidden strings empty. */
public class ClassMembersTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private Hashtable names;

    @BeforeClass
    public static void compileClasses() throws Exception {
        // Each source covers one rule. Shape is an interface with a listener parameter and
        // ShapeListener is an EventListener. Base is abstract and NoDefault has only an int
        // constructor. Box has int, long and String constants, plain fields, a listener add/remove
        // pair, a method and a nested class.
        File classes = MainTest.compile(tmp.newFolder("rules"), "rules",
                "public interface Shape { void draw(ShapeListener l); int area(); }",
                "public interface ShapeListener extends java.util.EventListener { void drawn(); }",
                "public abstract class Base { public Base() { } }",
                "public class NoDefault { public NoDefault(int x) { } }",
                "public class Box { public static final int SIDES = 4; public static final long FAR = 1L << 40;"
                        + " public static final String KIND = \"box\"; public int width; public int hidden;"
                        + " public void addShapeListener(ShapeListener l) { }"
                        + " public void removeShapeListener(ShapeListener l) { }"
                        + " public int size() { return 0; } public static class Lid { } }");
        GenNetClassLoader.createClassLoader(new String[] {classes.getPath()});
    }

    @Before
    public void freshRun() {
        // These statics are shared by all tests, so each test starts them empty and clears the
        // wrappersWontCompile flag.
        Main.classesToAnalyze = new Vector();
        Main.classesAnalyzed = new Hashtable();
        names = new Hashtable();
        ClassMembers.setNameMappings(names);
        ClassMembers.wrappersWontCompile = false;
    }

    private static ClassMembers analyse(String name) throws Exception {
        Class c = GenNetClassLoader.getClassForName(name);
        ClassMembers members = new ClassMembers(c, "lib");
        Main.classesAnalyzed.put(c, members);
        return members;
    }

    private static String write(ClassMembers members, boolean constants) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream flushes automatically, so every written byte is in out before toString.
        PrintStream ps = new PrintStream(out, true);
        if (constants) {
            members.writeConstants(ps);
        } else {
            members.writeIdl(ps);
        }
        return out.toString();
    }

    private static List<String> names(Vector members) {
        List<String> list = new ArrayList<>();
        for (Object m : members) {
            list.add(((java.lang.reflect.Member) m).getName());
        }
        return list;
    }

    @Test
    public void interfacesAbstractClassesAndClassesWithoutDefaultConstructorHaveNoCoclass() throws Exception {
        for (String name : new String[] {"rules.Shape", "rules.Base", "rules.NoDefault"}) {
            ClassMembers members = analyse(name);
            // All three count as interfaces here, that is, nothing creatable, so none gets an IDL
            // class name.
            assertTrue(name, members.isInterface());
            assertNull(name, members.getIdlClassName());
        }
        ClassMembers box = analyse("rules.Box");
        assertFalse(box.isInterface());
        // The name drops the dot and capitalises each part: rules.Box becomes RulesBox, for both
        // class and interface.
        assertEquals("RulesBox", box.getIdlClassName());
        assertEquals("RulesBox", box.getIdlInterfaceName());
    }

    @Test
    public void namesDropTheDotsOrComeFromTheMap() throws Exception {
        // A nested class keeps its outer name first, so Box$Lid becomes RulesBoxLid.
        assertEquals("RulesBoxLid", analyse("rules.Box$Lid").getIdlInterfaceName());

        Class box = GenNetClassLoader.getClassForName("rules.Box");
        // Class and member keys use their toString forms; an empty value drops the member, and any
        // other value renames it.
        names.put(box.toString(), "Crate");
        names.put(box.getField("hidden").toString(), "");
        // A simple-name key with an empty value drops area from Shape, leaving only draw, and sets
        // wrappersWontCompile.
        names.put("area", "");
        ClassMembers crate = analyse("rules.Box");
        assertEquals("Crate", crate.getIdlClassName());
        assertFalse(names(crate.getFields()).contains("hidden"));
        assertTrue(names(crate.getFields()).contains("width"));

        ClassMembers shape = analyse("rules.Shape");
        assertEquals(List.of("draw"), names(shape.getMethods()));
        assertTrue(ClassMembers.wrappersWontCompile);
    }

    @Test
    public void listenerTypesAreQueuedFromInterfacesAndNoEventInterfaceIsWritten() throws Exception {
        ClassMembers box = analyse("rules.Box");
        // The method-name filter is hidden (empty): every method of a class is dropped, the listener pair with them.
        assertTrue(box.getMethods().isEmpty());
        // ShapeListener is queued only once Shape, whose draw takes it as a parameter, is
        // analysed.
        assertFalse(Main.classesToAnalyze.contains(GenNetClassLoader.getClassForName("rules.ShapeListener")));

        analyse("rules.Shape");
        assertTrue(Main.classesToAnalyze.contains(GenNetClassLoader.getClassForName("rules.ShapeListener")));

        // The event base interface is hidden: a listener interface gets no event dispinterface.
        ClassMembers listener = analyse("rules.ShapeListener");
        // Index 2 of the listener's uuid entry is read as its event interface id, which must not
        // occur in the IDL.
        String eventIid = ((String[]) ClassMembers.getClassUuids().get("rules.ShapeListener"))[2];
        String idl = write(listener, false);
        // The one listener method is written with dispid 50030001 right before its full signature.
        assertTrue(idl, idl.contains("50030001public abstract void rules.ShapeListener.drawn()"));
        assertFalse(idl, idl.contains(eventIid));
    }

    @Test
    public void intRangeAndStringFinalsBecomeConstants() throws Exception {
        ClassMembers box = analyse("rules.Box");
        String constants = write(box, true);
        // Constants are written as interface name, field name and value run together, for example
        // RulesBox, SIDES and 4.
        assertTrue(constants, constants.contains("RulesBoxSIDES4"));
        assertTrue(constants, constants.contains("RulesBoxKINDbox"));
        // FAR is a long outside int range, so it stays only a field. SIDES leaves the fields for
        // the constants, and KIND is both a constant and a field.
        assertFalse(constants, constants.contains("FAR"));
        assertEquals(List.of(false, true, true), List.of(names(box.getFields()).contains("SIDES"),
                names(box.getFields()).contains("FAR"), names(box.getFields()).contains("KIND")));
    }

    @Test
    public void wrapperPropertyDispidsAreTheLibraryFiles() throws Exception {
        ClassMembers box = analyse("rules.Box");
        List<String> idlIds = new ArrayList<>();
        for (String line : write(box, false).split("\\R")) {
            // Property dispids in the IDL start with 4003, and the first 8 characters of each such
            // line are the id.
            if (line.startsWith("4003")) {
                idlIds.add(line.substring(0, 8));
            }
        }
        File dir = tmp.newFolder();
        // generateFiles writes one wrapper for Box, in which the same ids stand on lines of their
        // own.
        box.generateFiles(null, dir.getPath());
        File[] wrappers = dir.listFiles();
        assertEquals(1, wrappers.length);
        List<String> wrapperIds = new ArrayList<>();
        for (String line : Files.readAllLines(wrappers[0].toPath())) {
            if (line.matches("4003[0-9a-f]{4}")) {
                wrapperIds.add(line);
            }
        }
        // Six property dispids are written, and the wrapper must list the same ones in the same
        // order.
        assertEquals(6, idlIds.size());
        assertEquals(idlIds, wrapperIds);
    }
}
