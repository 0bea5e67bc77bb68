package com.caltevex.ringadoc.views;

import android.app.Activity;

/**
 * This MainView class is a superclass for the Main activity.
 *
 */
public class MainView extends Activity {
}
