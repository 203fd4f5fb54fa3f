/*
 * Wraps a plain Dialog around an inflated layout that holds a title, a message, one input field
 * and two buttons, with setters that can be chained. builder() inflates the views and creates the
 * dialog, so every other method throws a NullPointerException if it is called first. A typical
 * chain is builder(), then the setters, then show(). The typed text is read back with
 * getIputMessage.
 */
package com.valdetor.ioslightui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A dialog with a title, a message, one text field and two buttons. Call builder() first; each
 * button calls its listener and then closes the dialog.
 */
public class EditAlertDialog {
    private final Context context;
    private Dialog dialog;
    private TextView titleText;
    private TextView msgText;
    private EditText inputText;
    private Button negativeButton;
    private Button positiveButton;

    public EditAlertDialog(Context context) {
        this.context = context;
    }

    public EditAlertDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.edit_alert_dialog, null);
        titleText = (TextView) view.findViewById(R.id.edit_dialog_title);
        msgText = (TextView) view.findViewById(R.id.edit_dialog_msg);
        inputText = (EditText) view.findViewById(R.id.edit_dialog_input);
        negativeButton = (Button) view.findViewById(R.id.edit_dialog_negative);
        positiveButton = (Button) view.findViewById(R.id.edit_dialog_positive);
        dialog = new Dialog(context);
        // The no-title feature must be requested before setContentView, or the window throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        return this;
    }

    public EditAlertDialog setTitle(String title) {
        titleText.setText(title);
        return this;
    }

    public EditAlertDialog setMsg(String msg) {
        msgText.setText(msg);
        return this;
    }

    public EditAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        setButton(negativeButton, text, listener);
        return this;
    }

    public EditAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        setButton(positiveButton, text, listener);
        return this;
    }

    private void setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dialog.dismiss();
            }
        });
    }

    public String getIputMessage() {
        return inputText.getText().toString();
    }

    public void show() {
        dialog.show();
    }
}
