/*
 * Immutable pair of id and name; toString returns the name so an adapter over places shows names
 * without a custom view.
 */
package org.torrolia.pamplona.domain;

/**
 * A country, region or city as listed by the server; spinners show it by its name.
 */
public class Place {
	private int id;
	private String name;

	public Place(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
