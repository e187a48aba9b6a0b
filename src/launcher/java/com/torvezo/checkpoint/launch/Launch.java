package com.torvezo.checkpoint.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.torvezo.checkpoint.utils.Constants;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Plays the host's part, as Robolectric has no entry point outside JUnit: starts the manifest's
 * LAUNCHER activity, lets the clock pass the splash delay and follows each activity the app starts,
 * writing a screenshot of every screen under target/. -Dcheckpoint.server=URL points the app at a
 * server (e.g. the stand-in of stubs/server).
 */
public final class Launch {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Host.class, "launch"));
        result.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void launch() throws Exception {
            String server = System.getProperty("checkpoint.server", "");
            if (!server.isEmpty()) {
                Constants.BASE_URL = server;
            }
            Context ctx = RuntimeEnvironment.getApplication();
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            for (int step = 1; intent != null && step <= 10; step++) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                screenshot(activity, "target/screen-" + step + "-" + cls.getSimpleName() + ".png");
                // The splash routes after 5 s; the other screens wait for the user.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
                intent = nextOwnActivity(activity);
            }
        }

        /** The next activity of this app that the screen started; system requests are skipped. */
        private static Intent nextOwnActivity(Activity activity) {
            Intent next;
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                    return next;
                }
            }
            return null;
        }

        private static void screenshot(Activity activity, String file) throws Exception {
            View decor = activity.getWindow().getDecorView();
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            try (FileOutputStream os = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("screen: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + "), screenshot " + file);
        }
    }
}
