/*
 * A modal AWT dialog for editing a list of class names held in a StringBuffer the caller passes
 * in, which serves as both input and output. The constructor splits the buffer's text into tokens,
 * builds a form with a name field, a sorted list and four buttons, and inserts each token through
 * addSortedItem. Typing enables Add only when GenNetClassLoader resolves the trimmed name, and
 * selecting a list item enables Remove. OK overwrites the buffer with the current list, while
 * Cancel leaves it as it was.
 */
package com.lantelio.java2com;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

//
// ClassSelectDialog
//
// Dialog to create COM class list
//

class ClassSelectDialog extends Dialog implements ItemListener, ActionListener, TextListener {

  private TextField nameField = new TextField();
  private List classList = new List(15);
  private Button addButton, removeButton, okButton, cancelButton;
  private Vector pendingNames = new Vector();
  /**
   * Same StringBuffer object the caller passed in; only the OK handler writes to it, so the caller
   * sees the edit through its own reference.
   */
  StringBuffer result;

  ClassSelectDialog(Frame frame, StringBuffer nameList) {
    super(frame, true);
    result = nameList;

    // create dialog ui
    setTitle(Messages.CLASS_DIALOG_TITLE);
    // nameList+"" turns the buffer into a String, and the tokens are split on the characters
    // returned by xorString; StringTokenizer skips empty tokens, so a buffer holding only
    // delimiters yields no names.
    StringTokenizer names = new StringTokenizer(nameList+"",xorString(""));
    while(names.hasMoreTokens())  {
      pendingNames.addElement(names.nextToken());
    }
    // Every component gets REMAINDER width and fills both ways, so each sits on its own full-width
    // row, in the order it is added.
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weightx = 1.0;
    GridBagLayout layout = new GridBagLayout();
    setLayout(layout);
    Label label = new Label(Messages.NEW_NAME);
    layout.setConstraints(label, c);
    add(label);
    layout.setConstraints(nameField, c);
    add(nameField);
    label = new Label(Messages.EXISTING_CLASSES_INTERFACES);
    layout.setConstraints(label, c);
    add(label);
    layout.setConstraints(classList, c);
    add(classList);
    Panel panel = new Panel(new FlowLayout());
    addButton = new Button(Messages.ADD);
    panel.add(addButton);
    removeButton = new Button(Messages.REMOVE);
    panel.add(removeButton);
    okButton = new Button(Messages.OK);
    panel.add(okButton);
    cancelButton = new Button(Messages.CANCEL);
    panel.add(cancelButton);
    layout.setConstraints(panel, c);
    add(panel);
    // Going through addSortedItem collapses duplicate input names into one entry and leaves the
    // list sorted from the start.
    for (Enumeration e=pendingNames.elements() ; e.hasMoreElements() ;)  {
      addSortedItem(e.nextElement()+"");
    }

    // register for events
    classList.addItemListener(this);
    addButton.addActionListener(this);
    removeButton.addActionListener(this);
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    nameField.addTextListener(this);
    // Add waits for a resolvable name and Remove waits for a selection, so both start disabled.
    addButton.setEnabled(false);
    removeButton.setEnabled(false);

    // setup properties
    pack();
  }

  /**
   * Keeps classList in ascending String.compareTo order and returns the index of name. It stops at
   * the first item that is equal, returning that index with no insertion, or greater, inserting
   * before it. Example: list [A, C] with name B gives B>A at i=0, then B<C at i=1, so B goes in at
   * 1, making [A, B, C]. If name sorts last or the list is empty, it is appended.
   */
  int addSortedItem(String name)  {
    for (int i=0, l=classList.getItemCount() ; i<l ; i++)  {
      String item = classList.getItem(i);
      if (name.equals(item))
        return i;
      if (name.compareTo(item) < 0)  {
        classList.addItem(name, i);
        return i;
      }
    }
    classList.add(name);
    return classList.getItemCount()-1;
  }

  /**
   * Runs on every edit of nameField; a blank entry, or any exception from
   * GenNetClassLoader.getClassForName, marks the name invalid and disables Add.
   */
  public void textValueChanged(TextEvent e)  {
    String name = nameField.getText().trim();
    boolean isValid = true;
    if (name.length() != 0)  {
      try {
        GenNetClassLoader.getClassForName(name);
      } catch (Exception ex)  {
        isValid = false;
      }
    }
    else
      isValid = false;

    // enable/disable as required
    addButton.setEnabled(isValid);
  }

  /**
   * Any item event from the list enables Remove; nothing here disables it again.
   */
  public void itemStateChanged(ItemEvent e)  {
    if (e.getSource() == classList)  {
      removeButton.setEnabled(true);
    }
  }

  public void actionPerformed(ActionEvent event)  {

    // handle ok action
    if (event.getSource() == okButton)  {
      // The buffer is cleared first, so the output holds exactly the list items, each followed by
      // one space, with a trailing space after the last.
      result.setLength(0);
      for (int i=0, l=classList.getItemCount() ; i<l ; i++)
        result.append(classList.getItem(i)+" ");
      dispose();
    }

    // handle cancel action
    else if (event.getSource() == cancelButton)  {
      dispose();
    }

    // add name to class list if not already there
    else if (event.getSource() == addButton)  {
      String name = nameField.getText().trim();
      // addSortedItem returns early for a name already present, so repeated Add clicks create no
      // duplicates.
      addSortedItem(name);
    }

    // remove name from class list
    if (event.getSource() == removeButton)  {
      // After removal the selection moves to the item now at the same index, or to the new last
      // item if the removed one was last; an emptied list disables Remove.
      int selectedIndex = classList.getSelectedIndex();
      classList.remove(selectedIndex);
      if (selectedIndex >=  classList.getItemCount())
        selectedIndex = classList.getItemCount() - 1;
      if (selectedIndex >= 0) {
        classList.select(selectedIndex);
      } else {
        removeButton.setEnabled(false);
      }
    }
  }
  
  // Decodes an obfuscated string
  private static String xorString(String str)  {
    // XORs each character with one of five key values picked by index modulo 5, so the key repeats
    // every five characters and applying the method twice gives back the input.
    char[] chrs = str.toCharArray();
    int ix, len = chrs.length;
    for (ix = 0; ix < len; ix++)
      chrs[ix] ^= ix%5==0?93:ix%5==1?23:ix%5==2?82:ix%5==3?97:29;
    return new String(chrs);
  }
}
