/*
 * Shows modal dialogs on the activity that either collect one line of text (a code or a password)
 * or display a recovery key. Only one dialog is tracked at a time: both entry points call close()
 * first, so a new dialog replaces any open one. Labels come from the JSON text object, with
 * English fallbacks for missing keys. Both dialogs set FLAG_SECURE so their window content is kept
 * out of screenshots and non-secure displays.
 */
package es.lanrelor.saga.chess;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.function.Consumer;

import org.json.JSONObject;

/** Owns modal input controls while preserving each family flow's callbacks. */
final class FamilySecrets {
  private final MainActivity activity;
  /**
   * The open dialog, or null once close() has dismissed it.
   */
  private AlertDialog dialog;

  FamilySecrets(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * A missing key returns the fallback; for example, a text object without "title" yields "Family
   * account".
   */
  private String text(JSONObject text, String field, String fallback) {
    return text.optString(field, fallback);
  }

  void close() {
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }

  void input(JSONObject text, boolean password, Consumer<String> accept, Runnable cancel) {
    close();
    EditText field = new EditText(activity);
    field.setSingleLine(true);
    // Keeps the typed text out of the view's saved instance state, so it is not restored after the
    // activity is recreated.
    field.setSaveEnabled(false);
    // The password variation masks input; otherwise letters are capitalized. Suggestions are off
    // in both modes.
    field.setInputType((password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    // Excludes the field and its descendants from autofill.
    field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    dialog = new AlertDialog.Builder(activity)
      .setTitle(text(text, "title", "Family account"))
      .setMessage(text(text, "body", "Enter your family code."))
      .setView(field)
      .setPositiveButton(text(text, "continue", "Continue"), (d, w) -> {
        String value = field.getText().toString().trim();
        // The field is cleared before the callback runs, so the entered value does not stay in the
        // widget.
        field.setText("");
        accept.accept(value);
      })
      .setNegativeButton(text(text, "cancel", "Cancel"), (d, w) -> {
        field.setText("");
        cancel.run();
      })
      .setOnCancelListener(d -> {
        // Dismissing with back takes the same path as the Cancel button, so cancel runs for either
        // way out.
        field.setText("");
        cancel.run();
      })
      .create();
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    // A touch outside does not dismiss the dialog, so accept or cancel always decides the outcome.
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  void recovery(JSONObject text, String key, Runnable accepted) {
    close();
    dialog = new AlertDialog.Builder(activity)
      .setTitle(text(text, "recoveryTitle", "Save your recovery key"))
      .setMessage(text(text, "recoveryBody", "Keep this key somewhere private. It can restore your family account.")
        + "\n\n" + key)
      .setPositiveButton(text(text, "saved", "I have saved it"), (d, w) -> accepted.run())
      .create();
    // With cancel disabled, the button is the only way out, so accepted always runs before this
    // dialog goes away.
    dialog.setCancelable(false);
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    dialog.show();
  }
}
