/*
 * Checks the login screen's two failures. An empty password is refused on the device with a toast.
 * A wrong password goes to the server, and the refusal also comes back as a toast. In both cases
 * the screen stays open and starts no other screen.
 */
package br.com.belvenix.velotrack.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import br.com.belvenix.velotrack.app.AppTestCase;
import br.com.belvenix.velotrack.app.R;

/** The launcher screen: a good login opens the map, an empty or refused one stays with a message. */
public class LoginActivityTest extends AppTestCase {

    @Test
    public void emptyOrRefusedLoginShowsAMessageAndStays() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        enter(login, EMAIL, "");
        // Checked with no wait, because the empty password is refused without a request.
        assertEquals("Preencha o e-mail e a senha.", ShadowToast.getTextOfLatestToast());

        enter(login, EMAIL, "errada");
        waitFor(() -> "E-mail ou senha inválidos.".equals(ShadowToast.getTextOfLatestToast()));
        // There is one POST in total, since the empty attempt above sent none.
        assertEquals(1, server.requests("POST", "/mobile/login").size());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    private static void enter(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_entrar).performClick();
    }
}
