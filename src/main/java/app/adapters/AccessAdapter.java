/*
 * Binds a list of TextTriple records to list rows, one row per record, each showing its date, time
 * and message. The list view calls getCount, getItem and getView. getView either inflates a new
 * row and caches its child views in an AccessViewHolder stored as the view's tag, or takes that
 * holder back from a recycled row. Every bind reapplies the background and text colours read from
 * AppSession.ApiConfig, so a change in that configuration shows on rows drawn afterwards.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.psapp_ReebokClub.R;

import app.booking.TextTriple;
import app.core.AppSession;

import java.util.List;

public class AccessAdapter extends BaseAdapter {

    // List of data
    private final List<TextTriple> _data;

    // Inflater used to create list view items
    public LayoutInflater inflater;

    // ViewHolder pattern class to cache view references for fast list scrolling
    static class AccessViewHolder {
        LinearLayout layout;
        TextView date;
        TextView time;
        TextView message;
    }

    // Default Constructor (Context, Data)
    public AccessAdapter(Context context, List<TextTriple> data)
    {
        _data = data;

        // The context must be an Activity; Class.cast throws ClassCastException for any other
        // Context, such as an application context.
        inflater = Activity.class.cast(context).getLayoutInflater();
    }


    @Override
    public int getCount()
    {
        return _data.size();
    }

    @Override
    public Object getItem(int position)
    {
        return _data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are the row positions, so they do not stay with a record if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;
        AccessViewHolder holder;
        // A null convertView means there is no row to reuse; a non-null one carries the holder set
        // as its tag when it was first inflated.
        if(convertView == null)
        {
            vi = inflater.inflate(R.layout.adapter_accesos, parent, false);
            holder = new AccessViewHolder();

            holder.date = vi.findViewById(R.id.fecha);

            holder.time = vi.findViewById(R.id.hora);

            holder.message = vi.findViewById(R.id.mensaje);
            holder.layout = vi.findViewById(R.id.layvh);

            vi.setTag(holder);
        }
        else
        {
            holder = (AccessViewHolder) vi.getTag();
        }
        holder.date = vi.findViewById(R.id.fecha);
        holder.time = vi.findViewById(R.id.hora);
        holder.message = vi.findViewById(R.id.mensaje);
        // The data list is read at bind time, so it must still hold at least position + 1 entries
        // here.
        TextTriple item = _data.get(position);
        holder.layout.setBackgroundColor(AppSession.ApiConfig.getBackgroundColor());
        holder.date.setTextColor(AppSession.ApiConfig.getTextColor());
        holder.time.setTextColor(AppSession.ApiConfig.getTextColor());
        holder.message.setTextColor(AppSession.ApiConfig.getTextColor());
        holder.date.setText(item.date);
        holder.time.setText(item.time);
        holder.message.setText(item.message);
        return vi;
    }
}
