/*
 * Shows each payment as a row with name, payment date and price in roubles, and opens
 * ListHistoryActivity for a row's payment when its button is pressed. Rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package lists;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.melmelin.magnummobile.R;
import com.melmelin.magnummobile.history.ListHistoryActivity;

import java.util.ArrayList;

import common.AppState;

public class PaymentAdapter extends ArrayAdapter<PaymentItem> {
    private final Context context;
    /**
     * Shared with ArrayAdapter, so the rows show this list's current contents.
     */
    private final ArrayList<PaymentItem> items;
    private final int layoutResId;
    private final LayoutInflater inflater;

    public PaymentAdapter(Context context, int resource, ArrayList<PaymentItem> items) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
        this.layoutResId = resource;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The chosen payment id is passed through AppState, which ListHistoryActivity reads.
     */
    private void openHistory(PaymentItem item, View view) {
        AppState.paymentId = item.id;
        Intent intent = new Intent(context, ListHistoryActivity.class);
        // Started from the adapter's context; paymentId is written first so it is in place when
        // the history screen starts.
        context.startActivity(intent);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        // Inflated only when there is no view to recycle; otherwise the holder saved in the tag is
        // reused.
        if (convertView == null) {
            view = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        PaymentItem item = items.get(position);
        holder.nameView.setText(item.name);
        holder.dateView.setText(item.datePaymentStr);
        // priceRur is a whole number of roubles, so 4000 shows as "4000 руб.".
        holder.priceView.setText(item.priceRur + " руб.");
        // The listener is set on every bind, so a recycled row's button opens its current item and
        // not the one it showed before.
        holder.openButton.setOnClickListener(view1 -> openHistory(item, view1));
        return view;
    }

    private static class ViewHolder {
        final TextView nameView;
        final TextView dateView;
        final TextView priceView;
        final Button openButton;

        ViewHolder(View view) {
            nameView = view.findViewById(R.id.tvName);
            dateView = view.findViewById(R.id.tvDate);
            priceView = view.findViewById(R.id.tvPriceRUR);
            openButton = view.findViewById(R.id.btnOpen);
        }
    }
}
