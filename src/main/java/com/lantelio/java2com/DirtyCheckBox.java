package com.lantelio.java2com;

import javax.swing.JCheckBox;

/** The class tree's check box, with a third, "dirty" look (drawn as pressed) for a node whose children are only
 *  partly checked.
 */
class DirtyCheckBox extends JCheckBox {

    void setDirty(boolean dirty) {
        // Armed and pressed together draw the pressed look; false restores the plain box.
        getModel().setArmed(dirty);
        getModel().setPressed(dirty);
    }
}
