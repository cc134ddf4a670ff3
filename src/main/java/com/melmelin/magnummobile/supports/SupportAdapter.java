/*
 * Adapter that renders a list of support request entries, choosing one of three sub-layouts inside
 * a single row layout according to each item's kind: a caption line, a call-to-action block with a
 * button, or a full request card with subject, date, body and status. Row views are recycled
 * through a holder stored in the view's tag. A button tap either starts the packages screen or the
 * add-request screen, or, for an in-progress request, goes through shared AppState: when
 * connected, a session request task is built from the token, request id and device fields;
 * otherwise the user is sent to the scanner screen with a pending flag set.
 */
package com.melmelin.magnummobile.supports;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelin.magnummobile.R;
import com.melmelin.magnummobile.packages.ListPackagesActivity;
import com.melmelin.magnummobile.scanner.ScanInfoActivity;

import java.util.ArrayList;

import network.HttpRequestTask;
import common.AppState;

public class SupportAdapter extends ArrayAdapter<RequestItem> {
    private final Context context;
    private final ArrayList<RequestItem> items;
    private final int layoutResId;
    private final LayoutInflater inflater;

    SupportAdapter(Context context, int layoutResId, ArrayList<RequestItem> items) {
        super(context, layoutResId, items);
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResId;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Caches the row's child views, found once per inflated row, so recycled rows skip repeated
     * lookups; the row layout must contain all eleven ids.
     */
    private static class ViewHolder {

        final Button openButton;
        final TextView themeView;
        final TextView dateView;
        final TextView bodyView;
        final TextView statusView;
        LinearLayout supportLayout;
        LinearLayout newSupportLayout;
        final TextView middleView;
        final TextView topHintView;
        final TextView topView;
        final Button newButton;

        ViewHolder(View view) {
            openButton = view.findViewById(R.id.btnOpen);
            themeView = view.findViewById(R.id.tvTheme);
            dateView = view.findViewById(R.id.tvDate);
            bodyView = view.findViewById(R.id.tvBody);
            statusView = view.findViewById(R.id.tvStatus);
            supportLayout = view.findViewById(R.id.llSup);
            newSupportLayout = view.findViewById(R.id.llSupNew);
            middleView = view.findViewById(R.id.tvMid);
            topHintView = view.findViewById(R.id.tvTopHint);
            topView = view.findViewById(R.id.tvTop);
            newButton = view.findViewById(R.id.btnNew);
        }
    }

    private void openPackages(View v) {
        Intent startIntent = new Intent(context, ListPackagesActivity.class);
        context.startActivity(startIntent);
    }

    private void openAddSupport(View v) {
        Intent startIntent = new Intent(context, ListSupportsAddActivity.class);
        context.startActivity(startIntent);
    }

    /**
     * The request id is written to AppState before the connection check, so it is stored in both
     * branches. When connected, the query carries the token, this item's id, the device UID and
     * the code of the current device protocol, so AppState.deviceStatus and its protocol must be
     * non-null at that point. Otherwise a toast asks the user to connect to the device,
     * sessionPending is set and the scanner info screen is started.
     */
    private void openSupport(RequestItem item, View v) {
        AppState.requestId = item.id;
        if (AppState.connected) {
            new HttpRequestTask(
                    context,
                    "mmGetSession",
                    "?token=" + AppState.token +
                            "&requestID=" + item.id +
                            "&deviceUID=" + AppState.deviceUid +
                            "&deviceType=" + AppState.deviceStatus.protocol.getCode());
        } else {
            Toast.makeText(context, "Для удаленной настройки требуется подключиться к устройтсву", Toast.LENGTH_SHORT).show();
            AppState.sessionPending = true;
            context.startActivity(new Intent(context, ScanInfoActivity.class));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        // A new row is inflated without attaching it to the parent, and its holder is stored as
        // the tag; a recycled row reuses that holder, which assumes every convertView came from
        // this adapter's layout.
        if (view == null) {
            view = this.inflater.inflate(this.layoutResId, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        RequestItem item = items.get(position);

        // Each kind branch sets the visibility of all three sub-layouts, because a recycled row
        // may still show the sub-layout of the item it displayed before.
        if (item.kind == RequestItem.RequestKind.Caption) {
            holder.middleView.setVisibility(View.VISIBLE);
            holder.newSupportLayout.setVisibility(View.GONE);
            holder.supportLayout.setVisibility(View.GONE);

            holder.middleView.setText(item.subject);
        }

        if ( item.kind == RequestItem.RequestKind.New ||
                item.kind == RequestItem.RequestKind.Buy) {
            holder.middleView.setVisibility(View.GONE);
            holder.newSupportLayout.setVisibility(View.VISIBLE);
            holder.supportLayout.setVisibility(View.GONE);

            holder.topView.setText(item.subject);
            holder.topHintView.setText(item.body);
            // For these kinds personName holds the button caption, and the listener is reassigned
            // on every bind so a recycled button never keeps the action of the other kind.
            holder.newButton.setText(item.personName);

            if (item.kind == RequestItem.RequestKind.Buy) {
                holder.newButton.setOnClickListener(v -> openPackages(v));
            } else {
                holder.newButton.setOnClickListener(v -> openAddSupport(v));
            }
        }

        if ( item.kind == RequestItem.RequestKind.Item ) {
            holder.middleView.setVisibility(View.GONE);
            holder.newSupportLayout.setVisibility(View.GONE);
            holder.supportLayout.setVisibility(View.VISIBLE);

            holder.themeView.setText(item.subject);
            holder.dateView.setText(item.dateCreated);
            holder.bodyView.setText(item.body);
            // The state text is matched by substring in a fixed order: a state containing the
            // in-progress phrase gets the first color and a visible open button even if it also
            // contains one of the other phrases.
            if (item.state.contains("В работе")) {
                holder.statusView.setTextColor(Color.parseColor("#00B963"));
                holder.openButton.setVisibility(View.VISIBLE);
            } else {
                holder.openButton.setVisibility(View.GONE);
                if (item.state.contains("Открыта")) {
                    holder.statusView.setTextColor(Color.parseColor("#2A8FAD"));
                } else if (item.state.contains("Закрыта")) {
                    holder.statusView.setTextColor(Color.parseColor("#D81B60"));
                }
            }
            holder.statusView.setText(item.state);

            // The lambda captures this position's item, so a tap opens the request shown in the
            // row at bind time; the listener is set even when the button is hidden.
            holder.openButton.setOnClickListener(v -> openSupport(item, v));
        }

        return view;
    }
}
