/*
 * Parses JSON array text describing a form into ActionView items, lays them out vertically, and
 * gathers every item's answer when one of them submits. The first element supplies op. When that
 * element has obj, obj holds the item array; otherwise every element is itself an item whose label
 * becomes its value. The builder listens to every item, so a submit merges all submit values,
 * passes them to the submitting item's doPostAction, saves each item's state into form_object, and
 * then notifies the builder's own listener.
 */
package com.belvafen.circle.view;

import android.view.View;
import android.widget.LinearLayout;

import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionViewBuilder implements ActionView.ActionViewListener {
	private static String THIS_FILE = "performActionView";

	private String operation;
	private JSONArray form_object;

	private ArrayList<ActionView> actionViewList = new ArrayList<ActionView>();
	private ArrayList<View> ViewList;

	private String operation_key = "op";
	private String form_object_key = "obj";
	/**
	 * Becomes true once any loaded obj item already has a selection, meaning the form was answered
	 * before.
	 */
	private Boolean answered = false;

	public interface ActionViewBuilderListener {
		public void onButtonSubmit(ActionViewBuilder avb);
	}

	public Boolean getAnswered() {
		return answered;
	}

	public void setAnswered(Boolean answered) {
		this.answered = answered;
	}

	public ActionViewBuilderListener actionViewBuilderListener;

	public void setListener(ActionViewBuilderListener avb) {
		actionViewBuilderListener = avb;
	}

	/**
	 * s must be a JSON array. A parse error, or an empty array where element 0 is missing, is
	 * printed and leaves the item list empty or partly filled.
	 */
	public ActionViewBuilder(String s) {

		try {
			Logger.d(THIS_FILE, "PerformAction " + s);
			JSONArray ja = new JSONArray(s);
			JSONObject jo_temp = ja.getJSONObject(0);
			setJSON(jo_temp);

			if (!jo_temp.isNull(form_object_key)) {

				// obj is read as text and parsed again, so either a nested array or its JSON text
				// works.
				JSONArray ja_form = new JSONArray(jo_temp.getString(form_object_key));

				for (int x = 0; x < ja_form.length(); x++) {
					ActionView av = new ActionView(ja_form.getJSONObject(x)
							.toString());
					av.setListener(this);
					if (av.getSelection() != null) {
						setAnswered(true);
					}
					actionViewList.add(av);
				}
			} else {
				for (int y = 0; y < ja.length(); y++) {
					ActionView av = new ActionView(ja.getJSONObject(y)
							.toString());
					// These items usually have no type, so getView makes buttons, and a button
					// needs value for its text.
					av.setValue(av.getLabel());
					av.setListener(this);
					actionViewList.add(av);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setJSON(JSONObject jo) {
		try {
			if (!jo.isNull(form_object_key)) {
				this.setForm_object(jo.getJSONArray(form_object_key));
			}
			if (!jo.isNull(operation_key)) {
				this.setOperation(jo.getString(operation_key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONObject getJSON() {
		JSONObject jo = new JSONObject();
		try {
			if (getOperation() != null) {
				jo.put(operation_key, getOperation());
			}
			if (getForm_object() != null) {
				jo.put(form_object_key, getForm_object());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	/**
	 * Items whose view is null are left out; each call builds new widgets through getView.
	 */
	public View getActionView() {

		LinearLayout ll = new LinearLayout(MainApplication.applicationContext);

		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(lp);
		for (int x = 0; x < actionViewList.size(); x++) {
			ActionView av = actionViewList.get(x);
			if (av.getView() != null) {
				ll.addView(av.getView());
			}
		}

		return ll;
	}

	public void setActionView(ArrayList<View> view) {
		this.ViewList = view;

	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public JSONArray getForm_object() {
		return form_object;
	}

	public void setForm_object(JSONArray form_object2) {
		this.form_object = form_object2;
	}

	/**
	 * Order matters here. getSubmitValue returns each item's data and also stores its selection,
	 * and getJson runs after it, so form_object keeps the answered state. The builder's op, when
	 * present, replaces the submitting item's op before doPostAction.
	 */
	@Override
	public void onButtonSubmit(ActionView av) {
		Logger.d(THIS_FILE, "Button submit");

		JSONObject jo_post_action = new JSONObject();
		JSONArray ja_form_object = new JSONArray();
		for (int x = 0; x < actionViewList.size(); x++) {
			ActionView a_av = actionViewList.get(x);
			jo_post_action = General.MergeJSONObject(jo_post_action,
					a_av.getSubmitValue());
			Logger.d(THIS_FILE, jo_post_action.toString());
			ja_form_object.put(a_av.getJson());
		}

		Logger.d(THIS_FILE, "JO Post Action : " + jo_post_action.toString());
		if (getOperation() != null) {
			av.setOperation(getOperation());
		}
		av.doPostAction(jo_post_action);
		this.setForm_object(ja_form_object);
		Logger.d(THIS_FILE, "JA Object" + ja_form_object.toString());

		if (actionViewBuilderListener != null) {
			this.actionViewBuilderListener.onButtonSubmit(this);
		}
	}

}
