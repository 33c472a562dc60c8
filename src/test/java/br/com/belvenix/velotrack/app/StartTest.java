/*
 * Runs the app from its launcher entry the way a user would. It resolves the launcher activity
 * through the package manager, fills the login fields and taps the button. It then builds the map
 * screen from the intent that login started and waits for the vehicle markers. Native graphics
 * mode renders real pixels, so each screen is saved as a PNG.
 */
package br.com.belvenix.velotrack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import br.com.belvenix.velotrack.app.activities.PrincipalActivity;

/**
 * The start: opens the launcher screen, logs in with -Demail/-Dpassword (the data file's first
 * user by default) and saves a PNG of each screen reached under target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestCase {

    @Test
    public void startLogsInAndOpensTheMap() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is loaded by name from the launch intent. The test therefore starts
        // whichever activity the manifest declares as the launcher.
        Activity login = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(System.getProperty("email", EMAIL));
        ((EditText) login.findViewById(R.id.login_password)).setText(System.getProperty("password", PASSWORD));
        save(login, "login");
        login.findViewById(R.id.login_entrar).performClick();
        // Login runs in the background. The wait ends when either a new activity is started or the
        // login screen finishes.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || login.isFinishing());

        Intent next = shadowOf(app).getNextStartedActivity();
        // No started activity means the login did not go through.
        assertNotNull("login refused", next);
        assertEquals(PrincipalActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // Robolectric records the started intent but does not launch it, so the test builds the
        // map screen from that intent.
        PrincipalActivity map = Robolectric.buildActivity(PrincipalActivity.class, next).setup().get();
        waitFor(() -> map.mMap != null && !map.mMarkers.isEmpty());
        save(map, "map");
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view has no size until a layout pass. createBitmap would throw for a zero
        // width.
        waitFor(() -> root.getWidth() > 0);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
