package app.centercode;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.psapp_ReebokClub.R;
import com.alralia.activity.UnificadaActivity;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;

import app.booking.AppConfig;
import app.core.AppSession;

/**
 * Asks for the centre's code, which is its installation id, and hands over to
 * DownloadConfigFragment to fetch that centre's configuration.
 */
public class CenterCodeFragment extends Fragment {

    EditText codigoCentro;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_center_code, container, false);

        codigoCentro = (EditText) view.findViewById(R.id.codigoCentroET);
        Button aceptar = (Button) view.findViewById(R.id.aceptarCodigoBT);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aceptarCodigo();
            }
        });

        // Without a code, the user picks a province and then a centre on the centre screen, which
        // asks the list from the API host of the config the launcher left empty
        Button verCentros = (Button) view.findViewById(R.id.verCentrosCodigoBT);
        verCentros.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSession.ApiConfig.setApiUrl(getString(R.string.url_api));
                Intent centros = new Intent(getActivity(), ProvisportGenericaActivity.class);
                centros.putExtra("action", "cargarCentros");
                startActivity(centros);
            }
        });

        return view;
    }

    void aceptarCodigo() {
        String codigo = codigoCentro.getText().toString().trim();
        if (codigo.isEmpty()) {
            Toast.makeText(getContext(), R.string.codigo_centro_vacio, Toast.LENGTH_SHORT).show();
            return;
        }

        int idInstalacion;
        try {
            idInstalacion = Integer.parseInt(codigo);
        } catch (NumberFormatException e) {
            idInstalacion = -1;
        }
        if (idInstalacion <= 0) {
            Toast.makeText(getContext(), R.string.codigo_centro_no_valido, Toast.LENGTH_SHORT).show();
            return;
        }

        // Another centre than the one configured starts from an empty config, as CentroAdapter does
        if (AppSession.ApiConfig == null || AppSession.ApiConfig.getInstallationId() != idInstalacion) {
            AppSession.setConfig(new AppConfig());
        }
        AppSession.setCentroId(idInstalacion);

        ((UnificadaActivity) getActivity()).replaceFragment(new DownloadConfigFragment(), "descargarconfiguracion");
    }
}
