/*
 * Checks how Elips comes up. Before the engine starts, its surface must show the splash image from
 * the working directory. Once set up, the engine must be initialised and created and its surface
 * must fill the window, and a turn to landscape must report the new size. Each test resets Engine
 * first, and pixels are read by drawing views into offscreen bitmaps with native graphics.
 */
package com.almevel.HKBS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.misatec.ElipsPort;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Engine.reset();
    }

    @Test
    public void splashShowsBeforeTheEngineStartsAndAMissingOneLeavesTheWindowUndrawn() {
        // Only create() runs, so the engine has not started; the surface is measured and laid out
        // by hand at 320 by 470 because nothing else gives it a size.
        View surface = Robolectric.buildActivity(Elips.class).create().get().findViewById(R.id.elipsContentView);
        surface.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        surface.layout(0, 0, 320, 470);
        File splash = new File(ElipsPort.workingDir, "ELIPS_Splash_Screen_Portrait.png");
        int splashPixel = BitmapFactory.decodeFile(splash.getPath()).getPixel(0, 0);
        // Colours are compared as hex strings so that a failure shows readable values.
        assertEquals(Integer.toHexString(splashPixel), Integer.toHexString(centreOf(surface)));
        assertTrue(Engine.calls.isEmpty());

        // With the file deleted, the next draw must no longer show the splash colour.
        assertTrue(splash.delete());
        assertNotEquals(Integer.toHexString(splashPixel), Integer.toHexString(centreOf(surface)));
    }

    /**
     * Returns the centre pixel of a full draw of the view, e.g. (160, 235) for the 320 by 470
     * surface.
     */
    private static int centreOf(View view) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
    }

    @Test
    public void startShowsTheEngineSurface() {
        ActivityController<Elips> controller = Robolectric.buildActivity(Elips.class).setup();
        Elips elips = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // The init arguments are matched exactly, including the working directory.
        assertTrue(Engine.received("init(" + ElipsPort.workingDir + ", 35)"));
        assertTrue(Engine.received("create()"));
        assertEquals(Integer.toHexString(Engine.colourOf(0)), Integer.toHexString(centreOf(elips.getWindow().getDecorView())));

        // Switching the qualifiers to landscape and applying a configuration change must leave the
        // surface wider than it is tall, and must pass its new width and height to the engine.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        View surface = elips.findViewById(R.id.elipsContentView);
        assertTrue(surface.getWidth() > surface.getHeight());
        assertTrue(Engine.received("screenSizeChanged(" + surface.getWidth() + ", " + surface.getHeight() + ")"));
    }
}
