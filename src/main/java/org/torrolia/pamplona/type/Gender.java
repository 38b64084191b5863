/*
 * Type subclass for gender options; it only passes its fields to Type.
 */
package org.torrolia.pamplona.type;

public class Gender extends Type {

	public Gender(int id, String typeName, int order, String value,
			String abbreviation, String visibleName) {
		super(id, typeName, order, value, abbreviation, visibleName);
	}
}
