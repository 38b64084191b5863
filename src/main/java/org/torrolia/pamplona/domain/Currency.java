/*
 * Plain holder for one currency: numeric id, display symbol and ISO code, all public and mutable.
 */
package org.torrolia.pamplona.domain;

/**
 * A currency row of the types request: symbol and ISO code.
 */
public class Currency {
	public int id;
	public String symbol;
	public String isoCode;

	public Currency(int id, String symbol, String isoCode) {
		this.id = id;
		this.symbol = symbol;
		this.isoCode = isoCode;
	}
}
