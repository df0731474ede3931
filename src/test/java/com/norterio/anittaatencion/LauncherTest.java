/*
 * Starts the app from the package's launch intent and checks the dashboard it opens. The list must
 * hold fifteen entries whose visible rows show the dashboard_titles, and each row click must start
 * the class at the same index of dashboard_classes. The test also prints the list and writes a PNG
 * of the screen under target. startLauncher and findList are shared with ScreenJobsTest, which
 * opens screens through the same dashboard.
 */
package com.norterio.anittaatencion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as a user does, through the manifest's MAIN/LAUNCHER intent. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
public class LauncherTest {

    /** The activity that the launcher intent names, created, started and resumed. */
    static Activity startLauncher() throws Exception {
        // The launch intent comes from the manifest, so the test follows whatever activity the
        // manifest names rather than a fixed class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.norterio.anittaatencion");
        Class<? extends Activity> type =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and makes the activity visible, so the
        // views are measured and laid out before they are read or drawn.
        return Robolectric.buildActivity(type, launch).setup().get();
    }

    @Test
    public void listsTheScreensAndOpensTheOneTapped() throws Exception {
        Activity launcher = startLauncher();
        ListView list = findList(launcher.getWindow().getDecorView());
        String[] titles = launcher.getResources().getStringArray(R.array.dashboard_titles);
        assertEquals(15, list.getAdapter().getCount());
        StringBuilder shown = new StringBuilder();
        // Only rows that exist as child views can be compared; the adapter count covers the
        // others.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
        for (int i = 0; i < 15; i++) {
            shown.append(list.getAdapter().getItem(i)).append('\n');
        }
        // Prints the title and all fifteen items, which serves as the start command's visible
        // output.
        System.out.println(launcher.getTitle() + "\n" + shown);
        // Native graphics mode makes draw produce real pixels. The target directory must exist, or
        // FileOutputStream throws.
        writePng(launcher.getWindow().getDecorView(), new File("target/launcher.png"));

        String[] classes = launcher.getResources().getStringArray(R.array.dashboard_classes);
        for (int i = 0; i < 15; i++) {
            // getView builds a fresh row to pass as the clicked view, and the position and id are
            // both i.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            // getNextStartedActivity removes what it returns, so each round checks only the start
            // caused by its own click.
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
        }
        assertEquals("com.norterio.anittaatencion.Audio533093", classes[0]);
    }

    /**
     * Searches depth first and returns the first ListView met, or null if the tree has none.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static void writePng(View view, File file) throws Exception {
        // The view must already be laid out, because createBitmap throws on a width or height of
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
