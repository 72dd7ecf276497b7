/*
 * Joins the ADSC instrument base to one IMCA scan factory and to the Tcl and XML scan codecs built
 * on it. Scans created, parsed or written through this instrument therefore all carry the
 * wavelength and energy settings.
 */
package rentarel.ssi.imca;

import java.io.IOException;

import rentarel.ssi.adsc.Adsc;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.corex.singlextal.ScanFactory;
import rentarel.ssi.corex.singlextal.ScanTclCodec;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.corex.singlextal.ScanUtilities;
import rentarel.ssi.corex.singlextal.ScanXmlCodec;
import rentarel.ssi.corex.singlextal.swing.JScheduleEditor;
import rentarel.ssi.imca.swing.JImcaScheduleEditor;
import rentarel.ssi.instrument.InstrServerProxy;

public class Imca extends Adsc {

  /**
   * Field initializers run after the Adsc constructor, so the inherited goniometer configs and bin
   * modes are already set here; both codecs below share this one factory.
   */
  private final ImcaScanFactory scanFactory = new ImcaScanFactory(this.crysGonio.getGonioConfig(), this.detGonio.getGonioConfig(), this.binModes);
  private final ImcaScanXmlCodec xmlCodec = new ImcaScanXmlCodec(scanFactory);
  private final ImcaScanTclCodec tclCodec = new ImcaScanTclCodec(scanFactory);

  public Imca(String name, InstrServerProxy server, TclThread defaultTclInterp) throws IOException, TclParseException  {
    super(name, server, defaultTclInterp);    
  }

  

  public ScanFactory getScanFactory() {
    return scanFactory;
  }
  public ScanTclCodec getScanTclCodec() {
    return tclCodec;
  }
  public ScanXmlCodec getScanXmlCodec() {
    return xmlCodec;
  }
  
  public JScheduleEditor createScheduleEditor() {
    return JImcaScheduleEditor.create(scanFactory);
  }

  private void testWaitForImages() {
    new Thread("IMCA TestWaitForImages") {
      public void run() {
        try {
          // Waits ten seconds, then reports the end image file of the scan being collected through
          // imageCollected, as if that image had arrived.
          Thread.sleep(10000);
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }
        ScanTemplate template = collectingScan.getTemplate();
        int number = ScanUtilities.getEndImageNumber(collectingScan);
        imageCollected(template.buildFile(number), collectingScan) ;
      }
    }.start();

  }

}
