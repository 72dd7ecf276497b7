/*
 * Shows text read from one or more input streams in a read-only text pane that can grow as the
 * stream continues. A background thread reads either whole lines or single characters and queues
 * each piece onto the event thread, where addText appends it. addText also records a Position mark
 * for each append, used by "Jump to Line", and can trim the document from the front to a character
 * limit. While active update is off, incoming text is collected in a buffer and only inserted at
 * the next append after it is switched back on. A popup menu and Ctrl-F expose searching, jumping,
 * clearing, toggling updates and, once preferences are set, choosing the font.
 */
package rentarel.ssi.core.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.LinkedList;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Position;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import org.apache.log4j.Logger;

//////////////////////////////////////////////////////////////////////////////////////
//  Displays the contents read from the specified input stream
//  in a non-editable text component.

//////////////////////////////////////////////////////////////////////////////////////

public class JTextStreamPanel extends JPanel{
  private static final URL textSearchUrl = JTextStreamPanel.class.getResource("/images/SearchText16.gif");
  private static final URL emptyUrl = JTextStreamPanel.class.getResource("/images/Transparent16.gif");
  public static final String MONOSPACED_FAMILY =  "Monospaced";
  
  private final DefaultStyledDocument doc;
  private final JTextPane textPane;
  private final boolean line;
  /**
   * Upper bound on characters kept in the document and in the buffer; zero or negative means no
   * limit.
   */
  private final int maxChars;
  /**
   * Read and written on the event thread; when false, addText appends to buffer instead of the
   * document.
   */
  private boolean activeUpdate;
  /**
   * Pending text collected while updates are off; null when nothing is pending.
   */
  private StringBuffer buffer = null;
  private final JStringSearch stringSearch;
  private final Box searchPanel;
  /**
   * Marks used by jumpToLine: one per addText call while updating, plus one per line of flushed
   * buffered text. They follow later edits, including trimming from the front.
   */
  private final LinkedList linePositions = new LinkedList();
  /**
   * Set by setFontPreferences; when non-null, the default popup gains a Preferences item that
   * saves font changes here.
   */
  private Preferences fontPreferences = null;
  private JPopupMenu popupMenu;


  public JTextStreamPanel(InputStream inputStream){
    // A null document makes the pane keep its own default document.
    this(inputStream, (DefaultStyledDocument)null);
  }

  public JTextStreamPanel(InputStream inputStream, String fontFamily){ 
    this(inputStream, fontFamily, true);
  }

  public JTextStreamPanel(InputStream inputStream, String fontFamily, boolean line){ 
    this(inputStream, fontFamily, line, -1);
  }

  public JTextStreamPanel(InputStream inputStream, String fontFamily, boolean line, int maxChars){ 
    this.activeUpdate = true;
    this.line = line;
    this.maxChars = maxChars;

    textPane = new JTextPane();
    doc = (DefaultStyledDocument)textPane.getDocument();
    // Sets the font family on the "default" style of the pane's own document, so all inserted
    // text, which uses no explicit attributes, shows in it.
    StyleConstants.setFontFamily(doc.getStyle("default"), fontFamily);
    stringSearch = JStringSearch.create(textPane);
    searchPanel = new Box(BoxLayout.Y_AXIS);
    init(inputStream);
  }

  
  public JTextStreamPanel(InputStream inputStream, DefaultStyledDocument doc){
    this(inputStream,doc,true);
  }
  
  public JTextStreamPanel(InputStream inputStream, DefaultStyledDocument doc, boolean line){
    this(inputStream,doc,line,-1);
  }
  
  public JTextStreamPanel(InputStream inputStream, DefaultStyledDocument doc, boolean line, int maxChars){
    this.activeUpdate = true;
    this.line = line;
    this.maxChars = maxChars;
    textPane = new JTextPane();
    if(doc != null){
      textPane.setDocument(doc);
    }else{
      // With no document given, the pane's own document is used, so doc and the pane always refer
      // to the same document.
      doc = (DefaultStyledDocument)textPane.getDocument();;
    }
    this.doc = doc;
    stringSearch = JStringSearch.create(textPane);
    searchPanel = new Box(BoxLayout.Y_AXIS);
    // Reading starts here, so the stream is consumed as soon as the panel is constructed.
    init(inputStream);
  }

  //sets the font size...
  public void setFontSize(int fontSize){
    StyleConstants.setFontSize(doc.getStyle("default"), fontSize);
  }

  public void setFontPreferences(Preferences preferences){
    fontPreferences = preferences;

    Style style = doc.getStyle("default");    
    // Each stored value falls back to the style's current setting, so an empty preferences node
    // leaves the font as it is.
    String family = preferences.get("fontFamily", StyleConstants.getFontFamily(style));
    int size = preferences.getInt("fontSize", StyleConstants.getFontSize(style));
    int bi = preferences.getInt("fontStyle", StyleUtilities.getFontBoldItalic(style));
    Font font = new Font(family, bi, size);
    StyleUtilities.applyFontToStyle(font, style);
  }
  
  /**
   * Requires fontPreferences to be set; it is only reached from the Preferences item, which exists
   * only in that case.
   */
  private void saveToFontPreferences(){
    Style style = doc.getStyle("default");
    Font font = StyleUtilities.getFont(style);
    fontPreferences.put("fontFamily", font.getFamily());
    fontPreferences.putInt("fontSize", font.getSize());
    fontPreferences.putInt("fontStyle", font.getStyle()); 
  }
  
  private void init(InputStream inputStream){
    textPane.addKeyListener(new KeyAdapter(){
        public void keyPressed(KeyEvent e){
          //listen for ctrl-F
          if(e.getKeyCode() == KeyEvent.VK_F && e.isControlDown()){
            setSearchVisible(true);
          }
        }
      });

    textPane.setEditable(false);
    JScrollPane scrollPane = new JScrollPane(textPane);
    setLayout(new BorderLayout());

    add(scrollPane, BorderLayout.CENTER);

    URL closeUrl = JTextStreamPanel.class.getResource("/rentarel/ssi/core/swing/splitternest/images/Close16.gif");
    JButton closeButton = new JButton(new ImageIcon(closeUrl));
    closeButton.addActionListener(
       new ActionListener(){
          public void actionPerformed(ActionEvent e){
            setSearchVisible(false);
          }
        });
    JToolBar closeBar =  new JToolBar();
    closeBar.setFloatable(false);
    closeBar.add(Box.createHorizontalGlue());
    closeBar.add(closeButton);
    
    searchPanel.add(closeBar);
    searchPanel.add(stringSearch);
    searchPanel.add(Box.createVerticalGlue()); 
    add(searchPanel, BorderLayout.EAST);
    searchPanel.setVisible(false);

    // Line mode adds one mark per line read; character mode calls addText once per character, so
    // each character gets its own mark.
    if(line){
      (new LineReaderThread(inputStream)).start();
    }else{      
      (new ReaderThread(inputStream)).start();
    }
    
    textPane.addMouseListener(new MouseAdapter(){
        public void mouseClicked(MouseEvent e){
          event(e);
        }
        public void mousePressed(MouseEvent e){
          event(e);
        }
        public void mouseReleased(MouseEvent e){
          event(e);
        } 
        // Checked on press, release and click because platforms differ in which mouse event is the
        // popup trigger.
        public void event(MouseEvent e){
          if(e.isPopupTrigger()){
            JPopupMenu menu = popupMenu;
            // Without a custom menu, a fresh default menu is built on every trigger, so its check
            // box and Preferences item reflect the current state.
            if(menu == null){
              menu = createDefaultPopupMenu();
            }
            menu.pack();
            menu.show(e.getComponent(), e.getX(), e.getY());
          }
        }
        
        
      });

    
    
      
  }
  
  public void setPopupMenu(JPopupMenu menu){
    // A null menu is rejected; once set, the custom menu replaces the default one for all later
    // triggers.
    if(menu == null) throw new IllegalArgumentException();
    popupMenu = menu;
  }
  
  public JPopupMenu createDefaultPopupMenu(){
    JPopupMenu popupMenu = new JPopupMenu();
    addDefaultsToMenu(popupMenu);
    return popupMenu;
  }
  
  public void addDefaultsToMenu(JPopupMenu menu){
    JCheckBoxMenuItem updateMI = new JCheckBoxMenuItem("Active update", new ImageIcon(emptyUrl));
    updateMI.setSelected(activeUpdate);
    updateMI.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e){
          setActiveUpdate(updateMI.isSelected());
        }
      });
    menu.add(updateMI);
    
    ImageIcon icon = new ImageIcon(textSearchUrl);
    JMenuItem searchMI = new JMenuItem("Text search", icon);
    searchMI.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e){
          setSearchVisible(true);
        }
      });
    menu.add(searchMI);
    
    JMenu jumpToMenu = new JMenu("Jump to");
    jumpToMenu.setIcon(new ImageIcon(emptyUrl));
    JMenuItem startMenuItem = new JMenuItem("Start of file");
    startMenuItem.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e){
          jumpToStart();
        }
      });
    jumpToMenu.add(startMenuItem);
    JMenuItem endMenuItem = new JMenuItem("End of file");
    endMenuItem.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e){
          jumpToEnd();
        }
      });
    jumpToMenu.add(endMenuItem);
    JMenuItem jumpMI = new JMenuItem("Line...");
    jumpMI.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e){
          jumpToLine();
        }
      });
    jumpToMenu.add(jumpMI);
    menu.add(jumpToMenu);
    JMenuItem clearItem = new JMenuItem("Clear", new ImageIcon(emptyUrl));
    clearItem.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e){
          clear();
        }
      });
    menu.add(clearItem);
    
    
    // The Preferences item is only added if preferences were supplied before this menu is built.
    if(fontPreferences != null){
      JMenuItem prefMI = new JMenuItem("Preferences...", new ImageIcon(emptyUrl));
      final Style style = doc.getStyle("default");
      prefMI.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent e){
            final 	JFontChooser fontChooser = new JFontChooser(StyleUtilities.getFont(style));
            JDialog fontDialog = JFontChooser.createDialog(JTextStreamPanel.this, "Font", true, fontChooser, new ActionListener(){
                public void actionPerformed(ActionEvent e){
                  if(JTextStreamPanel.this.getFont() != fontChooser.getSelectedFont()){
                    // The chosen font goes into the "default" style, which restyles the whole
                    // document, and is then stored in the preferences node.
                    StyleUtilities.applyFontToStyle(fontChooser.getSelectedFont(), style);
                   
                    saveToFontPreferences();
                  }
                  
                }
              }, null);
            fontDialog.setVisible(true);
          }
        });
      menu.add(prefMI);
      
    }
  }
  
  /**
   * The flag change runs through invokeLater so it keeps its place in the queue relative to
   * addText calls already posted by the reader thread; turning updates on also scrolls to the end.
   */
  private void setActiveUpdate(boolean activeUpdate){
    final boolean update = activeUpdate;
    Runnable runnable = new Runnable(){
      public void run(){
        JTextStreamPanel.this.activeUpdate = update;
        if(JTextStreamPanel.this.activeUpdate){
          JTextStreamPanel.this.jumpToEnd();
        }
      }
    };
    SwingUtilities.invokeLater(runnable);
  }
  
  private void setSearchVisible(boolean visible){
    // The east panel's visibility changes the layout, so the panel is revalidated and repainted
    // only when the state really changes.
    if(searchPanel.isVisible() != visible){
      searchPanel.setVisible(visible);
      revalidate();
      repaint();
    }
    if(visible){
      stringSearch.requestFocusInWindow();
    }
  }
  
  private void jumpToStart(){
    assert(SwingUtilities.isEventDispatchThread());
    textPane.setCaretPosition(0);
  }
  
  private void jumpToEnd(){
    assert(SwingUtilities.isEventDispatchThread());
    textPane.setCaretPosition(doc.getLength());
  }
  
  private void jumpToLine(){
    assert(SwingUtilities.isEventDispatchThread());
    // Starts with "1" selected so typing replaces it.
    final JIntegerField lineField = new JIntegerField("1");
    lineField.setCaretPosition(0);
    lineField.moveCaretPosition(1);
    final WarningSupport ws = new WarningSupport();
    linePositions.size();
    lineField.getDocument().addDocumentListener(new DocumentListener(){
        public void insertUpdate(DocumentEvent e){
          changed();
        }
        public void removeUpdate(DocumentEvent e){
          changed();
        }
        public void changedUpdate(DocumentEvent e){
          changed();
        }
        // Errors are recalculated on each edit; WarningSupport then decides whether the dialog may
        // be confirmed.
        private void changed(){
          ws.removeAll();
          try{
            int line = lineField.intValue();
            if(line < 1){
              ws.putError(lineField, "Line number is not valid");
            }
          }catch(NumberFormatException _e){
            ws.putError(lineField, "Line number is not a valid number");
          }
        }
      });

    JPanel panel = new JPanel();
    JLabel label = new JLabel("Line number:");
    lineField.setPreferredSize(new Dimension(50, lineField.getPreferredSize().height));
    panel.add(label);
    panel.add(lineField);
    int option = JInputPane.showInputDialog(SwingUtilities.windowForComponent(JTextStreamPanel.this), panel, "Jump to Line", ws);
    if(option == JInputPane.OK){
      textPane.getCaret().setVisible(true);
      textPane.getCaret().setSelectionVisible(true);
      // Line n maps to mark n-1; numbers beyond the recorded marks simply jump to the end of the
      // document.
      int index = lineField.intValue()-1;
      if(index < linePositions.size()){
        Position startPos =  (Position)linePositions.get(index);
        textPane.setSelectionStart(startPos.getOffset());
        // The selection runs from this mark to the next one; for the last recorded line it runs to
        // the end of the document.
        if(index < linePositions.size()-1){
          Position endPos = (Position)linePositions.get(index+1);
          textPane.setSelectionEnd(endPos.getOffset());
        }else{
          //last line: select to the end of the document
          textPane.moveCaretPosition(doc.getLength());
        }
      }else{
        jumpToEnd();        
      }
    }
  }

  /**
   * Each call starts another reader thread on this panel; text from several streams is appended in
   * whatever order their queued updates reach the event thread.
   */
  public void addInputStream(InputStream inputStream){
    if(line){
      (new LineReaderThread(inputStream)).start();
    }else{
      (new ReaderThread(inputStream)).start();
    }
  }
  protected void showPreferences(){
    // The chooser edits the styles of this panel's own document, so changes show in the text at
    // once; the dialog is modeless.
    JStylesChooser stylePane = new JStylesChooser(doc);
    JDialog dialog = new JDialog(JOptionPane.getFrameForComponent(this), "Preferences", false);
    JTabbedPane pane = new JTabbedPane();
    pane.add("Styles", stylePane);
    dialog.getContentPane().add(pane);
    dialog.pack();
    dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(this));
    dialog.setVisible(true);
  }
    
    
  /**
   * Must run on the event thread; the reader threads reach it only through invokeLater.
   */
  protected void addText(String text){
    assert(SwingUtilities.isEventDispatchThread());
    if(!activeUpdate){
      if(buffer == null){
        buffer = new StringBuffer();              
      }
      buffer.append(text);
      // Keeps only the newest maxChars buffered characters. Example: maxChars 5 and buffer
      // "abcdefg" (length 7) deletes the first 2 characters, leaving "cdefg".
      if(maxChars > 0 && buffer.length() > maxChars){
        buffer.delete(0, buffer.length()-maxChars);
      }
    }else{
      try{
        if(buffer != null){
          // Buffered text goes in first, with a mark before it and at each newline but a final one,
          // which the mark below covers. Example: pos 10 and "x\ny\n" add marks at 9 and 11.
          String bufferText = buffer.toString();
          int pos = doc.getLength();
          // A mark at the current end offset would move with the inserted text, so the mark goes
          // on the last existing character, or on the fixed start position when the document is
          // empty.
          linePositions.add(pos == 0 ? doc.getStartPosition() : doc.createPosition(pos-1));
          doc.insertString(pos, bufferText,null);
          int newline;
          // Stops before a newline that is the buffer's final character, because the mark added
          // for the new text below sits at that same spot.
          for(newline = bufferText.indexOf('\n', 0); newline > -1 && newline < bufferText.length()-1; newline = bufferText.indexOf('\n', newline+1)){
            linePositions.add(doc.createPosition(pos+newline));
          }
          buffer = null;
        }
        if(doc.getLength() == 0){
          linePositions.add(doc.getStartPosition());
        }else{
          // Same placement as for buffered text: the last existing character, usually the newline
          // that ends the previous line.
          linePositions.add(doc.createPosition(doc.getLength()-1));
        }
        
        
        doc.insertString(doc.getLength(), text,null);
        if(maxChars > 0){
          if(doc.getLength() > maxChars){
            // Removes the oldest characters. Marks inside the removed range collapse to offset 0.
            // Example: maxChars 100 and length 130 remove 30 characters, and every mark that was
            // below offset 30 becomes 0.
            doc.remove(0, doc.getLength() - maxChars);
            while(linePositions.size() > 1 && ((Position)linePositions.get(1)).getOffset() == 0){
              linePositions.removeFirst();
            }
          }
        }
      }catch(BadLocationException e){
        Logger.getLogger(JTextStreamPanel.class).warn("", e);        
      }  
    }
    
  }

  /**
   * Removes all text and all marks, so line numbers start again from the next append; pending
   * buffered text is kept.
   */
  private void clear(){
    try{
      doc.remove(0, doc.getLength());
      linePositions.clear();
    }catch(BadLocationException e){
        System.err.println(e);
    }
    
  }

  /**
   * A Runnable, despite its name, executed on the event thread; it restores the newline that
   * readLine strips.
   */
  private class UpdateGUIThread implements Runnable{
    String line;
    public UpdateGUIThread(String line){
      this.line = line;
    }
    public void run(){
      addText(line+"\n");
    }
  };

  private class LineReaderThread extends Thread {
    private final InputStream inputStream;
       
    public LineReaderThread(InputStream inputStream){ 
//        Minor leak.. the reader/thread wont die with 
//        the window. 
        super("TextStreamPanel reader thread");
        this.inputStream = inputStream; 
    }  

    public void run(){ 
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));           
      try{
          String line; 
          // Ends quietly at end of stream; each line is queued separately, and the queue keeps
          // them in reading order.
          while ((line = reader.readLine()) != null) {       
            Runnable runnable = new UpdateGUIThread(line);
            SwingUtilities.invokeLater(runnable);
          }
        } catch (IOException ex){ 
            System.err.println("Text stream panel unable to read from stream: " + ex);
        } 
    } 
  }
  
  private class ReaderThread extends Thread {
    private final InputStream inputStream;
       
    public ReaderThread(InputStream inputStream){ 
      //   Minor leak.. the reader/thread wont die with 
      //   the window. 
      super("TextStreamPanel reader thread");
      this.inputStream = inputStream; 
    }  

    public void run(){ 
      // The stream is decoded with the platform's default charset.
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));           
      try{
        int fc; 
        while ((fc = reader.read()) != -1) {
          final int readChar = fc;
          Runnable runnable = new Runnable(){
              public void run(){
                addText(String.valueOf((char)(readChar)));
              }
          };
          // Queues one event per character read, each becoming its own addText call.
          SwingUtilities.invokeLater(runnable);
        }
      } catch (IOException ex){
        ex.printStackTrace(); 
      } 
    } 
  }
  
}
