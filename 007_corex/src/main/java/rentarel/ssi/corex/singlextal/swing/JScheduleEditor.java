/*
 * Edits a schedule of scans with a table of scans and add/remove buttons below a tabbed pane that
 * holds one tab per scan. One shared editor component is moved into the tab of the scan picked in
 * the table, and the scan editors are bound to that scan only when exactly one scan is selected.
 * Choosing a tab selects the matching scan in the table, and inserting or removing scans in the
 * workspace adds or removes tabs. The schedule's warnings feed into this panel's warning support,
 * and change listeners are told each time a new schedule is set.
 */
package rentarel.ssi.corex.singlextal.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.EventListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.TitledTabbedPane;
import rentarel.ssi.core.swing.VTextIcon;
import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanFactory;
import rentarel.ssi.corex.singlextal.ScanWorkspace;
import rentarel.ssi.corex.singlextal.Schedule;
import rentarel.ssi.corex.singlextal.ScheduleAdapter;
import rentarel.ssi.corex.singlextal.ScheduleEvent;
import rentarel.ssi.corex.singlextal.ScheduleListener;
import rentarel.ssi.corex.singlextal.ScheduleWorkspace;

public class JScheduleEditor extends JValidatingPanel {

	/**
	 * Set from the table each time its selection changes.
	 */
	private ScanWorkspace[] curScans;

	private ScheduleWorkspace scheduleWorkspace;
	private final ScanFactory scanFactory;

	private final JScheduleTablePanel stp;
	private JComponent fullScanEditor;
	private final ScanView advancedEditor;
	private final ScanView scanEditor;
	private final TitledTabbedPane tabbedPane = new TitledTabbedPane();

	/**
	 * Raised while syncTabs adds or removes tabs, so tab-selection changes caused by that are not
	 * sent back to the table as a scan selection.
	 */
	private boolean scanChanging = false;
	private final Container buttons;

	private final ScheduleListener scheduleListener = new ScheduleAdapter() {
		public void scanInserted(ScheduleEvent ev) {
			syncTabs();
		}

		public void scanRemoved(ScheduleEvent ev) {
			syncTabs();
		}
	};

	private final ListenerList listeners = new ListenerList();

	private Container createToolBar() {
		return new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
	}

	private ScanView createDefaultScanEditor(ScanFactory factory) {
		// The scan is built only to read its two goniometer configurations for the editor.
		Scan scan = factory.createScan();

		GonioConfig crysGonioConfig = scan.getCrysGonio().getGonioConfig();
		GonioConfig detGonioConfig = scan.getDetGonio().getGonioConfig();
		JBasicScanEditor scanEditor = new JBasicScanEditor(crysGonioConfig,
				detGonioConfig);

		return scanEditor;
	}

	private JScheduleTablePanel createDefaultTable(ScanFactory factory) {
		Scan scan = factory.createScan();

		GonioConfig crysGonioConfig = scan.getCrysGonio().getGonioConfig();
		GonioConfig detGonioConfig = scan.getDetGonio().getGonioConfig();

		return new JScheduleTablePanel(crysGonioConfig, detGonioConfig, factory);
	}

	/**
	 * Each constructor assigns every final field before init, which reads stp, buttons and the
	 * editors.
	 */
	public JScheduleEditor(ScanFactory factory, ScanView advancedScanEditor) {
		super("Schedule Editor");
		this.scanFactory = factory;
		this.advancedEditor = advancedScanEditor;
		this.scanEditor = createDefaultScanEditor(factory);
		this.stp = createDefaultTable(factory);
		buttons = createToolBar();
		init(factory);
	}

	public JScheduleEditor(ScanFactory factory, ScanView advancedScanEditor,
			ScanView scanEditor) {
		super("Schedule Editor");
		this.scanFactory = factory;
		this.advancedEditor = advancedScanEditor;
		this.scanEditor = scanEditor;
		this.stp = createDefaultTable(factory);
		buttons = createToolBar();
		init(factory);
	}

	public JScheduleEditor(ScanFactory factory, ScanView advancedScanEditor,
			ScanView scanEditor, JScheduleTablePanel stp) {
		super("Schedule Editor");
		this.scanFactory = factory;
		this.advancedEditor = advancedScanEditor;
		this.scanEditor = scanEditor;
		this.stp = stp;
		buttons = createToolBar();
		init(factory);
	}

	/**
	 * @return the advanced scan view, or null if there is none.
	 */
	public ScanView getAdvancedEditor() {
		return advancedEditor;
	}

	/**
	 * @return the scan view used for scanEditor.
	 */
	public ScanView getScanEditor() {
		return scanEditor;
	}

	/**
	 * Combines the scan editor and, if present, the advanced editor into one
	 * view, putting them in separate tabs when both exist.
	 */
	public ScanView createScanEditor() {
		final JComponent editor;
		if (advancedEditor != null) {
			// A Swing component has only one parent, so each call moves the editors' components
			// into the new containers it builds.
			JPanel advanced = new JPanel();
			advanced.add(advancedEditor.getComponent());
			JTabbedPane stabPane = new JTabbedPane(JTabbedPane.LEFT);
			VTextIcon icon1 = new VTextIcon(stabPane, "Main", 2);
			VTextIcon icon2 = new VTextIcon(stabPane, "Advanced", 2);
			stabPane.addTab("", icon1, scanEditor.getComponent());
			stabPane.addTab("", icon2, advanced);

			editor = new JPanel(new BorderLayout());
			editor.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			editor.add(stabPane);
		} else {
			editor = new JPanel(new BorderLayout());
			editor.add(scanEditor.getComponent());
		}
		// The returned view forwards setModel to both editors; its component is the wrapper built
		// above.
		return new ScanView() {
			@Override
			public void setModel(ScanWorkspace model) {
				JScheduleEditor.this.scanEditor.setModel(model);
				if (JScheduleEditor.this.advancedEditor != null) {
					JScheduleEditor.this.advancedEditor.setModel(model);
				}
			}

			@Override
			public JComponent getComponent() {
				return editor;
			}

		};
	}

	private void init(ScanFactory factory) {
		// Built once here; tableSelectionChanged moves this same component from tab to tab.
		fullScanEditor = createScanEditor().getComponent();

		buttons.add(stp.getAddButton());
		buttons.add(stp.getRemoveButton());
		tabbedPane.setFixedToolBar(buttons);

		stp.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				tableSelectionChanged(stp.getSelectedScans());
			}
		});

		stp.getScheduleTable().setShowProcessColors(false);

		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				curTabChanged();
			}
		});

		// holder whose preferred size is never smaller than its minimum size
		JPanel scanEditorHolder = new JPanel(new GridLayout(1, 1, 0, 0)) {
			public Dimension getPreferredSize() {
				Dimension p = super.getPreferredSize();
				Dimension m = super.getMinimumSize();
				return new Dimension(Math.max(p.width, m.width), Math.max(
						p.height, m.height));
			}
		};
		scanEditorHolder.add(this.tabbedPane.getContents());

		// Zero-width margins around one filling column; the editor row takes its preferred height,
		// then a 5-pixel gap, and the table fills the rest.
		this.setLayout(new TableLayout(new double[][] {
				{ 0, TableLayout.FILL, 0 },
				{ 0, TableLayout.PREFERRED, 5, TableLayout.FILL, 0 } }));
		this.add(scanEditorHolder, "1 1");
		this.add(stp, "1 3");

		this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Starts with a one-scan schedule, so there is a tab and an editor to show at start-up.
		Schedule schedule = new Schedule();
		schedule.add(factory.createScan());
		setSchedule(schedule);

		Dimension preferredSize = this.tabbedPane.getContents()
				.getPreferredSize();
		this.tabbedPane.getContents().setMinimumSize(preferredSize);
	}

	public void addToToolBar(Component c) {
		buttons.add(c);
	}

	private void syncTabs() {
		this.scanChanging = true;
		int scanCnt = scheduleWorkspace.size();
		int tabCnt = tabbedPane.getComponentCount();
		// Tabs are matched by count, not by scan. Removing a middle scan drops the last tab, and
		// titles keep running from Scan 1 to Scan n. Example: 3 tabs and 1 scan removes index 2
		// and then index 1.
		if (tabCnt < scanCnt) {
			// add tabs..
			for (int i = tabCnt; i < scanCnt; i++) {
				tabbedPane.addTab("Scan " + (i + 1), null, new JPanel(
						new BorderLayout()));
			}
		} else if (tabCnt > scanCnt) {
			for (int i = tabCnt; i > scanCnt; i--) {
				tabbedPane.removeTabAt(i - 1);
			}

		}
		this.scanChanging = false;
	}

	public void setSchedule(Schedule schedule) {
		// The old workspace's warnings and schedule listener are detached so they no longer reach
		// this panel.
		warningSupport.removeAll();
		if (scheduleWorkspace != null) {
			warningSupport.removeComposite(scheduleWorkspace
					.getWarningManager());

			scheduleWorkspace.removeScheduleListener(scheduleListener);
		}
		this.scheduleWorkspace = new ScheduleWorkspace(schedule);
		// Tabs are brought to the new size before the listener is added, so inserts and removes
		// from then on keep them in step.
		syncTabs();
		scheduleWorkspace.addScheduleListener(scheduleListener);
		warningSupport.addComposite(scheduleWorkspace.getWarningManager());

		stp.setWorkspace(scheduleWorkspace);
		fireStateChanged();
	}

	private void tableSelectionChanged(ScanWorkspace[] selectedScans) {

		this.curScans = selectedScans;
		if (this.curScans.length > 0) {
			JPanel origTab = (JPanel) tabbedPane.getSelectedComponent();
			// Empties the current tab, which takes out the shared editor before it is added to
			// another tab.
			if (origTab != null) {
				origTab.removeAll();
			}
			// only change scan editor for the scan we are currently editing,
			// not for others that are just selected.
			int tabNum = scheduleWorkspace.indexOf(curScans[0]);

			tabbedPane.setSelectedIndex(tabNum);
			JPanel dummyPanel = (JPanel) tabbedPane.getSelectedComponent();

			dummyPanel.add(fullScanEditor);
		}
		if (this.curScans.length == 1) {
			// select the scan
			setModel(curScans[0]);
		} else {
			// unselect the scan
			setModel(null);
		}

	}

	private void curTabChanged() {
		if (!scanChanging) {
			int tabNum = tabbedPane.getSelectedIndex();
			// Tab index and scan index line up because syncTabs keeps one tab per scan, in order.
			stp.setSelectedScan(tabNum);
		}
	}

	private void setModel(ScanWorkspace model) {
		scanEditor.setModel(model);
		if (advancedEditor != null) {
			advancedEditor.setModel(model);
		}
	}

	public Schedule getSelectedScans() {
		Schedule selectedScans = new Schedule();
		// The result keeps the table's selection order.
		for (int i = 0; i < curScans.length; i++) {
			selectedScans.add(curScans[i].getScan());
		}
		return selectedScans;
	}

	public Schedule getSchedule() {
		return scheduleWorkspace.getSchedule();
	}

	public void setEnabled(boolean newValue) {
		super.setEnabled(newValue);
		// Only the editors and the table are switched; the wrapper from createScanEditor is not.
		scanEditor.getComponent().setEnabled(newValue);
		if (advancedEditor != null) {
			this.advancedEditor.getComponent().setEnabled(newValue);
		}
		this.stp.setEnabled(newValue);
	}

	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	protected void fireStateChanged() {
		EventListener[] list = listeners.getListenerList();

		// One event object is shared by all listeners; each entry is cast to ChangeListener
		// because only addChangeListener adds to this list.
		ChangeEvent e = new ChangeEvent(this);
		for (int i = 0; i < list.length; i++) {
			((ChangeListener) list[i]).stateChanged(e);
		}
	}
}
