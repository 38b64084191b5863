/*
 * Holds a user's profile fields for reading; each is set once in the constructor and never
 * changed. The three place getters end in ID but return the String that was passed in, unparsed.
 */
package org.torrolia.pamplona.domain;

/**
 * A user row of UserDB. The place values are kept as stored text; id and picture are not kept.
 */
public class User {
	private String name;
	private String surname;
	private String city;
	private String region;
	private String country;
	private String gender;
	private String birth;

	/**
	 * Arguments run city, region, country; getCityID, getRegionID and getCountryID hand back those
	 * same values.
	 */
	public User(int id, String name, String surname, String picture, String city,
			String region, String country, String gender, String birth) {
		this.name = name;
		this.surname = surname;
		this.city = city;
		this.region = region;
		this.country = country;
		this.gender = gender;
		this.birth = birth;
	}

	public String getName() {
		return name;
	}

	public String getSurname() {
		return surname;
	}

	public String getGender() {
		return gender;
	}

	public String getBirth() {
		return birth;
	}

	public String getCountryID() {
		return country;
	}

	public String getRegionID() {
		return region;
	}

	public String getCityID() {
		return city;
	}
}
