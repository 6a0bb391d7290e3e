/*
 * Data holder for a school with its name, place and coordinates. setLocation copies a place
 * located by MapService into it, turning latitude and longitude into strings.
 */
package com.dramenia.pigeon.models;

import com.dramenia.pigeon.services.MapService;

public class School extends Model {

	private Integer id;
	private String name;
	private String address;
	private String province;
	private String city;
	private String latitude;
	private String longitude;
	/**
	 * distance has a getter only and is held as text, like the coordinates.
	 */
	private String distance;

	public School() {
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getDistance() {
		return distance;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	/**
	 * Copies province, city, address and coordinates of a located place into this school.
	 */
	public void setLocation(MapService.Location location) {
		// A null location throws NullPointerException here, before any field has changed.
		this.province = location.getProvince();
		this.city = location.getCity();
		this.address = location.getAddress();
		// String.valueOf stores the coordinates as text, so callers of getLatitude and
		// getLongitude must parse them to get numbers back.
		this.latitude = String.valueOf(location.getLatitude());
		this.longitude = String.valueOf(location.getLongitude());
	}
}
