package com.solbetro.roprocam.util.hisi;

/**
 * Device attributes of a HiSi camera (getdeviceattr.cgi).
 */
public class LuDeviceAttributeModel {
	public String firmwareVersion;
	public String model;
}
