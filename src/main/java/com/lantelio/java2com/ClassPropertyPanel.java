/*
 * Shows the class list beside a MappingPanel. Both share one copied table, so whatever the panel
 * edits lands in the map that getNameMappings returns. Selecting an entry in the list calls
 * valueChanged, which hands that ClassNode to the panel.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** The names editor's body: the list of classes, the global renames first, beside a MappingPanel for the one
 *  selected. It edits a copy of the name map, which getNameMappings hands back.
 */
class ClassPropertyPanel extends JPanel implements ListSelectionListener {

    private Hashtable mappings;
    DefaultListModel classNodes = new DefaultListModel();
    JList classList = new JList(classNodes);
    MappingPanel mappingPanel;

    ClassPropertyPanel(Hashtable nameMappings, JLabel statusLabel) {
        super(new BorderLayout());
        // Copying here leaves the table the caller passed in untouched by the editor.
        mappings = new Hashtable(nameMappings);
        mappingPanel = new MappingPanel(mappings, statusLabel);
        classList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        classList.addListSelectionListener(this);
        add(new JScrollPane(classList), BorderLayout.WEST);
        add(mappingPanel, BorderLayout.CENTER);
        classNodes.addElement(new ClassNode(Messages.NAMES, mappings));
        // The listener is already registered, so this selection fires valueChanged and the panel
        // opens on the global entry.
        classList.setSelectedIndex(0);
    }

    void addClass(ClassMembers classMembers) {
        // Class entries are appended after the global entry, in the order they are added.
        classNodes.addElement(new ClassNode(classMembers));
    }

    Map getNameMappings() {
        return mappings;
    }

    public void valueChanged(ListSelectionEvent event) {
        // Selection events can arrive with nothing selected, so a null value leaves the panel as
        // it is.
        if (classList.getSelectedValue() != null) mappingPanel.setCurrentClassNode((ClassNode)classList.getSelectedValue());
    }
}
