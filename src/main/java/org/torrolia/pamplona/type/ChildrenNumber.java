/*
 * Type subclass for children-count options; it only passes its fields to Type.
 */
package org.torrolia.pamplona.type;

public class ChildrenNumber extends Type {

	public ChildrenNumber(int id, String typeName, int order, String value,
			String abbreviation, String visibleName) {
		super(id, typeName, order, value, abbreviation, visibleName);
	}
}
