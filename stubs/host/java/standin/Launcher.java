/*
 * Stand-in for the device (the host's part): starts the launcher activity Elips in Robolectric
 * with the stand-ins, lets the engine start and draw, writes a screenshot of the window to
 * target/elips.png and prints the calls that the engine received. Run it with the README's start
 * command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import com.almevel.HKBS.Elips;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        MarketBillingService.register(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Elips elips = Robolectric.buildActivity(Elips.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View window = elips.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        FileOutputStream out = new FileOutputStream("target/elips.png");
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        System.out.println("The engine received " + Engine.calls.size() + " calls:");
        for (String call : Engine.calls)
            System.out.println("  " + call);
        System.out.println("Screenshot: target/elips.png");
    }
}
