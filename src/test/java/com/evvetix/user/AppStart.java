/*
 * Starts the app from its splash screen and follows each screen it opens with next() until an
 * activity of the wanted class appears. On the way it prints every screen's class name and visible
 * texts, then draws the last screen's window into a PNG. One test starts with no stored session
 * and stops at the sign-in screen. The other stores a session through signIn() and grants location
 * first, so the splash leads to the home drawer.
 */
package com.evvetix.user;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;

/**
 * The start: runs the launcher activity against the replacement server, follows the screens it opens,
 * prints each one's class and visible texts, and saves a PNG of the last screen in target/screens/.
 * The README's start command runs this class.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void withoutSessionReachesSignIn() throws Exception {
        Activity last = follow(start(SplashScreenActivity.class), MainActivity.class);
        save(last, "sign-in");
    }

    @Test
    public void signedInReachesHome() throws Exception {
        signIn();
        // The user allows the location the home screen asks for.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity last = follow(start(SplashScreenActivity.class), MainDrawerActivity.class);
        save(last, "home");
    }

    /**
     * Has no step limit of its own: if the wanted class never appears, next() fails the test after
     * its 10-second wait for a started activity.
     */
    private static Activity follow(Activity screen, Class<? extends Activity> until) {
        print(screen);
        while (!until.isInstance(screen)) {
            screen = next(screen);
            print(screen);
        }
        return screen;
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": "
                + texts(screen.getWindow().getDecorView()));
    }

    private static void save(Activity screen, String name) throws Exception {
        View root = screen.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so each side is at least 1 in case
        // the window was never laid out. The final assertion then checks only that some PNG bytes
        // reached the file.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
        assertTrue(file.length() > 0);
    }
}
