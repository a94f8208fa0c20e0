/*
 * Checked exception that carries a message string and an integer code, both of which can be read
 * and replaced after construction.
 */
package com.garvirel.android.ke.Exception;

public class WFCustomException extends Exception {

	private static final long serialVersionUID = 1L;
	private String error;
	private int errorno;

	public WFCustomException(String error,int errorno){
		this.error  = error;
		this.errorno = errorno;
	}
	
	public String getError() {
		return error;
	}
	public int getErrorno() {
		return errorno;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setErrorno(int errorno) {
		this.errorno = errorno;
	}
}
