/*
 * Stand-in for AQuery's com.androidquery.callback.LocationAjaxCallback, which the served AQuery jar (0.25.9) lacks.
 * The app only declares a field of this type (UploadApi) and never calls it.
 */
package com.androidquery.callback;

public class LocationAjaxCallback {
}
