/*
 * Compiles two small classes, analyses them with Main.analyzeClasses and opens ClassMappingDialog
 * on the result. The name map already holds a global rename and an excluded class. The tests
 * change rows through MappingTableModel and press OK by reflection. They then check what lands in
 * the map, what writeTypeLibrary emits from it, and which keys and enabled state the nodes and
 * table show.
 */
package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JButton;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The names editor (Options > Names) on analysed classes, and the keys its rows stand under in the name map. */
public class ClassMappingDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File names;
    private Hashtable analysed;
    private Hashtable map = new Hashtable();

    @Before
    public void analyse() throws Exception {
        // The dialog needs a display, so on a headless JVM every test is skipped.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File classes = MainTest.compile(tmp.newFolder("demo"), "demo",
                "public interface Shape { int area(); void draw(int times); }",
                "public class Box { public int size; }");
        // The loader must point at the compiled folder before analysis, so that demo.Shape and
        // demo.Box can be found by name.
        GenNetClassLoader.createClassLoader(new String[] {classes.getPath()});
        // The class-file suffix is hidden: a zip of entries named like the classes is the class list.
        names = tmp.newFile("names.zip");
        MainTest.zip(names, null, "demo/Shape", "demo/Box");
        analysed = Main.analyzeClasses(names.getPath(), null, "", new Hashtable());
        // The second key is Box's Class.toString form; its empty value is what makes the editor
        // treat demo.Box as excluded.
        map.put("count", "Total");
        map.put("class demo.Box", "");
    }

    private ClassMappingDialog open(String className) {
        ClassMappingDialog dialog = new ClassMappingDialog(null, analysed, map);
        ClassPropertyPanel panel = dialog.propertyPanel;
        for (int i = 0; i < panel.classNodes.size(); i++) {
            // Matches on the end of each node's text; if several nodes match, the last one stays
            // selected.
            if (panel.classNodes.get(i).toString().endsWith(className)) panel.classList.setSelectedIndex(i);
        }
        return dialog;
    }

    private static int row(MappingTableModel model, String name) {
        for (int i = 0; i < model.getRowCount(); i++) {
            // Rows are found by their member text, such as area() or draw(int); a missing row
            // fails at once with its name.
            if (model.getValueAt(i, MappingTableModel.COL_NAME).equals(name)) return i;
        }
        throw new AssertionError(name);
    }

    @Test
    public void renamedMemberIsKeptInTheMapGenerateUses() throws Exception {
        ClassMappingDialog dialog = open("demo.Shape");
        MappingTableModel model = dialog.propertyPanel.mappingPanel.tableModel;
        model.setValueAt("Surface", row(model, "area()"), MappingTableModel.COL_COM_NAME);
        model.setValueAt(false, row(model, "draw(int)"), MappingTableModel.COL_CHECK);
        // The edits so far changed only the dialog's working copy, so map still holds just its two
        // setup entries.
        assertEquals("the dialog edits a copy", 2, map.size());

        java.lang.reflect.Field ok = ClassMappingDialog.class.getDeclaredField("okButton");
        ok.setAccessible(true);
        ((JButton)ok.get(dialog)).doClick();
        assertEquals("Surface", map.get("public abstract int demo.Shape.area()"));
        // Unchecking a member stores an empty string under its full signature.
        assertEquals("", map.get("public abstract void demo.Shape.draw(int)"));

        File out = tmp.newFolder("out");
        try {
            Main.writeTypeLibrary(out.getPath(), names.getPath(), "Demo", null, map);
        } catch (FileNotFoundException e) {
            // the companion file's name is hidden: the run stops after the library file
        }
        List<String> lib = Files.readAllLines(new File(out, "Demo").toPath());
        assertTrue(lib.toString(), lib.stream().anyMatch(line -> line.startsWith("Surface")));
        // Surface replaces area, draw is left out, and Box, excluded in setup, yields no DemoBox
        // line.
        assertFalse(lib.toString(), lib.stream().anyMatch(line -> line.startsWith("draw") || line.contains("DemoBox")));
    }

    @Test
    public void rowsStandUnderTheKeysTheAnalyserLooksUp() throws Exception {
        ClassMappingDialog dialog = open("demo.Shape");
        ClassNode shape = dialog.propertyPanel.mappingPanel.currentNode;
        assertEquals(GenNetClassLoader.getClassForName("demo.Shape").toString(), shape.getFullClassname());
        // The COM name joins package and class with capitals, so demo.Shape becomes DemoShape.
        assertEquals("DemoShape", shape.getCOMName());
        assertEquals(2, shape.getFieldCount());
        assertEquals("draw(int)", shape.getFieldName(1));
        assertEquals("public abstract void demo.Shape.draw(int)", shape.getFieldSignature(1));

        // The global entry lists only the renames by simple name, not the class and member keys.
        ClassNode global = (ClassNode)dialog.propertyPanel.classNodes.get(0);
        assertTrue(global.isGlobalMapping());
        assertEquals(1, global.getFieldCount());
        assertEquals("count", global.getFieldSignature(0));

        // A class unchecked in the editor is excluded; its fields show as such.
        ClassNode box = open("demo.Box").propertyPanel.mappingPanel.currentNode;
        assertEquals("size", box.getFieldName(0));
        assertEquals("public int demo.Box.size", box.getFieldSignature(0));
        // The class key of Box still maps to the empty marker set in analyse.
        assertEquals("", map.get(box.getFullClassname()));
    }

    @Test
    public void theGlobalEntryIsEditableAfterAnExcludedClass() throws Exception {
        ClassMappingDialog dialog = open("demo.Box");
        MappingPanel panel = dialog.propertyPanel.mappingPanel;
        // The table is disabled for an excluded class; selecting index 0, the global node, must
        // enable it again.
        assertFalse(panel.table.isEnabled());
        dialog.propertyPanel.classList.setSelectedIndex(0);
        assertTrue(panel.currentNode.isGlobalMapping());
        assertTrue(panel.table.isEnabled());
    }
}
