// Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption, replacing the SDK that no registry serves.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	String coorType;
	/** Milliseconds between fixes; below 1000 a single fix is delivered. */
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** Only "bd09ll" is produced, whatever is asked. */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
