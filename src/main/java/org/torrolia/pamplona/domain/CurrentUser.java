/*
 * Holds the signed-in user's profile as one process-wide instance and persists it through Java
 * serialization. setInstance builds the instance from raw strings, loadInstance restores it from
 * the object FileUtils.getSavedObject returns for FILE, and deleteInstance clears it. getInstance
 * returns null until setInstance or loadInstance has run. The constructor splits the birth date
 * into day, month and year strings, and getBirth and getUrlBirth reassemble them in two formats.
 * The preference lists live only in memory and start empty each time the instance is created or
 * reloaded.
 */
package org.torrolia.pamplona.domain;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.torrolia.pamplona.utils.FileUtils;

public class CurrentUser implements Serializable {
	/**
	 * Key passed to FileUtils.getSavedObject when the instance is reloaded.
	 */
	public static final String FILE = "currentUser";

	/**
	 * Must stay unchanged for previously saved objects to deserialize; a different value makes
	 * reading them throw InvalidClassException.
	 */
	private static final long serialVersionUID = 1551859841432485700L;

	/**
	 * Shared by every static method; null means no user is loaded.
	 */
	private static CurrentUser instance = null;

	private int id;
	private String name;
	private String surname;
	private String profPic;
	private String uk;
	private int gender;
	private String birthDay;
	private String birthMonth;
	private String birthYear;
	/**
	 * These lists are transient, so they are null after deserialization until initPreferenceLists rebuilds
	 * them empty.
	 */
	private transient ArrayList<UserPreference> preferences;
	private transient ArrayList<UserSpecificPreference> specificActivityPreferences;
	private transient ArrayList<UserSpecificPreference> specificUbicationPreferences;
	/**
	 * Boxed so the constructor can store null when it is given the text "null".
	 */
	private Integer cityID;
	private Integer regionID;
	private Integer countryID;
	private String password;

	public static void setInstance(int id, String name, String surname,
			String profPic, String uk, int gender, String birth,
			String cityID, String regionID, String countryID) {
		instance = new CurrentUser(id, name, surname, profPic, uk, gender,
				birth, cityID, regionID, countryID);
	}

	public static CurrentUser getInstance() {
		return instance;
	}

	public static void deleteInstance() {
		instance = null;
	}

	/**
	 * With force false, an existing instance is kept and nothing is read. With force true, the
	 * saved object replaces the instance and gets fresh empty lists, so any preferences added to
	 * the old instance's lists are dropped.
	 */
	public static void loadInstance(Context context, boolean force) {
		if (force || getInstance() == null) {
			instance = (CurrentUser) FileUtils.getSavedObject(context,
					CurrentUser.FILE);
			instance.initPreferenceLists();
		}
	}

	private CurrentUser(int id, String name, String surname, String profPic,
			String uk, int gender, String birth, String cityID,
			String regionID, String countryID) {
		this.id = id;
		this.name = name;
		this.surname = surname;
		this.profPic = profPic;
		this.uk = uk;
		this.gender = gender;
		// Expects year, month and day joined by "-": "1990-04-07" gives year "1990", month "04"
		// and day "07", and getBirth later prints "07/04/1990". The parts are kept as text, so no
		// padding or range check happens.
		String[] s = birth.split("-");
		this.birthDay = s[2];
		this.birthMonth = s[1];
		this.birthYear = s[0];
		this.preferences = new ArrayList<UserPreference>();
		this.specificActivityPreferences = new ArrayList<UserSpecificPreference>();
		this.specificUbicationPreferences = new ArrayList<UserSpecificPreference>();
		// The literal text "null" becomes a null ID; anything else must parse as an int, or
		// parseInt throws NumberFormatException.
		this.cityID = cityID.equals("null") ? null : Integer
				.parseInt(cityID);
		this.regionID = regionID.equals("null") ? null : Integer
				.parseInt(regionID);
		this.countryID = countryID.equals("null") ? null : Integer
				.parseInt(countryID);
		instance = this;
	}

	/**
	 * Leaves every field at its default, including null preference lists.
	 */
	public CurrentUser() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getProfPic() {
		return profPic;
	}

	public void setProfPic(String profPic) {
		this.profPic = profPic;
	}

	public int getId() {
		return id;
	}

	public String getUk() {
		return uk;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getBirth() {
		return this.birthDay + "/" + this.birthMonth + "/" + this.birthYear;
	}

	public String getUrlBirth() {
		return this.birthYear + "-" + this.birthMonth + "-" + this.birthDay;
	}

	/**
	 * Takes the day-first form that getBirth returns, not the year-first form the constructor
	 * takes: "07/04/1990" sets day "07", month "04" and year "1990".
	 */
	public void setBirth(String birth) {
		String[] s = birth.split("/");
		this.birthDay = s[0];
		this.birthMonth = s[1];
		this.birthYear = s[2];
	}

	public String getPassword() {
		return password;
	}

	private void initPreferenceLists() {
		this.preferences = new ArrayList<UserPreference>();
		this.specificActivityPreferences = new ArrayList<UserSpecificPreference>();
		this.specificUbicationPreferences = new ArrayList<UserSpecificPreference>();
	}

	public ArrayList<UserPreference> getPreferences() {
		return preferences;
	}

	public ArrayList<UserSpecificPreference> getSpecificActivityPreferences() {
		return specificActivityPreferences;
	}

	public ArrayList<UserSpecificPreference> getSpecificUbicationPreferences() {
		return specificUbicationPreferences;
	}

	public Integer getCityID() {
		return cityID;
	}

	public Integer getRegionID() {
		return regionID;
	}

	public Integer getCountryID() {
		return countryID;
	}

	public void setCityID(Integer cityID) {
		this.cityID = cityID;
	}

	public void setRegionID(Integer regionID) {
		this.regionID = regionID;
	}

	public void setCountryID(Integer countryID) {
		this.countryID = countryID;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
