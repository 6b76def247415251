/*
 * A Swing frame where the user picks classes from jars and directories, chooses an output
 * directory and a type library name, and then generates the library through Main.writeTypeLibrary.
 * The frame listens to its own buttons, menu items, window and check boxes, and actionPerformed
 * routes each event by comparing its source. Before generating or analyzing, the code builds a
 * GenNetClassLoader from the tree panel's classpath. Settings are saved as a text file and loaded
 * either from that text, parsed into an XmlNode, or from a serialized SettingsData whose classes
 * are filtered. The fields for the settings file location, nameMappings and the auto-save check
 * box are shared by the save, load and exit paths.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Version;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.PushbackReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * The main window, which is also the single listener for its buttons, its menu items, its window
 * events and its two check box items, so every handler checks which component raised the event.
 */
public class  MainDialog  extends JFrame  implements ActionListener             
                                        ,WindowListener
                                        ,ItemListener
                                                          {

      //
      //  Various dialog components
      //

      SettingsData      settings = new SettingsData();          ///<    The most recently saved settings
      //
      // The directory and filename for the settings. Dialogs for
      // loading and saving settings file start with these values.
      //
      String            settingsDirectory = "";
      /**
       * Joined with settingsDirectory to build the file that is read at startup and by
       * loadSettingsFile, and the file that writeSettingsFile writes; the load and save file
       * choosers overwrite both fields when the user approves.
       */
      String            settingsFileName = decryptString("");


      /**
       * Its text becomes the type library name; anything from the first dot onwards is dropped
       * before validating and generating.
       */
      JTextField        typeLibNameField                                     ;   ///< The field for the name of thte TypeLibrary
      /**
       * Holds the directory passed to Main.writeTypeLibrary; it starts as the working directory
       * and is changed by typing or by the Browse chooser.
       */
      JTextField        outputDirField                                       ;   ///< The field for the directory in which to put
                                                                                 //   output.

      //
      //   Class name substitutions used when generating the type library.
      //
      Hashtable         nameMappings                                    = defaultNameMappings;


      //
      //  Class UUIDs, as loaded from the settings.
      //
      Hashtable         classUuids                                          = new Hashtable();

      //
      //  Extra data loaded from a serialized settings file.
      //
      Vector extraList = new Vector();

      /**
       * A read-only AWT field that shows progress, validation messages and the text of any
       * exception caught during generation, save or load.
       */
      TextField         statusField                                       ;
      /**
       * Opens a directory-only chooser whose choice replaces the output directory text.
       */
      JButton           browseButton                                      = new JButton(decryptString(""));
      /**
       * Runs validation and then generation; failures are reported in the status field rather than
       * in a dialog.
       */
      JButton           generateButton                                    = new JButton(Messages.GENERATE);
      /**
       * Leaves the application the same way as the Exit menu item and the window close box,
       * auto-saving first when that option is enabled and ticked.
       */
      JButton           exitButton                                        = new JButton(decryptString(""));
      /**
       * Opens a chooser for files or directories that are then added to the class tree.
       */
      JButton           addButton                                         = new JButton(decryptString(""));

      /**
       * Opens the About dialog.
       */
      JMenuItem         aboutItem                                         = new JMenuItem(Messages.ABOUT);
      /**
       * Behaves like the Exit button.
       */
      JMenuItem         exitItem                                          = new JMenuItem(decryptString(""));
      /**
       * Analyzes the selected classes, then asks where to save the settings.
       */
      JMenuItem         saveSettingsItem                                  = new JMenuItem(Messages.SAVE_SETTINGS);
      /**
       * Asks for a settings file and loads it, reporting any failure in the status field.
       */
      JMenuItem         loadSettingsItem                                  = new JMenuItem(Messages.LOAD_SETTINGS);
      /**
       * Rebuilds the class loader, analyzes the selected classes and opens the name mapping dialog
       * on nameMappings.
       */
      JMenuItem         namesItem                                         = new JMenuItem(Messages.NAMES);
      /**
       * Its state is copied into ClassMembers.debug by itemStateChanged.
       */
      JCheckBoxMenuItem dumpAnalysisItem                                  ;
      /**
       * Stays disabled until a settings file has been written or text settings have been applied,
       * so the exit paths never auto-save to a location the user has not chosen or loaded.
       */
      JCheckBoxMenuItem autoSaveOnExitItem                                ;

      //
      //  The list of classes that the user can choose from in order to generate
      //  a type library.
      //
      ClassTreeViewPanel classTreePanel                                   = null;

      //
      //  Name of the directory to use when user opens up a dialog to add classes to the list
      //
      String            lastDirectory                                     = "";                          

      //========================================================================

  
      /** Default class name substitutions, filled in by the constructor.
       */
      private static Hashtable defaultNameMappings              = new Hashtable();
  

      //=========================================================================
      //  Main
      //=========================================================================
  
      public static void main(String args[]) {
          // A failure to set the look and feel is ignored, so the frame still opens with the
          // default look.
          try {
              UIManager.setLookAndFeel(decryptString(""));
          } catch (Exception e) {
  	    // do nothing
          }
          // The constructor already sizes the frame to 500 by 400, so centering afterwards uses
          // the final bounds.
          MainDialog dialog = new MainDialog();
          // The title is built from a message template and the library version.
          dialog.setTitle(Messages.translate(Messages.MAIN_DIALOG_TITLE,Version.getVersion()));
          dialog.centerOnScreen();
          dialog.setVisible(true);
      }

      /**
       * Places the frame in the middle of the screen; for a 1920 by 1080 screen and a 500 by 400
       * frame the top-left corner goes to (710, 340).
       */
      private void centerOnScreen() {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension d = toolkit.getScreenSize();
        Rectangle r = getBounds();
        setLocation((d.width-r.width)/2, (d.height-r.height)/2);
      }

      //=========================================================================

      public MainDialog() {

        //
        //   Initialize class name substititon table
        //
        defaultNameMappings.put(decryptString(""),"");
        // Each constructor call puts into the same static table, so a second frame rewrites these
        // entries with the same keys instead of adding duplicates; the nameMappings field already
        // refers to this table object, so these entries are visible through it.
        defaultNameMappings.put(decryptString(""),"");
        defaultNameMappings.put(decryptString(""),"");
        defaultNameMappings.put(decryptString(""),"");
        defaultNameMappings.put(decryptString(""),"");
        defaultNameMappings.put(decryptString(""),"");
        defaultNameMappings.put(decryptString(""),"");
        defaultNameMappings.put(decryptString(""),"");
        defaultNameMappings.put(decryptString(""),"");
        defaultNameMappings.put(decryptString(""),"");
        defaultNameMappings.put(decryptString(""),"");
        defaultNameMappings.put(decryptString(""),"");
        defaultNameMappings.put(decryptString(""),"");
        defaultNameMappings.put(decryptString(""),"");
        defaultNameMappings.put(decryptString(""),"");
        defaultNameMappings.put(decryptString(""),"");
        defaultNameMappings.put(decryptString(""),"");
        defaultNameMappings.put(decryptString(""),"");
        defaultNameMappings.put(decryptString(""),"");
        defaultNameMappings.put(decryptString(""),"");
        defaultNameMappings.put(decryptString(""),decryptString(""));
        defaultNameMappings.put(decryptString(""),decryptString(""));
        defaultNameMappings.put(decryptString(""),decryptString(""));
        defaultNameMappings.put(decryptString(""),decryptString(""));
        defaultNameMappings.put(decryptString(""),decryptString(""));
        defaultNameMappings.put(decryptString(""),decryptString(""));


          // Now make frame
          setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource(decryptString(""))));
          // The content pane has three rows used below: the class tree block at row 1, the button
          // row at row 2 and the status field at row 3.
          getContentPane().setLayout(new GridBagLayout());

          //
          // Add the class selection tree
          //
          GridBagConstraints constraints = new GridBagConstraints();
          // Holds, on a grid, the class tree with its Add button column, the output directory row
          // and the type library name row.
          JPanel classTreeHolder = new JPanel(new GridBagLayout());
          classTreeHolder.setBorder(new CompoundBorder(
                                        BorderFactory.createTitledBorder(decryptString("")),
                                          new EmptyBorder(2,5,3,4)));
          // Created before the jar and path are added below, because both calls go to this panel.
          classTreePanel = new ClassTreeViewPanel();
          // One constraints object is reused for several adds; GridBagLayout copies the
          // constraints on each add, so changing fields afterwards does not move components
          // already added.
          constraints.gridx = 0;
          constraints.gridy = 0;
          constraints.fill = GridBagConstraints.BOTH;
          constraints.weightx = 1;
          constraints.weighty = 1;
          // The tree spans columns 0 to 2 so the Add button column can sit at column 3.
          constraints.gridwidth = 3;
          classTreeHolder.add(classTreePanel, constraints);

          {
            //
            //  Add the jar that the runtime classes come from, or a fallback jar.
            //
            

            String url                                           = null;
            // The resource lookup for Object's class goes to the java.lang package, and for a
            // class loaded from a jar the file part looks like file:/C:/lib/rt.jar!/java/lang/;
            // dropping six characters and cutting at the exclamation mark leaves C:/lib/rt.jar.
            try {
               // When the class is not in a jar the text has no exclamation mark and substring
               // throws, and a null resource throws too, so control moves to the fallback.
               String resourcePath=new Object().getClass().getResource("").getFile();   
               url = resourcePath.substring(6, resourcePath.indexOf('!'));
            }
            catch (Exception e1) {
              try {
                 // The fallback path is built from a system property plus a suffix; if this fails
                 // as well, the trace is printed and url stays null.
                 url = new File(System.getProperty(decryptString("")) + decryptString("")).getAbsolutePath();    
              }
              catch (Exception e2) {
                e2.printStackTrace();
              }
            }
  
            // With no jar located, the tree starts without it rather than failing to open.
            if(url != null) {
               classTreePanel.addJar(url,url+decryptString(""));
            }
          }
          
          //
          //  Finally, we add the current directory.
          //
          {
            // An empty relative File resolves to the process working directory.
            String currentDir = new File("").getAbsolutePath();
  
            // The working directory is added as a path entry after the jar.
            classTreePanel.addPath(currentDir,currentDir+decryptString(""));
          }


          //
          // Add the Add button
          //
          JPanel buttonHolder = new JPanel(new GridBagLayout());
          
          // The Add button is placed at the top of its own column; the glue at row 2 takes all
          // extra height, pushing the button up.
          addButton.addActionListener(this);
          // Insets of 5 on the left keep the button apart from the tree.
          buttonHolder.add(addButton, new GridBagConstraints(0,0,1,1,1.0,0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0,5,2,0), 0,0));
          // The glue's vertical weight of 1 is what keeps the Add button at the top when the
          // window grows.
          buttonHolder.add(Box.createVerticalGlue(), new GridBagConstraints(0,2,1,1,1.0,1.0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));

          // Column 3 of row 0, with no weight, so the tree rather than the button column receives
          // extra width.
          constraints.gridx = 3;
          constraints.gridy = 0;
          constraints.weightx = 0;
          constraints.weighty = 0;
          constraints.fill = GridBagConstraints.VERTICAL;
          constraints.gridwidth = 1;
          
          // Holds the Add button beside the tree.
          classTreeHolder.add(buttonHolder, constraints);

          // Row 1 holds the output directory label, field and Browse button; fill and weights are
          // reset because they were left set for the tree.
          constraints.gridx = 0;
          constraints.gridy = 1;
          constraints.fill = GridBagConstraints.NONE;
          constraints.weightx = 0;
          constraints.weighty = 0;
          // NORTHWEST with a top inset of 10 separates the label from the tree above.
          constraints.anchor = GridBagConstraints.NORTHWEST;
          constraints.insets = new Insets(10,0,1,0);
          // Labels the output directory field.
          classTreeHolder.add(new Label(Messages.OUTPUT_DIRECTORY), constraints);

          {
            //
            //   Now populate output directory with a sensible default
            //
              String currentDir = new File("").getAbsolutePath();

             // 48 columns sets the preferred width; weightx 1 lets the field take the spare width
             // of the row.
             outputDirField = new JTextField(currentDir, 48);
             // Moves to column 1, next to the label.
             constraints.gridx += 1;
             constraints.fill = GridBagConstraints.HORIZONTAL;
             constraints.weightx = 1;
             constraints.insets = new Insets(0,0,0,0);
             // The anchor is reset to CENTER here, so later components in this holder no longer
             // inherit NORTHWEST.
             constraints.anchor = GridBagConstraints.CENTER;
             // The output directory field is added to row 1.
             classTreeHolder.add(outputDirField,constraints);

          }

          // The Browse button takes column 2 of row 1 with a small left gap.
          browseButton.addActionListener(this);
          constraints.gridx++;
          constraints.fill = GridBagConstraints.NONE;
          constraints.weightx = 0;
          constraints.insets = new Insets(0,2,0,0);
          classTreeHolder.add(browseButton,constraints);

          // Row 2 holds the type library name label and field; gridwidth is still 1 from the Add
          // button column.
          constraints.gridx = 0;
          constraints.gridy = 2;
          // The insets are reset so the label does not keep the Browse button's left gap.
          constraints.insets = new Insets(0,0,0,0);
          // Labels the generated IDL file name field.
          classTreeHolder.add(new Label(Messages.NAME_OF_GENERATED_IDL_FILE),constraints);

          {
            //
            //  Now populate the TypelibName through the default.
            //


            // Now create the field to hold the typelib name
            typeLibNameField = new JTextField(5);

          }

  
          // A default name is filled in; loaded settings may replace it later in the constructor.
          typeLibNameField.setText(decryptString(""));
          constraints.gridx = 1;
          constraints.gridy = 2;
          // Spanning two columns lets the name field line up under both the directory field and
          // the Browse button.
          constraints.gridwidth = 2;
          constraints.fill = GridBagConstraints.HORIZONTAL;
          constraints.weightx = 1;

          // The type library name field is added to row 2.
          classTreeHolder.add(typeLibNameField,constraints);

          //
          // Create the button row
          //
  
          GridBagConstraints buttonConstraints = new GridBagConstraints();
  
          // FlowLayout.RIGHT keeps Exit and Generate together at the right edge, in the order they
          // are added.
          JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

          //
          //  Now add the buttons
          //
          exitButton.addActionListener(this);
          buttonConstraints.gridx = 0;
          buttonConstraints.fill =  GridBagConstraints.HORIZONTAL;
          buttonConstraints.gridwidth = 1;
          // Exit is added first, so it shows left of Generate.
          buttonPanel.add(exitButton);


          generateButton.addActionListener(this);
          buttonConstraints.gridx = 1;
          // Generate is added second, at the right end.
          buttonPanel.add(generateButton);

          // These are the constraints used for classTreeHolder: row 1 of the content pane, taking
          // all spare space in both directions.
          buttonConstraints.gridx = 0;
          buttonConstraints.gridy = 1;
          buttonConstraints.weighty = 1;
          buttonConstraints.weightx = 1;
          buttonConstraints.fill = GridBagConstraints.BOTH;


          buttonConstraints.insets = new Insets(1,1,1,1);
          // The class tree block fills the centre of the window.
          getContentPane().add(classTreeHolder, buttonConstraints);


          // The button row goes below the tree at row 2, stretched across but not taking extra
          // height.
          buttonConstraints.gridx = 0;
          buttonConstraints.gridy = 2;
          buttonConstraints.fill = GridBagConstraints.HORIZONTAL;
          buttonConstraints.anchor = GridBagConstraints.SOUTH;
          buttonConstraints.weighty = 0;
          buttonConstraints.weightx = 0;

          // The button row is added to the content pane.
          getContentPane().add(buttonPanel, buttonConstraints);

          //
          //  And finally, the status bar (well, text field)
          //
          statusField = new TextField("",20);
          // Read-only so it can only show messages set by the code.
          statusField.setEditable(false);

          // The status field is the last row, under the buttons.
          buttonConstraints.gridx = 0;
          buttonConstraints.gridy = 3;
          buttonConstraints.insets = new Insets(0,0,0,0);
          buttonConstraints.anchor = GridBagConstraints.SOUTH;
          // The status field is added to the content pane.
          getContentPane().add(statusField, buttonConstraints);

  
        //
        //  Create the menu items
        //
       JMenuBar menuBar                                                  = new JMenuBar();
  
       // File menu: save, load, separator, exit.
       JMenu fileMenu                                                    = new JMenu(decryptString(""));    

       // Options menu: the two check boxes and the name mapping dialog.
       JMenu optionsMenu                                                 = new JMenu(decryptString(""));

       // Help menu: About.
       JMenu helpMenu                                                    = new JMenu(decryptString(""));


        menuBar.add(fileMenu);
        menuBar.add(optionsMenu);
        menuBar.add(helpMenu);
  
        // The menu bar is installed before its menus are filled; filling menus later still shows
        // in the installed bar.
        setJMenuBar(menuBar);

        fileMenu.add(saveSettingsItem);
        fileMenu.add(loadSettingsItem);
        fileMenu.addSeparator();
        fileMenu.add(exitItem);

        // Listeners for the File menu items, all handled by actionPerformed.
        exitItem.addActionListener(this);
        saveSettingsItem.addActionListener(this);
        loadSettingsItem.addActionListener(this);


        // Toggling calls itemStateChanged, which copies the state into ClassMembers.
        dumpAnalysisItem = new JCheckBoxMenuItem(decryptString(""));
        dumpAnalysisItem.addItemListener(this);
        optionsMenu.add(dumpAnalysisItem);
  
        // Added disabled; writeSettingsFile and applySettings enable it once a settings file
        // location is known.
        autoSaveOnExitItem = new JCheckBoxMenuItem(decryptString(""));
        autoSaveOnExitItem.addItemListener(this);
        autoSaveOnExitItem.setEnabled(false);
        optionsMenu.add(autoSaveOnExitItem);
        // The Names item sits in the Options menu after the two check boxes.
        optionsMenu.add(namesItem);
        namesItem.addActionListener(this);
  
        //
        //  About menu
        //
        helpMenu.add(aboutItem);
        // About goes through actionPerformed like the other items.
        aboutItem.addActionListener(this);


          //
          // Size the frame and load any saved settings
          //
          setSize(500,400);
          // Window events come to this frame; windowClosing auto-saves when enabled and then
          // exits.
          addWindowListener(this);

          // Loads the remembered settings at startup; passing true keeps a missing or unreadable
          // file silent, for example on first use when no file exists yet.
          loadSettingsFile(true);
  
    }
  
  // -------------------------------------------------------------------------
  //  ActionListener interface
  // -------------------------------------------------------------------------
  
  public void actionPerformed(ActionEvent evt) {
    
    // Generation path: validate, build the class loader from the panel's classpath, strip the type
    // library name of its extension and write; a name such as MyLib.idl becomes MyLib.
    if(evt.getSource() == generateButton) {
      //
      //  Now, read all the parameters and generate the library
      //
      if(validateInput() == false) return;

      try {

          // The loader has to exist before Main.writeTypeLibrary so the selected classes are
          // resolved on the current classpath.
          GenNetClassLoader.createClassLoader(classTreePanel.getSaneClasspath());              // Create GenNetClassLoader
          String typeLibName = typeLibNameField.getText().trim();
          // Same trimming as validateInput, so the validated name and the written name match.
          if(typeLibName.indexOf('.') != -1) typeLibName = typeLibName.substring(0,typeLibName.indexOf('.'));
          // The status field is passed on so generation can report its own progress.
          Main.writeTypeLibrary(outputDirField.getText(),
                                classTreePanel.getSelectedClassesCommaSeparatedList(),
                                typeLibName,
                                statusField,
                                nameMappings);
  
      }
      catch(Exception x) {
        // Any exception is shown as its text in the status bar; the frame stays open.
        statusField.setText(""+x);
      }

    }
    // Both exit paths save only when auto-save is both enabled and ticked, then end the process
    // with status 0.
    if(evt.getSource() == exitButton) {
      // The save here writes to the last settings location without asking.
      if(autoSaveOnExitItem.isEnabled() && autoSaveOnExitItem.isSelected()) saveSettings(false);
      System.exit(0);
    }
    // Same behaviour as the Exit button.
    if(evt.getSource() == exitItem) {
       if(autoSaveOnExitItem.isEnabled() && autoSaveOnExitItem.isSelected()) {
         saveSettings(false);
       }
       System.exit(0);
    }
    // Starts in the current output directory, and only an approved choice changes the field.
    if(evt.getSource() == browseButton) {

       JFileChooser fileChooser = new JFileChooser();
       fileChooser.setDialogTitle(Messages.OUTPUT_DIRECTORY_DIALOG_TITLE);
       fileChooser.setCurrentDirectory(new File(outputDirField.getText()));
       fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
       // The chooser's approve button uses the given label.
       int result = fileChooser.showDialog(this,decryptString(""));
       if(result == JFileChooser.APPROVE_OPTION) {
           outputDirField.setText(fileChooser.getSelectedFile().getAbsolutePath());
       }
       return;
    }
    // Analysis and the file dialog are handled inside saveSettingsFromMenu.
    if(evt.getSource() == saveSettingsItem) {
       saveSettingsFromMenu();
       return;
    }
    // Failures are reported, unlike the silent load at startup.
    if(evt.getSource() == loadSettingsItem) {
       loadSettingsFromMenu();
       return;
    }
    if(evt.getSource() == namesItem) {
      // The class loader is rebuilt so the analysis sees the classpath as it is now.
      GenNetClassLoader.createClassLoader(classTreePanel.getSaneClasspath());
      showNamesDialog();
      return;
    }
    // Adds a chosen file or directory to the class tree; the chooser starts in the last directory
    // used by this button.
    if(evt.getSource() == addButton) {
       JFileChooser fileChooser = new JFileChooser(
            new File(lastDirectory).getAbsolutePath());

       // The filter narrows what the chooser lists by extension; directories can still be picked.
       fileChooser.setFileFilter(new ExtensionFileFilter(decryptString(""), decryptString("")));
       fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
       int result = fileChooser.showOpenDialog(this);
       if(result == JFileChooser.APPROVE_OPTION) {
          String zipName = fileChooser.getSelectedFile().getAbsolutePath();
          // Names shorter than four characters give an empty extension and so take the path
          // branch; the compare ignores case.
          String fileExt = zipName.length() >= 4 ? zipName.substring(zipName.length()-4,zipName.length()) : "";
          if(fileExt.equalsIgnoreCase(decryptString(""))) {
            // A matching file is added as a jar, and also as a path when GenNetClassLoader.mode is
            // nonzero.
            classTreePanel.addJar(zipName, zipName);
            if(GenNetClassLoader.mode != 0) {
              classTreePanel.addPath(zipName, zipName);
            }
          } else {
            // Any other selection, including a directory, is added as a path.
            classTreePanel.addPath(zipName, zipName);
          }
       }
       // Remembered even when the dialog is cancelled, so the next Add starts where the user left
       // off.
       lastDirectory = fileChooser.getCurrentDirectory().getAbsolutePath();
       return;
    }
    // Opens the About dialog.
    if(evt.getSource() == aboutItem) {
       showAbout();
       return;
    }
  }

  //--------------------------------------------------------------------------------------------------------------


  /** Shows the Names dialog for the selected classes.
   */
  private void showNamesDialog() {
    // The analysis gets the selected class list, the status field, an empty string and a fresh
    // table; its result is what the mapping dialog shows.
    try {
        Hashtable analyzedClasses = Main.analyzeClasses(classTreePanel.getSelectedClassesCommaSeparatedList(),
                                        statusField,
                                        "",
                                        new Hashtable());
        // The dialog receives the nameMappings table itself, so edits made there are what
        // generation and save use afterwards.
        ClassMappingDialog dialog = new ClassMappingDialog(this, analyzedClasses, nameMappings);
        dialog.setVisible(true);
        // The status is cleared once setVisible returns.
        statusField.setText("");
    }
    catch(Exception x) {
        // Failures are printed and also shown in the status bar.
        x.printStackTrace();
        statusField.setText(""+x);
    }

  }
  //--------------------------------------------------------------------------------------------------------------

  /** Shows the About dialog.
   */
  private void showAbout() {
    // A new About dialog is created each time it is opened.
    AboutDialog dialog = new AboutDialog(this);        // Create dialog

    dialog.setVisible(true);
  }

  //=========================================================================
  //   Called by the menu, this analyzes the selected classes and then saves
  //   the user's settings, asking first where to save them.
  //=========================================================================

  private void saveSettingsFromMenu()  {

     //
     //   Analyze the selected classes first; failures are ignored.
     //
     try {
       // The analysis result is discarded; any failure, Errors included since Throwable is caught,
       // is ignored so the save still goes ahead.
       Main.analyzeClasses(classTreePanel.getSelectedClassesCommaSeparatedList(),
                            statusField,
                           "",
                           new Hashtable());
     }catch(Throwable x) {}

     // True makes the user choose the file before writing.
     saveSettings(true);
  }

  //=========================================================================
  //   Collects the current settings and writes them to the settings file.
  //   If requested, a file dialog first lets the user choose where to save
  //   them; writeSettingsFile does the actual work.
  //=========================================================================

  private void saveSettings(boolean precedeWithFileDialog)  {

     // The saved snapshot is rebuilt from the current controls each time; it is replaced even if
     // the user then cancels the dialog.
     settings = new SettingsData();
     settings.classesToGenerate = classTreePanel.getSelectedClassesCommaSeparatedList();
     settings.typeLibraryName   = typeLibNameField.getText();
     settings.outputDirectory   = outputDirField.getText();

     // Stores the same table as nameMappings, not a separate table.
     settings.translations      = nameMappings;
     // The table from ClassMembers is the one written out, with the type library UUID added under
     // an empty-string key that loadSettingsFile reads back from a serialized file.
     settings.classUUIDs        = ClassMembers.getClassUuids();
     settings.classUUIDs.put("",Main.typelibUuid);

     // With the dialog, the chosen directory and file name become the new settings location;
     // cancelling writes nothing.
     if(precedeWithFileDialog == true) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle(Messages.SAVE_SETTINGS_DIALOG_TITLE);
        fileChooser.setCurrentDirectory(new File(settingsDirectory));
        fileChooser.setSelectedFile(new File(settingsFileName));
        fileChooser.setFileFilter(new ExtensionFileFilter(decryptString(""),decryptString("")));
        int result = fileChooser.showDialog(this, decryptString(""));
        if(result == JFileChooser.APPROVE_OPTION) {
           settingsDirectory = fileChooser.getCurrentDirectory().getAbsolutePath();
           settingsFileName  = fileChooser.getSelectedFile().getName();
           // Writes to the location just chosen.
           writeSettingsFile();
           if(GenNetClassLoader.mode != 0) writeSettingsFile();
        }else return;
     } else writeSettingsFile();
  }

  //--------------------------------------------------------------------------------------------------------------

  private void writeSettingsFile()  {

     try {
        // The file is resolved from the current directory and name fields, which the load and save
        // dialogs keep up to date.
        File settingsFile = new File(settingsDirectory,settingsFileName);
        FileOutputStream os = new FileOutputStream(settingsFile);
        PrintWriter pw = new PrintWriter(os);
        
        // Sections in order: header lines, selected classes, the library name with its UUID and
        // output directory, the auto-save flag, the name translations, the class UUIDs and the
        // classpath.
        pw.println(decryptString(""));
        pw.println(decryptString(""));
        // Selected classes are written as one comma-separated text.
        pw.println(decryptString("")+settings.classesToGenerate+decryptString(""));
        // The library UUID is written here from Main.typelibUuid.
        pw.println(decryptString("")+settings.typeLibraryName+decryptString("")+Main.typelibUuid+decryptString("")+settings.outputDirectory+decryptString(""));
        // Records whether auto-save is on, the flag applySettings restores when the file is loaded
        // again.
        pw.println(decryptString("")+(autoSaveOnExitItem.isEnabled() && autoSaveOnExitItem.isSelected())+decryptString(""));
        pw.println(decryptString(""));
        // A missing table is replaced by an empty one so the loop below simply writes no entries.
        if(settings.translations == null) settings.translations  = new Hashtable();
        // One line is written per translation, in the table's enumeration order.
        for(Enumeration keys = settings.translations.keys();  keys.hasMoreElements(); ) {

            String key   = keys.nextElement() + "";
            String value = settings.translations.get(key) + "";
            // Math.min keeps the substring in range for an empty key, where it drops nothing.
            if(key.startsWith("") == true) key = decryptString("") + key.substring(Math.min(1, key.length()));
            pw.println(decryptString("")+key+decryptString("")+value+decryptString(""));
        }
        pw.println(decryptString(""));
        pw.println(decryptString(""));
        // As with translations, a missing UUID table writes an empty section.
        if(settings.classUUIDs == null) settings.classUUIDs  = new Hashtable();

        // One line per class whose value is a string array.
        for(Enumeration classes = settings.classUUIDs.keys(); classes.hasMoreElements(); ) {

           String className  = classes.nextElement() + "";
           Object uuidObject = settings.classUUIDs.get(className);

           // Only array entries are written
           if(uuidObject instanceof String[]) {
               String[] classEntry = (String[]) uuidObject;

               // The first three elements of the array are written for the class.
               pw.println(decryptString("")+className+decryptString("")+classEntry[0]+decryptString("")+classEntry[1]+decryptString("")+classEntry[2]+decryptString(""));
           }
       }


       pw.println(decryptString(""));
       // The panel's classpath string is written, the part applySettings hands back to
       // setClasspath.
       pw.println(decryptString("")+ classTreePanel.getSaneClasspathString()+decryptString(""));
       pw.println(decryptString(""));


       // PrintWriter hides write errors, so checkError after close is what turns a failed write
       // into an IOException with the file path.
       pw.close(); 
       os.close();
       // A write failure is raised here as an IOException naming the file.
       if(pw.checkError()) throw new IOException(settingsFile.getPath());                  // PrintWriter hides its write errors
       // The canonical path shows the resolved location in the status bar.
       statusField.setText(Messages.translate(Messages.SETTINGS_SAVED_TO,settingsFile.getCanonicalPath()));
       autoSaveOnExitItem.setEnabled(true);           // So we can do the automatic save
    }catch(IOException x) {
       // A failed save leaves auto-save as it was and only shows the error.
       statusField.setText(""+x);
    }

  }

  //--------------------------------------------------------------------------------------------------------------

  void loadSettingsFromMenu() {

       // Starts at the current settings location, and only an approved choice replaces it before
       // loading.
       JFileChooser fileChooser = new JFileChooser();
       fileChooser.setDialogTitle(Messages.LOAD_SETTINGS_DIALOG_TITLE);
       fileChooser.setCurrentDirectory(new File(settingsDirectory));
       fileChooser.setSelectedFile(new File(settingsFileName));
       fileChooser.setFileFilter(new ExtensionFileFilter(decryptString(""),decryptString("")));
       int result = fileChooser.showDialog(this, decryptString(""));
       if(result == JFileChooser.APPROVE_OPTION) {
          settingsDirectory = fileChooser.getCurrentDirectory().getAbsolutePath();
          settingsFileName  = fileChooser.getSelectedFile().getName();
          // False lets load failures show in the status field.
          loadSettingsFile(false);
       }else return;

    }


  //=========================================================================
  //   Applies the settings read from a text settings file.
  //=========================================================================

  private void applySettings(XmlNode root) {

     // SettingsData parses the tree into its elements and tables.
     SettingsData parser = new SettingsData(root);

     // The classpath part is optional; when present it is restored before selecting classes.
     if(parser.extraElement != null) {
        String classPath = parser.extraElement.text;

        classTreePanel.setClasspath(classPath);
     }
     // The selection comes from the product element's text.
     classTreePanel.setClassesSelected(parser.productElement.text);
     // Name, output directory and UUID are read from attributes of the company element and turned
     // into text with +"".
     typeLibNameField.setText(parser.companyElement.attributes.get(decryptString(""))+"");
     outputDirField.setText(parser.companyElement.attributes.get(decryptString(""))+"");

     // Sets the global type library UUID that generation and saving use.
     Main.typelibUuid          = parser.companyElement.attributes.get(decryptString(""))+"";
      
     // Replaces the mapping table, so later dialogs and saves use the loaded mappings.
     nameMappings              = parser.classNames;
     classUuids                = parser.memberNames;
     // The loaded UUIDs are also pushed into ClassMembers.
     ClassMembers.setClassUuids(classUuids);

     // Loading a text settings file gives a known location, so auto-save becomes available.
     autoSaveOnExitItem.setEnabled(true);
     // Ticked only when the stored flag text matches exactly.
     autoSaveOnExitItem.setSelected(parser.contactElement.text.equals(decryptString("")));           // Restore the auto-save choice

  }

  //--------------------------------------------------------------------------------------------------------------

  void loadSettingsFile(boolean ignoreFailures) {

    // Fresh defaults, replaced when a serialized file is read.
    SettingsData  setData  = new SettingsData();
    String        message  = "";
    String        fileName = "";
    // Kept outside the try so the catch can close it on failure.
    FileInputStream is     = null;
  try {

       // The file is resolved from the directory and name fields, the same pair the save path
       // uses.
       File settingsFile = new File(settingsDirectory,settingsFileName);
       // The path string is used both for the extension test and in the status message.
       fileName = settingsFile.getPath();
       is = new FileInputStream(settingsFile);

       //
       //  Files with the text extension are read as text settings; any other
       //  file is read as serialized SettingsData.
       //

       if(fileName.toLowerCase().endsWith(decryptString(""))  == true) {
            // A pushback of two characters is given to the XmlNode parser; closing the reader also
            // closes the file stream.
            PushbackReader pr      = new PushbackReader(new InputStreamReader(is),2);
            XmlNode root    = new XmlNode(pr);
            pr.close();                                                               // Must close
            // The parsed settings are applied to the controls.
            applySettings(root);
            // With GenNetClassLoader.mode zero, the text file is the whole load and the method
            // reports and returns here.
            if(GenNetClassLoader.mode == 0) {
                statusField.setText(Messages.translate(Messages.SETTINGS_LOADED_FROM,fileName));
                return;
            }
       }

       // resolveClass is overridden so every class named in the stream is checked by
       // isSettingsClass before loading; any other class stops the read with an
       // InvalidClassException, caught below.
       ObjectInputStream ois = new ObjectInputStream(is) {
           protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
               if(!isSettingsClass(desc.getName())) {
                   throw new InvalidClassException(desc.getName(), "class not allowed in settings file");
               }
               return super.resolveClass(desc);
           }
       };
       // The cast fails with an exception, and so goes to the catch, when the top object is not a
       // SettingsData.
       setData = (SettingsData) ois.readObject();
       ois.close();

       //
       //  Now, set the various fields :-)
       //

       classTreePanel.setClassesSelected(setData.classesToGenerate);
       // Controls and tables are replaced in bulk from the loaded object.
       typeLibNameField.setText(setData.typeLibraryName);
       outputDirField.setText(setData.outputDirectory);

       // The tables from the file replace the ones in use.
       nameMappings                    = setData.translations;
       classUuids                      = setData.classUUIDs;
       // The extra list is kept only in this field.
       extraList                       = setData.imports;

       //
       //   Access options and update memory :-)
       //

       if(setData.classUUIDs != null) {
          // Only when UUIDs were present does ClassMembers get them.
          ClassMembers.setClassUuids(setData.classUUIDs);


          // The library UUID was stored by saveSettings under the empty-string key; it is applied
          // only when present.
          Object      libUuid  = setData.classUUIDs.get("");
          if(libUuid != null) Main.typelibUuid = ((String) libUuid);
        }

       // Closed on success; the catch closes it on failure.
       is.close();
    }catch(Exception x) {
         // Closing errors are ignored because the load has already failed.
         if(is != null) try { is.close(); } catch(IOException e) { }
         // At startup any failure, such as a missing file, leaves the defaults in place without a
         // message.
         if(ignoreFailures == true) return;
         // Otherwise the exception text is shown in the status bar.
         statusField.setText(""+x);
         return;
    }
    
    // The load is reported with the path that was read.
    statusField.setText(Messages.translate(Messages.SETTINGS_LOADED_FROM,fileName));
    return;
  }

  //--------------------------------------------------------------------------------------------------------------

  /** Tells whether a class may appear in a serialized settings file.
   */
  private static boolean isSettingsClass(String name) {
    // Counts leading brackets; for an array name such as [[Ljava.util.Vector; the count is 2 and
    // the name is cut down to java.util.Vector before the checks below.
    int i = 0;
    while(i < name.length() && name.charAt(i) == '[') i++;
    if(i > 0) {
       // A name made only of brackets has no element type and is refused.
       if(i >= name.length()) return false;
       // A letter other than L marks a primitive element type, as in [I, and is allowed.
       if(name.charAt(i) != 'L') return true;                                    // Array of primitives
       // An object array name must end in a semicolon; without one it is refused.
       if(!name.endsWith(";")) return false;
       // Drops the brackets and the L before, and the semicolon after, the element class name.
       name = name.substring(i + 1, name.length() - 1);
    }
    // SettingsData itself and its nested classes, whose names carry a dollar sign after it, are
    // allowed.
    String settingsClass = SettingsData.class.getName();
    // Exact name or nested-class prefix of SettingsData passes.
    if(name.equals(settingsClass) || name.startsWith(settingsClass + "$")) return true;
    // Otherwise only classes directly in java.lang or java.util pass; java.util.concurrent.Foo has
    // the package java.util.concurrent and is refused, as is any class in the default package.
    int dot = name.lastIndexOf('.');
    String pkg = dot == -1 ? "" : name.substring(0, dot);
    return pkg.equals("java.lang") || pkg.equals("java.util");
  }

  //--------------------------------------------------------------------------------------------------------------


  // -------------------------------------------------------------------------
  //  WindowListener interface
  // -------------------------------------------------------------------------

  public void windowOpened(WindowEvent event) {
  }

  /**
   * Closing the window follows the same rule as the Exit button: auto-save only when enabled and
   * ticked, then exit.
   */
  public void windowClosing(WindowEvent event) {
     if(autoSaveOnExitItem.isEnabled() && autoSaveOnExitItem.isSelected()) saveSettings(false);
     System.exit(0);
  }

  /**
   * Left empty; the WindowListener interface requires it.
   */
  public void windowClosed(WindowEvent event) {
  }

  /**
   * Left empty; the WindowListener interface requires it.
   */
  public void windowIconified(WindowEvent event) {
  }

  /**
   * Left empty; the WindowListener interface requires it.
   */
  public void windowDeiconified(WindowEvent event) {
  }

  /**
   * Left empty; the WindowListener interface requires it.
   */
  public void windowActivated(WindowEvent event) {
  }

  /**
   * Left empty; the WindowListener interface requires it.
   */
  public void windowDeactivated(WindowEvent event) {
  }

  // -------------------------------------------------------------------------
  //  Input validation
  // -------------------------------------------------------------------------

    private boolean validateInput() {
      
      // Checks run in order and only the first failure sets the status message.
      boolean isOK = true;
      // An empty selection fails first, before the name is looked at.
      String classes = classTreePanel.getSelectedClassesCommaSeparatedList();
      String typeLibName = typeLibNameField.getText().trim();
      // The name is trimmed and cut at its first dot, as in generation: Lib.idl gives Lib, and
      // .idl gives an empty name that fails the next check.
      if(typeLibName.indexOf('.') != -1) typeLibName = typeLibName.substring(0,typeLibName.indexOf('.'));

      // No selected classes means nothing to generate.
      if(classes.length() == 0) {
          statusField.setText(decryptString(""));
          isOK = false;
      }else if(typeLibName.trim().length() == 0) {
          // Reported when the name is empty after trimming and cutting at the dot.
          statusField.setText(Messages.TYPE_LIBRARY_NAME_NOT_SPECIFIED);
          isOK = false;

      }else if(typeLibName.indexOf(' ') != -1 || typeLibName.indexOf('\t') != -1) {
            statusField.setText(Messages.TYPE_LIBRARY_NAME_NO_WHITESPACE);
            isOK= false;
      }
      // False means the caller returns without generating.
      return isOK;
    }
      
  //=========================================================================
  //   An item state changed in one of the checkbox items.
  //=========================================================================

  public void itemStateChanged(ItemEvent event) {
      // Called for either check box; the debug flag always follows the dump item's state,
      // whichever item changed.
      ClassMembers.debug      = dumpAnalysisItem.getState();
      // Set to true on every change, whichever item changed.
      ClassMembers.emitOutput = true;
  }
  /**
   * Each character is XORed with one of five fixed values chosen by its index modulo 5, so
   * positions 0 and 5 use the same value; the result has the same length, and applying the method
   * twice gives back the input.
   */
  private static String decryptString(String s){
        char[] chars = s.toCharArray();
        for(int i = 0, l = chars.length; i < l; i++){
            char c = chars[i];
            switch(i % 5){
                case 0:
                    // Index modulo 5 equal to 0 uses this value.
                    c = (char)(c ^ 0x62);
                    break;
                case 1:
                    // Index modulo 5 equal to 1 uses this value.
                    c = (char)(c ^ 0x57);
                    break;            
                case 2:
                    // Index modulo 5 equal to 2 uses this value.
                    c = (char)(c ^ 0x31);
                    break;            
                case 3:
                    // Index modulo 5 equal to 3 uses this value.
                    c = (char)(c ^ 0x03);
                    break;            
                default:
                    // The remaining case, index modulo 5 equal to 4.
                    c = (char)(c ^ 0x6c);
            }
            chars[i] = c;
        }
        // The altered characters are returned as a new string.
        return new String(chars);
    }


//======================================================================================================================

};
