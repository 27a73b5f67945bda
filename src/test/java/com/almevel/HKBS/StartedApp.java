/*
 * Used by the tests to start Elips from a reset Engine, run pending main-looper work so the engine
 * finishes starting, and then clear Engine.calls so that each test sees only its own calls.
 */
package com.almevel.HKBS;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.Engine;

/** Starts Elips anew, as the device does, and lets the engine start. */
public class StartedApp {

    public static ActivityController<Elips> start() throws Exception {
        Engine.reset();
        ActivityController<Elips> controller = Robolectric.buildActivity(Elips.class).setup();
        idle();
        Engine.calls.clear();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
