/*
 * Fragment subclass that adds nothing to the framework Fragment's behaviour.
 */
package com.caltevex.ringadoc.models;

import android.app.Fragment;

public class LoginFragment extends Fragment  {
}
