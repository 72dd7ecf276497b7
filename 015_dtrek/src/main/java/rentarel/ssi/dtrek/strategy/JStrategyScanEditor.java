/*
 * Builds a Swing editor for a strategy scan: a label-and-control table for rotation axis, image
 * width and exposure time sits beside a box of goniometer controls and an optional inlined
 * advanced view, with a scan template editor below. Controls come from one ScanComponentFactory
 * built from the crystal and detector goniometer configurations, so setModel and setEnabled reach
 * them through that factory rather than one by one. The time-units combo is made outside the
 * factory during construction, and setModel relies on it already existing.
 */
package rentarel.ssi.dtrek.strategy;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.singlextal.ScanWorkspace;
import rentarel.ssi.corex.singlextal.swing.ExpTimeUnits;
import rentarel.ssi.corex.singlextal.swing.JScanTemplateEditor;
import rentarel.ssi.corex.singlextal.swing.ScanComponentFactory;
import rentarel.ssi.corex.singlextal.swing.ScanView;
import rentarel.ssi.corex.singlextal.swing.Utilities;

public class JStrategyScanEditor extends JPanel implements ScanView
{
    private ScanWorkspace model;
    /**
     * Creates each scan control by name and holds the model for all of them; setModel and
     * setEnabled forward to it instead of touching individual controls.
     */
    private final ScanComponentFactory factory;
    private JComboBox timeUnitsCombo;
    /**
     * Optional extra view shown under the goniometers; when null there is no advanced panel and no
     * model is forwarded to it.
     */
    private final ScanView inlinedAdv;
    
    private boolean modelNotifying = false;
    private String changingModelProperty = null;

    public JStrategyScanEditor( GonioConfig crysGonio, GonioConfig detGonio, Strategy strategy )
    {

        this(crysGonio,detGonio,strategy,null);
    }

    public JStrategyScanEditor( GonioConfig crysGonio, GonioConfig detGonio, Strategy strategy, ScanView inlinedAdv )
    {
        this.factory=new ScanComponentFactory(crysGonio, detGonio);
        this.inlinedAdv = inlinedAdv;

        /*the table containing all basic scan conf
         * excluding the angles: time, scantyp etc
         */
        Component tableContainer = initComponents(crysGonio,detGonio);
        /*
         * the box for goniometers and inlined Advanced panel.
         */
        Box box = Box.createVerticalBox();
        box.add(factory.create("goniometers"));
        //inlined advanced
        if (this.inlinedAdv!=null) {
            box.add(Box.createVerticalStrut(4));
            box.add( this.inlinedAdv.getComponent() );
        }
        // The cast expects the factory to return a JScanTemplateEditor for this name; any other
        // type fails here with ClassCastException.
        JScanTemplateEditor editor = (JScanTemplateEditor) factory.create("scanTemplate");
        // Two equal half-width columns and two preferred-height rows, bordered and separated by
        // 4-pixel gaps; the table and goniometer box share the top row and the template editor
        // spans both columns below.
        setLayout(new TableLayout(new double[][] { { 4, 0.5, 4, 0.5, 4 },
                { 4, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 4 } }));
        add(tableContainer, "1 1 f t");
        add(box, "3 1 f t");
        add(editor, "1 3 3 3");
    }

    private Component initComponents(GonioConfig crysGonio, GonioConfig detGonio )
    {
        JComponent rotAxisComponent = factory.create("rotAxis");
        JComponent imageWidthComponent=factory.create("imageWidth");
        JComponent expTimeComponent = factory.create("expTime");
        // Assigned during construction so the combo exists before any setModel call dereferences
        // it.
        timeUnitsCombo = ExpTimeUnits.createComboBox();
        
        JLabel axisLabel = new JLabel("Axis of rotation:");
        JLabel widthLabel = new JLabel("Image width:");
        JLabel expTimeLabel = new JLabel("Exposure time:");
        
        Utilities.TableContainer container=Utilities.createContainer();
        Utilities.add(container,axisLabel,rotAxisComponent);
        // Image width gets a fixed degrees label as its unit, while exposure time gets the
        // selectable unit combo.
        Utilities.add(container,widthLabel,imageWidthComponent, new JLabel(Units.DEGREES.toString()));
        Utilities.add(container,expTimeLabel,expTimeComponent, timeUnitsCombo);
        return container;
    }

    private void setProperty( String property, Object value )
    {
        changingModelProperty = property;
        model.setProperty( property, value );
        changingModelProperty = null;
    }

    private void addStartEndNum( Utilities.TableContainer container, JLabel label,
        JComponent start, JComponent end )
    {
        double gap=2;
        TableLayout layout = new TableLayout(new double[][] {{0,0.4,gap,0.19,gap,0.4,0},{0,TableLayout.FILL}});
        JPanel panel=new JPanel(layout);
        panel.add(start,"1 1 f c");
        panel.add(new JLabel("-"),"3 1 c c");
        panel.add(end,"5 1 f c");
        Utilities.add(container,label,panel);
    }

    public void setModel(ScanWorkspace model)
    {
        this.model=model;
        // The time-units combo is not a factory control, so its enabled state is set here by hand
        // from the model's editability, and it is disabled whenever there is no model.
        if (this.model!=null) {
            timeUnitsCombo.setEnabled( model.isEditable() );
        }
        else {
            timeUnitsCombo.setEnabled(false);
        }
        
        if (inlinedAdv!=null) {
            inlinedAdv.setModel(this.model);
        }
        
        factory.setModel( this.model );
    }

    public JComponent getComponent()
    {
        return this;
    }

    public ScanWorkspace getModel()
    {
        return model;
    }

    /**
     * Only the factory controls follow this flag; the time-units combo keeps the state that
     * setModel gave it.
     */
    public void setEnabled(boolean enabled )
    {
        super.setEnabled(enabled);
        factory.setCtrlsEnabled(enabled);
    }
}
