/*
 * Single-method callback that hands over a raw Map together with a location name.
 */
package com.cyvivan.apk.activity.write;

import java.util.Map;

interface DataCallback {

    void onDataReady(Map data, String locationName);
}
