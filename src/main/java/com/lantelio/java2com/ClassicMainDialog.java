/*
 * Runs the tool from one AWT frame. The text fields hold the classes, library name and output
 * folder, and each button press goes through actionPerformed, which reads those fields when it
 * runs. The constructor sets Main.license before any button can be pressed. One nameMappings table
 * lives as long as the frame and is handed to both the names dialog and generation. Every failure
 * ends up as text in the read-only status field.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Version;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Hashtable;

//
// ClassicMainDialog
//
// The classic (AWT) main window: the classes to analyse, edited through ClassSelectDialog,
// the type library name, the output directory, COM names through NameMapDialog, the licence
// through LicenseInfo, the dump-analysis switch, Generate and Exit.
//

class ClassicMainDialog extends Frame implements ActionListener, ItemListener {

  TextField classesField = new TextField(40);
  TextField typeLibNameField = new TextField(40);
  /**
   * By default the output goes to the absolute path of the current working directory.
   */
  TextField outputDirField = new TextField(new File("").getAbsolutePath(), 40);
  TextField statusField = new TextField(40);
  Checkbox dumpAnalysisBox = new Checkbox(Messages.DUMP_ANALYSIS);
  Button classesButton = new Button(Messages.JAVA_CLASSES_AND_INTERFACES);
  Button namesButton = new Button(Messages.NAMES);
  Button licenseButton = new Button(Messages.LICENSE_INFORMATION);
  Button generateButton = new Button(Messages.GENERATE);
  Button exitButton = new Button(Messages.CLOSE);
  /**
   * The same table is passed to NameMapDialog and to Main.writeTypeLibrary, so the names dialog
   * and generation work on one map.
   */
  Hashtable nameMappings = new Hashtable();

  static void main(String[] args) {
    ClassicMainDialog dialog = new ClassicMainDialog();
    // The version is substituted into the title text before the window is shown.
    dialog.setTitle(Messages.translate(Messages.MAIN_DIALOG_TITLE, Version.getVersion()));
    dialog.setVisible(true);
  }

  ClassicMainDialog() {
    // the licence that Generate stamps the library file with
    Main.license = new LicenseInfo();

    // create dialog ui
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    // REMAINDER makes each added component end its grid row, so every row stands on its own line.
    c.gridwidth = GridBagConstraints.REMAINDER;
    // A weight of 1 lets the rows widen with the window; one constraints object is reused because
    // setConstraints stores a copy.
    c.weightx = 1.0;
    GridBagLayout layout = new GridBagLayout();
    setLayout(layout);
    addRow(layout, c, classesButton, classesField);
    addRow(layout, c, new Label(Messages.NAME_OF_GENERATED_IDL_FILE), typeLibNameField);
    addRow(layout, c, new Label(Messages.OUTPUT_DIRECTORY), outputDirField);
    layout.setConstraints(dumpAnalysisBox, c);
    add(dumpAnalysisBox);
    // The four buttons share a single grid row through a flow panel.
    Panel panel = new Panel(new FlowLayout());
    panel.add(namesButton);
    panel.add(licenseButton);
    panel.add(generateButton);
    panel.add(exitButton);
    layout.setConstraints(panel, c);
    add(panel);
    // Read-only because it only reports analysis progress and exception text.
    statusField.setEditable(false);
    layout.setConstraints(statusField, c);
    add(statusField);

    // register for events
    classesButton.addActionListener(this);
    namesButton.addActionListener(this);
    licenseButton.addActionListener(this);
    generateButton.addActionListener(this);
    exitButton.addActionListener(this);
    dumpAnalysisBox.addItemListener(this);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // Closing the window ends the whole JVM, just as Exit does.
        System.exit(0);
      }
    });

    // setup properties
    pack();
  }

  private void addRow(GridBagLayout layout, GridBagConstraints c, Component label, TextField field) {
    // A BorderLayout gives the field all the width the label leaves, and the panel fills one grid
    // row.
    Panel panel = new Panel(new BorderLayout());
    panel.add(label, BorderLayout.WEST);
    panel.add(field, BorderLayout.CENTER);
    layout.setConstraints(panel, c);
    add(panel);
  }

  public void itemStateChanged(ItemEvent e) {
    // The check box is copied into the static ClassMembers.debug flag, which all later analyses
    // read.
    ClassMembers.debug = dumpAnalysisBox.getState();
  }

  public void actionPerformed(ActionEvent event) {

    // edit the class list
    if (event.getSource() == classesButton) {
      // The dialog receives the names in a StringBuffer, and the field is set from that buffer
      // once setVisible returns.
      StringBuffer names = new StringBuffer(classesField.getText());
      new ClassSelectDialog(this, names).setVisible(true);
      classesField.setText(names + "");
    }

    // edit the COM names of the analysed classes
    else if (event.getSource() == namesButton) {
      try {
        // The classes are analysed afresh from the field's current text on each press, with an
        // empty string and an empty table as the other inputs.
        Hashtable analyzedClasses = Main.analyzeClasses(classesField.getText(), statusField, "", new Hashtable());
        new NameMapDialog(this, analyzedClasses, nameMappings).setVisible(true);
        // The status is cleared only when analysis and the dialog finish without an exception.
        statusField.setText("");
      } catch (Exception x) {
        // Exceptions are shown as their toString in the status field, not rethrown, so the frame
        // stays open.
        statusField.setText("" + x);
      }
    }

    // show the licence details
    else if (event.getSource() == licenseButton) {
      Main.license.showWindow();
    }

    // write the type library and the wrappers
    else if (event.getSource() == generateButton) {
      try {
        // Only the library name is trimmed; the output folder and class list are passed exactly as
        // typed.
        Main.writeTypeLibrary(outputDirField.getText(), classesField.getText(), typeLibNameField.getText().trim(),
                              statusField, nameMappings);
      } catch (Exception x) {
        statusField.setText("" + x);
      }
    }

    else if (event.getSource() == exitButton) {
      System.exit(0);
    }
  }
}
