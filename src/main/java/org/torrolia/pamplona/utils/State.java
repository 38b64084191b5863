/*
 * Bundles the trip and event lists, the selected trip and event, and two view flags into one
 * object so they can be handed over and restored together. Only the two main lists and the current
 * trip and event have setters; the backup list, the two sparse arrays and both flags are fixed at
 * construction. Getters hand out the stored references, so changes made through them alter this
 * state.
 */
package org.torrolia.pamplona.utils;

import android.util.SparseArray;

import java.util.ArrayList;

import org.torrolia.pamplona.domain.Event;
import org.torrolia.pamplona.domain.Trip;

public class State {

	private ArrayList<Trip> tripList;
	/**
	 * Holds Sectionable items, so section headers and events share one list.
	 */
	private ArrayList<Sectionable> eventList;
	
	private Trip currentTrip;
	private Event currentEvent;
	private boolean editMode;
	private boolean locationShown;

	/**
	 * Second event list kept alongside eventList and read back through getEventListBK.
	 */
	private ArrayList<Sectionable> eventListBK;

	private SparseArray<Event> cityEvents;
	private SparseArray<Integer> tripEvents;

	/**
	 * Argument order differs from field order: eventListBK, cityEvents and tripEvents come before
	 * currentTrip.
	 */
	public State(ArrayList<Trip> trips, ArrayList<Sectionable> events,
			ArrayList<Sectionable> eventListBK,
			SparseArray<Event> cityEvents,
			SparseArray<Integer> tripEvents,
			Trip currenTrip, Event currentEvent,
			boolean editMode, boolean locationShown) {
		this.tripList = trips;
		this.eventList = events;
		this.currentTrip = currenTrip;
		this.currentEvent = currentEvent;
		this.eventListBK = eventListBK;
		this.editMode = editMode;
		this.cityEvents = cityEvents;
		this.locationShown = locationShown;
		this.tripEvents = tripEvents;
	}

	public ArrayList<Trip> getTripList() {
		return tripList;
	}

	public ArrayList<Sectionable> getEventList() {
		return eventList;
	}

	public void setTripList(ArrayList<Trip> trips) {
		tripList = trips;
	}

	public void setEventList(ArrayList<Sectionable> events) {
		eventList = events;
	}

	public Trip getCurrentTrip() {
		return currentTrip;
	}

	public void setCurrentTrip(Trip currentTrip) {
		this.currentTrip = currentTrip;
	}

	public Event getCurrentEvent() {
		return currentEvent;
	}

	public void setCurrentEvent(Event currentEvent) {
		this.currentEvent = currentEvent;
	}

	public ArrayList<Sectionable> getEventListBK() {
		return eventListBK;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public SparseArray<Event> getCityEvents() {
		return cityEvents;
	}

	public SparseArray<Integer> getTripEvents() {
		return tripEvents;
	}

	public boolean isLocationShown() {
		return locationShown;
	}

}
