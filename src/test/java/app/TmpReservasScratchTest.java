package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import com.alralia.gestores.SecretKeyGenerator;
import app.net.HttpUtils;

public class TmpReservasScratchTest extends AppTestBase {
    String k() { return new SecretKeyGenerator(SecretKeyGenerator.Modo.EspecificaCentro, RuntimeEnvironment.getApplication()).generate(1); }
    String book(String hora, String importe, int tipo, String sup) {
        return HttpUtils.get("https://localhost:8443/api/Reservas/PutIntentarReservarPistaContenedorTPV?idInstalacion=1&idPersona=10&idTipoCliente=1&idActividad=31&idZona=2&fechaHoraDeseada=2030-03-05T" + hora + "%3A00%3A00&duracion=60&importe=" + importe + "&tipoDePago=" + tipo + "&suplementos=" + sup + "&articulos=&secretKey=" + k());
    }
    @Test
    public void scratch() throws Exception {
        System.out.println("WRONG " + book("10", "11.00", 2, ""));
        System.out.println("BONOS " + book("10", "3.00", 3, "71"));
        System.out.println("bono402 " + server.find("bonosPersona", "idBonoPersona", 1));
        System.out.println("notes " + server.list("notasDeCargo"));
        System.out.println("CENTRO " + book("11", "12.00", 4, ""));
        System.out.println("PAYPAL " + book("12", "12.00", 1, ""));
        System.out.println("TAKEN " + book("10", "12.00", 2, ""));
        System.out.println("DETAIL " + HttpUtils.get("https://localhost:8443/api/Reservas/GetDetallesNuevaReservaXActividadYPersona?idInstalacion=1&idActividad=31&idPersona=10&idTipoCliente=1&fechaHoraDeseada=2030-03-05T21%3A00%3A00&secretKey=" + k() + "&idZona=1"));
        System.out.println("DATOS " + HttpUtils.get("https://localhost:8443/api/Reservas/GetDatosReservasXPersona?idInstalacion=1&idPersona=10&tipoDeCliente=1&secretKey=" + k()));
        System.out.println("BADKEY " + HttpUtils.get("https://localhost:8443/api/Reservas/GetDatosReservasXPersona?idInstalacion=1&idPersona=10&tipoDeCliente=1&secretKey=x"));
        int id = server.list("reservas").getJSONObject(1).getInt("IDReserva");
        java.util.ArrayList<org.apache.http.NameValuePair> f = new java.util.ArrayList<>();
        f.add(new org.apache.http.message.BasicNameValuePair("idInstalacion", "1"));
        f.add(new org.apache.http.message.BasicNameValuePair("idReserva", "" + id));
        f.add(new org.apache.http.message.BasicNameValuePair("idPersona", "10"));
        f.add(new org.apache.http.message.BasicNameValuePair("secretKey", k()));
        System.out.println("CANCEL " + HttpUtils.post("https://localhost:8443/api/Reservas/PostAnularReserva?idInstalacion=1&idReserva=" + id + "&idPersona=10&secretKey=" + k(), f));
        System.out.println("bono402 " + server.find("bonosPersona", "idBonoPersona", 1));
        System.out.println("notes " + server.list("notasDeCargo"));
    }
}
