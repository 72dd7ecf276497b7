/*
 * Maps a crystal description between a DtHeader and a Crystal: create reads the unit cell, space
 * group and orientation angles from three header keys, then ties the two objects together with
 * listeners. Each header key's listener rebuilds only its own part of the captured crystal. The
 * crystal's listener writes all three parts back through write. The read helpers throw
 * DtFormatException on short arrays, while the listeners log the failure and substitute defaults
 * instead.
 */
package rentarel.ssi.jdtrektools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.corex.crystal.Crystal;
import rentarel.ssi.corex.crystal.SpaceGroup;
import rentarel.ssi.corex.crystal.UnitCell;

public class CrystalCodec {
	
	private static final Logger LOGGER = Logger.getLogger(CrystalCodec.class);
	
	/**
	 * Each key names both a header entry and the property whose change events create listens for.
	 */
	private static final String CELL_KEY = "CRYSTAL_UNIT_CELL";
	private static final String SPACEGROUP_KEY = "CRYSTAL_SPACEGROUP";
	private static final String ORIENT_KEY = "CRYSTAL_ORIENT_ANGLES";
	

	public static Crystal create(final DtHeader header) throws DtFormatException {
		
		final Crystal crystal = new Crystal();
		crystal.setUnitCell(createUnitCell(header));
		final SpaceGroup sg = createSpaceGroup(header);
		// A space group number that valueOf does not resolve comes back as null here, and the
		// crystal's own space group is left untouched.
		if( sg != null ) {
			crystal.setSpaceGroup(sg);
		}
		crystal.put("Orientation", createOrientation(header));
		
		// Listeners are attached only after the first full read has succeeded, so a header that
		// throws above gets no listeners at all.
		header.addPropertyChangeListener(CELL_KEY, new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				try {
					crystal.setUnitCell(createUnitCell(header));
				} catch (final DtFormatException e) {
					LOGGER.warn("Unable to read cell of header",e);
					// An unreadable cell is replaced by a default UnitCell rather than keeping the
					// previous one.
					crystal.setUnitCell(new UnitCell());
				}
			}
		});
		
		header.addPropertyChangeListener(SPACEGROUP_KEY, new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				try {
					final SpaceGroup sg = createSpaceGroup(header);
					// A number that names no space group falls back to P1 as an unreadable one does.
					crystal.setSpaceGroup(sg != null ? sg : SpaceGroup.valueOf(1));
				} catch (final DtFormatException e) {
					LOGGER.warn("Unable to read spacegroup of header",e);
					crystal.setSpaceGroup(SpaceGroup.valueOf(1));
				}
			}
		});
		
		header.addPropertyChangeListener(ORIENT_KEY, new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				try {
					crystal.put("Orientation", createOrientation(header) );
				} catch (final DtFormatException e) {
					LOGGER.warn("Unable to read orientation of header",e);
					crystal.put("Orientation", new Orientation());
				}
			}
		});

		// Any crystal property change rewrites all three header keys, not just the one that
		// changed.
		crystal.addPropertyChangeListener(new PropertyChangeListener() {
			
			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				write(header, crystal);
			}
		});

		return crystal;
	}
	
	public static UnitCell createUnitCell( DtHeader header ) throws DtFormatException {
		final double a[] = header.getDoubleArray(CELL_KEY);
		// Arrays longer than six pass to UnitCell whole; only shorter ones are rejected.
		if( a.length < 6 ) {
			throw new DtFormatException("Cell is not of length 6");
		}
		return new UnitCell(a);
	}
	
	public static SpaceGroup createSpaceGroup( final DtHeader header ) throws DtFormatException {
		return SpaceGroup.valueOf(header.getInt(SPACEGROUP_KEY));
	}
	
	public static Orientation createOrientation( final DtHeader header ) throws DtFormatException {		
		final double a[] = header.getDoubleArray(ORIENT_KEY);
		if( a.length < 3 ) {
			throw new DtFormatException("Orientation angles array is not of length 3");
		}
		return new Orientation(a);
	}
	
	public static void write( final DtHeader header, final Crystal crystal ) {
		
		writeUnitCell(header, crystal.getUnitCell());
		writeSpaceGroup(header, crystal.getSpaceGroup());
		// Orientation lives in the crystal's generic map under "Orientation", so a crystal without
		// it leaves the orientation key unwritten.
		final Orientation o = (Orientation) crystal.get("Orientation");
		if( o != null ) {
			writeOrientation(header, o);
		}		
	}

	public static void writeUnitCell(final DtHeader header, final UnitCell unitCell) {
		header.putDoubleArray(CELL_KEY, unitCell.toArray());
	}
	
	public static void writeSpaceGroup( final DtHeader header, final SpaceGroup spaceGroup ) {
		header.putInt(SPACEGROUP_KEY, spaceGroup.getNumber());
	}
	
	public static void writeOrientation( final DtHeader header, final Orientation o ) {
		header.putDoubleArray(ORIENT_KEY, o.toArray());
	}
	

}
