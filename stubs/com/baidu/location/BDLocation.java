// Stand-in for the Baidu location SDK's com.baidu.location.BDLocation, replacing the SDK that no registry serves.
package com.baidu.location;

/** A location fix with its address. */
public class BDLocation {
	private final String province, city, district, addrStr;
	private final double latitude, longitude;

	BDLocation(String province, String city, String district, String addrStr, double latitude, double longitude) {
		this.province = province;
		this.city = city;
		this.district = district;
		this.addrStr = addrStr;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
