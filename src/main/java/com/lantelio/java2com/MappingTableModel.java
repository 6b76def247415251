/*
 * Table model over the fields of the current ClassNode, with four columns: check, Java name, COM
 * name and icon. It reads and writes a Hashtable shared with MappingPanel. Two kinds of key live
 * in that map. Field signatures hold per-field COM names, where an empty value unchecks the row
 * and no entry means the default. Bare field names, meaning the text before '(', hold global
 * mappings. For non-global nodes these take priority in display and make the row read-only. The
 * row count is zero until setCurrentClassNode runs, and the other methods assume currentNode is
 * set.
 */
package com.lantelio.java2com;

import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;

class MappingTableModel extends DefaultTableModel {
	
	static final int COL_CHECK    = 0;
	static final int COL_NAME = 1;
	static final int COL_COM_NAME = 2;
	static final int COL_ICON = 3;
	
	static Class resourceClass = MappingTableModel.class;

	/**
	 * resourceClass is declared above and already set, so the ternary uses MappingTableModel.class
	 * and the icon is loaded relative to it.
	 */
	static final ImageIcon mappedIcon    = new ImageIcon(( MappingTableModel.resourceClass == null ? (MappingTableModel.resourceClass=MappingTableModel.loadClass(decode(""))) : MappingTableModel.resourceClass ).getResource(decode("")));

	private ClassNode currentNode;
	private Hashtable mappings=null;

	public ClassNode getCurrentNode() {
		return currentNode;
	}
	
    public MappingTableModel(Hashtable mappings) {
        this.mappings=mappings;
   }
   
   public void addGlobalMapping(String javaName,String comName) {
	   	mappings.put(javaName,comName);
	   	// The map and the node are both updated before a full refresh. Skipping either would leave
	   	// the row list and the stored names out of step.
	   	currentNode.addField(javaName);
	   	this.fireTableDataChanged();
   }

   public void removeGlobalMapping(String javaName) {
	   	mappings.remove(javaName);
	   	currentNode.removeField(javaName);
	   	this.fireTableDataChanged();
   }
   
   public void setCurrentClassNode(ClassNode currentNode) {
       this.currentNode= currentNode;
       fireTableDataChanged();
   }

   public int getRowCount() {
       return currentNode==null ? 0 : currentNode.getFieldCount() ;
   }

    public int getColumnCount() {
        return 4;
    }

	public String getColumnName(int col) {
	     switch(col) {
	         case COL_CHECK    : return decode("");
	         case COL_NAME : return decode("");
	         case COL_COM_NAME : return decode("");
	         case COL_ICON : return " ";
	     }
	     return null;
	}

    public Class getColumnClass(int col) {
		if(col == COL_CHECK) {
			return booleanClass == null ? (booleanClass = MappingTableModel.loadClass(decode(""))) : booleanClass;
		} else if(col==COL_ICON) {
			return iconClass ==null  ?  ( iconClass = MappingTableModel.loadClass(decode(""))) : iconClass;
		} else {
			return stringClass == null ? (stringClass = MappingTableModel.loadClass(decode(""))) : stringClass;
		}

    }

    public boolean isCellEditable(int row, int col) {
	// On global nodes, the check column is always editable. Other cells are editable unless the
	// row's value is an empty string, since null also passes the test.
	if(currentNode.isGlobalMapping() && (col == COL_CHECK || ! "".equals( getGlobalMapping(row) ))) return true;
	// On other nodes, a row covered by a global mapping is read-only.
	if(getGlobalMapping(row) != null ) return false;
        if (col == COL_COM_NAME) {
            // The COM name is editable when there is no mapping, or a non-empty one. An empty
            // value means the row is unchecked, and that locks the name.
            if(getMappedName(row)==null) return true;
            return (! getMappedName(row).equals("") );
        } else if ( col==COL_CHECK ) {
            return true;
        }
        return false;
    }
    
	private String getMappedName(int row) {
		return getGlobalMapping(row) != null ? getGlobalMapping(row) : (String)mappings.get(currentNode.getFieldSignature(row));
	}

    public Object getValueAt(int row, int col) {
        if( col == COL_NAME ) return currentNode.getFieldName(row);
        else if( col == COL_ICON ) {
        	// The icon marks global-mapped rows only when viewing a non-global node.
        	return getGlobalMapping(row)!=null && !currentNode.isGlobalMapping() ? mappedIcon : null;
        }
        String fieldName=currentNode.getFieldSignature(row);
        String mappedFieldName=(String)mappings.get(fieldName);
        if(col==COL_COM_NAME) {
            // The lookup order is the global mapping, then the per-field entry, then "".
            return getGlobalMapping(row)!=null ? getGlobalMapping(row) : (mappedFieldName==null ? "" : mappedFieldName);
        } else if(col==COL_CHECK) {
        	if(getGlobalMapping(row)!=null) return new Boolean(!"".equals(getGlobalMapping(row)));
            // No per-field entry counts as checked. An empty entry counts as unchecked.
            if(mappedFieldName==null) return new Boolean(true);
            else return new Boolean(!"".equals(mappedFieldName));
        }
        return null;
    }
    
    public String getGlobalMapping(int row) {
    	String fieldName=currentNode.getFieldName(row);
		// The parameter list is stripped, so "run(int)" looks up "run".
		if(fieldName.indexOf('(') !=-1 ) fieldName=fieldName.substring(0, fieldName.indexOf('('));
		return (String)mappings.get(fieldName);
    }

    public void setValueAt(Object value, int row, int col) {
    	if ( col == COL_NAME ) {
			// Renaming happens only on global nodes. The COM value moves to the new key when one
			// exists, and then the node's field is renamed. On other nodes, edits to this column
			// are ignored.
			if(currentNode.isGlobalMapping()) {
            	String comName=(String)mappings.get(currentNode.getFieldName(row));
            	String originalName=currentNode.getFieldName(row);
            	if(comName!=null) {
					mappings.remove(originalName);
					mappings.put(value,comName);
            	}
            	currentNode.updateFieldName(originalName,(String)value);
				fireTableRowsUpdated(row,row);
            }
			return;
		}

        String fieldName=currentNode.getFieldSignature(row);
        // A non-empty COM name is stored under the signature with any parameter list removed, so
        // "doIt(x)" is saved as "doIt". An empty edit leaves the map unchanged.
        if (col==COL_COM_NAME && !value.equals("") ) {
        	String newValue = (String)value;
			if(newValue.indexOf('(') != -1 ) newValue=newValue.substring(0,newValue.indexOf('('));
			{
            	mappings.put(fieldName,newValue);
            }
			return;

		} else if (col!=COL_CHECK) {
			return;
		}
		
        // Checked removes the override so the default applies. Unchecked stores "".
        if( (Boolean)value ) mappings.remove(fieldName);
        else
        mappings.put( fieldName , "");
    }
   
	/**
	 * ClassNotFoundException is rethrown as NoClassDefFoundError, so callers need no
	 * checked-exception handling.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

    
    private static String decode(String input) { char[] data = input.toCharArray(); int length = data.length; for( int n = 0; n < length; n++ ) { char c = data[n]; switch( n % 5 ) { case 0: c ^= 123; break; case 1: c ^= 69; break; case 2: c ^= 16; break; case 3: c ^= 78; break; default: c ^= 4; break; } data[n] = c; } return new String( data ); }

	

	/**
	 * These three are set when the class is initialized, so getColumnClass returns them directly
	 * and does not call loadClass.
	 */
	static Class booleanClass = Boolean.class;
	
	static Class iconClass = Icon.class;
	
	static Class stringClass = String.class;
    
}
