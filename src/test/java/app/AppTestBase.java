package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.alralia.gestores.SecretKeyGenerator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import app.booking.AppConfig;
import app.booking.LoginResponse;
import app.core.AppSession;
import app.net.HttpUtils;
import com.alralia.activity.UnificadaActivity;

import stubserver.BookingServer;

/** Starts the booking-server stand-in for each test and lets the app's AsyncTasks finish. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BookingServer server;

    @Before
    public void startServer() throws Exception {
        server = BookingServer.start();
        // the app's static session outlives one test in this JVM: start each test as a fresh process
        AppSession.ApiConfig = null;
        AppSession.idInstalacion = -1;
        AppSession.defaultInstallationId = -1;
        AppSession.chainCode = -1;
        AppSession.chainMode = false;
        AppSession.Sesion = null;
        AppSession.password = null;
        AppSession.centers = new ArrayList<>();
        AppSession.menuItems = new ArrayList<>();
        AppSession.datosInstalacion = null;
        AppSession.defaultUrls = new AppSession.DefaultUrls();
        AppSession.needsLogin = false;
        AppSession.esPasaporte = false;
        UnificadaActivity.rememberLogin = false;
        UnificadaActivity.reloadPersona = null;
        // FileProvider keeps the paths of the first test's files folder; each test has its own
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    /** Logs in against the server's login endpoint, as the login screen does, and keeps the person. */
    public static void logIn(int centre, String email, String password, String config) throws Exception {
        AppSession.idInstalacion = centre;
        AppSession.chainMode = false;
        AppSession.hideCenterName = false;
        AppSession.centers = new ArrayList<>();
        AppSession.ApiConfig = new AppConfig();
        AppSession.ApiConfig.fromJson(new JSONObject(config));
        AppSession.ApiConfig.setApiUrl("localhost:8443");
        ArrayList<NameValuePair> credentials = new ArrayList<>();
        credentials.add(new BasicNameValuePair("email", email));
        credentials.add(new BasicNameValuePair("password", password));
        String body = HttpUtils.post("https://localhost:8443/api/login/GetPersonaXEmailPassword?idInstalacion=" + centre
                + "&secretKey=" + new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro,
                RuntimeEnvironment.getApplication()).generate(centre), credentials);
        AppSession.Sesion = new LoginResponse(body).person;
        AppSession.password = password;
    }

    /** Runs the main looper and waits for background work until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(20);
        }
    }

    /** The next activity the app asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity an intent names, as the system would. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static String text(Activity a, int id) {
        View v = a.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }
}
