/*
 * Picks the launch intent in a fixed order: empty gives the launcher intent, a lowercase scheme
 * such as "magnet:" a VIEW of that URI, a name ending in ".torrent" a VIEW of its absolute file
 * URI, anything else MAIN with extra "menu_key"; a showing latest dialog is printed after the
 * screen and painted centred over it.
 */
package com.priroren.zdownload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start. Robolectric is the app's host here: this launches the application the manifest names and
 * MainActivity with the launcher intent, runs the main looper, prints the texts on the screen and writes
 * target/screen.png. -Dintent=... passes a URL, a .torrent path, a magnet link or a menu key instead.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dintent=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Class<? extends Activity> main = Class.forName("com.priroren.zdownload.MainActivity").asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, intent(System.getProperty("intent", ""))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("== screen of " + activity.getClass().getSimpleName());
        printTexts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        write(screen, dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null);
    }

    private static Intent intent(String arg) {
        if (arg.isEmpty())
            return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (arg.matches("^[a-z]+:.*"))
            return new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
        if (arg.endsWith(".torrent"))
            return new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(arg).getAbsoluteFile()));
        return new Intent(Intent.ACTION_MAIN).putExtra("menu_key", arg);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }

    private static void write(View screen, View dialog) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        File out = new File("target/screen.png");
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== wrote " + out.getAbsolutePath());
    }
}
