/*
 * Turns results from image, camera, crop, audio, video and contact pickers into uploads to the
 * messaging server. A host activity builds an instance and may set thumbnail views and a listener.
 * It then starts a picker with one of the request codes below and forwards its onActivityResult
 * here. That switch either prepares a crop intent, decodes and scales an image, or starts one of
 * the inner AsyncTasks. Images travel as a file path, or through the bitmap field that decodeFile
 * fills before it starts a task with no arguments. The tasks open a stream, pass it to
 * HttpFileUploader addressed to the nickname, the groupID or the user's own profile, and report
 * back in onPostExecute on the main thread.
 */
package com.belvafen.circle.app.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.LocationAjaxCallback;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Message;
import com.belvafen.circle.app.fragment.UserProfileFragment;
import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.restImageUpload.BannerImageUpload;
import com.belvafen.circle.app.utils.AsyncTaskResult;
import com.belvafen.circle.app.utils.Logger;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadApi {

    /**
     * Static, so every instance shares one ActionApi and each constructor replaces it. It supplies
     * msisdn, nickname, sessionkey and msgId, and it sends comments.
     */
    private static ActionApi actionAPI;
    private static final String THIS_FILE = "Upload API";
    /**
     * Cleared only by its initializer.
     */
    private String pingstr="";
    public Activity _a;
    /**
     * Set to true by performCrop once a crop activity was found; cropIntent then holds the intent
     * for the caller to start.
     */
    public Boolean crop = false;
    public Intent cropIntent;
    /**
     * Chooses the PIC_CROP branch. When true, the picked file is sent as it is; when false, the
     * cropped bitmap returned by the crop activity is used.
     */
    public Boolean fullimage = false;

    //image pick code
    public static final int PICK_IMAGE = 1;
    public static final int PIC_CROP = 2;
    public static final int CAMERA_CAPTURE = 3;
    public static final int PICK_AUDIO = 4;
    public static final int PICK_VIDEO = 5;
    public static final int VIDEO_CAPTURE = 6;
    public static final int PICK_CONTACT= 7;
    public static final int EDIT_IMAGE = 8;
    public static final int PIC_CROP_BANNER = 9;
    public static final int PICK_IMAGE_USER_PROFILE = 10;
    private WebURLApi WebURL;
    /**
     * Target of the camera capture; CAMERA_CAPTURE hands it on as the data Uri of a synthetic
     * PIC_CROP result.
     */
    public Uri fileUri;
    private String groupID;
    /**
     * Last path chosen for upload; it is only logged by the tasks.
     */
    private String uploadpath;
    /**
     * When non-null, uploads become comments to this nickname; when null, groupID or the profile
     * route is used.
     */
    private String nickname;
    /**
     * Scaled image decoded by decodeFile. The tasks compress it when they are started without a
     * path.
     */
    private Bitmap bitmap;

    private ActionApi actionapi;

    private LocationAjaxCallback locationCallback;

    /**
     * Called from uploadPhotoTask.onPostExecute only when the upload has no error.
     */
    private onUploadImageListener uploadImageListener;
    /**
     * thumb and thumb2 show the decoded bitmap. thumb is reloaded from the server after an upload.
     * bannerthumb is passed to BannerImageUpload.
     */
    public ImageView thumb,thumb2,bannerthumb;
    /**
     * Hidden after a successful photo upload.
     */
    public RelativeLayout plusLayout;


    public RelativeLayout getPlusLayout() {
        return plusLayout;
    }

    public void setPlusLayout(RelativeLayout plusLayout) {
        this.plusLayout = plusLayout;
    }

    public ImageView getBannerthumb() {
        return bannerthumb;
    }

    public void setBannerthumb(ImageView bannerthumb) {
        this.bannerthumb = bannerthumb;
    }


    public ImageView getThumb() {
        return thumb;
    }

    public void setThumb(ImageView thumb) {
        this.thumb = thumb;
    }

    public ImageView getThumb2() {
        return thumb2;
    }

    public void setThumb2(ImageView thumb2) {
        this.thumb2 = thumb2;
    }

    /**
     * Each constructor loads the user profile into the shared actionAPI, so msisdn, nickname and
     * sessionkey can be read when a task runs.
     */
    public UploadApi(Activity activity){
        _a = activity;
        actionAPI = new ActionApi(MainApplication.applicationContext);
        actionAPI.getUserProfile();
        WebURL = new WebURLApi(activity);

    }

    /**
     * Stores the nickname, so image, video, audio and contact results are sent as comments to that
     * user.
     */
    public UploadApi(Activity activity, String nickname){
        _a = activity;
        this.nickname = nickname;
        actionAPI = new ActionApi(MainApplication.applicationContext);
        actionAPI.getUserProfile();
        WebURL = new WebURLApi(activity);

    }

    /**
     * Only groupID is stored and nickname stays null, so uploadPhotoTask takes its group branch.
     */
    public UploadApi(Activity activity, String nickname, String groupID){
        _a = activity;
        this.groupID = groupID;
        actionAPI = new ActionApi(MainApplication.applicationContext);
        actionAPI.getUserProfile();
        WebURL = new WebURLApi(activity);

    }

    public Uri getFileUri() {
        return fileUri;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public void setOnUploadPhotoCompleteListener(onUploadImageListener listener) {
        this.uploadImageListener = listener;
    }

    public interface onUploadImageListener{
        void onUploadComplete();
    }

    /**
     * Prepares a square 256 by 256 crop whose result carries the bitmap in the "data" extra. The
     * non-full-image PIC_CROP branch reads that extra.
     */
    public void performCrop(Uri picUri) {

        try {
            // call the standard crop action intent (the user device may not
            // support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // indicate image type and Uri
            cropIntent.setDataAndType(picUri, "image/*");
            // set crop properties
            cropIntent.putExtra("crop", "true");
            // indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 4);
            cropIntent.putExtra("aspectY", 4);


            // indicate output X and Y
            cropIntent.putExtra("outputX", 256);
            cropIntent.putExtra("outputY", 256);
            // retrieve data on return
            cropIntent.putExtra("return-data", true);
            // Resolving first lets the code address the first matching activity explicitly and
            // grant it read and write access to picUri.
            List<ResolveInfo> list = MainApplication.applicationContext.getPackageManager().queryIntentActivities( cropIntent, 0 );
            // Throwing here sends the no-handler case into the same toast as a failed start.
            if (list.isEmpty()) throw new ActivityNotFoundException();

            Intent i = new Intent(cropIntent);
            ResolveInfo res = list.get(0);
            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // the crop intent is only prepared here, the caller starts it
            this.crop = true;
            this.cropIntent = i;
        } catch (ActivityNotFoundException anfe) {
            Toast toast = Toast.makeText(_a, "Your device dont support crop action", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Reads the MediaStore DATA column of the first row. The cursor is closed in finally whether
     * the read succeeds or throws.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Dispatches on the request code; results that are not RESULT_OK are ignored. Several cases
     * call this method again with PIC_CROP, so all image paths end in the PIC_CROP branch.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        switch (requestCode) {
            case PICK_IMAGE:
                if(resultCode==Activity.RESULT_OK) {

                    if (this.fullimage == false) {

                        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                        StrictMode.setVmPolicy(builder.build());

                        // The picker returns a plain file path in the "result" extra, not a
                        // content Uri.
                        String photoPath = data.getStringExtra("result");

                        if (photoPath != null && !photoPath.isEmpty()) {
                            // create instance of File with the taken image in it
                            File mFile = new File(photoPath);
                            // Only builds cropIntent; the crop result comes back later under
                            // PIC_CROP.
                            performCrop(Uri.fromFile(mFile));

                        }
                    } else {

                        if (MainApplication.getPrefs().getOperator().equalsIgnoreCase("umobile")) {
                            onActivityResult(PIC_CROP, Activity.RESULT_OK, data);
                        } else {
                            onActivityResult(PIC_CROP, Activity.RESULT_OK, data);
                        }
                    }
            }

            break;
            case CAMERA_CAPTURE:
                // the camera wrote the photo to fileUri; a full image is sent as it is
                if(resultCode==Activity.RESULT_OK && fullimage)
                    onActivityResult(PIC_CROP, Activity.RESULT_OK, new Intent().setData(fileUri));
                break;
            case PIC_CROP:
                if(resultCode==Activity.RESULT_OK) {
                    if (fullimage) {

                        String filePath = "";
                        // The profile fragment sets this static flag when its picker returns a
                        // path in "result". It is cleared here, so the next result goes through
                        // the Uri route.
                        if( UserProfileFragment.PICK_IMAGE_Image)
                        {
                            filePath = data.getStringExtra("result");
                            UserProfileFragment.PICK_IMAGE_Image=false;

                        }
                        else
                        {
                            filePath =  General.getRealPathFromURI(_a.getApplicationContext(),  data.getData());
                        }
                        // Falls back to the raw Uri path when the MediaStore lookup gives no path.
                        if (filePath == null)
                        {
                            filePath = data.getData().getPath();
                        }
                        int indexOfhttps = filePath.indexOf("https");

                        if(indexOfhttps!=-1)
                            filePath = filePath.substring(indexOfhttps);



                        Logger.d(THIS_FILE, "Call from crop");
                        Logger.d(THIS_FILE, "File Path : " + filePath);

                           uploadpath = filePath;

                            if (this.nickname != null) {
                                // GlobalVar.ImageUpload picks the target. "thumb_banner" sends the
                                // file straight to the banner upload and skips uploadPhotoTask.
                                if (GlobalVar.ImageUpload.equals("thumb_banner")) {
                                    BannerImageUpload bannerimgupload = new BannerImageUpload();
                                    bannerimgupload.BannerImageUpload(actionAPI.msisdn, filePath, actionAPI.nickname,bannerthumb);

                                } else {


                                    // The comment is sent first. actionAPI.msgId is read only
                                    // afterwards and passed as the second task parameter, so
                                    // onPostExecute can mark that message sent or failed.
                                    actionAPI.sendComment(this.nickname, uploadpath, "json", "image/jpeg");

                                    uploadPhotoTask uploadImageTask = new uploadPhotoTask();
                                    uploadImageTask.execute(filePath, String.valueOf(actionAPI.msgId));

                                }
                            } else {
                                if (GlobalVar.ImageUpload.equals("thumb_banner")) {
                                    BannerImageUpload bannerimgupload = new BannerImageUpload();
                                    bannerimgupload.BannerImageUpload(actionAPI.msisdn, filePath, actionAPI.nickname,bannerthumb);

                                } else {
                                    // With no nickname, no msgId is passed, so onPostExecute skips
                                    // the comment status and only refreshes the thumbnail.
                                    uploadPhotoTask uploadImageTask = new uploadPhotoTask();
                                    uploadImageTask.execute(filePath);

                                }
                            }
                    }else{

                        // Crop branch: the crop activity returned the bitmap inline because
                        // performCrop asked for return-data.
                        Bitmap bitmap = null;
                        try{
                            Bundle extras = data.getExtras();
                            //get the cropped bitmap from extras

                            bitmap = extras.getParcelable("data");

                        } catch (Exception ex){
                            ex.printStackTrace();
                            Toast.makeText(_a.getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
                            // A break inside the try still leaves the switch, so nothing is
                            // written or uploaded.
                            break;
                        }

                        // Fixed cache name, so every crop overwrites the previous temporary file.
                        File file = new File(_a.getCacheDir(), "temp2.jpg");
                        try {
                            file.createNewFile();
                            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024*200);
                            if(bitmap==null) {
                                Toast.makeText(_a, R.string.upload_image_pickup_error, Toast.LENGTH_LONG).show();
                                break;
                            }
                            // JPEG at quality 85. This file is then decoded again, scaled by
                            // decodeFile and compressed once more at 80 by the task.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
                            byte[] bitmapdata = bos.toByteArray();
                            FileOutputStream fos = new FileOutputStream(file);
                            fos.write(bitmapdata);
                            bos.close();
                            fos.flush();
                            fos.close();
                            Logger.d(THIS_FILE, "Photo size : " + file.length());
                            Logger.d(THIS_FILE, file.getAbsolutePath());
                        }
                        catch (IOException e) {
                            Toast.makeText(_a.getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
                            break;
                        }
                        String filePath=null;
                        Logger.d(THIS_FILE, "1");
                        try {
                            Logger.d(THIS_FILE, "2");
                            File mFile = new File(file.getAbsolutePath());
                            Logger.d(THIS_FILE, "3");
                            String path = mFile.getAbsolutePath();

                            if (path != null){
                                Logger.d(THIS_FILE, "4");
                                filePath=path;
                            }
                            else if(filePath!=null){
                                Logger.d(THIS_FILE, "5");
                                path = filePath;
                            }
                            else {
                                path=null;
                                Toast.makeText(_a.getApplicationContext(), "Unknown path", Toast.LENGTH_LONG).show();
                                Logger.e("Bitmap", "Unknown path");
                            }

                            if (path != null) {
                                    Logger.d(THIS_FILE, "6");

                                    uploadpath = path;

                                    // decodeFile fills the bitmap field, shows it and starts the
                                    // task with no path, so this cropped image is uploaded from
                                    // memory.
                                    decodeFile(path);


                            } else {
                                this.bitmap = null;
                            }
                        } catch (Exception e) {
                            Toast.makeText(_a.getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
                            Logger.e(e.getClass().getName(), e.getMessage(), e);
                        }
                    }
                }
                break;
            case PICK_AUDIO:


                if(resultCode == Activity.RESULT_OK){
                    // Audio is always sent from a resolved file path; uploadAudioTask opens it as
                    // a FileInputStream.
                    String filePath =  General.getRealPathFromURI(_a.getApplicationContext(),  data.getData());

                    uploadAudioTask uploadAudioTask= new uploadAudioTask();
                    uploadAudioTask.execute(filePath);

                }
                break;
            case PICK_VIDEO:
                if(resultCode == Activity.RESULT_OK){
                    String filePath = General.getRealPathFromURI(_a.getApplicationContext(),  data.getData());
                    if (filePath == null)
                    {
                        filePath = data.getData().getPath();
                    }
                    // indexOf("http") also matches "https". Any remote-looking path is read
                    // through the content resolver, not as a local file.
                    int indexOfhttp = filePath.indexOf("http");


                    Logger.d(THIS_FILE,"getOid : " + data.getDataString());
                    Logger.d(THIS_FILE,"getOid video path : " + data.getData().getPath());
                    if(indexOfhttp!=-1)
                    {
                        try {
                            // The Uri string becomes params[0], which UploadingVideoTask sends as
                            // the comment body. The already opened stream is what gets uploaded.
                            String uri = data.getDataString();
                            UploadingVideoTask uploadVideo = new UploadingVideoTask();
                            Logger.d(THIS_FILE,"Open Stream written");
                            uploadVideo.setInputStream(_a.getContentResolver().openInputStream(data.getData()));
                            Logger.d(THIS_FILE,"After Open Stream written");
                            uploadVideo.execute(uri);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }


                    }
                    else
                    {

                        // Local file: uploadVideoTask builds a thumbnail first and only then
                        // starts UploadingVideoTask with the same path.
                        uploadVideoTask uploadvideoTask= new uploadVideoTask();
                        uploadvideoTask.execute(filePath);


                    }
                }
                break;
            case VIDEO_CAPTURE:

                if(resultCode == Activity.RESULT_OK){
                    String filePath =  General.getRealPathFromURI(_a.getApplicationContext(),  data.getData());


                    uploadVideoTask uploadvideoTask= new uploadVideoTask();
                    uploadvideoTask.execute(filePath);

                }
                break;

            case PICK_CONTACT:
                if(resultCode == Activity.RESULT_OK){
                    Uri contactUri = data.getData();

                    // Only the first row of the picked contact is read. Its name and number form
                    // the JSON body sent as a "text/contact" comment to nickname.
                    Cursor cursor = _a.managedQuery(contactUri, null, null, null, null);
                    try{
                        if (cursor.moveToFirst()) {
                            String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID));
                            String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
                            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));

                            JSONObject j=null;
                            try {
                                j = new JSONObject();
                                JSONObject debug = new JSONObject();
                                // The debug object carries the message type and mimetype and is
                                // sent with sendJSON next to the contact body.
                                debug.put("type", Message.MESSAGE_TYPE_COMMENT);
                                debug.put("mimetype", "text/contact");
                                JSONObject contact = new JSONObject();

                                contact.put("name", name);
                                contact.put("phone", number);
                                actionAPI.sendJSON(nickname,contact.toString(), debug.toString(), "json", "text/contact");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }}
                    finally{
                        // Closed in finally, so the cursor is released even when a column lookup
                        // throws.
                        if (cursor != null) {cursor.close();}
                    }




                }
                break;
            case EDIT_IMAGE:
                if(resultCode==Activity.RESULT_OK) {
                    // An edited image is handled like a crop result, so fullimage decides whether
                    // "data" extras or a file path are used.
                    onActivityResult(PIC_CROP, Activity.RESULT_OK, data);
                }
                break;
            case PICK_IMAGE_USER_PROFILE:
                if(resultCode==Activity.RESULT_OK) {
                    String filePath =  data.getStringExtra("result");
                    Log.d("data_url", filePath);
                }
                break;
        }
    }



    /**
     * Scales by powers of two until both sides are below 1024. Example: 3000x2000 becomes
     * 1500x1000 with scale 2, then 750x500 with scale 4, so inSampleSize is 4. If the bounds
     * decode fails, outWidth and outHeight are -1 and scale stays 1.
     */
    public void decodeFile(String filePath) {

        // Decode image size

        Logger.d(THIS_FILE, "File Path " + filePath);

        BitmapFactory.Options o = new BitmapFactory.Options();
        // Reads only the dimensions into o, without allocating pixels.
        o.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, o);

        // The new size we want to scale to
        final int REQUIRED_SIZE = 1024;

        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        while (true) {
            if (width_tmp < REQUIRED_SIZE && height_tmp < REQUIRED_SIZE)
                break;
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;

        // Decoded with the sample size into the shared field, which the task started below
        // compresses.
        bitmap = BitmapFactory.decodeFile(filePath, o2);



        if (thumb != null) {

            thumb.setImageBitmap(bitmap);

        }

        if (thumb2 != null) {

            thumb2.setImageBitmap(bitmap);

        }

        // Started with no arguments, so the task's filePath is null and it compresses the bitmap
        // field instead of reading a file.
        if (GlobalVar.ImageUpload.equals("thumb_banner")) {
            new uploadBannerPhotoTask().execute();
        } else {
            new uploadPhotoTask().execute();
        }

    }


    /**
     * Returns null when the query returns no cursor; otherwise returns the DATA column of the
     * first row.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = MainApplication.applicationContext.getContentResolver().query(uri, projection, null, null, null);
        if( cursor != null ){
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String ret = cursor.getString(column_index);
            cursor.close();
            return ret;
        }
        return null;
    }


    /**
     * Uploads the file named in the "result" extra directly, without crop or scaling: as the
     * banner when GlobalVar.ImageUpload is "thumb_banner", else as the profile photo.
     */
    public void uploadImage(Intent data){
        Log.d("result", data.getStringExtra("result"));
        if (GlobalVar.ImageUpload.equals("thumb_banner")) {
            new BannerImageUpload().BannerImageUpload(actionAPI.msisdn, data.getStringExtra("result"), actionAPI.nickname, bannerthumb);
            return;
        }
        uploadPhotoTask uploadImageTask = new uploadPhotoTask();
        uploadImageTask.execute(data.getStringExtra("result"));
    }

    /**
     * Parameters are an optional file path and an optional message id. With no path it uploads the
     * in-memory bitmap; with a message id it reports comment status when done.
     */
    private class uploadPhotoTask extends AsyncTask<String, Void, AsyncTaskResult<Boolean>> {
        private String msgId;
        @Override
        protected AsyncTaskResult<Boolean> doInBackground(String... params) {
            try {
                String filePath = params.length>0?params[0]:null;
                if(params.length>1) msgId=params[1];
                Logger.d(THIS_FILE, "prepare to upload photo");
                File file=null;
                if (filePath == null) {
                    Logger.d(THIS_FILE, "compress photo");
                    // The millisecond timestamp gives each compressed copy its own cache file
                    // name.
                    file = new File(_a.getCacheDir(), System.currentTimeMillis()+".jpeg");
                    file.createNewFile();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                    byte[] bitmapdata = bos.toByteArray();
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(bitmapdata);
                    fos.flush();
                    fos.close();
                    bos.close();
                    Logger.d(THIS_FILE, "Photo size : " + file.length());
                    Logger.d(THIS_FILE, file.getAbsolutePath());
                    Logger.d(THIS_FILE, uploadpath);

                    file = new File(file.getAbsolutePath());

                    // In banner mode the compressed copy also goes to the banner upload, and the
                    // general upload below still runs.
                    if(GlobalVar.ImageUpload.equals("thumb_banner"))
                    {
                        BannerImageUpload bannerimgupload = new BannerImageUpload();
                        bannerimgupload.BannerImageUpload(actionAPI.msisdn,file.getAbsolutePath(), actionAPI.nickname,bannerthumb);

                    }

                } else {
                    Logger.d(THIS_FILE, "not compressing photo");
                    file = new File(filePath.toString());
                    // Files of at least 100,000 bytes are resized into a new file. Setting
                    // filePath to null makes the stream open that new file below. For an https
                    // path, File.length() is 0, so no resize is done.
                    if(file.length()>=100*1000){
                        Logger.d(THIS_FILE, "Image too big, compress in progress");
                        String compressedFile=General.resizeAndCompressImage(file, System.currentTimeMillis()+".jpeg");
                        file = new File(compressedFile);
                        filePath=null;
                    } else {
                        Logger.d(THIS_FILE, "Image not compress, size :" + file.length());
                    }
                }

                Logger.d(THIS_FILE, "finish compressing photo");
                Logger.d(THIS_FILE, "image path : " + filePath);
                InputStream stream = null;
                if (filePath != null) {

                    // An "https" prefix, left by the trimming in onActivityResult, means the image
                    // is fetched from the network and forwarded.
                    if (filePath.substring(0, 5).equalsIgnoreCase("https")) {
                        stream = new URL(filePath).openStream();
                    }else {
                        try {
                            stream = new FileInputStream(file);
                        } catch (Exception ex) {
                            Log.d("upload_error", ex.getMessage());
                            return new AsyncTaskResult<Boolean>(ex);
                        }
                    }
                }else {
                    stream = new FileInputStream(file);
                }


                HttpFileUploader httpFileUploader;
                // The address is chosen in order nickname, then groupID, then the user's own
                // profile upload.
                if (nickname != null) {
                    Logger.d(THIS_FILE, "send comment to nickname");
                    httpFileUploader = new HttpFileUploader(WebURL.webapi, actionAPI.msisdn, actionAPI.nickname, actionAPI.sessionkey, _a, nickname, "image/jpeg");
                } else if(groupID!=null){
                    httpFileUploader = new HttpFileUploader(WebURL.webapi, actionAPI.msisdn, actionAPI.nickname, actionAPI.sessionkey, _a, null,groupID, "image/jpeg");
                } else {
                    Log.e(THIS_FILE,"It starts here");
                    httpFileUploader = new HttpFileUploader(WebURL.webapi, actionAPI.msisdn, actionAPI.nickname, actionAPI.sessionkey, _a);
                }

                return httpFileUploader.doStart2(stream);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.d("input_out", e.getMessage());
                return new AsyncTaskResult<Boolean>(e);
            }catch (IOException e) {
                e.printStackTrace();
                Log.d("input_out", e.getMessage());
                return new AsyncTaskResult<Boolean>(e);
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);
            // Success only means no exception was recorded. The server verdict is in the JSON
            // rcode, which is checked only when msgId is set.
            if(result.getError()==null) {

                if (uploadImageListener != null) {
                    uploadImageListener.onUploadComplete();
                }
                Log.d("response_result",String.valueOf(result.getJsonResult()));
                if(msgId!=null){
                    if(result.getJsonResult() != null){
                        try {
                            JSONObject json = new JSONObject(result.getJsonResult());
                            // An "Insufficient points" reply refreshes the user info from the
                            // server before the result is handled.
                            if (json.getString("rdesc") != null && json.getString("rdesc").toString().equalsIgnoreCase("Insufficient points")) {
                                MainApplication.updateUserInfoFromServer();
                            }
                            ActionApi.parseJsonError(json);
                            // A positive rcode marks the comment as sent. Any other value marks it
                            // failed and shows the parsed error text.
                            if(json.getInt("rcode")>0){
                                MainApplication.getActionApiListener().onCommentSentCompleted(Long.valueOf(msgId));
                            }else {
                                if (json.getString("rdesc") != null && json.getString("rdesc").toString().equalsIgnoreCase("Insufficient points")) {
                                    MainApplication.updateUserInfoFromServer();
                                }
                                MainApplication.getActionApiListener().onCommentFailed(Long.valueOf(msgId));
                                String errorMsg = ActionApi.parseJsonError(json);
                                Toast.makeText(MainApplication.applicationContext, errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d("upload_error",e.getMessage());
                        }catch (Exception e) {
                            Log.d("upload_error",e.getMessage());
                        }
                    }else {
                        // No JSON body with a msgId counts as a failed comment.
                        MainApplication.getActionApiListener().onCommentFailed(Long.valueOf(msgId));
                    }


                }

                if (_a != null) {
                    actionAPI.updateUserAccount();
                    Log.d("myname",actionAPI.nickname);

                    ImageApi imageThumb = new ImageApi(_a);
                    Log.d("myname",actionAPI.nickname);
                    // The thumbnail is reloaded from the server URL for the upper-cased nickname,
                    // so the view shows what the server now stores.
                    imageThumb.url(((MainApplication)_a.getApplication()).getWebURLApi().thumb_url + actionAPI.nickname.toUpperCase());
                    Log.d("image_Url", ((MainApplication)_a.getApplication()).getWebURLApi().thumb_url + actionAPI.nickname.toUpperCase());
                    imageThumb.fallback(R.drawable.default_user);
                    AQuery actionQuery = new AQuery(_a);

                    if(thumb!=null){
                        Picasso.with(thumb.getContext()).load(imageThumb.getBigImage(0).getUrl()).into(thumb);
                    }
                    if(plusLayout!=null){
                        plusLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                if(_a!=null) {
                    Toast.makeText(_a, R.string.failtouploadphoto, Toast.LENGTH_LONG).show();
                }
                if(msgId!=null){
                    MainApplication.getActionApiListener().onCommentFailed(Long.valueOf(msgId));
                }
                AQuery actionQuery = null;
                actionQuery = new AQuery(_a);

                // On failure the server thumbnail is reloaded as well, which puts back the image
                // shown before the local preview.
                ImageApi imageThumb = new ImageApi(_a);

                Log.d("myname",actionAPI.nickname);
                imageThumb.url(((MainApplication)_a.getApplication()).getWebURLApi().thumb_url + actionAPI.nickname.toUpperCase());

                imageThumb.fallback(R.drawable.default_user);
                if(thumb!=null){
                    Picasso.with(thumb.getContext()).load(imageThumb.getBigImage(0).getUrl()).into(thumb);
                }
            }
        }
    }

    /**
     * Same preparation as uploadPhotoTask, but the threshold is 200,000 bytes and the sending is
     * done by BannerImageUpload in the compress branches. The stream is only opened and closed,
     * and the method returns null.
     */
    private class uploadBannerPhotoTask extends AsyncTask<String, Void, AsyncTaskResult<Boolean>> {
        private String msgId;
        @Override
        protected AsyncTaskResult<Boolean> doInBackground(String... params) {
            try {
                String filePath = params.length>0?params[0]:null;
                if(params.length>1) msgId=params[1];
                Logger.d(THIS_FILE, "prepare to upload photo");
                File file=null;
                if (filePath == null) {
                    Logger.d(THIS_FILE, "compress photo");
                    file = new File(_a.getCacheDir(), System.currentTimeMillis()+".jpeg");
                    file.createNewFile();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                    byte[] bitmapdata = bos.toByteArray();
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(bitmapdata);
                    fos.flush();
                    fos.close();
                    bos.close();
                    Logger.d(THIS_FILE, "Photo size : " + file.length());
                    Logger.d(THIS_FILE, file.getAbsolutePath());
                    Logger.d(THIS_FILE, uploadpath);

                    file = new File(file.getAbsolutePath());

                    if(GlobalVar.ImageUpload.equals("thumb_banner"))
                    {
                        BannerImageUpload bannerimgupload = new BannerImageUpload();
                        bannerimgupload.BannerImageUpload(actionAPI.msisdn,file.getAbsolutePath(), actionAPI.nickname,bannerthumb);

                    }

                } else {
                    Logger.d(THIS_FILE, "not compressing photo");
                    file = new File(filePath.toString());
                    // Example: a 250,000-byte file is resized and its new copy is passed to
                    // BannerImageUpload. A 150,000-byte file is left as it is and is not sent from
                    // this branch.
                    if(file.length()>=200*1000){
                        Logger.d(THIS_FILE, "Image too big, compress in progress");
                        String compressedFile=General.resizeAndCompressImage(file, System.currentTimeMillis()+".jpeg");
                        file = new File(compressedFile);

                        if(GlobalVar.ImageUpload.equals("thumb_banner"))
                        {
                            BannerImageUpload bannerimgupload = new BannerImageUpload();
                            bannerimgupload.BannerImageUpload(actionAPI.msisdn,compressedFile, actionAPI.nickname,bannerthumb);

                        }

                        filePath=null;
                    } else {
                        Logger.d(THIS_FILE, "Image not compress, size :" + file.length());
                    }
                }

                Logger.d(THIS_FILE, "finish compressing photo");
                Logger.d(THIS_FILE, "image path : " + filePath);
                InputStream stream = null;
                if (filePath != null) {

                    if (filePath.substring(0, 5).equalsIgnoreCase("https")) {
                        stream = new URL(filePath).openStream();
                    }else {
                        stream = new FileInputStream(file);
                    }
                }else {
                    stream = new FileInputStream(file);
                }
                stream.close();

                return null;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.d("file_not_found", e.getMessage());
                return new AsyncTaskResult<Boolean>(e);
            }catch (IOException e) {
                e.printStackTrace();
                Log.d("file_not_found", e.getMessage());
                return new AsyncTaskResult<Boolean>(e);
            }
        }

        /**
         * Only calls super, so the null returned on success is never read.
         */
        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Works only with a nickname set. doInBackground starts the thumbnail task, and the upload
     * begins from createVideoThumbnailComplete.
     */
    private class uploadVideoTask extends AsyncTask<String, Void, Boolean> implements CreateVideoThumbnailTask.CreateVideoThumbnailTaskCallback {

        private String[] params = null;

        @Override
        protected Boolean doInBackground(String... arg0) {

            // Kept so the thumbnail callback can pass the same path to UploadingVideoTask.
            this.params = arg0;

            if (nickname != null) {
                Logger.d(THIS_FILE, "Preparing video thumbnail");
                String v_name ="";
                // The thumbnail task gets the video path and its name without the extension.
                v_name = General.FilenameWithoutExtensionParser(params[0]);
                CreateVideoThumbnailTask createVideoThumbnailTask = new CreateVideoThumbnailTask(_a, this);
                createVideoThumbnailTask.execute(params[0],v_name);
                return true;
            } else {

                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

        }

        @Override
        public void createVideoThumbnailComplete(File file) {
            Logger.d(THIS_FILE, "create video complete");
            new UploadingVideoTask().execute(new String[]{params[0]});
        }

    }

    /**
     * Uploads the stream of a content Uri as video/mp4 to the nickname. Without a nickname it
     * returns a false result.
     */
    private class UploadingVideoTask2 extends AsyncTask<Uri, Void, AsyncTaskResult<Boolean>> {
        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Uri... uris) {
            try {
                Logger.d(THIS_FILE, "create video complete");
                if (nickname != null) {
                    Logger.d(THIS_FILE, "prepare uploading video");

                    InputStream stream = _a.getContentResolver().openInputStream(uris[0]);

                    Logger.d(THIS_FILE, "video " + actionAPI.msisdn + " " + actionAPI.nickname + " " + nickname);

                    HttpFileUploader httpFileUploader = new HttpFileUploader(WebURL.webapi, actionAPI.msisdn, actionAPI.nickname, actionAPI.sessionkey, _a, nickname, "video/mp4");

                    Logger.d(THIS_FILE, "Uploading video");

                    return httpFileUploader.doStart2(stream);
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return new AsyncTaskResult<Boolean>(e);
            }catch (IOException e) {

                e.printStackTrace();
                return new AsyncTaskResult<Boolean>(e);
            }
            return new AsyncTaskResult<Boolean>(false);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);
            if(result.getError()==null) {
                return;
            }
            if(_a!=null) Toast.makeText(_a, R.string.failtouploadvideo, Toast.LENGTH_LONG).show();
            Log.e(THIS_FILE, "Video upload failed", result.getError());
        }
    }

    /**
     * Accepts a stream that was opened in advance through setInputStream. If none is set, it opens
     * params[0] as a local file.
     */
    private class UploadingVideoTask extends AsyncTask<String, Void, AsyncTaskResult<Boolean>> {
        private String[] params;
        private InputStream fis = null;
        public void setInputStream(InputStream fis){
            this.fis = fis;
        }
        @Override
        protected AsyncTaskResult<Boolean> doInBackground(String... arg0) {
            try {
                params = arg0;
                Logger.d(THIS_FILE, "create video complete");
                if (nickname != null) {

                    // The comment carrying params[0] is sent before the upload starts.
                    actionAPI.sendComment(nickname, params[0], "json", "video/mp4");
                    Logger.d(THIS_FILE, "prepare uploading video");

                    String filepath = params[0];

                    if (fis == null && fis == null) {
                        File mfile = new File(filepath);
                        fis = new FileInputStream(mfile);
                    }

                    Logger.d(THIS_FILE, "video " + actionAPI.msisdn + " " + actionAPI.nickname + " " + nickname);

                    HttpFileUploader httpFileUploader = new HttpFileUploader(WebURL.webapi, actionAPI.msisdn, actionAPI.nickname, actionAPI.sessionkey, _a, nickname, "video/mp4");

                    Logger.d(THIS_FILE, "Uploading video");

                    return httpFileUploader.doStart2(fis);
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return new AsyncTaskResult<Boolean>(e);
            }catch (IOException e) {

                e.printStackTrace();
                return new AsyncTaskResult<Boolean>(e);
            }
            // Reached only when nickname is null, so nothing is sent.
            return new AsyncTaskResult<Boolean>(false);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);
            // On error, it shows a toast and logs the error.
            if(result.getError()==null) {
                return;
            }
            if(_a!=null) Toast.makeText(_a, R.string.failtouploadvideo, Toast.LENGTH_LONG).show();
            Log.e(THIS_FILE, "Video upload failed", result.getError());
        }
    }

    /**
     * Sends the audio file as "sound/3gp": first a comment with the path, then the file through
     * doStart. Without a nickname, or on an IO error, it returns false.
     */
    private class uploadAudioTask extends AsyncTask<String,Void,Boolean>{
        @Override
        protected Boolean doInBackground(String... arg0) {
            FileInputStream fis;
            File mfile=null;
            try {
                mfile = new File(arg0[0]);
                fis = new FileInputStream(mfile);
                if (nickname != null) {
                    HttpFileUploader httpFileUploader = new HttpFileUploader(WebURL.webapi, actionAPI.msisdn, actionAPI.nickname, actionAPI.sessionkey, _a, nickname, "sound/3gp");
                    actionAPI.sendComment(nickname, arg0[0], "json", "sound/3gp");
                    return httpFileUploader.doStart(fis);
                }
                // Reached only without a nickname, so the stream opened above is closed without
                // being sent.
                fis.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }
}
