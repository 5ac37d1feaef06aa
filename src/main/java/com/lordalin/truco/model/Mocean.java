/*
 * Holds a name with integer site and zone values; toString joins all three on one line.
 */
package com.lordalin.truco.model;

public class Mocean {

	public String name;
	public int site;
	public int zone;

	public Mocean(String name, int site, int zone) {
		this.name = name;
		this.site = site;
		this.zone = zone;
	}

	@Override
	public String toString() {
		return "Name: " + name + " - Site: " + site + " - Zone: " + zone + " *** ";
	}
}
