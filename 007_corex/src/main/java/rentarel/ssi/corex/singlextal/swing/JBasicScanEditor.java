/*
 * Lays out an editable form for one scan: a left column of labelled editors for rotation axis,
 * angles, image counts and numbering and exposure time, a right column with the goniometer control
 * and an optional inlined advanced view, and a scan template editor below both. A
 * ScanComponentFactory supplies the editors by property name and also receives the model and
 * enabled state. The panel places components and forwards setModel and setEnabled to the factory,
 * the time unit combo and the inlined view.
 */
package rentarel.ssi.corex.singlextal.swing;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanWorkspace;

public class JBasicScanEditor extends JPanel implements ScanView {
    private ScanWorkspace model;
    private final ScanComponentFactory factory;
    private JComboBox timeUnitsCombo;
    private final JScanTemplateEditor scanTemplateEditor;
    
    private final ScanView inlinedAdv;
    private boolean modelNotifying = false;
    /**
     * Holds the key only while the model call in setProperty runs, and is null otherwise.
     */
    private String changingModelProperty = null;
    
    /**
     * setEnabled(false) comes after setModel, because setModel re-enables the unit combo when the
     * workspace is editable.
     */
    public static JBasicScanEditor createReadOnly(Scan scan) {
        final JBasicScanEditor scanEditor = new JBasicScanEditor(scan.getCrysGonio().getGonioConfig(), scan.getDetGonio().getGonioConfig());
        scanEditor.setModel(new ScanWorkspace(scan));
        scanEditor.setEnabled(false);
        return scanEditor;
    }
    
    public JBasicScanEditor(GonioConfig scanGonios, GonioConfig detGonio) {
        this(scanGonios, detGonio, null);
    }
    
    public JBasicScanEditor(GonioConfig scanGonios, GonioConfig detGonio, ScanView inlinedAdv) {
        // The factory must exist before initComponents, which asks it for every editor.
        factory = new ScanComponentFactory(scanGonios, detGonio);
        
        this.inlinedAdv = inlinedAdv;
        final Component leftComponents = initComponents(scanGonios, detGonio);
        final Box rightComponents = Box.createVerticalBox();

        final Component scanAxesCtrl = factory.create("goniometers");
        rightComponents.add(scanAxesCtrl);
        
        if (inlinedAdv != null) {
            rightComponents.add(Box.createVerticalStrut(4));
            rightComponents.add(inlinedAdv.getComponent());
        }
        
        scanTemplateEditor = (JScanTemplateEditor)factory.create("scanTemplate");
        
        // Two half-width columns and two rows sized to their content, with 4-pixel gaps around
        // them; the template editor spans both columns of the second row.
        setLayout(new TableLayout(new double[][] {
            {4, 0.5, 4, 0.5, 4}, {4, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 4}
        }));

        add(leftComponents, "1 1 f t");
        add(rightComponents, "3 1 f t");
        add(scanTemplateEditor, "1 3 3 3");
    }
    
    private Component initComponents(GonioConfig scanGonios, GonioConfig detGonio) {
        final JComponent rotAxisCtrl = factory.create("rotAxis");
        final JComponent imageWidthEditor = factory.create("imageWidth");
        final JComponent imageStepEditor = factory.create("imageStep");
        final JComponent startAngleEditor = factory.create("startAngle");
        final JComponent endAngleEditor = factory.create("endAngle");
        final JComponent numImagesEditor = factory.create("numberImages");
        final JComponent expTimeEditor = factory.create("expTime");
        final JComponent startNumberEditor = factory.create("startImageNumber");
        final JComponent endNumberEditor = factory.create("endNumber");
        // Assigned during construction, so setModel and setEnabled always find it set.
        timeUnitsCombo = ExpTimeUnits.createComboBox();

        final JLabel axisOfRotationLabel = new JLabel("Axis of rotation:");
        final JLabel imageWidthLabel = new JLabel("Image width:");
        final JLabel imageStepLabel = new JLabel("Image step:");
        final JLabel startAngleLabel = new JLabel("Start angle:");
        final JLabel endAngleLabel = new JLabel("End angle:");
        final JLabel numImagesLabel = new JLabel("Number of images:");
        final JLabel exposureTimeLabel = new JLabel("Exposure time:");
        final JLabel startNumberLabel = new JLabel("Start number:");
        
        final Utilities.TableContainer container = Utilities.createContainer();
        
        Utilities.add(container, axisOfRotationLabel, rotAxisCtrl);
        Utilities.add(container, imageWidthLabel, imageWidthEditor, new JLabel(Units.DEGREES.toString()));
        Utilities.add(container, imageStepLabel, imageStepEditor, new JLabel(Units.DEGREES.toString()));
        Utilities.add(container, startAngleLabel, startAngleEditor, new JLabel(Units.DEGREES.toString()));
        Utilities.add(container, endAngleLabel, endAngleEditor, new JLabel(Units.DEGREES.toString()));
        Utilities.add(container, numImagesLabel, numImagesEditor);
        addStartEndNum(container, startNumberLabel, startNumberEditor, endNumberEditor);
        Utilities.add(container, exposureTimeLabel, expTimeEditor, timeUnitsCombo);

        return container;
    }

    private void setProperty(String key, Object value) {
        changingModelProperty = key;
        model.setProperty(key, value);
        changingModelProperty = null;
    }
    
    private void addStartEndNum(Utilities.TableContainer container, JLabel label, JComponent start, JComponent end) {
        final double MARGIN = 2;
        // The start and end fields each take 0.4 of the width and the dash 0.19, with 2-pixel gaps
        // between them.
        final TableLayout startEndNumEditorLayout = new TableLayout(new double[][] {
            {0, 0.4, MARGIN, 0.19, MARGIN, 0.4, 0}, {0, TableLayout.FILL}
        });
        final JPanel startEndNumEditor = new JPanel(startEndNumEditorLayout);

        startEndNumEditor.add(start, "1 1 f c");
        startEndNumEditor.add(new JLabel("-"), "3 1 c c");
        startEndNumEditor.add(end, "5 1 f c");

        Utilities.add(container, label, startEndNumEditor);
    }
    
    /**
     * A null model disables the unit combo; otherwise the combo follows the workspace's editable
     * flag. The model then reaches the inlined view and the factory's editors.
     */
    public void setModel(ScanWorkspace model) {
        this.model = model;

        if (this.model != null) {
            timeUnitsCombo.setEnabled(model.isEditable());
        } else {
            timeUnitsCombo.setEnabled(false);
        }

        if (inlinedAdv != null) {
            inlinedAdv.setModel(this.model);
        }

        factory.setModel(this.model);
    }
    
    public JComponent getComponent() {return this;}
    
    public ScanWorkspace getModel() {return model;}

    /**
     * Also reaches the factory's editors, the unit combo and the inlined view, which
     * super.setEnabled on this panel alone would not change.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        factory.setCtrlsEnabled(enabled);
        timeUnitsCombo.setEnabled(enabled);

        if (inlinedAdv != null) {
            inlinedAdv.getComponent().setEnabled(enabled);
        }
    }
}
