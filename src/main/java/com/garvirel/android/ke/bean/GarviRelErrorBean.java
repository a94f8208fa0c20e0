/*
 * Carries an error reported by the server as an exception, with code, message, error text and
 * number fields that can be filled from JSON.
 */
package com.garvirel.android.ke.bean;

import com.garvirel.android.ke.util.BeanInstantiator;
import com.garvirel.android.ke.util.JsonParser;

import org.json.JSONObject;

public class GarviRelErrorBean extends Exception{

	private static final long serialVersionUID = 1L;

	public int errcode;
	
	public String errmsg;
	
	public String error;
	
	public int errorno;
	
	/**
	 * Instantiates the class passed in, not necessarily this one, and fills it from the JSON
	 * through JsonParser.fillObject. A null JSON object gives null without creating anything.
	 */
	public static Object createBean(JSONObject json, Class<?> cls){
		if(json == null){
			return null;
		}
		
		Object obj = BeanInstantiator.instantiate(cls);
		
		JsonParser.fillObject(json, obj);
		
		return obj;
	}

	public int getErrcode() {
		return errcode;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public String getError() {
		return error;
	}

	public int getErrorno() {
		return errorno;
	}

	public void setErrcode(int errcode) {
		this.errcode = errcode;
	}

	public void setErrmsg(String errmsg) {
		this.errmsg = errmsg;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setErrorno(int errorno) {
		this.errorno = errorno;
	}

}
