/*
 * Fills a list of package rows, each a PackageItem shown as a caption, a hint, one of the user's
 * own packages or a new package offer. One inflated layout holds three sections: caption text, a
 * self block and a package block. getView shows only the section the row type needs and hides the
 * other two. Views are recycled through a PackageViewHolder kept in the view tag. Every row's open
 * button writes the item id into AppState.serviceId and then starts OfferActivity.
 */
package com.melmelin.magnummobile.packages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmelin.magnummobile.R;

import java.util.ArrayList;

import common.AppState;

public class PackageAdapter extends ArrayAdapter<PackageItem> {
    private final Context context;
    /**
     * Same list handed to the ArrayAdapter superclass; getView reads rows from it by position.
     */
    private final ArrayList<PackageItem> items;
    private final int layoutResId;
    private final LayoutInflater inflater;

    /**
     * resource is the single row layout inflated for every new row, whatever its type.
     */
    PackageAdapter(Context context, int resource, ArrayList<PackageItem> items) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
        this.layoutResId = resource;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The id reaches the next screen through the shared AppState.serviceId, not through intent
     * extras, so it is written before the activity starts.
     */
    private void openOffer(PackageItem item, View view){
        AppState.serviceId = item.id;
        Intent intent = new Intent(context, OfferActivity.class);
        context.startActivity(intent);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        PackageViewHolder holder;
        // A new row inflates the layout and caches its children in a holder, while a recycled row
        // takes the holder from its tag. Every branch below must therefore reset each visibility
        // and text it relies on.
        if (convertView == null) {
            view = inflater.inflate(layoutResId, parent, false);
            holder = new PackageViewHolder(view);
            view.setTag(holder);
        }else {
            view = convertView;
            holder = (PackageViewHolder) convertView.getTag();
        }
        PackageItem item = items.get(position);
        if (item.rowType == PackageItem.RowType.Caption)
        {
            holder.captionView.setVisibility(View.VISIBLE);
            holder.selfLayout.setVisibility(View.GONE);
            holder.packageLayout.setVisibility(View.GONE);

            // Caption rows put back the colors captured when the holder was built, because a
            // recycled view may last have been a Hint row with the fixed dark gray.
            holder.captionView.setText(item.name);
            holder.captionView.setTextColor(holder.captionColors);
        }
        if (item.rowType == PackageItem.RowType.Hint)
        {
            holder.captionView.setVisibility(View.VISIBLE);
            holder.selfLayout.setVisibility(View.GONE);
            holder.packageLayout.setVisibility(View.GONE);
            holder.captionView.setText(item.name);
            holder.captionView.setTextColor(Color.parseColor("#373737"));
        }
        // Self rows show dayQuan when it is positive, otherwise quan. If both are zero or less,
        // the count view is cleared.
        if (item.rowType == PackageItem.RowType.Self)
        {
            holder.captionView.setVisibility(View.GONE);
            holder.selfLayout.setVisibility(View.VISIBLE);
            holder.packageLayout.setVisibility(View.GONE);

            holder.selfDateView.setText(item.expiredDate);
            holder.selfNameView.setText(item.name);
            holder.selfInfoView.setText(item.info);
            if(item.dayQuan > 0)
            {
                holder.selfCountView.setText(String.valueOf(item.dayQuan));
            }
            else if(item.quan > 0)
                holder.selfCountView.setText(String.valueOf(item.quan));
            else
                holder.selfCountView.setText("");


        }
        if (item.rowType == PackageItem.RowType.New)
        {
            holder.captionView.setVisibility(View.GONE);
            holder.selfLayout.setVisibility(View.GONE);
            holder.packageLayout.setVisibility(View.VISIBLE);

            // dayQuan takes precedence over quan. The unit word depends on the last digits: 1 and
            // 21 give "день", 2 to 4 and 22 to 24 give "дня", and 5 to 20 give "дней", so 3 shows
            // "+3 дня".
            if(item.dayQuan > 0)
            {
                holder.countView.setText("+" + item.dayQuan);
                if(item.dayQuan % 10 == 1 && item.dayQuan % 100 != 11)
                    holder.countTextView.setText("день");
                else if(item.dayQuan % 10 >= 2 && item.dayQuan % 10 <= 4 && (item.dayQuan % 100 < 12 || item.dayQuan % 100 > 14))
                    holder.countTextView.setText("дня");
                else
                    holder.countTextView.setText("дней");
            }
            else if(item.quan > 0)
            {
                holder.countView.setText("+" + item.quan);
                // Same ending rules as the day words, applied to settings. 1 gives настройка, 22
                // gives настройки, and 12 gives настроек because 12 % 100 falls in 12 to 14.
                if(item.quan % 10 == 1 && item.quan % 100 != 11)
                    holder.countTextView.setText("настройка");
                else if(item.quan % 10 >= 2 && item.quan % 10 <= 4 && (item.quan % 100 < 12 || item.quan % 100 > 14))
                    holder.countTextView.setText("настройки");
                else
                    holder.countTextView.setText("настроек");
            }
            // Building text by concatenation inside setText is what the SetTextI18n lint flags,
            // and getView suppresses that lint.
            holder.priceView.setText(item.price + " руб.");
            holder.nameView.setText(item.name);
            holder.infoView.setText(item.info);
        }


        // Set on every row, Caption and Hint included. It is replaced on each bind, so a recycled
        // button opens the item now at this position.
        holder.openButton.setOnClickListener(view1 -> openOffer(item, view1));
        return view;
    }

    /**
     * Holds the row's child views, found once per inflated layout, so binding a recycled row skips
     * findViewById.
     */
    private static class PackageViewHolder {
        final Button openButton;

        final TextView countView;
        final TextView countTextView;
        final TextView nameView;
        final TextView priceView;
        final TextView infoView;
        final TextView captionView;
        final ColorStateList captionColors;

        final TextView selfCountView;
        final TextView selfNameView;
        final TextView selfInfoView;
        final TextView selfDateView;

        final LinearLayout selfLayout;
        final LinearLayout packageLayout;


        PackageViewHolder(View view){
            openButton = view.findViewById(R.id.btnOpen);

            countView = view.findViewById(R.id.tvCount);
            countTextView = view.findViewById(R.id.tvCountText);
            nameView = view.findViewById(R.id.tvName);
            priceView = view.findViewById(R.id.tvPriceRUR);
            infoView = view.findViewById(R.id.tvInfo);
            captionView = view.findViewById(R.id.tvCaption);
            // Read before any row changes the color, so Caption rows can restore the layout's own
            // color list.
            captionColors = captionView.getTextColors();
            selfLayout = view.findViewById(R.id.llSelf);
            packageLayout = view.findViewById(R.id.llPackeg);

            selfDateView = view.findViewById(R.id.tvSelfDate);
            selfInfoView = view.findViewById(R.id.tvSelfInfo);
            selfNameView = view.findViewById(R.id.tvSelfName);
            selfCountView = view.findViewById(R.id.tvSelfCount);
        }
    }
}
