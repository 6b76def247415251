package com.lantelio.java2com;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class HeaderRenderer extends JPanel implements TableCellRenderer {
    int column=0;
    JLabel textLabel=new JLabel();
    boolean showSeparator=false;

    public HeaderRenderer(Color background) {
        add(textLabel);
        textLabel.setFont(new Font(decode("") , Font.BOLD , 12));
        setBackground(background);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int colIndex) {
        // The separator flag is stored per call because one renderer instance paints every header
        // cell in turn.
        showSeparator=(colIndex!=MappingTableModel.COL_ICON);
        column=colIndex;
        textLabel.setText((String)value);
        return this;
    }

	public void doLayout() {
        int textX=0;
        if(column ==0) {

            // Centers the label in the first column. For example, a width of 35 and a label width
            // of 15 give textX = 17 - 7 = 10.
            textX=(getWidth()/2)-(textLabel.getPreferredSize().width/2);
        }

        textLabel.setLocation(textX,0);
        textLabel.setBounds(  textX,0, textLabel.getPreferredSize().width, textLabel.getPreferredSize().height);
    }

    public Dimension getPreferredSize() {
        return textLabel.getPreferredSize();
    }

    /**
     * Only the separator, the border and the children are drawn here, so this override does not
     * fill the panel background itself.
     */
    public void paint(Graphics g) {
        if(showSeparator) {
            g.setColor(Color.lightGray);
            g.drawLine(getWidth()-5,0,getWidth()-5,getHeight());
        }
        paintBorder(g);
        paintChildren(g);
    }
    
    /**
     * Uses the same position-cycled XOR as the other renderer, but with a different set of five
     * keys.
     */
    private static String decode(String input) { char[] data = input.toCharArray(); int length = data.length; for( int n = 0; n < length; n++ ) { char c = data[n]; switch( n % 5 ) { case 0: c ^= 28; break; case 1: c ^= 6; break; case 2: c ^= 47; break; case 3: c ^= 123; break; default: c ^= 91; break; } data[n] = c; } return new String( data ); }
}
