/*
 * Renders tree rows. Values that are a CheckTreeNode with checkable set get this panel, which
 * holds a DirtyCheckBox followed by a JLabel. Every other value goes to a plain
 * DefaultTreeCellRenderer. One panel instance is reused for each checkable row, so every call
 * rewrites the checkbox state, text, font and icon before returning itself. getPreferredSize and
 * doLayout use the same sizing: the checkbox sits at x=0, the label starts right after it, and the
 * shorter of the two is centered vertically.
 */
package com.lantelio.java2com;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

class ClassTreeCellRenderer extends JPanel implements TreeCellRenderer {
    protected DirtyCheckBox check;
    protected JLabel        label;
    protected ImageIcon classIcon=null;
    DefaultTreeCellRenderer defaultRenderer = new DefaultTreeCellRenderer();

    public ClassTreeCellRenderer() {
        // With a null layout manager, the two children get their size and position only from the
        // doLayout override. Without it they would stay at zero size.
        setLayout(null);
        add(check = new DirtyCheckBox());
        add(label = new JLabel());
        check.setBackground( UIManager.getColor( decode("") ) );
	classIcon =  new ImageIcon( getClass().getResource(decode(""))) ;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
	if( value instanceof CheckTreeNode && ( (CheckTreeNode)value).checkable ) {
            CheckTreeNode node = (CheckTreeNode)value;
            setEnabled( tree.isEnabled() );
            // The selected and dirty flags are copied from the node on every call, because the
            // same checkbox paints every row.
            check.setSelected( node.isSelected() );
            check.setDirty(node.isDirty());
            String text = tree.convertValueToText(node, isSelected, expanded, leaf, row, hasFocus);
            label.setFont(tree.getFont());
            label.setText(text);
            // Leaf rows show the class icon. Inner nodes take an icon from UIManager, chosen by
            // whether the row is expanded.
            if(leaf) label.setIcon( classIcon  );
            else if(expanded) label.setIcon( UIManager.getIcon( decode("") ));
	    else label.setIcon( UIManager.getIcon( decode("") ));
            return this;
	} else return defaultRenderer.getTreeCellRendererComponent(tree,value,isSelected, expanded, leaf, row, hasFocus);
    }



    public Dimension getPreferredSize() {
        Dimension d_check = check.getPreferredSize();
        Dimension d_label = label.getPreferredSize();
        // The width is the sum of both children and the height is the taller one. For example, a
        // 20x18 checkbox and a 60x16 label give 80x18.
        return new Dimension(d_check.width + d_label.width,
                             (d_check.height < d_label.height ?
                              d_label.height : d_check.height));
    }

    public void doLayout() {
        Dimension d_check = check.getPreferredSize();
        Dimension d_label = label.getPreferredSize();
        int y_check = 0;
        int y_label = 0;
        // The shorter child is offset by half the height difference. With a checkbox 20 high and a
        // label 16 high, y_label = (20-16)/2 = 2 and y_check stays 0.
        if (d_check.height < d_label.height) {
            y_check = (d_label.height - d_check.height) / 2;
        } else {
            y_label = (d_check.height - d_label.height) / 2;
        }
        check.setLocation(0, y_check);
        check.setBounds(  0, y_check, d_check.width, d_check.height);
        label.setLocation(d_check.width, y_label);
        label.setBounds(  d_check.width, y_label, d_label.width, d_label.height);
    }

    /**
     * A ColorUIResource comes from the look and feel. Turning it into null leaves the background
     * unset, so Component.getBackground falls back to the parent's color. Explicitly chosen colors
     * are kept.
     */
    public void setBackground(Color color) {
        if (color instanceof ColorUIResource)
            color = null;
        super.setBackground(color);
    }
    
    /**
     * Each character is XORed with one of five fixed keys, chosen by its index mod 5. Because XOR
     * undoes itself, applying this twice gives back the input.
     */
    private static String decode(String input) { char[] data = input.toCharArray(); int length = data.length; for( int n = 0; n < length; n++ ) { char c = data[n]; switch( n % 5 ) { case 0: c ^= 24; break; case 1: c ^= 79; break; case 2: c ^= 43; break; case 3: c ^= 94; break; default: c ^= 33; break; } data[n] = c; } return new String( data ); }

	

}
