package com.lantelio.java2com;

import javax.swing.JDialog;
import javax.swing.JFrame;

/** Placeholder for MainDialog's About dialog, only so that Main and MainDialog compile:
 *  an empty dialog. Issue 6 fills it in.
 */
class AboutDialog extends JDialog {

  AboutDialog(JFrame owner) {
    super(owner, true);
  }
}
