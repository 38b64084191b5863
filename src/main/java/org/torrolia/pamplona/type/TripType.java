/*
 * Type subclass for trip-type options; it only passes its fields to Type.
 */
package org.torrolia.pamplona.type;

public class TripType extends Type {
	
	public TripType(int id, String typeName, int order, String value, 
			String abbreviation, String visibleName) {
		super(id, typeName, order, value, abbreviation, visibleName);
	}
}
