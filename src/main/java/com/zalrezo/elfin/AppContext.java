package com.zalrezo.elfin;

import android.app.Application;

/**
 * The app's Application class, named in the manifest.
 */
public class AppContext extends Application {
}
