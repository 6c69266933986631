/*
 * Starts the management server, stores its address, builds MainActivity under Robolectric and then
 * drives the main looper until the screen's title leaves its bare "StartTM" form or 30 seconds
 * pass. It then prints the whole view tree depth-first. Each level adds two spaces of indent.
 * Nothing is asserted, so a timeout still prints whatever screen is showing.
 */
package ru.zalmetra.starttm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ActivationStore;
import unnamed.ManagementServer;

/**
 * The README's start: runs the management-server stand-in, saves its address as the
 * current_management_server preference, launches MainActivity under Robolectric, lets the startup
 * finish and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        ManagementServer.start();
        // commit() writes synchronously, so the address is already stored when the activity's
        // startup reads the preferences.
        new ActivationStore(RuntimeEnvironment.getApplication()).prefs.edit()
                .putString("current_management_server", ManagementServer.url()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long deadline = System.currentTimeMillis() + 30_000L;
        // A bare "StartTM" title counts as the startup still running; the first other title, such
        // as "StartTM · Main", ends the wait.
        while (title(activity).equals("StartTM") && System.currentTimeMillis() < deadline) {
            // Idling runs the main-looper tasks queued so far; the sleep gives background threads
            // time to post more before the title is read again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20L);
        }
        System.out.println("=== StartTM screen (management server " + ManagementServer.url() + ") ===");
        print(activity.findViewById(android.R.id.content), "");
    }

    private static String title(MainActivity activity) {
        // Assumes the content view's first child is a ViewGroup whose first child is the title
        // TextView; any other layout throws a ClassCastException.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) root.getChildAt(0)).getText().toString();
    }

    private static void print(View view, String indent) {
        // Button and EditText are tested before TextView because both extend it; a field prints
        // its hint rather than its typed text.
        if (view instanceof Button) {
            System.out.println(indent + "[" + ((Button) view).getText() + "]");
        } else if (view instanceof EditText) {
            System.out.println(indent + "<" + ((EditText) view).getHint() + ">");
        } else if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
