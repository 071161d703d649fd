/*
 * Lists facilities through a BaseAdapter, one white text row per Facility, and hands the tapped
 * facility to an OnCentroSelectedListener. Rows are recycled through a CentroViewHolder stored in
 * the view's tag. If the tapped facility is not the current installation, the session's AppConfig
 * is replaced with a new one before the listener is called.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.psapp_ReebokClub.R;

import app.booking.AppConfig;
import app.booking.Facility;
import app.core.AppSession;

import java.util.List;

public class CentroAdapter extends BaseAdapter {
    private final List<Facility> centros;
    public LayoutInflater inflater;
    private OnCentroSelectedListener listener;

    public CentroAdapter(Context context, List<Facility> items) {
        this.centros = items;
        // The Context must be an Activity, because the cast throws ClassCastException otherwise.
        inflater = ((Activity) context).getLayoutInflater();
    }

    public void setListener(OnCentroSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return centros.size();
    }

    @Override
    public Object getItem(int position) {
        return centros.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final CentroViewHolder holder;
        // New rows are inflated and tagged with their holder. Recycled rows reuse that tag, so
        // findViewById runs only once per view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_centros, parent, false);
            holder = new CentroViewHolder();
            holder.texto = convertView.findViewById(R.id.textoView);
            convertView.setTag(holder);
        } else {
            holder = (CentroViewHolder) convertView.getTag();
        }

        // The listener is attached on every call, so a recycled view reports its current position,
        // not the position it was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Facility facility = centros.get(position);
                // Selecting a different installation resets the session config to a fresh
                // AppConfig, and selecting the current one keeps it. The listener is notified in
                // both cases.
                if (facility.id != AppSession.ApiConfig.getInstallationId()) {
                    AppSession.setConfig(new AppConfig());
                }
                listener.onCentroSelected(facility);

            }
        });

        Facility facility = centros.get(position);
        holder.texto.setText(facility.name);
        holder.texto.setTextColor(Color.parseColor("#FFFFFF"));

        return convertView;
    }

    static class CentroViewHolder {
        TextView texto;
    }

    public interface OnCentroSelectedListener {

        void onCentroSelected(Facility facility);
    }

}
