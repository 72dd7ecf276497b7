/*
 * Converts between flat TCL parameter sets and Scan objects for single-crystal data collection, in
 * both directions. createScan starts from a factory-made Scan and fills it in a fixed order. It
 * sets the rotation axis first, then the crystal and detector goniometer positions read by
 * DefaultTclGonioState.BuilderParser, then the angles, exposure, start image number and file
 * template. toTcl(Schedule) encodes each scan separately with toTcl(Scan) and stores its string
 * form under a numbered key.
 */
package rentarel.ssi.instrument;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.AxisPosition;
import rentarel.ssi.corex.instr.Element;
import rentarel.ssi.corex.instr.GonioState;
import rentarel.ssi.corex.instr.GonioType;
import rentarel.ssi.corex.singlextal.DefaultScanXmlCodec;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanFactory;
import rentarel.ssi.corex.singlextal.ScanTclCodec;
import rentarel.ssi.corex.singlextal.Schedule;
import rentarel.ssi.instrument.config.SourceConfig;

public class DefaultScanTclCodec implements ScanTclCodec
{
    private final static Logger LOGGER = Logger.getLogger(DefaultScanXmlCodec.class);

    private final ScanFactory scanFactory;

    public DefaultScanTclCodec(ScanFactory scanFactory)
    {
        this.scanFactory = scanFactory;
    }

    public Scan createScan(TclParams tclParams) throws TclParseException
    {
        // The scan comes from the factory, so anything not read here keeps the factory's value,
        // and the file template below is derived from the existing template rather than built from
        // scratch.
        Scan scan = scanFactory.createScan();
        try
        {
            // Make sure rotation axis is set first
            Axis rotAxis = scan.getCrysGonio().getGonioConfig().getAxis( tclParams.getString("ScanRotAxis") );
            scan.setRotAxis(rotAxis);

            //
            // Goniometer positions
            //

            // Crystal
            Map<Axis,AxisPosition> axisPositions =
                new DefaultTclGonioState.BuilderParser(GonioType.CRYSTAL).parsePositions(tclParams);

			Set<Axis> axes = axisPositions.keySet();
			GonioState crysGonio = scan.getCrysGonio();
			// The rotation axis is compared with equals and skipped, so its parsed position is
			// never written to the crystal goniometer; every other parsed crystal axis overwrites
			// its position one by one.
			for( Axis axis : axes) {
				if( !axis.equals(rotAxis) ) {
					crysGonio.setPosition(axis, axisPositions.get(axis));
				}
			}

            // Detector
            axisPositions =
                new DefaultTclGonioState.BuilderParser(GonioType.DETECTOR).parsePositions(tclParams);
			// Unlike the crystal side, the detector positions are handed over as one whole map.
			scan.getDetGonio().setAxisPositions(axisPositions);

            //
            // Details of scan run
            //

            // Start angle, end angle, scan exposure, scan step
            scan.setStartAngle( tclParams.getObject("ScanStartAngle") );
            scan.setImageWidth( tclParams.getObject("ScanImageWidth") );
            scan.setImageStep( tclParams.getObject("ScanImageStep") );
            scan.setEndAngle( tclParams.getObject("ScanEndAngle") );
            scan.setExpTime( tclParams.getObject("Time") );

            // Start sequence number
            scan.setStartImageNumber(  tclParams.getObject("ScanStartSeq") );

            // File template
            String absFilename = tclParams.getString("BaseName");
            File file = new File(absFilename);
            // BaseName is split with java.io.File, e.g. "/data/run1/img" gives parent "/data/run1"
            // and base "img"; a name with no directory part gives a null parent.
            scan.setTemplate(scan.getTemplate().deriveWithNewParent(file.getParent()).deriveWithNewBase(file.getName()));

            return scan;
        }
        catch (IllegalArgumentException e)
        {
            // Any IllegalArgumentException raised while reading or setting values, including a
            // bounds mismatch in BuilderParser, surfaces as TclParseException carrying only the
            // message.
            throw new TclParseException( e.getMessage() );
        }
	}

    public TclParams toTcl(Schedule schedule)
    {
        TclParams tclParams = new TclParams();
        for (int i=0; i < schedule.size(); i++)
        {
            // Keys are 1-based, so a schedule of two scans gives "Scan1" and "Scan2", each holding
            // the nested parameter set's string form.
            tclParams.putObject("Scan" + (i + 1), toTcl( schedule.get(i) ).toString() );
        }
        return tclParams;
    }

    protected TclParams toTcl(Scan scan)
    {
        TclParams tclParams = new TclParams();

        // setup goniometer positions
        DefaultTclGonioState crysGonioState = new DefaultTclGonioState(scan.getCrysGonio(), GonioType.CRYSTAL, null);
        // Both states get a null TclThread and the no-op broadcaster, because only
        // getTclRepresentation is used on them here.
        DefaultTclGonioState detGonioState  = new DefaultTclGonioState(scan.getDetGonio(),  GonioType.DETECTOR, null);
        tclParams.putAll(crysGonioState.getTclRepresentation());
        tclParams.putAll(detGonioState.getTclRepresentation());

        // setup scan run details
        tclParams.putObject("ScanRotAxis", scan.getRotAxis() );

        tclParams.putObject("ScanStartAngle", scan.getStartAngle() );
        tclParams.putObject("ScanEndAngle", scan.getEndAngle() );
        tclParams.putObject("ScanImageWidth", scan.getImageWidth() );
        tclParams.putObject("ScanImageStep", scan.getImageStep() );
        // Exposure time and start image number are written as primitive double and int, while the
        // other run values go in as objects.
        tclParams.putDouble("Time", scan.getExpTime().doubleValue() );

        // setup start sequence number
        tclParams.putInt("ScanStartSeq", scan.getStartImageNumber() );

		// Filename base
		tclParams.putString("BaseName", scan.getTemplate().getBaseName());

        //setup wavelength
        tclParams.putDouble("Wavelength", SourceConfig.getWavelength(Element.MOLYBDENUM.getWavelength() ));
        
        // Lab coordinate system is not initialized to this scan
        tclParams.putBoolean("Initialize", false);

        return tclParams;
    }


}
