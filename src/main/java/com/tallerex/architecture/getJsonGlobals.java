/*
 * Process-wide holder of one JSON object, created by the first synchronized getInstance call;
 * getData returns null until setData runs.
 */
package com.tallerex.architecture;

import org.json.JSONObject;

public class getJsonGlobals {
	
	private static getJsonGlobals instance;
	private JSONObject jsonObj;
	
	private getJsonGlobals() {
	}
	
	public void setData(JSONObject data) {
		this.jsonObj = data;
	}
	
	public JSONObject getData() {
		return jsonObj;
	}
	
	public static synchronized getJsonGlobals getInstance() {
		if (instance == null) {
			instance = new getJsonGlobals();
		}
		return instance;
	}
	
}
