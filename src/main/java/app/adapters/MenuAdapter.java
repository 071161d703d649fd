/*
 * Fills the main menu grid and turns a tap into navigation. getView gives each recycled row an
 * icon and a label, and the label comes from the translations loaded at construction when one
 * exists for the entry's idEtiqueta. A tap calls launchMenuItem, then disables every child of the
 * grid. launchMenuItem maps the irDirecto key to an app screen, an external web page or an
 * external app. Any other key opens the in-app web view.
 */
package app.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.psapp_ReebokClub.R;
import com.alralia.activity.AccesosActivity;
import com.alralia.activity.ActividadesColectivasActivity;
import com.alralia.activity.BonosActivity;
import com.alralia.activity.CreditoActivity;
import com.alralia.activity.MiCuentaActivity;
import com.alralia.activity.PagosActivity;
import com.alralia.activity.QRCode;
import com.alralia.activity.ReservasActivity;
import com.alralia.activity.WebViewActivity;

import app.booking.Reservation;
import app.core.AppSession;
import app.core.AppUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Builds the main menu grid from Reservation entries. The irDirecto field holds the menu key, and
 * imagen chooses the icon.
 */
public class MenuAdapter extends BaseAdapter {

    /**
     * Translations keyed by label id, loaded once in the constructor and read on every bind.
     */
    HashMap<String, String> extras = null;
    private final Context context;
    private final List<Reservation> items;
    public LayoutInflater inflater;

    public MenuAdapter(Context context, List<Reservation> items) {
        this.context = context;
        this.items = items;
        // The Context must be an Activity, because the cast throws ClassCastException otherwise.
        inflater = ((Activity) context).getLayoutInflater();
        if (extras == null) extras = AppUtils.getTranslations(0, context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final MenuViewHolder holder;
        if (convertView == null) {
            // White text is set once at inflation, since no bind changes it.
            convertView = inflater.inflate(R.layout.adapter_menu_center, parent, false);
            holder = new MenuViewHolder();
            holder.nombre = (TextView) convertView.findViewById(R.id.nombre);
            holder.imagen = (ImageView) convertView.findViewById(R.id.imagen);
            holder.nombre.setTextColor(Color.WHITE);
            convertView.setTag(holder);
        } else {
            holder = (MenuViewHolder) convertView.getTag();
        }

        final Reservation item = items.get(position);

        holder.imagen.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Tipo 4 or 5 picks the icon by number, taken from the last two characters of imagen,
        // which must be digits. Facility 9900 always uses the name-based icon instead.
        if ((item.tipo == 4 || item.tipo == 5) && AppSession.ApiConfig.getInstallationId() != 9900) {
            // For example, an imagen ending in "07" gives the code 7.
            String codigo = item.imagen.substring(item.imagen.length() - 2);
            holder.imagen.setImageDrawable(AppUtils.getBackground(Integer.parseInt(codigo), context.getResources(), context));

        } else {
            // The bounds are set to 200 by 200 before the drawable is handed to the ImageView.
            Drawable d = AppUtils.getDrawableByName(item.imagen, parent.getResources(), context);
            d.setBounds(0, 0, 200, 200);
            holder.imagen.setImageDrawable(d);
        }

        // Set first so a recycled row always shows this entry's own name before any translation
        // replaces it.
        holder.nombre.setText(item.nombre);

        try {
            if (extras != null) {
                // A translated label, when one exists for the idEtiqueta key, replaces the nombre
                // text. Any failure keeps the untranslated label.
                if (item.idEtiqueta != null && extras.get(item.idEtiqueta) != null) {
                    String txt = extras.get(item.idEtiqueta);
                    // The saved translations are already UTF-8 text (HttpUtils decodes bodies as UTF-8): shown as they are.
                    holder.nombre.setText(txt);
                }
            }
        } catch (Exception e) {
        }

        // The listener is re-attached on each bind so it captures this position's item.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                launchMenuItem(item);
                // After launching, every child of the grid is disabled, so further taps on any
                // entry are ignored while the rows stay disabled.
                for (int x = 0; x < parent.getChildCount(); x++) {
                    parent.getChildAt(x).setEnabled(false);
                }

            }
        });


        return convertView;
    }

    /**
     * Navega a la pantalla correspondiente al elemento del menu
     *
     * @param item Item menu
     */
    public void launchMenuItem(Reservation item) {

        // Stays null for the external-app case, which starts its own activities, so the final
        // check starts nothing more.
        Intent intent = null;

        switch (item.irDirecto) {
            case "accesso":
                intent = new Intent(context, AccesosActivity.class);
                break;
            case "neofit":
                // The external login URL carries the session's external user and external key as
                // path segments.
                String url = "https://neofit.info/inicio/login_externo/" + AppSession.Sesion.getExternalUser() + "/" + AppSession.Sesion.externalKey;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                break;
            case "aplifit":
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.aplifitplay.com/es"));
                break;
            case "clasesColectivas":
                intent = new Intent(context, ActividadesColectivasActivity.class);
                break;
            case "reservas":
                intent = new Intent(context, ReservasActivity.class);
                break;
            case "pagosPendientes":
                intent = new Intent(context, PagosActivity.class);
                break;
            case "miCuenta":
                intent = new Intent(context, MiCuentaActivity.class);
                break;
            case "credito":
                intent = new Intent(context, CreditoActivity.class);
                break;
            case "bonos":
                intent = new Intent(context, BonosActivity.class);
                break;
            case "mywellness":
                // If the external app is installed it is launched by package name. Otherwise a
                // not-installed message appears and the store page opens, first through the market
                // scheme, then through the web store page when nothing handles that scheme.
                PackageManager manager = context.getPackageManager();
                Intent mywelIntent = manager.getLaunchIntentForPackage("com.technogym.viding");
                if (mywelIntent != null)
                    context.startActivity(mywelIntent);
                else {
                    Toast.makeText(context, R.string.appnoisntalada, Toast.LENGTH_SHORT).show();
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.technogym.viding")));
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.technogym.viding")));
                    }
                }

                break;
            case "codigoQR":
                intent = new Intent(context, QRCode.class);
                break;
            // Unknown keys open the web view, passing the item tipo as the redirect type and the
            // key as the target.
            default:
                // Older than Lollipop only triggers a warning; the web view still opens.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    Toast.makeText(context, R.string.mensaje_movil_viejo, Toast.LENGTH_LONG).show();
                }
                intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("tipoRedireccion", item.tipo);
                intent.putExtra("ir", item.irDirecto);
                break;
        }
        // The one startActivity call for every case that built an intent.
        if (intent != null)
            context.startActivity(intent);
    }

    static class MenuViewHolder {

        TextView nombre;
        ImageView imagen;
    }
}
