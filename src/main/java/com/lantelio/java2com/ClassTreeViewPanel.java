package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/** MainDialog's class tree: one entry for each jar, zip or folder added, its packages under it and their classes
 *  under those, each with a check box (ClassTreeCellRenderer). The entries are the classpath the classes are loaded
 *  from (File.pathSeparator between them in the settings); the checked classes, comma-separated, are the ones to
 *  generate.
 */
class ClassTreeViewPanel extends JPanel {

  CheckTreeNode root = new CheckTreeNode("", false);
  DefaultTreeModel model = new DefaultTreeModel(root);
  JTree tree = new JTree(model);
  ClassTreeCellRenderer renderer = new ClassTreeCellRenderer();
  Vector classpath = new Vector();                     // the path of each entry, in the order of root's children

  ClassTreeViewPanel() {
    super(new BorderLayout());
    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);
    tree.setCellRenderer(renderer);
    tree.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if (path == null) return;
        CheckTreeNode node = (CheckTreeNode)path.getLastPathComponent();
        Rectangle bounds = tree.getPathBounds(path);
        // A press toggles only inside the check box's width at the left of the row; a press on the
        // text does not toggle.
        if (node.checkable && e.getX() < bounds.x + renderer.check.getPreferredSize().width) {
          node.setSelected(!node.isSelected());
          tree.repaint();
        }
      }
    });
    add(new JScrollPane(tree), BorderLayout.CENTER);
  }

  /**
   * Same as addPath; a jar's label may differ from its path.
   */
  void addJar(String path, String label) {
    addPath(path, label);
  }

  /** Adds a folder of class files, or a jar or zip, with its classes. */
  void addPath(String path, String label) {
    Vector classNames = new Vector();
    File file = new File(path);
    try {
      if (file.isDirectory()) {
        findClasses(file, "", classNames);
      } else {
        // Anything that is not a folder is opened as a zip; a file that is not one throws and is
        // caught below.
        ZipFile zip = new ZipFile(file);
        for (Enumeration e = zip.entries(); e.hasMoreElements(); ) {
          // Zip entry names use '/', so "com/x/A.class" becomes "com.x.A.class"; folder entries do
          // not end in ".class" and are dropped.
          addClassName(((ZipEntry)e.nextElement()).getName().replace('/', '.'), classNames);
        }
        zip.close();
      }
    } catch (IOException e) {
      // an entry that cannot be read shows no classes
    }
    // Sorting puts the classes of each package in name order.
    Collections.sort(classNames);

    CheckTreeNode entry = new CheckTreeNode(label, true);
    Hashtable packages = new Hashtable();
    for (int i = 0; i < classNames.size(); i++) {
      String className = (String)classNames.get(i);
      // Example: "com.x.A" gives package node "com.x" with leaf "A", and "A" with no dot hangs
      // straight under the entry. Packages are flat, so "com" and "com.x" are siblings.
      int dot = className.lastIndexOf('.');
      CheckTreeNode parent = entry;
      if (dot != -1) {
        parent = (CheckTreeNode)packages.get(className.substring(0, dot));
        if (parent == null) {
          parent = new CheckTreeNode(className.substring(0, dot), true);
          packages.put(className.substring(0, dot), parent);
          entry.add(parent);
        }
      }
      // With dot at -1, substring(0) keeps the whole name.
      parent.add(new CheckTreeNode(className.substring(dot + 1), true));
    }
    // The path joins the classpath even when it could not be read, and its entry is then empty.
    classpath.addElement(path);
    model.insertNodeInto(entry, root, root.getChildCount());
    // Show and open the new entry so that its packages are in view.
    tree.makeVisible(new TreePath(entry.getPath()));
    tree.expandPath(new TreePath(entry.getPath()));
  }

  private void findClasses(File folder, String packagePrefix, Vector classNames) {
    File[] files = folder.listFiles();
    // listFiles answers null when the folder cannot be read, and then nothing is added.
    if (files == null) return;
    for (int i = 0; i < files.length; i++) {
      // Each folder level adds its name and a dot to the package prefix.
      if (files[i].isDirectory()) findClasses(files[i], packagePrefix + files[i].getName() + ".", classNames);
      else addClassName(packagePrefix + files[i].getName(), classNames);
    }
  }

  private static void addClassName(String fileName, Vector classNames) {
    // Six is the length of ".class", so "A.class" gives "A".
    if (fileName.endsWith(".class")) classNames.addElement(fileName.substring(0, fileName.length() - 6));
  }

  /** The full name of a class node: classes hang under their package node, or under the entry (no package). */
  private static String className(CheckTreeNode node) {
    // Level 1 is the entry, so a level-2 class has no package; at level 3 the parent's label is
    // the full package name.
    return node.getLevel() == 2 ? node.toString() : node.getParent() + "." + node;
  }

  private Vector classNodes() {
    Vector nodes = new Vector();
    for (Enumeration e = root.preorderEnumeration(); e.hasMoreElements(); ) {
      CheckTreeNode node = (CheckTreeNode)e.nextElement();
      // Leaves from level 2 down are classes; an entry with no classes is a leaf at level 1 and is
      // left out.
      if (node.isLeaf() && node.getLevel() >= 2) nodes.addElement(node);
    }
    return nodes;
  }

  String[] getSaneClasspath() {
    // The paths come in the order the entries were added.
    return (String[])classpath.toArray(new String[0]);
  }

  String getSaneClasspathString() {
    return String.join(File.pathSeparator, classpath);
  }

  String getSelectedClassesCommaSeparatedList() {
    Vector names = new Vector();
    Vector nodes = classNodes();
    for (int i = 0; i < nodes.size(); i++) {
      CheckTreeNode node = (CheckTreeNode)nodes.get(i);
      // A class found in two entries is listed once, where it first appears.
      if (node.isSelected() && !names.contains(className(node))) names.addElement(className(node));
    }
    return String.join(",", names);
  }

  /** Replaces the entries with those of the classpath. */
  void setClasspath(String classpath) {
    // removeAllChildren does not notify the model, so reload redraws the emptied tree.
    root.removeAllChildren();
    this.classpath.clear();
    model.reload();
    // StringTokenizer skips empty parts, so doubled separators add no entry; each path is its own
    // label.
    for (StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator); st.hasMoreTokens(); ) {
      String path = st.nextToken();
      addPath(path, path);
    }
  }

  void setClassesSelected(String classes) {
    Vector names = new Vector(Arrays.asList(classes.split(",")));
    Vector nodes = classNodes();
    for (int i = 0; i < nodes.size(); i++) {
      CheckTreeNode node = (CheckTreeNode)nodes.get(i);
      // Every class not in the list is unchecked.
      node.setSelected(names.contains(className(node)));
    }
    tree.repaint();
  }
}
