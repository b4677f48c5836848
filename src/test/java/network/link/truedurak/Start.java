/*
 * Starts the app the way a launcher would: it opens whatever activity the manifest marks as the
 * launcher activity, instead of naming a class. Native graphics mode lets draw() produce real
 * pixels. The rendered screen goes to a PNG file, and the visible texts are printed depth-first.
 */
package network.link.truedurak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import network.link.Support;

/**
 * The app's start under Robolectric, its Android host: opens the manifest's launcher activity on a
 * phone whose Wi-Fi is this machine's loopback, renders it to target/launcher.png and prints the
 * texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Support.loopbackWifi();
        Context context = RuntimeEnvironment.getApplication();

        // The launch intent names the manifest's launcher activity. That class is loaded by name
        // and cast to Activity so Robolectric can build it with that intent.
        Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup();
        // Running posted work first means the bitmap is sized from the decor view's laid-out width
        // and height.
        shadowOf(Looper.getMainLooper()).idle();
        View root = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. PNG is lossless, so the quality of 100
        // has no effect.
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(root);
        controller.pause().stop().destroy();
    }

    private static void print(View view) {
        // Returning on a view that is not visible skips its whole subtree. The output therefore
        // lists only the texts shown on screen, in child order.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
