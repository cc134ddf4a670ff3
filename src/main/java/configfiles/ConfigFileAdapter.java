/*
 * Binds each ConfigFile to a row showing its date string and request number; rows are recycled
 * with a ViewHolder kept in the view's tag.
 */
package configfiles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melmelin.magnummobile.R;

import java.util.ArrayList;

public class ConfigFileAdapter extends ArrayAdapter<ConfigFile> {
    /**
     * The same list handed to ArrayAdapter, so changes made to it and followed by
     * notifyDataSetChanged appear in the rows.
     */
    private final ArrayList<ConfigFile> items;
    private final int layoutResId;
    private final LayoutInflater inflater;

    public ConfigFileAdapter(Context context, int resource, ArrayList<ConfigFile> items) {
        super(context, resource, items);
        this.items = items;
        this.layoutResId = resource;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        // A new row is inflated only when there is nothing to recycle; a recycled view already
        // carries its holder in its tag, which saves the findViewById lookups.
        if (convertView == null) {
            view = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        ConfigFile item = items.get(position);
        holder.dateView.setText(item.configDateString);
        holder.requestIdView.setText("Заявка № " + item.requestId);
        return view;
    }

    private static class ViewHolder {
        final TextView dateView;
        final TextView requestIdView;

        ViewHolder(View view) {
            dateView = view.findViewById(R.id.tvDate);
            requestIdView = view.findViewById(R.id.tvRequestId);
        }
    }
}
