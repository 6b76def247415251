package com.lantelio.java2com;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/** One entry of the names editor: a class, whose rows are its methods and fields, or the global entry, whose rows
 *  are the renames by simple name. The keys are the ones the analyser looks names up by (ClassMembers.computeNames,
 *  getMemberName): a class by Class.toString(), a member by Member.toString(), a global rename by the simple name,
 *  the only key without a space.
 */
class ClassNode {

    private ClassMembers classMembers;                  // null for the global entry
    private String label;
    private Vector names = new Vector();                // the rows as shown: "name(parameter types)" or "name"
    private Vector signatures = new Vector();           // the rows' keys in the name map

    ClassNode(ClassMembers classMembers) {
        this.classMembers = classMembers;
        label = classMembers.sourceClass.toString();
        for (Enumeration e = classMembers.getMethods().elements(); e.hasMoreElements(); ) {
            Method m = (Method)e.nextElement();
            Vector types = new Vector();
            for (Class type : m.getParameterTypes()) types.addElement(type.getTypeName());
            // Overloads get separate rows, e.g. "put(java.lang.String,int)" and "put(int)".
            addRow(m.getName() + "(" + String.join(",", types) + ")", m);
        }
        for (Enumeration e = classMembers.getFields().elements(); e.hasMoreElements(); ) {
            Field f = (Field)e.nextElement();
            addRow(f.getName(), f);
        }
    }

    ClassNode(String label, Map mappings) {
        this.label = label;
        for (Object key : mappings.keySet()) {
            if (key.toString().indexOf(' ') == -1) addField(key.toString());
        }
    }

    /**
     * Names and signatures are appended together, so a row has the same index in both.
     */
    private void addRow(String name, Member member) {
        names.addElement(name);
        signatures.addElement(member.toString());
    }

    String getFullClassname() {
        return label;
    }

    boolean isGlobalMapping() {
        return classMembers == null;
    }

    boolean isClass() {
        return classMembers != null;
    }

    String getCOMName() {
        // Only for class entries, since classMembers is null on the global entry. The IDL class
        // name wins over the interface name.
        return classMembers.getIdlClassName() != null ? classMembers.getIdlClassName() : classMembers.getIdlInterfaceName();
    }

    int getFieldCount() {
        return names.size();
    }

    String getFieldName(int row) {
        return (String)names.get(row);
    }

    String getFieldSignature(int row) {
        return (String)signatures.get(row);
    }

    /**
     * A row added here is keyed by its own name, as global renames are.
     */
    void addField(String name) {
        names.addElement(name);
        signatures.addElement(name);
    }

    void removeField(String name) {
        // The name must be a current row; otherwise indexOf gives -1 and remove throws.
        int row = names.indexOf(name);
        names.remove(row);
        signatures.remove(row);
    }

    void updateFieldName(String oldName, String newName) {
        // This replaces the key too, so it suits only rows keyed by their own name.
        int row = names.indexOf(oldName);
        names.set(row, newName);
        signatures.set(row, newName);
    }

    public String toString() {
        return label;
    }
}
