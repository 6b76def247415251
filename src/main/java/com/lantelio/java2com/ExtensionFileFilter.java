package com.lantelio.java2com;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** Placeholder for MainDialog's file filter, only so that Main and MainDialog compile:
 *  it accepts every file. Issue 6 fills it in.
 */
class ExtensionFileFilter extends FileFilter {

  ExtensionFileFilter(String first, String second) {
  }

  public boolean accept(File f) {
    return true;
  }

  public String getDescription() {
    return "";
  }
}
