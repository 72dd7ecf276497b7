package rentarel.ssi.core.tcl;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.event.StatusAdapter;

/**
 * The JTclShell provides a JTextArea based text entry for TCL commands.
 * A JTclShell instance can be associated with any TclThread managed interp,
 * allowing the whole of the TCL instance to be controlled through this entry
 * methodology.
 */
public class JTclShell extends JPanel implements TclListener {

  /** the buffer for the command currently being typed */
  private StringBuffer commandBuffer = new StringBuffer();

  /** all interpreters referred to by this class are manged by this TclThread */
  private TclThread tclThread;

  /** the JTextArea where all text input and output occurs */
  public JTextArea textArea;

  /** the prompt that appears when the user is entering a new command */
  public String mainPrompt = "% ";

  /** the prompt that appears when the user is entering a continuation command */
  public String contPrompt = "> ";

  /** cursor position corresponding to the start of the prompt */
  private int promptCursor = 0;

  /** cursor position corresponding to the start of the command */
  private int commandCursor = 0;

  /** the number of commands that are kept in the history buffer */
  public int historyLength = 10;

  /** the position in the command history that the user has reached */
  private int historyCursor = 0;

  /** a list of the previously entered commands */
  private Vector historyCommands = new Vector();


  //-- Constructor ---------------------------------------------------------//

  /**
   * Initializes a new Tcl Shell with the given tcl thread as it's master.
   */
  public JTclShell(TclThread tclThread) {
    super(new BorderLayout());

    // Create a text area and add it to the shell
    textArea = new JTextArea("", 2, 40);
    add("Center", new JScrollPane(textArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED));

    // Add a key listener to the shell
    textArea.addKeyListener(new ShellKeyListener());

    // Save the threads and listener
    this.tclThread = tclThread;
    tclThread.addTclListener(this, null);

    // Add this shell as a status listener
    Status.addStatusListener(new StatusAdapter() {
      public void messageDispatched(String channel, String message) {
       // Only status messages on the TCL channel are echoed into the shell.
       if (channel.equals("TCL"))
          putText(message + '\n');
      }});
  }


  //-- Heavyweight Peer Methods --------------------------------------------//

  public void addNotify() {
    super.addNotify();
    // The first prompt appears once the shell joins a displayed hierarchy. Each further addNotify
    // appends another prompt.
    putPrompt();
  }


  //-- JTclShell Write -----------------------------------------------------//

  /**
   * Appends text to the textArea.
   */
  public void putText(String string) {
    // Moving commandCursor past appended text marks it as output, so it is not read as part of the
    // next command.
    if (string.length()!=0) {
      textArea.append(string);
      commandCursor=textArea.getText().length();
      textArea.setCaretPosition(commandCursor);
    }

    trace();
  }

  /**
   * Place the prompt at the current position in the text area.
   */
  void putPrompt() {
    // promptCursor marks where the prompt starts and commandCursor where typing starts. For
    // example, with 120 chars of text and "% ", they are 120 and 122.
    promptCursor=textArea.getText().length();
    textArea.append(mainPrompt);
    commandCursor=promptCursor+mainPrompt.length();
    textArea.setCaretPosition(commandCursor);
  }

  /** 
   * Display an eval event and its result.
   */
  private void handleEvent(TclThreadEvent event, Object source) {

    // Evals from other sources, such as the eval dialog, are echoed with their script. Evals from
    // this shell already show their text.
    if (source != this) {
      // The user has typed past the prompt, so the echo goes in above the current prompt and both
      // cursors shift by its length. A 15-char echo moves promptCursor from 120 to 135. The typed
      // text stays editable and no new prompt is written.
      if (commandCursor!=textArea.getText().length()) {
        StringBuffer str=new StringBuffer();
        str.append(mainPrompt);
        str.append(event);
        str.append('\n');
        String r=event.getResultString();
        if (r.length()>0) {
          str.append(r);
          str.append('\n');
        }
        textArea.insert(str.toString(),promptCursor);
        commandCursor+=str.length();
        promptCursor+=str.length();
        return;
      }

      // append the event to text area
      textArea.append(event + "\n");
    }

    // append return value to text area
    String r = event.getResultString();
    if (r.length() > 0)
      textArea.append(r + "\n");

    putPrompt();
  }

  /**
   * Extract a complete tcl command from the textArea and
   * pass it to the eval() method.
   */
  protected void evalCommand() {
    // Everything after commandCursor is the line just entered.
    String line = textArea.getText().substring(commandCursor);
    commandCursor += line.length();

    // Lines typed at continuation prompts are joined with newlines into one command.
    if (commandBuffer.length() > 0)
      commandBuffer.append("\n");

    commandBuffer.append(line);

    // check for wellformedness
    String command = createCommand(commandBuffer.toString());

    // An incomplete command keeps the buffer and shows the continuation prompt.
    if (tclThread.commandComplete(command)) {

      // display wait cursor while command is evaluated
      Cursor c = textArea.getCursor();
      textArea.setCursor(new Cursor(Cursor.WAIT_CURSOR));

      textArea.append("\n");
      // Passing this as the source tells handleEvent not to echo the script a second time.
      tclThread.eval(command, this);

      textArea.setCursor(c);
      // The buffer is cleared and history recorded only for complete commands.
      commandBuffer.setLength(0);
      updateHistory(command);
    } else {
      textArea.append("\n" + contPrompt);
      commandCursor = textArea.getText().length();
    }
  }

  /**
   * Can be overridden by a subclass to modify the command before it is evaluated.
   */
  protected String createCommand(String command) {
    return command;
  }

  /**
   * Updates the history cursor and appends a completed command string to the end of the history record.
   * If the number of command history buffers exceeds the history limit then history buffers are deleted
   * from the beginning of the list. History limit must be > 0.
   */
  void updateHistory(String command) {
    historyCursor = 0;
    // At the limit the oldest command is dropped before the new one is added.
    if (historyCommands.size() == historyLength)
      historyCommands.removeElementAt(0);

    historyCommands.addElement(command);
  }

  /**
   * Updates the history cursor and replaces the current text in the textArea with the next command
   */
  void nextCommand() {
    String command;

    // historyCursor counts steps back from the newest command, and 0 means a fresh line. Down at 0
    // clears the input; with 3 entries, cursor 1 shows element 2.
    if (historyCursor == 0)
      command = "";
    else {
      historyCursor--;
      command = historyCursor == 0 ? "" : (String) historyCommands.elementAt(historyCommands.size() - historyCursor);
    }

    textArea.replaceRange(command, commandCursor, textArea.getText().length());
  }

  /**
   * Updates the history cursor and replaces the current text in the textArea with the prev command
   */
  void previousCommand() {
    // This stops at the oldest entry, where historyCursor equals the history size.
    if (historyCursor == historyCommands.size())
      return;

    historyCursor++;
    // Cursor 1 selects the newest entry and cursor == size the oldest.
    String command = (String) historyCommands.elementAt(historyCommands.size() - historyCursor);
    textArea.replaceRange(command, commandCursor, textArea.getText().length());
  }


  //-- TCL Listener --------------------------------------------------------//

  public void eventProcessing(TclThreadEvent event, Object source) { }
  public void eventCompleted(final TclThreadEvent event, final Object source) {
    // eval event
    if (event.getType() == TclThreadEvent.EVAL) {
      // Completion may be reported off the event thread, so text-area updates run on the event
      // thread.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          handleEvent(event, source);
        }
      });
    }
  }


  //-- KeyListener ---------------------------------------------------------//

  class ShellKeyListener extends KeyAdapter {
    public void keyPressed(KeyEvent e) {
      int code = e.getKeyCode();

      switch(code) {
      case KeyEvent.VK_BACK_SPACE:
        if (textArea.getCaretPosition() == commandCursor) {
          e.consume();
        }
        break;

      case KeyEvent.VK_ENTER:
        // Enter is consumed so the text area adds no newline of its own; evalCommand appends one.
        e.consume();
        evalCommand();
        break;

      case KeyEvent.VK_UP:
        {
          trace();
          previousCommand();
          // Up and Down are consumed so the caret does not move between lines while history is
          // being browsed.
          e.consume();
          break;
        }
      case KeyEvent.VK_DOWN:
        nextCommand();
        e.consume();
        break;
      case KeyEvent.VK_LEFT:
        if (textArea.getCaretPosition()==commandCursor)
          e.consume(); 
        break;
      }
    }
  }


  /**
   * This empty hook runs after every putText and on Up. Subclasses may override it.
   */
  public void trace() { }

}
