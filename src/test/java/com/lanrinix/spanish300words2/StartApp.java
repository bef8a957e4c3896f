package com.lanrinix.spanish300words2;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would (the launcher activity under PE300Application), prints the rows
 * of the home screen and writes a picture of it to target/home.png. Run it with the README's
 * start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Checks nothing and only prints output.
     */
    @Test
    public void start() throws Exception {
        Main2Activity activity = Robolectric.buildActivity(Main2Activity.class).setup().get();
        System.out.println("Title: " + activity.getTitle());
        ViewGroup rows = activity.findViewById(R.id.mainContainer);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Rows that aren't text, such as the arc, are skipped.
            if (row instanceof TextView) {
                System.out.println("  " + ((TextView) row).getText());
            }
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view must already be laid out: Bitmap.createBitmap throws on a width or height
        // of 0.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(picture));
        // FileOutputStream doesn't create folders, so "target" must already exist.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality value of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the home screen: target/home.png");
    }
}
