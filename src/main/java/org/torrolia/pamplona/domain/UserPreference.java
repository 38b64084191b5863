/*
 * Holds one named preference with a description, a color, a field name and a numeric value. The
 * value can be read and written directly, or scaled by 100 for integer controls.
 */
package org.torrolia.pamplona.domain;

public class UserPreference {

	private int id;
	private String name;
	private String fieldName;
	private String description;
	private String color;
	private double value;

	public UserPreference(int id, String name, String fieldName,
			String description, String color, Double value) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.color = color;
		// A non-null Double is unboxed as given; a null value defaults to 3.0, the same default as
		// for specific preferences.
		this.value = value == null ? 3.0 : value;
		this.fieldName = fieldName;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getDescription() {
		return description;
	}

	public String getColor() {
		return color;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	/**
	 * Scales by 100 for integer controls, rounded, so 3.456 gives 346 and a stored 115 (1.15,
	 * whose product is just below 115) gives 115 again. setValue100times(250) stores 2.5.
	 */
	public int getValue100times() {
		return (int) Math.round(this.value * 100);
	}

	public void setValue100times(int value) {
		this.value = value / 100.0;
	}
}
