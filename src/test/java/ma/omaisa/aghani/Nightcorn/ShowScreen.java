/*
 * Renders one screen for a person to look at. It launches the screen through Screens, optionally
 * taps a row, then prints the toolbar title, every row title and the player's text fields with the
 * AudioService state, and saves the drawn window as a PNG. Native graphics mode and the fixed
 * qualifiers give real pixels at a phone-sized window.
 */
package ma.omaisa.aghani.Nightcorn;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's run command: starts the screen named by -Dscreen (default Audio552369) by its launcher intent, lets
 * it load, taps the row named by -Dtap when given, prints what it shows and writes target/SCREEN.png.
 * Not a test: surefire runs it only when named with -Dtest=ShowScreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ShowScreen {
    @Test
    public void show() throws Exception {
        String name = System.getProperty("screen", "Audio552369");
        Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        Activity activity = Screens.launch(screen, null).get();
        String tap = System.getProperty("tap", "");
        if (tap.length() > 0) {
            ((AudioListAdapter.ItemClickListener) activity).onItemClick(Integer.parseInt(tap));
            Screens.pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        int row = 0;
        for (String title : Screens.rowTitles(activity)) {
            System.out.println("Row " + row++ + ": " + title);
        }
        System.out.println("Player: " + text(activity, R.id.track_title) + " [" + Screens.service.getState() + "] "
                + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));

        View root = activity.getWindow().getDecorView().getRootView();
        // The bitmap is sized from the laid-out decor view; the target directory must already
        // exist for the file to open.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getPath());
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // A missing view prints as empty text instead of failing.
        return view == null ? "" : String.valueOf(view.getText());
    }
}
