/*
 * Lists the steps of the linked processing history. Selecting a step rebuilds a tabbed area with a
 * header tab (cell, space group and an edit button) and a log tab. Header and log names are
 * resolved against the history's processing directory. Any change to the history reselects the
 * first step, and the previously open tab index is kept when the new step has that many tabs.
 */
package rentarel.ssi.dtrek.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.JTextStreamPanel;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.crystal.Crystal;
import rentarel.ssi.corex.crystal.JSpaceGroupLabel;
import rentarel.ssi.dtheaderedit.DtHeaderEditor;
import rentarel.ssi.dtrek.ProcessingHistory;
import rentarel.ssi.jdtrektools.CrystalCodec;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.swing.JUnitCellOrientationLabel;

/**
 *  Views the history of processing steps.
 */
public class JProcessingHistory extends JView
{

  private static final URL url = JProcessingHistory.class.getResource("/rentarel/ssi/dtrek/images/Processing16.gif");
  private static final Logger LOGGER = Logger.getLogger(JProcessingHistory.class);

  private final JUnitCellOrientationLabel cell;
  private final JSpaceGroupLabel sg;
  private final JButton editHeader;
  private final JPanel headerPanel;
  /**
   * This history object also serves as the JList's model.
   */
  private ProcessingHistory history = ProcessingHistory.getLinked();

  private final JList steps;

  private final JTabbedPane tabs = new JTabbedPane();


  public static void main(String [] args)
  {
    JProcessingHistory comp = new JProcessingHistory();
    
    JFrame frame = new JFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.getContentPane().setLayout(new BorderLayout());
    frame.getContentPane().add(comp);
    frame.pack();
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
  }


  public JProcessingHistory()
  {
    super("Processing State");
    setIcon(new ImageIcon(url));

    // Every add, remove or change event selects index 0 when the history is non-empty. That
    // selection rebuilds the tabs through the selection listener.
    history.addListDataListener(new ListDataListener()
        {
        public void intervalAdded(ListDataEvent e)
        {
          if (history.getSize() > 0)
            steps.setSelectedIndex(0);
        }

       public void intervalRemoved(ListDataEvent e)
       {
         if (history.getSize() > 0)
            steps.setSelectedIndex(0);
       }

       public void contentsChanged(ListDataEvent e)
       {
         if (history.getSize() > 0)
            steps.setSelectedIndex(0);
       }
      });


    cell = new JUnitCellOrientationLabel();
    sg = new JSpaceGroupLabel();
    cell.setBorder(BorderFactory.createTitledBorder("Cell"));
    sg.setBorder(BorderFactory.createTitledBorder("Space Group"));

    editHeader = new JButton("Edit header...");
    editHeader.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent ev)
            {
              editHeader();
            }
        });

    // One panel is reused for every step. It is added as a tab only when a crystal could be
    // produced.
    headerPanel = new JPanel();

    headerPanel.setLayout(new TableLayout(new double [][]{
          {5,TableLayout.FILL,5}, 
          {5,TableLayout.PREFERRED,5,TableLayout.PREFERRED,5,TableLayout.PREFERRED,5}}));
    headerPanel.add(cell, "1 1 f f");
    headerPanel.add(sg, "1 3 f f");
    headerPanel.add(editHeader, "1 5 c f");

    
    steps = new JList(history);
    steps.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    steps.addListSelectionListener(new ListSelectionListener()
        {
          public void valueChanged(ListSelectionEvent ev)
            {
              // The index is captured before removeAll. For example, if tab 1 (the log) was open
              // and the new step yields two tabs, tab 1 is reselected. If the new step yields only
              // one tab, the default selection stays.
              int selidx = tabs.getSelectedIndex();
              
              tabs.removeAll();

              ProcessingHistory.Step step = (ProcessingHistory.Step)steps.getSelectedValue();
              if (step != null)
              {
                setHeader(step.getHeader());
                setLog(step.getLog());


                if (selidx > -1 && selidx < tabs.getTabCount())
                {
                  tabs.setSelectedIndex(selidx);
                }
              }
            }
        });
    if (history.getSize() > 0)
      steps.setSelectedIndex(0);

    // Rows are the label, a 120-pixel history list, and the tabs filling the rest.
    setLayout(new TableLayout(new double [][]{
          {5,TableLayout.FILL,5}, 
          {5,TableLayout.PREFERRED,5,120,5,TableLayout.FILL,5}}));
    add(new JLabel("History:"), "1 1 l c");
    add(new JScrollPane(steps), "1 3 f f");

    add(tabs, "1 5 f f");
  }


  /**
   * Header and log names in each step are relative to this directory.
   */
  private File getCurProcDir()
  {
    return history.getProcessingDirectory();
  }

  /**
   * The edit button sits only on the header tab, which exists only for a step with a header, hence
   * the assertion. Editor failures are only logged.
   */
  private void editHeader()
  {
    ProcessingHistory.Step step = (ProcessingHistory.Step)steps.getSelectedValue();
    assert step.getHeader() != null;
    File headerFile = new File(getCurProcDir(), step.getHeader());
    try
    {
      DtHeaderEditor.edit(headerFile, JProcessingHistory.this);
    }
    catch (FileNotFoundException e)
    {
      // A missing file is not expected here.
      LOGGER.warn("Unable to open " + headerFile.getName(), e);
      assert false;
    }
    catch (IOException e)
    {
      LOGGER.warn("Unable to open " + headerFile.getName(), e);
    }
    catch (DtFormatException e)
    {
      LOGGER.warn("Unable to open " + headerFile.getName(), e);
    }
  }

  /**
   * A missing file leaves crystal null, so no header tab is added. A format or other I/O error
   * still adds the tab with an empty Crystal. FileNotFoundException must be caught before
   * IOException because it is a subclass of it.
   */
  private void setHeader(String header)
  {
    File file = null;
    if (header != null)
      file = new File(getCurProcDir(), header);

    if (file != null)
    {
      Crystal crystal = null;

      try
      {
        crystal = CrystalCodec.create(DtHeader.readHeader(file));
      }
      catch (DtFormatException e)
      {
        LOGGER.debug("Unable to open " + file.toString() + ": " +  e.getMessage(), e);
        crystal = new Crystal();
      }
      catch (java.io.FileNotFoundException e)
      {
        LOGGER.warn("Unable to open " + file.toString() + ": " +  e.getMessage());
      }
      catch (IOException e)
      {
        LOGGER.warn("Unable to open " + file.toString() + ": " +  e.getMessage());
        LOGGER.debug("Unable to open " + file.toString() + ": " +  e.getMessage(), e);
        crystal = new Crystal();
      }


      if (crystal != null)
      {
        cell.setCrystal(crystal);
        sg.setCrystal(crystal);
        tabs.addTab(file.getName(), headerPanel);
      }
    }

  }

  /**
   * The log tab is added after the header tab. A missing log file just means there is no log tab.
   */
  private void setLog(String log)
  {
    File file = null;
    if (log != null)
      file = new File(getCurProcDir(), log);

    if (file != null)
    {
      try
      {
        // The open stream is handed to the text panel, which displays the log in a monospaced
        // font.
        JTextStreamPanel logs = new JTextStreamPanel(new FileInputStream(file), "Monospaced");
        logs.setFontPreferences(JLog.PREFS);
        tabs.add(file.getName(), logs);
      }
      catch (java.io.FileNotFoundException e)
      {
        LOGGER.warn("Unable to open " + file.toString() + ": " +  e.getMessage());
        LOGGER.debug("Unable to open " + file.toString() + ": " +  e.getMessage(), e);
      }
    }


  }

}
