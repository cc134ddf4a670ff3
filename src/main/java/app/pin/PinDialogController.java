/*
 * Declares how a PinDialog is built from its builder, then shown and dismissed.
 */
package app.pin;

import dialog.PinDialog;

public interface PinDialogController {
    PinDialog build(PinDialog.PinDialogBuilder pinDialogBuilder);

    void show(PinDialog pinDialog);

    void dismiss(PinDialog pinDialog);
}
