package com.melmelin.magnummobile.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Extends {@link DfuBaseService} from the nRF DFU library to be able to process a DFU
 * operation.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Tapping the library's notification opens the update screen.
        return DfuActivity.class;
    }
}
