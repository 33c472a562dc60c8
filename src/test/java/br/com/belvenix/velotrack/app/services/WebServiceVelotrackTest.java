/*
 * Calls the web service's password, session, push-registration, readings and token methods
 * directly against the test server, and checks both their return values and what the server stored
 * or recorded. One login's uid is reused by all the later calls, and the last step goes offline to
 * check the error flag of a command.
 */
package br.com.belvenix.velotrack.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import br.com.belvenix.velotrack.app.AppTestCase;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.util.SessionCache;

/** The server calls that no screen makes, and a command sent with no network. */
public class WebServiceVelotrackTest extends AppTestCase {

    @Test
    public void callsWithoutScreenReachTheServer() throws Exception {
        WebServiceVelotrack ws = WebServiceVelotrack.getInstance(app);
        // A confirmation that differs from the password makes the change fail; the matching pair
        // then succeeds and the new password logs in.
        assertFalse(ws.createNewPasswordWhenFirstLogin("nova5678", "outra", EMAIL, "t1"));
        assertTrue(ws.createNewPasswordWhenFirstLogin("nova5678", "nova5678", EMAIL, "t1"));
        assertNotNull(ws.login(EMAIL, "nova5678"));
        assertTrue(ws.sendRecoverPassword("email=", EMAIL));
        assertFalse(ws.sendRecoverPassword("email=", "ninguem@example.com"));
        // The three arguments are joined into the request path, giving /recover-password/u1/k1,
        // which the server records once.
        ws.recoverPassword(server.host() + "/recover-password/", "u1", "/k1");
        assertEquals(1, server.requests("GET", "/recover-password/u1/k1").size());

        Usuario u = ws.login(EMAIL, "nova5678");
        String uid = u.getDescUidRetorno();
        ws.registraSNS("sns-1", "101", uid, "velotrack");
        // The SNS token is stored on the server under desc_token.
        assertEquals("sns-1", server.data().getJSONArray("sns").getJSONObject(0).getString("desc_token"));

        Veiculo v = new Veiculo(server.data().getJSONArray("vehicles").getJSONObject(0));
        // The newest battery reading becomes the vehicle's.
        server.data().getJSONObject("readings").getJSONObject("5001").getJSONArray("battery")
                .put(0, new JSONObject().put("vehicle_battery", "11.9").put("device_battery", "3.8"));
        // Each of the six reading calls returns true and issues one GET for device 5001 with the
        // trailing 1, which the count below checks.
        assertTrue(ws.smc(uid, 101, 5001, 1, v));
        assertTrue(ws.battery(uid, 101, 5001, 1, v));
        assertTrue(ws.digital(uid, 101, 5001, 1, v));
        assertTrue(ws.analog(uid, 101, 5001, 1, v));
        assertTrue(ws.smpt(uid, 101, 5001, 1, v));
        assertTrue(ws.temperature(uid, 101, 5001, 1, v));
        // A row with no key of the vehicle (temperature) changes nothing.
        assertEquals("11.9", v.getVehicleBattery());
        assertEquals("3.8", v.getDeviceBattery());
        assertEquals(6, server.requests("GET", "/mobile/101/device/5001/\\w+/1").size());
        // After the reading calls, the session cache holds this very instance under the key
        // FLK3A21.
        assertSame(v, SessionCache.getInstance().getVeiculo("FLK3A21"));
        // A uid the server never handed out makes the reading call return false.
        assertFalse(ws.battery("expirado", 101, 5001, 1, v));

        server.data().getJSONArray("tokens").put(new JSONObject().put("token", "tk-1"));
        ws.unregisterToken("tk-1", "101", uid);
        // Unregistering removes the token, leaving the server's tokens list empty.
        assertEquals(0, server.data().getJSONArray("tokens").length());

        // A command that does not reach the server comes back with the error flag.
        offline();
        assertTrue(ws.executarComando(101, uid, 101, 5001, "AT+CRWP=9,71,1,1", 1).getBoolean("erro"));
    }
}
