package rentarel.ssi.dtrek.jdtplot;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import rentarel.ssi.core.WorkingDirectoryModule;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.singlextal.sample.RegisteredSampleDirectories;
import rentarel.ssi.singlextal.sample.SampleDirectory;

/**
 * The jdtplot view. This has been made a singleton in that only one graph tab
 * can exist at a time.
 */

public class JDtPlotView extends JView {
        
    /**
     * Shared by the menu item and the view tab, so both show the same icon.
     */
    private static final URL url = JDtPlotView.class
	    .getResource("/rentarel/ssi/dtrek/images/jdtplot16.gif");//$NON-NLS-1$
    
    /* the instance to be used */
    private static final JDtPlotView INSTANCE = new JDtPlotView();
    
    /**
     * Remembers the last directory the user browsed to for as long as the JVM runs. It is seeded
     * only on the first browse.
     */
    private static File browserDir = null;
    
    /**
     * Retrieve the (only possible) instance of this view
     * @return the instance for this JVM
     */
    public static JDtPlotView instance() {
        return INSTANCE;
    }
    
    /**
     * The menu item to open the file browser and display file chooser.
     * @param parent used to set the parent window for the file browsing dialog; may not be <tt>null</tt>
     * @return the new menu item
     */
    public static JMenuItem createOpenMenuItem(final Component parent) {
        // Each call returns a new item, but every item opens the dialog and plots into the single
        // shared view.
        final JMenuItem item = new JMenuItem("Plot dtscaleaverage.log...", new ImageIcon(url));
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                browseAndPlot(parent);
}});
        return item;
    }
    
    /**
     * Pop up a dialog for the user to navigate to a dtrek log file.
     * @param component used to set the parent window for the file browsing dialog;
     * may not be <tt>null</tt>
     */
    private static void browseAndPlot(Component component) {
        // A registered sample's first processing directory wins over the working directory as the
        // starting folder.
        final SampleDirectory sd = RegisteredSampleDirectories.instance().getSingleton();
        
        if(browserDir == null) {
            browserDir = WorkingDirectoryModule.getInstance().getWorkingDirectory();
            if(sd != null && sd.getSample() != null) {
                browserDir = sd.getSample().getProcessingDirectories()[0].getAbsoluteDirectory();
            }
        }
        JFileChooser chooser = new JFileChooser(browserDir);
        // Directories must be accepted, or the user could not navigate into them. Names such as
        // dtscaleaverage.log, dtscaleaverage2.log and dtscaleaverage.log.1 all match.
        chooser.addChoosableFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                if(f.isDirectory()) {
                    return true;
                }
                return f.getName().matches("dtscaleaverage[0-9]*\\.log.*"); //$NON-NLS-1$
            }
            public String getDescription() {
                return "dtscaleaverage.log files";
            }
        });
        
        int response = chooser.showOpenDialog(component);
        if(response == JFileChooser.APPROVE_OPTION) {
            // Stored even if parsing fails, so the next dialog reopens in the same place.
            browserDir = chooser.getCurrentDirectory();
            File selected = chooser.getSelectedFile();
            try {
                update(selected);
            }
            catch(IOException ioe) {
                JOptionPane.showMessageDialog(component, "Unable to open "+selected.getName()+": "+ioe.getMessage());
            }
            catch(LogFileParseException lfpe) {
                JOptionPane.showMessageDialog(component, "Unable to open "+selected.getName()+": "+lfpe.getMessage());
            }
        }
    }
    
    /**
     * Updates the currently displayed graphs according to the given logfile.
     * @param file the logfile to parse and show in a graph.
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     * @throws LogFileParseException
     */
    public static void update(File file) throws FileNotFoundException, IOException, LogFileParseException {
        // The view is cleared before parsing. If parseFile throws, the tab is left empty rather
        // than showing the previous graphs.
        INSTANCE.removeAll();
        // parseFile may return null for unsupported log types; JMultiGraph then shows its no-data
        // message.
        JMultiGraph multigraph = new JMultiGraph(file, Parser.parseFile(file));
        INSTANCE.add(multigraph);
        // revalidate is needed after removeAll/add so the new child is laid out; repaint alone
        // would not resize it.
        INSTANCE.revalidate();
        INSTANCE.repaint();
    }
    
    /**
     * Private so INSTANCE stays the only view.
     */
    private JDtPlotView() {
        super(new BorderLayout(), "jdtplot");
        super.setIcon(new ImageIcon(url));
    }
    
}
