/*
 * Holds one process-wide, lazily created instance with a file name and a JSON object; getInstance
 * is synchronized so that only one instance is created, while the setters and getters are not.
 */
package com.tallerex.architecture;

import org.json.JSONObject;

public class getFileInstance {
	
	private String FileName;
	private static getFileInstance instance;
	private JSONObject jsonObj;
	
	private getFileInstance() {
	}
	
	public void setData(JSONObject data) {
		this.jsonObj = data;
	}
	
	public JSONObject getData() {
		return jsonObj;
	}
	
	public void setNameFile(String nameFile) {
		this.FileName = nameFile;
	}
	
	public String getNameFile() {
		return this.FileName;
	}
	
	public static synchronized getFileInstance getInstance() {
		if (instance == null) {
			instance = new getFileInstance();
		}
		return instance;
	}
	
}
