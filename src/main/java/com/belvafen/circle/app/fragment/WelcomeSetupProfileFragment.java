/*
 * Runs the profile step of the setup flow. It fills name, nickname, birthday, gender and picture
 * from the stored profile, lets the user edit them, and posts the result to the web API. Three
 * static flags for name, birthday and gender are updated by each listener and by the nested date
 * picker, and validateEntry enables Next only when all three are true. The picture comes from the
 * camera, after two chained permission checks, or from a gallery screen, and is then cropped and
 * handled by UploadApi; when an upload completes, cached copies are deleted and the picture
 * reloaded. Next runs SubmitDataTask, which moves to the tutorial on success or back to login on
 * failure, while Skip hands over to the next setup fragment without saving.
 */
package com.belvafen.circle.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.LoginActivity;
import com.belvafen.circle.app.activity.PermissionActivity;
import com.belvafen.circle.app.activity.SetupActivity;
import com.belvafen.circle.app.activity.TutorialActivity;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.api.UploadApi;
import com.belvafen.circle.app.api.UserApi;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.local_image_upload.GellaryImageLoadActivity;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.squareup.picasso.Picasso;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeSetupProfileFragment extends Fragment{
	
	/**
	 * Log tag used by the upload and submit logging.
	 */
	private static String THIS_FILE = "Setup Profile Fragment";
	private EditText get_name;
	private static Button Y_birthday_button;
	private static Button M_birthday_button;
	private static Button D_birthday_button;
	private Button M_gender_button;
	private Button F_gender_button;
	/**
	 * Selected gender: "" until a value is loaded or clicked, otherwise "M" or "F"; when empty it
	 * is left out of the save request.
	 */
	private String gender;
	/**
	 * The three flags are static so that the static validateEntry and the static nested
	 * DatePickerFragment can set and read them.
	 */
	private static boolean fullname_set;
	private static boolean birthday_set;
	private static boolean gender_set;
	/**
	 * Static so that validateEntry can toggle it; it starts unclickable and is enabled only once
	 * all three flags are true.
	 */
	private static Button next_button;
	private static Button skip_button;
	private AQuery aq;
	private static boolean image_set;
	private TextView user_nickname;
	private WebURLApi WebURL;
	/**
	 * Static so that DatePickerFragment can seed the picker from the loaded birthday; it holds the
	 * profile fields read by getUserProfile in onCreateView.
	 */
	private static ActionApi actionAPI;
	private RelativeLayout welcome_profile_pic_layout;
	private ImageView get_profile_pic;
	private UploadApi uploadfile;
	/**
	 * Content URI created by showCameraApp for the camera to write into; onActivityResult later
	 * passes the same URI to performCrop.
	 */
	private Uri fileUri;
	private RelativeLayout get_photo_layout;
	/**
	 * Full-image URL built in loadUserImage from the image base URL and the upper-cased nickname.
	 */
	private String big_thumb_url;
	private InputMethodManager imm;
	private ImageButton profile_camera_button;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.activity_welcome_profile, null, false);
		WebURL = new WebURLApi(getActivity());
		getActivity().setTitle(LocaleController.getString("setup_profile_title", R.string.setup_profile_title));
		actionAPI = new ActionApi(getActivity());
		// getUserProfile has to run before the lines below, since name, nickname, birthday and
		// gender are read from actionAPI right after it.
		actionAPI.getUserProfile();
		next_button = (Button) view.findViewById(R.id.next_button);
		skip_button = (Button) view.findViewById(R.id.button2);
		M_gender_button = (Button) view.findViewById(R.id.M_gender_button);
		F_gender_button = (Button) view.findViewById(R.id.F_gender_button);
		D_birthday_button = (Button) view.findViewById(R.id.D_birthday_button);
		M_birthday_button = (Button) view.findViewById(R.id.M_birthday_button);
		Y_birthday_button = (Button) view.findViewById(R.id.Y_birthday_button);
		get_name = (EditText) view.findViewById(R.id.get_name);
		user_nickname = (TextView) view.findViewById(R.id.welcome_profile_nickname);
		// Next starts disabled; the name, birthday and gender checks below enable it through
		// validateEntry once all three are filled.
		next_button.setClickable(false);
		welcome_profile_pic_layout = (RelativeLayout) view.findViewById(R.id.welcome_profile_pic_layout);
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		get_profile_pic = (ImageView) view.findViewById(R.id.get_profile_pic);
		loadUserImage();

		// A profile with no name holds the text "null", which is not shown; an empty name is shown
		// but does not count as set.
		if(!actionAPI.name.equalsIgnoreCase("null")) {
			get_name.setText(actionAPI.name);
		}
		user_nickname.setText(actionAPI.nickname);
		// The text watcher is attached only after the name is filled in, so setting the text does
		// not fire it and the flag is set here by hand.
		if(!actionAPI.name.equalsIgnoreCase("") && !actionAPI.name.equalsIgnoreCase("null")) {
			fullname_set = true;
			validateEntry();
		}
		
		get_name.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Any non-empty text, even spaces, counts as a name; clearing the field disables
				// Next again.
				if (s.length()>0){
					fullname_set=true;
					validateEntry();
				}else{
					fullname_set=false;
					validateEntry();
				}
			}
		});

		// Tapping the picture offers two sources: Camera goes through permission checks first,
		// while Gallery opens the picker screen at once.
		welcome_profile_pic_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//open alert dialog to select profile picture.
				android.app.AlertDialog alertDialog = new android.app.AlertDialog(getActivity()) {
				};
				alertDialog.setTitle("Select Your Photo");
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Camera", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						((com.belvafen.circle.app.activity.PermissionActivity)MainApplication.applicationActivity).setPermissionListener(new com.belvafen.circle.app.activity.PermissionActivity.PermissionListener() {
							@Override
							public void onPermissionGranted(int requestCode) {
								if (requestCode == 2) {
									((com.belvafen.circle.app.activity.PermissionActivity)MainApplication.applicationActivity).checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, 9);
								} else if (requestCode == 9){
									showCameraApp();
								}
							}

							@Override
							public void onPermissionDenied(int requestCode) {

							}

							@Override
							public void onPermissionPermanantDenied(int requestCode) {

							}
						});

						if (MainApplication.applicationActivity instanceof com.belvafen.circle.app.activity.PermissionActivity) {
							((com.belvafen.circle.app.activity.PermissionActivity)MainApplication.applicationActivity).checkPermissions(Manifest.permission.CAMERA, 2);
						}
					}
				});

				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Gallery", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(getActivity(), GellaryImageLoadActivity.class);
						// PICK_IMAGE marks the gallery result, which onActivityResult passes to
						// uploadfile.
						startActivityForResult(intent, UploadApi.PICK_IMAGE);
					}
				});

				// Showing Alert Message
				alertDialog.show();
			}
		});
		// One instance per view; it receives the camera URI, every activity result and the
		// upload-complete listener.
		uploadfile = new UploadApi(getActivity());
		uploadfile.setThumb(get_profile_pic);
		// wait for the upload to finish to reload the profile picture
		uploadfile.setOnUploadPhotoCompleteListener(new UploadApi.onUploadImageListener() {
			@Override
			public void onUploadComplete() {
				Logger.d(THIS_FILE,"on upload picture complete");
				// Clears AQuery's bitmap cache and deletes its cached files for the thumbnail and
				// full-image URLs on a background thread; both URLs are a base URL plus the
				// upper-cased nickname, so they stay the same for a new picture. onPostExecute
				// then reloads the picture on the main thread.
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						BitmapAjaxCallback.clearCache();
						String thumb_url = ((MainApplication)MainApplication.applicationActivity.getApplication()).getWebURLApi().thumb_url+ MainApplication.account.nickname.toUpperCase();
						String image_url = ((MainApplication)MainApplication.applicationActivity.getApplication()).getWebURLApi().image_url+ MainApplication.account.nickname.toUpperCase();

						if (MainApplication.getAquery().getCachedFile(thumb_url) != null) {
							MainApplication.getAquery().getCachedFile(thumb_url).delete();
						}
						if (MainApplication.getAquery().getCachedFile(image_url) != null) {
							MainApplication.getAquery().getCachedFile(image_url).delete();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						loadUserImage();
					}
				};
				task.execute();

			}
		});

		next_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Saving runs in SubmitDataTask; the button is enabled only when all three fields
				// are set.
				new SubmitDataTask().execute();
			}
		});
		
		skip_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Skip moves on without sending anything; switchFragment does nothing unless the
				// host is SetupActivity.
				switchFragment(new WelcomeSetupFrenFragment());
			}
		});
		
		if (actionAPI.birthday!=null) {
			if(!actionAPI.birthday.equalsIgnoreCase("null")) {
				// The stored birthday is read as year-month-day, optionally followed by a space
				// and a time: "1990-05-17 00:00:00" becomes "1990-05-17" and then {"1990", "05",
				// "17"}.
				String[] birthdaylist = actionAPI.birthday.split(" ")[0].split("-");
				birthday_set=true;
				validateEntry();
				Y_birthday_button.setText(birthdaylist[0]);
				M_birthday_button.setText(birthdaylist[1]);
				D_birthday_button.setText(birthdaylist[2]);
			}
		}
		
		// All three date buttons open the same picker, which fills all three at once.
		D_birthday_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDatePickerDialog(v);
			}
		});
		
		M_birthday_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDatePickerDialog(v);
			}
		});
		
		Y_birthday_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDatePickerDialog(v);
			}
		});
		
		// If the stored gender is neither M nor F, this stays empty until a button is clicked.
		gender="";
		
		
		// The stored gender preselects a button with the same styling the click listeners use: the
		// chosen button gets white text, and the other gets a white background with text in the
		// theme's ColorTheme color.
		if (actionAPI.gender.equalsIgnoreCase("M")) {
			gender = "M";
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = getActivity().getTheme();
			// With resolveRefs set to true, resolveAttribute leaves the final color value in
			// typedValue.data.
			theme.resolveAttribute(R.attr.ColorTheme, typedValue, true);
			M_gender_button.setBackgroundColor(android.R.color.transparent);
			M_gender_button.setTextColor(Color.WHITE);
			F_gender_button.setBackgroundColor(Color.WHITE);
			F_gender_button.setTextColor(typedValue.data);
			gender_set=true;
			validateEntry();
		} else if (actionAPI.gender.equalsIgnoreCase("F")) {
			gender = "F";
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = getActivity().getTheme();
			theme.resolveAttribute(R.attr.ColorTheme, typedValue, true);
			M_gender_button.setBackgroundColor(Color.WHITE);
			M_gender_button.setTextColor(typedValue.data);
			F_gender_button.setBackgroundColor(android.R.color.transparent);
			F_gender_button.setTextColor(Color.WHITE);
			gender_set=true;
			validateEntry();
		}
		
		M_gender_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gender="M";
				TypedValue typedValue = new TypedValue();
				Resources.Theme theme = getActivity().getTheme();
				theme.resolveAttribute(R.attr.ColorTheme, typedValue, true);
				M_gender_button.setBackgroundColor(android.R.color.transparent);
				M_gender_button.setTextColor(Color.WHITE);
				F_gender_button.setBackgroundColor(Color.WHITE);
				F_gender_button.setTextColor(typedValue.data);
				gender_set=true;
				validateEntry();
			}
		});
		
		F_gender_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gender="F";
				TypedValue typedValue = new TypedValue();
				Resources.Theme theme = getActivity().getTheme();
				theme.resolveAttribute(R.attr.ColorTheme, typedValue, true);
				F_gender_button.setBackgroundColor(android.R.color.transparent);
				F_gender_button.setTextColor(Color.WHITE);
				M_gender_button.setBackgroundColor(Color.WHITE);
				M_gender_button.setTextColor(typedValue.data);
				gender_set=true;
				validateEntry();
			}
		});
		
		// Enter hides the keyboard; returning false lets the key event continue to normal
		// handling.
		get_name.setOnKeyListener(new View.OnKeyListener() {

	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
	                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
	                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
	            }
	            return false;
	        }
	    });
		
		
		return view;
	}


	/**
	 * Creates an empty MediaStore image entry titled IMG_ plus a yyyyMMdd_HHmmss timestamp, and
	 * asks the camera app to write its photo into that URI via EXTRA_OUTPUT. The URI is kept in
	 * fileUri and given to uploadfile for the later crop. If no app handles the capture intent, a
	 * toast is shown instead.
	 */
	private void showCameraApp() {
		try {
			Date date = new Date(System.currentTimeMillis());
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String timeStamp = simpleDateFormat.format(date);
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, "IMG_" + timeStamp + (".jpeg"));

			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			fileUri = getActivity().getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
					fileUri);

			uploadfile.setFileUri(fileUri);

			// CAMERA_CAPTURE marks the camera result; onActivityResult hands its photo to the crop.
			startActivityForResult(i, UploadApi.CAMERA_CAPTURE);

		} catch (ActivityNotFoundException anfe) {
			Toast toast = Toast.makeText(getActivity(), "Whoops" +
							" - your device doesn't support capturing images!",
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	/**
	 * Builds the full-image URL from the image base URL and the upper-cased nickname, and shows it
	 * with Picasso. If building the URL throws, the error is only printed and no URL is set on
	 * low_pic. The fallback is a default thumbnail chosen from msisdn and gender.
	 */
	private void loadUserImage() {
		aq = new AQuery(getActivity());
		ImageApi low_pic = new ImageApi(getActivity());
		
		MainApplication.reloadAccount();
		
		try
        {
			
			MainApplication myApplication = (MainApplication) getActivity().getApplication();
			big_thumb_url = ((MainApplication)myApplication).getWebURLApi().image_url+ MainApplication.account.nickname.toUpperCase();
			Logger.d("big_thumb_url",big_thumb_url);
			low_pic.url(big_thumb_url);

        }catch(Exception e){
        	e.printStackTrace();
        }
		
		low_pic.fallback(ImageApi.getDefaultUserThumbnail(actionAPI.msisdn, actionAPI.gender));
		Picasso.with(get_profile_pic.getContext())
				.load(low_pic.getBigImage(0).getUrl())
				.into(get_profile_pic);

	}
	
	/**
	 * Static, as the support fragment manager requires of a DialogFragment it may recreate, so it
	 * reaches the outer state only through the static fields.
	 */
	public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Seeds the picker from the stored birthday when there is one, otherwise from today.
            // DatePickerDialog months are 0-based, so "05" becomes 4.
            if (actionAPI.birthday != null && !actionAPI.birthday.equalsIgnoreCase("null")) {
            	String [] birthdaylist = actionAPI.birthday.split(" ")[0].split("-");
            	year = Integer.valueOf(birthdaylist[0]);
            	month = Integer.valueOf(birthdaylist[1]) - 1;
            	day = Integer.valueOf(birthdaylist[2]);

            }

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Builds a java.sql.Date with the deprecated constructor, which takes years since 1900 and
         * a 0-based month. It formats the date as dd-MM-yyyy and splits it, so index 2 is the year
         * and index 0 the day. For 1990, month 4, day 17 this gives "17-05-1990", and the buttons
         * read 1990, 05 and 17, the same zero-padded form as the stored birthday.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
        	String pattern = "dd-MM-yyyy";
        	SimpleDateFormat format = new SimpleDateFormat(pattern);
        	Date normalDate = new Date(year-1900, month, day);
        	Logger.d("DateHere", format.format(normalDate).toString());
        	String [] birthdaylist = format.format(normalDate).split("-");
        	Y_birthday_button.setText(birthdaylist[2]);
    		M_birthday_button.setText(birthdaylist[1]);
    		D_birthday_button.setText(birthdaylist[0]);
    		
    		birthday_set=true;
    		validateEntry();
        }
    }
	
    /**
     * Next is enabled only when the name, gender and birthday flags are all true; setEnabled and
     * setClickable are always changed together.
     */
    private static void validateEntry() {
    	if ((!fullname_set)||(!gender_set)||(!birthday_set)) {
    		next_button.setClickable(false);
    		next_button.setEnabled(false);
    	}else{
    		next_button.setClickable(true);
    		next_button.setEnabled(true);
    	}
    }
	
	
	/**
	 * Passes the fragment to SetupActivity.switchContent with the argument "50"; any other host
	 * leaves the screen unchanged.
	 */
	private void switchFragment(Fragment fragment) {
		Logger.d("fragmentswitching",getActivity().toString());
		if (getActivity() == null) {
			Logger.d("fragmentswitching","return");
			return;
		}
		
			if (getActivity() instanceof SetupActivity) {
				Logger.d("fragmentswitching","switchprogress");
				SetupActivity fca = (SetupActivity) getActivity();
				fca.switchContent(fragment,"50");
			}
		}
	
	/**
	 * Each call shows a new DatePickerFragment tagged "datePicker"; the view argument is not used.
	 */
	public void showDatePickerDialog(View v) {
		DatePickerFragment newFragment = new DatePickerFragment();
		newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * A successful camera capture first passes the saved photo URI to performCrop. After that,
	 * every result, including gallery and crop results, goes to uploadfile.onActivityResult.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == UploadApi.CAMERA_CAPTURE && resultCode == Activity.RESULT_OK)
			uploadfile.performCrop(fileUri);
		uploadfile.onActivityResult(requestCode, resultCode, data);
		// uploadfile sets crop when the result should be cropped next. The flag is cleared before
		// the crop is started with PIC_CROP, so that when its result comes back it does not start
		// another crop.
		if(uploadfile.crop){
			uploadfile.crop = false;
			startActivityForResult(uploadfile.cropIntent, UploadApi.PIC_CROP);
		}
	}

	/**
	 * Below API 11 the focused view is taken from the window and hidden with flag 0; otherwise it
	 * is taken from the activity and hidden with HIDE_NOT_ALWAYS. Nothing happens when no view has
	 * focus.
	 */
	@SuppressWarnings("deprecation")
	private void hideKeyboard()
	{
		if(Build.VERSION.SDK_INT < 11)
		{
			View focus = getActivity().getWindow().getCurrentFocus();
			if (focus != null)
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
		else
		{
			View focus = getActivity().getCurrentFocus();
			if (focus != null)
				imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
/**
 * Shows a progress dialog, sends setUserInfo with the entered fields, and routes the user by the
 * response. AQuery sends the request asynchronously, so doInBackground returns true right after
 * queuing it; all results are handled in the ajax callback, which also dismisses the dialog.
 */
private class SubmitDataTask extends AsyncTask<Void, Void, Boolean> {
		
		ProgressDialog p_dialog;

				@Override
				protected void onPreExecute () {
					p_dialog = ProgressDialog.show(getActivity(), "", "Saving...");
				}
				
							
				@Override
			    protected Boolean doInBackground(Void... params){
					aq = new AQuery(getActivity());
					
					
					Intent intent = new Intent();
					
					String name;
					if(get_name.getText().toString().equals("")){
						name = "";
				    }else{
				    	name = get_name.getText().toString();
				    }
					
					String birthday;
					// The birthday is sent only when the day button has text, joined as
					// year-month-day, for example 1990-05-17, which is the same order onCreateView
					// parses.
					if (!D_birthday_button.getText().toString().equalsIgnoreCase("")){
						birthday = Y_birthday_button.getText().toString()+"-"+M_birthday_button.getText().toString()+"-"+D_birthday_button.getText().toString();
					}else{
						birthday = "";
					}
					intent.setAction("INTENT_FROM_SUBMIT_REG");
					// A fresh ActionApi is loaded to read the lkey and msisdn for the request.
					ActionApi anAPI = new ActionApi(getActivity());
					anAPI.getUserProfile();

					Map<String, Object> POST = new HashMap<String, Object>();
					
					Logger.d(THIS_FILE,"setUserInfo");
					Logger.d(THIS_FILE,"mkey : "+anAPI.sessionkey);
					Logger.d(THIS_FILE,"msisdn : "+anAPI.msisdn);
					Logger.d(THIS_FILE,"setUserInfo");
					
					POST.put("op", "setUserInfo");
					POST.put("lkey", anAPI.getLKey());
					POST.put("msisdn", anAPI.msisdn);
					// An empty name, gender or birthday is left out of the POST map, so blank
					// values for these keys are never sent.
					if (!name.equalsIgnoreCase("")) {POST.put("name", name);}
					if (!gender.equalsIgnoreCase("")) {POST.put("gender", gender);} 
					if (!birthday.equalsIgnoreCase("")) {POST.put("birthday", birthday);}
					
					aq = new AQuery(getActivity());
					
					// HTTP 200 with rcode "1" refreshes the local user info and starts
					// TutorialActivity. Any other rcode, a missing rcode (JSONException) or any
					// other status shows save_failed, puts stage=1 on the current intent and
					// starts LoginActivity. Either way the current intent's extras are copied over
					// and this activity finishes.
					aq.ajax(WebURL.webapi, POST, JSONObject.class, new AjaxCallback<JSONObject>() {
		            	 @Override 
						 public void callback(String url, JSONObject json, AjaxStatus status) {
		            		 Logger.d(THIS_FILE,url+"   "+String.valueOf(json)+POST.toString());
		            		 p_dialog.dismiss();
		        	    	    	 if (status.getCode() == 200) {
		        	    	    		 
		        	    	    		 Logger.d(THIS_FILE,json.toString());
		        	    	    		 try {
											if (json.getString("rcode").equalsIgnoreCase("1")) {
												hideKeyboard();
												//update local userInfo from server
												UserApi userInfoApi = new UserApi();
												userInfoApi.updateUserInfofromServer();
												PreferencesWrapper prefWrapper = new PreferencesWrapper(MainApplication.applicationContext);
												Intent intent = new Intent(getActivity(), TutorialActivity.class);
												// NEW_TASK with CLEAR_TASK removes the setup
												// activities from the back stack, so Back cannot
												// return here.
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
												intent.putExtras(getActivity().getIntent());
												startActivity(intent);
												getActivity().finish();
											}else{
												Toast.makeText(getActivity(),R.string.save_failed,Toast.LENGTH_LONG).show();
												getActivity().getIntent().putExtra("stage",1);
												Intent intent = new Intent(getActivity(), LoginActivity.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
												intent.putExtras(getActivity().getIntent());
												startActivity(intent);
												getActivity().finish();
											}
										} catch (JSONException e) {
											e.printStackTrace();
											Toast.makeText(getActivity(),R.string.save_failed,Toast.LENGTH_LONG).show();
											getActivity().getIntent().putExtra("stage",1);
											Intent intent = new Intent(getActivity(), LoginActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
											intent.putExtras(getActivity().getIntent());
											startActivity(intent);
											getActivity().finish();
										}
	        	    	    	 }else{
	        	    	    		 Toast.makeText(getActivity(),R.string.save_failed,Toast.LENGTH_LONG).show();
	        	    	    		 getActivity().getIntent().putExtra("stage",1);
										Intent intent = new Intent(getActivity(), LoginActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
										intent.putExtras(getActivity().getIntent());
										startActivity(intent);
										getActivity().finish();
	        	    	    	 }
		            	 }
		            	 }.header("x-app-key", "YOUR_APP_KEY")
		            	 .header("x-api-key", new PreferencesWrapper(getContext()).getApiKey()));
					return true;

				}
				
				/**
				 * The result is not used; completion is handled in the ajax callback.
				 */
				@Override
				protected void onPostExecute(Boolean result){
					super.onPostExecute(result);
					}
	
	}
}
