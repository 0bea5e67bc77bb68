/*
 * Starts the API replacement through TestApi.start and asks the package manager for the launcher
 * activity of this package. It builds that activity with the launcher intent, then prints the text
 * of every visible TextView under the window's decor view. The server must be started first,
 * because start publishes its address and the device id that the app reads when the activity sets
 * up.
 */
package com.caltevex.ringadoc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltevex.ringadoc.models.Base;

import apistub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test (surefire leaves it out unless asked for by name): starts the API
 * replacement with its seeded data, points the app at it, launches the manifest's launcher
 * activity in Robolectric and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        ApiServer api = TestApi.start();
        System.out.println("API replacement at " + System.getProperty(Base.API_URL_SETTING));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity that answers MAIN/LAUNCHER in this package; get(0) throws if
        // the manifest declares none.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // asSubclass makes a non-Activity class fail here with a ClassCastException rather than
        // later in buildActivity.
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        System.out.println("Screen of " + type.getSimpleName() + ":");
        print(activity.getWindow().getDecorView(), "  ");
        // Reached only when nothing above throws; a failure leaves the server running until the
        // JVM exits.
        api.stop();
    }

    /**
     * Walks the view tree depth first in child order and stops at any view that is not VISIBLE, so
     * a hidden group hides its whole subtree. Every line uses the same indent, so nesting is not
     * shown.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped. A ViewGroup that is also a TextView would be printed and
        // then walked.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
