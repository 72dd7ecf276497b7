/*
 * Builds a schedule editor whose scan editor hides the crystal goniometer's Z axis and offers only
 * the bin modes that the factory's scans accept. create makes one template scan from the factory
 * and reads three things from it: both goniometer configurations and the valid choices of the
 * BinMode validator. It then wraps a JAdvancedAdscScanEditor in a JBasicScanEditor and passes that
 * as the scan view, with a null entry editor.
 */
package rentarel.ssi.adsc.swing;

import java.util.LinkedList;

import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanFactory;
import rentarel.ssi.corex.singlextal.swing.JBasicScanEditor;
import rentarel.ssi.corex.singlextal.swing.JScheduleEditor;
import rentarel.ssi.corex.singlextal.swing.ScanView;
import rentarel.ssi.instrument.BinMode;

public class JAdscScheduleEditor extends JScheduleEditor {
  public static JAdscScheduleEditor create(ScanFactory factory) {
    // The template scan is only read for its configuration and its validator; it is not handed to
    // the editor.
    final Scan templateScan = factory.createScan();
    final GonioConfig crysConfig = templateScan.getCrysGonio().getGonioConfig();
    final GonioConfig detConfig = templateScan.getDetGonio().getGonioConfig();
    
    final Axis[] crysAxes = crysConfig.getAxes();
    final LinkedList<Axis> list = new LinkedList<Axis>();
    for (int i = 0; i < crysAxes.length; ++i) {
      // The name test ignores case, so an axis named "z" is dropped too; the remaining axes keep
      // their original order.
      if (!crysAxes[i].getName().equalsIgnoreCase("Z"))
        list.add( crysAxes[i] );
    }
    final Axis[] crysAxesWithoutZ =
      list.toArray(new Axis[list.size()]);
    
    // The BinMode property's validator on the template scan supplies the entries of the bin-mode
    // combo box.
    final BinMode[] binModes = 
      (BinMode[]) templateScan.getValidator(JAdvancedAdscScanEditor.BIN_MODE_PROPERTY)
        .getValidChoices(null).toArray();

    final JAdvancedAdscScanEditor scanEditor =
      new JAdvancedAdscScanEditor(binModes);
    // The crystal configuration is rebuilt under the name "Crystal" with the filtered axes, while
    // the detector configuration is passed through unchanged.
    final JBasicScanEditor baseScanEditor = 
      new JBasicScanEditor(
          new GonioConfig("Crystal", crysAxesWithoutZ), detConfig, scanEditor);
    return new JAdscScheduleEditor(factory, null, baseScanEditor );
  }

  public JAdscScheduleEditor(
      ScanFactory scanFactory, ScanView entryEditor, ScanView jscanEditor) 
  {
    super(scanFactory, entryEditor, jscanEditor);
  }
}
