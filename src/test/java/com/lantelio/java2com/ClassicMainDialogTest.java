package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The classic window, opened by Main's switch word and driven through its dialogs, under Xvfb. */
public class ClassicMainDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void onEdt(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    static void press(Button b) throws Exception {
        onEdt(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
    }

    /** Presses a button that opens a modal dialog: the press returns only when the dialog closes. */
    static void open(Button b) {
        // invokeLater, not invokeAndWait, so the test thread keeps going while the modal dialog
        // runs.
        EventQueue.invokeLater(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
    }

    static void type(TextField field, String text) throws Exception {
        onEdt(() -> field.setText(text));
        // An empty task queued after setText lets the events that setText posted run first.
        onEdt(() -> { });
    }

    static <T extends Window> T waitFor(Class<T> type) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 seconds, before failing.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(type + " not shown");
    }

    static <T extends Component> List<T> all(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            // Depth-first; a match is not searched inside, so indexes follow that order.
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            } else if (child instanceof Container) {
                all((Container) child, type, found);
            }
        }
        return found;
    }

    static <T extends Component> T find(Container c, Class<T> type, int index) {
        return all(c, type, new ArrayList<>()).get(index);
    }

    @After
    public void closeWindows() {
        for (Window w : Window.getWindows()) {
            // Every window is disposed, so one test's dialogs cannot satisfy the next waitFor.
            w.dispose();
        }
    }

    @Test
    public void selectsClassesRenamesAMemberAndGenerates() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File classes = MainTest.compile(tmp.newFolder("demo"), "demo",
                "public class Counter { public int count; public void increment() { count++; } }",
                "public interface CountListener { void counted(int n); }");
        // The window finds classes through GenNetClassLoader, which the command line's -cp stands for.
        GenNetClassLoader.createClassLoader(new String[] {classes.getPath()});
        Main.main(new String[] {""});
        ClassicMainDialog main = waitFor(ClassicMainDialog.class);
        // Generate writes into the working folder until another is typed, never into the filesystem root.
        assertEquals(new File("").getAbsolutePath(), main.outputDirField.getText());

        open(main.classesButton);
        ClassSelectDialog select = waitFor(ClassSelectDialog.class);
        TextField name = find(select, TextField.class, 0);
        Button add = find(select, Button.class, 0);
        for (String cls : new String[] {"demo.Counter", "demo.CountListener"}) {
            type(name, cls);
            // Add is enabled only for a class the loader can find.
            assertTrue(add.isEnabled());
            press(add);
        }
        type(name, "demo.Missing");
        assertFalse(add.isEnabled());
        // The third button hands the chosen classes back to the main window.
        press(find(select, Button.class, 2));
        // The field fills asynchronously; polls up to 5 seconds.
        for (int i = 0; i < 50 && main.classesField.getText().isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The classes come back sorted by name, each followed by a space.
        assertEquals("demo.CountListener demo.Counter ", main.classesField.getText());

        // The class-file suffix is hidden (empty), so a class list is opened as a zip; a zip whose entries
        // are named like the classes is analysed.
        press(main.namesButton);
        // The field holds class names, not a file path, so opening it as a class list fails.
        assertTrue(main.statusField.getText(), main.statusField.getText().startsWith("java.nio.file.NoSuchFileException"));
        File names = tmp.newFile("names.zip");
        MainTest.zip(names, null, "demo/Counter", "demo/CountListener");
        onEdt(() -> main.classesField.setText(names.getPath()));
        open(main.namesButton);
        NameMapDialog map = waitFor(NameMapDialog.class);
        Choice classChoice = find(map, Choice.class, 0);
        Choice memberChoice = find(map, Choice.class, 1);
        // A bare member name mapping, "a" to "b": its entry is shorter than the hidden separators Close skips.
        type(find(map, TextField.class, 0), "a");
        type(find(map, TextField.class, 1), "b");
        // The second button adds the mapping to the list.
        press(find(map, Button.class, 1));
        onEdt(() -> {
            classChoice.select("demo.CountListener");
            // select alone fires no ItemEvent, so the change is dispatched by hand to refill the
            // member list.
            classChoice.dispatchEvent(new ItemEvent(classChoice, ItemEvent.ITEM_STATE_CHANGED, "demo.CountListener", ItemEvent.SELECTED));
        });
        // The hidden separators leave each member label as its name plus one character.
        assertEquals("countedp", memberChoice.getItem(0));
        onEdt(() -> memberChoice.select(0));
        type(find(map, TextField.class, 1), "Total");
        press(find(map, Button.class, 1));
        // Item 1 follows the bare a entry: the signature and the COM name run together.
        assertEquals("public abstract void demo.CountListener.counted(int)Total", find(map, java.awt.List.class, 0).getItem(1));
        // The fourth button closes the dialog.
        press(find(map, Button.class, 3));
        assertFalse(map.isShowing());
        // Close cannot split the entry back into the Java and the COM name: its separators are hidden.
        assertEquals(1, main.nameMappings.size());

        File out = tmp.newFolder("out");
        onEdt(() -> {
            main.typeLibNameField.setText("Demo");
            main.outputDirField.setText(out.getPath());
        });
        press(main.generateButton);
        // The companion file's name is hidden: the run stops there, after the library file.
        assertEquals("java.io.FileNotFoundException: " + out + " (Is a directory)", main.statusField.getText());
        List<String> lib = Files.readAllLines(new File(out, "Demo").toPath());
        assertTrue(lib.toString(), lib.contains("DemoCounter"));
        // The unlicensed stamp (three hidden lines) comes before the library's own first line and its id.
        assertEquals(List.of("", "", "", "", Main.typelibUuid), lib.subList(0, 5));

        press(main.licenseButton);
        // With no licence loaded, the licence window opens with Save disabled.
        assertTrue(Main.license.ownerFrame.isShowing());
        assertFalse(Main.license.saveButton.isEnabled());
    }
}
