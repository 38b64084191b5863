package org.torrolia.pamplona.type;

/**
 * One selectable option of a category; every field is set once in the constructor and has no
 * setter.
 */
public abstract class Type {

	// Type id
	private int id;
	
	// Type name
	private String typeName;
	
	// Order of appereance
	private int order;
	
	// Value within the type
	private String value;
	
	// Abbreviated value representing the type
	private String abbreviation;
	
	// Visible name
	private String visibleName;
	
	public Type(int id, String typeName, int order, String value, 
			String abbreviation, String visibleName) {
		this.id = id;
		this.typeName = typeName;
		this.order = order;
		this.value = value;
		this.abbreviation = abbreviation;
		this.visibleName = visibleName;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the typeName
	 */
	public String getTypeName() {
		return typeName;
	}

	/**
	 * @return the order
	 */
	public int getOrder() {
		return order;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return the abbreviation
	 */
	public String getAbbreviation() {
		return abbreviation;
	}
	
	/**
	 * @return the visibleName
	 */
	public String getVisibleName() {
		return visibleName;
	}

	/**
	 * Displays the visible name of the type
	 */
	@Override
	public String toString() {
		// List widgets that call toString show visibleName; it returns null if the type was built
		// with a null name.
		return visibleName;
	}
}
