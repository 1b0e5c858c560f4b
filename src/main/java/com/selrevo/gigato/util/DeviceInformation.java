/*
 * Captures a snapshot of device and app state when constructed: Android build constants, the JVM
 * os.version property, the stored user id and install referrer, the app version code and root
 * status. getDeviceInformation serialises the snapshot with the shared Gson instance into one
 * labelled string. The fields have no getters, so that JSON is how they are exposed.
 */
package com.selrevo.gigato.util;

import android.os.Build;

import com.selrevo.gigato.market.GigatoApplication;

public class DeviceInformation {

	String userId;
	String deviceName;
	String buildBrand;
	String buildID;
	String buildDevice;
	String buildProduct;
	String buildVersionRelease;
	String buildVersionIncremental;
	String systemPropertyOsVersion;
	int appVersion;
	boolean rootStatus;
	String installReferrer;
	
	/**
	 * Every value is read once here, so a later change to the stored user id or referrer shows up
	 * only in a newly built instance.
	 */
	public DeviceInformation() {
		userId = GigatoApplication.sv.getUserId();
		deviceName = getDeviceName();
		buildBrand = android.os.Build.BRAND;
		buildID = android.os.Build.ID;
		buildDevice = android.os.Build.DEVICE;
		buildProduct = android.os.Build.PRODUCT;
		buildVersionRelease = android.os.Build.VERSION.RELEASE;
		buildVersionIncremental = android.os.Build.VERSION.INCREMENTAL;
		systemPropertyOsVersion = System.getProperty("os.version");
		appVersion = Utils.getGigatoVersionCode();
		rootStatus = Utils.isDeviceRooted();
		installReferrer = GigatoApplication.sv.getReferrerForInstall();
	}
	
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The match is case-sensitive. Manufacturer "Samsung" with model "Samsung SM-G900" returns
		// just the model. Manufacturer "lge" with model "Nexus 5" returns "Lge Nexus 5".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}
	
	public String getDeviceInformation() {
		// Gson takes the JSON keys from the field names above, so renaming a field changes the
		// output.
		return "Device Information : " + GigatoApplication.gson.toJson(this);
	}
	
	private static String capitalize(String s) {
		// Null or empty input yields ""; only the first character is uppercased and the rest is
		// kept as is.
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

}
