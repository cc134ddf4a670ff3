/*
 * Shows a yes/no question over a paused DFU upload and turns the answer into a control broadcast
 * to DfuBaseService through LocalBroadcastManager. Yes sends the abort action and then calls the
 * host activity's Listener; No sends the resume action. The host activity must implement Listener.
 */
package com.melmelin.magnummobile.dfu;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Asks whether to cancel the paused upload. Yes aborts the DFU service and tells the activity; No
 * resumes the upload.
 */
public class CancelUploadDialog extends DialogFragment {

    public static CancelUploadDialog newInstance() {
        return new CancelUploadDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Closing the dialog without pressing a button, by the back key or a touch outside, runs
        // neither handler, so no action is sent.
        return new AlertDialog.Builder(requireContext())
                .setTitle("Обновление системы")
                .setMessage("Отменить загрузку?")
                .setPositiveButton("Да", this::onYesClick)
                .setNegativeButton("Нет", this::onNoClick)
                .create();
    }

    private void onYesClick(DialogInterface dialog, int which) {
        // Abort is broadcast before the activity hears of the cancel; an activity that does not
        // implement Listener makes the cast after it throw ClassCastException.
        sendAction(DfuBaseService.ACTION_ABORT);
        ((Listener) requireActivity()).onCancelUpload();
    }

    private void onNoClick(DialogInterface dialog, int which) {
        sendAction(DfuBaseService.ACTION_RESUME);
    }

    private void sendAction(int action) {
        final Intent intent = new Intent(DfuBaseService.BROADCAST_ACTION);
        intent.putExtra(DfuBaseService.EXTRA_ACTION, action);
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }

    public interface Listener {
        void onCancelUpload();
    }
}
