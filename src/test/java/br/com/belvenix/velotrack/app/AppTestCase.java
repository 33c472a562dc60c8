package br.com.belvenix.velotrack.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;


import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.function.BooleanSupplier;

import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.standin.StandInServer;
import br.com.belvenix.velotrack.app.util.SessionCache;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

/**
 * Base of the app's tests: the stand-in server on the port of the velotrack.host setting, reset
 * to its data file before each test, and the app's singletons dropped so each test starts clean.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    public static final String EMAIL = "joao.silva@transportesrapido.com.br";
    public static final String PASSWORD = "velo1234";

    protected static StandInServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            int port = URI.create(System.getProperty("velotrack.host")).getPort();
            server = StandInServer.start(port, new File(System.getProperty("velotrack.data")));
        }
        server.reset();
        clearStatic(WebServiceVelotrack.class, "instance");
        clearStatic(VelotrackSession.class, "instance");
        clearStatic(SessionCache.class, "instance");
        app = RuntimeEnvironment.getApplication();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Logs in through the app's own call, which stores the user in the session. */
    protected Usuario login() throws Exception {
        Usuario usuario = WebServiceVelotrack.getInstance(app).login(EMAIL, PASSWORD);
        if (usuario == null) {
            fail("login refused");
        }
        return usuario;
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
