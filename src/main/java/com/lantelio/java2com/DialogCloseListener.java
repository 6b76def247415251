/*
 * Disposes the one dialog it holds when a window-closing event arrives, rather than only hiding
 * it.
 */
package com.lantelio.java2com;

import java.awt.Dialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing the names editor's window cancels it.
 */
class DialogCloseListener extends WindowAdapter {

    private Dialog dialog;

    DialogCloseListener(Dialog dialog) {
        this.dialog = dialog;
    }

    public void windowClosing(WindowEvent event) {
        dialog.dispose();
    }
}
