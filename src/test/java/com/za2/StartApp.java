/*
 * Starts the activity the package manager names as the launcher. Services are made bindable and
 * the stub host acts as proxy. It waits until the list has rows and then until SystemPart reports
 * a quiet quarter second, then prints the screen's title and each row's texts.
 */
package com.za2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (not part of the test run): starts the app's launcher screen as its
 * user would, with the stub web host in place of the podcast's, does the system's part until the
 * list settles, and prints the screen's title and each row.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // bindable routes the screen's bind calls to the same service instances that step starts.
        SystemPart system = new SystemPart(app).bindable();
        try (StubWebHost host = SystemPart.webHost()) {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            ViewGroup list = screen.findViewById(R.id.recycler);
            // Rows can appear before all loading ends, so settle keeps stepping afterwards.
            system.until(() -> list.getChildCount() > 0);
            system.settle();
            System.out.println(screen.getTitle());
            for (int i = 0; i < list.getChildCount(); i++) {
                ViewGroup row = (ViewGroup) list.getChildAt(i);
                String line = "";
                for (int j = 0; j < row.getChildCount(); j++) {
                    // The first text in a row is indented by two spaces and later ones are joined
                    // with " | ". Every child of a row is cast to TextView.
                    line += (j > 0 ? " | " : "  ") + ((TextView) row.getChildAt(j)).getText();
                }
                System.out.println(line);
            }
        }
    }
}
