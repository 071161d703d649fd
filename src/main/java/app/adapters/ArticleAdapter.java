/*
 * Shows a RecyclerView list of SelectableOption items, each with a name, a price and a checkbox,
 * and keeps the user's choices in selectedItems. Checking or unchecking a box, whether by tapping
 * the box or the row, goes through the box's change listener. That listener updates selectedItems
 * and reports the new selection to the SelectionListener. onBindViewHolder sets each box from
 * selectedItems and forces mandatory items on, so a mandatory item joins the selection when its
 * row is bound.
 */
package app.adapters;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_ReebokClub.R;

import app.model.detail.SelectableOption;
import app.core.AppSession;
import app.core.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for listing different articles, for example, supplements on activity booking.
 */
public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<SelectableOption> items;
    /**
     * Kept apart from the item list so choices survive view recycling; getSelectedItems returns
     * this same list instance.
     */
    private final List<SelectableOption> selectedItems;
    private final Context context;
    private SelectionListener selectionListener;

    // View holder
    public class ArticleViewHolder  extends RecyclerView.ViewHolder {
        protected TextView nameView;
        protected TextView priceView;
        protected CheckBox checkBox;

        public ArticleViewHolder(View itemView) {
            super(itemView);

            this.checkBox = itemView.findViewById(R.id.cb);
            this.nameView = itemView.findViewById(R.id.nombre);
            this.priceView = itemView.findViewById(R.id.importe);

            View rl = itemView.findViewById(R.id.bg);
            rl.setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());

            nameView.setTextColor(AppSession.ApiConfig.getTextColor());
            priceView.setTextColor(AppSession.ApiConfig.getTextColor());
            checkBox.setTextColor(AppSession.ApiConfig.getTextColor());

            nameView.setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());
            priceView.setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());
            checkBox.setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());



            // The box face is a state list with one background for the checked state and another
            // for every other state. States are matched in the order added, so the checked entry
            // must come before the wildcard.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_checked},
                    AppUtils.getBackground(116, itemView.getResources(), context));
            states.addState(StateSet.WILD_CARD,
                    AppUtils.getBackground(115, itemView.getResources(), context));
            checkBox.setButtonDrawable(states);


            this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // getAdapterPosition gives the item this holder currently shows, because the
                    // holder is reused for other positions.
                    SelectableOption a = items.get(ArticleViewHolder.this.getAdapterPosition());

                    // The contains check keeps each item in the selection at most once.
                    if (isChecked && !selectedItems.contains(a)) {
                        selectedItems.add(a);
                    } else if (!isChecked) {
                        selectedItems.remove(a);
                    }

                    if (selectionListener != null) {
                        // An empty selection is reported as null, not as an empty list.
                        if (selectedItems.size() > 0) {
                            selectionListener.onSelectionChanged(selectedItems);
                        } else {
                            selectionListener.onSelectionChanged(null);
                        }
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectableOption a = items.get(ArticleViewHolder.this.getAdapterPosition());
                    CheckBox cb = v.findViewById(R.id.cb);
                    // Mandatory items cannot be toggled from the row; a toast is shown instead.
                    // For other items, flipping the box fires the change listener above, which
                    // updates the selection.
                    if (a.mandatory) {
                        Toast.makeText(context, R.string.SuplementoObligatorio,
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (cb.isChecked()) {
                            uncheckItem(a, cb);
                        } else {
                            checkItem(a, cb);
                        }
                    }

                }
            });
        }
    }

    public interface SelectionListener {
        void onSelectionChanged(List<SelectableOption> items);
    }

    /**
     * Default Constructor
     * @param data Arraylist of items, must be SelectableOption
     */
    public ArticleAdapter(Context context, List<SelectableOption> data)
    {
        items       = data;
        this.context = context;
        selectedItems = new ArrayList<>();
    }

    /**
     * Both helpers only set the box state; setChecked fires the change listener when the state
     * actually changes, and that listener edits selectedItems.
     */
    private void checkItem(SelectableOption a, CheckBox cb) {
        cb.setChecked(true);
    }

    private void uncheckItem(SelectableOption a, CheckBox cb) {
        cb.setChecked(false);
    }

    public List<SelectableOption> getSelectedItems() {
        return selectedItems;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    // Called to bind data to ViewHolder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        SelectableOption a = items.get(position);
        ArticleViewHolder selectableViewHolder = (ArticleViewHolder) viewHolder;

        selectableViewHolder.nameView.setText(a.name);
        // Formats with two decimals in the default locale: a price of 3.5 shows as 3.50, or 3,50
        // where the locale uses a decimal comma, followed by the currency sign.
        selectableViewHolder.priceView.setText(
                String.format("%.2f \u20ac", a.price));

        // The box shows whether this item is selected, not the state the recycled view had. A
        // mandatory item is then checked, which runs the change listener and adds it to the
        // selection.
        selectableViewHolder.checkBox.setChecked(selectedItems.contains(a));
        if (a.mandatory) {
            checkItem(a, selectableViewHolder.checkBox);
            // Disabling the box blocks direct taps on it; row taps on mandatory items are already
            // turned into a toast by the click handler.
            selectableViewHolder.checkBox.setEnabled(false);
        } else {
            selectableViewHolder.checkBox.setEnabled(true);
        }
    }

    // Called to inflate view
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        View adapterView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.adapter_articulos_actividades_libres, viewGroup, false);
        return new ArticleViewHolder(adapterView);
    }
}
