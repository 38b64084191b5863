/*
 * Type subclass for price-type options; it only passes its fields to Type.
 */
package org.torrolia.pamplona.type;

public class PriceType extends Type {

	public PriceType(int id, String typeName, int order, String value,
			String abbreviation, String visibleName) {
		super(id, typeName, order, value, abbreviation, visibleName);
	}
}
