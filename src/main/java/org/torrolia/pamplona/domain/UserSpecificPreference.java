/*
 * Forms a tree of named preferences, each with a numeric value and a list of children. The value
 * can be read directly or scaled by 100 as an int.
 */
package org.torrolia.pamplona.domain;

import java.util.ArrayList;

public class UserSpecificPreference {

	private int id;
	private String name;
	private double value;
	private ArrayList<UserSpecificPreference> childs;

	public UserSpecificPreference(int id, String name, Double value,
			ArrayList<UserSpecificPreference> childs) {
		this.id = id;
		this.name = name;
		// A null value defaults to 3.0. The children list is stored as the same reference the
		// caller passed and may be null.
		this.value = value == null ? 3.0 : value;
		this.childs = childs;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	/**
	 * Scales by 100 and rounds, so 2.999 gives 300 and a stored 115 (1.15) gives 115 again.
	 * setValue100times(150) stores 1.5.
	 */
	public int getValue100times() {
		return (int) Math.round(this.value * 100);
	}

	public void setValue100times(int value) {
		this.value = value / 100.0;
	}

	public ArrayList<UserSpecificPreference> getChilds() {
		return childs;
	}

	public void setChilds(ArrayList<UserSpecificPreference> childs) {
		this.childs = childs;
	}
}
