/*
 * Opens the menu screen with the logged-in user in its intent. It checks that the screen draws one
 * grid cell per button from the server data and downloads each cell's icon. Tapping the first cell
 * must start the phone dialer with that button's number.
 */
package br.com.belvenix.velotrack.app.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import br.com.belvenix.velotrack.app.AppTestCase;
import br.com.belvenix.velotrack.app.R;

/** The menu grid of the customer's buttons, as the server lists them. */
public class MenuActivityTest extends AppTestCase {

    @Test
    public void showsTheServerButtonsAndDialsATelButton() throws Exception {
        // The icons come from the stand-in server, so that no other address is reached.
        JSONArray buttons = server.data().getJSONArray("buttons");
        for (int i = 0; i < buttons.length(); i++) {
            // Rewritten before the screen opens, so the icon downloads go to the test server,
            // where they can be counted.
            buttons.getJSONObject(i).put("icon_url", server.host() + "/icone" + i + ".png");
        }
        Intent intent = new Intent(app, MenuActivity.class).putExtra("user", login());
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        RecyclerView grid = menu.findViewById(R.id.menu_recycler);
        // The path is a regular expression. Two cells plus two icon requests mean both icons were
        // fetched.
        waitFor(() -> grid.getChildCount() == 2 && server.requests("GET", "/icone\\d.png").size() == 2);

        grid.getChildAt(0).findViewById(R.id.menuimg_button).performClick();
        Intent dial = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL only opens the dialer with the number filled in. It starts no call.
        assertEquals("tel:+551130001000", dial.getDataString());
    }
}
