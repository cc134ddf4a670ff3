/*
 * Binds each RequestItem to a row showing subject, creation date, body and state, with no click
 * handling; rows are recycled through a ViewHolder kept in the view's tag.
 */
package lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melmelin.magnummobile.R;

import java.util.ArrayList;

public class RequestAdapter extends ArrayAdapter<RequestItem> {
    /**
     * The list given to ArrayAdapter, read directly by position in getView.
     */
    private final ArrayList<RequestItem> items;
    private final int layoutResId;
    private final LayoutInflater inflater;

    public RequestAdapter(Context context, int resource, ArrayList<RequestItem> items) {
        super(context, resource, items);
        this.items = items;
        this.layoutResId = resource;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        // A fresh row is inflated only when nothing is recycled; a recycled row brings its holder,
        // and all four fields are rewritten so no earlier item's text remains.
        if (convertView == null) {
            view = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        RequestItem item = items.get(position);
        // The subject goes to the view named tvTheme.
        holder.themeView.setText(item.subject);
        holder.dateView.setText(item.dateCreatedStr);
        holder.bodyView.setText(item.body);
        holder.statusView.setText(item.state);
        return view;
    }

    private static class ViewHolder {
        final TextView themeView;
        final TextView dateView;
        final TextView bodyView;
        final TextView statusView;

        ViewHolder(View view) {
            themeView = view.findViewById(R.id.tvTheme);
            dateView = view.findViewById(R.id.tvDate);
            bodyView = view.findViewById(R.id.tvBody);
            statusView = view.findViewById(R.id.tvStatus);
        }
    }
}
