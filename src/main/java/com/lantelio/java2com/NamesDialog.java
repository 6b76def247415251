package com.lantelio.java2com;

import java.awt.Frame;
import java.util.Hashtable;

import javax.swing.JDialog;

/** Placeholder for MainDialog's names dialog, only so that Main and MainDialog compile:
 *  an empty dialog. Issue 6 points MainDialog at ClassMappingDialog and removes it.
 */
class NamesDialog extends JDialog {

  NamesDialog(Frame owner, Hashtable analyzedClasses, Hashtable nameMappings) {
    super(owner, true);
  }
}
