/*
 * Lists Voucher objects as foldable cards, each with a cover layout and a detail layout that show
 * the name, expiry and session counts; the detail layout also shows the description.
 * onBindViewHolder fills both layouts from the voucher and applies ApiConfig colours. When the
 * voucher has used sessions, it also builds a dialog listing them, which either card button opens.
 * Whether each card is folded is kept in foldStates by adapter position: the fold listener writes
 * it when an animation ends, and a later bind reads it so a recycled card shows the state its
 * position had.
 */
package app.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import worldline.com.foldablelayout.FoldableLayout;

import com.psapp_ReebokClub.R;

import app.booking.NamedTimestamp;
import app.booking.Voucher;
import app.core.AppSession;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BonoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<Voucher> bonos;
    private final Context context;
    /**
     * Maps an adapter position to TRUE when folded and FALSE when unfolded. It is keyed by
     * position, so it does not follow a voucher whose position changes.
     */
    private final Map<Integer, Boolean> foldStates = new HashMap<Integer, Boolean>();

    private class BonoViewHolder extends RecyclerView.ViewHolder {
        // CELDA
        protected TextView nameView;
        protected TextView expiryView;
        protected TextView sessionsView;
        protected Button viewSessionsButton;

        protected FoldableLayout foldingView;

        protected TextView detailNameView;
        protected TextView detailExpiryView;
        protected TextView detailSessionsView;
        protected TextView detailDescriptionView;
        protected Button detailViewSessionsButton;

        protected ImageView coverImage;
        protected ImageView coverBigImage;

        protected RelativeLayout bonoLayout;
        protected RelativeLayout bonoDetailLayout;

        /**
         * Assigned in onBindViewHolder only when the voucher has used sessions; both card buttons
         * call show on it, which creates and shows a new dialog each time.
         */
        public AlertDialog.Builder sessionsDialog;

        /**
         * Instantiates a new ViewHolder and populates references of children views for easy access
         * @param itemView Root view
         */
        public BonoViewHolder(FoldableLayout itemView) {
            super(itemView);

            foldingView = itemView;

            // Inflates the cover and detail layouts into the card, with the cover height from
            // card_cover_height. This must come before the child lookups below, which search those
            // layouts.
            foldingView.setupViews(R.layout.adapter_bonos_list_item_cover, R.layout.adapter_bonos_list_item_detail, R.dimen.card_cover_height, itemView.getContext());

            bonoLayout = foldingView.findViewById(R.id.rlbono);
            bonoDetailLayout = foldingView.findViewById(R.id.rlbonop);

            this.nameView = foldingView.findViewById(R.id.nombreBonoTV);
            this.expiryView = foldingView.findViewById(R.id.caducaBonoTV);
            this.sessionsView = foldingView.findViewById(R.id.sesionesTV);
            this.viewSessionsButton = foldingView.findViewById(R.id.verSesionesTV);
            this.viewSessionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sessionsDialog.show();
                }
            });

            this.coverImage = foldingView.findViewById(R.id.imageview_cover);
            this.coverBigImage = foldingView.findViewById(R.id.imageview_cover_big);

            this.detailNameView = foldingView.findViewById(R.id.enombreBonoTV);
            this.detailExpiryView = foldingView.findViewById(R.id.ecaducaBonoTV);
            this.detailSessionsView = foldingView.findViewById(R.id.esesionesTV);
            this.detailDescriptionView = foldingView.findViewById(R.id.edescripcionTV);
            this.detailViewSessionsButton = foldingView.findViewById(R.id.everSesionesTV);
            this.detailViewSessionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sessionsDialog.show();
                }
            });
        }
    }

    public BonoAdapter(Context context, List<Voucher> bonos) {
        this.bonos = bonos;
        this.context = context;
    }


    @Override
    public int getItemCount()
    {
        return this.bonos.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        // Cards are created in code rather than inflated; the holder constructor fills them with
        // their inner layouts.
        FoldableLayout card = new FoldableLayout(context);
        return new BonoViewHolder(card);
    }

    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * These formatters use the default locale, so month names follow the device language.
     */
    SimpleDateFormat dayOfWeek = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat month = new SimpleDateFormat("MMMM");
    SimpleDateFormat day = new SimpleDateFormat("dd");
    SimpleDateFormat time = new SimpleDateFormat("HH:mm");

    /**
     * Drops the fraction only for whole numbers: 10.0 gives "10" and 2.5 gives "2.5".
     */
    public String formatSessions(double sessions) {
        long sessionsGentleFormat = (long) sessions;

        if (sessions == sessionsGentleFormat)
            return String.format("%d", sessionsGentleFormat);
        else
            return String.format("%s", sessions);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final BonoViewHolder holder = ((BonoViewHolder) viewHolder);

        final Voucher bono = bonos.get(position);
        if(bono.name != null){
            if(holder.nameView != null){
                holder.nameView.setText(bono.name);
                holder.detailNameView.setText(bono.name);
            }
        }
        if(bono.description != null){
            if(holder.detailDescriptionView != null){
                holder.detailDescriptionView.setText(bono.description);
            }
        }else if(holder.detailDescriptionView != null){
            holder.detailDescriptionView.setText("");
        }

        // Both expiry texts are cleared when there is no expiry date, so a recycled card does not
        // keep old text.
        if(bono.expiryDate != null && holder.expiryView != null){
            String text = "Caduca en " + bono.expiryDate;
            holder.expiryView.setText(text);
            holder.detailExpiryView.setText(text);
        }else{
            holder.expiryView.setText("");
            holder.detailExpiryView.setText("");
        }



        // When remainingSessions is 0 the text is cleared, so a recycled card does not keep the
        // previous voucher's text.
        if(bono.remainingSessions != 0 && holder.sessionsView != null){
            // For example, 10 total and 2.5 remaining read as a voucher of 10 sessions with 2.5
            // left.
            String text = "Este bono es de " + formatSessions(bono.totalSessions) + " sesiones, te quedan " + formatSessions(bono.remainingSessions) + " disponibles";
            holder.sessionsView.setText(text);
            holder.detailSessionsView.setText(text);
        }else if(holder.sessionsView != null){
            holder.sessionsView.setText("");
            holder.detailSessionsView.setText("");
        }

       // Buttons are hidden without used sessions and shown again with them on a recycled card.
       if(bono.usedSessions != null && bono.usedSessions.length > 0){
            holder.viewSessionsButton.setText("Ver sesiones usadas");
            holder.detailViewSessionsButton.setText("Ver sesiones usadas");
            holder.viewSessionsButton.setVisibility(View.VISIBLE);
            holder.detailViewSessionsButton.setVisibility(View.VISIBLE);
           String msg = "";

            for (NamedTimestamp usedSession :
                    bono.usedSessions) {


                // Each used session adds a line break, then the day number, month name, hour and
                // minute, a dash and the session name, then another line break.
                msg +=  "\n"
                        + day.format(usedSession.timestamp) + " "
                        + month.format(usedSession.timestamp) + " "
                        + time.format(usedSession.timestamp)  + " - "
                        + usedSession.name + "\n";
            }

           // A new builder replaces the holder's previous one on every bind with used sessions, so
           // the dialog lists this voucher's sessions.
           holder.sessionsDialog = new AlertDialog.Builder(context);
           holder.sessionsDialog
                   .setMessage(msg)
                   .setTitle(bono.name)
                   .setNegativeButton("CERRAR", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                       }
                   });

           holder.sessionsDialog.create();
        }else{
            holder.viewSessionsButton.setVisibility(View.INVISIBLE);
           holder.detailViewSessionsButton.setVisibility(View.INVISIBLE);
        }


        holder.nameView.setTextColor(AppSession.ApiConfig.getTextColor());
        holder.expiryView.setTextColor(AppSession.ApiConfig.getTextColor());
        holder.sessionsView.setTextColor(AppSession.ApiConfig.getTextColor());
        // The button colours are the reverse of the text: its text takes the background colour and
        // its fill takes the text colour.
        holder.viewSessionsButton.setTextColor(AppSession.ApiConfig.getBackgroundColor());
        holder.viewSessionsButton.setBackgroundColor(AppSession.ApiConfig.getTextColor());


        // Both cover images are hidden on every bind.
        holder.coverImage.setVisibility(View.INVISIBLE);
        holder.coverBigImage.setVisibility(View.INVISIBLE);
        holder.bonoDetailLayout.setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());
        holder.bonoLayout.setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());

        holder.detailNameView.setTextColor(AppSession.ApiConfig.getTextColor());
        holder.detailExpiryView.setTextColor(AppSession.ApiConfig.getTextColor());
        holder.detailSessionsView.setTextColor(AppSession.ApiConfig.getTextColor());
        holder.detailDescriptionView.setTextColor(AppSession.ApiConfig.getTextColor());
        holder.detailViewSessionsButton.setBackgroundColor(AppSession.ApiConfig.getTextColor());
        holder.detailViewSessionsButton.setTextColor(AppSession.ApiConfig.getBackgroundColor());

        // Check folding state
        if (foldStates.containsKey(position)) {

            // A stored TRUE folds the card and FALSE unfolds it, without animation and only when
            // the card's current state differs.
            if (foldStates.get(position) == Boolean.TRUE) {
                if (!holder.foldingView.isFolded()) {
                    holder.foldingView.foldWithoutAnimation();
                }
            } else if (foldStates.get(position) == Boolean.FALSE) {
                if (holder.foldingView.isFolded()) {
                    holder.foldingView.unfoldWithoutAnimation();
                }
            }
        } else {
            // A position with no stored state yet is shown folded.
            holder.foldingView.foldWithoutAnimation();
        }




        // Taps toggle the card with animation; the stored state changes only when the fold
        // listener's end callback fires.
        holder.foldingView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (holder.foldingView.isFolded()) {
                    holder.foldingView.unfoldWithAnimation();
                } else {
                    holder.foldingView.foldWithAnimation();
                }
            }
        });

        // During either animation the card is raised to elevation 5, and it goes back to 0 at the
        // end, on API 21 and above. The end callbacks record the new state under the holder's
        // current adapter position.
        holder.foldingView.setFoldListener(new FoldableLayout.FoldListener() {
            @Override
            public void onUnFoldStart() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    holder.foldingView.setElevation(5);
            }

            @Override
            public void onUnFoldEnd() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    holder.foldingView.setElevation(0);
                foldStates.put(holder.getAdapterPosition(), Boolean.FALSE);
            }

            @Override
            public void onFoldEnd() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    holder.foldingView.setElevation(0);
                foldStates.put(holder.getAdapterPosition(), Boolean.TRUE);
            }

            @Override
            public void onFoldStart() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    holder.foldingView.setElevation(5);
            }
        });
    }


}
