/*
 * Fills the rows of a class timetable list from ClassSession objects: name, start time, zone,
 * trainer, occupancy, images, booking markers and a row of intensity glyphs. getView inflates or
 * recycles a row through ActivityViewHolder, then sets each view from the session and from shared
 * state in AppSession: the installation id, the Sesion object and ApiConfig. Images are handed to
 * ImageLoader and TrainerImageLoader, which are built once per adapter. Row taps go to the
 * ItemClickListener set through setListener, and only rows bound while AppSession.Sesion was
 * non-null get a tap handler.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.psapp_ReebokClub.R;

import com.alralia.gestores.ImageLoader;
import com.alralia.gestores.TrainerImageLoader;
import app.core.AppSession;
import app.core.AppUtils;
import app.booking.ClassSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ActivityAdapter extends BaseAdapter
{
    private final List<ClassSession> activities;
    private final Context context;
    public LayoutInflater inflater;
    /**
     * Read at tap time, not at bind time, so a listener set after rows are drawn still receives
     * their taps; while it is null, taps do nothing.
     */
    private ItemClickListener listener;

    public interface ItemClickListener {
        void onItemClick(ClassSession session);
    }

    public ImageLoader imageLoader;
    public TrainerImageLoader monitorImageLoader;
    public Typeface iconFont;
    /**
     * Parsed from the package versionName, or 0 when that fails; getView uses it to decide whether
     * the intensity row is drawn.
     */
    public float appVersion;

    public ActivityAdapter(Context context, List<ClassSession> activities) {
        this.context = context;
        this.activities = activities;
        // Throws ClassCastException unless the context is an Activity.
        inflater = Activity.class.cast(context).getLayoutInflater();
        imageLoader = new ImageLoader(context);
        monitorImageLoader = new TrainerImageLoader(context);

        // Loaded once here and reused for the occupancy text and for every intensity glyph;
        // createFromAsset throws if the asset cannot be read.
        iconFont = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fa-solid-900.ttf");

        try {
            // A versionName such as "7.3" parses to 7.3. One that is not a plain number, such as
            // "7.3.1", or a package lookup failure throws, and the catch sets 0.
            appVersion = Float.parseFloat(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);

        } catch (Exception e) {
            appVersion = 0;
        }
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return activities.size();
    }

    @Override
    public Object getItem(int position) {
        return activities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Returns the characters at indexes 11 to 15; for a value laid out as "yyyy-MM-dd HH:mm:ss"
     * that is the "HH:mm" part. A string shorter than 16 characters makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private String extractTime(String date) {
        return date
                .substring(11)
                .substring(0, 5);
    }

    static class ActivityViewHolder
    {
        RelativeLayout root;
        TextView name;
        TextView time;
        TextView room;
        TextView place;
        View bookable;
        TextView occupancy;
        TextView monitor;

        ImageView image;
        ImageView marker;
        ProgressBar progressBar;

        ImageView monitorImage;

        LinearLayout intensityContainer;
    }



    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;
        ActivityViewHolder holder;

        if(convertView == null)
        {
            vi = inflater.inflate(R.layout.adapter_actividades_colectivas, parent, false);
            holder = new ActivityViewHolder();

            holder.root = vi.findViewById(R.id.mainVH);

            holder.progressBar = vi.findViewById(R.id.pb1);
            holder.name = vi.findViewById(R.id.nombre);

            holder.image = vi.findViewById(R.id.imagen);

            holder.marker = vi.findViewById(R.id.marcador);

            holder.time = vi.findViewById(R.id.hora);
            holder.room = vi.findViewById(R.id.sala);
            holder.place = vi.findViewById(R.id.plaza);
            holder.bookable = vi.findViewById(R.id.puedeReservar);
            holder.occupancy = vi.findViewById(R.id.ocupacionTV);
            holder.monitor = vi.findViewById(R.id.monitor);
            holder.monitorImage = vi.findViewById(R.id.monitorImagen);
            holder.intensityContainer = vi.findViewById(R.id.intensidadContenedor);

            vi.setTag(holder);
        }
        else
        {
            holder = (ActivityViewHolder) vi.getTag();
        }


        final ClassSession session = activities.get(position);



        // For these four installation ids the text uses the letraNavigation colour resource and
        // the row background stays as inflated. Every other installation takes its colours from
        // ApiConfig and gets the tinted frame below.
        if(AppSession.idInstalacion == 5212 || AppSession.idInstalacion == 9242 || AppSession.idInstalacion == 9212 || AppSession.idInstalacion == 5242) {
            holder.time.setTextColor(androidx.core.content.res.ResourcesCompat.getColor(context.getResources(), R.color.letraNavigation, null));
            holder.room.setTextColor(androidx.core.content.res.ResourcesCompat.getColor(context.getResources(), R.color.letraNavigation, null));
            holder.name.setTextColor(androidx.core.content.res.ResourcesCompat.getColor(context.getResources(), R.color.letraNavigation, null));
            holder.occupancy.setTextColor(androidx.core.content.res.ResourcesCompat.getColor(context.getResources(), R.color.letraNavigation, null));
            holder.monitor.setTextColor(androidx.core.content.res.ResourcesCompat.getColor(context.getResources(), R.color.letraNavigation, null));
        }else {
            holder.name.setTextColor(AppSession.ApiConfig.getTitleColor());
            holder.time.setTextColor(AppSession.ApiConfig.getTextColor());
            holder.room.setTextColor(AppSession.ApiConfig.getTextColor());
            holder.place.setTextColor(AppSession.ApiConfig.getTextColor());
            holder.occupancy.setTextColor(AppSession.ApiConfig.getTextColor());
            holder.monitor.setTextColor(AppSession.ApiConfig.getTextColor());

            // MULTIPLY takes the product of the session colour and the drawable, so white areas
            // take the session colour and transparent areas stay transparent.
            Drawable d = context.getResources().getDrawable(R.drawable.marco_transparente_aacc);
            d.setColorFilter(session.color, PorterDuff.Mode.MULTIPLY);
            holder.root.setBackground(d);
        }


        holder.name.setText(session.name);
        holder.time.setText(extractTime(session.startTime));
        holder.room.setText(session.zoneName);
        holder.occupancy.setTypeface(iconFont);

        // Without a waiting list the text is bookings over capacity. With one, bookings beyond
        // capacity count as waiting: capacity 20 with 15 bookings gives 15/20 with 0 waiting, and
        // with 23 bookings gives 20/20 with 3 waiting, each followed by an icon glyph from
        // iconFont.
        if(!session.allowsWaitingList) {
            holder.occupancy.setText(session.bookingsMade + "/" + session.capacity);
        } else {
            if(session.bookingsMade <= session.capacity) {
                holder.occupancy.setText(session.bookingsMade + "/" + session.capacity + " (0 \uF017)");
            } else {
                holder.occupancy.setText(session.capacity + "/" + session.capacity + " (" + (session.bookingsMade - session.capacity) + " \uF017)");
            }
        }

        holder.monitor.setText(session.trainerName);

        // A capacity of zero or less hides the occupancy text; any other capacity shows it again
        // on a recycled row.
        if(session.capacity <= 0){
            holder.occupancy.setVisibility(View.INVISIBLE);
        }else{
            holder.occupancy.setVisibility(View.VISIBLE);
        }


        if(session.trainerHasImage) {
            // The trainer image is requested by trainer id, with the current time formatted as
            // yyyy/MM/dd HH:mm:ss passed as the last argument on each bind.
            monitorImageLoader.loadImage(session.trainerId, session.defaultValue, holder.monitorImage, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
        }else{
            holder.monitorImage.setVisibility(View.INVISIBLE);
        }






        // The progress bar, the image's modified date and the TIPO_CLASE type go to the loader
        // together with the image id.
        if(session.hasImage) {
            imageLoader.load(session.imageId, session.defaultValue, holder.image, holder.progressBar, session.imageModifiedDate, ImageLoader.TIPO_CLASE);
        }else{
            holder.image.setVisibility(View.INVISIBLE);
        }


        // A reserved session shows the marker, with one background when the waiting-list position
        // is above zero and another otherwise. The seat name, when non-empty, is shown in the
        // session colour; unreserved rows hide both marker and seat.
        if(session.isReserved){
            if(session.waitingListPosition > 0){
                holder.marker.setImageDrawable(AppUtils.getBackground(129, parent.getResources(), context));
            }else{
                holder.marker.setImageDrawable(AppUtils.getBackground(119, parent.getResources(), context));
            }
            holder.marker.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.marker.setVisibility(View.VISIBLE);

            if(session.reservedSeatName != null && !session.reservedSeatName.equals("") &&  session.reservedSeatName.length() > 0) {
                holder.place.setVisibility(View.VISIBLE);
                holder.place.setText("Plaza: " + session.reservedSeatName);
                holder.place.setTextColor(session.color);
            }else{
                holder.place.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.marker.setVisibility(View.INVISIBLE);
            holder.place.setVisibility(View.INVISIBLE);
        }

        // The bookable indicator is visible only when a Sesion exists, the session has a non-null
        // reservationReason and it is not already reserved; every other combination hides it.
        if( (AppSession.Sesion != null && session.reservationReason == null) ||
             AppSession.Sesion == null || session.isReserved ){

            holder.bookable.setVisibility(View.INVISIBLE);
        }else{
            holder.bookable.setVisibility(View.VISIBLE);
        }





        // A recycled row still holds the glyphs of its previous session, so the container is
        // emptied before new ones are added.
        holder.intensityContainer.removeAllViews();

        // By Java precedence this reads (appVersion >= 7.3 && intensity > 0) || totalIntensity >
        // 0. The loop draws totalIntensity glyphs, so when totalIntensity is zero or less nothing
        // is drawn.
        if (appVersion >= 7.3 && session.intensity > 0 || session.totalIntensity > 0 ) {
            for (int i = session.totalIntensity; i > 0 ; i--) {
                final TextView icon = new TextView(context);
                icon.setTypeface(iconFont);
                String iconcito = "";
                // An icon name outside these six cases leaves the glyph empty, so only a space is
                // drawn.
                switch (session.icon) {
                    case "fas fa-bicycle":
                        iconcito = "\uf206";    //Bícicleta
                        break;
                    case "fas fa-dumbbell":
                        iconcito = "\uf44b";    //Mancuerna
                        break;
                    case "fas fa-fire":
                        iconcito = "\uf06d";    //Fuego
                        break;
                    case "fas fa-skull":
                        iconcito = "\uf54c";    //Calavera
                        break;
                    case "fas fa-skull-crossbones":
                        iconcito = "\uf714";    //Calavera con huesos
                        break;
                    case "fas fa-weight":
                        iconcito = "\uf496";    //Peso
                        break;
                }

                icon.setText(iconcito + " ");

                // Glyphs are added from i = totalIntensity down to 1. Those with i at or below
                // intensity get the full iconColor and the rest get alpha 125: a total of 5 with
                // intensity 3 adds two faded glyphs, then three solid ones.
                if (session.intensity >= i) {
                    icon.setTextColor(session.iconColor);

                } else {
                    icon.setTextColor(androidx.core.graphics.ColorUtils.setAlphaComponent(session.iconColor, 125));
                }




                holder.intensityContainer.addView(icon);
            }
        }




        // session is final so each row's handler captures its own session.
        if(AppSession.Sesion != null) {
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(session);
                    }
                }
            });
        }

        // These config checks run last, so they override any visibility set earlier in this bind.
        if (AppSession.ApiConfig.hideTrainer()) {
            holder.monitor.setVisibility(View.INVISIBLE);
        }

        if (AppSession.ApiConfig.hideOccupancy()) {
            holder.occupancy.setVisibility(View.INVISIBLE);
        }

        return vi;
    }
}
