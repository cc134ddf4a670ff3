/*
 * Holds no fields or methods, nor does the nested PinDialogBuilder.
 */
package dialog;

/**
 * The dialog type that app.pin.PinDialogController builds, shows and dismisses; nothing builds one
 * yet.
 */
public class PinDialog {

    public static class PinDialogBuilder {
    }
}
