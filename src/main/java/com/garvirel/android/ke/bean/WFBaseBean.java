/*
 * Root of the serializable model beans, with a shared factory that builds any bean class from a
 * JSON object.
 */
package com.garvirel.android.ke.bean;

import com.garvirel.android.ke.util.BeanInstantiator;
import com.garvirel.android.ke.util.JsonParser;

import java.io.Serializable;

import org.json.JSONObject;

public class WFBaseBean implements Serializable {

	/**
	 * 进行json 对象转换model对象
	 * @param json
	 * @param cls
	 * @return
	 */
	public static Object createBean(JSONObject json, Class<?> cls){
		// A null JSON object gives null, and the class is never instantiated.
		if(json == null){
			return null;
		}
		
		Object obj = BeanInstantiator.instantiate(cls);
		
		JsonParser.fillObject(json, obj);
		
		return obj;
	}
	
	private static final long serialVersionUID = 1L;
	

}
