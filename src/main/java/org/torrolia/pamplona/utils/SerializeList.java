/*
 * Wraps a list so it can be serialized as one object; the list and its elements must themselves be
 * serializable.
 */
package org.torrolia.pamplona.utils;

import java.io.Serializable;
import java.util.List;

public class SerializeList implements Serializable {
	private static final long serialVersionUID = 3171253388580996410L;
	private List<?> list;

	public SerializeList(List<?> list) {
		this.list = list;
	}

	public List<?> getList() {
		return list;
	}
}
