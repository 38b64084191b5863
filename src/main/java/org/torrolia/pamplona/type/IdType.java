/*
 * Type subclass for identity-document options; it only passes fields to Type.
 */
package org.torrolia.pamplona.type;

public class IdType extends Type {

	public IdType(int id, String typeName, int order, String value,
			String abbreviation, String visibleName) {
		super(id, typeName, order, value, abbreviation, visibleName);
	}
}
