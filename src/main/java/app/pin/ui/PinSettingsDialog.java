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

/**
 * PIN entry dialog driven by the host's pendingCommand. For 64 it asks for the current PIN, and
 * for 72 it changes the PIN.
 */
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
 private DeviceActivity deviceActivity;
 /**
  * One watcher serves all three fields, so any edit re-checks the whole form.
  */
 private final TextWatcher pinWatcher = new TextWatcher() {
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  public void afterTextChanged(Editable s) {
   // This resends on every edit once the field holds at least four characters. savedPin is stored
   // before sending.
   if (PinSettingsDialog.this.deviceActivity.pendingCommand == 64 && PinSettingsDialog.this.oldPinField.length() > 3) {
    PinSettingsDialog.this.setViewVisibilities(8, 8, 8, 8, 8, View.VISIBLE, 0, 8, 8, 8, 8, 8);
    AppState.savedPin = PinSettingsDialog.this.oldPinField.getText().toString();
    PinSettingsDialog pinSettingsDialog = PinSettingsDialog.this;
    pinSettingsDialog.sendPin(pinSettingsDialog.oldPinField.getText().toString());
   }
   if (PinSettingsDialog.this.deviceActivity.pendingCommand == 72) {
    // The old pin must match the saved one, unless the saved pin is still the default "0000"
    if (PinSettingsDialog.this.oldPinField.length() > 3 && PinSettingsDialog.this.oldPinField.getText().toString().equals(AppState.savedPin) || AppState.savedPin.equals("0000")) {
     PinSettingsDialog.this.oldPinError.setVisibility(View.GONE);
     if (PinSettingsDialog.this.pinField.length() > 3 && PinSettingsDialog.this.pinField2.length() > 3) {
      if (PinSettingsDialog.this.pinField.getText().toString().equals(PinSettingsDialog.this.pinField2.getText().toString())) {
       PinSettingsDialog.this.setViewVisibilities(8, 8, 8, 8, 8, View.VISIBLE, 0, 8, 8, 8, 8, 8);
       // The payload is the new PIN followed by the old one, e.g. "5678" + "1234" sends nine bytes
       // in all.
       PinSettingsDialog.this.sendPin(PinSettingsDialog.this.pinField.getText().toString() + PinSettingsDialog.this.oldPinField.getText().toString());
       return;
      }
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
  View view = LayoutInflater.from(getActivity()).inflate(R.layout.device_pin_dialog, null);
  this.deviceActivity = (DeviceActivity) getActivity();
  this.pinText = (TextView) view.findViewById(R.id.tvPinText);
  this.pinText2 = (TextView) view.findViewById(R.id.tvPinText2);
  this.oldPinText = (TextView) view.findViewById(R.id.tvPinTextOld);
  this.titleText = (TextView) view.findViewById(R.id.tvTop);
  this.progressBar = (ProgressBar) view.findViewById(R.id.pb_load);
  this.pinField = (EditText) view.findViewById(R.id.etPin);
  this.pinField2 = (EditText) view.findViewById(R.id.etPin2);
  this.oldPinField = (EditText) view.findViewById(R.id.etPinOld);
  this.pinError = (TextView) view.findViewById(R.id.tvPinError);
  this.pinError2 = (TextView) view.findViewById(R.id.tvPin2Error);
  this.oldPinError = (TextView) view.findViewById(R.id.tvPinOldError);
  this.markImage = (ImageView) view.findViewById(R.id.iMark);
  if (this.deviceActivity.pendingCommand == 72) {
   showChangePinTitle(8, 8, 8);
  } else {
   showStatus("Идёт подключение...");
  }
  // The watchers are attached after the initial layout, so setting up the views does not fire
  // them.
  this.pinField.addTextChangedListener(this.pinWatcher);
  this.pinField2.addTextChangedListener(this.pinWatcher);
  this.oldPinField.addTextChangedListener(this.pinWatcher);
  return new androidx.appcompat.app.AlertDialog.Builder(this.deviceActivity).setView(view).create();
 }

 public static PinSettingsDialog newInstance() {
  PinSettingsDialog frag = new PinSettingsDialog();
  frag.setArguments(new Bundle());
  return frag;
 }

 public void showChangePinTitle(int errorVisibility, int error2Visibility, int oldErrorVisibility) {
  this.titleText.setText("Изминение пароля антенны");
  this.titleText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
  boolean savedOldPin = AppState.savedPin.equals("0000");
  // With the "0000" default, the old PIN field, its label and its error stay hidden whatever
  // oldErrorVisibility says.
  setViewVisibilities(View.VISIBLE, View.VISIBLE, savedOldPin ? 8 : View.VISIBLE, View.VISIBLE, View.VISIBLE, savedOldPin ? 8 : View.VISIBLE, View.GONE, View.VISIBLE, errorVisibility, error2Visibility, savedOldPin ? 8 : oldErrorVisibility, 8);
 }

 public void showWrongPin(int tries) {
  if (this.deviceActivity.pendingCommand == 64) {
   showOldPinInput(0);
   // A count of zero or less shows the lockout message instead of the remaining tries.
   if (tries > 0) {
    this.deviceActivity.showMessage("Неверный пин код! Осталось попыток: " + tries);
   } else {
    this.deviceActivity.showMessage("Неверный пин код! Попробуйте через 10 минут.");
   }
  }
  if (this.deviceActivity.pendingCommand == 72) {
   showChangePinTitle(8, 8, 8);
   this.deviceActivity.showMessage("Ошибка!");
  }
 }

 public void showOldPinInput(int oldErrorVisibility) {
  // Acts only while the field is not VISIBLE (0), so repeated calls keep the typed text.
  if (this.oldPinField.getVisibility() != 0) {
   this.oldPinField.setText("");
   setViewVisibilities(8, 8, View.VISIBLE, 8, 8, View.VISIBLE, 8, 8, 8, 8, oldErrorVisibility, 8);
   // Posted so focus and the keyboard are requested after the field becomes visible.
   this.oldPinField.post(() -> PinSettingsDialog.this.showKeyboard());
  }
 }

 public void showStatus(String status) {
  this.titleText.setText(status);
  this.titleText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
  // The spinner shows only for the connecting text; any other status shows the mark image instead.
  boolean isLoading = status.equals("Идёт подключение...");
  setViewVisibilities(8, 8, 8, 8, 8, 8, isLoading ? 0 : 8, 0, 8, 8, 8, isLoading ? 8 : 0);
 }

 // Sends the command byte followed by one byte per pin digit
 private void sendPin(String pin) {
  // Digits map to their numeric value, e.g. pendingCommand 64 with "1234" gives {64, 1, 2, 3, 4}.
  byte[] pinBytes = new byte[pin.length() + 1];
  int lastIndex = Objects.requireNonNull(this.deviceActivity).pendingCommand;
  int index = 0;
  pinBytes[0] = (byte) lastIndex;
  int i = 0;
  while (i < pin.length()) {
   pinBytes[(i + index) + 1] = (byte) (pin.charAt(i) - '0');
   i++;
   index = 0;
  }
  Objects.requireNonNull(this.deviceActivity).sendCommand(pinBytes);
 }

 /**
  * Argument order: pinField, pinField2, oldPinField, pinText, pinText2, oldPinText, progressBar,
  * titleText, pinError, pinError2, oldPinError, markImage. Use 0 for VISIBLE and 8 for GONE.
  */
 private void setViewVisibilities(int i100, int i200, int i300, int i400, int i500, int i600, int i700, int i800, int i900, int i1000, int i1100, int i1200) {
  this.titleText.setVisibility(i800);
  this.progressBar.setVisibility(i700);
  this.pinText.setVisibility(i400);
  this.pinText2.setVisibility(i500);
  this.oldPinText.setVisibility(i600);
  this.pinField.setVisibility(i100);
  this.pinField2.setVisibility(i200);
  this.oldPinField.setVisibility(i300);
  this.pinError.setVisibility(i900);
  this.pinError2.setVisibility(i1000);
  this.oldPinError.setVisibility(i1100);
  this.markImage.setVisibility(i1200);
 }

 private void showKeyboard() {
  this.oldPinField.requestFocus();
  ((InputMethodManager) Objects.requireNonNull(getContext()).getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.oldPinField, 1);
 }

 @Override
 public void onCancel(DialogInterface dialog) {
  // Cancelling during pendingCommand 64 also toggles AppState.uartConnection.
  if (Objects.requireNonNull(this.deviceActivity).pendingCommand == 64) {
   AppState.uartConnection.toggleConnection();
  }
  super.onCancel(dialog);
 }
}
