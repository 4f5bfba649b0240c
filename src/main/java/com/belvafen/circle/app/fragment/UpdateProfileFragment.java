/*
 * Lets the user edit their full name, birthday, gender and profile photo, with the fields
 * prefilled from the locally stored account. The photo popup offers a gallery pick, a camera
 * capture followed by a crop, or a reset to a bundled default picture. Each of these leaves a
 * pending source in uploadIntent, resultUri or deleteUri. Pressing update validates the name and
 * birthday, then UpdateProfileTask posts a setUserInfo request. When the server answers with rcode
 * "1", the task uploads the first pending photo source in that order and then shows a fresh
 * UserProfileFragment. Two local broadcast receivers, registered in onCreate and removed in
 * onDestroy, redraw the thumbnail when "edit" or "upload" broadcasts arrive.
 */
package com.belvafen.circle.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.activity.HomeActivitywithoutTabLayout;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.api.UploadApi;
import com.belvafen.circle.app.api.UserApi;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.imageCrop.CropImage;
import com.belvafen.circle.app.imageCrop.CropImageView;
import com.belvafen.circle.app.local_image_upload.GellaryImageLoadActivity;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.view.CircleImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileFragment extends Fragment {
    CircleImageView propic;
    EditText fullNameEdt, nickNameEdt, birthdayEdt;
    RadioButton maleBox, femaleBox;
    RelativeLayout updateBirthdayLayout,editPhotoLayout;
    ImageView birthdayImg;
    Button discardBtn, updateBtn;
    Calendar myCalendar;
    View view;
    private WebURLApi WebURL;
    /**
     * Drives the gender that update sends: false yields "Female", so an unknown or missing stored
     * gender is saved as female unless the user taps male.
     */
    boolean isMale = false;
    AQuery aq;
    UploadApi uploadApi;
   /**
    * Static, so its value is shared by every instance and outlives this fragment; it is set to
    * true on a gallery pick, after a crop and before each upload.
    */
   public static boolean PICK_IMAGE_Image;
   /**
    * Holds the gallery result Intent until the save succeeds; onCreateView nulls it, and a crop or
    * a delete clears it again so that later choices take precedence.
    */
   Intent uploadIntent = new Intent();
   /**
    * Uri of the cropped camera image; it is uploaded only when no gallery Intent is pending.
    */
   Uri resultUri;
   /**
    * Set in showCameraApp before the camera is launched, and read back in onActivityResult to
    * start the cropper on the captured file.
    */
   Uri cameraUri;
   /**
    * Points at the default picture written by deletePhoto; it is the lowest-priority upload source
    * in UpdateProfileTask.
    */
   Uri deleteUri;

    public UpdateProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // Receivers are registered here rather than in onCreateView, so they stay live across view
        // re-creation; onDestroy must unregister these same two instances.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("edit"));
       LocalBroadcastManager.getInstance(getContext()).registerReceiver(upload, new IntentFilter("upload"));
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy keeps getContext usable for the
        // LocalBroadcastManager lookup.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(upload);
        super.onDestroy();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_update_profile, container, false);
        init(view);
        // Clearing the gallery and crop sources on each new view stops a photo chosen in an
        // earlier view from being uploaded by the next save.
        resultUri = null;
        uploadIntent=null;
        myCalendar = Calendar.getInstance();
        WebURL = new WebURLApi(getActivity());
        Account account=new Account();
        // Fills the Account fields from the local database; the fields are only read after this
        // call.
        account.LoadProfileFromDB(getActivity());
        uploadApi=new UploadApi(getActivity());
        aq=new AQuery(getActivity());

        try {
        String name=account.name;
        String birthDay=account.birthday;
        String nickName=account.nickname;
        String gender=account.gender;
        fullNameEdt.setText(name);
        nickNameEdt.setText(nickName);
        birthdayEdt.setText(birthDay);

        // Gender is matched case-insensitively, so "MALE" checks the male button; null or any
        // other value leaves isMale false.
        if(gender==null){
            maleBox.setChecked(false);
            femaleBox.setChecked(false);
        } else if(gender.equalsIgnoreCase("male")){
            maleBox.setChecked(true);
            isMale = true;
        } else if(gender.equalsIgnoreCase("female")){
            femaleBox.setChecked(true);
            isMale = false;
        }

            Log.d("account_info",name+" "+birthDay+" "+nickName+" "+gender);
        }catch (Exception e){
            Log.d("account_error",e.getMessage());
        }
        // monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged before the
        // field is relabelled.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };

        // The dialog opens at myCalendar's date, which is today until a pick is made; the birthday
        // text already shown in the field is not parsed.
        birthdayEdt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //when you click on the dialog box, it opens a date picker dialog instance
                new DatePickerDialog(getActivity(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        discardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without sending anything; the pending photo state stays in this fragment
                // and is never uploaded.
                switchFragment(new UserProfileFragment());
            }
        });
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String username = fullNameEdt.getText().toString();
                    String dob = birthdayEdt.getText().toString();
                    // "Male"/"Female" is mapped to "M"/"F" inside the task, so these literals must
                    // match its equalsIgnoreCase check.
                    String gender = "Male";
                    if(!isMale){
                        gender="Female";
                    }
                    Log.d("h","hssssfdfs");
                    // Checks use trimmed text, so a name of only spaces is rejected; the value
                    // actually sent is the untrimmed username.
                    if (fullNameEdt.getText().toString().trim().equalsIgnoreCase("")) {

                        fullNameEdt.setError("Full Name can't be empty");
                    }  else if (birthdayEdt.getText().toString().trim().equalsIgnoreCase("")) {
                        birthdayEdt.setError("Field can't be empty");
                    }else {

                        // Argument order (name, birthday, gender) must match the params indexes
                        // read in doInBackground.
                        new UpdateProfileTask().execute(username, dob, gender);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception thrown while reading the fields or starting the task falls
                    // back to showing the profile screen.
                    updateFragment();
                }
            }
        });

        // Each tap sets both buttons explicitly and updates isMale, keeping the two choices
        // exclusive and in step with the value that gets sent.
        maleBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                maleBox.setChecked(true);
                femaleBox.setChecked(false);
                isMale = true;

            }
        });

        femaleBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                maleBox.setChecked(false);
                femaleBox.setChecked(true);
                isMale = false;
            }
        });
        editPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(getActivity(), editPhotoLayout);
                //Inflating the Popup using xml file
                popup.getMenuInflater()
                        .inflate(R.menu.context_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Log.d("item_id",String.valueOf(item.getTitle()));

                        if(item.getItemId()==(R.id.upload_photo)) {
                            // Gallery access needs read-storage permission; request code 9 is
                            // handled in onRequestPermissionsResult, which opens the same picker
                            // once permission is granted.
                            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                       9);
                            } else {
                                Intent intent = new Intent(getActivity(), GellaryImageLoadActivity.class);
                                intent.setType(Intent.ACTION_PICK);
                                startActivityForResult(intent, UploadApi.PICK_IMAGE_USER_PROFILE);
                            }
                        }
                        else if(item.getItemId()==R.id.take_photo){
                            // Camera capture uses REQUEST_CODE_PERMISSION_CAMERA and also asks for
                            // write access, because the photo is saved to external storage.
                            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_CODE_PERMISSION_CAMERA);
                            }else {
                                showCameraApp();
                            }
                        }
                        else if(item.getItemId()==R.id.delete_photo){
                            // deletePhoto writes a file to external storage, so it is gated on
                            // write permission under request code 15.
                            if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED){
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},15);
                            }
                            else {
                                deletePhoto();
                            }


                        }

                        return false;
                    }
                });
                popup.show();//showing popup menu
            }
        });
        return view;
    }
    /**
     * Puts a new UserProfileFragment into content_frame and adds the change to the back stack, so
     * Back returns here; it runs both after a successful save and as the fallback when the update
     * click fails.
     */
    private  void updateFragment(){
        UserProfileFragment fragment = new UserProfileFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
       FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.detach(fragment);
        transaction.attach(fragment);
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

    }


    /**
     * Formats with a zero-padded pattern; for example year 1990, monthOfYear 4, day 7 becomes
     * "1990-05-07".
     */
    private void updateLabel() {
        String myFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);

        birthdayEdt.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Only the two known host activity types can switch content, with tag "50"; with any other
     * host, or when the fragment is detached, nothing happens.
     */
    private void switchFragment(Fragment fragment) {
        if (getActivity() == null)
            return;
        else if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).switchContent(fragment, "50");
        } else if (getActivity() instanceof HomeActivitywithoutTabLayout) {
            ((HomeActivitywithoutTabLayout) getActivity()).switchContent(fragment, "50");
        }
    }

    private void init(View view) {
        propic=(CircleImageView) view.findViewById(R.id.user_profile_thumb);
        fullNameEdt=(EditText) view.findViewById(R.id.full_name_edt);
        nickNameEdt=(EditText) view.findViewById(R.id.nickname_edt);
        birthdayEdt=(EditText) view.findViewById(R.id.birthday_edt);
        maleBox=(RadioButton) view.findViewById(R.id.male_checkbox);
        femaleBox=(RadioButton) view.findViewById(R.id.female_checkbox);
        updateBirthdayLayout=(RelativeLayout) view.findViewById(R.id.update_birthday_layout);
        birthdayImg=(ImageView) view.findViewById(R.id.birthday_img);
        discardBtn=(Button) view.findViewById(R.id.discard_btn);
        updateBtn=(Button) view.findViewById(R.id.update_profile_btn);
        editPhotoLayout=(RelativeLayout) view.findViewById(R.id.edit_photo_layout);
        // Disabling click, long click and both kinds of focus makes the nickname display-only,
        // although update never sends it anyway.
        nickNameEdt.setClickable(false);
        nickNameEdt.setLongClickable(false);
        nickNameEdt.setFocusable(false);
        nickNameEdt.setFocusableInTouchMode(false);

        // Must run after propic is assigned, because setPic loads the stored image into it.
        setPic();

    }
    /**
     * Request codes shared by the permission callback and onActivityResult; 9 and 15 are written
     * inline elsewhere.
     */
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 2;
    private static final int CROP_PIC_REQUEST_CODE = 203;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to uploadApi first, before this fragment handles the three
        // request codes below.
        uploadApi.onActivityResult(requestCode,resultCode,data);

        if (requestCode == UploadApi.PICK_IMAGE_USER_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                // The gallery result is only stored here; the image is sent later by
                // UpdateProfileTask and propic is not changed.
                uploadIntent = data;
                uploadApi.crop=true;
                PICK_IMAGE_Image=true;
                Log.d("yes","yes");

            }
        }
        else  if (requestCode== CROP_PIC_REQUEST_CODE) {
            // The crop result is decoded from the returned Intent before resultCode is checked.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == Activity.RESULT_OK) {
                // On a successful crop the new image is shown and broadcast as "take_photo";
                // uploadIntent is then cleared so this crop beats any earlier gallery pick.
                resultUri = result.getUri();
                Log.d("result_urifsd",resultUri.getPath());
                try {

                    uploadApi.crop=true;
                    PICK_IMAGE_Image=true;
                    Picasso.with(getActivity()).load(resultUri).into(propic);
                    Intent intent = new Intent("take_photo");
                    intent.putExtra("image_uri", resultUri.toString());
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                    uploadIntent=null;
                    
                    
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        else if (requestCode== UploadApi.CAMERA_CAPTURE && resultCode == Activity.RESULT_OK) {
            Log.d("file_uri",cameraUri.getPath());
            // Starts the cropper on the captured file with a fixed aspect ratio; passing this
            // fragment routes the result back here as CROP_PIC_REQUEST_CODE.
            CropImage.activity(cameraUri)
                    .setFixAspectRatio(true)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(getContext(),this);
        }
    }
    /**
     * Looks up the DATA column for the Uri and returns the first row's path, or null when the
     * query returns no rows.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        String path = null;
        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            path = cursor.getString(column_index);
        }
        cursor.close();
        return path;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("request_code",String.valueOf(requestCode));
        // Each case checks only the first grant result; for the camera code, granting CAMERA while
        // denying storage still starts the capture.
        switch (requestCode) {
            case 9: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Intent intent = new Intent(getActivity(), GellaryImageLoadActivity.class);
                    intent.setType(Intent.ACTION_PICK);
                    startActivityForResult(intent, UploadApi.PICK_IMAGE_USER_PROFILE);
                }
            }
            break;
            case REQUEST_CODE_PERMISSION_CAMERA: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    showCameraApp();
                }
            }
            break;
            case 15: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                   deletePhoto();
                }

            }
            break;

        }
    }

    private void showCameraApp() {
        try {
            // The timestamp has one-second resolution, so each capture normally gets its own file
            // name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis()));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photo = new File(Environment.getExternalStorageDirectory(), "f_name" + timeStamp + ".jpg");
            // From Android 7 the camera app receives a content Uri from the FileProvider whose
            // authority is stored in resources; older versions get a plain file Uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                Context context = getContext();
                String authorities = getResources().getString(R.string.file_provider_authority);

                cameraUri = FileProvider.getUriForFile(context, authorities, photo);

            } else {

                cameraUri = Uri.fromFile(photo);

            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // The upload helper is told where the photo will land before the capture starts.
            uploadApi.setFileUri(cameraUri);

            startActivityForResult(intent, UploadApi.CAMERA_CAPTURE);
        } catch (ActivityNotFoundException anfe) {
            //display an error message
            String errorMessage = "Whoops - your device doesn't support capturing images!";
            Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }


    /**
     * Treats the "image_uri" extra as a file system path, not a Uri string, then passes the same
     * value on as an "update_now" broadcast.
     */
    public  BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();


            if(action.equalsIgnoreCase("edit")){


                Picasso.with(getContext()).load(Uri.fromFile(new File(intent.getStringExtra("image_uri")))).into(propic);

                Log.d("image_uri",intent.getStringExtra("image_uri"));
                Intent intent1=new Intent("update_now");
                intent1.putExtra("image_uri",intent.getStringExtra("image_uri"));
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent1);


            }


        }

    };
    /**
     * Reads "image_url" from the fragment arguments and loads the big-image URL that ImageApi
     * builds, with default_user set as its fallback; missing arguments throw, and the exception is
     * caught and logged.
     */
    private void setPic(){
        try {

            Bundle bundle=getArguments();
            String imageurl=bundle.getString("image_url");

            ImageApi apiGeneric = new ImageApi(getActivity());
            apiGeneric.url(imageurl);
            apiGeneric.fallback(R.drawable.default_user);

            new AQuery(getActivity());
            Picasso.with(propic.getContext()).load(apiGeneric.getBigImage(0).getUrl()).into(propic);
        }catch (Exception e){
            e.printStackTrace();
            Log.d("image_error",e.getMessage());
        }
    }
    /**
     * Expects the "result" extra to be a file path and shows that file in propic.
     */
    BroadcastReceiver upload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("upload")) {
                String result = intent.getStringExtra("result");
                Picasso.with(getActivity()).load(Uri.fromFile(new File(result))).into(propic);


            }
        }
    };
    /**
     * Clears the gallery and crop sources so that the save reaches the deleteUri branch, then
     * writes the bundled default picture to a fixed external file, replacing any earlier copy.
     */
    private void deletePhoto(){
        uploadIntent = null;
        resultUri = null;

        Bitmap bitmap= BitmapFactory.decodeResource(getActivity().getResources(),
                R.drawable.myprofile_default_user);
        File photo = new File(Environment.getExternalStorageDirectory(), "f_name" + "profile" + ".jpg");

        Uri uri=Uri.fromFile(photo);
        Log.d("external_d",uri.toString());

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(photo);
            // Quality 100 is the highest JPEG setting that compress accepts.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // deleteUri is rebuilt only when the file exists; otherwise it keeps its previous value,
        // which may be null.
        if(photo.exists()){
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                   String authorities =getContext().getResources().getString(R.string.file_provider_authority);

                    deleteUri = FileProvider.getUriForFile(getContext(), authorities, photo);

                } else {

                        deleteUri = Uri.fromFile(photo);

                }
            }catch (Exception e){
                Log.d("upload_error",e.getMessage());
            }

            Log.d("delete_uri",deleteUri.toString());

        }

        Picasso.with(getContext()).load(deleteUri).into(propic);



    }








    /*
     * Sends the edited profile to the server, then uploads any pending picture
     */
    class UpdateProfileTask extends AsyncTask<String, Void, Void>{


        /**
         * Runs off the main thread only long enough to build and queue the request; aq.ajax
         * returns at once and the callback handles the response later.
         */
        @Override
        protected Void doInBackground(String... params) {
            Intent intent = new Intent();
            String full_name = params[0];
            String dob = params[1];
            String gender = params[2];
            // Any gender other than "Male", compared case-insensitively, is sent as "F".
            if(gender.equalsIgnoreCase("Male")){
                gender="M";
            }else{
                gender="F";
            }
            Log.d("info_async",full_name+dob+gender);
            intent.setAction("INTENT_FROM_SUBMIT_REG");
            ActionApi action = new ActionApi(getActivity());
            // Loads the profile before getLKey and msisdn are read on the next lines.
            action.getUserProfile();

            Map<String, String> map = new HashMap<String, String>();
            map.put("op", "setUserInfo");
            map.put("lkey", action.getLKey());
            map.put("msisdn", action.msisdn);
            // Empty values are left out of the request; the click handler already rejects an empty
            // name or birthday.
            if (!full_name.equalsIgnoreCase(""))
                map.put("name", full_name);
            if (!gender.equalsIgnoreCase(""))
                map.put("gender", gender);
            if (!dob.equalsIgnoreCase(""))
                map.put("birthday", dob);
            Logger.e("Request", WebURL.webapi + map.toString());
            aq.ajax(WebURL.webapi, map, JSONObject.class,new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {

                    Logger.e("Response", String.valueOf(json));
                    Log.d("status_code",String.valueOf(status.getCode()));

                    // A status other than 200 shows save_failed; with status 200 but an rcode
                    // other than "1", nothing is shown and the screen stays.
                    if (status.getCode() == 200) {
                        try {
                            Log.d("rcode",json.getString("rcode"));

                            if(json.getString("rcode").equalsIgnoreCase("1")){
                                    UserApi usr = new UserApi();
                                    // The local user info is refreshed from the server before any
                                    // picture is uploaded.
                                    usr.updateUserInfofromServer();
                                PreferencesWrapper preferences = new PreferencesWrapper(MainApplication.applicationContext);

                                // Only one photo source is uploaded per save, checked in the order
                                // gallery Intent, cropped Uri, default-picture Uri.
                                if(uploadIntent!=null) {
                                    uploadApi.crop = true;
                                    PICK_IMAGE_Image = true;

                                    uploadApi.uploadImage(uploadIntent);
                                }
                                else if(resultUri!=null) {
                                    Log.d("camera_upload","yes");
                                    Intent intent=new Intent();
                                    // The crop is passed as a file path in "result" and is also
                                    // set as the activity's result.
                                    intent.putExtra("result",resultUri.getPath());
                                    getActivity().setResult(Activity.RESULT_OK,intent);
                                    uploadApi.uploadImage(intent);
                                }
                                else if(deleteUri!=null){
                                    Intent intent=new Intent();
                                    uploadApi.crop = true;
                                    PICK_IMAGE_Image = true;
                                    String path=deleteUri.getPath();
                                    Log.d("external_e",path);
                                    intent.putExtra("result",path);
                                    // A "delete" broadcast carries the default file's path to
                                    // listeners before the upload starts.
                                    Intent int1=new Intent("delete");
                                    int1.putExtra("image_uri",path);
                                    getActivity().setResult(Activity.RESULT_OK,intent);
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(int1);

                                    // The file Uri is handed to uploadApi before uploadImage,
                                    // matching the order used for camera captures.
                                    uploadApi.setFileUri(deleteUri);
                                    uploadApi.uploadImage(intent);
                                }

                                // This call runs after every branch above.
                                updateFragment();
                            }
                        } catch (JSONException e) {
                            // Thrown when the response has no "rcode"; the error is only logged.
                            Log.d("update_error",e.getMessage());
                        }
                    } else {
                        Toast.makeText(getActivity(),R.string.save_failed, Toast.LENGTH_LONG).show();
                    }
                }

            }.header("x-app-key", "YOUR_APP_KEY").header("x-api-key", new PreferencesWrapper(getContext()).getApiKey()));
            return null;
        }
    }


}
