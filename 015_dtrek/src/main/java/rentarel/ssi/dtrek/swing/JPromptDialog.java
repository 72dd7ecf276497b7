/*
 * Abstract base for non-modal prompts. Subclasses supply the heading, the contents and the reply
 * text. pack assembles those with a right-aligned OK row into one panel. Pressing OK hides the
 * dialog and then notifies registered PromptListeners; fireCanceled is left for subclasses to
 * call.
 */
package rentarel.ssi.dtrek.swing;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JHeadingPanel;
import rentarel.ssi.core.swing.JSmartDialog;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.util.ListenerList;

/**
 * Prompts the user to select an option.
 */
public abstract class JPromptDialog extends JSmartDialog
{
  /**
   * Built in the constructor and placed by pack below the contents.
   */
  protected JComponent buttons;

  /**
   * Subclasses report problems here, keyed by component. The OK button is registered with it.
   */
  protected WarningSupport ws = new WarningSupport();

  private final ListenerList listeners = new ListenerList();


  public JPromptDialog(Frame parent, String title, Preferences prefs)
  {
    super(parent, title, prefs);
    setModal(false);
    // The window's close button is ignored, so the dialog is hidden only through accept or
    // subclass code.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    initButtons();
  }


  public JPromptDialog(Dialog parent, String title, Preferences prefs)
  {
    super(parent, title, prefs);
    setModal(false);
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    initButtons();
  }

  private void initButtons()
  {
    JButton ok = new JButton("OK");
    ok.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent ev)
        {
          accept();
        }
      });
    ws.addComponent(ok);
      

    JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    panel.add(ok);
    buttons = panel;
  }



  public abstract String getReply();
  protected abstract JHeadingPanel getHeading();
  protected abstract JComponent getContents();

  /**
   * Subclasses that cannot supply both a heading and contents must override this, or it throws.
   */
  public void pack()
  {
    JHeadingPanel heading = getHeading();
    JComponent contents = getContents();

    if (heading == null || contents == null)
      throw new UnsupportedOperationException(
                                              "Either set header and contents or override pack()");

    
    JSsiPanel content = new JSsiPanel(heading,contents,buttons);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(content);
    super.pack();
  }


  /**
   * Hiding happens before notifying, so listeners already see the dialog closed.
   */
  protected void accept()
  {
    setVisible(false);

    fireAccepted();
  }


  public void addPromptListener(PromptListener l)
  {
    listeners.add(l);
  }

  public void removePromptListener(PromptListener l)
  {
    listeners.remove(l);
  }

  
  /**
   * Iterates over the listener array as it is when the method is called, and one shared event goes
   * only to the PromptListener entries in it.
   */
  protected void fireAccepted()
  {
    EventListener [] l = listeners.getListenerList();

    PromptEvent ev = new PromptEvent(this);

    for (int i=0; i<l.length; ++i)
      if (l[i] instanceof PromptListener)
          ((PromptListener)l[i]).accepted(ev);
  }

  protected void fireCanceled()
  {
    EventListener [] l = listeners.getListenerList();

    PromptEvent ev = new PromptEvent(this);

    for (int i=0; i<l.length; ++i)
      if (l[i] instanceof PromptListener)
          ((PromptListener)l[i]).canceled(ev);
  }



}
