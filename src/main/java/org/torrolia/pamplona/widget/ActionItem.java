/*
 * Immutable pair of an action id and a title; QuickAction shows the title and passes the id to its
 * click listener.
 */
package org.torrolia.pamplona.widget;

/**
 * One entry of a QuickAction: the id handed back on click and the text shown.
 */
public class ActionItem {
	private int actionId;
	private String title;

	public ActionItem(int actionId, String title) {
		this.actionId = actionId;
		this.title = title;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}
}
