/*
 * Shows log4j output in a view: an InputStreamAppender attached to the root logger turns logging
 * events into a stream that a JTextStreamPanel reads and displays. A popup menu, also reachable
 * from the toolbar drop button, sets the appender's threshold from LEVELS, and the chosen index is
 * kept in Preferences under "level". The menu also opens a dialog that sets the level of any named
 * logger. If the appender can't be created, the panel reads an empty stream and the threshold
 * choices only update the stored preference.
 */
package rentarel.ssi.core.swing.mainframe;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import rentarel.ssi.core.swing.DropButtonFactory;
import rentarel.ssi.core.swing.JTextStreamPanel;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TableLayout;

/**
 * Displays messages sent to log4j Loggers.
 * <br>Just add this view to receive messages.
 */
public class JMessagePanel extends JView implements ActionListener {
    
    private static final URL emptyUrl = JTextStreamPanel.class.getResource("/images/Transparent16.gif");
    protected final JTextStreamPanel messageDisplay;
    private final InputStreamAppender appender;
    private final JPopupMenu optionMenu;
    /**
     * Indexes here match showMenuArray one for one and are the values stored under "level", so
     * reordering either array changes what saved preferences mean.
     */
    private static final Level[] LEVELS = new Level[] {Level.ALL,Level.DEBUG,Level.INFO,Level.WARN,Level.ERROR,Level.OFF};
    private final JRadioButtonMenuItem[] showMenuArray = new JRadioButtonMenuItem[] {
        new JRadioButtonMenuItem("All"),
        new JRadioButtonMenuItem("Debug"),
        new JRadioButtonMenuItem("Information (recommended)"),
        new JRadioButtonMenuItem("Warnings"),
        new JRadioButtonMenuItem("Errors"),
        new JRadioButtonMenuItem("None"),
    };
    /**
     * Gets the transparent icon, as does the threshold submenu.
     */
    private final JMenuItem logLevelMI = new JMenuItem("Set Log Level...",new ImageIcon(emptyUrl));
    private JLogLevelPanel logLevelPanel = null;
    private final Preferences prefs;
    
    public JMessagePanel() {
        this(Preferences.userNodeForPackage(JMessagePanel.class));
    }
    
    public JMessagePanel(Preferences prefs) {
        super(new BorderLayout(),"Messages","Messages");
        this.prefs = prefs;
        // Starts as an empty stream so messageDisplay always has a source, even when the appender
        // fails below.
        InputStream is = new java.io.ByteArrayInputStream(new byte[0]);
        //
        // Allocate the appender that will route messages.
        // If the appender's stream can't be created,
        // move on without messages.
        InputStreamAppender app = null;
        try {
            app = new InputStreamAppender("Message View");
            is = app.createInputStream();
        }
        catch (IOException ioex)
        {
            System.err.println("Error creating appender for message panel: "+ioex);
        }
        // May stay null; every later use of appender checks for null first.
        appender = app;
        messageDisplay = new JTextStreamPanel(is,"Monospaced", true, 40000);
        messageDisplay.setFontSize(14);
        // Need to always show the popup menu
        optionMenu = createMenu();
        messageDisplay.setPopupMenu(optionMenu);
        // Each time the menu opens, the radio item matching the appender's current threshold is
        // selected, so the menu reflects the threshold even if it was changed elsewhere.
        optionMenu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                if (appender != null) {
                    int i = getThresholdIndex();
                    showMenuArray[i].setSelected(true);
                }
            }
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
            public void popupMenuCanceled(PopupMenuEvent e) {}
        });
        setIcon(new ImageIcon(getClass().getResource("/images/Messages16.gif")));
        setToolBar(DropButtonFactory.createAction(optionMenu));
        add(messageDisplay,BorderLayout.CENTER);
        // Default 2 selects LEVELS[2], Level.INFO, the "recommended" entry.
        int level = prefs.getInt("level",2);
        if (appender != null)
        {
            appender.setThreshold(LEVELS[level]);
            // Attached to the root logger, so events from every logger that passes its own level
            // and reaches the root reach this view, filtered by the threshold.
            Logger.getRootLogger().addAppender(appender);
        }
    }
    
    private JPopupMenu createMenu() {
        // Builds on the display's own default popup, then appends a separator, the threshold
        // submenu and the log level item.
        JPopupMenu menu = messageDisplay.createDefaultPopupMenu();
        // logging
        JMenu startLoggingMenu = new JMenu("Set Threshold");
        startLoggingMenu.setIcon(new ImageIcon(emptyUrl));
        // The button group makes the threshold items mutually exclusive.
        ButtonGroup bg = new ButtonGroup();
        for (int i = 0; i < LEVELS.length; i++) {
            bg.add(showMenuArray[i]);
            showMenuArray[i].addActionListener(this);
            startLoggingMenu.add(showMenuArray[i]);
        }

        logLevelMI.addActionListener(this);
        
        menu.addSeparator();
        menu.add(startLoggingMenu);
        menu.add(logLevelMI);
        return menu;
    }
    
    /**
     * Compares by identity against the Level constants; returns -1 when the threshold is not one
     * of LEVELS.
     */
    private int getThresholdIndex() {
        int result = -1;
        Priority threshold = appender.getThreshold();
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i] == threshold) {
                result = i;
                break;
            }
        }
        return result;
    }
        
    /**
     * Builds a fresh menu rather than showing optionMenu.
     */
    protected void showOptionMenu(int x, int y) {
        JPopupMenu menu = createMenu();
        menu.show(messageDisplay,x,y);
    }
    
    /**
     * The log level item opens the dialog; any threshold item stores its index and, when an
     * appender exists, applies the matching level.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == logLevelMI) {
            setLogLevel();
        }
        else {
            for (int i = 0; i < LEVELS.length; i++) {
                if (e.getSource() == showMenuArray[i]) {
                    prefs.putInt("level",i);
                    if (appender != null) {
                        appender.setThreshold(LEVELS[i]);
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * The threshold only filters what this view shows, while this sets a logger's own level, which
     * decides whether its events are produced at all. The panel is created once and reused, so the
     * last logger name and level stay filled in. The chosen level isn't written to prefs.
     */
    private void setLogLevel() {
        if (logLevelPanel == null) {
            logLevelPanel = new JLogLevelPanel();
        }
        if (JOptionPane.showConfirmDialog(getParent(),logLevelPanel,"Set Log Level",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // Accepted, find the logger
            String logger = logLevelPanel.loggerField.getText();
            // An empty logger name leaves every level unchanged.
            if (logger != null && logger.length() > 0) {
                Logger l = Logger.getLogger(logger);
                l.setLevel(LEVELS[logLevelPanel.levelCombo.getSelectedIndex()]);
            }
        }
    }
    
    /**
     * Used to set the log level.
     */
    private static class JLogLevelPanel extends JPanel {
        
        public JTextField loggerField = new JTextField(20);
        public JComboBox levelCombo = new JComboBox(LEVELS);
        
        public JLogLevelPanel() {
            // Three columns (label, 5-pixel gap, filling field) and four rows (two preferred rows
            // separated by a gap, then filler), so constraints name "column row" cells 0 and 2.
            super(new rentarel.ssi.core.swing.TableLayout(new double[][] {{TableLayout.PREFERRED,5,TableLayout.FILL},
                    {TableLayout.PREFERRED,5,TableLayout.PREFERRED,TableLayout.FILL}}));
            add(new JLabel("Logger: "),"0 0");
            add(new JLabel("Level: "),"0 2");
            add(loggerField,"2 0");
            add(levelCombo,"2 2");
        }
    }
    
}
