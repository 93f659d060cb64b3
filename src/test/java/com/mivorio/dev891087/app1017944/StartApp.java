/*
 * Finds the activity that the manifest marks MAIN/LAUNCHER for this package and runs it through
 * Robolectric's lifecycle until it is visible. The decor view is then read twice: printTexts walks
 * the view tree depth-first and prints each visible non-empty text, and the whole view is drawn
 * into a PNG. Native graphics mode is what makes the drawn bitmap hold real pixels.
 */
package com.mivorio.dev891087.app1017944;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (not part of the test suite): `mvn -q test -Dtest=StartApp`. Starts the
 * MAIN/LAUNCHER activity of the manifest as Android's launcher would, prints the texts on screen
 * and draws the screen to target/start.png (-Dstart.png=FILE for another file).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Gives null when no activity in the package matches, and then the next line throws a
        // NullPointerException.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        // Naming the class makes the intent explicit, as a launcher sends it; NEW_TASK matches a
        // start from outside any activity.
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the views are laid out
        // and have sizes before they are read.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Started " + launcher.activityInfo.name);
        printTexts(screen);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String file = System.getProperty("start.png", "target/start.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + file);
    }

    private static void printTexts(View view) {
        // A hidden or gone view prunes its whole subtree, so texts under it are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
