/*
 * Builds the application's top-level window: a status bar, an optional toolbar, a menu bar with
 * exit, profile and welcome-screen items, and a central area that shows either the module content
 * alone or a split with the welcome screen on the left. Static factories assemble MDI, docked or
 * tabbed frames by pairing a content pane with a Visualization, optionally wrapped for a
 * TaskModule. The overridden getContentPane and setContentPane manage that module content inside
 * the central area, while the real Swing content pane stays the outer panel installed by the
 * constructor. Log4j events at ERROR or above are gathered into a popup dialog through a
 * root-logger appender. Menu items, option sets and tools can be added and removed at run time.
 */
package rentarel.ssi.core.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.TaskModule;
import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.WelcomePane;
import rentarel.ssi.core.swing.mainframe.DefaultVisualization;
import rentarel.ssi.core.swing.mainframe.DockedVisualization;
import rentarel.ssi.core.swing.mainframe.JDockedMainPane;
import rentarel.ssi.core.swing.mainframe.JGroupedMenu;
import rentarel.ssi.core.swing.mainframe.JGroupedToolBar;
import rentarel.ssi.core.swing.mainframe.JMDIMainPane;
import rentarel.ssi.core.swing.mainframe.JMessagePanel;
import rentarel.ssi.core.swing.mainframe.JOptionsDialog;
import rentarel.ssi.core.swing.mainframe.JPathedMenuBar;
import rentarel.ssi.core.swing.mainframe.JStatusPanel;
import rentarel.ssi.core.swing.mainframe.JTaskedMainPane;
import rentarel.ssi.core.swing.mainframe.MDIVisualization;
import rentarel.ssi.core.swing.mainframe.TabbedVisualization;
import rentarel.ssi.core.swing.mainframe.TaskedVisualization;
import rentarel.ssi.core.swing.mainframe.TextAreaAppender;

/**
 * Application main frame.  This class is designed as an extreme top-level
 * frame, providing no more than multiple, possibly tabbed, views, a status
 * bar and perhaps some tools.  The main thrust is to provide a framework for
 * top-level, top-most plugin-manager.
 * Set contents to have modules added to it.
 */
public class JMainFrame extends JSmartFrame
{
	private static final int COMBO_BOX_WIDTH = 150;

	public static final String FILE_MENU_PATH = "/File";
	public static final String TOOLS_MENU_PATH = "/Tools";

	/**
	 * Per-user preference node for this package; it holds the "welcomepanevisible" flag read and
	 * written by the setWelcomeVisible methods.
	 */
	private static final Preferences PREFS = Preferences.userNodeForPackage(JMainFrame.class);

	/**
	 * outerPanel is the real Swing content pane, with the status panel in the south and
	 * toolbarPanel in the centre; toolbarPanel gains the toolbar in its north only while at least
	 * one tool is present.
	 */
	private final JPanel
		outerPanel = new JPanel(new BorderLayout(2, 2)),
		toolbarPanel = new JPanel(new BorderLayout());
	/**
	 * Holds at most one child: either splitContents, when the welcome screen is shown, or the
	 * module content pane directly.
	 */
	private final JPanel contentPanel = new JPanel(new BorderLayout(0, 0));
	/**
	 * Welcome component on the left, module content on the right when the welcome screen is
	 * visible.
	 */
	private final JSplitPane splitContents;
	private final JCheckBoxMenuItem welcomeCheck = new JCheckBoxMenuItem("Show Welcome Screen");

	/**
	 * Module content supplied through setContentPane and returned by getContentPane; null until a
	 * content pane is set.
	 */
	private Container contentPane = null;
	/**
	 * Created lazily as a DefaultVisualization by getVisualization when no factory has set one.
	 */
	private Visualization visualization = null;

	private final JPathedMenuBar menuBar = new JPathedMenuBar();
	private final JMenuItem optionsMenuItem = new JMenuItem("Options...");
	private final JToolBar toolBar = new JGroupedToolBar();
	private final JOptionsDialog optionsDialog = new JOptionsDialog(this);
	private final JStatusPanel statusPanel = new JStatusPanel();

	/**
	 * Starts false so that the constructor's setErrorPopupEnabled(true) passes the change check
	 * and registers the appender.
	 */
	private boolean errorPopupEnabled = false;
	private final JTextArea errorText;
	private final JOptionPane optionPane;
	private final JDialog errorDialog;
	private TextAreaAppender errorAppender = null;

	/**
	 * This version creates the most important type of frame in this module.
	 * @param title		title of the frame
	 * @return		fully create MDI-style frame
	 */
	public static JMainFrame createMDIFrame(String title) {
		// Defaults: messages panel shown, main-pane flag false, no task model, which gives a plain
		// MDI frame.
		return createMDIFrame(title, true, false, null);
	}

	/**
	 * This version creates the most important type of frame in this module.
	 * @param title		title of the frame
	 * @param showMessages	true to add the messages panel
	 * @param mainPaneFlag	flag passed on to the JMDIMainPane
	 * @param task		task model to use for a tasked interface
	 * @return		fully create MDI-style frame
	 */
	public static JMainFrame createMDIFrame(String title, boolean showMessages, boolean mainPaneFlag, TaskModule task) {
		final JMainFrame frame = new JMainFrame(title);

		final DefaultVisualization defaultView = new DefaultVisualization(frame);
		final JMDIMainPane mdiPane = new JMDIMainPane(frame, mainPaneFlag);
		final MDIVisualization mdiView = new MDIVisualization(defaultView, mdiPane);
		// With a task model, the tasked pane wraps the MDI pane and becomes the frame's content,
		// and the frame's visualization delegates to the MDI view through a TaskedVisualization.
		if (task != null) {
			final JTaskedMainPane taskedPane = new JTaskedMainPane(task);
			taskedPane.setTaskVisualization(mdiView);
			taskedPane.setContentPane(mdiPane);
			frame.setContentPane(taskedPane);
			frame.setVisualization(new TaskedVisualization(taskedPane, mdiView));
			// Forwards every change of the model's "task" property to the MDI pane, so the pane
			// follows the current task name.
			task.addPropertyChangeListener("task", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					mdiPane.setTask((String)event.getNewValue());
				}
			});
		} else {
			frame.setContentPane(mdiPane);
			frame.setVisualization(mdiView);
		}

		if (showMessages) {
			// Docks the message panel at the "South" side of the MDI pane instead of adding it to
			// the frame layout.
			mdiPane.showDockedView(new JMessagePanel(), "South");
		}

		return frame;
	}

	/**
	 * Create a docked frame
	 * @param title
	 * @param task
	 * @return
	 */
	public static JMainFrame createDockedFrame(String title, TaskModule task) {
		// Each profile operation first asks the docked pane to save its splitter positions, so the
		// stored state includes the current divider locations before the profile is imported,
		// exported or replaced.
		final JMainFrame frame = new JMainFrame(title) {
			@Override
			protected void importProfile() {
				// This is just a fix to copy in latest splitter settings
				if (getContentPane() instanceof JDockedMainPane) {
					((JDockedMainPane)getContentPane()).saveSplitterPositions();
				}
				super.importProfile();
			}

			@Override
			protected void exportProfile() {
				// This is just a fix to copy in latest splitter settings
				if (getContentPane() instanceof JDockedMainPane) {
					((JDockedMainPane)getContentPane()).saveSplitterPositions();
				}
				super.exportProfile();
			}

			@Override
			protected void restoreDefaultProfile() throws FileNotFoundException, IOException, InvalidPreferencesFormatException {
				// This is just a fix to copy in latest splitter settings
				if (getContentPane() instanceof JDockedMainPane) {
					// A failure while saving splitter positions is logged as a warning and the
					// default profile is still restored.
					try {
						((JDockedMainPane)getContentPane()).saveSplitterPositions();
					} catch (Exception e) {
						Logger.getLogger(JMainFrame.class).warn("Failed to save profile splitter positions", e);
					}
				}
				super.restoreDefaultProfile();
			}
		};
		// Closing the window does not hide or dispose the frame by itself; the listener below only
		// saves splitter positions on a close request.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		final DefaultVisualization defaultView = new DefaultVisualization(frame);
		final JDockedMainPane dockedPane = new JDockedMainPane(task);
		final DockedVisualization dockedView = new DockedVisualization(dockedPane, defaultView);
		dockedPane.setTaskVisualization(dockedView);
		frame.setContentPane(dockedPane);
		final Visualization visualization = new TaskedVisualization(dockedPane, dockedView);
		frame.setVisualization(visualization);

		frame.toolBar.setFloatable(true);

		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				dockedPane.saveSplitterPositions();
			}
		});

		// Registers the message panel as a view through the tasked visualization rather than
		// placing it directly in the pane.
		visualization.registerView(new JMessagePanel());

		return frame;
	}

	/**
	 * Creates a frame whose views are shown in a tabbed JMultiViewPanel.
	 * @param title		title of the frame
	 * @param showMessages	true to add the messages panel
	 * @return		fully created tabbed-style frame
	 */
	public static JMainFrame createTabbedFrame(String title, boolean showMessages) {
		final JMultiViewPanel panel = new JMultiViewPanel();

		// The multi-view panel becomes the module content; the null view argument is not used by
		// that constructor, so the tabbed visualization is set separately on the next line.
		final JMainFrame frame = new JMainFrame(panel, null, title);
		frame.setVisualization(new TabbedVisualization(new DefaultVisualization(frame), panel));

		if (showMessages) {
			// Messages appear as one more tab named "Messages" in the multi-view panel.
			panel.add("Messages", new JMessagePanel());
		}

		return frame;
	}

	/**
	 * Create a new JMainFrame.
	 * @param title		title of the window
	 */
	public JMainFrame(final String title) {
		super(title);

		// Prints an exit line naming this frame's title when the JVM shuts down.
		Runtime.getRuntime().addShutdownHook(new Thread("JMainFrame shutdown hook") {
			@Override
			public void run() {
				System.out.println("Exiting " + title + "...");
			}
		});

		// Calls the superclass directly because this class overrides setContentPane to place
		// module content inside contentPanel; outerPanel thus becomes the actual root of the
		// frame.
		super.setContentPane(outerPanel);
		outerPanel.add(statusPanel, BorderLayout.SOUTH);
		outerPanel.add(toolbarPanel, BorderLayout.CENTER);
		toolbarPanel.add(contentPanel);

		Component welcomePanel = WelcomePane.instance().getComponent();
		// Closing the welcome screen from inside it hides the split, persists the choice and
		// relayouts the central area.
		WelcomePane.instance().addCloseListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				setWelcomeVisible(false);
				contentPanel.revalidate();
			}
		});

		splitContents = new JSplitPane();
		splitContents.setLeftComponent(welcomePanel);
		// The welcome choice is applied on the event-dispatch thread rather than here;
		// setContentPane places later content either in the split or alone, so the preference can
		// be applied whenever this runs.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setWelcomeVisible();
			}
		});

		setJMenuBar(menuBar);

		// Create main menu
		menuBar.add(new JGroupedMenu("Edit"));
		menuBar.add(new JGroupedMenu("Tools"));
		menuBar.add(new JGroupedMenu("Window"));
		menuBar.add(new JGroupedMenu("Help"));

		menuBar.add("Exit", FILE_MENU_PATH + ".zzExit").addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Sends a WINDOW_CLOSING event through the frame's own event processing, so Exit
				// goes through the same close handling and window listeners as the window's close
				// button.
				JMainFrame.this.processEvent(new WindowEvent(JMainFrame.this, WindowEvent.WINDOW_CLOSING));
			}
		});
		menuBar.add("Import...", FILE_MENU_PATH + ".user/Profile").addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				importProfile();
			}
		});
		menuBar.add("Export...", FILE_MENU_PATH + ".user/Profile").addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exportProfile();
			}
		});
		menuBar.add("Restore Default...", FILE_MENU_PATH + ".user/Profile").addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Both failure types show the exception message in a dialog rather than
				// propagating out of the menu action.
				try {
					restoreDefaultProfile();
				} catch (IOException e1) {
					JOptionPane.showMessageDialog(JMainFrame.this, "Unable to restore default profile: " + e1.getMessage());
				} catch (InvalidPreferencesFormatException e1) {
					JOptionPane.showMessageDialog(JMainFrame.this, "Unable to restore default profile: " + e1.getMessage());
				}
			}
		});

		// The check item toggles the welcome screen and persists the new state through
		// setWelcomeVisible.
		welcomeCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				setWelcomeVisible(welcomeCheck.isSelected());
				contentPanel.revalidate();
			}
		});
		menuBar.add(welcomeCheck, "/Help.aa");

		menuBar.revalidate();
		menuBar.setMenuBarAdditions(2, 11);

		// Create options dialog
		optionsMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Packs and centres the dialog on the frame only on first display; later openings
				// only repack, so the dialog keeps the position the user moved it to while fitting
				// any option sets added since.
				if (!optionsDialog.isDisplayable()) {
					optionsDialog.pack();
					optionsDialog.setLocationRelativeTo(JMainFrame.this);
				} else {
					optionsDialog.pack();
				}
				optionsDialog.setVisible(true);
			}
		});

		// Create error popup
		errorText = new JTextArea(3, 60);
		errorText.setEditable(false);
		errorText.setLineWrap(true);
		// Lines wrap and no horizontal bar appears, so long log lines stay readable inside the
		// fixed 500 by 300 preferred size.
		JScrollPane errorScroll = new JScrollPane(errorText, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		errorScroll.setPreferredSize(new Dimension(500, 300));
		optionPane = new JOptionPane(errorScroll, JOptionPane.WARNING_MESSAGE);

		errorDialog = new JSmartDialog(this, "Error Messages");
		errorDialog.setContentPane(optionPane);
		errorDialog.pack();
		errorDialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the dialog from its window clears the text, so the next popup shows only
				// messages logged after that.
				errorText.setText("");
			}
		});
		optionPane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// Resetting the value makes the next button press register as a property change
				// again, because no event fires when the new value equals the old one; setting
				// "dismissed" re-enters this listener once, with no further change.
				optionPane.setValue("dismissed");
				errorText.setText("");
				errorDialog.setVisible(false);
			}
		});

		// Create log4J appender
		errorAppender = new TextAreaAppender(errorText) {
			@Override
			protected void append(LoggingEvent event) {
				final String message = layout.format(event);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						textArea.append(message);
						textArea.append("\n");
						errorDialog.setVisible(true);
					}
				});
			}
		};
		// Only ERROR and FATAL events reach the popup.
		errorAppender.setThreshold(Level.ERROR);

		setErrorPopupEnabled(true);
	}

	private void setWelcomeVisible() {
		boolean visible;
		// With no welcome pages the screen is always hidden; otherwise the stored preference
		// decides, defaulting to shown.
		if (WelcomePane.instance().getNumPages() > 0) {
			visible = PREFS.getBoolean("welcomepanevisible", true);
		} else {
			visible = false;
		}

		setWelcomeVisible(visible);
	}

	private void setWelcomeVisible(boolean visible) {
		// Relies on contentPanel holding at most one child, which removeAll below and the single
		// add in each branch keep true.
		assert(contentPanel.getComponentCount() < 2);

		contentPanel.removeAll();
		if (visible) {
			// With no content pane yet, the split shows only the welcome component on its left.
			if (contentPane != null) {
				splitContents.setRightComponent(contentPane);
			}
			contentPanel.add(splitContents);
		} else if (!visible && contentPane != null) {
			contentPanel.add(contentPane);
		}
		// The choice is stored only when welcome pages exist, so a frame that forces the screen
		// hidden for lack of pages does not overwrite the user's saved preference.
		if (WelcomePane.instance().getNumPages() > 0) {
			PREFS.putBoolean("welcomepanevisible", visible);
		}
		welcomeCheck.setSelected(visible);
	}

	public boolean isErrorPopupEnabled() {
		return errorPopupEnabled;
	}

	public void setErrorPopupEnabled(boolean enabled) {
		// Acting only on a real change keeps the appender attached to the root logger at most once
		// and removes it only after it was added.
		if (errorPopupEnabled != enabled) {
			errorPopupEnabled = enabled;
			if (errorPopupEnabled) {
				Logger.getRootLogger().addAppender(errorAppender);
			} else {
				Logger.getRootLogger().removeAppender(errorAppender);
			}
		}
	}

	/**
	 * The docked frame overrides this and the two methods below to save splitter positions before
	 * calling them.
	 */
	protected void importProfile() {
		PrefProfile.importProfile(this);
	}

	protected void exportProfile() {
		PrefProfile.exportProfile(this);
	}

	protected void restoreDefaultProfile() throws FileNotFoundException, IOException, InvalidPreferencesFormatException {
		PrefProfile.importDefault(this);
	}

	public JMainFrame(Container contentPane, Visualization view, String title) {
		this(title);
		setContentPane(contentPane);
	}

	public Visualization getVisualization() {
		// Falls back to a DefaultVisualization on first request when none was set.
		if (visualization == null) {
			visualization = new DefaultVisualization(this);
		}
		return visualization;
	}

	public void setVisualization(Visualization visualization) {
		this.visualization = visualization;
	}

	@Override
	public Container getContentPane() {
		return contentPane;
	}

	@Override
	public void setContentPane(Container contentPane) {
		// Setting the same instance again is a no-op, which avoids removing and re-adding it.
		if (this.contentPane == contentPane) {
			return;
		}

		// The welcome screen counts as visible exactly when the split is the single child of
		// contentPanel; the old content is then removed from the split, otherwise from
		// contentPanel.
		boolean welcomeVisible = contentPanel.getComponentCount() == 1 && contentPanel.getComponent(0) == splitContents;
		if (this.contentPane != null) {
			if (welcomeVisible) {
				splitContents.remove(this.contentPane);
			} else {
				contentPanel.remove(this.contentPane);
			}
		}
		this.contentPane = contentPane;
		if (welcomeVisible) {
			splitContents.setRightComponent(this.contentPane);
		} else {
			contentPanel.add(this.contentPane);
		}
	}

	public JPathedMenuBar getJPathedMenuBar() {
		return menuBar;
	}

	public JMenuItem add(final Action action) {
		// The target menu path comes from the action's "menuPath" value; an action without one
		// gets an empty path.
		Object opath = action.getValue("menuPath");
		String path = opath == null ? "" : opath.toString();
		JMenuItem newItem = menuBar.add(action, path);
		menuBar.revalidate();
		return newItem;
	}

	public JMenuItem add(final JMenuItem menuItem, final Object constraints) {
		// Constraints must be a menu path String; any other value, including null, throws
		// IllegalArgumentException.
		if (!(constraints instanceof String)) {
			throw new IllegalArgumentException("constraints must be a menupath string");
		}
		JMenuItem newItem = menuBar.add(menuItem, (String)constraints);
		menuBar.revalidate();
		return newItem;
	}

	public void remove(final JMenuItem menuItem) {
		menuBar.remove(menuItem);
	}

	public void addOptions(final OptionSet option) {
		// The Options menu item appears when the first option set is added and is removed after
		// the last one is removed, so the count is checked before adding and after removing.
		if (optionsDialog.getOptionsCount() == 0) {
			menuBar.add(optionsMenuItem, TOOLS_MENU_PATH + ".zaOptions");
			menuBar.revalidate();
		}
		optionsDialog.addOptions(option);
	}

	public void removeOptions(final OptionSet option) {
		optionsDialog.removeOptions(option);
		if (optionsDialog.getOptionsCount() == 0) {
			menuBar.remove(optionsMenuItem);
			menuBar.revalidate();
		}
	}

	public void addTool(Component component, Object constraints) {
		// The toolbar is attached to toolbarPanel only when its first tool arrives, and removeTool
		// detaches it when the last one leaves.
		if (toolBar.getComponentCount() == 0) {
			toolbarPanel.add(toolBar, BorderLayout.NORTH);
		}
		// Nested toolbars are made non-floatable and buttons lose their margins, to fit inside the
		// frame's toolbar.
		if (component instanceof JToolBar) {
			((JToolBar)component).setFloatable(false);
		}
		if (component instanceof JButton) {
			((JButton)component).setMargin(new Insets(0, 0, 0, 0));
		}
		// A Number constraint is the insertion index; anything else inserts at index 0, so for
		// example adding tools A then B without indices shows B before A.
		if (constraints == null || !(constraints instanceof Number)) {
			toolBar.add(component, 0);
		} else {
			toolBar.add(component, ((Number)constraints).intValue());
		}
	}

	public void removeTool(Component component) {
		toolBar.remove(component);
		if (toolBar.getComponentCount() == 0) {
			toolbarPanel.remove(toolBar);
		}
	}
}
