/*
 * Holds one parsed row of the space group results table: the group, its presentation text, its
 * centricity and its frequency. All fields are set once in the constructor.
 */
package rentarel.ssi.dtrek.spacegroup;

import rentarel.ssi.corex.crystal.Centricity;
import rentarel.ssi.corex.crystal.SpaceGroup;

public class Result
{
	private final SpaceGroup sg;
	private final String presentation;
	private final Centricity centricity;
	private final double frequency;
	
	public Result(SpaceGroup sg, String presentation, Centricity centricity, double frequency)
	{
		this.sg = sg;
		this.presentation = presentation;
		this.centricity = centricity;
		this.frequency = frequency;
	}
	
	public Centricity getCentricity()
	{
		return centricity;
	}
	
	public double getFrequency()
	{
		return frequency;
	}
	
	public String getPresentation()
	{
		return presentation;
	}
	
	public SpaceGroup getSg()
	{
		return sg;
	}
	
	/**
	 * Shows the space group's own text, so lists display the group rather than the other fields.
	 */
	public String toString()
	{
		return sg.toString();
	}

}
