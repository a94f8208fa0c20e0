/*
 * Empty success and failure hooks; subclasses override only the overloads they need.
 */
package com.garvirel.android.ke.api;

public abstract class ApiCallback {
    public ApiCallback(){

    }
    public void onSuccess(){

    }

    public void onSuccess(Object obj){

    }
    public void onSuccess(Object obj, boolean isCache){

    }
    public void onFailure(Throwable error){
    }
}
