/*
 * Builds a tree three levels deep: a jar, two packages under it and three classes under those. The
 * test then checks and unchecks nodes, reading every node after each step as x for selected, - for
 * dirty or a blank for neither.
 */
package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Check propagation in the class tree: children follow, parents are checked or "dirty" (partly checked). */
public class CheckTreeNodeTest {

    private static String state(CheckTreeNode... nodes) {
        StringBuilder s = new StringBuilder();
        // Selected is tested first, so a node shows - only when it is partly checked and not
        // itself selected.
        for (CheckTreeNode n : nodes) s.append(n.isSelected() ? 'x' : n.isDirty() ? '-' : ' ');
        return s.toString();
    }

    @Test
    public void checksGoDownToChildrenAndUpToParents() {
        CheckTreeNode entry = new CheckTreeNode("jar", true);
        CheckTreeNode pkg = new CheckTreeNode("demo", true);
        CheckTreeNode other = new CheckTreeNode("demo.util", true);
        CheckTreeNode a = new CheckTreeNode("A", true);
        CheckTreeNode b = new CheckTreeNode("B", true);
        CheckTreeNode c = new CheckTreeNode("C", true);
        entry.add(pkg);
        entry.add(other);
        pkg.add(a);
        pkg.add(b);
        other.add(c);

        a.setSelected(true);
        // Checking A makes demo and the jar dirty, because only one of their children is selected.
        assertEquals("-- x  ", state(entry, pkg, other, a, b, c));
        b.setSelected(true);
        assertEquals("-x xx ", state(entry, pkg, other, a, b, c));
        c.setSelected(true);
        assertEquals("xxxxxx", state(entry, pkg, other, a, b, c));

        pkg.setSelected(false);
        // Unchecking demo clears A and B. The jar stays dirty because demo.util and C are still
        // checked.
        assertEquals("- x  x", state(entry, pkg, other, a, b, c));
        entry.setSelected(true);
        assertEquals("xxxxxx", state(entry, pkg, other, a, b, c));
        entry.setSelected(false);
        assertEquals("      ", state(entry, pkg, other, a, b, c));
    }
}
