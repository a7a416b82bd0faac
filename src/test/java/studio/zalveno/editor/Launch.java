/*
 * Hosts a chosen activity under Robolectric and waits for Studio's library when Studio is the one
 * chosen. It then prints every shown text in view-tree order and saves a PNG of the whole window
 * to target/. The NATIVE graphics mode makes drawing produce real pixels. The fixed 400×720 dp
 * qualifier keeps the picture the same size from run to run.
 */
package studio.zalveno.editor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric hosts the app. Run with mvn -q test -Dtest=Launch -Dactivity=Studio (or Desktop);
 * it prints the texts on screen and writes target/<activity>.png of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class Launch {
    @Test public void start() throws Exception {
        String name = System.getProperty("activity", "Desktop");
        // Any value other than "Studio" falls back to Desktop.
        Class<? extends Activity> type = name.equals("Studio") ? Studio.class : Desktop.class;
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Studio opens its library on a thread of its own; wait until it shows home.
        for (int wait = 0; wait < 100 && activity instanceof Studio studio && studio.lib == null; wait++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View window = activity.getWindow().getDecorView();
        print(window);
        // The web page runs no JavaScript here, so Desktop shows the address that it loaded.
        if (activity instanceof Desktop desktop) System.out.println(shadowOf(desktop.web).getLastLoadedUrl());
        // The bitmap matches the decor view's laid-out size. Dialogs are separate windows, so they
        // do not appear in this picture.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality argument has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("target/" + name + ".png");
    }

    static void print(View view) {
        // Only texts that are on screen and not empty are printed. The walk visits parents before
        // children and children in order, so texts come out in layout order.
        if (view instanceof TextView text && view.isShown() && text.getText().length() > 0) System.out.println(text.getText());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
    }
}
