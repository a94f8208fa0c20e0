/*
 * Sends a fresh WFServerException to a callback's onFailure, and does nothing for a null callback.
 */
package com.garvirel.android.ke.config;

import com.garvirel.android.ke.Exception.WFServerException;
import com.garvirel.android.ke.api.ApiCallback;

public class ErrorNotifier {
    public static void notifyServerError(ApiCallback callback) {
        if (callback != null) {
            callback.onFailure(new WFServerException());
        }
    }
}
