/*
 * Type subclass for marital-status options; it only passes its fields to Type.
 */
package org.torrolia.pamplona.type;

public class MaritalStatus extends Type {

	public MaritalStatus(int id, String typeName, int order, String value,
			String abbreviation, String visibleName) {
		super(id, typeName, order, value, abbreviation, visibleName);
	}
}
