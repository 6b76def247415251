/*
 * Shows a modal AWT dialog in which the user reviews name mappings for a set of analyzed classes,
 * then writes the result back into a table the caller supplies. The constructor places a
 * ClassPropertyPanel above a bottom row that holds a status label and the two buttons. It then
 * feeds the panel every ClassMembers value from the analyzed table, in sorted order. The panel
 * gets the same status label that displayMessage and clearMessage drive. Only the OK button copies
 * the panel's mappings into the caller's table; cancel closes the dialog without touching it.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class ClassMappingDialog extends java.awt.Dialog implements ActionListener
{
    /**
     * Holds the caller's table so OK can overwrite it in place. The reference is never replaced,
     * so the caller sees the edits through its own reference.
     */
    private Hashtable mappings;
    private JButton okButton = new JButton(decode(""));
    private JButton cancelButton = new JButton(Messages.CANCEL);
    ClassPropertyPanel propertyPanel;
    JLabel messageLabel = null;
    /**
     * Icon shown beside status messages, loaded as a resource relative to resourceClass. Class
     * initialization sets that field to this class before any instance exists.
     */
    ImageIcon messageIcon =
        new ImageIcon((resourceClass == null
                       ? (resourceClass = classForName(decode("")))
                       : resourceClass).getResource(decode("")));

    ClassMappingDialog(Frame frame, Hashtable analyzedClasses, 
                       Hashtable nameMappings)
    {
        // Passing true makes the dialog modal, so it blocks input to the owner frame until one of
        // the buttons calls dispose.
        super(frame, true);
        setTitle(decode(""));
        this.mappings = nameMappings;
        setLayout(new BorderLayout());
        JPanel contentPanel = new JPanel();
        contentPanel.setBorder(BorderFactory.
                               createTitledBorder(decode("")));
        messageLabel = new JLabel("", null, SwingConstants.LEFT);
        messageLabel.setAlignmentX(0.0f);
        messageLabel.setFont(new Font(decode(""), Font.BOLD, 10));
        // The panel gets the same label that sits in the button row, so it can post status text
        // there directly.
        propertyPanel = new ClassPropertyPanel(nameMappings, messageLabel);
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(propertyPanel, BorderLayout.CENTER);
        add(contentPanel, BorderLayout.CENTER);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        Container buttonPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // The label column takes all spare width and gets a wider left inset. The button columns
        // use weightx 0, so they keep their preferred size and are anchored east.
        c.weightx = 1;
        c.weighty = 0;
        c.gridx = 0;
        c.insets = new Insets(2, 2, 2, 2);
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(2, 2 * 5, 2, 2);
        buttonPanel.add(messageLabel, c);
        c.gridx = 1;
        c.weightx = 0;
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.EAST;
        buttonPanel.add(cancelButton, c);
        c.gridx = 2;
        buttonPanel.add(okButton, c);
        add(buttonPanel, BorderLayout.SOUTH);
        setSize(600, 400);

        /* make sure classes appear in a consistent order */
        Vector classList = new Vector(analyzedClasses.values());
        Collections.sort(classList, new ClassNameComparator(this));

        for (int i = 0; i < classList.size(); i++) {
            // Classes are added one at a time in sorted order, which is the order in which the
            // panel receives them.
            propertyPanel.addClass((ClassMembers)classList.get(i));
        }

        addWindowListener(new DialogCloseListener(this));
    }

    public void displayMessage(String message)
    {
        // Shows the text together with messageIcon; clearMessage resets both, so no icon is left
        // standing without text.
        messageLabel.setText(message);
        messageLabel.setIcon(messageIcon);
    }

    public void clearMessage()
    {
        messageLabel.setText("");
        messageLabel.setIcon(null);
    }

    public void actionPerformed(ActionEvent event)
    {
        if (event.getSource() == okButton) {
            // Clearing first drops any entries that the panel no longer reports. putAll then
            // copies every current pair, so the table ends up holding exactly what getNameMappings
            // returned.
            mappings.clear();
            mappings.putAll(propertyPanel.getNameMappings());
            dispose();
        } else if (event.getSource() == cancelButton) {
            // Cancel leaves mappings as it was before the dialog opened.
            dispose();
        }
    }

    /**
     * Turns a ClassNotFoundException into an unchecked NoClassDefFoundError with the same message.
     * This lets the lookup run inside field initializers and expressions, where a checked
     * exception can't be handled.
     */
    static Class classForName(String name)
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /* strings are stored XOR-encoded with a repeating five-value key */
    private static String decode(String s)
    {
        // Each character is XORed with a key chosen by its index modulo 5. For example, index 7
        // gives 7 % 5 = 2, which selects key 87. XOR with the same key undoes itself, so applying
        // the method twice returns the input.
        char[] chars = s.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 39;
                break;
            case 1:
                key = 10;
                break;
            case 2:
                key = 87;
                break;
            case 3:
                key = 76;
                break;
            default:
                key = 72;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars);
    }

    /**
     * Assigned during class initialization, before any constructor runs, so the initializer of
     * messageIcon finds it already set.
     */
    static Class resourceClass = ClassMappingDialog.class;
}
