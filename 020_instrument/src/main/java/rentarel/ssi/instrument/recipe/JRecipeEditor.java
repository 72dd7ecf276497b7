/*
 * Builds one recipe's editing panel: a component tree whose Screen and Collect nodes wrap schedule
 * editors supplied by the instrument module, plus Index and Process nodes with checkboxes when
 * processing is included. Edits flow into the current Recipe through listeners: schedule-editor
 * changes replace the recipe's screen or collect schedule, and the checkboxes set its index and
 * process flags. setRecipe pushes a recipe's contents back out into the editors. Because the
 * constructor is private, create is the only way to get a panel, and it starts each one with a
 * default recipe whose two schedules each hold one new scan.
 */
package rentarel.ssi.instrument.recipe;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.swing.ComponentTreeNode;
import rentarel.ssi.core.swing.JComponentTreePane;
import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.singlextal.Instrument;
import rentarel.ssi.corex.singlextal.Schedule;
import rentarel.ssi.corex.singlextal.swing.JScheduleEditor;
import rentarel.ssi.instrument.InstrumentModule;

public class JRecipeEditor extends JPanel {
    private static final URL url = JRecipeEditor.class.getResource("/images/Recipe16.gif");
    private final JScheduleEditor screenEditor;
    private final JValidatingPanel indexEditor;
    private final JScheduleEditor collectEditor;
    private final JPanel processEditor;
    private JComponent customIndex;

    private final JCheckBox indexCheck;
    private final JCheckBox processCheck;

    private final Instrument instrument;
    /**
     * The listeners read this field when an event arrives, so after setRecipe their edits go into
     * the newly set recipe rather than the one current when they were registered.
     */
    private Recipe recipe;
    private final ComponentTreeNode root;

    /**
     * Assigned in createRecipeRootNode and swapped for fresh nodes in setRecipe; these nodes are
     * in the tree only when includeProcessing is true.
     */
    private ComponentTreeNode index;
    private ComponentTreeNode process;
    private final boolean includeProcessing;

    /**
     * Builds the default recipe, with one scan from the instrument's scan factory in each of the
     * screen and collect schedules, so the panel never starts without a recipe.
     */
    public static JRecipeEditor create(final InstrumentModule module, final boolean includeProcessing) {
        Schedule screen = new Schedule();
        screen.add(module.getInstrument().getScanFactory().createScan());
        Schedule collect = new Schedule();
        collect.add(module.getInstrument().getScanFactory().createScan());
        Recipe recipe = new Recipe(screen, collect);
        return new JRecipeEditor(recipe, module, includeProcessing);
    }

    private JRecipeEditor(final Recipe initialRecipe, final InstrumentModule module, final boolean includeProcessing) {
        setName("Recipe Editor");
        putClientProperty("title", "Recipe Editor");
        if(url!=null) {
            putClientProperty("icon", new ImageIcon(url));
        }

        this.includeProcessing = includeProcessing;
        this.instrument = module.getInstrument();

        screenEditor = module.createScheduleEditor();
        indexEditor = new JValidatingPanel();
        collectEditor = module.createScheduleEditor();
        processEditor = new JPanel(new FlowLayout(FlowLayout.LEFT));

        // Each change copies the editor's schedule into the current recipe, replacing the recipe's
        // screen schedule.
        screenEditor.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                recipe.setScreen(screenEditor.getSchedule());
            }
        });
        collectEditor.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                recipe.setCollect(collectEditor.getSchedule());
            }
        });
        indexCheck = new JCheckBox("Index");
        indexCheck.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                recipe.setIndex(indexCheck.isSelected());
            }
        });
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p.add(indexCheck);

        // Column widths are 5, fill and 5, and the rows alternate 5-pixel gaps with
        // preferred-height rows, so "1 1" places the checkbox in the first content cell inside a
        // 5-pixel margin.
        indexEditor.setLayout(new TableLayout(new double[][]{{5, TableLayout.FILL, 5},
                {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}}));
        indexEditor.add(indexCheck, "1 1");

        processCheck = new JCheckBox("Process");
        processCheck.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                recipe.setProcess(processCheck.isSelected());
            }
        });
        processEditor.add(processCheck);

        // Must run after the four editors exist, because it wraps them in nodes, and before
        // setRecipe, because it assigns the index and process fields that setRecipe reads.
        root = createRecipeRootNode();
        final JComponentTreePane compTree = new JComponentTreePane(root);
        // The tree pane keeps its preferences under this node of the application's preference
        // root.
        compTree.setPreferences(PrefProfile.applicationRoot().node("xliteplugin/recipeeditor"));

        final JButton loadButton = new JButton(new LoadRecipeAction(this, instrument.getScanXmlCodec()));
        final JButton saveButton = new JButton(new SaveRecipeAction(this, instrument.getScanXmlCodec()));
        final JPanel l = new JPanel(new GridLayout(1, 0, 4, 0));
        l.add(loadButton);
        l.add(saveButton);

        final JPanel m = new JPanel(new FlowLayout());
        m.add(l);

        compTree.getWarningSupport().addComponent(saveButton, false);

        setLayout(new TableLayout(new double[][]{{5, TableLayout.FILL, 5},
                {5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}}));
        add(compTree, "1 1");

        // Loads the initial recipe into the editors only now that the tree and both checkboxes
        // exist.
        setRecipe(initialRecipe);
    }

    /**
     * Points the schedule editors at the recipe's screen and collect schedules. With processing
     * included, it also syncs both checkboxes; setSelected fires no ActionEvent, so this sync does
     * not write the flags back into the recipe.
     */
    public void setRecipe(final Recipe recipe) {
        this.recipe = recipe;
        screenEditor.setSchedule(recipe.getScreen());
        collectEditor.setSchedule(recipe.getCollect());
        if(includeProcessing) {
            // An Index node that has gained child nodes is replaced by a fresh childless one at
            // its slot; the slots are Screen 0, Index 1, Collect 2 and Process 3.
            if(index.children().hasMoreElements()) {
                root.remove(index);
                index = new ComponentTreeNode(indexEditor, "Index");
                root.insert(index, 1);
            }
            if(process.children().hasMoreElements()) {
                root.remove(process);
                process = new ComponentTreeNode(processEditor, "Process");
                root.insert(process, 3);
            }
            indexCheck.setSelected(recipe.getIndex());
            processCheck.setSelected(recipe.getProcess());
        }
    }

    public Recipe getRecipe() {
        return recipe;
    }

    /**
     * Root order is Screen, Index, Collect, Process; without processing only Screen and Collect
     * are added, although the index and process nodes are still created.
     */
    private ComponentTreeNode createRecipeRootNode() {
        final ComponentTreeNode root = new ComponentTreeNode("Root");
        final ComponentTreeNode screen = new ComponentTreeNode(createModSchedEditor(screenEditor), "Screen");
        index = new ComponentTreeNode(indexEditor, "Index");
        final ComponentTreeNode collect = new ComponentTreeNode(createModSchedEditor(collectEditor), "Collect");
        process = new ComponentTreeNode(processEditor, "Process");

        root.add(screen);
        if(includeProcessing) {
            root.add(index);
        }
        root.add(collect);
        if(includeProcessing) {
            root.add(process);
        }
        return root;
    }

    /**
     * Wraps a schedule editor in a validating panel under the editor's own name and title, and
     * composes the editor's warnings into the panel's warnings.
     */
    private JComponent createModSchedEditor(final JScheduleEditor editor) {
        final JValidatingPanel panel = new JValidatingPanel(editor.getName(), editor.getTitle());
        panel.add(editor);
        panel.getWarningSupport().addComposite(editor.getWarningSupport());
        return panel;
    }
}
