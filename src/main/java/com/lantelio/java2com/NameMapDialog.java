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
  Panel cardPanel = new Panel();
  private TextField comNameField = new TextField();
  private List mappingList = new List(15);
  private Button addClassButton, addMemberButton;
  private Button removeButton, closeButton, cancelButton;
  private Hashtable classInfos;
  private Hashtable nameMappings;
  private Vector memberObjects;

  NameMapDialog(Frame frame, Hashtable ci, Hashtable nm)  {
    super(frame, true);

    // assign args
    setTitle(Messages.NAMES_DIALOG_TITLE);
    classInfos = ci;
    nameMappings = nm;

    // create dialog ui
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weightx = 1.0;
    GridBagLayout lm = new GridBagLayout();
    setLayout(lm);
    Panel panel1 = new Panel(new BorderLayout());
    Label cl1 = new Label(Messages.JAVA_CLASS_INTERFACE);
    panel1.add(cl1, BorderLayout.WEST);
    panel1.add(classChoice, BorderLayout.CENTER);
    lm.setConstraints(panel1, c);
    add(panel1);
    Panel panel2 = new Panel(new BorderLayout());
    Label cl2 = new Label(Messages.MEMBER);
    panel2.add(cl2, BorderLayout.WEST);

    /*
      memberChoice is shown when a class is chosen, memberNameField when the empty entry is chosen
      use card layout to show appropriate one at the required time
    */
    cardPanel.setLayout(new CardLayout());
    cardPanel.add(xorString(""), memberNameField);
    cardPanel.add(xorString(""), memberChoice);
    panel2.add(cardPanel, BorderLayout.CENTER);
    lm.setConstraints(panel2, c);
    add(panel2);
    Panel panel3 = new Panel(new BorderLayout());
    Label cl3 = new Label(Messages.COM_NAME);
    panel3.add(cl3, BorderLayout.WEST);
    panel3.add(comNameField, BorderLayout.CENTER);
    lm.setConstraints(panel3, c);
    add(panel3);
    Panel panel4 = new Panel(new FlowLayout());
    addClassButton = new Button(Messages.ADD_CLASS_NAME_MAP);
    panel4.add(addClassButton);
    addMemberButton = new Button(Messages.ADD_MEMBER_NAME_MAP);
    panel4.add(addMemberButton);
    lm.setConstraints(panel4, c);
    add(panel4);
    Label cl4 = new Label(Messages.EXISTING_NAME_CHANGES);
    lm.setConstraints(cl4, c);
    add(cl4);
    lm.setConstraints(mappingList, c);
    add(mappingList);
    Panel panel5 = new Panel(new FlowLayout());
    removeButton = new Button(Messages.REMOVE_SELECTED);
    panel5.add(removeButton);
    closeButton = new Button(Messages.CLOSE);
    panel5.add(closeButton);
    cancelButton = new Button(Messages.CANCEL);
    panel5.add(cancelButton);
    lm.setConstraints(panel5, c);
    add(panel5);
    classChoice.add("");
    for (Enumeration e=classInfos.keys() ; e.hasMoreElements() ;)  {
      addClassChoice(((Class) e.nextElement()).getName());
    }
    for (Enumeration e=nameMappings.keys() ; e.hasMoreElements() ;)  {
      String key = e.nextElement()+"";
      String jName = key;
      if (jName.indexOf(" ") == -1)
        jName = xorString("")+jName;
      addMapping(jName+xorString("")+nameMappings.get(key)+"");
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

  void addClassChoice(String name)  {
    for (int i=0, l=classChoice.getItemCount() ; i<l ; i++)  {
      if (name.compareTo(classChoice.getItem(i)) < 0)  {
        classChoice.insert(name, i);
        return;
      }
    }
    classChoice.add(name);
  }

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
      nameMappings.clear();
      String[] list = mappingList.getItems();
      for (int i=0 ; i<list.length ; i++)   {
        String jName = list[i].substring(0, list[i].indexOf(xorString("")));
        if (jName.startsWith(xorString("")))
          jName = jName.substring(Math.min(2, jName.length()));
        String nm = list[i].substring(Math.min(list[i].indexOf(xorString(""))+3, list[i].length()));
        nm = nm.substring(0, Math.max(0, nm.length()-1));
        nameMappings.put(jName, nm);
      }
      dispose();
    }

    // handle cancel action
    else if (event.getSource() == cancelButton)  {
      dispose();
    }

    // handle adding a class name mapping
    else if (event.getSource() == addClassButton)  {
      try {
        String nm = classChoice.getSelectedItem();
        nm = GenNetClassLoader.getClassForName(nm)+"";
        String[] list = mappingList.getItems();
        for (int i=0 ; i<list.length ; i++)   {
          if (list[i].startsWith(nm+xorString("")))  {
            mappingList.remove(i);
            break;
          }
        }
        int index = addMapping(new StringBuffer().append(nm).append(xorString("")).append(comNameField.getText().trim()).append("").toString());
        mappingList.select(index);
        removeButton.setEnabled(true);
      } catch (ClassNotFoundException ex) {}
    }

    // handle adding a member name mapping
    else if (event.getSource() == addMemberButton)  {
      String jName;
      if (classChoice.getSelectedItem().equals(""))
        jName = xorString("")+memberNameField.getText();
      else
        jName = memberObjects.elementAt(memberChoice.getSelectedIndex())+"";
      jName = jName+xorString("");
      String[] list = mappingList.getItems();
      for (int i=0 ; i<list.length ; i++)   {
        if (list[i].startsWith(jName))  {
          mappingList.remove(i);
          break;
        }
      }
      int index = addMapping(jName+""+comNameField.getText().trim()+"");
      mappingList.select(index);
      removeButton.setEnabled(true);
    }

    // remove the selected name mapping
    if (event.getSource() == removeButton)  {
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
      comNameField.setText("");
      memberChoice.removeAll();
      memberObjects = null;
      String nm = classChoice.getSelectedItem();
      if (nm.equals(""))  {
        ((CardLayout) cardPanel.getLayout()).show(cardPanel, xorString(""));
        addClassButton.setEnabled(false);
      } else {
        addClassButton.setEnabled(true);
        ((CardLayout) cardPanel.getLayout()).show(cardPanel, xorString(""));
        try {
          Class cls = GenNetClassLoader.getClassForName(nm);
          ClassMembers members = (ClassMembers) classInfos.get(cls);
          Vector methods = members.getMethods();
          memberObjects = new Vector();
          for(Enumeration e1 = methods.elements();e1.hasMoreElements();) {
            Method m = (Method)e1.nextElement();
            nm = m+"";
            nm = nm.substring(nm.indexOf(""));
            nm = nm.substring(0, nm.indexOf("")+1);
            memberChoice.add(m.getName()+nm);
            memberObjects.addElement(m);
          }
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
      comNameField.setText("");
    }

    // if selection changed, enable remove button while an entry is selected
    else if (e.getSource() == mappingList)  {
      removeButton.setEnabled(mappingList.getSelectedIndex() != -1);
    }
  }
  
  // Decodes an obfuscated string
  private static String xorString(String str)  {
    char[] chrs = str.toCharArray();
    int ix, len = chrs.length;
    for (ix = 0; ix < len; ix++)
      chrs[ix] ^= ix%5==0?121:ix%5==1?59:ix%5==2?56:ix%5==3?40:13;
    return new String(chrs);
  }
}
