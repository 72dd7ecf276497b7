/*
 * Shows the named styles of a styled document in a single-selection list and, beside it, a color
 * button and a font button that edit the selected style in place. Selecting a name looks the Style
 * up in the document, stores it in curStyle and loads its foreground and font into the buttons.
 * Property changes fired by either button come back through requestChange and are written into
 * curStyle. Because the Style object is shared with the document, edits are seen by all text that
 * uses that style. A dialog wrapper adds OK, Cancel and Reset buttons around a chooser panel.
 */
package rentarel.ssi.core.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

//Lists the styles of a document and lets the user change the color and font
//of the selected style.

public class JStylesChooser extends JPanel{
  private final JTextPane examplePane;
  private final DefaultStyledDocument doc;
  private final JList styleNameList;
  /**
   * Built before the constructor body runs, so the selection listener and the initial selection
   * can push a style into it.
   */
  private JButtonPanel buttonPanel = new JButtonPanel();
  /**
   * The style currently being edited; null until a name is selected, in which case color changes
   * are ignored.
   */
  private Style curStyle = null;
  
  public JStylesChooser(DefaultStyledDocument doc){
      
    this.doc = doc; 
    
    // Copies the document's style names into a Vector once; styles added to the document later do
    // not appear in the list.
    Enumeration styleNames = doc.getStyleNames();
    Vector names = new Vector();
    while(styleNames.hasMoreElements()){
        names.add(styleNames.nextElement());
    }
    
    
    //the button panel follows the style selected in styleNameList.
    
    styleNameList = new JList(names);
    styleNameList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    styleNameList.addListSelectionListener(
      new ListSelectionListener(){
        public void valueChanged(ListSelectionEvent e){
            // Fetches the Style by its selected name from the document and hands it to the
            // buttons, so later button edits go to that style.
            curStyle = JStylesChooser.this.doc.getStyle((String)styleNameList.getSelectedValue());
            buttonPanel.setStyle(curStyle);
        }
      }
    );
    // Selecting the first name at construction fills the buttons with that style's values; an
    // empty document leaves both buttons at black and the panel font.
    if(names.size() > 0){
        styleNameList.setSelectedIndex(0);
        curStyle = this.doc.getStyle((String)styleNameList.getSelectedValue());
        buttonPanel.setStyle(curStyle);
    }
    examplePane = null;
    
    JPanel buttons = new JPanel();
    buttons.add(buttonPanel);
    
    // Five-pixel gaps around a 200-pixel list column and a preferred-width button column, with a
    // single preferred-height row.
    double[][] size = {
      {5, 200, 5, TableLayout.PREFERRED, 5},                   //columns                                                 
      {0, TableLayout.PREFERRED, 0,    }    //rows                                                   
    };
    
    
    setLayout(new TableLayout(size));
    add(new JScrollPane (styleNameList), "1 1 f f");
    add(buttons, "3 1 f f");
  }

  
  /**
   * Writes the color only when it differs from the style's current foreground, so an unchanged
   * color does not alter the style.
   */
  private void requestChange(Color color){
      if(curStyle == null) return;
      if(!StyleConstants.getForeground(curStyle).equals(color)){
          StyleConstants.setForeground(curStyle, color);
      }
  }
  
  /**
   * Applies family, size and bold/italic from the font to the current style.
   */
  private void requestChange(Font font){
      StyleUtilities.applyFontToStyle(font, curStyle);
  }
  
  /**
   * Builds a detached Style in a fresh StyleContext with the same name and attributes, so changing
   * the copy leaves the original untouched.
   */
  private static Style copy(Style style){
      Style newStyle = new StyleContext().addStyle(style.getName(), null);
      newStyle.addAttributes(style);
      return newStyle;
  }
  
  /**
   * Modal or modeless dialog that places a chooser panel in the center and OK, Cancel and Reset
   * buttons below it.
   */
  class StyleChooserDialog extends JDialog {
    private  JStylesChooser  chooserPane;

    /*
     * Hides the window when it is closed.
     */
    class Closer extends WindowAdapter implements Serializable {
        public void windowClosing(WindowEvent e) {
            Window w = e.getWindow();
            w.setVisible(false);
        }
    }
    /**
     * Disposes the window as soon as it is hidden, releasing its native resources.
     */
    class DisposeOnClose extends ComponentAdapter implements Serializable {
        public void componentHidden(ComponentEvent e) {
            Window w = (Window)e.getComponent();
            w.dispose();
        }
    }
    public StyleChooserDialog(Component c, String title, boolean modal,
        JStylesChooser  chooserPane,
        ActionListener okListener, ActionListener cancelListener) {
 
        // The dialog's owner is the frame that contains the given component.
        super(JOptionPane.getFrameForComponent(c), title, modal);
	
	this.chooserPane = chooserPane;

        // Reuses the look-and-feel's color chooser texts for the button labels.
        String okString = UIManager.getString("ColorChooser.okText");
        String cancelString = UIManager.getString("ColorChooser.cancelText");
        String resetString = UIManager.getString("ColorChooser.resetText");
	
	Container contentPane = getContentPane();
	contentPane.setLayout(new BorderLayout());
	contentPane.add(chooserPane, BorderLayout.CENTER);
	/*
	 * Create Lower button panel
	 */
	JPanel buttonPane = new JPanel();
	buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
	JButton okButton = new JButton(okString);
	// Makes Enter press OK anywhere in the dialog.
	getRootPane().setDefaultButton(okButton);
	okButton.setActionCommand("OK");
	if (okListener != null) {
            okButton.addActionListener(okListener);
	}
        // Both buttons hide the dialog after any listener the caller supplied; a null listener
        // just skips that step.
        okButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e){
                setVisible(false);
            }
        });
	buttonPane.add(okButton);

	JButton cancelButton = new JButton(cancelString);
        AbstractAction doCancelClick = new AbstractAction(){
            public void actionPerformed(ActionEvent e){
                    ((AbstractButton)e.getSource()).doClick();
            }
        };
        // Escape is bound in the focused-window map, so it triggers Cancel whichever component has
        // focus.
        KeyStroke escapeStroke = KeyStroke.getKeyStroke('\u001b');
        InputMap inputMap = cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = cancelButton.getActionMap();
        if(inputMap != null && actionMap != null){
            inputMap.put(escapeStroke, "cancel");
            actionMap.put("cancel", doCancelClick);
        }
	cancelButton.setActionCommand("cancel");
	if (cancelListener != null) {
            cancelButton.addActionListener(cancelListener);
	}
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e){
                setVisible(false);
            }
        });
	buttonPane.add(cancelButton);
	
	JButton resetButton = new JButton(resetString);
        resetButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e){
                reset();
            }
        });
	buttonPane.add(resetButton);
	
	contentPane.add(buttonPane, BorderLayout.SOUTH);

	// The dialog must be packed before positioning so its final size is known when it is placed
	// relative to the component.
	pack();
	setLocationRelativeTo(c);
    }
    public void  show() {
        super.show();
    }
    public void reset() {
    }
    
  }


  /**
   * Two labelled buttons in a grid: the color button edits the style's foreground and the font
   * button edits its font.
   */
  private class JButtonPanel extends JPanel{
    private final JColorButton colorButton = new JColorButton(Color.black, true);
    private final JFontButton fontButton;

    public JButtonPanel(){
        this(null);
    }
    
    public JButtonPanel(Style style){
         // Reacts only to the icon property, reading the button's current color and writing it
         // into the selected style.
         colorButton.addPropertyChangeListener(new PropertyChangeListener(){
                public void propertyChange(PropertyChangeEvent e){
                    if(e.getPropertyName().equals("icon"))
                        requestChange(colorButton.getColor());
                }
            });
        
        // Starts with this panel's own font until a style is loaded.
        fontButton = new JFontButton(getFont(),true);
        fontButton.addPropertyChangeListener(new PropertyChangeListener(){
                public void propertyChange(PropertyChangeEvent e){
                    if(e.getPropertyName().equals("font"))
                        requestChange(fontButton.getFont());
                }
            });
        
        JLabel colorLabel = new JLabel("Color:", JLabel.RIGHT);
        JLabel fontLabel = new JLabel("Font:", JLabel.RIGHT);
        int g = 3;
        // Three-pixel gaps around two equal-width columns and two rows that share the remaining
        // height half and half.
        double[][] layout = {{g, TableLayout.FILL, g, TableLayout.FILL, g}, {g, 0.5, g, 0.5, g}};
        setLayout(new TableLayout(layout));
        add(colorLabel, "1 1 c r");
        add(colorButton, "3 1 f f");
        
        add(fontLabel, "1 3 c r");
        add(fontButton, "3 3 f f");
        
        
        setStyle(style);
    }
    
    /**
     * A null style resets the buttons to black and the panel's font; otherwise the foreground and
     * resolved font are read from the style.
     */
    public void setStyle(Style style){
        Color color = Color.black;
        Font font = getFont();
        if(style != null){
            color= StyleConstants.getForeground(style);
            
            font = StyleContext.getDefaultStyleContext().getFont(curStyle);
        }
        colorButton.setColor(color);
        fontButton.setFont(font);
    }
    

  };

}
