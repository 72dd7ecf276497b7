package rentarel.ssi.corex.singlextal.swing.imagechooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

import rentarel.ssi.core.swing.JMenuButton;
import rentarel.ssi.core.swing.RegExpDocument;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.util.SequenceString;
import rentarel.ssi.corex.singlextal.ScanSet;
import rentarel.ssi.corex.singlextal.ScanTemplate;

class ICTableComponentsModel extends AbstractTableModel {
  private static final int COL_TEMPLATE = 0;
  private static final int COL_AVAILABLE = 1;
  private static final int COL_SELECTED = 2;
  private static final int NUM_COLS = 3;

  private ScanSet scanSet;
  private JRadioButton[] templates = new JRadioButton[0];	//templates for the template column
  private int selectedIndex = -1;
  private JLabel[] available = new JLabel[0];	//labels for the available column
  private JPanel[] toUse = new JPanel[0];	//panels holding the text fields for the to use column
  private JMenuItem refresh = new JMenuItem("Refresh");
  private boolean onlyContiguousImages = true;

  private final WarningSupport ws = new WarningSupport();

  public ICTableComponentsModel() {
    assert SwingUtilities.isEventDispatchThread();
    //NOTE that scanSet is null
    setScanSet(null);
  }

  public ScanSet getScanSet() {
    assert SwingUtilities.isEventDispatchThread();
    return scanSet;
  }

  /**
   * Sets the scan set being edited.  If it is null, the model is empty
   * If this model was previously attached to scan set, that link is broken
   * In the event dispatch thread
   */
  public void setScanSet(ScanSet s) {
    assert SwingUtilities.isEventDispatchThread();
    setSelectedTemplate(null);
    
    if(scanSet != null) {
      scanSet.removeChangeListener(scanSetListener);
    }
    
    scanSet = s;
    
    if(scanSet != null) {
      scanSet.addChangeListener(scanSetListener);   //register
    }
    
    scanSetChanged();
  }

  //        Calls scanSetChanged
  private final ChangeListener scanSetListener = new ChangeListener() {
    public void stateChanged(ChangeEvent ce) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          ICTableComponentsModel.this.scanSetChanged();
        }
      });
    }
  };
  
  /**
   * Called when the associated scan set changes.  This also gets called
   * when this model is first created with no scan set.
   * Rebuilds the components of all rows and keeps the selected template if possible.
   */
  private void scanSetChanged() {
    assert SwingUtilities.isEventDispatchThread();
    //record the row count before update
    final int oldRowCount = getRowCount();
    
    if(scanSet != null) {
      ScanTemplate[] stArray = scanSet.getTemplates();
      //sort the array
      Arrays.sort(stArray);
      
      ScanTemplate selected = getSelectedTemplate(); // prevent selection from changing
      if(selectedIndex > -1 && selectedIndex < toUse.length) {
        ws.removeComposite(getToUseDoc(selectedIndex).getWarningSupport());
        selectedIndex = -1;
      }
      
      //make templates and textfields             
      templates = new JRadioButton[stArray.length];
      available = new JLabel[stArray.length];
      toUse = new JPanel[stArray.length];
            
      ButtonGroup group = new ButtonGroup();
      
      for(int i = 0; i < stArray.length; i++) {
        final int index = i;          // button and editor are per index
        final JMenuItem all;
        
        //create the button
        templates[i] =
          new JRadioButton(stArray[i].toFile().getName());
        templates[i].putClientProperty("scanTemplate", stArray[i]);
        templates[i].addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
            setSelectedTemplate(getSelectedTemplate());
          }
        });
        group.add(templates[i]);
       
        //create the  JLabel for available
        available[i] = new JLabel(getAvailString(stArray[i]));
        available[i].setOpaque(true);
          
        //make a text field with default selected images
        //text field is always started with available images
        SequenceString iseq = new SequenceString(getAvailString(stArray[i]));
        
        //create the document
        final SeqDocument doc = new SeqDocument(iseq);
        final JTextField text = new JTextField(doc, iseq.toString(), 0);
        
        doc.addDocumentListener(new DocumentListener() {
          public void insertUpdate(DocumentEvent e) { textChanged(); }
          public void removeUpdate(DocumentEvent e) { textChanged(); }
          public void changedUpdate(DocumentEvent e) { textChanged(); }
          
          private void textChanged() {
            ICTableComponentsModel.this.fireTableCellUpdated(index, COL_SELECTED);
          }
        });
        
        final int textFieldHeight = text.getPreferredSize().height;
        
        //create popup menu for the  JMenuButton
        final JPopupMenu menu = new JPopupMenu();
        all = new JMenuItem("All images");
        all.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
            setSelectedImages(new SequenceString(getAvailString(getTemplate(index))), index);
          }
        });
        
        menu.addPopupMenuListener(new PopupMenuListener() {
          public void popupMenuCanceled(PopupMenuEvent e) { } // Nothing to do
          public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {} // Nothing to do
          public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            menu.removeAll();     // Add all images and the refresh menu items
            menu.add(all);
            menu.add(refresh);        // Refresh is shared by all popups
          }
        });
        
        //create the JMenuButton
        final rentarel.ssi.core.swing.JMenuButton more =
          new rentarel.ssi.core.swing.JMenuButton(menu);
        
        //create JPanel that holds text field and  JMenuButton
        toUse[i] = new JPanel();
        toUse[i].setLayout(new rentarel.ssi.core.swing.TableLayout(
          new double[][] {
          {2, TableLayout.FILL, 2, 18, 2},
          {2, textFieldHeight, 2}
        }));
          
        toUse[i].add(text, "1 1 f c");
        toUse[i].add(more, "3 1 c c");
      }

      //restore the previous selection, otherwise select the first template
      if(!setSelectedTemplate(selected) && stArray.length > 0) {
        setSelectedTemplate(stArray[0]);
      }
    }
    else {
      //no scan set, make arrays empty
      templates = new JRadioButton[0];
      available = new JLabel[0];
      toUse = new JPanel[0];
    }

    //determine the change in row count
    final int newRowCount = getRowCount();

    if(oldRowCount > newRowCount) {
      fireTableRowsDeleted(newRowCount, oldRowCount - 1);
    }
    else if(oldRowCount < newRowCount) {
      fireTableRowsInserted(oldRowCount, newRowCount - 1);
    }

    fireTableStructureChanged();
  }

  public void addRefreshListener(ActionListener l) {
    assert SwingUtilities.isEventDispatchThread();
    refresh.addActionListener(l);
  }
  
  /**
   * Sets the selected template
   * If there is no match, no template is set and it returns false
   */
  public boolean setSelectedTemplate(ScanTemplate t) {
    assert SwingUtilities.isEventDispatchThread();
    final int oldIndex = selectedIndex;
    if(selectedIndex > -1 && selectedIndex < toUse.length)
      ws.removeComposite(getToUseDoc(selectedIndex).getWarningSupport());
    selectedIndex = -1;
    for(int i = 0; i < templates.length; i++) {
      boolean sel = templates[i].getClientProperty("scanTemplate").equals(t);
      templates[i].setSelected(sel);
      toUse[i].setVisible(sel);
      
      if(sel) {                                   // Only the selected field reports warnings
        selectedIndex = i;
        ws.addComposite(getToUseDoc(i).getWarningSupport());
      }
    }
    if(oldIndex > -1 && oldIndex < templates.length)
      fireTableRowsUpdated(oldIndex, oldIndex);           // To show unselected
    if(selectedIndex > -1)                                  // To show selected
      fireTableRowsUpdated(selectedIndex, selectedIndex);
      
    return selectedIndex > -1;
  }
  
  /**
   * Assigns all the images to use for the selected template
   */
  public void setSelectedImages(SequenceString iseq) {
    assert SwingUtilities.isEventDispatchThread();
    int sel = getSelectedTemplateIndex();
    
    if (sel >= 0) {
      setSelectedImages(iseq, sel);
    }
  }
  
  /**
   * Sets whether only contiguous sequences of images are allowed
   */
  public void setOnlyContiguousImages(boolean contiguous) {
    onlyContiguousImages = contiguous;
  }

  /**
   * Assigns all the images to use for the template at the given row
   */
  private void setSelectedImages(SequenceString iseq, int sel) {
    assert SwingUtilities.isEventDispatchThread();
    //enter the selected images
    JTextField jt =getToUseTextField(sel);
    jt.setText(iseq.toString());
    
    fireTableCellUpdated(sel, COL_SELECTED);
  }
  
  
  /**
   * Gets the template associated with the index
   */
  private ScanTemplate getTemplate(int row) {
    assert SwingUtilities.isEventDispatchThread();
    return (ScanTemplate)templates[row].getClientProperty("scanTemplate");
  }
  
  /**
   * Gets the selected template
   */
  public ScanTemplate getSelectedTemplate() {
    assert SwingUtilities.isEventDispatchThread();
    for(int i = 0; i < templates.length; i++) {
      if(templates[i].isSelected()) {
        return (ScanTemplate)templates[i].getClientProperty("scanTemplate");
      }
    }

    return null;
  }

  /**
   * Gets the selected templates index
   */
  private int getSelectedTemplateIndex() {
    assert SwingUtilities.isEventDispatchThread();
    for(int i = 0; i < templates.length; i++) {
      if(templates[i].isSelected()) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Returns the text field which contains the images requested
   */
  private JTextField getToUseTextField(int row) {
    assert SwingUtilities.isEventDispatchThread();
    return (JTextField)toUse[row].getComponent(0);
  }
  
  /**
   * Returns the seq document for the toUse texfield
   */
  private SeqDocument getToUseDoc(int row) {
    assert SwingUtilities.isEventDispatchThread();
    return (SeqDocument)getToUseTextField(row).getDocument();
  }
  
  /**
   * Retrieves the images to use that corresponds to the selected template
   *
   * An empty sequence if no template is selected.
   *
   * @return the user's selected images to use
   * @throws IllegalStateException if the selected images cannot be retrieved
   */
  public SequenceString getSelectedImages() throws IllegalStateException {
    assert SwingUtilities.isEventDispatchThread();
    int index = getSelectedTemplateIndex();

    // No template selected, so return no images
    if (index == -1) {
      return new SequenceString("");
    }

    String selImg = getToUseTextField(index).getText();

    try {
      return new SequenceString(selImg);
    }

    //the sequence is wrong
    catch (IllegalArgumentException iae) {
      throw new IllegalStateException("Sequence string is illegal: " + iae.getMessage());
    }
  }

  /**
   * Gets a string of the available images for a scan template
   */
  private String getAvailString(ScanTemplate t) {
    assert SwingUtilities.isEventDispatchThread();
    SequenceString[] seqArray = scanSet.getSequenceStringArray(t);
    StringBuffer sb = new StringBuffer();

    for(int i = 0; i < seqArray.length; i++) {
      sb.append(seqArray[i].toString() + ",");
    }

    sb.setLength(sb.length() - 1);
    return sb.toString();
  }
  
  public WarningSupport getWarningSupport() { return ws; }

  /*********************************************************************
   * <code>TableModel</code> interface methods
   ********************************************************************/
  public int getColumnCount() {
    return NUM_COLS;
  }
  
  public int getRowCount() {
    assert SwingUtilities.isEventDispatchThread();
    return templates.length;
  }

  /**
   * Determines the class of a column
   */
  @Override
  public Class getColumnClass(int columnIndex) {
    assert SwingUtilities.isEventDispatchThread();
    return getValueAt(0, columnIndex).getClass();
  }

  /**
   * Determines whether the field is editable (template column, and the to use column of the selected row)
   */
  @Override
  public boolean isCellEditable(int row, int column) {
    assert SwingUtilities.isEventDispatchThread();
    if(column == COL_TEMPLATE) {
      return true;
    }
    else if(column == COL_SELECTED) {
      return templates[row].isSelected();
    }
    
    return false;
  }

  /**
   * Gets the name of a column
   */
  @Override
  public String getColumnName(int column) {
    assert SwingUtilities.isEventDispatchThread();
    if(column == COL_TEMPLATE) {
      return "Template";
    }
    else if(column == COL_AVAILABLE) {
      return "Avail";
    }
    else if(column == COL_SELECTED) {
      return "To use";
    }
    return "";
  }

  /**
   * Gets the object at row and column
   */
  public Object getValueAt(int row, int column) {
    assert SwingUtilities.isEventDispatchThread();
    if(column == COL_TEMPLATE) {
      return templates[row];
    }
    else if(column == COL_AVAILABLE) {
      return available[row];
    }
    else if(column == COL_SELECTED) {
      return toUse[row];
    }
    else {
      throw new IllegalArgumentException();
    }
  }
  
  // Validates the entered image sequence against the available images of a template
  private class SeqDocument extends RegExpDocument {
    private final SequenceString available;               // What is available (not all are selected)
    private final WarningSupport ws;
    
    public SeqDocument(SequenceString available) {
      super("(\\s*-?[0-9]+\\s*(-\\s*-?[0-9]+\\s*)?(,\\s*-?[0-9]+\\s*(-\\s*-?[0-9]+\\s*)?)*\\s*[-,]?-?\\s*)|-");
      this.available = available;
      this.ws = new WarningSupport();
      
      // Revalidate on every change of the text
      super.addDocumentListener(new DocumentListener() {
        public void insertUpdate(DocumentEvent e)
          { SeqDocument.this.changed(); }
        public void removeUpdate(DocumentEvent e) { SeqDocument.this.changed(); }
        public void changedUpdate(DocumentEvent e) { SeqDocument.this.changed(); }
      });
    }
    
    private void changed() {
      ws.removeAll();
      try {
        String s = this.getText(0, this.getLength());
        try {
          SequenceString iSeq = new SequenceString(s);
          if(!available.contains(iSeq))
            ws.putError(this, "\""+s+"\" is outside the bounds");
            
          if(s.length() == 0)
            ws.putError(this, "No images are entered");
          else if(iSeq.toString().indexOf(',') > -1 && onlyContiguousImages)
            ws.putError(this, "Image numbers must be contiguous");
        } catch(IllegalArgumentException iae) {
          ws.putError(this, "\""+s+"\" is an illegal image sequence");
        }
      } catch(BadLocationException ble) {
        assert false;
      }
    }

		@Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
      super.insertString(offs, str, a);
    }
    
    public WarningSupport getWarningSupport() { return ws; }
  }
}
