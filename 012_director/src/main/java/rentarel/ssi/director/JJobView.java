/*
 * Builds the "Job Details" panel: a scrollable job table, a toolbar for adding, deleting and
 * moving steps, and a right-click context menu. Every step action is built around the same table,
 * and the two add actions also get the controller's job queue. The delete action feeds both the
 * toolbar and the menu. The view listens for mouse events on the table and on its scroll pane. A
 * popup trigger opens the menu, and a plain release on the scroll pane clears the table selection.
 * setJob passes a job straight to the table.
 */
package rentarel.ssi.director;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.toolbar.DefaultToolBarOrganizer;
import rentarel.ssi.director.action.AddMultipleStepsAction;
import rentarel.ssi.director.action.AddStepAction;
import rentarel.ssi.director.action.DeleteRowAction;
import rentarel.ssi.director.action.FillDownAction;
import rentarel.ssi.director.action.FillUpAction;
import rentarel.ssi.director.action.MoveRowDownAction;
import rentarel.ssi.director.action.MoveRowUpAction;
import rentarel.ssi.robot.dewar.DewarProxy;

public class JJobView extends JView implements ActionListener, MouseListener {
  private final JJobTable jobTable;
  private int mouseRow = -1;
  private int mouseCol = -1;

  private final Action insertRowAction;
  private final Action addRowsAction;
  private final Action deleteRowAction;
  private final Action moveRowUpAction;
  private final Action moveRowDownAction;

  private final JMenuItem selectAll = new JMenuItem("Select All");
  private final JMenuItem checkAll = new JMenuItem("Check All");

  private final JPopupMenu contextMenu = new JPopupMenu();
  private final Preferences prefs = Preferences.userNodeForPackage(getClass());

  /**
   * Needs the module to have a current instrument, since its dewar proxy is read here. The
   * multi-peer flag from the peer manager is handed to the table when it is built.
   */
  public JJobView(DirectorModule module, Frame parent) {
    // The superclass gets no layout. A BorderLayout with 5-pixel gaps replaces it at once, so the
    // scroll pane added below with no constraint lands in the center.
    super((LayoutManager) null, "Job Details");
    this.setLayout(new BorderLayout(5, 5));
    this.setClosable(false);

    JobController jobController = module.getJobController();
    DewarProxy dewarProxy = module.getCurrentInstrument().getDewarProxy();
    jobTable = new JJobTable(jobController, module.getPeerManager().isMultiPeerEnabled());
    // Ctrl+A is set as the accelerator of the Select All menu item.
    KeyStroke menuKey = KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK);
    selectAll.setAccelerator(menuKey);

    // The insert action and the add-multiple action share the controller's job queue. Add-multiple
    // also gets the parent frame and the dewar proxy.
    insertRowAction = new AddStepAction(jobTable, jobController.getJobQueue());
    addRowsAction = new AddMultipleStepsAction(parent, dewarProxy, jobController.getJobQueue(),
        jobTable);
    deleteRowAction = new DeleteRowAction(jobTable);
    moveRowUpAction = new MoveRowUpAction(jobTable);
    moveRowDownAction = new MoveRowDownAction(jobTable);

    // Fill down and fill up are kept as locals because they are only placed in the context menu,
    // not on the toolbar.
    Action fillDownAction = new FillDownAction(jobTable);
    Action fillUpAction = new FillUpAction(jobTable);

    /* Set up the scroll pane */
    JScrollPane scrollPane = new JScrollPane(jobTable,
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    this.add(scrollPane);

    /* Set up toolbar. */
    final Dimension maxSize = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    final JToolBar toolBar = new JToolBar();
    toolBar.setFloatable(false);
    var insertButton = new JButton(insertRowAction);
    insertButton.setMaximumSize(maxSize);
    toolBar.add(insertButton);
    var addRowsButton = new JButton(addRowsAction);
    addRowsButton.setMaximumSize(maxSize);
    toolBar.add(addRowsButton);
    toolBar.addSeparator();
    toolBar.add(deleteRowAction);
    toolBar.addSeparator();
    toolBar.add(moveRowUpAction);
    toolBar.add(moveRowDownAction);

    // The organizer returns the same prebuilt toolbar on every call, not a new one.
    setToolBar(new DefaultToolBarOrganizer() {
      @Override
      public Component createToolBar() {
        return toolBar;
      }
    });

    /* Set up the context menu. */
    JMenuItem deleteRowItem = new JMenuItem(deleteRowAction);
    // The icon is removed so the menu item shows only text, while the toolbar button for the same
    // action keeps its icon.
    deleteRowItem.setIcon(null);

    contextMenu.add(deleteRowItem);
    contextMenu.addSeparator();
    contextMenu.add(fillDownAction);
    contextMenu.add(fillUpAction);
    contextMenu.addSeparator();
    contextMenu.add(selectAll);
    contextMenu.add(checkAll);

    selectAll.addActionListener(this);
    checkAll.addActionListener(this);

    // Listening on the scroll pane as well catches clicks in the empty area around the table rows.
    scrollPane.addMouseListener(this);
    jobTable.addMouseListener(this);
  }

  public void setJob(Job job) {
    jobTable.setJob(job);
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    Object source = evt.getSource();

    if (source == selectAll) {
      jobTable.selectAll();
    } else if (source == checkAll) {
      // With no job loaded there is nothing to check. Every sample is marked active, whatever is
      // selected.
      if (!(jobTable.getModel() instanceof Job)) {
        return;
      }
      Job job = (Job) jobTable.getModel();
      for (int i = 0; i < job.getRowCount(); ++i) {
        job.getSample(i).setActive(true);
      }
    }
  }

  @Override
  public void mouseClicked(MouseEvent evt) {
    // Nothing to do here.
  }

  @Override
  public void mousePressed(MouseEvent evt) {
    // Both press and release check isPopupTrigger, because Swing platforms differ on which of the
    // two events is the popup trigger.
    if (evt.isPopupTrigger()) {
      showContextMenu(evt);
    }
  }

  @Override
  public void mouseReleased(MouseEvent evt) {
    if (evt.isPopupTrigger()) {
      showContextMenu(evt);
    } else if (evt.getSource() != jobTable) {
      jobTable.clearSelection();
    }
  }

  @Override
  public void mouseEntered(MouseEvent evt) {
    // Nothing to do here.
  }

  @Override
  public void mouseExited(MouseEvent evt) {
    // Nothing to do here.
  }

  private void showContextMenu(MouseEvent evt) {
    /* Remember which table cell the menu was opened over. */
    mouseRow = jobTable.rowAtPoint(evt.getPoint());
    mouseCol = jobTable.columnAtPoint(evt.getPoint());

    @SuppressWarnings("unused")
    boolean cellSelected = (mouseRow != -1 && mouseCol != -1);

    /* Show the menu */
    contextMenu.show(evt.getComponent(), evt.getX(), evt.getY());
  }
}
