/*
 * Shows purchasable vouchers in a RecyclerView, one row per VoucherAmount, and passes a tapped
 * voucher to an optional OnBonoClickListener. onCreateViewHolder inflates each row and paints its
 * container with the session's primary color. onBindViewHolder then fills in the name,
 * description, expiry, session count and price of the voucher at that position. The adapter keeps
 * the caller's list by reference, so changes to that list appear only after the RecyclerView is
 * notified.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_ReebokClub.R;

import app.booking.VoucherAmount;
import app.core.AppSession;

import java.util.List;

public class BonoPurchaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list, kept by reference. Both binding and the click handler index into it.
     */
    private final List<VoucherAmount> bonos;
    /**
     * Null until setListener is called, and taps are ignored while it is null.
     */
    private OnBonoClickListener listener;

    public BonoPurchaseAdapter(Context context, List<VoucherAmount> bonos) {
        this.bonos = bonos;
    }

    public void setListener(OnBonoClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return bonos.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        BonoViewHolder holder = (BonoViewHolder) viewHolder;
        VoucherAmount bono = bonos.get(position);
        if (bono.name != null) {
            if (holder.nombreBono != null)
                holder.nombreBono.setText(bono.name);
        }
        // The description is reset on every bind, to empty text when null, so a recycled row never
        // shows text from another voucher.
        if (bono.description!= null) {

            holder.descripcion.setText(bono.description);
        } else {
            holder.descripcion.setText("");
        }
        // When expiryDays is 0 the line is hidden with GONE and takes no space. For example, 30
        // gives "Este bono caduca tras 30 dias".
        if (bono.expiryDays != 0) {
            String caducaInfo = "Este bono caduca tras " + bono.expiryDays + " dias";
            holder.caducaBono.setText(caducaInfo);
            holder.caducaBono.setVisibility(View.VISIBLE);
        } else {
            holder.caducaBono.setVisibility(View.GONE);
        }
        // The count goes through formatNumber, so a whole value prints without decimals. A count
        // of 0 clears the text.
        if (bono.totalSessions != 0) {
            if (holder.sesiones != null) {
                String sesionesInfo = "Este bono es de " + formatNumber(bono.totalSessions) + " sesiones";
                holder.sesiones.setText(sesionesInfo);
            }
        } else if (holder.sesiones != null) {
            holder.sesiones.setText("");
        }

        // An amount of 25.0 becomes "25 €", while 25.5 stays "25.5 €".
        if (holder.precio != null) {
            String precioInfo = formatNumber(bono.amount) + " \u20ac";
            holder.precio.setText(precioInfo);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.adapter_bonos_compra, parent, false);
        RelativeLayout compraBono = v.findViewById(R.id.rl_compra_bono);
        compraBono.setBackgroundColor(AppSession.ApiConfig.getPrimaryColor());
        return new BonoViewHolder(v);
    }

    /**
     * Whole values print without a decimal part and other values use Double's default text. For
     * example, 12.0 casts to 12, compares equal and yields "12". 12.5 also casts to 12, but
     * differs and yields "12.5".
     */
    public String formatNumber(double value) {
        long longValue = (long) value;
        if (value == longValue)
            return String.format("%d", longValue);
        else
            return String.format("%s", value);
    }

    public interface OnBonoClickListener {
        void onBonoClick(VoucherAmount bono);
    }

    private class BonoViewHolder extends RecyclerView.ViewHolder {
        protected TextView nombreBono, caducaBono, descripcion, sesiones, precio;

        public BonoViewHolder(View itemView) {
            super(itemView);

            nombreBono = itemView.findViewById(R.id.nombreBonoTV);
            caducaBono = itemView.findViewById(R.id.caducaBonoTV);
            sesiones = itemView.findViewById(R.id.sesionesTV);
            descripcion = itemView.findViewById(R.id.descripcionTV);
            precio = itemView.findViewById(R.id.precioTV);
            ImageView imageView = itemView.findViewById(R.id.imageview_cover_c);
            RelativeLayout compraBono = itemView.findViewById(R.id.rl_compra_bono);

            // One listener is created per holder. getAdapterPosition resolves the row when the
            // click happens, so the voucher reported matches the row's current binding, not its
            // position when the holder was created.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onBonoClick(bonos.get(getAdapterPosition()));
                    }
                }
            });
        }
    }
}
