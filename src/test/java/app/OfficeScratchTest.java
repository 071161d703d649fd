package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alralia.activity.WebViewActivity;
import com.psapp_ReebokClub.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import app.booking.AppConfig;
import app.core.AppSession;
import app.data.model.Person;

public class OfficeScratchTest extends AppTestBase {
    @Test
    public void chooser() throws Exception {
        AppSession.ApiConfig = new AppConfig();
        AppSession.ApiConfig.fromJson(server.find("configuraciones", "idInstalacion", 1).getJSONObject("Configuracion"));
        AppSession.idInstalacion = 1;
        AppSession.Sesion = new Person();
        AppSession.Sesion.fromJson(server.find("persons", "IdPersona", 10));
        WebViewActivity a = launch(WebViewActivity.class, new Intent().putExtra("tipoRedireccion", 2).putExtra("ir", "https://localhost:8443/web/alta?idInstalacion=1"));
        WebView w = a.findViewById(R.id.webkit);
        final Uri[][] got = new Uri[1][];
        shadowOf(w).getWebChromeClient().onShowFileChooser(w, v -> got[0] = v, null);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        System.out.println("CHOOSER " + r.intent + " " + r.requestCode);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/doc.pdf")));
        System.out.println("GOT " + java.util.Arrays.toString(got[0]));
        assertEquals("content://x/doc.pdf", got[0][0].toString());
    }
}
