/*
 * Drives MainDialog, the Swing window, from start to end, and also checks ClassTreeViewPanel on
 * its own. A jar of compiled classes is added through a real file chooser, and two classes are
 * ticked by synthetic mouse presses on the tree. Then Generate is pressed, and settings are saved
 * and loaded through the menu items. Each step asserts on the tree's classpath and selection
 * strings, the text fields and the status line. All helpers run their work on the Swing event
 * thread. choose polls for a showing chooser, because the opener runs asynchronously.
 */
package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Swing window driven through its own buttons and menus: add a jar, check two classes, generate, save, load. */
public class MainDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainDialog dialog;

    @After
    public void close() {
        if (dialog != null) dialog.dispose();
    }

    /**
     * Depth-first search through nested containers for the first JFileChooser. Returns null when
     * there is none.
     */
    private static JFileChooser findChooser(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof JFileChooser) return (JFileChooser)k;
            if (k instanceof Container && findChooser((Container)k) != null) return findChooser((Container)k);
        }
        return null;
    }

    /** Opens a file chooser through the menu item or button, and approves the file in it. */
    private void choose(javax.swing.AbstractButton opener, File file) throws Exception {
        // Uses invokeLater because the opener shows a modal chooser, and that blocks the
        // event-thread task until the chooser closes. invokeAndWait here would never return, so
        // the test could not reach the chooser.
        SwingUtilities.invokeLater(opener::doClick);
        // Polls up to 200 times at 50 ms intervals, about ten seconds, before failing.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                JFileChooser chooser = w.isShowing() ? findChooser(w) : null;
                if (chooser != null) {
                    SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
                    // The empty task runs only after everything the approval queued, so the dialog
                    // has finished reacting to the chosen file before the caller asserts.
                    SwingUtilities.invokeAndWait(() -> { });
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no file chooser");
    }

    /** Clicks the check box of a class in the tree. */
    private void check(String className) throws Exception {
        ClassTreeViewPanel panel = dialog.classTreePanel;
        SwingUtilities.invokeAndWait(() -> {
            for (Enumeration e = panel.root.preorderEnumeration(); e.hasMoreElements(); ) {
                CheckTreeNode node = (CheckTreeNode)e.nextElement();
                // The leaf's label joined to its parent's label gives the dotted name. For
                // example, leaf Box under package node demo matches demo.Box, and Ruler under
                // demo.util matches demo.util.Ruler.
                if (node.isLeaf() && (node.getParent() + "." + node).equals(className)) {
                    TreePath path = new TreePath(node.getPath());
                    // JTree reports bounds only for rows that can be shown, so the package is
                    // expanded first; otherwise getPathBounds gives null.
                    panel.tree.expandPath(path.getParentPath());
                    Rectangle r = panel.tree.getPathBounds(path);
                    // The press lands 3 pixels in from the row's left edge, where the check box
                    // sits, at half the row height.
                    panel.tree.dispatchEvent(new MouseEvent(panel.tree, MouseEvent.MOUSE_PRESSED, 0, 0,
                            r.x + 3, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
                }
            }
        });
    }

    @Test
    public void aFolderWithoutClassesShowsItsEntry() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            ClassTreeViewPanel panel = new ClassTreeViewPanel();
            // An empty temporary folder still becomes a root child, and its row must be visible
            // without any expanding.
            panel.addPath(tmp.getRoot().getPath(), "empty");
            assertTrue(panel.tree.isVisible(new TreePath(((CheckTreeNode)panel.root.getFirstChild()).getPath())));
        });
    }

    @Test
    public void addGenerateSaveAndLoad() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File classes = MainTest.compile(tmp.newFolder("demo"), "demo",
                "public interface Shape { int area(); }", "public class Box { public int size; }");
        new File(classes, "demo/util").mkdirs();
        // Ruler is a byte copy of Box.class placed under demo/util, so the jar gets a second
        // package only through its entry names.
        Files.copy(new File(classes, "demo/Box.class").toPath(), new File(classes, "demo/util/Ruler.class").toPath());
        File jar = tmp.newFile("shapes.jar");
        MainTest.zip(jar, classes, "demo/Box.class", "demo/Shape.class", "demo/util/Ruler.class");

        SwingUtilities.invokeAndWait(() -> dialog = new MainDialog());
        ClassTreeViewPanel tree = dialog.classTreePanel;
        assertEquals(new File("").getAbsolutePath(), dialog.outputDirField.getText());

        choose(dialog.addButton, jar);
        // The classpath starts with the working folder, then the added jar, joined by the platform
        // path separator.
        assertEquals(new File("").getAbsolutePath() + File.pathSeparator + jar, tree.getSaneClasspathString());
        // The added jar is the root's last child. Its children are package nodes with dotted
        // names, and its first package holds the class leaves.
        CheckTreeNode entry = (CheckTreeNode)tree.root.getLastChild();
        assertEquals("[demo, demo.util]", java.util.Collections.list(entry.children()).toString());
        assertEquals("[Box, Shape]", java.util.Collections.list(entry.getFirstChild().children()).toString());

        check("demo.Box");
        check("demo.Shape");
        assertEquals("demo.Box,demo.Shape", tree.getSelectedClassesCommaSeparatedList());
        // Ticking both classes of demo also marks the package node selected and the jar entry
        // dirty.
        assertTrue(((CheckTreeNode)entry.getFirstChild()).isSelected());
        assertTrue(entry.isDirty());

        // Generate hands the list to Main.writeTypeLibrary; the hidden file-type test opens every list as a jar.
        SwingUtilities.invokeAndWait(() -> {
            // The spaces around the name are kept: the saved settings line below begins with "
            // Shapes ".
            dialog.typeLibNameField.setText(" Shapes ");
            dialog.generateButton.doClick();
        });
        assertEquals("java.nio.file.NoSuchFileException: demo.Box,demo.Shape", dialog.statusField.getText());

        // Save writes the settings; their tags are hidden, so only the values stand, one line each.
        File saved = new File(tmp.getRoot(), "saved.xml");
        choose(dialog.saveSettingsItem, saved);
        List<String> lines = Files.readAllLines(saved.toPath());
        // In the saved file, the third line is the class list. The fourth runs the library name,
        // the library UUID and the output folder together. The next-to-last line is the classpath.
        assertEquals("demo.Box,demo.Shape", lines.get(2));
        assertEquals(" Shapes " + Main.typelibUuid + new File("").getAbsolutePath(), lines.get(3));
        assertEquals(tree.getSaneClasspathString(), lines.get(lines.size() - 2));
        // After a save, the auto-save-on-exit item is enabled.
        assertTrue(dialog.autoSaveOnExitItem.isEnabled());

        // A file without tags cannot be read back.
        choose(dialog.loadSettingsItem, saved);
        // The load of the tagless file fails with an empty RuntimeException message on the status
        // line, and the dialog stays usable for the next load.
        assertEquals("java.lang.RuntimeException: ", dialog.statusField.getText());

        // A settings file in the README's layout loads into the tree, the fields and the class ids.
        File settings = new File(tmp.getRoot(), "settings.xml");
        Files.write(settings.toPath(), ("<settings><classes>demo.util.Ruler,demo.Shape</classes>"
                + "<library dir=\"out\" name=\"Demo\"/><autosave>true</autosave><names/>"
                + "<uuids><u a=\"demo.Shape\" b=\"1\" c=\"2\" d=\"3\"/></uuids>"
                + "<classpath>" + jar + "</classpath></settings>").getBytes(StandardCharsets.UTF_8));
        choose(dialog.loadSettingsItem, settings);
        // Loading replaces the classpath: the working-folder entry present since the start is
        // gone, and only the jar is left.
        assertEquals(jar.getPath(), tree.getSaneClasspathString());
        // The selection comes back as demo.Shape then demo.util.Ruler, although the file lists
        // Ruler first.
        assertEquals("demo.Shape,demo.util.Ruler", tree.getSelectedClassesCommaSeparatedList());
        // The attribute names are hidden, so the fields and ids read as "null".
        assertEquals("null", dialog.typeLibNameField.getText());
        assertEquals("null", dialog.outputDirField.getText());
        // The single u element gives one key, null. The dialog's map equals the global one in
        // ClassMembers, and the empty names element gives no mappings.
        assertEquals("[null]", dialog.classUuids.keySet().toString());
        assertEquals(dialog.classUuids, ClassMembers.getClassUuids());
        assertEquals(0, dialog.nameMappings.size());
    }
}
