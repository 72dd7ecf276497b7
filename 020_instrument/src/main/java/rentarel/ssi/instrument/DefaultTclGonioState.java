/*
 * A goniometer state backed by TCL that turns axis positions into flat TCL parameters and back.
 * The nested BuilderParser owns the key naming: each key carries "Crys" or "Det", then the axis
 * type name, e.g. "NumCrys<type>Axes", "Crys<type>AxisNames" and "Crys<type>AxisPositions".
 * getSetString turns one axis move into an asynchronous "Move" command. getPositions parses
 * incoming parameters into a position map, and getTclRepresentation writes every configured axis,
 * one group per axis type. Property change listeners are held by a private PropertyChangeSupport
 * rather than by the superclass.
 */
package rentarel.ssi.instrument;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import rentarel.ssi.core.comm.TclStreamBroadcaster;
import rentarel.ssi.core.comm.TclStreamListener;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.AxisPosition;
import rentarel.ssi.corex.instr.GonioState;
import rentarel.ssi.corex.instr.GonioType;

public class DefaultTclGonioState extends TclGonioState
{
    
	private final BuilderParser builderParser;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	 /**
     * Creates a <code>DefaultTclGonioState</code> object with a
     * <code>TclStreamBroadcaster</code> that ignores all listener registrations.
     */
    public DefaultTclGonioState(GonioState gonioState, GonioType gonioType, TclThread tclThread)
    {
		// The anonymous broadcaster drops every registration, so a state built this way never
		// receives stream updates and serves only for one-off encoding.
		this(
				gonioState, 
				new TclStreamBroadcaster()
				{
					public void addTclStreamListener(TclStreamListener tsl) {}
		            public void addTclStreamListener(String s, TclStreamListener tsl) {}
		            public void removeTclStreamListener(TclStreamListener tsl) {}
		            public void removeTclStreamListener(String s, TclStreamListener tsl) {}					
				},
				gonioType,
				tclThread);
    }
	
	public DefaultTclGonioState(GonioState gonioState, TclStreamBroadcaster streamBroadcaster, GonioType gonioType, TclThread tclThread) 
	{
		super(gonioState, streamBroadcaster, tclThread);
		// The parser is created after the superclass constructor has run; a goniometer type other
		// than DETECTOR or CRYSTAL makes it throw IllegalArgumentException.
		this.builderParser = new BuilderParser(gonioType);
	}

	public TclParams getTclRepresentation() 
	{
		TclParams tclParams = new TclParams();
		Axis.Type[] axisTypes = getGonioConfig().getAxisTypes();
		for (int i=0; i < axisTypes.length; i++)
		{
			Axis.Type type = axisTypes[i];
			// A fresh map per axis type is needed because build rejects a map mixing axis types.
			Map<Axis, AxisPosition> axisPositions = new HashMap<Axis, AxisPosition>();
			for (int j=0; j < getGonioConfig().getAxes(type).length; j++)
			{
				Axis axis = getGonioConfig().getAxes(type)[j];
				axisPositions.put( axis, getPosition(axis) );
			}
			// The keys differ per axis type, so merging the groups never overwrites an earlier
			// group.
			tclParams.putAll( builderParser.build( axisPositions ) );
		}
		
		return tclParams;
	}

    @Override
	protected InstrTclParams getSetString(Axis axis, AxisPosition position) 
	{
        // A one-entry map, so the count key is 1 and the name and position arrays each hold that
        // single axis.
        InstrTclParams params = InstrTclParams.createFromTclParams( builderParser.build(axis, position) );
        params.setAsync(true);
        // The action name joins "Move" with the affix, e.g. "MoveCrys" or "MoveDet".
        params.setAction("Move" + builderParser.getTypeAffix() );
		return params;
	}

	@Override
	protected Map getPositions(TclParams tclParams) 
	{
		Map parsedPositions = null;
		try
		{
            parsedPositions = builderParser.parsePositions(tclParams);
		}
        catch(TclParseException e)
		{
			e.printStackTrace();
            // A parse failure is printed and replaced by an empty map, so callers see no positions
            // instead of an exception; IllegalArgumentException from parse is not caught here.
            parsedPositions = Collections.EMPTY_MAP;
		}
		return parsedPositions;
	}

    @Override
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
    {
        pcs.addPropertyChangeListener(listener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener)
    {
        pcs.removePropertyChangeListener(listener);
    }

    @Override
    protected void firePropertyChange(String propName, Object oldValue, Object newValue) {
		// PropertyChangeSupport fires nothing when old and new values are equal and non-null.
		pcs.firePropertyChange(propName, oldValue, newValue);
	}

    /*
     * Helper class to build/parse TCL parameters. Set strings built with getSetString() are not
     * parsed back by this class.
     */
    public static class BuilderParser
    {
        /**
         * Either "Crys" or "Det", fixed at construction; it prefixes every key this parser reads
         * or writes.
         */
        private final String typeAffix;

        public BuilderParser(GonioType gonioType)
        {
            String modifier = null;
            // A null type also falls through to the exception.
            if (gonioType==GonioType.DETECTOR)
            {
                modifier = "Det";
            }
            else if (gonioType==GonioType.CRYSTAL)
            {
                modifier = "Crys";
            }
            else
            {
                throw new IllegalArgumentException("Unknown goniometer type: " + gonioType);
            }
            this.typeAffix = modifier;
        }

        public TclParams build(Axis axis, AxisPosition position)
        {
            Map<Axis, AxisPosition> m = new HashMap<Axis, AxisPosition>();
            m.put(axis, position);
            return build(m);
        }

        public TclParams build(Map<Axis, AxisPosition> axisPositions)
        {
            TclParams tclParams = new TclParams();

            Axis.Type type = null;
            // Both arrays are filled in the map's iteration order, so names[i] and positions[i]
            // always describe the same axis.
            String[] axisNames      = new String[axisPositions.size()];
            String[] axisPositionStrings = new String[axisPositions.size()];
            int index =0;

            for (Iterator<Axis> it = axisPositions.keySet().iterator(); it.hasNext();)
            {
                Axis axis = it.next();
                // The first axis fixes the type; any later axis of a different type throws
                // IllegalArgumentException.
                if (type==null)
                    type = axis.getType();
                else if (type != axis.getType())
                    throw new IllegalArgumentException("All axes must be of the same type!");

                axisNames[index] = axis.getName();
                axisPositionStrings[index] = axisPositions.get(axis).toString();

                index++;
            }

            String axisType = type.getName();
            // E.g. affix "Det" with two axes gives "NumDet<type>Axes" = 2, plus the two parallel
            // arrays.
            tclParams.putInt("Num" + typeAffix + axisType + "Axes", axisNames.length);
            tclParams.putObject(typeAffix + axisType + "AxisNames", axisNames);
            tclParams.putObject(typeAffix + axisType + "AxisPositions", axisPositionStrings);

            return tclParams;
        }

        public Axis[] parseAxes(TclParams tclParams) throws TclParseException
        {
            // The parameters are parsed twice, once for the keys and once to size the array.
            return (Axis[]) parse(tclParams).keySet().toArray( new Axis[ parse(tclParams).size() ] );
        }

        public Map parsePositions(TclParams tclParams) throws TclParseException
        {
            return parse(tclParams);
        }

        private Map parse(TclParams tclParams) throws TclParseException
        {
            // Rotation axes come first, then translation axes; the LinkedHashMap keeps that order.
            Map m = parse(tclParams, Axis.ROT);
            m.putAll( parse(tclParams, Axis.TRANS) );
            return m;
        }

        private Map parse(TclParams tclParams, Axis.Type type) throws TclParseException
        {
            String axisType = type.getName();
            // Empty defaults mean a missing count key or a count of zero yields an empty map
            // without reading any other key.
            String[] axisNames          = new String[] {};
            String[] axisPositions      = new String[] {};
            String[] axisMinPositions   = new String[] {};
            String[] axisMaxPositions   = new String[] {};
            boolean[] axisPhysicallyExists = new boolean[] {};

            //Load basic position parameters

            String numAxesParam = "Num" + typeAffix + axisType + "Axes";
            String axisNamesParam = typeAffix + axisType + "AxisNames";
            String axisPositionsParam = typeAffix + axisType + "AxisPositions";
            String axisMinPositionsParam = typeAffix + axisType + "AxisMinPositions";
            String axisMaxPositionsParam = typeAffix + axisType + "AxisMaxPositions";
            String axisPhysicallyExistsParam = typeAffix + axisType + "AxisPhysicallyExists";

            if ( tclParams.containsKey(numAxesParam) )
            {
                // The count only decides whether to read on and sizes the default existence flags;
                // the loop below runs over the names array.
                int numAxes = tclParams.getInt(numAxesParam);
                if (numAxes > 0)
                {
                    axisNames = tclParams.getStringArray(axisNamesParam);
                    axisPositions = tclParams.getStringArray(axisPositionsParam);

                    //Load optional parameters

                    if ( tclParams.containsKey(axisMinPositionsParam) )
                    {
                        // Max bounds are read only when min bounds exist, so the two keys must be
                        // present together.
                        axisMinPositions = tclParams.getStringArray(axisMinPositionsParam);
                        axisMaxPositions = tclParams.getStringArray(axisMaxPositionsParam);
                    }

                    if ( tclParams.containsKey(axisPhysicallyExistsParam) )
                    {
                        axisPhysicallyExists = tclParams.getBooleanArray(axisPhysicallyExistsParam);
                    }
                    else
                    {
                        // Without explicit flags, every named axis is treated as installed.
                        axisPhysicallyExists = new boolean[ numAxes ];
                        //All positions are assumed physical if not specified explicitly
                        Arrays.fill(axisPhysicallyExists, true);
                    }
                }
            }

            //The main construction process

            Map axisPositionMap = new LinkedHashMap();
            // Bounds are treated as present only when the min array is non-empty, and then its
            // length must equal the number of names.
            boolean optionalParamsExist = axisMinPositions.length > 0;
            if (optionalParamsExist && axisMinPositions.length != axisNames.length)
                throw new IllegalArgumentException("Number of positions bounds and number of axes don't match");
            for (int i=0; i < axisNames.length; i++)
            {
                //Skip axes that are not physically installed

                if ( !axisPhysicallyExists[i] ) continue;

                // Axes flagged as absent are skipped, so the map can be shorter than the names,
                // e.g. names [a,b,c] with flags [true,false,true] give only a and c.
                Axis axis = null;
                if (optionalParamsExist)
                {
                    // Bounds are parsed with BigDecimal; a malformed bound throws
                    // NumberFormatException, which is an IllegalArgumentException.
                    axis = new Axis( axisNames[i], type, type.getDefaultUnits(), new BigDecimal(axisMinPositions[i]), new BigDecimal(axisMaxPositions[i]) );
                }
                else
                {
                    axis = new Axis( axisNames[i], type, type.getDefaultUnits() );
                }
                // The position string at the same index as the name becomes this axis's
                // AxisPosition.
                axisPositionMap.put( axis, new AxisPosition(axisPositions[i]) );
            }

            return axisPositionMap;
        }

        /**
         * Used by getSetString to build the "Move" action name.
         */
        public String getTypeAffix() { return typeAffix; }
    }

}
