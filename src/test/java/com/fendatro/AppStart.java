package com.fendatro;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import backend.Backend;

/**
 * The start: runs the app as a phone would against the backend stand-in, from the launcher screen
 * on, starting each screen and service the app asks for and drawing every screen it shows into
 * target/screens/. It ends when the app has asked for nothing new for a few seconds. Not part of
 * the test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start();
        // The device is prepared before the first activity launches.
        Host.prepareDevice();
        Activity activity = Host.launch(SplashActivity.class);
        int count = 0;
        // The loop ends when no new activity is asked for within 5 seconds.
        while (activity != null) {
            Host.idle(500);
            // The files are numbered in the order the screens appeared.
            Host.screenshot(activity, new File("target/screens", (++count) + "-" + activity.getClass().getSimpleName() + ".png"));
            System.out.println("screen " + count + ": " + activity.getClass().getSimpleName());
            // Every service the screen asked for is started before waiting for the next activity.
            while (Host.startNextService() != null) {
                Host.idle(100);
            }
            activity = Host.awaitNextActivity(5000);
        }
        backend.shutdown();
    }
}
