/*
 * Shows the d*TREK headers in the current processing directory, along with the unit cell and space
 * group read from the selected header. The open sample comes from the singleton sample directory.
 * Its processing directories fill a combo box, and selecting one points the header file list at
 * that directory. When the shared header file changes, HeaderListener resolves it to an existing
 * file and setState decodes it into a Crystal for both labels. When a process finishes, the list
 * is refreshed on the event thread and its output header is selected. The list also offers an
 * action that creates a header from an image.
 */
package rentarel.ssi.dtrek.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.MutableFile;
import rentarel.ssi.corex.crystal.Crystal;
import rentarel.ssi.corex.crystal.JSpaceGroupLabel;
import rentarel.ssi.dtrek.DtrekEvent;
import rentarel.ssi.dtrek.DtrekListener;
import rentarel.ssi.jdtrektools.CrystalCodec;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.swing.JUnitCellOrientationLabel;
import rentarel.ssi.singlextal.sample.ProcessingDirectory;
import rentarel.ssi.singlextal.sample.RegisteredSampleDirectories;
import rentarel.ssi.singlextal.sample.Sample;
import rentarel.ssi.singlextal.sample.SampleDirectory;

public class JProcState extends JView implements DtrekListener
{

  /**
   * The icon resource is looked up once, when the class is initialised.
   */
  private static final URL url = JProcState.class.getResource("/rentarel/ssi/dtrek/images/Processing16.gif");

  private final JUnitCellOrientationLabel cell;
  private final JSpaceGroupLabel sg;
  private final JComboBox procDirs = new JComboBox();
  private final JFileList headers;

  /**
   * Holds the selected header, which may be absolute or relative to the processing directory, and
   * is shared with the header list.
   */
  private final MutableFile header;

  private final SampleListener sampleListener = new SampleListener();
  private Sample sample;


  /**
   * Runs the view standalone in a frame, with the current directory as the root.
   */
  public static void main(String [] args)
  {
    JProcState comp = new JProcState(new File("."));
    
    JFrame frame = new JFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.getContentPane().setLayout(new BorderLayout());
    frame.getContentPane().add(comp);
    frame.pack();
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
  }


  public JProcState(File rootDirectory)
  {
    super("Processing State");
    setIcon(new ImageIcon(url));
    procDirs.addActionListener(new ProcDirListener());
    cell = new JUnitCellOrientationLabel();
    sg = new JSpaceGroupLabel();
    cell.setBorder(BorderFactory.createTitledBorder("Cell"));
    sg.setBorder(BorderFactory.createTitledBorder("Space Group"));


    header = new MutableFile();
    // The file list reads and writes the same MutableFile, so a selection in the list fires
    // HeaderListener.
    headers = JFileList.createHeader(header, rootDirectory);


    header.addChangeListener(new HeaderListener());
    headers.addOption(new CreateHeaderAction());
    headers.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
                                                         BorderFactory.createTitledBorder("Headers")));

    // Init state
    setState(header.get());

    // Follows the open sample, so the processing directories come from it.
    final SampleDirectory sampleDirectory = RegisteredSampleDirectories.instance().getSingleton();
    // Re-targets the view whenever the open sample changes. This listener is never removed.
    sampleDirectory.addPropertyChangeListener("sample", new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent event)
        {
          setSample(sampleDirectory.getSample());
        }
      });
    // Initial sync, because the listener above fires only on later changes.
    setSample(sampleDirectory.getSample());



    setLayout(new TableLayout(new double [][]{
          {5,TableLayout.FILL,5}, 
          {5,TableLayout.FILL,5,TableLayout.PREFERRED,5,TableLayout.PREFERRED,5}}));
    add(headers, "1 1 f f");
    add(cell, "1 3 f f");
    add(sg, "1 5 f f");
  }


  private ProcessingDirectory getCurProcDir()
  {
    // Returns null when the combo box is empty or has no selection.
    return (ProcessingDirectory)procDirs.getSelectedItem();
  }

  public void processStarted(DtrekEvent ev)
  {
  }

  /**
   * Does nothing for executables that report no output file. The list refresh and selection are
   * posted to the Swing event thread.
   */
  public void processFinished(final DtrekEvent ev)
  {
    // Update header list 
    final File wd = ev.getWorkingDirectory();
    final String output = ev.getExe().getOutputFilename();
    if (output != null)
    {
      SwingUtilities.invokeLater(
          new Runnable()
          {
            public void run()
            {
              headers.refresh();
              File f = new File(wd, output);
              if (f.exists())
              {
                // If the list is showing the working directory, the output is selected by its bare
                // name, for example "dtrefine.head". Otherwise it is selected by the full path
                // wd/output.
                if (wd.equals(headers.getDirectory()))
                {
                  headers.setSelectedFile(new File(output));
                }
                else
                {
                  headers.setSelectedFile(f);
                }
              }
            }
          });
    }
  }


  public void refresh()
  {
    headers.refresh();
  }

  /**
   * A null file, a malformed header (silently), or an unreadable one (logged) each leave both
   * labels showing an empty Crystal.
   */
  private void setState(File file)
  {
    if (file != null)
    {
      try
      {
        Crystal crystal = CrystalCodec.create(DtHeader.readHeader(file));
        cell.setCrystal(crystal);
        sg.setCrystal(crystal);
      }
      catch (DtFormatException e)
      {
        file = null;
      }
      catch (IOException e)
      {
        Logger.getLogger(JProcState.class).warn(e.getMessage(), e);
        file = null;
      }
    }

    if (file == null)
    {
      Crystal crystal = new Crystal();
      cell.setCrystal(crystal);
      sg.setCrystal(crystal);
    }

  }


  /**
   * Moves the processingDirectories listener from the old sample to the new one, so only one
   * sample is followed at a time. A null sample empties the combo box.
   */
  private void setSample(Sample sample)
  {
    if (this.sample != null)
    {
      this.sample.removePropertyChangeListener("processingDirectories", 
                                                sampleListener);
    }

    this.sample = sample;


    if (this.sample != null)
    {
      this.sample.addPropertyChangeListener("processingDirectories", 
                                                sampleListener);
    }

    
    updateProcDirs();
  }


  private class CreateHeaderAction extends AbstractAction
  {
    private CreateHeaderAction()
    {
      super("Create from image...");
    }
    public void actionPerformed(ActionEvent e)
    {
      createHeaderFromImage();
    }
  }


  private void updateProcDirs()
  {
    if (sample != null)
    {
      // A new model replaces the old contents. Selecting index 0 fires the combo's action event,
      // so ProcDirListener points the header list at the first directory.
      procDirs.setModel(new DefaultComboBoxModel(sample.getProcessingDirectories()));
      if (procDirs.getModel().getSize() > 0)
        procDirs.setSelectedIndex(0);
    }
    else
    {
      procDirs.removeAllItems();
    }
  }

  /**
   * Builds a header from the selected directory's images and asks for a file name, defaulting to
   * "dtprocess.head". It then writes the file into that processing directory. A cancelled dialog
   * or a null header stops quietly. A write failure is reported in an error dialog.
   */
  private void createHeaderFromImage()
  {
    final ProcessingDirectory procDir = getCurProcDir();
    // Nothing to create a header from without a processing directory
    if (procDir == null)
      return;
    DtHeader header = ImageToHeader.createHeader(procDir.getImageDirectory().getAbsoluteDirectory(), JProcState.this);
    if (header != null)
    {
      String filename = JOptionPane.showInputDialog(SwingUtilities.windowForComponent(this),
                                                    "Enter the header filename: ",
                                                    "dtprocess.head");
      if (filename != null)
      {
        File headerFile = new File(procDir.getAbsoluteDirectory(), filename);
        try
        {
          // Write header
          header.write(headerFile);

          // Refresh header list
          headers.reset();
          // Selected by relative name, since ProcDirListener points the list at the processing
          // directory whenever that directory exists.
          headers.setSelectedFile(new File(filename));
        }
        catch (IOException e)
        {
          JOptionPane.showMessageDialog(SwingUtilities.windowForComponent(this),
                                        "Error writing header file: " + e,
                                        "Error",
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
    }
    
  }

  private class ProcDirListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      ProcessingDirectory dir = getCurProcDir();
      // Falls back to the current directory when nothing is selected or the directory is missing
      // on disk.
      if (dir != null && dir.getAbsoluteDirectory().exists())
      {
        headers.setDirectory(dir.getAbsoluteDirectory());
      }
      else
      {
        headers.setDirectory(new File("."));
      }

    }
  }

  public ListModel getHeaderListModel()
  {
    return headers.getModel();
  }

  private class SampleListener implements PropertyChangeListener
  {

  public void propertyChange(PropertyChangeEvent event)
    {
      // Holds because the listener is registered only under this property name.
      assert event.getPropertyName().equals("processingDirectories");
      updateProcDirs();
    }
  }

  private class HeaderListener implements ChangeListener
  {
    public void stateChanged(ChangeEvent ev)
    {
      // An existing absolute file is used directly. Otherwise the name is resolved against the
      // current processing directory. If neither yields an existing file, the labels keep showing
      // the previous crystal.
      File newHeader = header .get();
      
      // First try absolute file
      if (newHeader != null && newHeader.isAbsolute() && newHeader.exists())
      {
        setState(newHeader);
      }
      else
      {
        // Then try the processing directory
        ProcessingDirectory procDir = getCurProcDir();
        if (procDir != null)
        {
          File procDirFile = procDir.getAbsoluteDirectory();
          File newAbsHeader = header.getAbsolute(procDirFile);
          if (newAbsHeader != null && newAbsHeader.exists())
          {
            setState(newAbsHeader);
          }
        }
      }

    }
  }

}
