/*
 * Turns one JSON object with short keys into an Android widget, and on submit turns it into form
 * data and a follow-up action. setJson copies each key that is present and not null into a string
 * field. getView then picks a builder method from the type field: a radio group, an image or link
 * for url, a dialog link, plain text, a button (also used when type is absent), a checkbox or a
 * hidden name/value pair. A button click, after an optional confirm prompt, calls doAction, which
 * passes this view to its listener. That listener gathers getSubmitValue results and hands them to
 * doPostAction, which sends the operation or opens a fragment or popup class by reflection. The
 * radioGroup and checkBox fields are set only when their views are built, so getSubmitValue
 * depends on getView having run first.
 */
package com.belvafen.circle.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.FullImageViewActivity;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.Utilities;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionView extends WidgetView
{

	private static String THIS_FILE = "ActionView";

	/**
	 * Keys of the incoming JSON object; setJson reads them and getJson writes a subset of them
	 * back.
	 */
	public static String label_key = "lab";
	public static String parameter_key = "par";
	public static String selection_key = "selection";
	public static String prompt_key = "prompt";
	public static String type_key = "type";
	public static String name_key = "name";
	public static String value_key = "value";
	public static String disable_key = "disable";
	public static String image_key = "img";
	public static String checkbox_key = "chk";
	public static String link_key = "link";
	public static String fragment_key = "frg";
	public static String operation_key = "op";

	/**
	 * setJson reads popup_key and radio_key, but getJson never writes them.
	 */
	public static String checked_key = "checked";
	public static String object_key = "obj";
	public static String popup_key = "pop";
	public static String radio_key = "rad";
	public static String form_key = "fm";

	/**
	 * Values of the type field. getView compares them ignoring case; getSubmitValue uses string
	 * literals with the same text for radio, submit, checkbox and param.
	 */
	public static String ACTIONVIEW_URL = "url";
	public static String ACTIONVIEW_TEXT = "text";
	public static String ACTIONVIEW_SUBMIT = "submit";
	public static String ACTIONVIEW_RADIO = "radio";
	public static String ACTIONVIEW_DIALOG = "dialog";
	public static String ACTIONVIEW_PARAM = "param";
	public static String ACTIONVIEW_CHECKBOX = "checkbox";

	/**
	 * Parsed form of params, kept in step by setParams; it starts as an empty object before any
	 * params arrive.
	 */
	private JSONObject jo_params = new JSONObject();

	/**
	 * Set by getRadioView. getRadioSelection returns -1 while it is unset.
	 */
	private RadioGroup radioGroup;

	private String label;
	private String params;
	private String operation;
	private String selection;
	private String prompt;
	private String type;
	private String name;
	private String value;
	private String disable;
	private String image;
	private String checkbox;
	/**
	 * Set by getCheckBoxView; getSubmitValue reads its checked state for the checkbox type.
	 */
	private CheckBox checkBox;

	private String checked;
	private String link;

	private String object;
	private String action;
	private String fragment;
	private String popup;

	private String radio;

	private String form;

	/**
	 * Called by doAction; ActionViewBuilder registers itself here for every item it creates.
	 */
	public ActionViewListener actionViewListener;

	public interface ActionViewListener
	{
		public void onButtonSubmit(ActionView av);
	}

	public void setListener(ActionViewListener acl)
	{
		actionViewListener = acl;
	}

	public ActionView()
	{
	}

	/**
	 * Logs the raw text, then fills the fields through setJson.
	 */
	public ActionView(String s)
	{

		try
		{
			Logger.d(THIS_FILE, "ActionView " + s);
			setJson(new JSONObject(s));
		}
		catch (JSONException e)
		{
			// malformed input leaves all fields unset
		}
	}

	/**
	 * Builds a new object holding only the fields that are non-null, under the keys setJson reads.
	 * Operation, fragment, popup and radio are not written, so a round trip through getJson and
	 * setJson loses them. ActionViewBuilder calls getSubmitValue before this, so the selection it
	 * stores is the user's answer.
	 */
	public JSONObject getJson()
	{
		JSONObject jo = new JSONObject();
		try
		{
			if (getLabel() != null)
			{
				jo.put(label_key, getLabel());
			}
			if (getParams() != null)
			{
				jo.put(parameter_key, getParams());
			}
			if (getType() != null)
			{
				jo.put(type_key, getType());
			}
			if (getName() != null)
			{
				jo.put(name_key, getName());
			}
			if (getValue() != null)
			{
				jo.put(value_key, getValue());
			}
			if (getSelection() != null)
			{
				jo.put(selection_key, getSelection());
			}
			if (getPrompt() != null)
			{
				jo.put(prompt_key, getPrompt());
			}
			if (getDisable() != null)
			{
				jo.put(disable_key, getDisable());
			}
			if (getImage() != null)
			{
				jo.put(image_key, getImage());
			}
			if (getChecked() != null)
			{
				jo.put(checked_key, getChecked());
			}
			if (getLink() != null)
			{
				jo.put(link_key, getLink());
			}
			if (getForm() != null)
			{
				jo.put(form_key, getForm());
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return jo;
	}

	/**
	 * Keys that are absent or JSON null leave the current field unchanged. getString returns
	 * non-string values as text; for example, a numeric checked value of 1 becomes "1", and a
	 * nested par object becomes its JSON text. A JSONException stops copying at the failing key
	 * and keeps the fields set before it.
	 */
	public void setJson(JSONObject jo)
	{
		try
		{
			if (!jo.isNull(label_key))
			{
				this.setLabel(jo.getString(label_key));
			}
			if (!jo.isNull(parameter_key))
			{
				this.setParams(jo.getString(parameter_key));
			}
			if (!jo.isNull(operation_key))
			{
				this.setOperation(jo.getString(operation_key));
			}
			if (!jo.isNull(fragment_key))
			{
				this.setFragment(jo.getString(fragment_key));
			}
			if (!jo.isNull(popup_key))
			{
				this.setPopup(jo.getString(popup_key));
			}
			if (!jo.isNull(radio_key))
			{
				this.setRadio(jo.getString(radio_key));
			}
			if (!jo.isNull(type_key))
			{
				this.setType(jo.getString(type_key));
			}
			if (!jo.isNull(name_key))
			{
				this.setName(jo.getString(name_key));
			}
			if (!jo.isNull(value_key))
			{
				this.setValue(jo.getString(value_key));
			}
			if (!jo.isNull(selection_key))
			{
				this.setSelection(jo.getString(selection_key));
			}
			if (!jo.isNull(prompt_key))
			{
				this.setPrompt(jo.getString(prompt_key));
			}
			if (!jo.isNull(disable_key))
			{
				this.setDisable(jo.getString(disable_key));
			}
			if (!jo.isNull(image_key))
			{
				this.setImage(jo.getString(image_key));
			}
			if (!jo.isNull(checked_key))
			{
				this.setChecked(jo.getString(checked_key));
			}
			if (!jo.isNull(link_key))
			{
				this.setLink(jo.getString(link_key));
			}
			if (!jo.isNull(form_key))
			{
				this.setForm(jo.getString(form_key));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public String getParams()
	{
		return params;
	}

	/**
	 * Also parses the text into jo_params. Text that is not a JSON object replaces jo_params with
	 * an empty object, so the fragment or popup constructor then receives "{}".
	 */
	public void setParams(String params)
	{
		this.params = params;
		try
		{
			this.setParamsObject(new JSONObject(getParams()));
		}
		catch (JSONException e)
		{
			this.setParamsObject(new JSONObject());
			e.printStackTrace();
		}
	}

	public JSONObject getParamsObject()
	{
		return jo_params;
	}

	public void setParamsObject(JSONObject jo_params)
	{
		this.jo_params = jo_params;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getSelection()
	{
		return selection;
	}

	public void setSelection(String selection)
	{
		this.selection = selection;
	}

	public String getPrompt()
	{
		return prompt;
	}

	public void setPrompt(String prompt)
	{
		this.prompt = prompt;
	}

	public String getDisable()
	{
		return disable;
	}

	public void setDisable(String disable)
	{
		this.disable = disable;
	}

	public String getImage()
	{
		return image;
	}

	public void setImage(String image)
	{
		this.image = image;
	}

	public String getChecked()
	{
		return checked;
	}

	public void setChecked(String checked)
	{
		this.checked = checked;
	}

	public String getLink()
	{
		return link;
	}

	public void setLink(String link)
	{
		this.link = link;
	}

	public String getObject()
	{
		return object;
	}

	public void setObject(String object)
	{
		this.object = object;
	}

	public String getAction()
	{
		return action;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public String getOperation()
	{
		return operation;
	}

	public void setOperation(String operation)
	{
		this.operation = operation;
	}

	public String getFragment()
	{
		return fragment;
	}

	public void setFragment(String fragment)
	{
		this.fragment = fragment;
	}

	public String getPopup()
	{
		return popup;
	}

	public void setPopup(String popup)
	{
		this.popup = popup;
	}

	public String getRadio()
	{
		return radio;
	}

	public void setRadio(String radio)
	{
		this.radio = radio;
	}

	public String getCheckbox()
	{
		return checkbox;
	}

	public void setCheckbox(String checkbox)
	{
		this.checkbox = checkbox;
	}

	public String getForm()
	{
		return form;
	}

	public void setForm(String form)
	{
		this.form = form;
	}

	/**
	 * Each call builds new widgets; for radio and checkbox it also replaces radioGroup or
	 * checkBox, so getSubmitValue reads the most recently built one. An unknown type, or url with
	 * neither image nor link, gives an empty plain View. A builder returns null when its required
	 * field is missing, for example text with no value, so callers must check for null.
	 */
	public View getView()
	{
		View v = new View(MainApplication.applicationContext);
		if (getType() != null)
		{
			if (getType().equalsIgnoreCase(ACTIONVIEW_RADIO))
			{
				v = getRadioView();
			}
			else if (getType().equalsIgnoreCase(ACTIONVIEW_URL))
			{
				if (getImage() != null)
				{
					v = getImageView();
				}
				else if (getLink() != null)
				{
					v = getLinkView();
				}
			}
			else if (getType().equalsIgnoreCase(ACTIONVIEW_DIALOG))
			{
				v = getDialogView();
			}
			else if (getType().equalsIgnoreCase(ACTIONVIEW_TEXT))
			{
				v = getTextView();
			}
			else if (getType().equalsIgnoreCase(ACTIONVIEW_SUBMIT))
			{
				v = getButton();
			}
			else if (getType().equalsIgnoreCase(ACTIONVIEW_CHECKBOX))
			{
				v = getCheckBoxView();
			}
			else if (getType().equalsIgnoreCase(ACTIONVIEW_PARAM))
			{
				v = getParamView();
			}
		}

		if (getType() == null)
		{
			v = getButton();
		}
		return v;
	}

	public View getLinkView()
	{
		if (getLink() != null)
		{
			LinkEnabledTextView linkView = getBaseLinkView();
			linkView.gatherLinksForText(getLink(), getValue());
			// Tapping a found link starts an ACTION_VIEW intent for the clicked string from
			// MainApplication.applicationActivity, so that activity must be set.
			linkView.setOnTextLinkClickListener(new TextLinkClickListener()
			{
				@Override
				public void onTextLinkClick(View textView, String clickedString)
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(clickedString));
					MainApplication.applicationActivity.startActivity(i);

				}
			});
			// LinkMovementMethod is what lets taps reach the link spans; it is installed only when
			// the view reports its links as clickable.
			MovementMethod m = linkView.getMovementMethod();
			if ((m != null) || !(m instanceof LinkMovementMethod))
			{
				if (linkView.getLinksClickable())
				{
					linkView.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
			return linkView;
		}
		return null;
	}

	/**
	 * A non-null selection means the form was already answered. The box then shows
	 * Boolean.valueOf(selection), where only "true" in any letter case ticks it, and it cannot be
	 * clicked. Otherwise, checked equal to "1" starts the box ticked and any other value, or none,
	 * starts it unticked. Without a value, the result is null.
	 */
	public View getCheckBoxView()
	{
		if (getValue() != null)
		{
			if (getSelection() != null)
			{
				checkBox = getBaseCheckBoxView(getValue(), Boolean.valueOf(getSelection()));
				checkBox.setClickable(false);
			}
			else
			{
				if (getChecked() != null)
				{
					if (getChecked().equalsIgnoreCase("1"))
					{
						checkBox = getBaseCheckBoxView(getValue(), true);
					}
					else
					{
						checkBox = getBaseCheckBoxView(getValue(), false);
					}
				}
				else
				{
					checkBox = getBaseCheckBoxView(getValue(), false);
				}
			}
			return checkBox;
		}
		return null;
	}

	/**
	 * Returns link text built from value. The dialog is created now but appears only when a link
	 * in that text is tapped. Its body is a padded vertical layout holding the optional nested
	 * form from getFormView, and its only button is OK.
	 */
	public View getDialogView()
	{
		if (getValue() != null)
		{
			LinearLayout ll = getLinearLayout();
			ll.setPadding(Utilities.dp(10), Utilities.dp(10), Utilities.dp(10), Utilities.dp(10));

			View formView = getFormView();
			if (formView != null)
			{
				ll.addView(formView);
			}

			LinkEnabledTextView linkText = getBaseLinkView();
			linkText.gatherLinksForText("http://www.google.com", getValue());

			// Declared final so the click listener below can show it.
			final AlertDialog alertDialog = getAlertDialog(getValue(), null, null, LocaleController.getString("ok", R.string.ok), null, ll).create();

			linkText.setOnTextLinkClickListener(new TextLinkClickListener()
			{
				@Override
				public void onTextLinkClick(View textView, String clickedString)
				{
					alertDialog.show();
				}
			});
			MovementMethod m = linkText.getMovementMethod();
			if ((m != null) || !(m instanceof LinkMovementMethod))
			{
				if (linkText.getLinksClickable())
				{
					linkText.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}

			return linkText;
		}
		return null;
	}

	/**
	 * form holds JSON array text that ActionViewBuilder parses. The nested form's views come from
	 * that builder, and no submit listener is set on it here.
	 */
	public View getFormView()
	{
		if (getForm() != null)
		{
			ActionViewBuilder av_builder = new ActionViewBuilder(getForm());
			return av_builder.getActionView();
		}
		return null;
	}

	/**
	 * Vertical layout that fills the parent's width and wraps its content height.
	 */
	public LinearLayout getLinearLayout()
	{
		LinearLayout ll = new LinearLayout(MainApplication.applicationContext);

		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(lp);
		return ll;
	}

	/**
	 * The button text is value. With a prompt, a click first opens a confirm dialog with OK and
	 * Cancel, and only OK calls doAction. Without a prompt, the click calls doAction at once. The
	 * button is disabled only when selection is set and disable equals "1" in any letter case,
	 * meaning an answered form asked to lock it.
	 */
	public android.widget.Button getButton()
	{
		if (getValue() != null)
		{
			Button btn = getBaseButtonView(getValue());
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					if (getPrompt() != null)
					{
						ActionView.this
								.getAlertDialog(getPrompt(), null,
										LocaleController.getString("ok", R.string.ok),
										LocaleController.getString("cancel", R.string.cancel),
										new DialogInterface.OnClickListener()
										{
											public void onClick(
													DialogInterface dialog, int which)
											{
												doAction();
											}
										}, null).create().show();
					}
					else
					{
						doAction();
					}
				}

			});

			if (getSelection() != null)
			{
				if (getDisable() != null)
				{
					if (getDisable().equalsIgnoreCase("1"))
					{
						btn.setEnabled(false);
					}
				}
			}

			return btn;
		}
		return null;
	}

	/**
	 * Plain text showing value, or null when value is absent.
	 */
	public TextView getTextView()
	{
		if (getValue() != null)
		{
			TextView tv = getBaseTextView();
			tv.setText(getValue());
			return tv;
		}
		return null;

	}

	/**
	 * image is passed to ImageApi together with a bundled fallback drawable, and Picasso loads the
	 * URL from getBigImage(0) into the view. A tap opens FullImageViewActivity with the image
	 * string under the extra "image".
	 */
	public ImageView getImageView()
	{
		if (getImage() != null)
		{
			ImageView iv = getBaseImageView();
			Logger.d(THIS_FILE, "Image " + getImage());

			ImageApi ma = new ImageApi(MainApplication.applicationContext);
			ma.url(getImage());

			ma.preset(BitmapFactory.decodeResource(MainApplication.applicationContext
					.getResources(), R.drawable.fallback_image_right));
			ma.fallback(R.drawable.fallback_image_right);
			Picasso.with(iv.getContext()).load(ma.getBigImage(0).getUrl()).into(iv);

			iv.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(MainApplication.applicationActivity,
							FullImageViewActivity.class);
					intent.putExtra("image", getImage());
					MainApplication.applicationActivity.startActivity(intent);
				}
			});

			return iv;
		}
		return null;
	}

	/**
	 * Shows nothing: name and value sit in hidden text views, and getSubmitValue reports them as a
	 * name-to-value pair for the param type. When both are null it returns an empty layout, not
	 * null.
	 */
	public View getParamView()
	{
		LinearLayout ll = getLinearLayout();
		if (getName() != null)
		{
			TextView nameTV = new TextView(MainApplication.applicationContext);
			nameTV.setText(getName());
			nameTV.setVisibility(View.GONE);

			ll.addView(nameTV);
		}
		if (getValue() != null)
		{
			TextView valueTV = new TextView(MainApplication.applicationContext);
			valueTV.setText(getValue());
			valueTV.setVisibility(View.GONE);

			ll.addView(valueTV);
		}
		return ll;
	}

	/**
	 * Returns this view's share of the submitted data and stores the answer in selection, so a
	 * later rebuild shows it locked. With no type, the result is params parsed as an object. For
	 * radio, name maps to the checked button id, or -1. For submit, only selection becomes "true".
	 * For checkbox, name maps to 1 or 0. For param, name maps to value. Other types give an empty
	 * object; a JSONException gives null.
	 */
	public JSONObject getSubmitValue()
	{
		try
		{
			JSONObject jo = new JSONObject();
			if (getType() == null)
			{
				if (getParams() != null)
				{
					jo = new JSONObject(getParams());
				}
			}
			else
			{
				if (getType().equalsIgnoreCase("radio"))
				{
					jo.put(getName(), getRadioSelection());
					// getRadioView passes this saved id to radioGroup.check when the form is
					// rebuilt.
					setSelection(String.valueOf(getRadioSelection()));
				}
				else if (getType().equalsIgnoreCase("submit"))
				{
					setSelection(String.valueOf(true));
				}
				else if (getType().equalsIgnoreCase("checkbox"))
				{
					int intChecked = 0;
					if (checkBox.isChecked())
					{
						intChecked = 1;
					}
					jo.put(getName(), intChecked);
					setSelection(String.valueOf(checkBox.isChecked()));
				}
				else if (getType().equalsIgnoreCase("param"))
				{
					jo.put(getName(), getValue());
				}
			}
			return jo;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Does nothing when no listener is set.
	 */
	public void doAction()
	{
		if (actionViewListener != null)
		{
			actionViewListener.onButtonSubmit(this);
		}
	}

	/**
	 * jo is the merged form data. The operation is sent with jo's text only when neither fragment
	 * nor popup is set. Otherwise the fragment is opened and then the popup class is created, both
	 * given jo_params rather than jo. For example, op set together with a frg value opens that
	 * fragment and sends nothing.
	 */
	public void doPostAction(JSONObject jo)
	{
		Logger.d(THIS_FILE, "PostAction1 : " + getJson().toString());
		Logger.d(THIS_FILE, "PostAction2 : " + jo.toString());
		Logger.d(THIS_FILE, "PostAction3 : " + getOperation());
		if (getOperation() != null)
		{
			if ((getPopup() == null) && (getFragment() == null))
			{
				ActionApi api = new ActionApi(MainApplication.applicationContext);
				api.sendOp(getOperation(), jo.toString());
			}
		}
		if (getFragment() != null)
		{
			clickToOpenFragment();
		}
		if (getPopup() != null)
		{
			clickToPopup();
		}

	}

	/**
	 * value must be a JSON array of option labels; one button is added per element, in order, each
	 * given its index. A parse error keeps the buttons added so far. A non-null selection checks
	 * the saved id and makes every button unclickable, and it must be integer text, otherwise
	 * Integer.valueOf throws.
	 */
	public View getRadioView()
	{
		if (getName() != null)
		{
			radioGroup = getBaseRadioGroupView();
			try
			{
				Logger.d(THIS_FILE, "Radio " + getName());
				JSONArray ja = new JSONArray(getValue());
				for (int x = 0; x < ja.length(); x++)
				{
					Logger.d(THIS_FILE, "Radio++ " + ja.getString(x));

					RadioButton radioButton = getBaseRadioButtonView(ja.getString(x), x);
					radioGroup.addView(radioButton);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			if (getSelection() != null)
			{
				radioGroup.check(Integer.valueOf(getSelection()));
				for (int i = 0; i < radioGroup.getChildCount(); i++)
				{
					radioGroup.getChildAt(i).setClickable(false);
				}
			}

			return radioGroup;
		}
		return null;
	}

	/**
	 * -1 before getRadioView has run; getCheckedRadioButtonId also gives -1 when no button is
	 * checked.
	 */
	public int getRadioSelection()
	{
		if (radioGroup != null)
		{
			return radioGroup.getCheckedRadioButtonId();
		}
		else
		{
			return -1;
		}

	}

	/**
	 * Loads the class named by the fragment package prefix, the fragment field and the suffix
	 * "Fragment", so a value F loads FFragment. It must be a Fragment subclass with a public
	 * constructor taking one String, which receives the text of jo_params. The new instance goes
	 * to MainApplication.switchFragment. Any reflection failure is only printed, and nothing
	 * opens.
	 */
	@SuppressWarnings("unchecked")
	private void clickToOpenFragment()
	{
		try
		{
			Logger.d(THIS_FILE, "Click open " + getFragment());
			Logger.d(THIS_FILE, "Click open " + getParamsObject().toString());
			Class<? extends Fragment> fr_class = (Class<? extends Fragment>) Class
					.forName("com.belvafen.circle.app.fragment." + getFragment() + "Fragment");
			Constructor<? extends Fragment> construct = fr_class
					.getConstructor(new Class[]
					{ String.class });
			Fragment fr_object = construct.newInstance(getParamsObject().toString());
			MainApplication.switchFragment(fr_object);
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Uses the popup value as a class name inside the api package and only constructs it with the
	 * text of jo_params, so any visible effect comes from that constructor. Failures are only
	 * printed.
	 */
	private void clickToPopup()
	{
		try
		{
			Class<?> popup_class = Class
					.forName("com.belvafen.circle.app.api." + getPopup());
			Constructor<?> construct = popup_class
					.getConstructor(new Class[]
					{ String.class });
			construct.newInstance(getParamsObject().toString());
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}

	}

}
