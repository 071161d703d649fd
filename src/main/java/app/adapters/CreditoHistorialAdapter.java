/*
 * Shows credit movements in a RecyclerView, one row per Movement, with its date, amount in euros,
 * expiry and movement type. The list is stored by reference, and each bind reads the entry at its
 * position.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_ReebokClub.R;

import app.booking.Movement;

import java.util.List;

public class CreditoHistorialAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Movement> creditos;

    public CreditoHistorialAdapter(Context context, List<Movement> movimientos) {
        this.creditos = movimientos;

    }


    @Override
    public int getItemCount() {
        return creditos.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        Movement credito = creditos.get(position);

        CreditoViewHolder holder = (CreditoViewHolder) viewHolder;

        holder.fecha.setText(credito.dateText);
        // The amount is joined to the euro sign without formatting, so it appears exactly as its
        // own string form.
        holder.importe.setText(credito.amount + "\u20ac");
        // Empty expiry text clears the field, so a recycled row never keeps another movement's
        // expiry. Otherwise the field reads "Caduca en " followed by the text.
        if (credito.expiryDateText.equalsIgnoreCase("")) {
            holder.fechaCaducidad.setText("");
        } else {
            holder.fechaCaducidad.setText("Caduca en " + credito.expiryDateText);
        }
        holder.descripcion.setText(credito.movementType);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.adapter_historial_creditos, parent, false);

        return new CreditoViewHolder(v);
    }

    public class CreditoViewHolder extends RecyclerView.ViewHolder {
        protected TextView fecha, importe, fechaCaducidad, descripcion;

        public CreditoViewHolder(View itemView) {
            super(itemView);
            fecha = (TextView) itemView.findViewById(R.id.fecha);
            importe = (TextView) itemView.findViewById(R.id.importe);
            fechaCaducidad = (TextView) itemView.findViewById(R.id.fechaCaducidad);
            descripcion = (TextView) itemView.findViewById(R.id.descripcion);


        }
    }
}
