package br.com.belvenix.velotrack.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;


import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Arrays;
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
        // Started once per class and stopped in stopServer. The port is read from the
        // velotrack.host property.
        if (server == null) {
            int port = URI.create(System.getProperty("velotrack.host")).getPort();
            server = StandInServer.start(port, new File(System.getProperty("velotrack.data")));
        }
        // Each test starts from the data file, whatever the previous test changed.
        server.reset();
        // These names must match the singletons' static fields, or getDeclaredField throws.
        clearStatic(WebServiceVelotrack.class, "instance");
        clearStatic(VelotrackSession.class, "instance");
        clearStatic(SessionCache.class, "instance");
        app = RuntimeEnvironment.getApplication();
    }

    /** Lets the work that a test started finish, so that none of it reaches the next test. */
    @After
    public void settleAfterTest() {
        settle();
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

    /** Points the app's web service at a host that no name server knows, as with no network. */
    protected void offline() throws Exception {
        // This changes the current instance's field, so it lasts only until the next test clears
        // that singleton.
        Field host = WebServiceVelotrack.class.getDeclaredField("HOST");
        host.setAccessible(true);
        host.set(WebServiceVelotrack.getInstance(app), "http://velotrack.invalid");
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    protected static void waitFor(BooleanSupplier condition) {
        // Fails after 15 s rather than hanging.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs posted work first, so results that background threads posted back are seen by
            // the check.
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

    /**
     * Runs the main looper until it has stayed idle, with no other thread running the app's code,
     * over five checks in a row (about 100 ms).
     */
    protected static void settle() {
        int[] quiet = {0};
        // Any busy check resets the count to 0. For example, a busy third check means five more
        // quiet checks are needed.
        waitFor(() -> (quiet[0] = busy() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet[0] + 1) == 5);
    }

    /** A plain thread (the screens' loaders) is alive, or another thread is in the app's code. */
    private static boolean busy() {
        // The test thread is left out, because its own stack runs in the app's package.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey() != Thread.currentThread()
                && (e.getKey().getName().matches("Thread-\\d+") || Arrays.stream(e.getValue())
                        .anyMatch(f -> f.getClassName().startsWith("br.com.belvenix.velotrack.app."))));
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // With a null receiver, set writes the static field.
        field.set(null, null);
    }
}
