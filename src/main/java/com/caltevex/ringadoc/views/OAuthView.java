package com.caltevex.ringadoc.views;

import android.app.Activity;

/**
 * This OAuthView class is a superclass for the OAuth activity.
 *
 */
public class OAuthView extends Activity {
}
