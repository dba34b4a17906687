package com.solbetro.roprocam.util.hisi;

/**
 * One common parameter of a HiSi camera: its type (e.g. "gsensor", "looptime") and current value code.
 */
public class LuHisiDeviceParamModel {
	public String type;
	public String value;
}
