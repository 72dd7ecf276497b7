/*
 * Shows one camera's image below a toolbar of Refresh, Center and Clear Marks buttons, plus zoom
 * and focus choosers when the camera supports them, and turns each button or chooser action into a
 * Camera call. The view listens to the instrument's "busy" property and to the camera with no
 * property-name filter, and propertyChange sorts the events by name. New images go to the camera
 * panel, Zoom and Focus values move the choosers, and busy or currentCamera events re-enable
 * controls through updateState. Marks in the camera panel set or clear the camera's current state
 * through a change listener. The inner JDoubleChooser wraps an editable combo box whose editor
 * clamps typed numbers into the chooser's range.
 */
package rentarel.ssi.grip;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.JDoubleField;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.ThinBevelBorder;

/**
 * JCrystalView provides a GUI widget that displays the output of a specified camera/coax camera.  It also 
 * has controls to "center an xtal" (center the xtal in its own view) and update the image, as well as other 
 * controls for the different cameras, like the coax cam's focus and zoom controls.
 * 
 */
public class JCrystalView extends JView  
    implements ActionListener, PropertyChangeListener {
    
    private static final boolean EMBEDDED_SPINNERS = true;
    
    private final Instrument inst;
    private final Camera camera;
    
    private final JCameraPanel cameraPanel;
    
    private final JButton updateButton = new JButton("Refresh");
    private final JButton centerButton = new JButton("Center");
    private final JButton clearMarksButton = new JButton("Clear Marks");
    
    /**
     * Null when the camera lacks zoom support; every use below checks for null or only compares it
     * by identity.
     */
    private final JDoubleChooser zoomPanel;
    /**
     * Null when the camera lacks focus support, handled the same way as zoomPanel.
     */
    private final JDoubleChooser focusPanel;
    private final JToolBar toolBar = new JToolBar();
    
    
    public JCrystalView(Instrument inst, Camera camera)  {
        super(null, camera.getName(), "Crystal View (" + camera.getName() + ")");
        
        this.inst = inst;
        this.camera = camera;
        
        setIcon(GripModule.CRYSTAL_VIEW_ICON);
        
        // Single column sized by f; row 0 sized by PREFERRED holds the toolbar at "0 0", row 1 sized by f
        // holds the camera panel at "0 1".
        double f = TableLayout.FILL;
        setLayout(new TableLayout(new double[][] { {f}, {TableLayout.PREFERRED, f} }));
        
        updateButton.addActionListener(this);
        clearMarksButton.addActionListener(this);
        
        // Center starts disabled and only updateState enables it. The constructor never calls
        // updateState, so Center stays off until the first busy or currentCamera event.
        centerButton.setEnabled(false);
        centerButton.addActionListener(this);
        
        if (camera.isZoomSupported())  {
            zoomPanel = new JDoubleChooser("Zoom", camera.getZoomMinimum(),
                camera.getZoomMaximum(), camera.getZoomStepSize());
            zoomPanel.addActionListener(this);
        }
        else
            zoomPanel = null;
            
        if (camera.isFocusSupported())  {
            focusPanel = new JDoubleChooser("Focus", camera.getFocusMinimum(),
                camera.getFocusMaximum(), camera.getFocusStepSize());
            focusPanel.addActionListener(this);
        }
        else
            focusPanel = null;
            
        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        toolBar.add(updateButton);
        toolBar.addSeparator();
        toolBar.add(centerButton);
        toolBar.addSeparator();
        toolBar.add(clearMarksButton);
                
        // Choosers are added only when they exist, so the toolbar order is Refresh, Center, Clear
        // Marks, then Zoom, then Focus, each after a separator.
        if (zoomPanel != null)  {
            toolBar.addSeparator();
            toolBar.add(zoomPanel);
        }
        if (focusPanel != null)  {
            toolBar.addSeparator();
            toolBar.add(focusPanel);
        }
        add(toolBar, "0 0");
        
        cameraPanel = new JCameraPanel(camera);
        cameraPanel.setBorder(new ThinBevelBorder(1));
        cameraPanel.setOrigin(5, 5);
        // Whenever the panel's marks change, the camera is made current while any mark remains and
        // is cleared otherwise.
        cameraPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt)  {
                if (cameraPanel.hasMarks())
                    camera.setCurrent();
                else
                    camera.clearCurrent();
            }
        });
                
        add(cameraPanel, "0 1");
        
        inst.addPropertyChangeListener("busy", this);
        camera.addPropertyChangeListener(this);
    }
    
    public JCameraPanel getCameraPanel()  {
        return cameraPanel;
    }
    
    
    /**
     * Dispatches on the event source. The choosers refire events with themselves as source, which
     * is what lets them match zoomPanel and focusPanel here.
     */
    public void actionPerformed(ActionEvent evt)  {
        if (evt.getSource() == updateButton)
            camera.updateStill();
        else if (evt.getSource() == centerButton)
            camera.centerOnPoint();
        else if (evt.getSource() == clearMarksButton)  {
            cameraPanel.clearMarks();
            camera.clearCurrent();
        }
        else if (evt.getSource() == zoomPanel)  {
            // The new zoom or focus setting is followed by updateStill so that the shown image
            // reflects it.
            camera.zoom(zoomPanel.getValue());
            camera.updateStill();
        }
        else if (evt.getSource() == focusPanel)  {
            camera.focus(focusPanel.getValue());
            camera.updateStill();
        }
    }
    
    
    public void propertyChange(PropertyChangeEvent evt)  {
        if (evt.getPropertyName().equals("busy"))
            updateState();
        else if (evt.getPropertyName().equals("Image"))
            cameraPanel.setImage(camera.getImage());
        else if (evt.getPropertyName().equals("currentCamera"))  {
            // A currentCamera value of FALSE drops this view's marks. Any other value keeps them,
            // and both cases recompute which controls are enabled.
            if (Boolean.FALSE.equals(evt.getNewValue()))
                cameraPanel.clearMarks();
                
            updateState();
        }
        else if (evt.getPropertyName().equals("SavedPoint"))  {
            // A null SavedPoint clears the marks, and any other value asks the panel to keep its
            // mark.
            if (evt.getNewValue() == null)
                cameraPanel.clearMarks();
            else
                cameraPanel.saveMark();
        }
        else if (evt.getPropertyName().equals("Zoom"))  {
            // The new value is unboxed from a Double. setValue ignores values outside the
            // chooser's range.
            if (zoomPanel != null)
                zoomPanel.setValue(((Double)evt.getNewValue()).doubleValue());
        }
        else if (evt.getPropertyName().equals("Focus"))  {
            if (focusPanel != null)
                focusPanel.setValue(((Double)evt.getNewValue()).doubleValue());
        }
    }
    
    
    private void updateState()  {
        // An identity comparison, so Center is enabled only when the instrument's current camera
        // is this exact Camera object.
        boolean this_is_current_camera = (camera == inst.getCurrentCamera());
        boolean busy = inst.isBusy();
        
        // Center needs both an idle instrument and this camera being current, while zoom and focus
        // need only an idle instrument.
        centerButton.setEnabled(!busy && this_is_current_camera);
        if (zoomPanel != null)
            zoomPanel.setEnabled(!busy);
        if (focusPanel != null)
            focusPanel.setEnabled(!busy);
    }
    
    /**
     * JDoubleChooser provides a label and a combo box for selecting double values from a list.
     * 
     */
    private class JDoubleChooser extends JPanel
        implements ActionListener  {
    
        /**
         * These are the constructor's bounds as given, used by setValue and by the editor's
         * clamping, and not the narrowed bounds createComboBox uses for its list.
         */
        private final double min;
        private final double max;
        
        private final DoubleChooserEditor editor = new DoubleChooserEditor();
        private final JComboBox combo;
        
        /**
         * Starts at min. actionPerformed only notifies listeners when a selection differs from
         * this value.
         */
        private double value;
    
        
        /**
         * Constructs a new instance of JDoubleChooser with the specified settings.
         * 
         */
        public JDoubleChooser(String label, double min, double max, double step_size)  {
            super(new BorderLayout(3, 3));
            
            this.min = min;
            this.max = max;
            value = min;
            
            combo = createComboBox(min, max, step_size);
            // Caps the combo at its minimum size so the toolbar cannot stretch it. getMaximumSize
            // does the same for the whole chooser.
            combo.setMaximumSize(combo.getMinimumSize());
            combo.setMaximumRowCount(16);
            // Editable with the custom editor, so typed text reaches the selection through
            // DoubleChooserEditor.getItem.
            combo.setEditable(true);
            combo.setEditor(editor);
            
            add(new JLabel(label + ':'), BorderLayout.WEST);
            add(combo, BorderLayout.EAST);
            
            combo.addActionListener(this);
        }
        
        /**
         * Only the combo box is enabled or disabled. The panel and its label keep their own state.
         */
        public void setEnabled(boolean enabled)  {
            combo.setEnabled(enabled);
        }
        
        public Dimension getMaximumSize()  {
            return getMinimumSize();
        }
        
        /**
         * Gets the value of this JDoubleChooser.
         * 
         */
        public double getValue()  {
            return value;
        }
        
        /**
         * Sets the value of this JDoubleChooser.
         * 
         * @param val The new value.
         */
        public void setValue(double val)  {
            // Out-of-range values are ignored. Selecting an item makes the combo fire an action
            // event, so actionPerformed updates value and notifies listeners when it differs.
            if (val >= min && val <= max)
                combo.setSelectedItem(new Double(val));
        }
        
        /**
         * Adds an ActionListener to this JDoubleChooser.
         * 
         */
        public void addActionListener(ActionListener listener)  {
            // Stores the listener in JComponent's shared listenerList, keyed by
            // ActionListener.class so that it is kept apart from other listener types.
            listenerList.add(ActionListener.class, listener);
        }
        
        /**
         * Removes an ActionListener from this JDoubleChooser.
         *
         */
        public void removeActionListener(ActionListener listener)  {
            listenerList.remove(ActionListener.class, listener);
        }
        
        /**
         * ActionListener implementation.  Changes the value of this JDoubleChooser
         * and calls "fireDoubleChanged()"
         * 
         */
        public void actionPerformed(ActionEvent evt)  {
            // The selection is null when nothing is chosen, and editor input always arrives as a
            // Double from getItem.
            Double o = (Double) combo.getSelectedItem();
            if (o == null)
                return;
                
            double temp = o.doubleValue();
            // An exact comparison, so reselecting the current value fires nothing.
            if (temp == value)
                return;
            
            value = temp;
            fireDoubleChanged(evt);
        }
        
        /**
         * Sends a copy of the specified action event to any registered listeners.
         * 
         */
        protected void fireDoubleChanged(ActionEvent evt)  {
            // Copies the event with this chooser as its source so that JCrystalView can tell zoom
            // events from focus events.
            ActionEvent e = new ActionEvent(
                this, evt.getID(), evt.getActionCommand(), evt.getWhen(), evt.getModifiers());

            Object[] listeners = listenerList.getListenerList();
            // The listener list holds pairs of class and listener, walked from the end, so the
            // most recently added listener runs first.
            for (int i = listeners.length - 2; i >= 0; i -= 2)  {
                if (listeners[i] == ActionListener.class)
                    ((ActionListener) listeners[i + 1]).actionPerformed(e);
            }
        }  
        
        /**
         * Creates a combo box holding the values from min to max in steps of step_size
         * (min at least 1, max at most 50, step_size at least 0.1).
         * 
         */
        private JComboBox createComboBox(double min, double max, double step_size)  {
            // The list is narrowed to [1, 50] with steps of at least 0.1. For example, min 1, max
            // 3, step 0.5 gives 1.0, 1.5, 2.0, 2.5 and 3.0. If min ends above max, the combo stays
            // empty.
            if (min < 1)
                min = 1;
            if (max > 50)
                max = 50;
            if (step_size < 0.1)
                step_size = 0.1;
                
            JComboBox c = new JComboBox();
            for (double i = min; i <= max; i += step_size)
                c.addItem(new Double(i));
                
            return c;
        }
        
        private class DoubleChooserEditor extends JDoubleField
            implements ComboBoxEditor  {
        
            /**
             * Starts at the chooser's min and tracks the last number shown. It is returned when
             * typed text does not parse.
             */
            private double lastValue = min;
            
            
            public DoubleChooserEditor()  {
                // Removes the field's border so that it sits flush inside the combo box.
                setBorder(null);
            }
            
            public Component getEditorComponent()  {
                return this;
            }
            
            /**
             * Non-numeric items are ignored, leaving the text and lastValue unchanged.
             */
            public void setItem(Object item)  {
                if (item instanceof Number)  {
                    double val = ((Number) item).doubleValue();
                    lastValue = val;
                    setText(Double.toString(val));                    
                }
            }
            
            /**
             * Parses the typed text, clamps it into [min, max] and rewrites the text to the
             * result. With min 1 and max 10, "12" gives 10.0 and "abc" gives lastValue.
             */
            public Object getItem()  {
                double val;
                try  {                
                    val = Double.parseDouble(getText());
                    if (val < min)
                        val = min;
                    if (val > max)
                        val = max;
                }
                catch (NumberFormatException e)  {
                    val = lastValue;
                }
                                    
                setText(Double.toString(val));                    
                return new Double(val);
            }    
        }
    }
}
