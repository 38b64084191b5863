/*
 * Marks list items that can be either section headers or ordinary entries.
 */
package org.torrolia.pamplona.utils;

public interface Sectionable {
	public boolean isSection();
}
