/*
 * Runs a PIN dialog whose behaviour is chosen by the host DeviceActivity's pendingCommand: 64 asks
 * for the device PIN, and 72 asks for a new PIN twice plus the old one. One TextWatcher checks the
 * input after every edit. Once the input is complete and consistent, it hides the inputs behind a
 * progress bar and sends the command byte and the PIN digits through DeviceActivity.sendCommand.
 * The public showWrongPin, showOldPinInput and showStatus methods switch between screen states,
 * and every state change goes through setViewVisibilities, which sets all twelve views at once.
 * AppState.savedPin is shared: it is written when a PIN is sent for 64 and compared for 72, where
 * "0000" hides the old-PIN input.
 */
package app.pin.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melmelin.magnummobile.R;
import com.melmelin.magnummobile.device.DeviceActivity;

import common.AppState;

import java.util.Objects;

public class PinSettingsDialog extends DialogFragment {
 private EditText pinField;
 private EditText pinField2;
 private EditText oldPinField;
 private TextView pinError;
 private TextView pinError2;
 private TextView oldPinError;
 private TextView pinText;
 private TextView pinText2;
 private TextView oldPinText;
 private ImageView markImage;
 private TextView titleText;
 private ProgressBar progressBar;
 /**
  * Assigned in onCreateDialog; the watcher, showWrongPin and onCancel read its pendingCommand, so
  * none of them may run before the dialog is created.
  */
 private DeviceActivity deviceActivity;
 /**
  * Attached to all three EditTexts, so an edit in any field re-runs both checks below, and only
  * the one matching pendingCommand acts.
  */
 private final TextWatcher pinWatcher = new TextWatcher() {
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  public void afterTextChanged(Editable s) {
   // For command 64 the PIN is sent as soon as the old-PIN field holds four or more characters,
   // and it is kept in AppState.savedPin for a later change-PIN comparison.
   if (PinSettingsDialog.this.deviceActivity.pendingCommand == 64 && PinSettingsDialog.this.oldPinField.length() > 3) {
    PinSettingsDialog.this.setViewVisibilities(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
    AppState.savedPin = PinSettingsDialog.this.oldPinField.getText().toString();
    PinSettingsDialog.this.sendPin(PinSettingsDialog.this.oldPinField.getText().toString());
   }
   if (PinSettingsDialog.this.deviceActivity.pendingCommand == 72) {
    // The old pin must match the saved one, unless the saved pin is still the default "0000"
    if (PinSettingsDialog.this.oldPinField.length() > 3 && PinSettingsDialog.this.oldPinField.getText().toString().equals(AppState.savedPin) || AppState.savedPin.equals("0000")) {
     PinSettingsDialog.this.oldPinError.setVisibility(View.GONE);
     if (PinSettingsDialog.this.pinField.length() > 3 && PinSettingsDialog.this.pinField2.length() > 3) {
      if (PinSettingsDialog.this.pinField.getText().toString().equals(PinSettingsDialog.this.pinField2.getText().toString())) {
       PinSettingsDialog.this.setViewVisibilities(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
       // The new PIN goes first, then the old one: new 5678 and old 1234 send 72,5,6,7,8,1,2,3,4.
       PinSettingsDialog.this.sendPin(PinSettingsDialog.this.pinField.getText().toString() + PinSettingsDialog.this.oldPinField.getText().toString());
       return;
      }
      // Reached only when both new fields hold four or more characters but differ; shorter entries
      // show no mismatch error.
      PinSettingsDialog.this.pinError.setVisibility(View.VISIBLE);
      PinSettingsDialog.this.pinError2.setVisibility(View.VISIBLE);
     }
    } else {
     PinSettingsDialog.this.oldPinError.setVisibility(View.VISIBLE);
    }
   }
  }
 };

 @Override
 public Dialog onCreateDialog(Bundle savedInstanceState) {
  // The host activity must be a DeviceActivity, or the cast on the next line throws
  // ClassCastException.
  View view = LayoutInflater.from(getActivity()).inflate(R.layout.device_pin_dialog, null);
  this.deviceActivity = (DeviceActivity) getActivity();
  this.pinText = view.findViewById(R.id.tvPinText);
  this.pinText2 = view.findViewById(R.id.tvPinText2);
  this.oldPinText = view.findViewById(R.id.tvPinTextOld);
  this.titleText = view.findViewById(R.id.tvTop);
  this.progressBar = view.findViewById(R.id.pb_load);
  this.pinField = view.findViewById(R.id.etPin);
  this.pinField2 = view.findViewById(R.id.etPin2);
  this.oldPinField = view.findViewById(R.id.etPinOld);
  this.pinError = view.findViewById(R.id.tvPinError);
  this.pinError2 = view.findViewById(R.id.tvPin2Error);
  this.oldPinError = view.findViewById(R.id.tvPinOldError);
  this.markImage = view.findViewById(R.id.iMark);
  // Command 72 opens straight on the change-PIN form with every error hidden; any other command
  // starts on the connecting status with the progress bar.
  if (this.deviceActivity.pendingCommand == 72) {
   showChangePinTitle(View.GONE, View.GONE, View.GONE);
  } else {
   showStatus("Идёт подключение...");
  }
  this.pinField.addTextChangedListener(this.pinWatcher);
  this.pinField2.addTextChangedListener(this.pinWatcher);
  this.oldPinField.addTextChangedListener(this.pinWatcher);
  return new androidx.appcompat.app.AlertDialog.Builder(this.deviceActivity).setView(view).create();
 }

 public static PinSettingsDialog newInstance() {
  PinSettingsDialog frag = new PinSettingsDialog();
  // Gives the fragment an empty arguments bundle; nothing in this class reads from it.
  frag.setArguments(new Bundle());
  return frag;
 }

 public void showChangePinTitle(int errorVisibility, int error2Visibility, int oldErrorVisibility) {
  this.titleText.setText("Изминение пароля антенны");
  this.titleText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
  // A saved PIN of "0000" hides the old-PIN field, label and error, matching the watcher, which
  // accepts a change without an old PIN in that case.
  boolean defaultPin = AppState.savedPin.equals("0000");
  setViewVisibilities(View.VISIBLE, View.VISIBLE, defaultPin ? View.GONE : View.VISIBLE, View.VISIBLE, View.VISIBLE, defaultPin ? View.GONE : View.VISIBLE, View.GONE, View.VISIBLE, errorVisibility, error2Visibility, defaultPin ? View.GONE : oldErrorVisibility, View.GONE);
 }

 public void showWrongPin(int tries) {
  // For command 64 a wrong PIN reopens the old-PIN field with its error shown; tries of 0 or below
  // give the wait message instead of a count.
  if (this.deviceActivity.pendingCommand == 64) {
   showOldPinInput(View.VISIBLE);
   if (tries > 0) {
    this.deviceActivity.showMessage("Неверный пин код! Осталось попыток: " + tries);
   } else {
    this.deviceActivity.showMessage("Неверный пин код! Попробуйте через 10 минут.");
   }
  }
  // For command 72 the form is reset with every error hidden, and the typed fields keep their
  // text.
  if (this.deviceActivity.pendingCommand == 72) {
   showChangePinTitle(View.GONE, View.GONE, View.GONE);
   this.deviceActivity.showMessage("Ошибка!");
  }
 }

 public void showOldPinInput(int oldErrorVisibility) {
  // Acts only while the field is not VISIBLE, so repeated calls keep the typed text.
  if (this.oldPinField.getVisibility() != View.VISIBLE) {
   // setText fires the watcher, but an empty field is below the four-character threshold, so
   // nothing is sent.
   this.oldPinField.setText("");
   setViewVisibilities(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, oldErrorVisibility, View.GONE);
   // Posted to the field's queue so that focus and the keyboard request run after this call has
   // made the field visible.
   this.oldPinField.post(() -> PinSettingsDialog.this.showKeyboard());
  }
 }

 public void showStatus(String status) {
  this.titleText.setText(status);
  this.titleText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
  // Only the exact connecting text from onCreateDialog shows the progress bar; any other status
  // hides it and shows the mark image, with every input and error hidden.
  boolean isLoading = status.equals("Идёт подключение...");
  setViewVisibilities(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, isLoading ? View.VISIBLE : View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, isLoading ? View.GONE : View.VISIBLE);
 }

 // Sends the command byte followed by one byte per pin digit
 private void sendPin(String pin) {
  // One extra slot holds the command byte, so a four-digit PIN gives a five-byte array.
  byte[] pinBytes = new byte[pin.length() + 1];
  pinBytes[0] = Objects.requireNonNull(this.deviceActivity).pendingCommand;
  int i = 0;
  while (i < pin.length()) {
   // Subtracting '0' stores digit values, so "1234" becomes bytes 1,2,3,4 rather than character
   // codes.
   pinBytes[i + 1] = (byte) (pin.charAt(i) - '0');
   i++;
  }
  Objects.requireNonNull(this.deviceActivity).sendCommand(pinBytes);
 }

 /**
  * Argument order: pinField, pinField2, oldPinField, pinText, pinText2, oldPinText, progressBar,
  * titleText, pinError, pinError2, oldPinError, markImage.
  */
 private void setViewVisibilities(int pinFieldVisibility, int pinField2Visibility, int oldPinFieldVisibility, int pinTextVisibility, int pinText2Visibility, int oldPinTextVisibility, int progressBarVisibility, int titleTextVisibility, int pinErrorVisibility, int pinError2Visibility, int oldPinErrorVisibility, int markImageVisibility) {
  this.titleText.setVisibility(titleTextVisibility);
  this.progressBar.setVisibility(progressBarVisibility);
  this.pinText.setVisibility(pinTextVisibility);
  this.pinText2.setVisibility(pinText2Visibility);
  this.oldPinText.setVisibility(oldPinTextVisibility);
  this.pinField.setVisibility(pinFieldVisibility);
  this.pinField2.setVisibility(pinField2Visibility);
  this.oldPinField.setVisibility(oldPinFieldVisibility);
  this.pinError.setVisibility(pinErrorVisibility);
  this.pinError2.setVisibility(pinError2Visibility);
  this.oldPinError.setVisibility(oldPinErrorVisibility);
  this.markImage.setVisibility(markImageVisibility);
 }

 private void showKeyboard() {
  // Throws from requireNonNull if the fragment is detached by the time the posted call runs.
  this.oldPinField.requestFocus();
  ((InputMethodManager) Objects.requireNonNull(getContext()).getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.oldPinField, InputMethodManager.SHOW_IMPLICIT);
 }

 @Override
 public void onCancel(DialogInterface dialog) {
  // Cancelling during pendingCommand 64 also toggles AppState.uartConnection.
  if (Objects.requireNonNull(this.deviceActivity).pendingCommand == 64) {
   AppState.uartConnection.toggleConnection();
  }
  // The default cancel handling still runs for every command, after the toggle.
  super.onCancel(dialog);
 }
}
