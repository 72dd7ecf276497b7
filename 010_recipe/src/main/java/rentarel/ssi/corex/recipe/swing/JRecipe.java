/*
 * Edits a recipe as a Swing document. The editor is a vertical split: the step tree, with a column
 * of run buttons beside it unless the recipe editor is in offline mode, sits over the selected
 * step's editor and the recipe-variables panel. Every action stays disabled until setDocument
 * receives a StepWrapper. setDocument moves the tree-model, modified-state and variables listeners
 * from the previous recipe to the new one, enables the actions and selects the first leaf step. A
 * single selected step shows its cached editor, and task-view choices are copied into the contexts
 * of all selected steps. Tree-model and modified-state events are all forwarded through
 * fireStateChanged.
 */
package rentarel.ssi.corex.recipe.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.doceditor.JDocumentEditor;
import rentarel.ssi.core.event.MapEvent;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.swing.toolbar.CompositeToolBarOrganizer;
import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.corex.recipe.Recipe;
import rentarel.ssi.corex.recipe.RecipeModule;
import rentarel.ssi.corex.recipe.RecipeVariables;
import rentarel.ssi.corex.recipe.StepContext;
import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.recipe.event.RecipeVariablesListener;
import rentarel.ssi.corex.recipe.swing.steptree.JStepTree;
import rentarel.ssi.corex.recipe.swing.steptree.JTaskViewChooser;

/**
 * One instance serves as the tree's selection listener, the tree model's listener, the recipe
 * context's modified-change listener and the variables' map listener, so setDocument can register
 * and unregister the same object everywhere.
 */
public class JRecipe extends JDocumentEditor implements
                                             TreeSelectionListener, TreeModelListener, ChangeListener, RecipeVariablesListener {
  /**
   * The current document, null until setDocument runs; getDocument and getRecipe both return it.
   */
  private StepWrapper recipeWrapper;
  private final CompositeToolBarOrganizer toolBar;
  private final JPanel editorPanel;
  /**
   * Cache from StepWrapper to its editor Component, filled lazily by getEditor; setDocument does
   * not clear it.
   */
  private final Map editors = new HashMap();
  private final JStepTree tree;
  private final InsertStepAction insertAction;
  /**
   * Order matters: indices 0 to 4 form the editing toolbar group, and indices 5 and 6 (run and run
   * selected) form the run group; all ten are enabled or disabled together.
   */
  private final Action[] actions;
  private final RunAction runAction;
  private final StepAction runSelAction;
  private final RunToEndAction runToEndAction;
  private final PauseAction pauseAction;
  private final StopAction stopAction;
  /**
   * Kept so the next setDocument can remove this editor as a map listener from the variables of
   * the previous recipe.
   */
  private RecipeVariables args;

  private final Visualization visualization;
  private final JPanel argsPanel = new JPanel(new BorderLayout());
  private final JTaskViewChooser taskViewChooser;
  /**
   * True only while valueChanged does its first chooser refresh, so change events raised by that
   * refresh are not copied back into the steps.
   */
  private boolean ignoreTaskViewChanges = false;
  private final ListenerList listeners = new ListenerList();

  public JRecipe(Visualization visualization) {
    this(true, visualization);
  }

  private JRecipe(boolean expand, Visualization visualization) {
    this.setLayout(new BorderLayout());
    this.visualization = visualization;

    this.taskViewChooser = new JTaskViewChooser(this.visualization);
    this.taskViewChooser.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent ex) {
        taskViewChanged();
      }
    });

    // The tree reports selection changes to valueChanged, which swaps the editor shown below it.
    this.tree = new JStepTree(this.visualization);
    this.tree.addTreeSelectionListener(this);
    final JPanel treePanel = new JPanel(new GridLayout(1, 1));
    treePanel.setPreferredSize(new Dimension(150, 1000));
    treePanel.add(new JScrollPane(this.tree));

    this.editorPanel = new JPanel(new BorderLayout());
    JPanel editorsPanel = new JPanel(new BorderLayout());

    editorsPanel.add(this.editorPanel);
    editorsPanel.add(this.argsPanel, BorderLayout.SOUTH);

    JPanel p = new JPanel(new BorderLayout(0, 0));
    p.add(treePanel);
    JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, p, editorsPanel);
    // With a vertical split, the top part (tree and run buttons) receives 25% of any extra height
    // and the editors the other 75%.
    split.setResizeWeight(0.25);
    this.add(split);
    this.insertAction = new InsertStepAction(this.tree, this, null, this.visualization);

    this.runAction = new RunAction(true);
    this.runAction.setLargeIcon(true);
    this.runSelAction = new StepAction(this.tree);
    this.runSelAction.setLargeIcon(true);
    this.runSelAction.setUpdateText(true);
    this.runToEndAction = new RunToEndAction(this.tree);
    this.runToEndAction.setLargeIcon(true);
    this.pauseAction = new PauseAction();
    this.pauseAction.setLargeIcon(true);
    this.stopAction = new StopAction();
    this.stopAction.setLargeIcon(true);

    JPanel runPanel = new JPanel();
    // Buttons are placed by "column row" constraints in column 1, rows 1, 3, 5, 7 and 9, with 2-pixel
    // rows between them. Run all takes the slot after b3.
    runPanel.setLayout(new TableLayout(new double[][]{{2, TableLayout.FILL, 2}, {2, TableLayout.PREFERRED, 2,
        TableLayout.PREFERRED, 2, TableLayout.PREFERRED, 2, TableLayout.PREFERRED, 2, TableLayout.PREFERRED, 2}}));

    final JButton b1 = new JButton(this.runAction);
    final JButton b2 = new JButton(this.runSelAction);
    final JButton b3 = new JButton(this.runToEndAction);
    // Fixes b2's preferred size at its size with the initial text, so later text updates from
    // runSelAction, which is set to update its text, do not change the button's preferred size.
    b2.setPreferredSize(b2.getPreferredSize());
    final JButton b4 = new JButton(this.pauseAction);
    final JButton b5 = new JButton(this.stopAction);
    b1.setHorizontalAlignment(SwingConstants.LEFT);
    b2.setHorizontalAlignment(SwingConstants.LEFT);
    b3.setHorizontalAlignment(SwingConstants.LEFT);
    b4.setHorizontalAlignment(SwingConstants.LEFT);
    b5.setHorizontalAlignment(SwingConstants.LEFT);
    b1.setRolloverEnabled(true);
    b2.setRolloverEnabled(true);
    b3.setRolloverEnabled(true);
    b4.setRolloverEnabled(true);
    b5.setRolloverEnabled(true);
    runPanel.add(b2, "1 1 f f");
    runPanel.add(b3, "1 3 f f");
    runPanel.add(b1, "1 5 f f");
    runPanel.add(b4, "1 7 f f");
    runPanel.add(b5, "1 9 f f");
    // In offline mode the run buttons are built but never shown, and the run toolbar group below
    // is left out as well.
    if (!RecipeModule.isRecipeEditorOfflineMode()) {
      p.add(runPanel, BorderLayout.EAST);
    }

    // On hover, the button's mid-height is converted to screen coordinates through this editor and
    // the tree paints the ALL hint there. For example, a button at y 40 with height 30 gives y 55
    // before conversion. Leaving the button clears the hint with NONE.
    b1.addMouseListener(new MouseAdapter() {
      public @Override
      void mouseEntered(MouseEvent ex) {
        if (b1.isEnabled()) {
          Point p = b1.getLocation();
          p.y += b1.getHeight() / 2;
          SwingUtilities.convertPointToScreen(p, JRecipe.this);
          tree.setHelpPaint(JStepTree.ALL, p.y);
        }
      }

      public @Override
      void mouseExited(MouseEvent ex) {
        tree.setHelpPaint(JStepTree.NONE, 0);
      }
    });
    // Same hover hint as for b1, but for the selected steps (SELECTED).
    b2.addMouseListener(new MouseAdapter() {
      public @Override
      void mouseEntered(MouseEvent ex) {
        if (b2.isEnabled()) {
          Point p = b2.getLocation();
          p.y += b2.getHeight() / 2;
          SwingUtilities.convertPointToScreen(p, JRecipe.this);
          tree.setHelpPaint(JStepTree.SELECTED, p.y);
        }
      }

      public @Override
      void mouseExited(MouseEvent ex) {
        tree.setHelpPaint(JStepTree.NONE, 0);
      }
    });
    // Same hover hint, for the steps from the selection to the end (TO_END).
    b3.addMouseListener(new MouseAdapter() {
      public @Override
      void mouseEntered(MouseEvent ex) {
        if (b3.isEnabled()) {
          Point p = b3.getLocation();
          p.y += b3.getHeight() / 2;
          SwingUtilities.convertPointToScreen(p, JRecipe.this);
          tree.setHelpPaint(JStepTree.TO_END, p.y);
        }
      }

      public @Override
      void mouseExited(MouseEvent ex) {
        tree.setHelpPaint(JStepTree.NONE, 0);
      }
    });
    this.toolBar = CompositeToolBarOrganizer.create();
    this.actions = new Action[]{this.insertAction, new RemoveStepAction(this.tree),
        new MoveStepUpAction(this.tree),
        new MoveStepDownAction(this.tree),
        new ShowStepProfileAction(this.taskViewChooser, this),
        this.runAction, this.runSelAction,
        this.runToEndAction, this.pauseAction, this.stopAction};
    // All actions start disabled because no recipe exists yet; setDocument enables them.
    for (int i = 0; i < this.actions.length; i++) {
      this.actions[i].setEnabled(false);
    }
    // Splits actions into the first five editing actions and the next two: actions 0 to 4 go into
    // a1, and actions 5 and 6 (run, run selected) go into a2.
    Action[] a1 = new Action[5];
    Action[] a2 = new Action[2];
    System.arraycopy(this.actions, 0, a1, 0, a1.length);
    System.arraycopy(this.actions, a1.length, a2, 0, a2.length);
    final CompositeToolBarOrganizer cb1 = CompositeToolBarOrganizer.create(a1);
    final CompositeToolBarOrganizer cb2 = CompositeToolBarOrganizer.create(a2);
    CompositeToolBarOrganizer ca = CompositeToolBarOrganizer.create();
    ca.add(cb1);
    if (!RecipeModule.isRecipeEditorOfflineMode()) {
      ca.add(cb2);
    }
    this.toolBar.add(ca);

  }

  public JStepTree getTree() {
    return this.tree;
  }

  public CompositeToolBarOrganizer getToolBar() {
    return this.toolBar;
  }


  /**
   * The argument must be a StepWrapper, otherwise the cast fails. Listeners leave the old tree
   * model, variables and recipe context before any new ones are attached, so events from a
   * previous recipe no longer reach this editor. Cached editors are not dropped.
   */
  public void setDocument(Object o) {
    if (this.tree != null && this.tree.getModel() != null) {
      this.tree.getModel().removeTreeModelListener(this);
    }
    if (this.args != null) this.args.removeMapListener(this);
    if (this.recipeWrapper != null) this.recipeWrapper.getRecipeContext().removeModifiedChangeListener(this);
    this.recipeWrapper = (StepWrapper) o;
    // Clears the old step's editor; it stays empty when the new recipe has no leaf step to select.
    this.editorPanel.removeAll();
    this.tree.setRootStep(this.recipeWrapper);
    this.tree.getModel().addTreeModelListener(this);
    this.recipeWrapper.getRecipeContext().addModifiedChangeListener(this);
    this.args = this.recipeWrapper.getRecipeVariables();
    this.args.addMapListener(this);
    this.insertAction.setRecipeContext(this.recipeWrapper.getRecipeContext());
    for (int i = 0; i < this.actions.length; i++) {
      this.actions[i].setEnabled(true);
    }
    this.runAction.setRecipe(recipeWrapper);
    this.runSelAction.setRecipe(recipeWrapper);
    this.runToEndAction.setRecipe(recipeWrapper);
    this.pauseAction.setRecipe( recipeWrapper);
    this.stopAction.setRecipe(recipeWrapper);
    // Rebuilds the variables panel for the new recipe's variables instead of reusing the old one.
    this.argsPanel.removeAll();
    JRecipeVariables variablesPanel = new JRecipeVariables();
    variablesPanel
        .setObject(this.recipeWrapper
            .getRecipeVariables());
    this.argsPanel.add(variablesPanel);
    StepWrapper firstStep = findFirstNonRecipeStep(this.recipeWrapper.getStepAsRecipe());
    if (firstStep != null) {
      this.tree.setSelectedStep(firstStep);
    }
  }

  /**
   * Depth-first search in child order that descends into sub-recipes and returns the first step
   * that is not itself a recipe, or null. Example: for [emptySub, sub[stepA], stepB], emptySub
   * yields null, the loop goes on, sub yields stepA, and stepB is never reached.
   */
  private StepWrapper findFirstNonRecipeStep(Recipe recipe) {
    StepWrapper firstStep = null;
    int kids = recipe.getSize();
    int i = 0;
    while (i < kids && firstStep == null) {
      StepWrapper kid = recipe.getStepWrapper(i);
      if (kid.isRecipe()) {
        firstStep = findFirstNonRecipeStep(kid.getStepAsRecipe());
      } else {
        firstStep = kid;
      }
      i++;
    }
    return firstStep;
  }


  public Object getDocument() {
    return this.recipeWrapper;
  }

  public StepWrapper getRecipe() {
    return this.recipeWrapper;
  }

  public StepWrapper getParentRecipe(StepWrapper child) {
    if (this.tree != null) {
      return (this.tree.getParentRecipe(child));
    }
    return (null);
  }

  /**
   * The editor panel is cleared on every selection change and refilled only when exactly one step
   * is selected; with zero or several steps it stays empty.
   */
  @Override
  public void valueChanged(TreeSelectionEvent ev) {
    this.editorPanel.removeAll();
    StepWrapper[] steps = this.tree.getSelectedSteps();
    if (steps.length == 1) {
      this.editorPanel.add(getEditor(steps[0]));
      this.editorPanel.revalidate();
      this.editorPanel.repaint();
    }
    // first refresh without writing the chooser's state back to the steps
    this.ignoreTaskViewChanges = true;
    this.taskViewChooser.refresh(steps);
    this.ignoreTaskViewChanges = false;
    // The second refresh runs with the flag cleared, so any change the chooser reports now goes
    // through taskViewChanged to all selected steps.
    this.taskViewChooser.refresh(steps);
  }

  /**
   * Copies the chooser's pre and post task and views into the context of every selected step,
   * overwriting the values each step had.
   */
  private void taskViewChanged() {
    if (!this.ignoreTaskViewChanges) {
      StepWrapper[] steps = this.tree.getSelectedSteps();
      for (int i = 0; i < steps.length; i++) {
        StepContext context = steps[i].getStepContext();
        context.setPreTask(this.taskViewChooser.getPreTask());
        context.setPreViews(this.taskViewChooser.getPreViews());
        context.setPostTask(this.taskViewChooser.getPostTask());
        context.setPostViews(this.taskViewChooser.getPostViews());
      }
    }
  }

  /**
   * Called when the recipe context's modified state changes; forwarded to this editor's own state
   * listeners.
   */
  public void stateChanged(ChangeEvent ev) {
    fireStateChanged();
  }

  @Override
  public void treeNodesChanged(TreeModelEvent ev) {
    fireStateChanged();
  }

  @Override
  public void treeNodesInserted(TreeModelEvent ev) {
    fireStateChanged();
  }

  @Override
  public void treeNodesRemoved(TreeModelEvent ev) {
    fireStateChanged();
  }

  @Override
  public void treeStructureChanged(TreeModelEvent ev) {
    fireStateChanged();
  }

  /**
   * Creates a step's editor on first request and reuses it afterwards; the HashMap matches steps
   * by equals and hashCode. A "warningSupport" client property on a new editor is registered with
   * the tree and the run-selected action once, when the editor is created.
   */
  private Component getEditor(StepWrapper step) {
    Component editor = (Component) this.editors.get(step);
    if (editor == null) {
      editor = step.createEditor();
      this.editors.put(step, editor);
      if (editor instanceof JComponent) {
        WarningSupport ws = (WarningSupport) ((JComponent) editor).getClientProperty("warningSupport");
        if (ws != null) {
          tree.putWarningSupport(step, ws);
          runSelAction.putWarningSupport(step, ws);
        }
      }
    }
    return (editor);
  }

  /**
   * Requires a document to have been set, since the flag is written into the current recipe's
   * context.
   */
  protected void setModified(boolean modified) {
    this.recipeWrapper.getRecipeContext().setRecipeModified(modified);

  }

  @Override
  public void keyAdded(MapEvent ev) {
  }

  @Override
  public void valueChanged(MapEvent ev) {
  }

  @Override
  public void keyRemoved(MapEvent ev) {
  }

  @Override
  public void keyReferenceChange(MapEvent ev) {
  }
}
