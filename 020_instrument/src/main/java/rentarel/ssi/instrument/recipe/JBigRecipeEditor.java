/*
 * Provides a tabbed recipe editor view, with a toolbar of new, open, save, save-as and close
 * actions above a tabbed pane whose tabs are JRecipeEditor panels. Recipes are read from and
 * written to .rcp XML files through the instrument's scan XML codec, and each tab keeps its file
 * as a client property. Whenever the selected tab changes, tabChanged moves the schedule and scan
 * listeners from the previously selected recipe to the newly selected one, so only the visible
 * recipe is watched. A property change on any watched scan prefixes the tab title with '*', and
 * close later reads that prefix as the unsaved-changes marker.
 */
package rentarel.ssi.instrument.recipe;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.util.FileFilter;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanFactory;
import rentarel.ssi.corex.singlextal.ScanXmlCodec;
import rentarel.ssi.corex.singlextal.Schedule;
import rentarel.ssi.corex.singlextal.ScheduleEvent;
import rentarel.ssi.corex.singlextal.ScheduleListener;
import rentarel.ssi.instrument.InstrumentModule;

public class JBigRecipeEditor extends JView {
    private static final URL cutleryUrl = JRecipeEditor.class.getResource("/images/Recipe16.gif");
    private static final URL newUrl = LoadRecipeAction.class.getResource("/images/FileNew16.gif");
    private static final URL openUrl = LoadRecipeAction.class.getResource("/images/FileOpen16.gif");
    private static final URL saveUrl = SaveRecipeAction.class.getResource("/images/FileSave16.gif");
    private static final URL saveAsUrl = LoadRecipeAction.class.getResource("/images/FileSaveAs16.gif");
    private static final URL closeUrl = LoadRecipeAction.class.getResource("/images/Delete16.gif");
    /**
     * Client property key under which each JRecipeEditor tab stores the File it was opened from or
     * last saved to; tabs made by newRecipe have no such property until they are first saved.
     */
    private static final String FILE_KEY = "recipe file";
    private final JTabbedPane tabbedPane = new JTabbedPane();
    private final InstrumentModule module;
    private final ScanFactory scanFactory;
    private final ScanXmlCodec scanCodec;
    /**
     * The recipe whose schedules and scans currently carry the listeners, kept apart from the
     * selected tab so tabChanged can still detach from the old recipe after the selection has
     * moved.
     */
    private Recipe cur;

    private final Action newRecipe, open, save, saveAs, close;

    /**
     * Marks the selected tab as modified when any scan of the watched recipe fires a property
     * change; a tab with a file "run1.rcp" becomes "* run1.rcp".
     */
    private final PropertyChangeListener scanListener;
    /**
     * Keeps the per-scan listeners in step with schedule edits by attaching scanListener to
     * inserted scans and detaching it from removed ones.
     */
    private final ScheduleListener scheduleListener;

    public JBigRecipeEditor(final InstrumentModule module) {
        super("Recipe Editor");
        setIcon(new ImageIcon(cutleryUrl));
        this.module = module;
        this.scanFactory = module.getInstrument().getScanFactory();
        this.scanCodec = module.getInstrument().getScanXmlCodec();
        // Adding, removing or selecting tabs all fire this, which is how the listener hand-over
        // and the action enabling stay in step with the visible tab.
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent ce) {
                tabChanged();
            }
        });
        scanListener = new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent e) {
                Runnable update = new Runnable() {
                    public void run() {
                        // Only tabs with a file are retitled, because tabs from newRecipe already
                        // carry the bare "*" title.
                        File file = (File) getCur().getClientProperty(FILE_KEY);
                        if (file != null) {
                            int index = tabbedPane.getSelectedIndex();
                            tabbedPane.setTitleAt(index, "* " + file.getName());
                        }
                    }
                };
                // Scan changes may arrive off the Swing thread, so the title update runs directly
                // on the event dispatch thread and is queued there otherwise.
                if (SwingUtilities.isEventDispatchThread()) {
                    update.run();
                }
                else {
                    SwingUtilities.invokeLater(update);
                }
            }
        };
        scheduleListener = new ScheduleListener() {
            public void scanInserting(final ScheduleEvent event) {
            }

            public void scanInserted(final ScheduleEvent event) {
                Scan scan = event.getScan();
                scan.addPropertyChangeListener(JBigRecipeEditor.this.scanListener);
            }

            public void scanRemoving(final ScheduleEvent event) {
            }

            public void scanRemoved(final ScheduleEvent event) {
                Scan scan = event.getScan();
                scan.removePropertyChangeListener(JBigRecipeEditor.this.scanListener);
            }
        };
        newRecipe = new AbstractAction("New Recipe", new ImageIcon(newUrl)) {
            public void actionPerformed(final ActionEvent ae) {
                newRecipe();
            }
        };
        newRecipe.putValue(Action.SHORT_DESCRIPTION, "Create a new recipe");
        open = new AbstractAction("Open Recipe", new ImageIcon(openUrl)) {
            public void actionPerformed(final ActionEvent ae) {
                open();
            }
        };
        open.putValue(Action.SHORT_DESCRIPTION, "Open an existing recipe");
        save = new AbstractAction("Save Recipe", new ImageIcon(saveUrl)) {
            public void actionPerformed(final ActionEvent ae) {
                save();
            }
        };
        save.putValue(Action.SHORT_DESCRIPTION, "Save the recipe");
        saveAs = new AbstractAction("Save Recipe As", new ImageIcon(saveAsUrl)) {
            public void actionPerformed(final ActionEvent ae) {
                saveAs();
            }
        };
        saveAs.putValue(Action.SHORT_DESCRIPTION, "Save the recipe to a specified file");
        close = new AbstractAction("Close Recipe", new ImageIcon(closeUrl)) {
            public void actionPerformed(final ActionEvent ae) {
                close();
            }
        };
        close.putValue(Action.SHORT_DESCRIPTION, "Close the current recipe");
        final JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.add(newRecipe);
        toolbar.add(open);
        toolbar.add(save);
        toolbar.add(saveAs);
        toolbar.add(close);
        setLayout(new BorderLayout());
        add(toolbar, BorderLayout.NORTH);
        add(tabbedPane);
        // Runs only after the actions exist because tabChanged enables them; with no tabs yet, it
        // disables save, save-as and close.
        tabChanged();
    }

    /**
     * Detaches the listeners from the previous recipe before attaching them to the selected one,
     * so a scan is never watched on behalf of two tabs. With no tabs left, cur stays null and the
     * file actions are disabled.
     */
    private void tabChanged() {
        if (cur != null) {
            removeScheduleListener(cur.getScreen());
            removeScheduleListener(cur.getCollect());
        }
        cur = null;
        if (getCur() != null) {
            cur = getCur().getRecipe();
            if (cur != null) {
                addScheduleListener(cur.getScreen());
                addScheduleListener(cur.getCollect());
            }
        }
        // Save, save-as and close all act on the selected tab, so they are enabled only while a
        // recipe is selected.
        save.setEnabled(cur != null);
        saveAs.setEnabled(cur != null);
        close.setEnabled(cur != null);
    }

    /**
     * Builds a recipe whose screen and collect schedules each hold one freshly created scan, and
     * shows it in a new selected tab titled "*".
     */
    private void newRecipe() {
        Scan scan = scanFactory.createScan();
        Schedule screen = new Schedule();
        screen.add(scan);
        scan = scanFactory.createScan();
        Schedule collect = new Schedule();
        collect.add(scan);
        Recipe recipe = new Recipe(screen, collect);
        // create already gives the panel a default recipe, which setRecipe then replaces with the
        // one built above.
        JRecipeEditor rec = JRecipeEditor.create(module, false);
        rec.setRecipe(recipe);
        tabbedPane.addTab("*", rec);
        tabbedPane.setSelectedComponent(rec);
    }

    /**
     * Asks for a .rcp file, starting in ./recipes, and opens it in a new tab titled with the file
     * name. A parse failure or read failure is logged and shown in a dialog, and no tab is added.
     */
    private void open() {
        JFileChooser chooser = new JFileChooser();
        FileFilter filter = new FileFilter("rcp");
        filter.setDescription("recipes");
        chooser.setFileFilter(filter);
        // The path is relative to the process working directory, and the directory is created when
        // missing so the chooser has somewhere to start.
        File dir = new File("./recipes");
        if (!dir.exists()) {
            dir.mkdir();
        }
        chooser.setCurrentDirectory(dir);
        Component root = SwingUtilities.getRoot(this);
        int stat = chooser.showOpenDialog(root);
        if (stat == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            try {
                // The stream is closed in the finally block whether or not parsing succeeds,
                // before any tab is created.
                InputStream in = new FileInputStream(file);
                Recipe recipe;
                try {
                    recipe = Recipe.createFromXML(in, scanCodec);
                }
                finally {
                    in.close();
                }
                JRecipeEditor rec = JRecipeEditor.create(module, false);
                rec.setRecipe(recipe);
                tabbedPane.addTab(file.getName(), rec);
                tabbedPane.setSelectedComponent(rec);
                // The file is recorded after the tab is selected; later saves and the modified
                // marker read this property.
                rec.putClientProperty(FILE_KEY, file);
            }
            catch (SAXException e) {
                Logger.getLogger(LoadRecipeAction.class).error("Failed to read recipe", e);
                JOptionPane.showMessageDialog(root, file.getAbsolutePath() + " does not contain a valid recipe definition:\n" + e.getMessage(), "Invalid XML Schedule", JOptionPane.ERROR_MESSAGE);
            }
            catch (IOException e) {
                Logger.getLogger(LoadRecipeAction.class).error("Failed to read recipe", e);
                JOptionPane.showMessageDialog(root, "Unable to read " + file.getAbsolutePath() + ":\n" + e.getMessage(), "File Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Returns null when there are no tabs; the cast holds because tabs are added only by newRecipe
     * and open, both with JRecipeEditor panels.
     */
    private JRecipeEditor getCur() {
        return (JRecipeEditor) tabbedPane.getSelectedComponent();
    }

    /**
     * Watches both the schedule, for scans added or removed later, and every scan it already
     * holds; removeScheduleListener undoes exactly these registrations.
     */
    private void addScheduleListener(final Schedule schedule) {
        schedule.addScheduleListener(scheduleListener);
        for (final Iterator it = schedule.iterator(); it.hasNext(); ) {
            final Scan scan = (Scan) it.next();
            scan.addPropertyChangeListener(scanListener);
        }
    }

    private void removeScheduleListener(final Schedule schedule) {
        schedule.removeScheduleListener(scheduleListener);
        for (final Iterator it = schedule.iterator(); it.hasNext(); ) {
            final Scan scan = (Scan) it.next();
            scan.removePropertyChangeListener(scanListener);
        }
    }

    /**
     * Writes straight to the tab's recorded file, or falls back to saveAs when the tab has none
     * yet, as for a recipe made by newRecipe.
     */
    private void save() {
        File file = (File) getCur().getClientProperty(FILE_KEY);
        if (file != null) {
            save(file);
        }
        else {
            saveAs();
        }
    }

    /**
     * Asks for a target file in ./recipes, writes the recipe there, and records the file on the
     * tab so later saves skip the chooser.
     */
    private void saveAs() {
        JFileChooser chooser = new JFileChooser();
        FileFilter filter = new FileFilter("rcp");
        filter.setDescription("recipes");
        chooser.setFileFilter(filter);
        File dir = new File("./recipes");
        if (!dir.exists()) {
            dir.mkdir();
        }
        chooser.setCurrentDirectory(dir);
        int stat = chooser.showSaveDialog(SwingUtilities.getRoot(this));
        if (stat == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            // With the recipes filter still selected, a bare name gets the extension, so "run1"
            // becomes "run1.rcp"; a name already ending in ".rcp" is kept as is.
            if (chooser.getFileFilter() == filter && !file.getName().endsWith(".rcp")) {
                file = new File(file.toString() + ".rcp");
            }
            save(file);
            getCur().putClientProperty(FILE_KEY, file);
        }
    }

    /**
     * Writes the selected tab's recipe as XML through the scan codec. On success the tab is
     * retitled with the plain file name, which drops any '*'. On an IOException the title is left
     * unchanged, so the tab still reads as modified, and the error goes both to a dialog and to
     * the status message channel.
     */
    private void save(final File file) {
        Component root = SwingUtilities.getRoot(this);
        Recipe recipe = getCur().getRecipe();
        try {
            recipe.toXml(file, scanCodec);
            int index = tabbedPane.getSelectedIndex();
            tabbedPane.setTitleAt(index, file.getName());
        }
        catch (IOException e) {
            String message = "Unable to save recipe: " + e.getMessage();
            JOptionPane.showMessageDialog(root, message, "Save Recipe", JOptionPane.ERROR_MESSAGE);
            Status.dispatchMessage(message);
        }
    }

    /**
     * YES saves and removes the tab once saved, NO removes it without saving, and cancel or
     * dismissing the dialog keeps it. Removing the tab fires tabChanged(), which detaches the
     * listeners.
     */
    private void close() {
        getCur();
        // The index is taken before any dialog so that the same tab is removed after saving.
        int index = tabbedPane.getSelectedIndex();
        String title = tabbedPane.getTitleAt(index);
        // a leading '*' in the tab title marks unsaved changes
        if (title.charAt(0) == '*') {
            int response = JOptionPane.showConfirmDialog(this, "This recipe has been modified.  Do you wish to save?");
            if (response == JOptionPane.YES_OPTION) {
                // When the tab has no file, this goes through saveAs; if that chooser is cancelled
                // or the write fails, the title keeps its '*' and the tab stays open.
                save();
                // a successful save retitles the tab with the plain file name
                if (tabbedPane.getTitleAt(index).charAt(0) != '*') {
                    tabbedPane.removeTabAt(index);
                }
            }
            else if (response == JOptionPane.NO_OPTION) {
                tabbedPane.removeTabAt(index);
            }
        }
        else {
            tabbedPane.removeTabAt(index);
        }
    }
}
