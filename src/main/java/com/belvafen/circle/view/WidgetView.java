/*
 * Builds preconfigured Android widgets and alert dialog builders that other views place in a
 * LinearLayout. Every widget is created from MainApplication.applicationContext, mostly by
 * inflating a small layout resource and casting its root. Each gets full width, wrap-content
 * height and layout weight 10. The dialog builder uses MainApplication.applicationActivity
 * instead, and the label-based builders return null for a null label, so callers must check before
 * adding the result.
 */
package com.belvafen.circle.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.Utilities;

import org.json.JSONObject;

public class WidgetView {
    public static String fragment_key = "frg";

    public static String operation_key = "op";

    public static String parameter_key = "par";

    public static String label_key = "lab";

    public static String popup_key = "pop";

    private String fragment;

    private String action;

    private String operation;

    private String params;

    private JSONObject jo_params;

    private String label;

    private String popup;

    private static String THIS_FILE = "ActionView";

    /**
     * Each argument is applied only when non-null, so the title, message, either button and the
     * custom view can each be left out. The negative button only cancels the dialog, and the
     * positive button's listener may be null. The caller gets the builder back and still has to
     * create or show it.
     */
    public AlertDialog.Builder getAlertDialog(String alert_title, String alert_text, String confirm_button_title, String cancel_button_title, DialogInterface.OnClickListener confirm_onClick,  View view){
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainApplication.applicationActivity);
        if(alert_title != null) {
            dialog.setTitle(alert_title);
        }
        if(alert_text != null) {
            dialog.setMessage(alert_text);
        }
        if(confirm_button_title != null) {
            dialog.setPositiveButton(confirm_button_title, confirm_onClick);
        }
        if(cancel_button_title != null) {
            dialog.setNegativeButton(cancel_button_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }
        if(view != null){
            dialog.setView(view);
        }
        return dialog;
    }

    public Button getBaseButtonView(String label) {
        Button button = null;
        if (label != null) {
            // The cast requires R.layout.button to have a Button as its root. Inflating with a
            // null parent drops the root's layout params from the resource, which is why they are
            // set right after.
            button = (Button) LayoutInflater.from(MainApplication.applicationContext).inflate(R.layout.button, null, false);
            button.setText(label);
            button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 10));
            button.setPadding(Utilities.dp(0), Utilities.dp(5), Utilities.dp(0), Utilities.dp(5));
            button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        return button;
    }

    /**
     * Returns null for a null label. Otherwise the box is inflated from R.layout.check_box,
     * left-aligned, given 16sp text and set to isChecked.
     */
    public CheckBox getBaseCheckBoxView(String label, boolean isChecked) {
        CheckBox checkBox = null;
        if (label != null) {
            checkBox = (CheckBox) LayoutInflater.from(MainApplication.applicationContext).inflate(R.layout.check_box, null, false);
            checkBox.setText(label);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 10);
            checkBox.setLayoutParams(layoutParams);
            checkBox.setGravity(Gravity.LEFT);
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            checkBox.setChecked(isChecked);
        }
        return checkBox;
    }

    /**
     * The id is set so that a RadioGroup holding the button can report it through
     * getCheckedRadioButtonId; buttons in one group therefore need distinct ids.
     */
    public RadioButton getBaseRadioButtonView(String label, int id) {
        RadioButton radioButton = null;
        if (label != null) {
            radioButton = (RadioButton) LayoutInflater.from(MainApplication.applicationContext).inflate(R.layout.radio_button, null, false);
            radioButton.setId(id);
            radioButton.setText(label);
            radioButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 10));
            radioButton.setPadding(Utilities.dp(5), Utilities.dp(5), Utilities.dp(5), Utilities.dp(5));
            radioButton.setGravity(Gravity.LEFT);
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        return radioButton;
    }

    public RadioGroup getBaseRadioGroupView() {
        // Created in code with a null AttributeSet rather than inflated, so it carries only the
        // settings made below.
        RadioGroup radioGroup = new RadioGroup(MainApplication.applicationContext, null);
        radioGroup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 10));
        radioGroup.setPadding(Utilities.dp(5), Utilities.dp(5), Utilities.dp(5), Utilities.dp(5));
        radioGroup.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        return radioGroup;
    }

    public TextView getBaseTextView() {
        TextView textView = (TextView) LayoutInflater.from(MainApplication.applicationContext).inflate(R.layout.text_view, null, false);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 10));
        textView.setPadding(Utilities.dp(5), Utilities.dp(5), Utilities.dp(5), Utilities.dp(5));
        return textView;
    }

    public LinkEnabledTextView getBaseLinkView() {
        // Built directly rather than inflated from a layout resource, so only the layout params
        // and padding below differ from the widget's own defaults.
        LinkEnabledTextView textView = new LinkEnabledTextView(MainApplication.applicationContext);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 10));
        textView.setPadding(Utilities.dp(5), Utilities.dp(5), Utilities.dp(5), Utilities.dp(5));
        return textView;
    }

    public ImageView getBaseImageView() {
        // No scale type is set, so the image keeps ImageView's default FIT_CENTER scaling, with
        // zero padding on all sides.
        ImageView imageView = new ImageView(MainApplication.applicationContext);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 10));
        imageView.setPadding(Utilities.dp(0), Utilities.dp(0), Utilities.dp(0), Utilities.dp(0));
        return imageView;
    }

}
