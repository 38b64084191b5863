/*
 * Type subclass for profession options; it only passes its fields to Type.
 */
package org.torrolia.pamplona.type;

public class Profession extends Type {

	public Profession(int id, String typeName, int order, String value,
			String abbreviation, String visibleName) {
		super(id, typeName, order, value, abbreviation, visibleName);
	}
}
