/*
 * Holds the application context in a static field, which the activity sets when it is created.
 */
package com.rennezo.actionrcu;

import android.content.Context;

public class AppContextHolder {
    static Context appContext = null;
}
