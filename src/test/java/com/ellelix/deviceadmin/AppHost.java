/*
 * Starts MainActivity under Robolectric with native graphics and prints the header, the info line,
 * the explanation and each main button with its enabled state. It also names any dialog that is
 * showing. It then draws the decor view into an ARGB_8888 bitmap of the view's size and writes it
 * as a PNG. Native graphics mode is what makes the drawing produce real pixels.
 */
package com.ellelix.deviceadmin;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host: ApplicationMain and MainActivity as the manifest
 * declares them. Prints what the main screen shows and saves a picture of it to target/main-screen.png.
 * Run: mvn -B -ntp test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        // visible() attaches the window so the decor view gets a measured size. Without it, width
        // and height would be 0 and createBitmap would throw.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        System.out.println("Header:    " + text(activity, R.id.tfHeader));
        System.out.println("Info line: " + text(activity, R.id.tvInfomsg));
        System.out.println("Explain:   " + text(activity, R.id.tfExplain));
        for (int id : new int[]{R.id.btnSearch, R.id.btnOperator, R.id.btnAdjust, R.id.btnSettings, R.id.btnSaverest, R.id.btnHelp}) {
            View button = activity.findViewById(id);
            System.out.println("Button:    " + text(activity, id) + (button.isEnabled() ? " (enabled)" : " (disabled)"));
        }
        // getLatestDialog may return a dialog that was already closed, so isShowing is checked
        // before printing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("Dialog:    " + dialog.getClass().getSimpleName());

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:    target/main-screen.png");
    }

    /**
     * The id must name a TextView. Buttons qualify because Button extends TextView.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
