/*
 * Shows the wallet menu as a grid and opens the payment screen that matches the tapped tile; it
 * also holds a profile refresh path that copies the reloaded account into text and image views.
 * onCreateView binds a WalletAdapter to the grid, and each tap is turned into a fragment handed to
 * MainApplication.switchFragment. For a refresh, updateProfileUI asks UserApi for fresh data with
 * this fragment as listener, and onUpdateUserInfo(true) then runs updateUI. Camera, gallery and
 * crop requests go out with codes 3, 1 and 2, and onActivityResult passes each result to
 * uploadfile.
 */
package com.belvafen.circle.wallet.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.adapter.MlStatusAdapter;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.api.OnUpdateUser;
import com.belvafen.circle.app.api.UploadApi;
import com.belvafen.circle.app.api.UserApi;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.db.UserProfile;
import com.belvafen.circle.app.utils.DateUtils;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.wallet.adapter.WalletAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletOverviewFragment extends Fragment implements OnUpdateUser{
	/**
	 * Tag used in the log call of onUpdateUserInfo.
	 */
	private static String THIS_FILE = WalletOverviewFragment.class.getSimpleName();
	private PreferencesWrapper prefs;
	private Account account;
	private View primaryView;
	private View headerView;
	private ListView listView;
	
	private LinearLayout nameLayout;
	private LinearLayout genderLayout;
	private LinearLayout birthdayLayout;
	private LinearLayout nicknameLayout;
	private LinearLayout statusidLayout;
	
	private UserProfile userprofile;
	private AQuery aq;
	private TextView nickname;
	private ImageView thumb;
	private ImageView user_kast_thumb;
	private TextView user_kast_nickname;
	private TextView user_kast_timestamp;
	private TextView name;
	private TextView mlstatus;
	private TextView gender;
	private ImageView gender_image;
	private static TextView birthday;
	private TextView follower_num;
	private TextView following_num;
	private TextView friends_num;
	private TextView points;
	private TextView statusID;
	private ImageView statusID_img;
	private ImageView user_rank;
	
	private UploadApi uploadfile;
	private MlStatusAdapter mlstatusAdapter;
	
	private LinearLayout follower_layout;
	private LinearLayout following_layout;
	private LinearLayout friends_layout;
	private LinearLayout pointLayout;
	private LinearLayout profile_rank_layout;

	private TextView mlstatus_num;
	private RelativeLayout mlstatusLayout;
	
	private RelativeLayout user_profile_thumb_sub_layout;
	private LinearLayout profile_kast;
	private TextView rank_fren_text;
	
	private static ActionApi actionAPI;
	
	private String msisdn;
	private JSONObject json_data = null;
	private Bitmap bitmap;
	private Uri fileUri;
	
	private ArrayList<FollowDetails> mList;
	private String uploadpath;
	private Dialog alertfullname;
	private AlertDialog alertgender;
	private WebURLApi WebURL;
	
	private GridView walletGridView;
	private WalletAdapter walletAdapter;
	
	/**
	 * Parses mData as JSON into a local that is then dropped, so no field is set; a JSONException
	 * is printed and not rethrown.
	 */
	public WalletOverviewFragment(String mData)
	{
		JSONObject jsonDatas = null;
		try {
			jsonDatas = new JSONObject(mData);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	public WalletOverviewFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated with a null parent and not attached, so the fragment manager adds
		// the returned view itself.
		primaryView = inflater.inflate(R.layout.activity_wallet, null, false);
		
		walletGridView=(GridView)primaryView.findViewById(R.id.wallet_gridView);
		// The adapter is given the host activity, so the cast needs an AppCompatActivity host or
		// it throws ClassCastException.
		walletAdapter=new WalletAdapter((AppCompatActivity)getActivity());
		walletGridView.setAdapter(walletAdapter);
		
		walletGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view,
	            int position, long id) {
	        	// Tiles map to screens by comparing WalletAdapter.category at the tapped position
	        	// with PAY, RECEIVE, BALANCE and CARD, ignoring case; a label that matches none of
	        	// them does nothing.
	        	if (WalletAdapter.category[position].equalsIgnoreCase(WalletAdapter.PAY))
	        		MainApplication.switchFragment(new QrCodeShowFragment());
	        	else if(WalletAdapter.category[position].equalsIgnoreCase(WalletAdapter.RECEIVE))
	        		MainApplication.switchFragment(new QrCodeReadFragment());
	        	else if(WalletAdapter.category[position].equalsIgnoreCase(WalletAdapter.BALANCE))
	        		MainApplication.switchFragment(new BalanceFragment());
	        	else if(WalletAdapter.category[position].equalsIgnoreCase(WalletAdapter.CARD)){
	        		MainApplication.switchFragment(new CardOverviewFragment());
	        	}
	        }
	    });

		
		return primaryView;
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
	public void onValidateUser(Boolean Validated) {
	}
	
	@Override
	public void onUpdateUserInfo(Boolean Updated) {
		// Only a true result refreshes the views; false or a failed update leaves them as they
		// were.
		if(Updated)
		{
			Log.d(THIS_FILE, "Update UI");
			updateUI();
		}
	}
	
	/**
	 * Parse and JSON errors from the request are printed and swallowed, so callers never see them
	 * and the views stay unchanged.
	 */
	public void updateProfileUI()
	{
		try {
			getUserProfile();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void showImageDialog(){
		AlertDialog camera_gallery = new AlertDialog(getActivity()) {};
		camera_gallery.setTitle("Select Your Photo");
		DialogInterface.OnClickListener cameraListener =
		  new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int item) {
		    	  try{
					// The capture time stamp names the new image, giving titles like IMG_ followed
					// by eight date digits, an underscore and six time digits, then .jpeg.
					String nowTime = new SimpleDateFormat(
							"yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis()));
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, "IMG_"+nowTime+".jpeg");
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The empty MediaStore row is created before the camera starts, so
					// EXTRA_OUTPUT can point the camera at it and uploadfile knows which Uri the
					// photo will be written to.
					fileUri = getActivity().getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							values);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
					uploadfile.setFileUri(fileUri);
					// Request code 3 marks a camera result when it comes back through
					// onActivityResult.
					startActivityForResult(intent, 3);
		    	  }
		    	  catch (ActivityNotFoundException e) {
					Toast toast = Toast
							.makeText(getActivity(),
									"Whoops - your device doesn't support capturing images!",
									Toast.LENGTH_SHORT);
					toast.show();
				  }
		      }
		  };
		
		  DialogInterface.OnClickListener galleryListener =
		  new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int item) {
		    	    Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// Request code 1 marks a gallery pick.
					startActivityForResult(
							Intent.createChooser(intent, "Select Picture"),
							1);
		      }
		  };
		
		// Setting the positive and neutral buttons shows both choices; tapping either also closes
		// the dialog.
		camera_gallery.setButton(AlertDialog.BUTTON_POSITIVE,"Camera", cameraListener);
		camera_gallery.setButton(AlertDialog.BUTTON_NEUTRAL,"Gallery", galleryListener);
		
		camera_gallery.show();
	}
	
	/**
	 * The request answers through the OnUpdateUser callbacks, so the views change only later, when
	 * onUpdateUserInfo runs.
	 */
	private void getUserProfile() throws ParseException, JSONException
	{
		UserApi userAPI = new UserApi();
		userAPI.setListener(this);
		userAPI.updateUserInfofromServer();
	}
	
	/**
	 * Every value shown is read from MainApplication.account after it is reloaded, so the order
	 * matters: reloadAccount must run before any field is read.
	 */
	private void updateUI()
	{
		MainApplication.reloadAccount();
		this.userprofile = new UserProfile(getActivity());
		ImageApi image = new ImageApi(MainApplication.applicationContext);
		// The avatar URL is image_url followed by the nickname in upper case, so nickname "ann"
		// asks for image_url + "ANN"; the fallback thumbnail is chosen from the msisdn and gender.
		image.url(MainApplication.getWebURLApi().image_url+MainApplication.account.nickname.toUpperCase());
		image.fallback(ImageApi.getBigThumbnail(MainApplication.account.msisdn.toString(),MainApplication.account.gender.toString()));
		// refresh(true) makes the loader fetch again rather than reuse an older image for the same
		// URL.
		image.refresh(true);
		aq.id(thumb).image(image.getInstantBigImage(0));
		
		mlstatus_num.setText(MainApplication.account.mlstatus_no);
		
		// The server sends the text "null" for a missing name, compared ignoring case, so "NULL"
		// also gets the localized no-name label.
		if(MainApplication.account.name.equalsIgnoreCase("null"))
		{
			name.setText(LocaleController.getString("user_noname", R.string.user_noname));
		}
		else
		{
			name.setText(MainApplication.account.name.toString());
		}
		
		if(!MainApplication.account.nickname.equalsIgnoreCase("null"))
		{
			nickname.setText(MainApplication.account.nickname);	
		}
		
		follower_num.setText(MainApplication.account.follower_no);
		// Counts arrive as strings: "0" leaves the row unclickable while "12" enables it, and a
		// string that is not a number makes Integer.valueOf throw NumberFormatException.
		if(Integer.valueOf(MainApplication.account.follower_no) > 0)
		{
			follower_num.setEnabled(true);
			follower_layout.setClickable(true);
		}
		else
		{
			follower_layout.setClickable(false);
		}
		
		following_num.setText(MainApplication.account.following_no);
		if(Integer.valueOf(MainApplication.account.following_no) > 0)
		{
			following_num.setEnabled(true);
			following_layout.setClickable(true);
		}
		else
		{
			following_layout.setClickable(false);
		}

		friends_num.setText(MainApplication.account.friends_no);
		if(Integer.valueOf(MainApplication.account.friends_no) > 0)
		{
			friends_num.setEnabled(true);
			friends_layout.setClickable(true);
		}
		else
		{
			// This branch turns off the layout, like the follower and following branches above.
			friends_layout.setClickable(false);
		}
	
		points.setText(MainApplication.account.points);
		// A null rank hides the whole rank row; a set rank does not make it visible again here.
		if(MainApplication.account.rank==null)
			profile_rank_layout.setVisibility(View.GONE);
		
		// Only the part before the first space is kept, so a "date time" value loses its time, and
		// a value with no space passes through whole.
		String[] str = MainApplication.account.birthday.split(" ");
		
		// Birthday is called twice with the same part, once to test for the text "null" and once
		// to show the result; on "null" the old text stays.
		if(!userprofile.Birthday(str[0]).equalsIgnoreCase("null"))
		{
			birthday.setText(userprofile.Birthday(str[0]));
		}
									
		// StatusID turns the numeric statusid into a label; Online, Offline and Exclusive, matched
		// ignoring case, each pick a drawable, and any other label keeps the current image.
		if(account.statusid != null)
		{
			statusID.setText(userprofile.StatusID(Integer.valueOf(MainApplication.account.statusid)));
			
			if(userprofile.StatusID(Integer.valueOf(MainApplication.account.statusid)).equalsIgnoreCase("Online"))
			{
				statusID_img.setImageResource(R.drawable.online);
			}

			if(userprofile.StatusID(Integer.valueOf(MainApplication.account.statusid)).equalsIgnoreCase("Offline"))
			{
				statusID_img.setImageResource(R.drawable.offline);
			}
			
			if(userprofile.StatusID(Integer.valueOf(MainApplication.account.statusid)).equalsIgnoreCase("Exclusive"))
			{
				statusID_img.setImageResource(R.drawable.exclusive);
			}
		}
		
		gender.setText(MainApplication.account.gender);
		mlstatus.setText(MainApplication.account.mlstatus);
		user_kast_nickname.setText(MainApplication.account.nickname);

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
		// over, so a bad mlstatustime reaches the catch and the time-ago text is left unchanged.
		format.setLenient(false);

		try {
		    Date date = format.parse(MainApplication.account.mlstatustime);

		    // getTimeAgo gets the status time in epoch milliseconds and turns it into relative
		    // text.
		    user_kast_timestamp.setText(DateUtils.getTimeAgo(date.getTime(), MainApplication.applicationContext));
		} catch (ParseException e) {
		    e.printStackTrace();
		    
		}
	}
	
	@Override
	public void onStop() {
	     super.onStop();
	}
	
	/**
	 * Every result goes to uploadfile first; when it sets crop, the flag is cleared before
	 * cropIntent is launched with code 2, so the crop result coming back does not start a second
	 * crop.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		uploadfile.onActivityResult(requestCode, resultCode, data);
		if(uploadfile.crop)
		{
			uploadfile.crop = false;
			startActivityForResult(uploadfile.cropIntent, 2);
		}
	}
	
	/**
	 * Sleeps 500 ms off the UI thread, then runs updateProfileUI on the UI thread in
	 * onPostExecute; the String parameters are ignored.
	 */
	private class updateUITask extends AsyncTask<String,Void,Boolean>
	{
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... f_params) {
			
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// An interrupt only cuts the wait short; the task still returns true and the
				// refresh still runs.
				e.printStackTrace();
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean flag) {
			super.onPostExecute(flag);
			updateProfileUI();
		}
	}
	@Override
	public void onUpdateMLStatus(Boolean status) {
		
	}
}
