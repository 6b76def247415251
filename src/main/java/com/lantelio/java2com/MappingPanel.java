/*
 * Builds the mapping editor. The north area holds a label naming the current class and one of two
 * toolbars: a global toolbar with add and remove buttons, or a field toolbar with a COM name
 * checkbox and text field. The center holds a JTable backed by MappingTableModel. The panel and
 * its model share one Hashtable of mappings supplied by the caller, so class-name edits made here
 * and cell edits made in the table land in the same map. setCurrentClassNode must run before any
 * action or focus event, because the handlers read currentNode. Table selection updates a status
 * label also supplied by the caller.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class MappingPanel
	extends JPanel
	implements ActionListener, FocusListener,ListSelectionListener {

	static final Color BLACK = Color.black;

	static final Color BLUE_LIGHT = new Color(186, 216, 246);

	static final Color HEADER_BACKGROUND = new Color(194, 228, 248);

	/**
	 * The single-int Color constructor takes a packed RGB value and is fully opaque.
	 */
	static final Color TOOLBAR_BACKGROUND = new Color(15398138);

	static final Color DARK_BLUE = new Color(2073599);

	static final Color BORDER_COLOR = new Color(4569595);
	
        ClassNode currentNode=null;
        Hashtable mappings=null;
        JLabel statusLabel=null;
        JTable table=null;
        MappingTableModel tableModel=null;
        HeaderRenderer  headerRenderer=null;
        JScrollPane scrollPane;
        JLabel classNameLabel=null;
        JPanel rightPanel=null;
        JToolBar globalToolBar=null;
        JButton addButton=null;
        JButton removeButton=null;
        JToolBar fieldToolBar=null;
        JCheckBox comNameCheckBox=null;
        JTextField comNameField=null;
        JLabel comNameLabel=null;
        /**
         * Incremented before each add, so the first entry added gets suffix 1. It is never reset,
         * so suffixes keep rising across class switches within one panel.
         */
        int mappingCounter=0;
        /**
         * Shown in the status label next to rows whose field name has a global mapping.
         */
        ImageIcon editIcon=new ImageIcon( getClass().getResource(decode("")));

    MappingPanel(Hashtable mappings, JLabel statusLabel) {
    	 super();
         this.mappings=mappings;
         this.statusLabel=statusLabel;
         setLayout(new BorderLayout());

	
	globalToolBar=new JToolBar();
	globalToolBar.setFloatable(false);
	
	addButton=new JButton(decode(""), new  ImageIcon( getClass().getResource(decode("")))
	);
		
	removeButton=new JButton(decode(""), new  ImageIcon( getClass().getResource(decode("")))
	);
	
	globalToolBar.add(addButton);
	globalToolBar.add(removeButton);
	
	addButton.addActionListener(this);
	removeButton.addActionListener(this);

	// A border of 1 with no border color gives a 1-pixel empty border, and the margins are 1 pixel
	// on each side.
	styleButton(addButton,null,TOOLBAR_BACKGROUND,1, null, 1);
	styleButton(removeButton,null,TOOLBAR_BACKGROUND,1, null, 1);
	
	styleComponent(globalToolBar,null,TOOLBAR_BACKGROUND,2, null);
	
	//field mapping toolbar
	fieldToolBar=new JToolBar();
	fieldToolBar.setFloatable(false);
	
	comNameField=new JTextField();
	comNameCheckBox=new JCheckBox(decode(""));
	comNameLabel=new JLabel(decode(""));
	
	
	styleComponent(fieldToolBar,null,TOOLBAR_BACKGROUND,2, null);
	styleComponent(comNameCheckBox,null,TOOLBAR_BACKGROUND,2, null);
	styleComponent(comNameLabel,null,null,-1, null);
	// Passing a border color gives a 1-pixel line border instead of an empty one.
	styleComponent(comNameField,null,null,1, HEADER_BACKGROUND);
	
	fieldToolBar.add(comNameCheckBox);
	fieldToolBar.addSeparator();
	fieldToolBar.add(comNameLabel);
	fieldToolBar.add(comNameField);
	
	comNameField.addActionListener(this);
	comNameField.addFocusListener(this);
	comNameCheckBox.addActionListener(this);
	
	/////////////////////////////////////////////////////////////
	// Table
	/////////////////////////////////////////////////////////////
	
    tableModel = new MappingTableModel(mappings);
    table=new JTable(tableModel);
    table.setShowHorizontalLines(true);
    table.setShowVerticalLines(false);
    table.setGridColor(BLUE_LIGHT);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    
	styleComponent(table,null,Color.white,-1, null);

	table.getSelectionModel().addListSelectionListener(this);
    
	styleComponent(table.getTableHeader(),null,HEADER_BACKGROUND,-1, null);

    headerRenderer=new HeaderRenderer(HEADER_BACKGROUND);
    table.getTableHeader().setDefaultRenderer(headerRenderer);

    // Column 0 is the check column. A minimum width of 1 lets it shrink almost to nothing, while
    // 35 is its starting width.
    table.getColumnModel().getColumn(0).setMinWidth(1);
    table.getColumnModel().getColumn(0).setPreferredWidth(35);

	styleComponent(this,null,Color.white,-1, null);
    				
    scrollPane = new JScrollPane(table);
    scrollPane.setVerticalScrollBarPolicy(
                        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

	// A border value of 0 with no color gives an empty border of zero width.
	styleComponent(scrollPane,null,HEADER_BACKGROUND,0, null);
	
	scrollPane.getViewport().setBackground(Color.white);
	
	add(scrollPane,BorderLayout.CENTER);
	

	/////////////////////////////////////////////////////////////
	// Class name panel
	/////////////////////////////////////////////////////////////
	classNameLabel=new JLabel();

	styleComponent(classNameLabel,DARK_BLUE,Color.white,-1, null);

	// This must come after styleComponent at the line above, because styleComponent always resets
	// the font to 10-point plain. Swapping the two would lose the 20-point size.
	classNameLabel.setFont( new Font( decode("") , Font.PLAIN , 20));
	
	classNameLabel.setHorizontalTextPosition(SwingConstants.CENTER);
	classNameLabel.setHorizontalAlignment(SwingConstants.CENTER);


    
    rightPanel=new JPanel(new BorderLayout());
	styleComponent(rightPanel,null,Color.white,1,BORDER_COLOR);

    rightPanel.add(classNameLabel,BorderLayout.NORTH);
    
    add(rightPanel,BorderLayout.NORTH);
   }

	/**
	 * Background and foreground change only when non-null, but the font is always overwritten. The
	 * border argument decides the border: -1 removes it, any other value with a null color gives
	 * an empty border of that width, and otherwise it gives a line border of that thickness in
	 * borderColor.
	 */
	private void styleComponent(JComponent c,Color foreground,Color background,int border,Color borderColor) {
		
		if(foreground!=null) c.setForeground(foreground);
		if(background!=null) c.setBackground(background);
		
		
		c.setFont(
			 new Font( decode("") , Font.PLAIN , 10)
		);

		if(border == -1) c.setBorder(null);
		else if(borderColor== null) c.setBorder(
			BorderFactory.createEmptyBorder(border,border,border,border)
		);
		else c.setBorder(
			BorderFactory.createLineBorder(borderColor,border)
		);
	}
	
		
	private void styleButton(AbstractButton b,Color foreground,Color background,int border,Color borderColor,int margins) {
		styleComponent(b,foreground,background,border,borderColor);
		b.setMargin(new Insets(margins,margins,margins,margins));
		// Border painting is switched off only in the -1 case, which matches styleComponent
		// removing the border.
		if(border==-1) b.setBorderPainted(false);
	}

        public void setCurrentClassNode(ClassNode node) {
            // A pending cell edit is committed while the model still points at the old node. If
            // the switch happened first, the edited value would be written through setValueAt
            // against a row of the new node.
            if(table.getCellEditor() != null ) table.getCellEditor().stopCellEditing();
            table.getSelectionModel().clearSelection();
            currentNode=node;
    	        tableModel.setCurrentClassNode(currentNode);
            classNameLabel.setText(node.getFullClassname());


	// Only one toolbar sits in the SOUTH slot at a time. The wanted one is added and the other
	// removed, and the visibility flags are set to match.
	rightPanel.add(
		currentNode.isGlobalMapping() ? globalToolBar : fieldToolBar,
		BorderLayout.SOUTH
	);
	rightPanel.remove(
		currentNode.isGlobalMapping() ? fieldToolBar :globalToolBar
	);

	globalToolBar.setVisible(currentNode.isGlobalMapping());
	fieldToolBar.setVisible(!currentNode.isGlobalMapping());
			
            // For classes, the full class name is the key. An empty value means the class is
            // switched off, so the checkbox is cleared and the table disabled. No entry means the
            // default, so the checkbox is on and getCOMName fills the field.
            if(currentNode.isClass()) {
		String mappedName=(String) mappings.get(node.getFullClassname());
		if(mappedName!=null ) {
		    comNameField.setText(mappedName);
		    comNameCheckBox.setSelected(!mappedName.equals(""));
		} else {
		    comNameCheckBox.setSelected(true);
		    comNameField.setText(currentNode.getCOMName());
		}
		
	        // A null mappedName is not equal to "", so a class with no entry stays enabled.
	        setEnabled( !"".equals(mappedName));
	    } else setEnabled(true);
		repaint();
	}

    public void actionPerformed(ActionEvent e) {
    	if (e.getSource()==comNameCheckBox) {
    		// Checking removes the class entry, so the default COM name applies again and is
    		// shown. Unchecking stores an empty value, which setCurrentClassNode later reads as
    		// switched off.
    		setEnabled(comNameCheckBox.isSelected());
    		if(comNameCheckBox.isSelected()) {
    			mappings.remove(currentNode.getFullClassname());
				comNameField.setText(currentNode.getCOMName());
    		}
			else mappings.put(currentNode.getFullClassname() , "");
    	}
    	
    	if(e.getSource()==addButton) {
    		mappingCounter++;
    		// The counter is appended to both strings so that successive adds produce distinct
    		// keys.
    		tableModel.addGlobalMapping(decode("")+mappingCounter,decode("")+mappingCounter);
    		// The requested rectangle starts at the visible height and spans the full table
    		// height, which scrolls the viewport toward the lower rows.
    		table.scrollRectToVisible(new Rectangle(
    				(int)table.getVisibleRect().getWidth(),
    				(int)table.getVisibleRect().getHeight(),
					0,table.getHeight()
			));
    	}

    	if(e.getSource()==removeButton) {
    		// With no row selected, remove does nothing.
    		if(table.getSelectedRow()==-1) return;
    		// The key removed is the text in column 1 (COL_NAME) of the selected row.
    		tableModel.removeGlobalMapping((String)(tableModel.getValueAt(table.getSelectedRow(),1)));
    	}
    	
    	// Pressing Enter and losing focus (see focusLost) both save through saveComName, so a name
    	// is kept either way.
    	if(e.getSource()==comNameField) {
    		saveComName(comNameField.getText());
    	}

	
        }

    /**
     * Toggles the table and the COM name field between an active look and a grayed look. The
     * checkbox is left enabled so the user can switch the class back on. The header is repainted
     * because its renderer background changed.
     */
    public void setEnabled(boolean b) {
		if(b) {
			table.setEnabled(true);
			table.setForeground(BLACK);
			table.setGridColor(BLUE_LIGHT);
			headerRenderer.setBackground( HEADER_BACKGROUND);
			table.getTableHeader().repaint();
	    	comNameField.setEnabled(true);
			comNameLabel.setForeground(Color.black);
		} else {
	    	comNameField.setEnabled(false);
			table.setEnabled(false);
			table.setForeground(Color.lightGray);
			table.setGridColor(Color.lightGray);
	    	headerRenderer.setBackground(Color.lightGray);
			comNameLabel.setForeground(Color.lightGray);
			table.getTableHeader().repaint();
		}
    }
    
    /**
     * Any existing entry is dropped first. A new one is stored only when the name differs from
     * getCOMName, so typing the default name back clears the override.
     */
    private void saveComName(String newName) {
		String className=currentNode.getFullClassname();
		mappings.remove(className);
		if(!newName.equals(currentNode.getCOMName())) {
			mappings.put(className,newName);
		}    	
    }


   public void focusLost(FocusEvent e) {
		if(e.getSource()==comNameField) saveComName(comNameField.getText());
    }

    public void focusGained(FocusEvent e) {
		//NO-OP
    }
    
    public void valueChanged(ListSelectionEvent e) {
        // Clearing the selection also clears the status text and icon.
        if(table.getSelectedRow()==-1) {
			statusLabel.setText("");
			statusLabel.setIcon(null);
        	return;
        }
        
        // Only non-global nodes show the hint, and only for rows whose bare field name has a
        // global mapping. Those are the rows the model keeps read-only.
        if(tableModel.getGlobalMapping(table.getSelectedRow())!=null && !tableModel.getCurrentNode().isGlobalMapping()) {
			String originalName=tableModel.getCurrentNode().getFieldName(table.getSelectedRow());
			if(originalName.indexOf('(')!=-1) {
				// The parameter list is cut off, so "run(int)" becomes "run".
				originalName=originalName.substring(0,originalName.indexOf('('));
			}
			statusLabel.setText(decode("")+originalName+decode(""));
			statusLabel.setIcon(editIcon);
		} else {
			statusLabel.setText("");
			statusLabel.setIcon(null);
		}
	}
    
    
    private static String decode(String input) { char[] data = input.toCharArray(); int length = data.length; for( int n = 0; n < length; n++ ) { char c = data[n]; switch( n % 5 ) { case 0: c ^= 67; break; case 1: c ^= 34; break; case 2: c ^= 100; break; case 3: c ^= 55; break; default: c ^= 111; break; } data[n] = c; } return new String( data ); }
}
