/*
 * Shows modal dialogs that let the user choose an integer or type a decimal, then clamps the value
 * to a range and passes it to a listener. Both dialogs inflate the same layout. The integer dialog
 * can show a wheel picker in place of the text field, while the decimal dialog always uses the
 * text field. The Set button's handler is replaced after show so that bad input keeps the dialog
 * open. The soft keyboard is forced up when typing is expected, and hidden again on Set or Cancel.
 */
package com.solvilio.dataman.quicksetup.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.solvilio.dataman.quicksetup.R;

public final class NumberPickerDialogs {

    public static void showIntegerPickerDialog(final Context ctx,
                                               final String title,
                                               final String unit,
                                               final int value,
                                               final int min,
                                               final int max,
                                               final boolean usePicker,
                                               final IntValueListener listener) {

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(ctx);

        final View dialogView = View.inflate(ctx, R.layout.number_picker_dialog, null);
        builder.setView(dialogView);
        builder.setTitle(title);

        final NumberPicker picker = (NumberPicker) dialogView.findViewById(R.id.numberPicker);
        final EditText freeformEdit = (EditText) dialogView.findViewById(R.id.numberEditText);
        final TextView unitText = (TextView) dialogView.findViewById(R.id.numberUnit);

        picker.setMinValue(min);
        picker.setMaxValue(max);
        // The range is set before the value. Wrapping is turned off so scrolling stops at min and
        // max instead of cycling round.
        picker.setValue(value);
        picker.setWrapSelectorWheel(false);
        unitText.setText(unit);

        // The text field is filled in both modes; it is what the parse below reads when usePicker
        // is false.
        freeformEdit.setText(String.valueOf(value));

        // Only picker mode changes visibility. It shows the picker and hides the view with id
        // freeformEdit; otherwise the layout's own visibility stands.
        if (usePicker) {
            picker.setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.freeformEdit).setVisibility(View.GONE);
        }

        // The empty listener here only creates the button. The real handler is attached after
        // show, because the dialog's built-in button handling would close the dialog even when the
        // input is rejected.
        builder.setPositiveButton(R.string.dialog_set, (dialogInterface, i) -> {});
        builder.setNegativeButton(R.string.dialog_cancel, (dialogInterface, i) -> {
            InputMethodManager imm =
                    (InputMethodManager)ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(freeformEdit.getWindowToken(),0);
        });

        final AlertDialog dialog = builder.create();

        // getButton returns the button only once the dialog has been shown, so the override has to
        // come after this call.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            int resultValue;

            try {
                resultValue =
                        usePicker ? picker.getValue() : Integer.valueOf(freeformEdit.getText().toString());
            }
            catch (NumberFormatException e) {
                // Text that is not an integer, such as an empty field or a number too large for
                // int, is reset to the starting value, and the dialog stays open.
                freeformEdit.setText(String.valueOf(value));
                return;
            }

            // Out-of-range numbers are clamped, not rejected. With min 1 and max 10, typing 25
            // gives 10 and typing -3 gives 1.
            resultValue = resultValue >= min ? resultValue : min;
            resultValue = resultValue <= max ? resultValue : max;

            InputMethodManager imm =
                    (InputMethodManager)ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(freeformEdit.getWindowToken(),0);

            // Exceptions thrown by the listener are swallowed, so the dialog still closes.
            try {
                listener.onValueSelected(resultValue);
            }
            catch(Exception e){}

            dialog.dismiss();
        });

        // The keyboard is forced open only in text mode, because the field is the only input
        // there.
        if (!usePicker) {
            InputMethodManager imm =
                    (InputMethodManager)ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public static void showDoublePickerDialog(final Context ctx,
                                              final String title,
                                              final String unit,
                                              final double currentValue,
                                              final double min,
                                              final double max,
                                              final DoubleValueListener listener)
    {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(ctx);

        final View dialogView = View.inflate(ctx, R.layout.number_picker_dialog, null);
        builder.setView(dialogView);
        builder.setTitle(title);

        final EditText freeformEdit = (EditText) dialogView.findViewById(R.id.numberEditText);
        final TextView unitText = (TextView) dialogView.findViewById(R.id.numberUnit);
        unitText.setText(unit);
        // Signed decimal input lets the keyboard offer a minus sign and a decimal point.
        freeformEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The starting text uses the shared grouped two-decimal format, such as 1,234.50, which is
        // why the parse below strips commas.
        freeformEdit.setText(NumberFormats.decimalFormat.format(currentValue));

        builder.setPositiveButton(R.string.dialog_set, (dialogInterface, i) -> {});
        builder.setNegativeButton(R.string.dialog_cancel, (dialogInterface, i) -> {
            final InputMethodManager imm =
                (InputMethodManager)ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(freeformEdit.getWindowToken(),0);
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            double resultValue;

            try {
                resultValue =
                        Double.valueOf(freeformEdit.getText().toString().replace(",", ""));
            }
            catch (NumberFormatException e) {
                // The grouping commas of the initial text are dropped first, so only text that is no
                // number ends up here. The field is rewritten as String.valueOf(currentValue), for
                // example 1234.5, and the dialog stays open.
                freeformEdit.setText(String.valueOf(currentValue));
                return;
            }

            // Clamped the same way as in the integer dialog; with min 0.5 and max 2, typing 3.7
            // gives 2.
            resultValue = resultValue < min ? min : resultValue;
            resultValue = resultValue > max ? max : resultValue;

            final InputMethodManager imm =
                    (InputMethodManager)ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(freeformEdit.getWindowToken(),0);

            try {
                listener.onValueSelected(resultValue);
            }
            catch(Exception e){}

            dialog.dismiss();
        });

        final InputMethodManager imm =
                (InputMethodManager)ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Unlike the integer dialog, the keyboard is always forced up, since typing is the only
        // way to enter a value here.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Called once, with the clamped value, when Set accepts the input.
     */
    public interface IntValueListener {
        void onValueSelected(int newValue);
    }

    public interface DoubleValueListener {
        void onValueSelected(double newValue);
    }
}
