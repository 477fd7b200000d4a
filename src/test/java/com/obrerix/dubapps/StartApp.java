/*
 * Before the chosen screen is built, the standard FeedServer and an AppHost are started so its
 * feed and services can run. The window's decor view is then drawn into a bitmap and saved, and
 * its text is printed by walking the view tree.
 */
package com.obrerix.dubapps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import feedserver.FeedServer;

/**
 * The README's start command: runs a screen of the app (the home screen unless -Dscreen names
 * another activity) under Robolectric, draws its window to target/&lt;screen&gt;.png and prints the
 * text it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        FeedServer server = FeedServer.standard().start();
        AppHost host = new AppHost();
        // -Dscreen takes a fully qualified class name; an unknown one makes Class.forName throw,
        // and the cast below is unchecked, so a class that is not an activity fails only later.
        String name = System.getProperty("screen", HomeActivity.class.getName());
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Services the screen started in setup run before drawing, so their results can show.
        host.runStartedServices();
        View window = activity.getWindow().getDecorView();
        // The qualifiers give a 360 by 640 dp screen at xxhdpi's factor of 3, so 1080 by 1920
        // pixels; a view with zero size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // target is relative to the working directory, and FileOutputStream throws if that folder
        // is missing.
        File png = new File("target", screen.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + name + " (title: " + activity.getTitle() + "), drawn to " + png);
        print(window);
        server.stop();
    }

    private static void print(View view) {
        // Hidden or gone views are skipped with all their children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty TextViews, including Buttons with no label, print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
