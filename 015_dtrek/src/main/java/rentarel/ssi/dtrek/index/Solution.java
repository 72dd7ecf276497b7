/*
 * Holds one indexing solution: its identifying number as a String, residual, Cent string, volume,
 * and a Crystal carrying the unit cell and space group. The Crystal is kept by reference.
 * SolnTableModel reads every field for display, and JSolutionDialog replies with the number.
 */
package rentarel.ssi.dtrek.index;

import rentarel.ssi.corex.crystal.Crystal;

public class Solution {
	private final String number;
	private final double residual;
	private final String cent;
	private final Crystal crystal;
	private final double volume;
	/**
	 * The parameter order puts volume before crystal, which differs from the field order.
	 */
	public Solution(String number, double residual, String cent, double volume, Crystal crystal) {
		this.number=number;
		this.residual=residual;
		this.cent=cent;
		this.crystal=crystal;
		this.volume=volume;
	}
	public String getCent() {
		return cent;
	}
	public Crystal getCrystal() {
		return crystal;
	}
	/**
	 * The number identifying this solution.
	 */
	public String getNumber() {
		return number;
	}
	public double getResidual() {
		return residual;
	}
	public double getVolume() {
		return volume;
	}
}
