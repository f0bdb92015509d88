package com.beltevo.iphone;

import android.app.Application;

/**
 * The app's Application, named in AndroidManifest.xml; the screens hand it to Utils.initImageLoader.
 */
public class MyApplication extends Application {
}
