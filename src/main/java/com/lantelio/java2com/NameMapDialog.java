/*
 * A modal dialog that edits a Hashtable of Java-to-COM name mappings, drawing on a Hashtable that
 * maps analyzed Class objects to ClassMembers. The constructor fills a class Choice with a blank
 * first entry followed by sorted class names, and fills a sorted mappingList with one text row per
 * existing mapping. Choosing a class loads its methods and fields into memberChoice and keeps the
 * matching Method and Field objects in memberObjects at the same indices. Choosing the blank entry
 * switches a CardLayout to a free-text member field instead. The add buttons replace any row with
 * the same Java-name prefix, Close parses every row back into the table, and Cancel leaves the
 * table unchanged.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Choice;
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
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class NameMapDialog extends Dialog implements ItemListener, ActionListener, TextListener {

  private Choice classChoice = new Choice();
  private Choice memberChoice = new Choice();
  private TextField memberNameField = new TextField();
  /**
   * Holds memberNameField and memberChoice as two cards, and itemStateChanged picks which one is
   * visible.
   */
  Panel cardPanel = new Panel();
  private TextField comNameField = new TextField();
  private List mappingList = new List(15);
  private Button addClassButton, addMemberButton;
  private Button removeButton, closeButton, cancelButton;
  /**
   * Keyed by Class objects; each value is cast to ClassMembers when a class is selected.
   */
  private Hashtable classInfos;
  /**
   * The caller's table, edited in place; only the Close handler writes to it.
   */
  private Hashtable nameMappings;
  /**
   * Runs parallel to memberChoice, where element i is the Method or Field shown as item i. It is
   * null until a class loads and is reset to null on every class change.
   */
  private Vector memberObjects;

  NameMapDialog(Frame frame, Hashtable analyzedClasses, Hashtable mappings)  {
    super(frame, true);

    // assign args
    setTitle(Messages.NAMES_DIALOG_TITLE);
    classInfos = analyzedClasses;
    nameMappings = mappings;

    // create dialog ui
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weightx = 1.0;
    GridBagLayout layout = new GridBagLayout();
    setLayout(layout);
    Panel classPanel = new Panel(new BorderLayout());
    Label classLabel = new Label(Messages.JAVA_CLASS_INTERFACE);
    classPanel.add(classLabel, BorderLayout.WEST);
    classPanel.add(classChoice, BorderLayout.CENTER);
    layout.setConstraints(classPanel, c);
    add(classPanel);
    Panel memberPanel = new Panel(new BorderLayout());
    Label memberLabel = new Label(Messages.MEMBER);
    memberPanel.add(memberLabel, BorderLayout.WEST);

    /*
      memberChoice is shown when a class is chosen, memberNameField when the empty entry is chosen
      use card layout to show appropriate one at the required time
    */
    cardPanel.setLayout(new CardLayout());
    cardPanel.add(xorString(""), memberNameField);
    cardPanel.add(xorString(""), memberChoice);
    memberPanel.add(cardPanel, BorderLayout.CENTER);
    layout.setConstraints(memberPanel, c);
    add(memberPanel);
    Panel comNamePanel = new Panel(new BorderLayout());
    Label comNameLabel = new Label(Messages.COM_NAME);
    comNamePanel.add(comNameLabel, BorderLayout.WEST);
    comNamePanel.add(comNameField, BorderLayout.CENTER);
    layout.setConstraints(comNamePanel, c);
    add(comNamePanel);
    Panel addPanel = new Panel(new FlowLayout());
    addClassButton = new Button(Messages.ADD_CLASS_NAME_MAP);
    addPanel.add(addClassButton);
    addMemberButton = new Button(Messages.ADD_MEMBER_NAME_MAP);
    addPanel.add(addMemberButton);
    layout.setConstraints(addPanel, c);
    add(addPanel);
    Label mappingsLabel = new Label(Messages.EXISTING_NAME_CHANGES);
    layout.setConstraints(mappingsLabel, c);
    add(mappingsLabel);
    layout.setConstraints(mappingList, c);
    add(mappingList);
    Panel buttonPanel = new Panel(new FlowLayout());
    removeButton = new Button(Messages.REMOVE_SELECTED);
    buttonPanel.add(removeButton);
    closeButton = new Button(Messages.CLOSE);
    buttonPanel.add(closeButton);
    cancelButton = new Button(Messages.CANCEL);
    buttonPanel.add(cancelButton);
    layout.setConstraints(buttonPanel, c);
    add(buttonPanel);
    // The blank entry stands for no class. Any non-empty name compares greater than it, so
    // addClassChoice never inserts ahead of it and it stays at index 0.
    classChoice.add("");
    for (Enumeration e=classInfos.keys() ; e.hasMoreElements() ;)  {
      addClassChoice(((Class) e.nextElement()).getName());
    }
    // A key with no space gets a prefix from xorString, and each row is the Java name, a separator
    // and the mapped value, so class and member mappings share one sorted column.
    for (Enumeration e=nameMappings.keys() ; e.hasMoreElements() ;)  {
      String key = e.nextElement()+"";
      String javaName = key;
      if (javaName.indexOf(" ") == -1)
        javaName = xorString("")+javaName;
      addMapping(javaName+xorString("")+nameMappings.get(key)+"");
    }
    classChoice.addItemListener(this);
    memberChoice.addItemListener(this);
    mappingList.addItemListener(this);
    addClassButton.addActionListener(this);
    addMemberButton.addActionListener(this);
    removeButton.addActionListener(this);
    closeButton.addActionListener(this);
    cancelButton.addActionListener(this);
    comNameField.addTextListener(this);
    memberNameField.addTextListener(this);
    addClassButton.setEnabled(false);
    addMemberButton.setEnabled(false);
    removeButton.setEnabled(false);

    // setup properties
    pack();
  }

  /**
   * With the blank class chosen, only a member mapping can be added, and it needs both a valid
   * member name and a valid COM name. With a class chosen, a class mapping needs a valid COM name,
   * and a member mapping also needs a selected member.
   */
  public void textValueChanged(TextEvent e)  {
    boolean isValid = isValidComName();
    if (classChoice.getSelectedItem().equals("")) {
      addClassButton.setEnabled(false);
      addMemberButton.setEnabled(isValidMemberName() && isValid);
    } else {
      addClassButton.setEnabled(isValid);
      addMemberButton.setEnabled(isValid && memberChoice.getSelectedIndex() != -1);
    }
  }

  /**
   * Valid when the trimmed text is non-empty and every character is a Java identifier part; for
   * example "get2" passes, while "get x" fails on the space.
   */
  private boolean isValidMemberName()  {
    char[] chrs = memberNameField.getText().trim().toCharArray();
    boolean isValid = chrs.length != 0;
    for (int i=0 ; i<chrs.length ; i++)
      if (!(Character.isJavaIdentifierPart(chrs[i])))  {
        isValid = false;
        break;
      }
    return isValid;
  }

  /**
   * Unlike isValidMemberName, an empty field counts as valid here because the loop never runs.
   */
  private boolean isValidComName()  {
    char[] chrs = comNameField.getText().trim().toCharArray();
    boolean isValid = true;
    for (int i=0 ; i<chrs.length ; i++)
      if (!(Character.isJavaIdentifierPart(chrs[i])))  {
        isValid = false;
        break;
      }
    return isValid;
  }

  /**
   * Inserts before the first item that compares greater, or else appends; there is no duplicate
   * check.
   */
  void addClassChoice(String name)  {
    for (int i=0, l=classChoice.getItemCount() ; i<l ; i++)  {
      if (name.compareTo(classChoice.getItem(i)) < 0)  {
        classChoice.insert(name, i);
        return;
      }
    }
    classChoice.add(name);
  }

  /**
   * Same sorted insertion as addClassChoice, but it returns the index so the caller can select the
   * new row; callers remove any matching row first, since this method does not.
   */
  int addMapping(String name)  {
    for (int i=0, l=mappingList.getItemCount() ; i<l ; i++)  {
      if (name.compareTo(mappingList.getItem(i)) < 0)  {
        mappingList.addItem(name, i);
        return i;
      }
    }
    mappingList.add(name);
    return mappingList.getItemCount()-1;
  }

  public void actionPerformed(ActionEvent event)  {

    // handle close action
    if (event.getSource() == closeButton)  {
      // The table is cleared and rebuilt from every row, so rows removed from the list drop out of
      // it. Each row is split at the first occurrence of the xorString separator, and a leading
      // prefix is cut by at most two characters. The COM name starts three characters after the
      // separator's index and loses its last character, and Math.min and Math.max keep these
      // substrings inside short rows.
      nameMappings.clear();
      String[] list = mappingList.getItems();
      for (int i=0 ; i<list.length ; i++)   {
        String javaName = list[i].substring(0, list[i].indexOf(xorString("")));
        if (javaName.startsWith(xorString("")))
          javaName = javaName.substring(Math.min(2, javaName.length()));
        String comName = list[i].substring(Math.min(list[i].indexOf(xorString(""))+3, list[i].length()));
        comName = comName.substring(0, Math.max(0, comName.length()-1));
        nameMappings.put(javaName, comName);
      }
      dispose();
    }

    // handle cancel action
    else if (event.getSource() == cancelButton)  {
      dispose();
    }

    // handle adding a class name mapping
    else if (event.getSource() == addClassButton)  {
      // The chosen name is resolved again and replaced by the Class object's toString text. If the
      // class is not found, the exception is swallowed and nothing is added.
      try {
        String className = classChoice.getSelectedItem();
        className = GenNetClassLoader.getClassForName(className)+"";
        String[] list = mappingList.getItems();
        // Only the first row starting with this class prefix is removed before the new row is
        // inserted.
        for (int i=0 ; i<list.length ; i++)   {
          if (list[i].startsWith(className+xorString("")))  {
            mappingList.remove(i);
            break;
          }
        }
        int index = addMapping(new StringBuffer().append(className).append(xorString("")).append(comNameField.getText().trim()).append("").toString());
        mappingList.select(index);
        removeButton.setEnabled(true);
      } catch (ClassNotFoundException ex) {}
    }

    // handle adding a member name mapping
    else if (event.getSource() == addMemberButton)  {
      // With the blank class chosen, the Java name is a prefix plus the untrimmed member field
      // text. Otherwise it is the toString of the Method or Field at the selected memberChoice
      // index.
      String javaName;
      if (classChoice.getSelectedItem().equals(""))
        javaName = xorString("")+memberNameField.getText();
      else
        javaName = memberObjects.elementAt(memberChoice.getSelectedIndex())+"";
      javaName = javaName+xorString("");
      String[] list = mappingList.getItems();
      for (int i=0 ; i<list.length ; i++)   {
        if (list[i].startsWith(javaName))  {
          mappingList.remove(i);
          break;
        }
      }
      // javaName already ends in the separator, so the row is that text followed by the trimmed
      // COM name.
      int index = addMapping(javaName+""+comNameField.getText().trim()+"");
      mappingList.select(index);
      removeButton.setEnabled(true);
    }

    // remove the selected name mapping
    if (event.getSource() == removeButton)  {
      // After removal the selection moves to the row now at the same index, or to the last row; an
      // emptied list disables Remove.
      int selectedIndex = mappingList.getSelectedIndex();
      mappingList.remove(selectedIndex);
      if (selectedIndex >=  mappingList.getItemCount())
        selectedIndex = mappingList.getItemCount() - 1;
      if (selectedIndex >= 0) {
        mappingList.select(selectedIndex);
      } else {
        removeButton.setEnabled(false);
      }
    }
  }

  public void itemStateChanged(ItemEvent e)  {

    // if class has been changed, load the members falling back to classname edit
    if (e.getSource() == classChoice)  {
      // Clearing the COM name, the member items and memberObjects on each class change keeps
      // indices from pointing at the previous class's members.
      comNameField.setText("");
      memberChoice.removeAll();
      memberObjects = null;
      String name = classChoice.getSelectedItem();
      if (name.equals(""))  {
        ((CardLayout) cardPanel.getLayout()).show(cardPanel, xorString(""));
        addClassButton.setEnabled(false);
      } else {
        addClassButton.setEnabled(true);
        ((CardLayout) cardPanel.getLayout()).show(cardPanel, xorString(""));
        try {
          Class cls = GenNetClassLoader.getClassForName(name);
          // Members come from classInfos under the resolved Class. Each method's item label is its
          // name plus a slice cut from the Method's toString text.
          ClassMembers members = (ClassMembers) classInfos.get(cls);
          Vector methods = members.getMethods();
          memberObjects = new Vector();
          for(Enumeration e1 = methods.elements();e1.hasMoreElements();) {
            Method m = (Method)e1.nextElement();
            name = m+"";
            name = name.substring(name.indexOf(""));
            name = name.substring(0, name.indexOf("")+1);
            memberChoice.add(m.getName()+name);
            memberObjects.addElement(m);
          }
          // Fields follow all methods and show bare names; memberObjects is filled in the same
          // order, so its indices match memberChoice.
          for(Enumeration e2 = members.getFields().elements();e2.hasMoreElements();) {
            Field f = (Field)e2.nextElement();
            memberChoice.add(f.getName());
            memberObjects.addElement(f);
          }
        } catch (ClassNotFoundException ex) {};
        addClassButton.setEnabled(true);
      }
    }

    // if member has changed, clear the COM name
    else if (e.getSource() == memberChoice)  {
      // A new member clears the COM name so the previous entry is not carried over to it.
      comNameField.setText("");
    }

    // if selection changed, enable remove button while an entry is selected
    else if (e.getSource() == mappingList)  {
      // Remove stays enabled only while a row is selected.
      removeButton.setEnabled(mappingList.getSelectedIndex() != -1);
    }
  }
  
  // Decodes an obfuscated string
  private static String xorString(String str)  {
    // Same character-by-character XOR as in ClassSelectDialog, with its own five-value key
    // repeating by index modulo 5.
    char[] chrs = str.toCharArray();
    int ix, len = chrs.length;
    for (ix = 0; ix < len; ix++)
      chrs[ix] ^= ix%5==0?121:ix%5==1?59:ix%5==2?56:ix%5==3?40:13;
    return new String(chrs);
  }
}
