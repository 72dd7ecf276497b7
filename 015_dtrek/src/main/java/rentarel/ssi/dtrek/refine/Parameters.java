/*
 * Models the refinement settings as a tree of check boxes that converts to and from a
 * space-separated flag string. Each SubParameter leaf owns one JCheckBox and one flag. Each
 * SuperParameter group holds a two-dimensional grid of children, re-fires every child's action
 * event to its own listeners, and derives a combined state by OR-ing the child states.
 * AllParameters is the root: it holds the crystal, detector and source groups, parses a flag
 * string into a token set, and builds a panel with All, Most and Clear buttons inside a validating
 * panel. The flag string is also the persisted form, since the persistence delegate writes only a
 * call to valueOf with it and copy round-trips through it.
 */
package rentarel.ssi.dtrek.refine;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.BeanDescriptor;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.PropertyEditorManager;
import java.beans.SimpleBeanInfo;
import java.io.File;
import java.io.IOException;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.Greek;
import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.core.util.MutableFile;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.GonioCodec;

/**
 * Parameters represent the settings for executing dtrefine.
 *
 */
public abstract class Parameters {
   /**
    * UNSELECTED and SELECTED are distinct bits, so OR-ing child states gives MIXED when they
    * differ (1 | 2 = 3), and a group with no children reports 0.
    */
   private static final int UNSELECTED = 1;
    private static final int SELECTED = 2;
    private static final int MIXED = 3;


    static {
        // Registering the editor here means any editor lookup for the Parameters class finds
        // ParametersPropertyEditor once this class has been initialized.
        PropertyEditorManager.registerEditor(Parameters.class,ParametersPropertyEditor.class);
    }


    /**
     * Always builds a full AllParameters tree. Only AllParameters overrides setSelected(String),
     * so this is the path that turns a string such as "+CrysAll +SourceWave" into check-box
     * states.
     */
    public static Parameters valueOf(String selections) {
        Parameters params=createAll(new MutableFile());
        params.setSelected(selections);
        return params;
    }

    /**
     * The copy is rebuilt from the flag string, so it is always an AllParameters with a fresh
     * MutableFile and its own check boxes. Only the selection carries over.
     */
    public static Parameters copy(Parameters parameters) {
        return Parameters.valueOf(parameters.getCmdLine());
    }

    public static Parameters createAll(MutableFile detService) {
        return new AllParameters(detService);
    }


    /**the name of this Parameters*/
    private String name;
    /**the listeners*/
    private final ListenerList listeners = new ListenerList();

    /**
     * Creates a new Parameters.
     *
     * @param name the name
     */
    public Parameters(String name) {
        this.name = name;
    }

    /**
     * Returns the name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     *
     * @param name the name
     */
    protected void setName(String name) {
        this.name = name;
    }

    /**
     * Invoked to set selections via the command line string.
     *
     * @param selections the command line
     */
    public void setSelected(String selections) {
        // Only the root parses flag strings, so calling this on any other node throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the selections as a cmd line string.
     *
     * @return a cmd line string
     */
    public abstract String getCmdLine();

    /**
     * Gets the selected state.
     *
     * @return the selected state
     */
    protected abstract int getSelected();

    /**
     * Sets the selected state.
     *
     * @param selected the selected state
     */
    public abstract void setSelected(final boolean selected);

    /**
     * Sets the selected state from a set of command line strings.
     *
     * @param selected the selected state
     */
    public abstract void setSelected(final Set selected);

    /**
     * Gets the component for this Parameter.
     *
     * @return the component for this Parameter
     */
    public abstract JComponent getComponent();


    

//------------------------------------------------------------------------------
// LISTENER METHODS
//------------------------------------------------------------------------------

    /**
     * Adds the listener
     *
     * @param listener the listener
     */
    public void addActionListener(final ActionListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the listener
     *
     * @param listener the listener
     */
    public void removeActionListener(final ActionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Invokes the action performed method on all listeners
     *
     * @param evt the event
     */
    protected void fireActionEvent(final ActionEvent evt) {
        final EventListener[] list = listeners.getListenerList();
        for(int i=0;i<list.length;i++)
            ((ActionListener)(list[i])).actionPerformed(evt);
    }

    public String toString() {
        return name;
    }

//------------------------------------------------------------------------------
// INNER CLASSES
//------------------------------------------------------------------------------

    private static class SubParameter extends Parameters {
        private final String cmdLine;
        private final JCheckBox checkBox;

        /**
         * Creates a new SubParameter.
         *
         * @param name the name
         * @param cmdLine the command line
         */
        public SubParameter(final String name, final String cmdLine) {
            // Each leaf starts checked, so a newly built tree reports every group as SELECTED and
            // its flag string collapses to "+All". Clicks on the box are re-fired as this node's
            // own action events, which is how parents learn of changes.
            super(name);
            this.cmdLine = cmdLine;
            checkBox=new JCheckBox(name);
            checkBox.setSelected(true);
            checkBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    fireActionEvent(e);
                }
            });
        }

        /**
         * Sets the name, changing the check boxes text.
         *
         * @param name the name
         */
        protected void setName(final String name) {
            // Keeps the stored name and the visible label in step; DetectorParameters relies on
            // this to relabel boxes after construction.
            super.setName(name);
            checkBox.setText(name);
        }


//------------------------------------------------------------------------------
// PARAMETERS METHODS
//------------------------------------------------------------------------------

        public String getCmdLine() {
            return cmdLine;
        }

        protected int getSelected() {
            if(checkBox.isSelected())
                return SELECTED;
            else
                return UNSELECTED;
        }

        public void setSelected(final boolean selected) {
            checkBox.setSelected(selected);
        }

        public void setSelected(final Set selected) {
            // The leaf is checked exactly when its own flag is in the token set; group flags such
            // as "+CrysAll" are handled by the parent before this point.
            checkBox.setSelected(selected.contains(cmdLine));
        }

        public JComponent getComponent() {
            return checkBox;
        }
    }

//------------------------------------------------------------------------------
//
//------------------------------------------------------------------------------

    private static class SuperParameter extends Parameters {
        private final String cmdLine;
        /**
         * Indexed [column][row], as getComponent shows: each inner array becomes one column of the
         * grid.
         */
        protected final Parameters[][] subParameters;
        /**
         * Length of the longest inner array, used as the grid's row count.
         */
        private final int maxLength;

         /**
          * Creates a new SuperParameter.
          *
          * @param name the name
          * @param cmdLine the command line
          * @param subParameters the sub parameter
          */
         public SuperParameter(final String name,final String cmdLine, final Parameters[][] subParameters) {
             // The listener field used below is already set here, because instance initializers
             // run right after super() and before this body, even though the field is declared
             // later.
             super(name);
             this.cmdLine=cmdLine;
             this.subParameters=subParameters;
             int maxLen=0;
             for(int i=0;i<subParameters.length;i++) {
                 maxLen=Math.max(subParameters[i].length,maxLen);
                 for(int j=0;j<subParameters[i].length;j++)
                     subParameters[i][j].addActionListener(listener);
             }
             maxLength = maxLen;
         }

         /**
          * Creates a new SuperParameter.
          *
          * @param name the name
          * @param cmdLine the command line
          * @param params the parameters
          * @param selectLines the command line for selections
          */
         public SuperParameter(final String name,final String cmdLine,final String[][] params,final String[][] selectLines) {
            super(name);
            this.cmdLine=cmdLine;
            // Builds one SubParameter per name, pairing params[i][j] with selectLines[i][j], so
            // the two arrays must have the same shape.
            subParameters=new Parameters[params.length][];
            int maxLen=0;
            for(int i=0;i<params.length;i++) {
                subParameters[i]=new Parameters[params[i].length];
                maxLen=Math.max(params[i].length,maxLen);
                int j;
                for(j=0;j<params[i].length;j++) {
                    subParameters[i][j]=new SubParameter(params[i][j],selectLines[i][j]);
                    subParameters[i][j].addActionListener(listener);
                }
             }
             maxLength = maxLen;
        }

         /**
          * Listeners for every sub component
          */
         private final ActionListener listener = new ActionListener() {
             // Shared by every child; re-firing child events as this group's own lets a click on
             // any leaf bubble up level by level to the root and its JParameters.
             public void actionPerformed(ActionEvent evt) {
                 fireActionEvent(evt);
             }
         };

 //------------------------------------------------------------------------------
 // PARAMETER METHODS
 //------------------------------------------------------------------------------

         public String getCmdLine() {
             // When every child is fully selected and the group has its own flag, that single flag
             // stands for all of them. Source has a null flag, so it always lists its children.
             if(getSelected() == SELECTED&&cmdLine!=null) {
                 return cmdLine;
             } else {
                 // Otherwise each child that is SELECTED or MIXED contributes its own, possibly
                 // collapsed, string. Example: all crystal boxes checked, only trans1 in detector
                 // and nothing in source gives "+CrysAll +DetTrans1".
                 StringBuffer buf = new StringBuffer();
                 for (int i = 0; i < subParameters.length; i++)
                     for (int j = 0; j < subParameters[i].length; j++)
                         if(subParameters[i][j].getSelected()!=UNSELECTED)
                             buf.append(subParameters[i][j].getCmdLine() + ' ');
                 // An empty result stays empty; JParameters treats that as the error case.
                 if (buf.length() > 0)
                     buf.setLength(buf.length() - 1); // remove last ' '
                 return buf.toString();
             }
         }

         public void setSelected(final Set selected) {
             // A group flag selects the whole subtree. Otherwise the set is pushed down so each
             // child checks itself against it.
             if(selected.contains(cmdLine))
                 setSelected(true); //simply sets all
             else
                 for (int i = 0; i < subParameters.length; i++)
                     for (int j = 0; j < subParameters[i].length; j++)
                         subParameters[i][j].setSelected(selected);
         }

         public void setSelected(final boolean selected) {
             for (int i = 0; i < subParameters.length; i++)
                 for (int j = 0; j < subParameters[i].length; j++)
                     subParameters[i][j].setSelected(selected);
         }

         protected int getSelected() {
             return calcSelection();
         }

         /**
          * Example: two leaves with one checked gives 2 | 1 = MIXED; with all checked it gives
          * SELECTED.
          */
         private int calcSelection() {
             int sel=0;
             for(int i=0;i<subParameters.length;i++)
                 for(int j=0;j<subParameters[i].length;j++)
                     sel|=subParameters[i][j].getSelected();
             return sel;
         }

         public JComponent getComponent() {
             // The grid has one column per inner array and maxLength rows.
             JPanel p=new JPanel(new GridLayout(maxLength,subParameters.length)) {
                // Overridden so that disabling the group also disables every check box it holds.
                public void setEnabled(boolean enabled) {
                    super.setEnabled(enabled);
                    Component[] ch=getComponents();
                    for(int i=0;i<ch.length;i++)
                        ch[i].setEnabled(enabled);
                }
             };
             // Cells are added row by row. A column shorter than maxLength gets an empty panel so
             // later columns stay aligned; for Crystal, row 3 holds two fillers and then
             // mosaicity.
             for(int i=0;i<maxLength;i++)
                 for(int j=0;j<subParameters.length;j++)
                     if(i<subParameters[j].length)
                         p.add(subParameters[j][i].getComponent());
                     else
                         p.add(new JPanel());
            return p;
        }

    }

//------------------------------------------------------------------------------
//
//------------------------------------------------------------------------------

    private static class CrystalParameters extends SuperParameter {
        /**
         * Three columns of labels with matching flags, the angle labels converted to Greek.
         * "+CrysAll" replaces all ten flags when every box is checked.
         */
        private CrystalParameters() {
            super("Crystal",
                  "+CrysAll",
                  new String[][] {{"a","b","c"},
                                  {Greek.englishToGreek("alpha"),Greek.englishToGreek("beta"),Greek.englishToGreek("gamma")},
                                  {"rot1","rot2","rot3","mosaicity"},
                  },
                  new String[][] {{"+CrysAstar","+CrysBstar","+CrysCstar"},
                                  {"+CrysAlps","+CrysBets","+CrysGams"},
                                  {"+CrysRot1","+CrysRot2","+CrysRot3","+CrysMosaicity"}
                  });
        }
    }

//------------------------------------------------------------------------------
//
//------------------------------------------------------------------------------

    private static class DetectorParameters extends SuperParameter {
        /**the default names for certain types of parameters*/
        private static final String[][] DEFAULT_NAMES = new String[][] {
            {"trans1","trans2","trans3"},
            {"rot1","rot2","rot3" }
        };

        /**the command line parameters associated with each parameter*/
        private static final String[][] CMD_LINES = new String[][] {
            {"+DetTrans1","+DetTrans2","+DetTrans3"},
            {"+DetRot1","+DetRot2","+DetRot3" }
        };

        /**the header where the names come from*/
        private final MutableFile header;

        /**
         * Creates a new DetectorParameters.
         *
         * @param header the header containing the parameter names
         */
        private DetectorParameters(final MutableFile header) {
            // Starts with the default labels, then setNames tries to replace them from the header.
            // The flags in CMD_LINES never change.
            super("Detector",
                  "+DetAll",
                  DEFAULT_NAMES,
                  CMD_LINES
            );
            this.header = header;
            setNames();
        }

        /**
         * Sets the parameter names on the sub parameters
         */
        private void setNames() {
            // success is set only after every label has been replaced, so a missing file or a read
            // or format failure leads to the defaults being restored below.
            boolean success = false;
            try {
                File f = header.get();
                if (f!=null) {
                    // Reads the header file, decodes its detector goniometer and takes its axis
                    // list, which supplies the labels.
                    Axis[] axes = GonioCodec.readDetGonio(DtHeader.readHeader(f)).getGonioConfig().getAxes();
                    for (int i=0; i<subParameters.length; i++) {
                        for (int j=0; j<subParameters[i].length; j++) {
                            // With two columns the index is i*3+j, so column 0 uses axes 0, 1 and
                            // 2, and column 1 uses axes 3, 4 and 5.
                            String name = axes[i*(subParameters.length+1)+j].getName();
                            subParameters[i][j].setName(Greek.englishToGreek(name));
                        }
                    }
                    success=true;
                }
            } catch (DtFormatException dfe) {
                dfe.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Any read that failed or was skipped falls back to the default labels.
            if(!success)
                for (int i=0; i<subParameters.length; i++)
                    for (int j=0; j<subParameters[i].length; j++)
                        subParameters[i][j].setName(DEFAULT_NAMES[i][j]);
        }
   }


//------------------------------------------------------------------------------
//
//------------------------------------------------------------------------------

    private static class SourceParameters extends SuperParameter {
        private SourceParameters() {
            // Source has no group flag, so it never collapses and its selected children are always
            // listed one by one.
            super("Source",
                  null,
                  new String[][] {{ Greek.englishToGreek("lambda"),
                                    "rot1","rot2" }},
                  new String[][] {{ "+SourceWave","+SourceRot1","+SourceRot2" }}
            );
        }
    }

//------------------------------------------------------------------------------
//
//------------------------------------------------------------------------------

    public static class AllParameters extends SuperParameter {
        /**
         * These initializers run after super() has filled subParameters, so the three fields are
         * the groups in their fixed order: crystal, detector, source.
         */
        private final Parameters crystal=subParameters[0][0];
        private final Parameters detector=subParameters[0][1];
        private final Parameters source=subParameters[0][2];

        /**
         * The root is a single row of three groups; its "+All" flag replaces everything when every
         * leaf is checked.
         */
        private AllParameters(final MutableFile header) {
            super("All",
                  "+All",
                  new Parameters[][] {{
                      new CrystalParameters(),
                      new DetectorParameters(header),
                      new SourceParameters()
                  }});
        }


        /**
         * Splits on whitespace into a set, so order and duplicates do not matter. An empty string
         * unchecks every box, because no flag matches.
         */
        public void setSelected(final String selections) {
            final StringTokenizer tok = new StringTokenizer(selections);
            final HashSet set = new HashSet();
            while(tok.hasMoreTokens()) {
                set.add(tok.nextToken());
            }
            setSelected(set);
        }

//------------------------------------------------------------------------------
// BEAN METHODS
//------------------------------------------------------------------------------

        /**
         * Gets the component for a jPanel
         *
         * @return a panel
         */
        public JComponent getComponent() {
            // Disabling the outer panel disables all three group panels, which in turn disable
            // their boxes.
            JPanel ret = new JPanel() {
                public void setEnabled(boolean enabled) {
                    super.setEnabled(enabled);
                    Component[] ch = getComponents();
                    for (int i=0; i<ch.length; i++)
                        ch[i].setEnabled(enabled);
                }
            };
            // Two fractional columns share the width about 63 to 37 with a gap of 5. Crystal spans
            // the top row across both columns; detector and source sit side by side below it.
            ret.setLayout(new TableLayout(new double[][] {{0.0,.63,5,.37,0.0},
                    {0.0,TableLayout.PREFERRED,5,TableLayout.PREFERRED,0.0}}));
            final JComponent[] params = new JComponent[] {
                crystal.getComponent(),
                detector.getComponent(),
                source.getComponent()
            };

            params[0].setBorder(BorderFactory.createTitledBorder(crystal.getName()));
            params[1].setBorder(BorderFactory.createTitledBorder(detector.getName()));
            params[2].setBorder(BorderFactory.createTitledBorder(source.getName()));

            ret.add(params[0],"1 1 3 1");
            ret.add(params[1],"1 3 f f");
            ret.add(params[2],"3 3 f f");
            // Wraps the grid with the All, Most and Clear buttons and the empty-selection check.
            return new JParameters(this,ret,getActions());
        }

        private Action[] getActions() {
            return new Action[] { new AllAction(this),
                                  new MostAction(this),
                                  new ClearAction(this)};
        }
    }


    public static class AllParametersBeanInfo extends SimpleBeanInfo {
        public BeanDescriptor getBeanDescriptor() {
            BeanDescriptor desc = new BeanDescriptor(AllParameters.class);
            // The "persistenceDelegate" attribute makes the bean encoder use this delegate for
            // AllParameters instead of writing its properties.
            desc.setValue("persistenceDelegate",new ParamsPersistenceDelegate());
            return desc;
        }

        public static class ParamsPersistenceDelegate extends PersistenceDelegate {
            protected boolean mutatesTo(Object oldInstance, Object newInstance) {
                Parameters op = (Parameters)oldInstance;
                Parameters np = (Parameters)newInstance;
                // Two instances count as equal for encoding when they produce the same flag
                // string.
                return np != null && op.getCmdLine().equals(np.getCmdLine());
            }

            protected Expression instantiate(Object oldInstance, Encoder out) {
                Parameters op = (Parameters)oldInstance;
                // Writes a static call Parameters.valueOf(flagString), so decoding rebuilds the
                // tree from the selection alone.
                return new Expression(oldInstance,Parameters.class,"valueOf",new Object[] { op.getCmdLine() });
            }
        }

    }



    private static class MostAction extends AbstractAction {
        private final AllParameters all;

        private MostAction(final AllParameters all) {
            super("Most");
            this.all = all;
        }

        public void actionPerformed(ActionEvent evt) {
            // Most checks every crystal and detector box and clears source.
            all.crystal.setSelected(true);
            all.detector.setSelected(true);
            all.source.setSelected(false);
            // Setting check boxes in code fires no action event, so the action fires one itself to
            // let JParameters revalidate.
            all.fireActionEvent(evt);
        }
    }

    private static class AllAction extends AbstractAction {
        private final AllParameters all;

        private AllAction(final AllParameters all) {
            super("All");
            this.all = all;
        }

        public void actionPerformed(ActionEvent evt) {
            // Checks every leaf, so the flag string becomes "+All". The event is fired for the
            // same reason as in MostAction.
            all.setSelected(true);
            all.fireActionEvent(evt);
        }
    }

    private static class ClearAction extends AbstractAction {
        private final AllParameters all;

        private ClearAction(final AllParameters all) {
            super("Clear");
            this.all = all;
        }

        public void actionPerformed(ActionEvent evt) {
            // Unchecks everything, which leaves an empty flag string that JParameters reports as
            // an error.
            all.crystal.setSelected(false);
            all.detector.setSelected(false);
            all.source.setSelected(false);
            all.fireActionEvent(evt);
        }
    }


    /**
     * Places a button row above the parameter grid and keeps an error registered, keyed by the
     * parameter object, whenever its flag string is empty.
     */
    private static class JParameters extends JValidatingPanel {
        private final Parameters parameter;
        private final JComponent paramsComp;
        private final Action[] actions;

        /**
         * Creates a new JParameters.
         *
         * @param parameter the choices
         * @param paramsComp the component for choosing the choices
         * @param actions the actions for managing the choices
         */
        public JParameters(final Parameters parameter, final JComponent paramsComp, final Action[] actions) {
            this.parameter = parameter;
            this.paramsComp = paramsComp;
            this.actions = actions;
            // Every selection change, whether from a box click or a button, reaches this listener
            // through the event chain.
            parameter.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    parametersChanged();
                }
            });
            JPanel buttons = new JPanel(new GridLayout(1,0));
            for(int i=0;i<actions.length;i++)
                buttons.add(new JButton(actions[i]));
            setLayout(new TableLayout(new double[][] { {5,TableLayout.FILL,5},
                    {5,TableLayout.PREFERRED,5,TableLayout.PREFERRED,5}}));
            add(buttons,"1 1 l c");
            add(paramsComp, "1 3 f f");
            // Checked once at construction, because the listener reacts only to later changes.
            if(parameter.getCmdLine().length()==0)
                getWarningSupport().putError(parameter,"At least one parameter must be selected");
        }

        /**
         * Invoked when the parameters change
         */
        private void parametersChanged() {
            final String cmdLine = parameter.getCmdLine();
            // The old entry is removed first, so selecting something clears the error and an empty
            // selection registers it again.
            getWarningSupport().remove(parameter);
            if(cmdLine.length()==0)
                getWarningSupport().putError(parameter,"At least one parameter must be selected");
        }

        /**
         * Enables the checkboxes, buttons, etc.
         *
         * @param enabled the enabled state
         */
        public void setEnabled(boolean enabled) {
            // Enabling also toggles the actions, which the buttons built from them follow, and the
            // parameter grid.
            super.setEnabled(enabled);
            for(int i=0;i<actions.length;i++)
                actions[i].setEnabled(enabled);
            paramsComp.setEnabled(enabled);
        }
    }
}
