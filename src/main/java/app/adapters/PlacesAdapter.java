/*
 * Shows places as tiles in a grid, loading each place's image through ImageLoader and passing taps
 * to PlaceListener. onBindViewHolder sizes every tile from the full display width, the theme's
 * action bar height and the column count, then fills in the name, image and blocked marker. A
 * place without a name keeps its cell but is drawn invisible. The holder ignores taps while its
 * row has no adapter position.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_ReebokClub.R;
import com.alralia.gestores.ImageLoader;

import app.data.model.Place;
import app.core.AppSession;

import java.util.List;

public class PlacesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final List<Place> items;
	private final Context context;
	private PlaceListener placeListener;
	public ImageLoader imageLoader;
	/**
	 * Passed with the place id to every ImageLoader.load call.
	 */
	public int idInstalacion;
	private final int columns;

	public interface PlaceListener {
		void onPlaceClick(Place place);
	}

	/**
	 * rows is accepted but not used; sizes come from the system display metrics.
	 */
	public PlacesAdapter(Context context, List<Place> itemsAll, int columns, int rows, int idInstalacion) {
		this.items = itemsAll;
		this.context = context;
		imageLoader = new ImageLoader(context);
		this.columns = columns;
		this.idInstalacion = idInstalacion;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

		Place place = items.get(i);
		PlaceHolder mainHolder = (PlaceHolder) viewHolder;
		int actionBarSize;

		// The action bar height is read from the theme on every bind, and the TypedArray is
		// recycled at once; the height is 0 if the theme lacks the attribute.
		TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
		actionBarSize = (int) ta.getDimension(0, 0);
		ta.recycle();

		RelativeLayout.LayoutParams params;

		// Below six columns, the width leaves room for two action bar heights. With a 1080 px
		// display, a 168 px bar and 4 columns, a tile is (1080 - 336) / 4 = 186 px wide and 1080 /
		// 4 = 270 px high. From six columns up, every tile is 1080 / 6 = 180 px square.
		if (columns < 6) {
			params = new RelativeLayout.LayoutParams((Resources.getSystem().getDisplayMetrics().widthPixels - (actionBarSize * 2)) / columns,
					Resources.getSystem().getDisplayMetrics().widthPixels / columns);
		} else {
			params = new RelativeLayout.LayoutParams(Resources.getSystem().getDisplayMetrics().widthPixels / 6,
					Resources.getSystem().getDisplayMetrics().widthPixels / 6);
		}
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		mainHolder.layout.setLayoutParams(params);
		// INVISIBLE rather than GONE keeps the cell's space, so the other places stay in their
		// grid positions.
		if (place.getName() != null) {
			mainHolder.layout.setVisibility(View.VISIBLE);
			mainHolder.nombre.setText(place.getName());
			imageLoader.load(place.getId(), idInstalacion, mainHolder.imageView, mainHolder.progressBar, Integer.toString(place.getId()), ImageLoader.TIPO_PLAZA);

			// The marker is set both ways because a recycled holder may still show the previous
			// place's state.
			if (place.isBlocked())
				mainHolder.block.setVisibility(View.VISIBLE);
			else mainHolder.block.setVisibility(View.GONE);

		} else mainHolder.layout.setVisibility(View.INVISIBLE);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_plazas, viewGroup, false);
		return new PlaceHolder(itemView);
	}

	public void setPlaceListener(PlaceListener placeListener) {
		this.placeListener = placeListener;
	}

	public class PlaceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		protected ProgressBar progressBar;
		protected ImageView imageView;
		protected TextView nombre;
		protected View block;
		protected RelativeLayout layout;

		public PlaceHolder(View view) {

			super(view);
			progressBar = (ProgressBar) view.findViewById(R.id.pb1);
			imageView = (ImageView) view.findViewById(R.id.imagen);
			nombre = (TextView) view.findViewById(R.id.nombre);
			block = view.findViewById(R.id.block);
			layout = (RelativeLayout) view.findViewById(R.id.rl1);
			nombre.setTextColor(AppSession.ApiConfig.getTextColor());

			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is NO_POSITION while the list is changing; returning early avoids
			// calling items.get with -1.
			if (getAdapterPosition() == RecyclerView.NO_POSITION)
				return;
			Place place = items.get(getAdapterPosition());

			if (placeListener != null)
				placeListener.onPlaceClick(place);
		}
	}

}
