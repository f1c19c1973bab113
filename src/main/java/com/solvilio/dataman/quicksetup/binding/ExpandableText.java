/*
 * Decides whether a text fits its view and, if not, shows an expand button and lets taps open a
 * dialog with the full text. scheduleCheck posts the fit check to the root view's queue so it runs
 * after layout, when the width and line count are known. When the text overflows, both the button
 * and the text view itself open the dialog.
 */
package com.solvilio.dataman.quicksetup.binding;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvilio.dataman.quicksetup.R;

public class ExpandableText implements Runnable, View.OnClickListener {

    private TextView textView;
    private ImageView expandButton;
    private View root;
    /**
     * Full text shown in the dialog; when null, only the line count decides whether to expand.
     */
    private String text;

    public ExpandableText(View root, String text) {
        this.root = root;
        this.text = text;
        textView = root.findViewById(R.id.read_string);
        expandButton = root.findViewById(R.id.show_full_readstring);
        expandButton.setOnClickListener(this);
    }

    public void scheduleCheck() {
        // Posting defers run until the view has been laid out; run directly before layout would
        // compare against a width of 0.
        root.post(this);
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        View viewMoreView = LayoutInflater.from(v.getContext()).inflate(R.layout.camera_result_view_more, null);
        TextView textView = (TextView) viewMoreView.findViewById(R.id.dialog_scrollable_text);
        textView.setText(text);
        builder.setTitle(R.string.result_more_dialog_title);
        builder.setView(viewMoreView);
        builder.setPositiveButton(R.string.dialog_ok, null);
        builder.show();
    }

    // Shows the expand button only when the text does not fit the view.
    @Override
    public void run() {
        int tvWidthPx = textView.getWidth();

        Rect bounds = new Rect();
        float textWidthPx = 0;
        if (text != null) {
            textView.getPaint().getTextBounds(text, 0, text.length(), bounds);
            textWidthPx = textView.getPaint().measureText(text);
        }
        // Catches text that wraps past the view's line limit even when a width check alone would
        // pass.
        boolean lineLimitReached = textView.getLineCount() > textView.getMaxLines();
        if (textWidthPx > tvWidthPx || lineLimitReached) {
            expandButton.setVisibility(View.VISIBLE);
            textView.setOnClickListener(this);
            textView.setClickable(true);
        } else {
            expandButton.setVisibility(View.GONE);
            textView.setOnClickListener(null);
            textView.setClickable(false);
        }
    }
}
