/*
 * Creates a SystemPart, then launches the activity named by the app's launch intent through
 * Robolectric's full setup and prints the title and each row title that is laid out. Each settle
 * call runs queued main-thread tasks and delivers started-service intents. That way the rows exist
 * before they are read, and the tap's service work is done before idleFor moves the main clock two
 * seconds.
 */
package com.galvolix.kumpulanlaguminang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts the app as a launcher would, under Robolectric, and prints what the screen shows, then
 * taps the first row and prints the player's line two seconds into the track. Run it
 * with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Must come before the activity: its constructor resets the broadcast manager and
        // registers the service bindings that setup may request.
        final SystemPart system = new SystemPart();
        final Intent launch = system.app.getPackageManager().getLaunchIntentForPackage(system.app.getPackageName());
        final Class<? extends Activity> screen =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launch).setup();
        system.settle();
        final Activity activity = controller.get();
        final RecyclerView list = activity.findViewById(R.id.recycler);
        System.out.println("Title: " + activity.getTitle());
        // getChildCount counts only attached row views, which can be fewer than the playlist's
        // tracks.
        for (int row = 0; row < list.getChildCount(); row++) {
            System.out.println("Row " + (row + 1) + ": " + ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText());
        }
        list.getChildAt(0).performClick();
        system.settle();
        // Advances the main looper's clock, running tasks posted with delays of up to two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("Tapped row 1, two seconds later:");
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
    }
}
