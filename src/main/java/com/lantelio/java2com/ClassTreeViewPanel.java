package com.lantelio.java2com;

import javax.swing.JPanel;

/** Placeholder for MainDialog's class tree, only so that Main and MainDialog compile:
 *  an empty panel with the members MainDialog calls. Issue 6 fills it in.
 */
class ClassTreeViewPanel extends JPanel {

  void addJar(String path, String label) {
  }

  void addPath(String path, String label) {
  }

  String[] getSaneClasspath() {
    return new String[0];
  }

  String getSaneClasspathString() {
    return "";
  }

  String getSelectedClassesCommaSeparatedList() {
    return "";
  }

  void setClasspath(String classpath) {
  }

  void setClassesSelected(String classes) {
  }
}
