package com.lantelio.java2com;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** The file choosers' filter: folders, and the files whose name ends with the extension.
 */
class ExtensionFileFilter extends FileFilter {

  private String extension;
  private String description;

  ExtensionFileFilter(String extension, String description) {
    // Lowered once here so that matching ignores case: ".jar" accepts "LIB.JAR".
    this.extension = extension.toLowerCase();
    this.description = description;
  }

  public boolean accept(File f) {
    // Folders always pass so that the chooser can browse into them.
    return f.isDirectory() || f.getName().toLowerCase().endsWith(extension);
  }

  public String getDescription() {
    return description;
  }
}
