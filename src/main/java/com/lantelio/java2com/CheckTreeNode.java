package com.lantelio.java2com;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

/** A node of the class tree with a check box. Checking a node checks everything under it; a parent is checked
 *  when all its children are, and "dirty" when only some of them are.
 */
class CheckTreeNode extends DefaultMutableTreeNode {

    boolean checkable;
    private boolean selected;
    private boolean dirty;

    CheckTreeNode(Object userObject, boolean checkable) {
        super(userObject);
        this.checkable = checkable;
    }

    boolean isSelected() {
        return selected;
    }

    boolean isDirty() {
        return dirty;
    }

    /** Checks or unchecks this node and all nodes under it, then brings its parents up to date. */
    void setSelected(boolean selected) {
        select(selected);
        // Walks up one ancestor at a time, so each parent sees its children's new state; every
        // ancestor must be a CheckTreeNode or the cast throws.
        for (CheckTreeNode parent = (CheckTreeNode)getParent(); parent != null; parent = (CheckTreeNode)parent.getParent()) {
            parent.update();
        }
    }

    private void select(boolean selected) {
        this.selected = selected;
        // After select every node below has the same state, so none can be partly checked.
        dirty = false;
        for (Enumeration e = children(); e.hasMoreElements(); ) {
            ((CheckTreeNode)e.nextElement()).select(selected);
        }
    }

    /**
     * Only called on parents; a node with no children would count as all checked.
     */
    private void update() {
        int checked = 0;
        boolean partly = false;
        for (Enumeration e = children(); e.hasMoreElements(); ) {
            CheckTreeNode child = (CheckTreeNode)e.nextElement();
            if (child.selected) checked++;
            partly |= child.dirty;
        }
        selected = checked == getChildCount();
        // Dirty means unchecked but with at least one child checked or itself dirty.
        dirty = !selected && (checked > 0 || partly);
    }
}
