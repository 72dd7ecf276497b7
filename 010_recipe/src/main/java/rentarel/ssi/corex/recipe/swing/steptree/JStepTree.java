package rentarel.ssi.corex.recipe.swing.steptree;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.corex.recipe.RecipeModule;
import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.recipe.event.StepEvent;
import rentarel.ssi.corex.recipe.event.StepListener;
import rentarel.ssi.corex.recipe.swing.InsertStepAction;
import rentarel.ssi.corex.recipe.swing.MoveStepDownAction;
import rentarel.ssi.corex.recipe.swing.MoveStepUpAction;
import rentarel.ssi.corex.recipe.swing.RemoveStepAction;
import rentarel.ssi.corex.recipe.swing.StepAction;

/**
 * A tree-like display of a top-level recipe step and all of its nested children. It is based
 * off of {@link JTree}.
 * 
 */
public class JStepTree extends JTree {
  private StepWrapper rootStep;
  private StepWrapper runningStep = null;
  private final StepTreeCellRenderer renderer;
  private final Visualization visualization;
  
  /** Indicates all the steps of the recipe should receive help paint decoration. */
  public static final HelpPaint ALL = new HelpPaint("all", Color.GREEN.darker());
  /** Indicates that no step of the recipe should receive help paint decoration. */
  public static final HelpPaint NONE = new HelpPaint("none", null);
  /** Indicates that only the selected steps should receive help paint decoration. */
  public static final HelpPaint SELECTED = new HelpPaint("selected", UIManager.getColor("Tree.selectionBackground"));
  /** Indicates that only the selected step and all rows following it should receive help paint decoration. */
  public static final HelpPaint TO_END = new HelpPaint("to end", Color.MAGENTA.darker());
  /** Indicates the current state of the decoration to show. */
  private HelpPaint helpPaint = NONE;
  /** Indicates the y coordinate, in this component's coordinates, at which the help paint begins. */
  private int helpPaintY = 0;
    
  /** Constructs an empty step tree widget. */
  public JStepTree(Visualization visualization) {
    this.visualization = visualization;
    // The tree starts with no model, so it shows nothing until setRootStep supplies a recipe.
    setModel(null);
    setRootVisible(true);
    setShowsRootHandles(true);
    renderer = new StepTreeCellRenderer();
    setCellRenderer(renderer);
    // The popup check runs on click, press and release because platforms differ on which of these
    // events is the popup trigger.
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent ev) {
        popupMenu(ev);
      }
      @Override
      public void mousePressed(MouseEvent ev) {
        popupMenu(ev);
      }
      @Override
      public void mouseReleased(MouseEvent ev) {
        popupMenu(ev);
      }
    });
  }
  
  /** Returns true if the step or its descendent children has errors flagged on it. */
  public boolean getStepHasErrors(StepWrapper wrapper) {
    return renderer.getStepHasErrors(wrapper);
  }
  
  /* 
   * Listens for warnings to signal the need to repaint.
   */
  private final ChangeListener warningListener = new ChangeListener() {
    public void stateChanged(ChangeEvent ev) {
      repaint();
    }
  };
  
  /**
   * Sets the recipe whose tree should be shown. This must be called on the event dispatch thread.
   */
  public void setRootStep(StepWrapper stepWrapper) {
    assert SwingUtilities.isEventDispatchThread();
    // Detach from the previous recipe's context so its step events no longer repaint or reselect
    // rows in this tree.
    if (rootStep != null) {
      rootStep.getRecipeContext().removeStepListener(stepListener);
    }
    this.rootStep = stepWrapper;
    
    RecipeNode root = (RecipeNode)RecipeNode.createStepNode(stepWrapper, null);
    // A reload rebuilds the tree paths, so the selection is captured as steps first and then
    // looked up again by step.
    DefaultTreeModel model = new DefaultTreeModel(root) {
      @Override
      public void reload() {
        // Selection should be retained after tree nodes are refetched
        StepWrapper[] selections = getSelectedSteps();
        super.reload();
        setSelectedSteps(selections);
      }
    };
    root.setModel(model);
    setModel(model);
    renderer.setRootStep(stepWrapper);
    stepWrapper.getRecipeContext().addStepListener(stepListener);
    
    // Expand all rows in the tree to reflect the new tree structure
    for (int i = 0; i < getRowCount(); i++) {
      expandRow(i);
    }
  }
  
  /*
   * Monitors the running step for the tree.
   */
  private final StepListener stepListener = new StepListener() {
    @Override
    public void stepBlocksChanged(StepEvent ev) {
      repaint();
    }
    @Override
    public void stepRunning(final StepEvent ev) {
      // setRunningStep asserts the event dispatch thread, so the update is queued onto that
      // thread.
      final StepWrapper sw = ev.getStepWrapper();
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          setRunningStep(sw);
        }
      });
    }
    @Override
    public void stepFinished(final StepEvent ev) {
      // Recipe state is read when the event arrives, not when the runnable runs. The running
      // marker is cleared only once the whole recipe has stopped, not after each finished step.
      final boolean running = rootStep.getRecipeContext().isRecipeRunning();
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          if (!running) {
            runningStep = null;
            repaint();
          }
        }
      });
    }
  };
  
  /*
   * Show a popup menu for the tree.
   */
  private void popupMenu(MouseEvent ev) {
    if (!ev.isPopupTrigger()) return;

    TreePath path = getClosestPathForLocation(ev.getX(), ev.getY());
    TreePath[] paths = getSelectionPaths();

    // Reselect the step being popped up
    boolean found = false;
    for (int i = 0; !found && (paths != null) && i < paths.length; i++) { 
      found = path.equals(paths[i]);
    }
    if (!found) {
      setSelectionPath(path);
    }
    
    JPopupMenu menu = new JPopupMenu();
    
    // The run action is offered only when the recipe editor is not in offline mode.
    if (!RecipeModule.isRecipeEditorOfflineMode()) {
      StepAction action = new StepAction(this);
      action.setUpdateText(true);
      menu.add(new JMenuItem(action));
    }
    menu.add(new JMenuItem(new InsertStepAction(this, SwingUtilities.windowForComponent(this), rootStep.getRecipeContext(), visualization)));
    menu.add(new JMenuItem(new RemoveStepAction(this)));
    menu.add(new JMenuItem(new MoveStepUpAction(this)));
    menu.add(new JMenuItem(new MoveStepDownAction(this)));
    menu.show(this, ev.getX(), ev.getY());
  }

  /*
   * Chooses the appropriate step to render as being 'running' and signals a repaint to take place.
   */
  private void setRunningStep(StepWrapper newRunningStep) {
    assert SwingUtilities.isEventDispatchThread();
    // Recipe steps are never marked as running; only the steps inside them are.
    if (newRunningStep.isRecipe()) return;

    StepWrapper[] selections = getSelectedSteps();
    // Select this new node for running if there is no current running step indicated
    // Or if the current running step is selected, move it to the new running step
    if ((runningStep == null) || ((selections.length == 1) && (runningStep == selections[0]))) {
      setSelectedStep(newRunningStep);
    }
    runningStep = newRunningStep;
    repaint();
  }

  /**
   * Associates a specified warning support with the step.
   */
  public void putWarningSupport(StepWrapper step, WarningSupport warningSupport) {
    // Warning changes repaint the tree. removeWarningSupport detaches this same listener.
    warningSupport.addChangeListener(warningListener);
    renderer.putWarningSupport(step, warningSupport);
  }

  /**
   * Gets the warning record associated with the step.
   */
  public WarningSupport getWarningSupport(StepWrapper step) {
    return renderer.getWarningSupport(step);
  }

  /** Remove the warning record associated with the step. */
  public void removeWarningSupport(StepWrapper step) {
    renderer.getWarningSupport(step).removeChangeListener(warningListener);
    renderer.removeWarningSupport(step);
  }

  /** Returns the selected step. Must be called on the event dispatch thread. */
  public StepWrapper getSelectedStep() {
    assert SwingUtilities.isEventDispatchThread();
    // Requires a selection. With none, getLastSelectedPathComponent returns null and this throws
    // NullPointerException.
    return ((StepNode)getLastSelectedPathComponent()).getStep();
  }

  /** Gets all selected will return an empty array if none is selected. */
  public StepWrapper[] getSelectedSteps() {
    TreePath[] paths = getSelectionPaths();
    if (paths == null) {
      return new StepWrapper[0];
    }

    StepWrapper[] selected = new StepWrapper[paths.length];
    for (int i = 0; i < paths.length; i++) {
      selected[i] = ((StepNode)paths[i].getLastPathComponent()).getStep();
    }
    
    return selected;
  }
  
  /** Sets the step to be selected. Taken from JTree for TreeNode and made to work for our application. */
  public void setSelectedStep(StepWrapper step) {
    setSelectedSteps(new StepWrapper[]{step});
  }
 
  /** Sets the steps to be selected. Taken from JTree for TreeNode and made to work for our application. */
  public void setSelectedSteps(StepWrapper[] steps) {
    StepNode root = (StepNode)getModel().getRoot();
    LinkedList paths = new LinkedList();
    for (int i = 0; i < steps.length; i++) {
      // Steps not found under the root are dropped. An empty array clears the selection.
      List path = root.findNode(steps[i]);
      if (path != null) paths.add(new TreePath(path.toArray()));
    }
    setSelectionPaths((TreePath[])paths.toArray(new TreePath[paths.size()]));
  }
  
  /** Searches the tree and returns the parent (immediate containing recipe step) of the step. */
  public StepWrapper getParentRecipe(StepWrapper step) {
    // The path runs from the root down to the step. For [root, group, step], depth is 3 and index
    // 1 gives the group. A depth of 1 means the step is the root, which has no parent.
    List path = ((StepNode)getModel().getRoot()).findNode(step);
    
    if (path == null) return null;
    
    int depth = path.size();
    if (depth == 1) return null;
    return ((StepNode)path.get(depth - 2)).getStep();
  }

  /** Returns the recipe step for this recipe step tree. */
  public StepWrapper getRecipe() {
    return rootStep;
  }
  
  /** Displays steps in the paint specified and indicates the y coordinate of the start of the paint area. */
  public void setHelpPaint(HelpPaint paint, int y) {
    // y is in screen coordinates. Passing the same paint again has no effect, even with a
    // different y.
    if (helpPaint != paint) {
      helpPaint = paint;
      Point p = new Point(0, y);
      SwingUtilities.convertPointFromScreen(p, this);
      helpPaintY = p.y;
      repaint();
    }
  }

  /*
   * Renders help paint over the steps as required.
   * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
   */
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);

    if (helpPaint == NONE) return;
    // Find the maximum row extent
    TreePath[] allPaths = getPathBetweenRows(0, getRowCount() - 1);
    int maxRight = 0;
    Rectangle r;
    for (int i = 0; i < allPaths.length; i++) {
      r = getPathBounds(allPaths[i]);
      maxRight = Math.max(maxRight, r.x + r.width);
    }
    
    maxRight += 4;
    Color initialColor = g.getColor();
    Color drawColor = helpPaint.color;
    g.setColor(drawColor);

    // Figure out what rows should get the help paint as determined by the current state of this HelpPaint
    int[] indices;
    if (helpPaint == ALL) {
      indices = new int[allPaths.length];
      for (int i = 0; i < indices.length; i++) indices[i] = i; 
    }
    else if (helpPaint == SELECTED) {
      // Sorting puts the rows in ascending order, which the contiguous-block outlining below
      // relies on.
      int[] selectedRows = getSelectionRows();
      if (selectedRows != null) Arrays.sort(selectedRows);
      else selectedRows = new int[0];
      indices = selectedRows;
    }
    else if (helpPaint == TO_END) {
      int[] selectedRows = getSelectionRows();
      if ((selectedRows != null) && (selectedRows.length == 1)) {
        // Only one selected row is allowed. With 10 rows and row 3 selected, indices become 3
        // through 9, which is 7 entries.
        indices = new int[allPaths.length - selectedRows[0]];
        for (int i = selectedRows[0]; i < allPaths.length; i++) indices[i - selectedRows[0]] = i;
      }
      else indices = new int[0];
    }
    else indices = new int[0];

    
    Rectangle lastRect = null;
    for (int i = 0; i < indices.length; i++) {
      r = getPathBounds(getPathForRow(indices[i]));
      
      // Fill this row selected
      g.setColor(new Color(drawColor.getRed(), drawColor.getGreen(), drawColor.getBlue(), 20));
      g.fillRect(0, r.y, getWidth(), r.height);
      
      // We're only going to draw a edge around blocks of tree nodes that are contiguous
      // If this node doesn't continue the current contiguous set of selected nodes then draw the current set
      if (lastRect != null) {
        // A gap in the row numbers ends the current block: its outline is drawn and a new block
        // starts at this row.
        if (indices[i] != (indices[i - 1] + 1)) {
          g.setColor(drawColor);
          g.drawRect(lastRect.x, lastRect.y, lastRect.width, lastRect.height);
          // The width is reduced by one because drawRect covers width + 1 pixels, which keeps the
          // right edge inside the component.
          lastRect = new Rectangle(0, r.y, getWidth() - 1, r.height);
        }
        // If it does, then add this node's boundaries to the current set
        else lastRect = lastRect.union(new Rectangle(0, r.y, getWidth() - 1, r.height));
      }
      else {
        lastRect = new Rectangle(0, r.y, getWidth() - 1, r.height);
      }
    }
    // We have to draw the last set of nodes
    if (lastRect != null) {
      g.setColor(drawColor);
      g.drawRect(lastRect.x, lastRect.y, lastRect.width, lastRect.height);
    }
    
    // Restore the caller's color on the shared Graphics.
    g.setColor(initialColor);
  }

  /**
   * Indicates the paint used for variations in emphasis of steps in the tree.
   */
  public static class HelpPaint {
    private final String name;
    private final Color color;
    /**
     * The constructor is private, so only the four constants exist and they are compared by
     * identity.
     */
    private HelpPaint(String name, Color color) {
      this.name = name;
      this.color = color;
    }
  }
}
