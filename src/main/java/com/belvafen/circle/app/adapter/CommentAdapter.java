/*
 * Binds a chat thread's list of Comment records to ListView rows, choosing among a date layout,
 * group-event layouts, a sent (right) layout and a received (left) layout, and recycling each row
 * through a ViewHolderItem tag. getView first lets processViewHolder pick the current comment and
 * holder. For message rows it then resets the row with initView, parses a JSON body into shared
 * fields, and hands off to the attach-view and attach-listener helpers for sent or received rows,
 * or to the text path for plain bodies. Those helpers pass state through instance fields such as
 * comment, viewHolder, jo, mimetype and buf rather than parameters, so they depend on being called
 * in that order within one getView call. Row listeners open option dialogs for copy, forward and
 * delete, play or download audio and video, fetch stickers, and broadcast intents for other
 * screens; deletions go to the app database and end with a reload broadcast.
 */
package com.belvafen.circle.app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.FullImageViewActivity;
import com.belvafen.circle.app.activity.PlayingVideoActivity;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.CreateVideoThumbnailTask;
import com.belvafen.circle.app.api.CreateVideoThumbnailTask.CreateVideoThumbnailTaskCallback;
import com.belvafen.circle.app.api.DownloadVideoTask;
import com.belvafen.circle.app.api.DownloadVideoTask.DownloadVideoTaskCallback;
import com.belvafen.circle.app.api.FollowApi;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.GroupApi;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.api.QuickPoke;
import com.belvafen.circle.app.api.Record;
import com.belvafen.circle.app.api.SmileyParser;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.Comment;
import com.belvafen.circle.app.db.DestructAction;
import com.belvafen.circle.app.db.Follower;
import com.belvafen.circle.app.db.Message;
import com.belvafen.circle.app.fragment.BuyStickerDetailsFragment;
import com.belvafen.circle.app.fragment.SelectFrenFragment;
import com.belvafen.circle.app.utils.FileUtilities;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.Utilities;
import com.belvafen.circle.view.ActionViewBuilder;
import com.belvafen.circle.view.CircleImageView;
import com.belvafen.circle.view.Emoji;
import com.belvafen.circle.view.InterativeKomView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each getView call overwrites the per-row fields below (comment, viewHolder, jo, mimetype,
 * getOid, getId, pkgId, cpId, buf) before the helpers read them, so those fields describe the row
 * being built only during that call. Listeners that run later copy what they need into final
 * locals or parameters first, because by then the fields describe whichever row was bound last.
 */
public class CommentAdapter extends BaseAdapter {
	/**
	 * Tag used for most Logger calls in this class.
	 */
	private static final String THIS_FILE = "Comment Adapter";

	/**
	 * Row layout kinds returned by getItemViewType; the ListView keeps a separate recycle pool for
	 * each value, so a convertView handed back always came from the same kind.
	 */
	private static final int TYPE_DATE = 0;
	private static final int TYPE_RIGHT = 1;
	private static final int TYPE_LEFT = 2;
	private static final int TYPE_GROUP_OPEN = 3;
	private static final int TYPE_GROUP_CLOSE = 4;
	private static final int TYPE_GROUP_JOIN = 5;
	private static final int TYPE_GROUP_LEAVE = 6;
	private static final int TYPE_GROUP_NAME = 7;
	private static final int TYPE_GROUP_IMAGE = 8;
	/**
	 * Equals the highest type id plus one (9), which getViewTypeCount reports; adding a new type
	 * after TYPE_GROUP_IMAGE needs this expression updated, or the ListView is told of too few
	 * pools.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_GROUP_IMAGE + 1;

	/**
	 * Static, so one play/pause state is shared by every audio row and every adapter instance;
	 * each audio click flips it and the player's completion callback resets it to false.
	 */
	public static Boolean play = false;
	private Activity activity;
	private ArrayList<Comment> data;
	private LayoutInflater inflater = null;
	/**
	 * AQuery bound to the activity; used for image loading, the audio download and the sticker
	 * ajax request.
	 */
	private AQuery aq;
	/**
	 * Holder of the row currently being bound, set by processViewHolder and read by every helper
	 * afterwards.
	 */
	private ViewHolderItem viewHolder;
	/**
	 * Supplies the login key (getLKey), the user's nickname, msisdn and gender used when building
	 * request URLs and thumbnails.
	 */
	private ActionApi actionApi;
	private WebURLApi WebURL;
	private File Cachedimage;
	public String user_nick;
	/**
	 * Static paint shared by all instances; only its font metrics are used, passed to
	 * Emoji.replaceEmoji so emoji images line up with text of the 20dp size set in the
	 * constructor.
	 */
	public static TextPaint textPaint;
	/**
	 * "h:mma" renders an hour without padding followed by minutes and AM/PM, for example 15:05 as
	 * "3:05PM".
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat("h:mma");
	/**
	 * Month without padding, then two-digit day and two-digit year, separated by slashes.
	 */
	private static SimpleDateFormat dateFormatterDate = new SimpleDateFormat("M/dd/yy");
	private LinearLayout home_user_tops_list_layout;
	private String LocUserName = "";
	/**
	 * Preview box size for image and video messages, treated as dp and turned into pixels by
	 * getPixelBasedOnDensity; the width also serves as AQuery's target width.
	 */
	private static int ImagePreviewSizeWidth = 400;
	private static int ImagePreviewSizeHeight = 300;
	/**
	 * JSON body of the current row, parsed in getView and re-parsed by the map and request
	 * branches; the group-event and contact branches read keys from it.
	 */
	private JSONObject jo = null;
	/**
	 * Values copied out of the current row's JSON body: mimetype from "type", getOid from "oid",
	 * getId from "id", pkgId from "pkg" and cpId from "cp"; a key absent from the body leaves the
	 * field as it was.
	 */
	private String getOid = "", getId = "", pkgId = "", cpId = "", mimetype = "";
	/**
	 * Set from the body of a sent sticker row.
	 */
	private String StickerJson;
	/**
	 * Shared image options with file and memory caching; several branches set targetWidth on it
	 * before loading, and that value stays for later loads.
	 */
	private ImageOptions options1;
	private String timestamp_old;
	/**
	 * Single player shared by all audio rows of this adapter; each click points it at the clicked
	 * row's duration label, seek bar and file before playing.
	 */
	public Record recordPlayer = new Record();
	private int position_old;
	private String nick;
	private SmileyParser parser;
	/**
	 * Text being prepared for mlstatus_text; the text, interactive and self-destruct helpers each
	 * replace it, and jsonProcessText sets it on the view at the end, so the last writer wins.
	 */
	private CharSequence buf = "";
	private Account account;
	private AlertDialog alertfollow;
	/**
	 * Comment of the row being bound, set by processViewHolder.
	 */
	private Comment comment;

	/**
	 * Takes the list by reference, so changes made to it by the caller (and the interactive submit
	 * handler below) show up on the next getView; notifyDataSetChanged is not called here.
	 */
	public CommentAdapter(Activity activity, ArrayList<Comment> data) {
		this.activity = activity;
		this.data = data;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.timestamp_old = "";
		this.position_old = data.size();
		actionApi = new ActionApi(activity);
		// Loads the profile so actionApi.nickname is filled before it is copied into nick on the
		// next lines.
		actionApi.getUserProfile();
		parser = SmileyParser.getInstance();
		this.nick = actionApi.nickname;
		aq = new AQuery(activity);
		WebURL = new WebURLApi(activity);

		// Built only once per process because the field is static; later adapters reuse the same
		// paint.
		if (textPaint == null) {
			textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
			textPaint.setColor(0xff000000);
			textPaint.linkColor = 0xff316f9f;
			textPaint.setTextSize(Utilities.dp(20));
		}

		// Image options for app icons and picture previews; picture_icon_bg is shown when a load
		// fails.
		options1 = new ImageOptions();
		options1.fileCache = true;
		options1.memCache = true;
		options1.fallback = R.drawable.picture_icon_bg;

	}

	/**
	 * One row per Comment, including date separator and group event entries held in the same list.
	 */
	@Override
	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the boxed position itself, not the Comment; callers wanting the record read data
	 * directly.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public LinearLayout getTopLinearLayout() {
		return home_user_tops_list_layout;
	}

	/**
	 * Must match the number of distinct values getItemViewType can return.
	 */
	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	/**
	 * Tests run in a fixed order: a date-typed comment becomes TYPE_DATE whatever its mimetype,
	 * then the comment-level mimetypes "open", "close", "join", "leave", "name" and "image" map to
	 * group-event types, and only the rest split by sender. For example a SELF comment with
	 * mimetype "json" becomes TYPE_RIGHT, while a SELF comment with mimetype "image" becomes
	 * TYPE_GROUP_IMAGE. Messages whose group event sits inside a JSON body keep mimetype "json"
	 * and so land on the left or right layout.
	 */
	@Override
	public int getItemViewType(int position) {
		if (data.get(position).getType().equalsIgnoreCase(String.valueOf(Message.MESSAGE_TYPE_DATE))) {
			return TYPE_DATE;
		} else if (data.get(position).getMimetype().equalsIgnoreCase("open")) {
			return TYPE_GROUP_OPEN;
		} else if (data.get(position).getMimetype().equalsIgnoreCase("close")) {
			return TYPE_GROUP_CLOSE;
		} else if (data.get(position).getMimetype().equalsIgnoreCase("join")) {
			return TYPE_GROUP_JOIN;
		} else if (data.get(position).getMimetype().equalsIgnoreCase("leave")) {
			return TYPE_GROUP_LEAVE;
		} else if (data.get(position).getMimetype().equalsIgnoreCase("name")) {
			return TYPE_GROUP_NAME;
		} else if (data.get(position).getMimetype().equalsIgnoreCase("image")) {
			return TYPE_GROUP_IMAGE;
		} else if (data.get(position).getFrom().equalsIgnoreCase("SELF")) {
			return TYPE_RIGHT;
		} else {
			return TYPE_LEFT;
		}
	}

	/**
	 * Caches the views of one inflated row. The right layout fills the status icons and the
	 * destruct icon; the left layout fills the text button, text image and app views. Fields a
	 * layout does not fill stay null, which is why helpers test several of them for null before
	 * use.
	 */
	private static class ViewHolderItem {
		public TextView nickname, mlstatus_text, mlstatus_text_timestamp, mlstatus_image_timestamp,
				mlstatus_contact, mlstatus_contact_timestamp, mlstatus_sticker_timestamp, mlstatus_audio_timestamp,
				mlstatus_audio_duration, mlstatus_map_timestamp, comment_received_date, mlstatus_app_title,
				mlstatus_app_button, mlstatus_app_timestamp;
		public ImageView mlstatus_image, mlstatus_text_status, mlstatus_text_destruct, mlstatus_image_status,
				mlstatus_video, mlstatus_contact_status, mlstatus_sticker_status, mlstatus_audio_status,
				mlstatus_audio, mlstatus_map, mlstatus_map_status, mlstatus_video_button, mlstatus_text_image,
				mlstatus_sticker, mlstatus_app_image;
		public CircleImageView thumb_image;
		public RelativeLayout r_mlstatus_text, r_mlstatus_image, r_mlstatus_video, r_mlstatus_contact, r_mlstatus_audio, r_mlstatus_sticker,
				r_mlstatus_map, r_mlstatus_app;

		public ProgressBar mlstatus_image_progress, mlstatus_video_progress, mlstatus_audio_download,
				mlstatus_sticker_progress;
		public SeekBar mlstatus_audio_progress;
		public Button mlstatus_text_button;
	}

	/**
	 * For message rows the steps run in order: holder lookup, nickname reset, text long-press
	 * dialog, initView reset, then the JSON or plain-text path, and finally the avatar. Date and
	 * group-event rows return right after processViewHolder. A non-null view from processJSON
	 * means a group notice was drawn, and it is returned before setThumbImage so the avatar stays
	 * hidden.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = null;
		int type = getItemViewType(position);
		Logger.d(THIS_FILE, "mimetype:  " + mimetype);
		// Also sets the comment and viewHolder fields, which everything below reads.
		vi = processViewHolder(position, convertView);

		if (type == TYPE_RIGHT || type == TYPE_LEFT) {
			// The row's id is the message key for deletion. It is captured as a
			// final local so the listeners keep this row's key after the fields move on.
			final String ID_tag = comment.getId();
			// Hides the date label and nickname and fills in the nickname text.
			setNickname();
			// Captured as a final local so the dialog callbacks act on this row's text view even
			// after viewHolder moves on to another row.
			final TextView mlstatus_text = viewHolder.mlstatus_text;
			// Installs the text options dialog. For JSON rows, the attach-listener helpers replace
			// this listener on the same view.
			viewHolder.r_mlstatus_text.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					final Dialog dialog = new Dialog(activity);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.activity_msg_option);
					final ListView option_list = (ListView) dialog.findViewById(R.id.listView_option);
					// Option positions map to the switch cases below: 0 copies, 1 deletes this
					// message, 2 deletes the whole conversation, 3 forwards the text.
					String[] items = { "Copy", "Delete", "Delete All", "Forward" };
					option_list.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, items));
					option_list.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

							// Each delete option asks for confirmation first; only the positive
							// button reaches deleteItem or deleteAllMessage, and the options
							// dialog is dismissed once the confirmation is shown.
							switch (arg2) {
							case 0:
								CopyToClipBoard(mlstatus_text.getText().toString());
								dialog.dismiss();
								break;
							case 3:
								forward(mlstatus_text.getText().toString());
								dialog.dismiss();
								break;
							case 1:
								Logger.d(ID_tag, "Deleted this ID");
								DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface di, int which) {
										switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											deleteItem(ID_tag);
											dialog.dismiss();
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											break;
										default:
											break;
										}
									}
								};
								AlertDialog dialog2 = new AlertDialog.Builder(activity)
										.setMessage(
												LocaleController.getString("comment_delete_this_msg", R.string.comment_delete_this_msg))
										.setPositiveButton(LocaleController.getString("yes", R.string.yes), alertListener)
										.setNegativeButton(LocaleController.getString("cancel", R.string.cancel), alertListener).show();
								// Keeps a stray touch outside the confirmation from dismissing it
								// without an answer.
								dialog2.setCanceledOnTouchOutside(false);
								dialog.dismiss();
								break;
							case 2:
								
								DialogInterface.OnClickListener alertListener2 = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface di, int which) {
										switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											// The conversation key comes from the activity
											// intent's "comment" extra, uppercased here and
											// lowercased again inside deleteAllMessage.
											deleteAllMessage(activity.getIntent().getStringExtra("comment").toUpperCase());
											dialog.dismiss();
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											break;
										default:
											break;
										}
									}
								};
								AlertDialog dialog22 = new AlertDialog.Builder(activity)
										.setMessage(
												LocaleController.formatString("comment_delete_all_msg", R.string.comment_delete_all_msg,
														activity.getIntent().getStringExtra("comment")))
										.setPositiveButton("Yes", alertListener2)
										.setNegativeButton(LocaleController.getString("cancel", R.string.cancel), alertListener2).show();
								dialog22.setCanceledOnTouchOutside(false);
								dialog.dismiss();
								break;
							}
						}
					});

					dialog.show();

					// Returning false reports the long press as unhandled, so the view's normal
					// click handling can still run on release.
					return false;
				}
			});
			// Clears every section a recycled row may still show from its previous message before
			// this message's section is made visible.
			initView();
			// String.valueOf turns a null mimetype into the text "null", so such a row takes the
			// plain-text branch instead of failing here.
			if (String.valueOf(comment.getMimetype()).equalsIgnoreCase("json")) {
				try {
					// Copies each present, non-null key into its shared field; a parse failure is
					// only logged, and processJSON still runs afterwards with the current field
					// values.
					jo = new JSONObject(comment.getBody().toString());
					Logger.d("JSON", String.valueOf(jo));
					if (!jo.isNull("type")) {
						mimetype = String.valueOf(jo.getString("type"));
					}
					if (!jo.isNull("oid")) {
						getOid = String.valueOf(jo.getString("oid"));
					}
					if (!jo.isNull("id")) {
						getId = String.valueOf(jo.getString("id"));
					}
					if (!jo.isNull("pkg")) {
						pkgId = String.valueOf(jo.getString("pkg"));
					}
					if (!jo.isNull("cp")) {
						cpId = String.valueOf(jo.getString("cp"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A non-null result means a group-event notice was drawn, so the row is returned
				// at once without an avatar.
				View vi2 = processJSON(vi, ID_tag, mlstatus_text, position);
				if (vi2 != null) {
					return vi2;
				}
			} else {
				// Plain bodies go through the same text renderer that JSON "text" messages use.
				viewHolder = jsonProcessText(viewHolder, position);
			}
			// Runs for JSON media rows and plain text rows alike; only group notices skip it.
			setThumbImage();
		}
		return vi;
	}

	/**
	 * Wires the listeners of a received message row. transOid is the server object id, used to
	 * build download URLs and temp file names; ID_tag is the message key passed to deleteItem.
	 */
	private void jsonAttachOtherListener(final TextView mlstatus_text, final String ID_tag, final String transOid) {

		viewHolder.r_mlstatus_text.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.activity_msg_option);
				final ListView option_list = (ListView) dialog.findViewById(R.id.listView_option);
				String[] items = { "Copy", "Delete", "Delete All", "Forward" };
				option_list.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, items));
				option_list.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

						switch (arg2) {
						case 0:
							CopyToClipBoard(mlstatus_text.getText().toString());
							dialog.dismiss();
							break;
						case 3:
							forward(mlstatus_text.getText().toString());
							dialog.dismiss();
							break;
						case 1:
							Logger.d(ID_tag, "Deleted this ID");
							DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										deleteItem(ID_tag);
										dialog.dismiss();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									default:
										break;
									}
								}
							};
							AlertDialog dialog2 = new AlertDialog.Builder(activity)
									.setMessage(
											LocaleController.getString("comment_delete_this_msg", R.string.comment_delete_this_msg))
									.setPositiveButton(LocaleController.getString("yes", R.string.yes), alertListener)
									.setNegativeButton(LocaleController.getString("cancel", R.string.cancel), alertListener).show();
							dialog2.setCanceledOnTouchOutside(false);
							dialog.dismiss();
							break;
						case 2:

							DialogInterface.OnClickListener alertListener2 = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										deleteAllMessage(activity.getIntent().getStringExtra("comment").toUpperCase());
										dialog.dismiss();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									default:
										break;
									}
								}
							};
							AlertDialog dialog22 = new AlertDialog.Builder(activity)
									.setMessage(
											LocaleController.formatString("comment_delete_all_msg", R.string.comment_delete_all_msg,
													activity.getIntent().getStringExtra("comment")))
									.setPositiveButton(LocaleController.getString("yes", R.string.yes), alertListener2)
									.setNegativeButton(LocaleController.getString("cancel", R.string.cancel), alertListener2).show();
							dialog22.setCanceledOnTouchOutside(false);
							dialog.dismiss();
							break;
						}

					}
				});

				dialog.show();

				return false;
			}
		});

		// Final copies of this row's views, so the click callbacks keep driving this row's
		// controls after viewHolder is reassigned.
		final ImageView mlstatus_audio = viewHolder.mlstatus_audio;

		final ProgressBar mlstatus_audio_download = viewHolder.mlstatus_audio_download;

		final TextView mlstatus_audio_duration = viewHolder.mlstatus_audio_duration;
		final SeekBar mlstatus_audio_progress = viewHolder.mlstatus_audio_progress;
		viewHolder.mlstatus_audio_timestamp.setText(General.getTimeOnly(comment.getTimestamp()));
		viewHolder.mlstatus_audio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fetch URL for the audio object: the web API base with op=getObject, the object
				// id and the login key.
				String Surl = WebURL.webapi + "?op=getObject&oid=" + transOid + "&lkey=" + actionApi.getLKey();
				File mainFilePath = Environment.getExternalStorageDirectory();
				// Downloaded audio is cached under a temp folder on external storage as <oid>.3gp,
				// so a second click plays the local copy.
				final File f = new File(mainFilePath, "klyqme/temp/" + transOid + ".3gp");
				// Canonical-path check: an oid containing segments such as "../" that resolve
				// outside the temp folder ends the click without reading or downloading anything.
				if (!isInsideDir(new File(mainFilePath, "klyqme/temp"), f)) {
					return;
				}

				// v is the clicked audio button itself; findViewById returns the view itself when
				// its id matches, so this is the same icon whose image is toggled.
				final ImageView image = ((ImageView) v.findViewById(R.id.list_who_desc_audio));
				// A cached file plays at once; otherwise the else branch downloads it and plays
				// from the download callback.
				if (f.exists()) {
					recordPlayer.setAudioDuration(mlstatus_audio_duration);
					recordPlayer.setAudioProgress(mlstatus_audio_progress);
					recordPlayer.setmFileName(f.getAbsolutePath());
					// Toggles on the static flag: from false it starts playback and shows the
					// pause icon, from true it stops and shows the play icon, whichever row last
					// started playing.
					if (play == false) {
						recordPlayer.onPlay(true);
						image.setImageResource(android.R.drawable.ic_media_pause);
						play = true;
					} else {
						recordPlayer.onPlay(false);
						image.setImageResource(android.R.drawable.ic_media_play);
						play = false;
					}
					// The completion listener is attached after onPlay, since only then can the
					// player exist; it restores the play icon and clears the shared flag when the
					// clip ends.
					if (recordPlayer.getmPlayer() != null) {
						recordPlayer.getmPlayer().setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer arg0) {
								image.setImageResource(android.R.drawable.ic_media_play);
								play = false;
								recordPlayer.onPlay(false);
							}

						});
					}

				} else {
					// Swaps the play icon for a progress spinner while the file downloads; the
					// icon comes back only when the download returns a file.
					mlstatus_audio.setVisibility(View.INVISIBLE);
					mlstatus_audio_download.setVisibility(View.VISIBLE);
					// AQuery writes the response to f and reports progress on the spinner; a
					// failed download gives a null file and the callback then does nothing.
					aq.progress(mlstatus_audio_download).download(Surl, f, new AjaxCallback<File>() {
						@Override
						public void callback(String url, File b, AjaxStatus status) {
							if (b != null) {
								mlstatus_audio.setVisibility(View.VISIBLE);
								recordPlayer.setAudioDuration(mlstatus_audio_duration);
								recordPlayer.setAudioProgress(mlstatus_audio_progress);
								recordPlayer.setmFileName(f.getAbsolutePath());
								if (play == false) {
									recordPlayer.onPlay(true);
									image.setImageResource(android.R.drawable.ic_media_pause);
									play = true;
								} else {
									recordPlayer.onPlay(false);
									image.setImageResource(android.R.drawable.ic_media_play);
									play = false;
								}
								if (recordPlayer.getmPlayer() != null) {
									recordPlayer.getmPlayer().setOnCompletionListener(new OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer arg0) {
											image.setImageResource(android.R.drawable.ic_media_play);
											play = false;
											recordPlayer.onPlay(false);

										}

									});
								}

							}
						}
					});
				}
			}

		});

		// Map rows react to a tap with an empty handler.
		viewHolder.r_mlstatus_map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}

		});

		// Opens the full-screen viewer with the object id, the conversation name and the group
		// flag copied from the activity intent.
		viewHolder.mlstatus_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent5 = new Intent(activity, FullImageViewActivity.class);
				// The intent is newly created, so this extra lookup finds nothing to remove.
				if (intent5.getStringExtra("image") != null) {
					intent5.removeExtra("image");
				}

				intent5.putExtra("thumb_image_oid", transOid);
				intent5.putExtra("nickname_image", activity.getIntent().getStringExtra("comment"));
				intent5.putExtra("group_chat", activity.getIntent().getStringExtra("groupchat"));

				activity.startActivity(intent5);
			}
		});
		final ImageView mlstatus_video = viewHolder.mlstatus_video;
		final ProgressBar mlstatus_video_progress = viewHolder.mlstatus_video_progress;
		// Plays a received video only if it is already in the temp folder as <oid>.mp4; otherwise
		// the tap does nothing, since downloading is started when the row is drawn.
		viewHolder.mlstatus_video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String Surl = WebURL.webapi + "?op=getObject&oid=" + transOid + "&lkey=" + actionApi.getLKey();
				File mainFilePath = Environment.getExternalStorageDirectory();
				final File f = new File(mainFilePath, "klyqme/temp/" + transOid + ".mp4");
				if (isInsideDir(new File(mainFilePath, "klyqme/temp"), f) && f.exists()) {
					// The path is written onto the activity's own intent, and all of that intent's
					// extras are then copied into the player intent, so the extra also stays on
					// the chat activity afterwards.
					activity.getIntent().putExtra("video_path", f.getAbsolutePath());
					Intent intent = new Intent(activity, PlayingVideoActivity.class);
					intent.putExtras(activity.getIntent());
					activity.startActivity(intent);
				}
			}
		});

		// Media long-press menus have only two options: 0 deletes this message and 1 deletes the
		// whole conversation.
		viewHolder.mlstatus_video.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.activity_msg_option);
				final ListView option_list = (ListView) dialog.findViewById(R.id.listView_option);
				String[] items = { "Delete", "Delete All" };
				option_list.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, items));
				option_list.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

						switch (arg2) {
						case 0:
							Logger.d(ID_tag, "Deleted this ID");
							DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										deleteItem(ID_tag);
										dialog.dismiss();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									default:
										break;
									}
								}
							};
							AlertDialog dialog2 = new AlertDialog.Builder(activity)
									.setMessage(
											LocaleController.getString("comment_delete_this_msg", R.string.comment_delete_this_msg))
									.setPositiveButton(LocaleController.getString("yes", R.string.yes), alertListener)
									.setNegativeButton(LocaleController.getString("cancel", R.string.cancel), alertListener).show();
							dialog2.setCanceledOnTouchOutside(false);
							dialog.dismiss();
							break;
						case 1:

							DialogInterface.OnClickListener alertListener2 = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										deleteAllMessage(activity.getIntent().getStringExtra("comment").toUpperCase());
										dialog.dismiss();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									default:
										break;
									}
								}
							};
							AlertDialog dialog22 = new AlertDialog.Builder(activity)
									.setMessage(
											LocaleController.formatString("comment_delete_all_msg", R.string.comment_delete_all_msg,
													activity.getIntent().getStringExtra("comment")))
									.setPositiveButton(LocaleController.getString("yes", R.string.yes), alertListener2)
									.setNegativeButton(LocaleController.getString("cancel", R.string.cancel), alertListener2).show();
							dialog22.setCanceledOnTouchOutside(false);
							dialog.dismiss();
							break;
						}

					}
				});

				dialog.show();

				return false;
			}
		});

		// Same two-option menu for stickers; only the confirmation wording differs.
		viewHolder.mlstatus_sticker.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.activity_msg_option);
				final ListView option_list = (ListView) dialog.findViewById(R.id.listView_option);
				String[] items = { "Delete", "Delete All" };
				option_list.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, items));
				option_list.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

						switch (arg2) {
						case 0:
							Logger.d(ID_tag, "Deleted this ID");
							DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										deleteItem(ID_tag);
										dialog.dismiss();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									default:
										break;
									}
								}
							};
							AlertDialog dialog2 = new AlertDialog.Builder(activity)
									.setMessage(
											LocaleController.getString("comment_delete_this_sticker", R.string.comment_delete_this_sticker))
									.setPositiveButton(LocaleController.getString("yes", R.string.yes), alertListener)
									.setNegativeButton(LocaleController.getString("cancel", R.string.cancel), alertListener).show();
							dialog2.setCanceledOnTouchOutside(false);
							dialog.dismiss();
							break;
						case 1:

							DialogInterface.OnClickListener alertListener2 = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										deleteAllMessage(activity.getIntent().getStringExtra("comment").toUpperCase());
										dialog.dismiss();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									default:
										break;
									}
								}
							};
							AlertDialog dialog22 = new AlertDialog.Builder(activity)
									.setMessage(
											LocaleController.formatString("comment_delete_all_msg", R.string.comment_delete_all_msg,
													activity.getIntent().getStringExtra("comment")))
									.setPositiveButton(LocaleController.getString("yes", R.string.yes), alertListener2)
									.setNegativeButton(LocaleController.getString("cancel", R.string.cancel), alertListener2).show();
							dialog22.setCanceledOnTouchOutside(false);
							dialog.dismiss();
							break;
						}

					}
				});

				dialog.show();

				return false;
			}
		});

		// Same two-option menu for image rows.
		viewHolder.mlstatus_image.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.activity_msg_option);
				final ListView option_list = (ListView) dialog.findViewById(R.id.listView_option);
				String[] items = { "Delete", "Delete All" };
				option_list.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, items));
				option_list.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

						switch (arg2) {
						case 0:
							Logger.d(ID_tag, "Deleted this ID");
							DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										deleteItem(ID_tag);
										dialog.dismiss();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									default:
										break;
									}
								}
							};
							AlertDialog dialog2 = new AlertDialog.Builder(activity)
									.setMessage(
											LocaleController.getString("comment_delete_this_msg", R.string.comment_delete_this_msg))
									.setPositiveButton(LocaleController.getString("yes", R.string.yes), alertListener)
									.setNegativeButton(LocaleController.getString("cancel", R.string.cancel), alertListener).show();
							dialog2.setCanceledOnTouchOutside(false);
							dialog.dismiss();
							break;
						case 1:

							DialogInterface.OnClickListener alertListener2 = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										deleteAllMessage(activity.getIntent().getStringExtra("comment").toUpperCase());
										dialog.dismiss();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									default:
										break;
									}
								}
							};
							AlertDialog dialog22 = new AlertDialog.Builder(activity)
									.setMessage(
											LocaleController.formatString("comment_delete_all_msg", R.string.comment_delete_all_msg,
													activity.getIntent().getStringExtra("comment")))
									.setPositiveButton(LocaleController.getString("yes", R.string.yes), alertListener2)
									.setNegativeButton(LocaleController.getString("cancel", R.string.cancel), alertListener2).show();
							dialog22.setCanceledOnTouchOutside(false);
							dialog.dismiss();
							break;
						}

					}
				});

				dialog.show();

				return false;
			}
		});

	}

	/**
	 * Wires listeners for a sent message row. For sent media the oid is used directly as a local
	 * file path or URL, so audio and video open from it without any download step.
	 */
	private void jsonAttachSelfListener(final TextView mlstatus_text, final String ID_tag, final String transOid) {

		viewHolder.r_mlstatus_text.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.activity_msg_option);
				final ListView option_list = (ListView) dialog.findViewById(R.id.listView_option);
				String[] items = { "Copy", "Delete", "Delete All", "Forward" };
				option_list.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, items));
				option_list.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

						switch (arg2) {
						case 0:
							CopyToClipBoard(mlstatus_text.getText().toString());
							dialog.dismiss();
							break;
						case 3:
							forward(mlstatus_text.getText().toString());
							dialog.dismiss();
							break;
						case 1:
							Logger.d(ID_tag, "Deleted this ID");
							DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										deleteItem(ID_tag);
										dialog.dismiss();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									default:
										break;
									}
								}
							};
							AlertDialog dialog2 = new AlertDialog.Builder(activity)
									.setMessage(
											LocaleController.getString("comment_delete_this_msg", R.string.comment_delete_this_msg))
									.setPositiveButton(LocaleController.getString("yes", R.string.yes), alertListener)
									.setNegativeButton(LocaleController.getString("cancel", R.string.cancel), alertListener).show();
							dialog2.setCanceledOnTouchOutside(false);
							dialog.dismiss();
							break;
						case 2:

							DialogInterface.OnClickListener alertListener2 = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										deleteAllMessage(activity.getIntent().getStringExtra("comment").toUpperCase());
										dialog.dismiss();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									default:
										break;
									}
								}
							};
							AlertDialog dialog22 = new AlertDialog.Builder(activity)
									.setMessage(
											LocaleController.formatString("comment_delete_all_msg", R.string.comment_delete_all_msg,
													activity.getIntent().getStringExtra("comment")))
									.setPositiveButton(LocaleController.getString("yes", R.string.yes), alertListener2)
									.setNegativeButton(LocaleController.getString("cancel", R.string.cancel), alertListener2).show();
							dialog22.setCanceledOnTouchOutside(false);
							dialog.dismiss();
							break;
						}

					}
				});

				dialog.show();

				return false;
			}
		});

		final TextView mlstatus_audio_duration = viewHolder.mlstatus_audio_duration;
		final SeekBar mlstatus_audio_progress = viewHolder.mlstatus_audio_progress;
		viewHolder.mlstatus_audio_timestamp.setText(General.getTimeOnly(comment.getTimestamp()));
		viewHolder.mlstatus_audio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final ImageView image = ((ImageView) v.findViewById(R.id.list_who_desc_audio));
				recordPlayer.setAudioDuration(mlstatus_audio_duration);
				recordPlayer.setAudioProgress(mlstatus_audio_progress);
				// transOid is handed straight to the player as the file name.
				recordPlayer.setmFileName(transOid);
				if (play == false) {
					recordPlayer.onPlay(true);
					image.setImageResource(android.R.drawable.ic_media_pause);
					play = true;
				} else {
					recordPlayer.onPlay(false);
					image.setImageResource(android.R.drawable.ic_media_play);
					play = false;
				}
				if (recordPlayer.getmPlayer() != null) {
					recordPlayer.getmPlayer().setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer arg0) {
							image.setImageResource(android.R.drawable.ic_media_play);
							play = false;
							recordPlayer.onPlay(false);
						}

					});
				}

			}
		});
		viewHolder.r_mlstatus_map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}

		});

		viewHolder.mlstatus_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent5 = new Intent(activity, FullImageViewActivity.class);
				if (intent5.getStringExtra("image") != null) {
					intent5.removeExtra("image");
				}

				intent5.putExtra("thumb_image_oid", transOid);
				intent5.putExtra("nickname_image", activity.getIntent().getStringExtra("comment"));
				intent5.putExtra("group_chat", activity.getIntent().getStringExtra("groupchat"));

				activity.startActivity(intent5);

			}
		});
		// Passes the oid itself as the video path to the player screen, again by way of the
		// activity intent's extras.
		viewHolder.mlstatus_video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.getIntent().putExtra("video_path", transOid);
				Intent intent = new Intent(activity, PlayingVideoActivity.class);
				intent.putExtras(activity.getIntent());
				activity.startActivity(intent);
			}
		});

		viewHolder.mlstatus_video.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.activity_msg_option);
				final ListView option_list = (ListView) dialog.findViewById(R.id.listView_option);
				String[] items = { "Delete", "Delete All" };
				option_list.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, items));
				option_list.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

						switch (arg2) {
						case 0:
							Logger.d(ID_tag, "Deleted this ID");
							DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										deleteItem(ID_tag);
										dialog.dismiss();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									default:
										break;
									}
								}
							};
							AlertDialog dialog2 = new AlertDialog.Builder(activity)
									.setMessage(
											LocaleController.getString("comment_delete_this_msg", R.string.comment_delete_this_msg))
									.setPositiveButton(LocaleController.getString("yes", R.string.yes), alertListener)
									.setNegativeButton(LocaleController.getString("cancel", R.string.cancel), alertListener).show();
							dialog2.setCanceledOnTouchOutside(false);
							dialog.dismiss();
							break;
						case 1:

							DialogInterface.OnClickListener alertListener2 = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										deleteAllMessage(activity.getIntent().getStringExtra("comment").toUpperCase());
										dialog.dismiss();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									default:
										break;
									}
								}
							};
							AlertDialog dialog22 = new AlertDialog.Builder(activity)
									.setMessage(
											LocaleController.formatString("comment_delete_all_msg", R.string.comment_delete_all_msg,
													activity.getIntent().getStringExtra("comment")))
									.setPositiveButton(LocaleController.getString("yes", R.string.yes), alertListener2)
									.setNegativeButton(LocaleController.getString("cancel", R.string.cancel), alertListener2).show();
							dialog22.setCanceledOnTouchOutside(false);
							dialog.dismiss();
							break;
						}

					}
				});

				dialog.show();

				return false;
			}
		});

		viewHolder.mlstatus_sticker.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.activity_msg_option);
				final ListView option_list = (ListView) dialog.findViewById(R.id.listView_option);
				String[] items = { "Delete", "Delete All" };
				option_list.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, items));
				option_list.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

						switch (arg2) {
						case 0:
							Logger.d(ID_tag, "Deleted this ID");
							DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										deleteItem(ID_tag);
										dialog.dismiss();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									default:
										break;
									}
								}
							};
							AlertDialog dialog2 = new AlertDialog.Builder(activity)
									.setMessage(
											LocaleController.getString("comment_delete_this_sticker", R.string.comment_delete_this_sticker))
									.setPositiveButton(LocaleController.getString("yes", R.string.yes), alertListener)
									.setNegativeButton(LocaleController.getString("cancel", R.string.cancel), alertListener).show();
							dialog2.setCanceledOnTouchOutside(false);
							dialog.dismiss();
							break;
						case 1:

							DialogInterface.OnClickListener alertListener2 = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										deleteAllMessage(activity.getIntent().getStringExtra("comment").toUpperCase());
										dialog.dismiss();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									default:
										break;
									}
								}
							};
							AlertDialog dialog22 = new AlertDialog.Builder(activity)
									.setMessage(
											LocaleController.formatString("comment_delete_all_msg", R.string.comment_delete_all_msg,
													activity.getIntent().getStringExtra("comment")))
									.setPositiveButton(LocaleController.getString("yes", R.string.yes), alertListener2)
									.setNegativeButton(LocaleController.getString("cancel", R.string.cancel), alertListener2).show();
							dialog22.setCanceledOnTouchOutside(false);
							dialog.dismiss();
							break;
						}

					}
				});

				dialog.show();

				return false;
			}
		});

		viewHolder.mlstatus_image.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.activity_msg_option);
				final ListView option_list = (ListView) dialog.findViewById(R.id.listView_option);
				String[] items = { "Delete", "Delete All" };
				option_list.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, items));
				option_list.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

						switch (arg2) {
						case 0:
							Logger.d(ID_tag, "Deleted this ID");
							DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										deleteItem(ID_tag);
										dialog.dismiss();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									default:
										break;
									}
								}
							};
							AlertDialog dialog2 = new AlertDialog.Builder(activity)
									.setMessage(
											LocaleController.getString("comment_delete_this_msg", R.string.comment_delete_this_msg))
									.setPositiveButton(LocaleController.getString("yes", R.string.yes), alertListener)
									.setNegativeButton(LocaleController.getString("cancel", R.string.cancel), alertListener).show();
							dialog2.setCanceledOnTouchOutside(false);
							dialog.dismiss();
							break;
						case 1:

							DialogInterface.OnClickListener alertListener2 = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										deleteAllMessage(activity.getIntent().getStringExtra("comment").toUpperCase());
										dialog.dismiss();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									default:
										break;
									}
								}
							};
							AlertDialog dialog22 = new AlertDialog.Builder(activity)
									.setMessage(
											LocaleController.formatString("comment_delete_all_msg", R.string.comment_delete_all_msg,
													activity.getIntent().getStringExtra("comment")))
									.setPositiveButton(LocaleController.getString("yes", R.string.yes), alertListener2)
									.setNegativeButton(LocaleController.getString("no", R.string.no), alertListener2).show();
							dialog22.setCanceledOnTouchOutside(false);
							dialog.dismiss();
							break;
						}

					}
				});

				dialog.show();

				return false;
			}
		});

	}

	/**
	 * Shows the layout section that matches the JSON type and returns null so processJSON
	 * continues. For group event types it draws a notice, hides the avatar and returns vi so
	 * getView stops early. Types not listed fall to the last branch and show the image section.
	 */
	private View jsonProcessMimeType(View vi) {
		if (mimetype.equalsIgnoreCase("sound/3gp")) {
			viewHolder.r_mlstatus_audio.setVisibility(View.VISIBLE);
		} else if (mimetype.equalsIgnoreCase("video/mp4")) {
			viewHolder.r_mlstatus_video.setVisibility(View.VISIBLE);
		} else if (mimetype.equalsIgnoreCase("text/contact")) {
			viewHolder.r_mlstatus_contact.setVisibility(View.VISIBLE);
		} else if (mimetype.equalsIgnoreCase("sticker/png")) {
			viewHolder.r_mlstatus_sticker.setVisibility(View.VISIBLE);
		} else if (mimetype.equalsIgnoreCase("game")) {
			// Only the left layout has an app section, so on sent rows a game message shows
			// nothing here.
			if (viewHolder.r_mlstatus_app != null) {
				viewHolder.r_mlstatus_app.setVisibility(View.VISIBLE);
			}
		} else if (mimetype.equalsIgnoreCase("map/location")) {
			viewHolder.r_mlstatus_map.setVisibility(View.VISIBLE);
		} else if (mimetype.equalsIgnoreCase("request/rqst")) {
			viewHolder.r_mlstatus_image.setVisibility(View.VISIBLE);
		}
		// group events are shown as a centered notice line
		else if (mimetype.equalsIgnoreCase("open")) {
			try {
				// Notice text comes from a localized template filled with the body's "from" value;
				// a body missing that key throws, the error is logged, and the row is still
				// returned as a notice.
				viewHolder.thumb_image.setVisibility(View.GONE);
				viewHolder.comment_received_date.setVisibility(View.VISIBLE);
				viewHolder.comment_received_date.setText(LocaleController.formatString("group_event_open", R.string.group_event_open, jo.getString("from")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return vi;
		} else if (mimetype.equalsIgnoreCase("close")) {
			try {
				viewHolder.thumb_image.setVisibility(View.GONE);
				viewHolder.comment_received_date.setVisibility(View.VISIBLE);
				viewHolder.comment_received_date.setText(LocaleController.formatString("group_event_close", R.string.group_event_close, jo.getString("from")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return vi;
		} else if (mimetype.equalsIgnoreCase("join")) {
			try {
				viewHolder.thumb_image.setVisibility(View.GONE);
				viewHolder.comment_received_date.setVisibility(View.VISIBLE);
				// With an event source present the notice names both who added and who was added;
				// without one it reads as the member joining alone.
				if (!jo.isNull(Message.GRP_CHAT_EVT_SOURCE)) {
					viewHolder.comment_received_date.setText(LocaleController.formatString("group_event_add", R.string.group_event_add, jo.getString(Message.GRP_CHAT_EVT_SOURCE), jo.getString("from")));
				} else {
					viewHolder.comment_received_date.setText(LocaleController.formatString("group_event_join", R.string.group_event_join, jo.getString("from")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return vi;
		} else if (mimetype.equalsIgnoreCase("leave")) {
			try {
				viewHolder.thumb_image.setVisibility(View.GONE);
				viewHolder.comment_received_date.setVisibility(View.VISIBLE);
				// A source different from "from" is shown as a removal by that source; a source
				// equal to "from", or no source at all, is shown as the member leaving.
				if(!jo.isNull(Message.GRP_CHAT_EVT_SOURCE)){
					if(!jo.getString(Message.GRP_CHAT_EVT_SOURCE).equalsIgnoreCase(jo.getString("from"))){
						viewHolder.comment_received_date.setText(LocaleController.formatString("group_event_remove", R.string.group_event_remove, jo.getString(Message.GRP_CHAT_EVT_SOURCE), jo.getString("from")));
					}else{
						viewHolder.comment_received_date.setText(LocaleController.formatString("group_event_left", R.string.group_event_left, jo.getString("from")));
					}
				}else{
					viewHolder.comment_received_date.setText(LocaleController.formatString("group_event_left", R.string.group_event_left, jo.getString("from")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return vi;
		} else if (mimetype.equalsIgnoreCase("name")) {
			try {
				viewHolder.thumb_image.setVisibility(View.GONE);
				viewHolder.comment_received_date.setVisibility(View.VISIBLE);
				// The "oid" value is passed as the second template argument alongside the sender.
				viewHolder.comment_received_date.setText(LocaleController.formatString("group_event_name", R.string.group_event_name, jo.getString("from"), jo.getString("oid")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return vi;
		} else if (mimetype.equalsIgnoreCase("image")) {
			try {
				viewHolder.thumb_image.setVisibility(View.GONE);
				viewHolder.comment_received_date.setVisibility(View.VISIBLE);
				viewHolder.comment_received_date.setText(LocaleController.formatString("group_event_image", R.string.group_event_image, jo.getString("from")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return vi;
		}
		else if (mimetype.equalsIgnoreCase("text")) {
			// Clears the italic style and hides the destruct controls a recycled row may still
			// show; the button and destruct views are null on one of the two layouts, hence the
			// null checks.
			viewHolder.r_mlstatus_text.setVisibility(View.VISIBLE);

			viewHolder.mlstatus_text.setTypeface(null);
			if(viewHolder.mlstatus_text_button!=null){
				viewHolder.mlstatus_text_button.setVisibility(View.GONE);
			}
			if (viewHolder.mlstatus_text_destruct != null) {
				viewHolder.mlstatus_text_destruct.setVisibility(View.GONE);
			}

		} else {
			// Any type not named above is drawn as a picture in the image section.
			viewHolder.r_mlstatus_image.setVisibility(View.VISIBLE);

		}
		// Null tells processJSON that this is a message row needing content and listeners.
		return null;
	}

	/**
	 * Returns a non-null view only for group notices; for every other type it fills the row's
	 * content first and then its listeners, picking the sent or received helpers by whether "from"
	 * is SELF.
	 */
	private View processJSON(View vi, String iD_tag, final TextView mlstatus_text, int position) {
		View vi2 = jsonProcessMimeType(vi);
		if (vi2 != null) {
			return vi2;
		}
		// Final copy of the oid so the listeners keep this row's id after getOid is overwritten by
		// a later row.
		final String transOid = getOid;
		if (comment.getFrom().toString().equalsIgnoreCase("SELF")) {
			jsonAttachSelfView(transOid, iD_tag, position);
		} else {
			jsonAttachOtherView(transOid, iD_tag, position);
		}
		if (comment.getFrom().toString().equalsIgnoreCase("SELF")) {
			jsonAttachSelfListener(mlstatus_text, iD_tag, transOid);
		} else {
			jsonAttachOtherListener(mlstatus_text, iD_tag, transOid);
		}
		return null;
	}

	/**
	 * Fills a received message's content by JSON type. Media is looked up locally first and
	 * fetched from the server when absent, and each fetch callback captures the views it needs as
	 * final locals.
	 */
	private void jsonAttachOtherView(final String transOid, final String ID_tag, final int position) {
		if (mimetype.equalsIgnoreCase("sound/3gp")) {
			File mainFilePath = Environment.getExternalStorageDirectory();
			// Shows the duration only when the audio has already been downloaded; otherwise the
			// label keeps whatever it showed before.
			File f = new File(mainFilePath, "klyqme/temp/" + transOid + ".3gp");
			if (f.exists()) {
				viewHolder.mlstatus_audio_duration.setText(recordPlayer.getDuration(f.getAbsolutePath()));
			}
		} else if (mimetype.equalsIgnoreCase("video/mp4")) {
			File mainFilePath = Environment.getExternalStorageDirectory();
			// The preview box is the density-scaled 400 by 300 size, center-cropped.
			final File f = new File(mainFilePath, "klyqme/temp/" + getOid + ".mp4");
			final RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(getPixelBasedOnDensity(activity, ImagePreviewSizeWidth),
					getPixelBasedOnDensity(activity, ImagePreviewSizeHeight));
			viewHolder.mlstatus_video.setBackgroundResource(android.R.color.transparent);
			viewHolder.mlstatus_video.setLayoutParams(params1);
			viewHolder.mlstatus_video.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// A downloaded video shows its cached thumbnail <oid>.png from the app cache folder at
			// the 400 target width.
			if (f.exists()) {
				Logger.d("Comment Adapter", "Target video available");
				String encoded = getOid;
				File cacheDir = new File(activity.getCacheDir() + "/" + encoded + ".png");
				aq.id(viewHolder.mlstatus_video).image(cacheDir, ImagePreviewSizeWidth);
			} else {
				Logger.d("Comment Adapter", "Target video not available");
				// Until the download finishes, the row shows the fallback image with the play
				// button hidden.
				aq.id(viewHolder.mlstatus_video).image(R.drawable.fallback_video_left);
				viewHolder.mlstatus_video_button.setVisibility(View.GONE);

				final ImageView video_view = viewHolder.mlstatus_video;
				final ImageView video_view_play_button = viewHolder.mlstatus_video_button;
				final CreateVideoThumbnailTask createVideoThumbnail = new CreateVideoThumbnailTask(activity);
				// Runs after the download: shows the new thumbnail at half the screen width and
				// brings back the play button.
				createVideoThumbnail.registerCallback(new CreateVideoThumbnailTaskCallback() {
					@Override
					public void createVideoThumbnailComplete(File video_thumbnail) {
						Logger.d(THIS_FILE, "video thumbnail created callback");
						aq.id(video_view).image(video_thumbnail, General.getScreenWidth(activity) / 2);
						aq.id(video_view_play_button).image(R.drawable.video_play_button);
						video_view_play_button.setVisibility(View.VISIBLE);
					}
				});

				// download the video first, then build its thumbnail
				final DownloadVideoTask downloadVideo = new DownloadVideoTask(activity, viewHolder.mlstatus_video_progress);
				// On success the thumbnail task starts from the downloaded file; on failure the
				// play button's image becomes the retry icon.
				downloadVideo.registerCallback(new DownloadVideoTaskCallback() {
					@Override
					public void videoDownloadComplete(String video_path, String video_thumbnail_path) {
						Logger.d(THIS_FILE, "video downlaod complete callback");
						createVideoThumbnail.execute(video_path, video_thumbnail_path);
					}

					@Override
					public void videoDownloadFail() {
						Logger.d(THIS_FILE, "video downlaod fail callback");
						video_view_play_button.setImageResource(R.drawable.video_retry_button);
					}

					public void videoProgress() {
					}

				});
				// The download task receives the oid and drives the row's video progress bar.
				downloadVideo.execute(getOid);
			}

		} else if (mimetype.equalsIgnoreCase("text/contact")) {

			try {
				// The shown text is later passed to requestContactAction as the copy source.
				viewHolder.mlstatus_contact.setText("Name : " + jo.getString("name") + "\nPhone number : " + jo.getString("phone"));
				viewHolder.mlstatus_contact_timestamp.setText(General.getTimeOnly(comment.getTimestamp()));

				// Adds the call/SMS/invite tap menu and the copy/delete long-press menu for this
				// contact.
				requestContactAction(viewHolder.r_mlstatus_contact, (jo.getString("phone")), viewHolder.mlstatus_contact.getText().toString(),
						ID_tag);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (mimetype.equalsIgnoreCase("sticker/png")) {
			viewHolder.mlstatus_sticker.setBackgroundResource(android.R.color.transparent);
			viewHolder.r_mlstatus_sticker.setBackgroundResource(android.R.color.transparent);

			Logger.d(THIS_FILE, "OID from others: " + getId);
			// The sticker id is split on underscores and parts 1, 2 and 3 are read as content
			// provider, package and item; an id with fewer than four parts throws here. For
			// example "s_12_34_56" gives provider 12, package 34, item 56.
			final String[] BuyContent = getId.split("_");
			// Root of the app's private files folder; downloaded stickers are stored there under
			// the sticker id, and fetched copies under the id plus "_tmp".
			File cacheDir = new File(activity.getFilesDir(), "");

			final File f = new File(cacheDir, getId);
			final File f2 = new File(cacheDir, getId + "_tmp");
			
			try {
				// look for the sticker in the owned package, then the downloaded file, then the temp file
				final File saveDir = new File(activity.getFilesDir() + "/p_" + BuyContent[1] + "_" + BuyContent[2], BuyContent[3]+"."+ jo.getString("type")
						.split("\\/")[1]);

				// The owned-package path is built as p_<provider>_<package>/<item>.<ext>, with the
				// extension taken after the slash of the body's "type". For "sticker/png" and the
				// id above that is p_12_34/56.png. Each candidate must resolve inside the files
				// folder before it is read.
				if (isInsideDir(activity.getFilesDir(), saveDir) && saveDir.exists()) {
					Logger.d(THIS_FILE, "access user package");
					aq.id(viewHolder.mlstatus_sticker).image(saveDir, 0);
				} else if (isInsideDir(cacheDir, f) && f.exists()) {
					Logger.d(THIS_FILE, "access download file");
					aq.id(viewHolder.mlstatus_sticker).image(f, 0);
				} else if (isInsideDir(cacheDir, f2) && f2.exists()) {
					Logger.d(THIS_FILE, "access temp file");
					aq.id(viewHolder.mlstatus_sticker).image(f2, 0);

					// Stickers not found in an owned package can be tapped to open the purchase
					// screen for their package, with the provider and package ids passed in the
					// activity intent.
					viewHolder.mlstatus_sticker.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.getIntent().putExtra("pkgId", BuyContent[2]);
							activity.getIntent().putExtra("cpId", BuyContent[1]);
							BuyStickerDetailsFragment buySFrag = new BuyStickerDetailsFragment();
							MainApplication.switchFragment(buySFrag);
						}
					});
				} else {
					// Not found locally: requests the item from the server. The millisecond
					// timestamp in the query makes each request URL distinct.
					Logger.d(THIS_FILE, "access server content");
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("op", "getAppContentItem");
					params.put("lkey", actionApi.getLKey());
					params.put("cp_id", BuyContent[1]);
					params.put("pkg_id", BuyContent[2]);
					params.put("item_id", BuyContent[3]);
					params.put("type", "sticker/png");
					// The holder is captured because the callback arrives later, after the
					// viewHolder field has moved to other rows.
					final ViewHolderItem viewHolderContent = viewHolder;
					final String newFileName = getId + "_tmp";
					aq.ajax(WebURL.webapi + "?timestamp=" + System.currentTimeMillis(), params, File.class, new AjaxCallback<File>() {
						@Override
						public void callback(String url, File object, AjaxStatus status) {
							// A null file means the request failed, and the row keeps whatever
							// image it had.
							if (object != null) {
								Logger.d("Download File", object.getAbsolutePath());

								// The download is copied to <id>_tmp in the files folder, which is
								// the third lookup above, so the next bind finds it without a
								// request.
								File newFile = new File(activity.getFilesDir(), newFileName);
								// A sticker id that resolves outside the files folder discards the
								// download and stops.
								if (!isInsideDir(activity.getFilesDir(), newFile)) {
									object.delete();
									return;
								}
								// On a successful copy the downloaded file is deleted and the copy
								// is shown; on failure the partial target is removed so a broken
								// file is never found by the lookup.
								if(new FileUtilities().copyFile(object, newFile)){
									object.delete();
									Logger.d(THIS_FILE, "access copy file");
									aq.id(viewHolderContent.mlstatus_sticker).image(newFile, 0);
									viewHolderContent.mlstatus_sticker.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											activity.getIntent().putExtra("pkgId", BuyContent[2]);
											activity.getIntent().putExtra("cpId", BuyContent[1]);
											BuyStickerDetailsFragment buySFrag = new BuyStickerDetailsFragment();
											MainApplication.switchFragment(buySFrag);
										}
									});
								}else{
									newFile.delete();
								}
							}
						}
					});
				}

				// The spinner is hidden as soon as the lookup starts, without waiting for the
				// server download.
				viewHolder.mlstatus_sticker_progress.setVisibility(View.GONE);
				viewHolder.mlstatus_sticker_timestamp.setText(General.getTimeOnly(comment.getTimestamp()));

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (mimetype.equalsIgnoreCase("map/location")) {
			try {
				// The location's user name is taken only when longitude, latitude and UserLoc are
				// all present.
				jo = new JSONObject(comment.getBody().toString());
				Logger.d(THIS_FILE, "Location JSON : " + jo);
				if (!jo.isNull("longitude") && !jo.isNull("latitude") && !jo.isNull("UserLoc")) {
					LocUserName = jo.getString("UserLoc");
				}
				viewHolder.mlstatus_map_timestamp.setText(General.getTimeOnly(comment.getTimestamp()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (mimetype.equalsIgnoreCase("text")) {

			viewHolder = jsonProcessText(viewHolder, position);

		} else if (mimetype.equalsIgnoreCase("game")) {
			// The app button exists only on the left layout.
			if (viewHolder.mlstatus_app_button != null) {
				Logger.d("ShowApp", "JO : " + jo.toString());
				String url = "", title = "", image = "";
				try {
					// App details sit in a JSON string under "app"; if parsing fails, url, title
					// and image stay empty and the row shows empty values.
					JSONObject appJSON = new JSONObject(jo.getString("app"));
					url = appJSON.getString("url");
					title = appJSON.getString("name");
					image = appJSON.getString("img");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				viewHolder.mlstatus_app_title.setText(General.parseNickname(title, true));
				aq.id(viewHolder.mlstatus_app_image).image(image, options1);
				final String app_url = url;
				// The tap broadcasts the app URL with the show-game action through the application
				// activity.
				viewHolder.mlstatus_app_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("appUrl", app_url);
						intent.setAction("com.belvafen.circle.app.action.reload.show.game");
						MainApplication.applicationActivity.sendBroadcast(intent);
					}
				});
				viewHolder.mlstatus_app_timestamp.setText(General.getTimeOnly(comment.getTimestamp()));
			}
		} else if (mimetype.equalsIgnoreCase("request/rqst")) {
			try {
				jo = new JSONObject(comment.getBody().toString());
				Logger.d("JSON", String.valueOf(jo));
				Logger.d(String.valueOf(jo), "ooooNotselfCom");
				// Request cards are added into the image section with a 20 pixel right margin.
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params1.setMargins(0, 0, 20, 0);
				if (!jo.isNull("rqst")) {
					// request card whose button answers by sending the requested input
					View requestView = inflater.inflate(R.layout.activity_kom_request, null, false);
					// The "request" tag lets initView find and remove this injected view when the
					// row is reused.
					requestView.setTag("request");
					viewHolder.r_mlstatus_image.addView(requestView, params1);
					viewHolder.mlstatus_image.setVisibility(View.GONE);
					TextView tv = (TextView) viewHolder.r_mlstatus_image.findViewById(R.id.kom_request_notice);
					ImageView request_icon = (ImageView) viewHolder.r_mlstatus_image.findViewById(R.id.kom_request_icon);
					Button request_yes = (Button) viewHolder.r_mlstatus_image.findViewById(R.id.kom_request_yes);
					viewHolder.r_mlstatus_image.findViewById(R.id.kom_request_no).setVisibility(View.GONE);
					// The notice names the conversation partner from the activity intent and the
					// requested kind.
					tv.setText(activity.getIntent().getStringExtra("comment") + " requested " + jo.getString("rqst") + " from you.");
					if (jo.getString("rqst").equalsIgnoreCase("camera")) {
						request_icon.setImageResource(android.R.drawable.ic_menu_camera);
					} else if (jo.getString("rqst").equalsIgnoreCase("location")) {
						request_icon.setImageResource(android.R.drawable.ic_dialog_map);
					} else if (jo.getString("rqst").equalsIgnoreCase("file")) {
						request_icon.setImageResource(R.drawable.voice_call_bt_icon_videocall);
					} else if (jo.getString("rqst").equalsIgnoreCase("contact")) {
						request_icon.setImageResource(R.drawable.icon_list_gray);
					}
					final String requestType = jo.getString("rqst");
					// Accepting broadcasts the send-file action with "input" set to the requested
					// kind; kinds other than camera, location, file and contact get no icon and a
					// button that does nothing.
					request_yes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (requestType.equalsIgnoreCase("camera")) {
								Intent intent = new Intent();
								intent.setAction("com.belvafen.circle.app.action.reload.comment.sendfile");
								intent.putExtra("input", "camera");
								activity.sendBroadcast(intent);
							} else if (requestType.equalsIgnoreCase("location")) {
								Intent intent = new Intent();
								intent.setAction("com.belvafen.circle.app.action.reload.comment.sendfile");
								intent.putExtra("input", "location");
								activity.sendBroadcast(intent);
							} else if (requestType.equalsIgnoreCase("file")) {
								Intent intent = new Intent();
								intent.setAction("com.belvafen.circle.app.action.reload.comment.sendfile");
								intent.putExtra("input", "file");
								activity.sendBroadcast(intent);
							} else if (requestType.equalsIgnoreCase("contact")) {
								Intent intent = new Intent();
								intent.setAction("com.belvafen.circle.app.action.reload.comment.sendfile");
								intent.putExtra("input", "contact");
								activity.sendBroadcast(intent);
							}
						}
					});
				} else {
					// A body without "rqst" shows an error line, tagged the same way so it is also
					// cleared on reuse.
					TextView tv = new TextView(activity);
					tv.setText("Error on receiving " + activity.getIntent().getStringExtra("comment") + " request.");
					tv.setTag("request");
					viewHolder.r_mlstatus_image.addView(tv, params1);
					viewHolder.mlstatus_image.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Default received media: a picture loaded from the server object URL into the
			// density-scaled preview box, with a progress spinner while it loads.
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(getPixelBasedOnDensity(activity, ImagePreviewSizeWidth),
					getPixelBasedOnDensity(activity, ImagePreviewSizeHeight));
			viewHolder.mlstatus_image.setBackgroundResource(android.R.color.transparent);
			viewHolder.mlstatus_image.setLayoutParams(params1);
			viewHolder.mlstatus_image.setScaleType(ScaleType.CENTER_CROP);
			// Sets the shared options' target width, which then also applies to later loads
			// through options1.
			options1.targetWidth = ImagePreviewSizeWidth;
			aq.id(viewHolder.mlstatus_image).progress(viewHolder.mlstatus_image_progress)
					.image(WebURL.webapi + "?&lkey=" + actionApi.getLKey() + "&op=getObject&oid=" + getOid, options1);
			viewHolder.mlstatus_image_timestamp.setText(General.getDateTime(comment.getTimestamp()));
			// Keeps the cached file for this URL, which is null until AQuery has stored it.
			Cachedimage = aq.getCachedFile(WebURL.webapi + "?&lkey=" + actionApi.getLKey() + "&op=getObject&oid=" + getOid);
		}
	}

	/**
	 * Fills a sent message's content by JSON type. Here getOid holds a local path or URL instead
	 * of a server id, and the delivery status icon is shown when the layout has one.
	 */
	private void jsonAttachSelfView(final String transOid, final String ID_tag, final int position) {

		if (mimetype.equalsIgnoreCase("sound/3gp")) {
			// For sent audio the duration is read from the oid path directly.
			viewHolder.mlstatus_audio_duration.setText(recordPlayer.getDuration(transOid));
			if (viewHolder.mlstatus_audio_status != null) {
				viewHolder.mlstatus_audio_status
						.setImageResource(General.getMessageStatusResource(Integer.valueOf(comment.getStatus().toString())));
			}
		} else if (mimetype.equalsIgnoreCase("video/mp4")) {
			final RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(getPixelBasedOnDensity(activity, ImagePreviewSizeWidth),
					getPixelBasedOnDensity(activity, ImagePreviewSizeHeight));
			viewHolder.mlstatus_video.setBackgroundResource(android.R.color.transparent);
			viewHolder.mlstatus_video.setLayoutParams(params1);
			viewHolder.mlstatus_video.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Logger.d(THIS_FILE, "getOid : " + getOid);
			if (getOid.indexOf("http") != -1) {
				Uri video_uri = Uri.parse(getOid);

				int path_start = video_uri.getPath().indexOf("http");
				Logger.d(THIS_FILE, "video thumbnail path 1 " + video_uri.getPath());
				if (path_start != -1) {
					String thumbnail_path = video_uri.getPath().substring(path_start);
					options1.targetWidth = ImagePreviewSizeWidth;
					Logger.d(THIS_FILE, "video thumbnail path " + thumbnail_path);
					aq.id(viewHolder.mlstatus_video).image(thumbnail_path, options1);
				}
			} else if (getOid.indexOf("picase") == -1) {
				// Oids that do not contain the tested marker text use a cached thumbnail named
				// after the file without its extension, plus ".png", in the app cache folder.
				String encoded = General.FilenameWithoutExtensionParser(getOid);
				File cacheDir = new File(activity.getCacheDir() + "/" + encoded + ".png");
				aq.id(viewHolder.mlstatus_video).image(cacheDir, ImagePreviewSizeWidth);
				Logger.d(THIS_FILE, "Video Thumbnail from comment" + activity.getCacheDir() + "/" + encoded + ".png");
			}

		} else if (mimetype.equalsIgnoreCase("text/contact")) {

			try {
				viewHolder.mlstatus_contact.setText("Name : " + jo.getString("name") + "\nPhone number : " + jo.getString("phone"));
				viewHolder.mlstatus_contact_timestamp.setText(General.getTimeOnly(comment.getTimestamp()));
				if (viewHolder.mlstatus_contact_status != null) {
					viewHolder.mlstatus_contact_status
							.setImageResource(General.getMessageStatusResource(Integer.valueOf(comment.getStatus().toString())));
				}

				requestContactAction(viewHolder.r_mlstatus_contact, (jo.getString("phone")), viewHolder.mlstatus_contact.getText().toString(),
						ID_tag);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (mimetype.equalsIgnoreCase("sticker/png")) {
			viewHolder.mlstatus_sticker.setBackgroundResource(android.R.color.transparent);
			viewHolder.r_mlstatus_sticker.setBackgroundResource(android.R.color.transparent);
			if (viewHolder.mlstatus_sticker_status != null) {
				viewHolder.mlstatus_sticker_status
						.setImageResource(General.getMessageStatusResource(Integer.valueOf(comment.getStatus().toString())));
			}

			Logger.d(THIS_FILE, "OID : " + getOid);

			StickerJson = comment.getBody().toString();
			try {
				// The sticker file is p_<cp>_<pkg>/<id>.<ext> in the files folder, with the
				// extension read from the "typ" key. A body without that key throws, and the catch
				// leaves the sticker image unchanged.
				Bitmap bmp = BitmapFactory.decodeFile(activity.getFilesDir()+ "/p_" + cpId + "_"+ pkgId +"/" + getId + "."
						+ jo.getString("typ").split("\\/")[1]);
				viewHolder.mlstatus_sticker.setImageBitmap(bmp);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			viewHolder.mlstatus_sticker_timestamp.setText(General.getTimeOnly(comment.getTimestamp()));

		} else if (mimetype.equalsIgnoreCase("request/rqst")) {
			try {
				jo = new JSONObject(comment.getBody().toString());
				Logger.d("JSON", String.valueOf(jo));
				Logger.d(String.valueOf(jo), "oooo");
				if (!jo.isNull("rqst")) {
					// The sender side sees a plain line naming what was asked for and from whom,
					// tagged "request" for removal on reuse.
					TextView tv = new TextView(activity);
					tv.setText("You requested " + jo.getString("rqst") + " from " + activity.getIntent().getStringExtra("comment"));
					tv.setTag("request");
					viewHolder.r_mlstatus_image.addView(tv);
				}
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(100, 100);
				// The picture view is hidden so only the request line shows.
				viewHolder.mlstatus_image.setVisibility(View.GONE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (mimetype.equalsIgnoreCase("map/location")) {
			try {
				jo = new JSONObject(comment.getBody().toString());
				Logger.d(THIS_FILE, "Location JSON : " + jo);
				if (!jo.isNull("longitude") && !jo.isNull("latitude") && !jo.isNull("UserLoc")) {
					LocUserName = jo.getString("UserLoc");
				}

				viewHolder.mlstatus_map_timestamp.setText(General.getTimeOnly(comment.getTimestamp()));
				if (viewHolder.mlstatus_map_status != null) {
					viewHolder.mlstatus_map_status.setImageResource(General.getMessageStatusResource(Integer.valueOf(comment.getStatus().toString())));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (mimetype.equalsIgnoreCase("text")) {

			viewHolder = jsonProcessText(viewHolder, position);

		} else {

			Logger.d(THIS_FILE, "OID : " + getOid);

			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(getPixelBasedOnDensity(activity, ImagePreviewSizeWidth),
					getPixelBasedOnDensity(activity, ImagePreviewSizeHeight));
			viewHolder.mlstatus_image.setBackgroundResource(android.R.color.transparent);
			viewHolder.mlstatus_image.setLayoutParams(params1);
			viewHolder.mlstatus_image.setScaleType(ScaleType.CENTER_CROP);
			options1.targetWidth = ImagePreviewSizeWidth;
			// Sent pictures load straight from the oid path or URL.
			aq.id(viewHolder.mlstatus_image).image(getOid, options1);
			viewHolder.mlstatus_image_timestamp.setText(General.getDateTime(comment.getTimestamp()));
			Cachedimage = aq.getCachedFile(getOid);
			if (viewHolder.mlstatus_image_status != null) {
				viewHolder.mlstatus_image_status.setImageResource(General.getMessageStatusResource(Integer.valueOf(comment.getStatus().toString())));
			}

		}
	}

	/**
	 * Renders a text message into mlstatus_text and returns the holder, which may come back from
	 * the interactive or self-destruct helpers. It resets the alpha and extra views first, then
	 * picks a branch from the activity's "groupchat" extra: "0" or absent parses the body into a
	 * Comment, any other value is treated as a group with a name prefix on received lines.
	 */
	private ViewHolderItem jsonProcessText(ViewHolderItem viewHolder2, int position) {

		viewHolder2.r_mlstatus_text.setVisibility(View.VISIBLE);
		// View.setAlpha exists from API 11 on, hence the version test.
		if (Build.VERSION.SDK_INT > 10) {
			viewHolder2.r_mlstatus_text.setAlpha(1.0f);
		}
		viewHolder2.r_mlstatus_image.setVisibility(View.GONE);
		if (viewHolder2.mlstatus_text_destruct != null) {
			viewHolder2.mlstatus_text_destruct.setVisibility(View.GONE);
		}
		if (viewHolder2.mlstatus_text_image != null) {
			viewHolder2.mlstatus_text_image.setVisibility(View.GONE);
		}
		if (activity.getIntent().getStringExtra("groupchat") != null) {
			if (activity.getIntent().getStringExtra("groupchat").equalsIgnoreCase("0")) {
				if (comment.getBody().toString().length() >= 0) {
					// The body itself is JSON for a message; the Comment(String) constructor turns
					// it into a Comment, and the outer id is copied across so actions on it refer
					// to the stored message.
					Comment comment2 = new Comment(comment.getBody().toString());
					comment2.setId(comment.getId());
					buf = Emoji.replaceEmoji(comment2.getBody(), textPaint.getFontMetricsInt(), Utilities.dp(20));
					viewHolder2 = jsonProcessTxtMessage(comment2, viewHolder2, position);
				}
				viewHolder2.mlstatus_text.setText(buf);
				viewHolder2.mlstatus_text_timestamp.setText(General.getTimeOnly(comment.getTimestamp()));
			} else {
				// Group branch: the raw body is converted to emoji text first, and only JSON rows
				// go through the message helpers.
				String new_from = comment.getFrom();
				if (comment.getBody().toString().length() >= 0) {
					buf = Emoji.replaceEmoji(comment.getBody().toString(), textPaint.getFontMetricsInt(), Utilities.dp(20));
				}

				if (comment.getMimetype().equalsIgnoreCase("json")) {
					Comment comment2 = new Comment(comment.getBody());
					comment2.setId(comment.getId());
					viewHolder2 = jsonProcessTxtMessage(comment2, viewHolder2, position);
				}

				if (new_from.equalsIgnoreCase("SELF")) {
					viewHolder2.mlstatus_text.setText(buf);
					viewHolder2.mlstatus_text_timestamp.setText(General.getTimeOnly(comment.getTimestamp()));
				} else {

					// prefix the sender's name, colored by name length
					String capitalizedNick = new_from.substring(0, 1).toUpperCase() + new_from.substring(1).toLowerCase() + "\n";
					// The name is capitalized, for example "aLIce" becomes "Alice". The color is
					// chosen by the length of the raw sender name, from 1 to 12 characters; longer
					// names get only the bold span. The sender must be non-empty, since
					// substring(0, 1) is taken.
					Spannable txt1nick = new SpannableString(capitalizedNick);
					switch (comment.getFrom().length()) {
					case 1:
						txt1nick.setSpan(new ForegroundColorSpan(0xff4d2d64), 0, comment.getFrom().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						break;
					case 2:
						txt1nick.setSpan(new ForegroundColorSpan(0xff312c64), 0, comment.getFrom().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						break;
					case 3:
						txt1nick.setSpan(new ForegroundColorSpan(0xff642c5f), 0, comment.getFrom().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						break;
					case 4:
						txt1nick.setSpan(new ForegroundColorSpan(0xff44642c), 0, comment.getFrom().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						break;
					case 5:
						txt1nick.setSpan(new ForegroundColorSpan(0xff2c644c), 0, comment.getFrom().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						break;
					case 6:
						txt1nick.setSpan(new ForegroundColorSpan(0xff644c2c), 0, comment.getFrom().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						break;
					case 7:
						txt1nick.setSpan(new ForegroundColorSpan(0xff39214b), 0, comment.getFrom().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						break;
					case 8:
						txt1nick.setSpan(new ForegroundColorSpan(0xff1d1125), 0, comment.getFrom().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						break;
					case 9:
						txt1nick.setSpan(new ForegroundColorSpan(0xff2c4364), 0, comment.getFrom().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						break;
					case 10:
						txt1nick.setSpan(new ForegroundColorSpan(0xff2c5f64), 0, comment.getFrom().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						break;
					case 11:
						txt1nick.setSpan(new ForegroundColorSpan(0xff2b275a), 0, comment.getFrom().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						break;
					case 12:
						txt1nick.setSpan(new ForegroundColorSpan(0xff644c2c), 0, comment.getFrom().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						break;
					}
					txt1nick.setSpan(new StyleSpan(Typeface.BOLD), 0, comment.getFrom().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// A newline is put before the message so the name sits on its own line above
					// it.
					buf = Emoji.replaceEmoji("\n" + buf.toString(), textPaint.getFontMetricsInt(), Utilities.dp(20));
					// Only the first name-length characters are kept, which drops the newline
					// added to capitalizedNick; the line break then comes from buf.
					CharSequence styledText = TextUtils.concat(txt1nick.subSequence(0, comment.getFrom().length()), buf);

					viewHolder2.mlstatus_text.setText(styledText);
					viewHolder2.mlstatus_text_timestamp.setText(General.getTimeOnly(comment.getTimestamp()));
				}
			}
		} else {
			if (comment.getBody().toString().length() >= 0) {
				Logger.d(THIS_FILE, "Comment body :" + comment.getJson().toString());
				Comment comment2 = new Comment(comment.getBody().toString());
				buf = Emoji.replaceEmoji(comment2.getBody(), textPaint.getFontMetricsInt(), Utilities.dp(20));
				comment2.setId(comment.getId());
				viewHolder2 = jsonProcessTxtMessage(comment2, viewHolder2, position);
			}
			viewHolder2.mlstatus_text.setText(buf);
			viewHolder2.mlstatus_text_timestamp.setText(General.getTimeOnly(comment.getTimestamp()));
		}
		// The status icon exists only on the right layout; the status must be an integer string
		// for Integer.valueOf.
		if (viewHolder2.mlstatus_text_status != null) {
			viewHolder2.mlstatus_text_status.setImageResource(General.getMessageStatusResource(Integer.valueOf(comment.getStatus().toString())));
		}
		return viewHolder2;
	}

	/**
	 * Messages with an action, image or form go to the interactive renderer; the rest go to the
	 * self-destruct renderer, which leaves them unchanged when no destruct value is set.
	 */
	private ViewHolderItem jsonProcessTxtMessage(Comment comment2, ViewHolderItem viewHolder2, final int position) {
		if (comment2.getAction() != null || comment2.getImage() != null || comment2.getForm() != null) {
			viewHolder2 = jsonProcessInterativeMessage(comment2, viewHolder2, position);
		} else {
			viewHolder2 = jsonProcessSdMessage(comment2, viewHolder2);
		}
		return viewHolder2;
	}

	/**
	 * Sent interactive messages show their body with the destruct marker. Received ones with a
	 * destruct value go through the self-destruct renderer, and the rest get an InterativeKomView
	 * added into the text section.
	 */
	private ViewHolderItem jsonProcessInterativeMessage(Comment comment2, ViewHolderItem viewHolder2, final int position) {
		if (comment2.getAction() != null || comment2.getImage() != null || comment2.getForm() != null) {
			if (comment2.getFrom().equalsIgnoreCase("SELF")) {
				buf = Emoji.replaceEmoji(comment2.getBody(), textPaint.getFontMetricsInt(), Utilities.dp(20));
				if (viewHolder2.mlstatus_text_destruct != null) {
					viewHolder2.mlstatus_text_destruct.setVisibility(View.VISIBLE);
				}

			} else {

				if (comment2.getDestruct() != null) {
					viewHolder2 = jsonProcessSdMessage(comment2, viewHolder2);
				} else {
					// buf is emptied so the plain text view shows nothing and only the interactive
					// view is visible.
					buf = Emoji.replaceEmoji("", textPaint.getFontMetricsInt(), Utilities.dp(20));
					InterativeKomView inkv = new InterativeKomView(comment2);
					inkv.setPosition(position);
					// Position is stored on the view so the submit handler updates the right list
					// entry. On submit the entry's mimetype is cleared, its body and form are
					// replaced by the view's answers, and it is written back to the database.
					inkv.setListener(new InterativeKomView.InterativeKomViewListener() {
						@Override
						public void onButtonSubmit(InterativeKomView view) {
							Comment comment2 = data.get(view.getPosition());
							comment2.setMimetype(null);
							comment2.setBody(view.getComment().getBody());
							comment2.setForm(view.getComment().getForm());
							comment2.updateCommentintoDB();
							
							Logger.d(THIS_FILE, "Process View 2 "+comment2.getJson().toString());
						}
					});
					LinearLayout iComment = (LinearLayout) inkv.getiCommentView();
					// The timestamp is hidden while the interactive view is shown; initView makes
					// it visible again when the row is reused.
					viewHolder2.mlstatus_text_timestamp.setVisibility(View.GONE);
					viewHolder2.r_mlstatus_text.addView(iComment);
				}

			}

		} else {
			buf = Emoji.replaceEmoji(comment2.getBody(), textPaint.getFontMetricsInt(), Utilities.dp(16));
			if (Build.VERSION.SDK_INT > 10) {
				viewHolder2.r_mlstatus_text.setAlpha(0.3f);
			}
			viewHolder2.mlstatus_text.setTypeface(null, Typeface.ITALIC);
		}
		return viewHolder2;
	}

	/**
	 * Handles the destruct value, read as an integer. A null value returns the holder untouched;
	 * above zero the message is still pending; zero or below it is shown dimmed and italic as
	 * already used. A non-numeric value throws NumberFormatException.
	 */
	private ViewHolderItem jsonProcessSdMessage(final Comment comment2, final ViewHolderItem viewHolder2) {

		if (comment2.getDestruct() == null) {
			return viewHolder2;
		} else if (Integer.valueOf(comment2.getDestruct()) > 0) {
			// The sender sees the body plus the destruct marker.
			if (comment2.getFrom().equalsIgnoreCase("SELF")) {

				buf = Emoji.replaceEmoji(comment2.getBody(), textPaint.getFontMetricsInt(), Utilities.dp(20));
				if (viewHolder2.mlstatus_text_destruct != null) {
					viewHolder2.mlstatus_text_destruct.setVisibility(View.VISIBLE);
				}

			} else {
				// A receiver sees the body only when the message carries a form; otherwise a
				// localized placeholder hides the text until it is opened.
				if (comment2.getForm() != null) {
					buf = Emoji.replaceEmoji(comment2.getBody(), textPaint.getFontMetricsInt(), Utilities.dp(20));
				} else {
					buf = Emoji.replaceEmoji(LocaleController.getString("comment_sd_new_msg", R.string.comment_sd_new_msg),
							textPaint.getFontMetricsInt(), Utilities.dp(20));
				}

				// Id and JSON are captured for the button's broadcast, which carries them to
				// whatever handles the showSD action.
				final String msgId = comment2.getId().toString();
				final String msgJSON = comment2.getJson().toString();
				Logger.d(THIS_FILE, "SD msgID " + msgId);
				Logger.d(THIS_FILE, "SD msgJSON " + msgJSON);
				if (viewHolder2.mlstatus_text_button != null) {
					if (comment2.getDestruct_action() != null) {
						try {
							// The "pre" action can change the text, the button label and the
							// picture shown before opening. A "picture" value is prefixed with the
							// image URL base and, coming second, replaces an "image" URL loaded
							// just before.
							JSONObject jsonActionDestruct = new JSONObject(comment2.getDestruct_action());
							if (!jsonActionDestruct.isNull("pre")) {
								DestructAction da = new DestructAction(jsonActionDestruct.getString("pre"));
								if (da.getBody() != null) {
									buf = Emoji.replaceEmoji(da.getBody(), textPaint.getFontMetricsInt(), Utilities.dp(20));
								}
								if (da.getLabel() != null) {
									viewHolder2.mlstatus_text_button.setText(da.getLabel());
								}
								if (da.getImage() != null) {
									MainApplication.getAquery().id(viewHolder2.mlstatus_text_image).image(da.getImage());
									viewHolder2.mlstatus_text_image.setVisibility(View.VISIBLE);
									viewHolder2.mlstatus_text_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
								}
								if (da.getPicture() != null) {
									MainApplication.getAquery().id(viewHolder2.mlstatus_text_image).image(
											MainApplication.getWebURLApi().image_url + da.getPicture());
									viewHolder2.mlstatus_text_image.setVisibility(View.VISIBLE);
									viewHolder2.mlstatus_text_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// The button becomes visible even without a "pre" action, keeping its default
					// label.
					viewHolder2.mlstatus_text_button.setVisibility(View.VISIBLE);
					viewHolder2.mlstatus_text_button.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent2 = new Intent();
							intent2.setAction("com.belvafen.circle.app.action.reload.comment.showSD");
							intent2.putExtra("msgId", msgId);
							intent2.putExtra("msgJSON", msgJSON);
							// setPackage limits delivery of the broadcast to receivers inside this
							// app.
							intent2.setPackage(MainApplication.applicationContext.getPackageName());
							MainApplication.applicationContext.sendBroadcast(intent2);
						}
					});
				}

			}

		} else {
			// Used messages start from the body at the smaller 16dp emoji size.
			buf = Emoji.replaceEmoji(comment2.getBody(), textPaint.getFontMetricsInt(), Utilities.dp(16));
			if (comment2.getDestruct_action() != null) {
				try {
					JSONObject jsonActionDestruct = new JSONObject(comment2.getDestruct_action());
					// A form answered according to ActionViewBuilder selects the "perf" action;
					// otherwise the "post" action applies. Without a form the message counts as
					// unanswered.
					Boolean isAnswered = false;
					if (comment2.getForm() != null) {
						ActionViewBuilder avb = new ActionViewBuilder(comment2.getForm().toString());
						isAnswered = avb.getAnswered();
					}
					if (isAnswered) {
						if (!jsonActionDestruct.isNull("perf")) {
							DestructAction da = new DestructAction(jsonActionDestruct.getString("perf"));
							if (da.getBody() != null) {
								buf = Emoji.replaceEmoji(da.getBody(), textPaint.getFontMetricsInt(), Utilities.dp(20));
							}
							if (da.getLabel() != null) {
								final String msgId = comment2.getId().toString();
								final String msgJSON = comment2.getJson().toString();
								// Only the answered case gets a button, and only when its action
								// has a label.
								viewHolder2.mlstatus_text_button.setText(da.getLabel());
								viewHolder2.mlstatus_text_button.setVisibility(View.VISIBLE);
								viewHolder2.mlstatus_text_button.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent2 = new Intent();
										intent2.setAction("com.belvafen.circle.app.action.reload.comment.showSD");
										intent2.putExtra("msgId", msgId);
										intent2.putExtra("msgJSON", msgJSON);
										intent2.setPackage(MainApplication.applicationContext.getPackageName());
										MainApplication.applicationContext.sendBroadcast(intent2);
									}
								});
							}
							if (da.getImage() != null) {
								MainApplication.getAquery().id(viewHolder2.mlstatus_text_image).image(da.getImage());
								viewHolder2.mlstatus_text_image.setVisibility(View.VISIBLE);
								viewHolder2.mlstatus_text_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}
							if (da.getPicture() != null) {
								MainApplication.getAquery().id(viewHolder2.mlstatus_text_image).image(
										MainApplication.getWebURLApi().image_url + da.getPicture());
								viewHolder2.mlstatus_text_image.setVisibility(View.VISIBLE);
								viewHolder2.mlstatus_text_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}
						}
					} else if (!jsonActionDestruct.isNull("post")) {
						// Unlike the other actions, "post" loads the picture first, so a later
						// "image" URL replaces it.
						DestructAction da = new DestructAction(jsonActionDestruct.getString("post"));
						if (da.getPicture() != null) {
							MainApplication.getAquery().id(viewHolder2.mlstatus_text_image).image(
									MainApplication.getWebURLApi().image_url + da.getPicture());
							viewHolder2.mlstatus_text_image.setVisibility(View.VISIBLE);
							viewHolder2.mlstatus_text_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}
						if (da.getImage() != null) {
							MainApplication.getAquery().id(viewHolder2.mlstatus_text_image).image(da.getImage());
							viewHolder2.mlstatus_text_image.setVisibility(View.VISIBLE);
							viewHolder2.mlstatus_text_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}
						if (da.getBody() != null) {
							buf = Emoji.replaceEmoji(da.getBody(), textPaint.getFontMetricsInt(), Utilities.dp(16));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Dims the whole text section to 30% opacity on API 11 and later; italics apply on
			// every version.
			if (Build.VERSION.SDK_INT > 10) {
				viewHolder2.r_mlstatus_text.setAlpha(0.3f);
			}
			viewHolder2.mlstatus_text.setTypeface(null, Typeface.ITALIC);

		}

		return viewHolder2;
	}

	/**
	 * Sets comment and viewHolder for the position and returns the row view, inflating the layout
	 * for the row's type and tagging it with a new holder, or reusing convertView and its tag.
	 * Because the ListView recycles per view type, a reused tag belongs to the same layout.
	 */
	private View processViewHolder(int position, View convertView) {
		int type = getItemViewType(position);
		View vi = null;
		Logger.d("View", "Type : " + type + " " + data.size());

		// Every helper reads this field afterwards, so it must be set before any of them run.
		comment = data.get(position);
		Logger.d(THIS_FILE, "Process view " + comment.getJson().toString());

		if (type == TYPE_DATE) {
			if (convertView == null) {
				vi = inflater.inflate(R.layout.comment_list_date, null);
				viewHolder = new ViewHolderItem();
				viewHolder.comment_received_date = (TextView) vi.findViewById(R.id.received_comment_date);
				vi.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderItem) convertView.getTag();
				vi = convertView;
				Logger.d("View", "Existing View Date");
			}
			// The timestamp string must be numeric for Long.valueOf; the label shows the formatted
			// date.
			Long timestamp = Long.valueOf(comment.getTimestamp());
			viewHolder.comment_received_date.setText(General.getDate(timestamp));
		} else if (type == TYPE_GROUP_OPEN) {
			// Group-event rows reuse the date layout but get no text here.
			if (convertView == null) {
				vi = inflater.inflate(R.layout.comment_list_date, null);
				viewHolder = new ViewHolderItem();
				viewHolder.comment_received_date = (TextView) vi.findViewById(R.id.received_comment_date);
				vi.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderItem) convertView.getTag();
				vi = convertView;
			}
		} else if (type == TYPE_GROUP_CLOSE) {
			if (convertView == null) {
				vi = inflater.inflate(R.layout.comment_list_date, null);
				viewHolder = new ViewHolderItem();
				viewHolder.comment_received_date = (TextView) vi.findViewById(R.id.received_comment_date);
				vi.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderItem) convertView.getTag();
				vi = convertView;
			}
		} else if (type == TYPE_GROUP_JOIN) {
			if (convertView == null) {
				vi = inflater.inflate(R.layout.comment_list_date, null);
				viewHolder = new ViewHolderItem();
				viewHolder.comment_received_date = (TextView) vi.findViewById(R.id.received_comment_date);
				vi.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderItem) convertView.getTag();
				vi = convertView;
			}
		} else if (type == TYPE_GROUP_LEAVE) {
			if (convertView == null) {
				vi = inflater.inflate(R.layout.comment_list_date, null);
				viewHolder = new ViewHolderItem();
				viewHolder.comment_received_date = (TextView) vi.findViewById(R.id.received_comment_date);
				vi.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderItem) convertView.getTag();
				vi = convertView;
			}
		} else if (type == TYPE_GROUP_NAME) {
			if (convertView == null) {
				vi = inflater.inflate(R.layout.comment_list_date, null);
				viewHolder = new ViewHolderItem();
				viewHolder.comment_received_date = (TextView) vi.findViewById(R.id.received_comment_date);
				vi.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderItem) convertView.getTag();
				vi = convertView;
			}
		} else if (type == TYPE_GROUP_IMAGE) {
			if (convertView == null) {
				vi = inflater.inflate(R.layout.comment_list_date, null);
				viewHolder = new ViewHolderItem();
				viewHolder.comment_received_date = (TextView) vi.findViewById(R.id.received_comment_date);
				vi.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderItem) convertView.getTag();
				vi = convertView;
			}
		} else if (type == TYPE_RIGHT) {
			// Sent rows: the right layout, including delivery status and destruct icons, but no
			// text button, text image or app views.
			if (convertView == null) {
				vi = inflater.inflate(R.layout.comment_list_right, null);
				viewHolder = new ViewHolderItem();
				viewHolder.nickname = (TextView) vi.findViewById(R.id.from);
				viewHolder.mlstatus_text = (TextView) vi.findViewById(R.id.list_who_desc_text);
				viewHolder.mlstatus_text_timestamp = (TextView) vi.findViewById(R.id.list_who_desc_text_timestamp);
				viewHolder.r_mlstatus_text = (RelativeLayout) vi.findViewById(R.id.r_list_who_desc_text);
				viewHolder.mlstatus_text_status = (ImageView) vi.findViewById(R.id.list_who_desc_text_status);
				viewHolder.mlstatus_text_destruct = (ImageView) vi.findViewById(R.id.list_who_desc_text_destruct);
				viewHolder.r_mlstatus_image = (RelativeLayout) vi.findViewById(R.id.r_list_who_desc_image);
				viewHolder.mlstatus_image = (ImageView) vi.findViewById(R.id.list_who_desc_image);
				viewHolder.mlstatus_image_progress = (ProgressBar) vi.findViewById(R.id.list_who_desc_image_progress);
				viewHolder.mlstatus_image_timestamp = (TextView) vi.findViewById(R.id.list_who_desc_image_timestamp);
				viewHolder.mlstatus_image_status = (ImageView) vi.findViewById(R.id.list_who_desc_image_status);
				viewHolder.r_mlstatus_video = (RelativeLayout) vi.findViewById(R.id.r_list_who_desc_video);
				viewHolder.mlstatus_video = (ImageView) vi.findViewById(R.id.list_who_desc_video);
				viewHolder.mlstatus_video_progress = (ProgressBar) vi.findViewById(R.id.list_who_desc_video_progress);
				viewHolder.mlstatus_video_button = (ImageView) vi.findViewById(R.id.list_who_desc_video_button);
				viewHolder.r_mlstatus_contact = (RelativeLayout) vi.findViewById(R.id.r_list_who_desc_contact);
				viewHolder.mlstatus_contact = (TextView) vi.findViewById(R.id.list_who_desc_contact);
				viewHolder.mlstatus_contact_timestamp = (TextView) vi.findViewById(R.id.list_who_desc_contact_timestamp);
				viewHolder.mlstatus_contact_status = (ImageView) vi.findViewById(R.id.list_who_desc_contact_status);
				viewHolder.r_mlstatus_audio = (RelativeLayout) vi.findViewById(R.id.r_list_who_desc_audio);
				viewHolder.mlstatus_audio = (ImageView) vi.findViewById(R.id.list_who_desc_audio);
				viewHolder.mlstatus_audio_download = (ProgressBar) vi.findViewById(R.id.list_who_desc_audio_download);
				viewHolder.mlstatus_audio_progress = (SeekBar) vi.findViewById(R.id.list_who_desc_audio_progress);
				viewHolder.mlstatus_audio_duration = (TextView) vi.findViewById(R.id.list_who_desc_audio_duration);
				viewHolder.mlstatus_audio_timestamp = (TextView) vi.findViewById(R.id.list_who_desc_audio_timestamp);
				viewHolder.mlstatus_audio_status = (ImageView) vi.findViewById(R.id.list_who_desc_audio_status);
				viewHolder.r_mlstatus_map = (RelativeLayout) vi.findViewById(R.id.r_list_who_desc_map);
				viewHolder.mlstatus_map = (ImageView) vi.findViewById(R.id.list_who_desc_map);
				viewHolder.mlstatus_map_timestamp = (TextView) vi.findViewById(R.id.list_who_desc_map_timestamp);
				viewHolder.mlstatus_map_status = (ImageView) vi.findViewById(R.id.list_who_desc_map_status);
				viewHolder.thumb_image = (CircleImageView) vi.findViewById(R.id.list_who_image);
				viewHolder.comment_received_date = (TextView) vi.findViewById(R.id.received_comment_date);
				viewHolder.r_mlstatus_sticker = (RelativeLayout) vi.findViewById(R.id.r_list_who_desc_sticker);
				viewHolder.mlstatus_sticker = (ImageView) vi.findViewById(R.id.list_who_desc_sticker);
				viewHolder.mlstatus_sticker_progress = (ProgressBar) vi.findViewById(R.id.list_who_desc_sticker_progress);
				viewHolder.mlstatus_sticker_timestamp = (TextView) vi.findViewById(R.id.list_who_desc_sticker_timestamp);
				viewHolder.mlstatus_sticker_status = (ImageView) vi.findViewById(R.id.list_who_desc_sticker_status);
				vi.setTag(viewHolder);
			} else {
				Logger.d("View", "Existing View Right");
				viewHolder = (ViewHolderItem) convertView.getTag();
				vi = convertView;
			}
		} else {

			// Received rows, and any type not matched above: the left layout, with text button,
			// text image and app views but no status icons.
			if (convertView == null) {
				vi = inflater.inflate(R.layout.comment_list_left, null);
				viewHolder = new ViewHolderItem();
				viewHolder.nickname = (TextView) vi.findViewById(R.id.from);
				viewHolder.mlstatus_text = (TextView) vi.findViewById(R.id.list_who_desc_text);
				viewHolder.mlstatus_text_timestamp = (TextView) vi.findViewById(R.id.list_who_desc_text_timestamp);
				viewHolder.r_mlstatus_text = (RelativeLayout) vi.findViewById(R.id.r_list_who_desc_text);
				viewHolder.mlstatus_text_button = (Button) vi.findViewById(R.id.list_who_desc_text_button);
				viewHolder.mlstatus_text_image = (ImageView) vi.findViewById(R.id.list_who_desc_text_image);
				viewHolder.r_mlstatus_image = (RelativeLayout) vi.findViewById(R.id.r_list_who_desc_image);
				viewHolder.mlstatus_image = (ImageView) vi.findViewById(R.id.list_who_desc_image);
				viewHolder.mlstatus_image_progress = (ProgressBar) vi.findViewById(R.id.list_who_desc_image_progress);
				viewHolder.mlstatus_image_timestamp = (TextView) vi.findViewById(R.id.list_who_desc_image_timestamp);
				viewHolder.r_mlstatus_video = (RelativeLayout) vi.findViewById(R.id.r_list_who_desc_video);
				viewHolder.mlstatus_video = (ImageView) vi.findViewById(R.id.list_who_desc_video);
				viewHolder.mlstatus_video_progress = (ProgressBar) vi.findViewById(R.id.list_who_desc_video_progress);
				viewHolder.mlstatus_video_button = (ImageView) vi.findViewById(R.id.list_who_desc_video_button);
				viewHolder.r_mlstatus_contact = (RelativeLayout) vi.findViewById(R.id.r_list_who_desc_contact);
				viewHolder.mlstatus_contact = (TextView) vi.findViewById(R.id.list_who_desc_contact);
				viewHolder.mlstatus_contact_timestamp = (TextView) vi.findViewById(R.id.list_who_desc_contact_timestamp);
				viewHolder.r_mlstatus_audio = (RelativeLayout) vi.findViewById(R.id.r_list_who_desc_audio);
				viewHolder.mlstatus_audio = (ImageView) vi.findViewById(R.id.list_who_desc_audio);
				viewHolder.mlstatus_audio_download = (ProgressBar) vi.findViewById(R.id.list_who_desc_audio_download);
				viewHolder.mlstatus_audio_progress = (SeekBar) vi.findViewById(R.id.list_who_desc_audio_progress);
				viewHolder.mlstatus_audio_duration = (TextView) vi.findViewById(R.id.list_who_desc_audio_duration);
				viewHolder.mlstatus_audio_timestamp = (TextView) vi.findViewById(R.id.list_who_desc_audio_timestamp);
				viewHolder.r_mlstatus_map = (RelativeLayout) vi.findViewById(R.id.r_list_who_desc_map);
				viewHolder.mlstatus_map = (ImageView) vi.findViewById(R.id.list_who_desc_map);
				viewHolder.mlstatus_map_timestamp = (TextView) vi.findViewById(R.id.list_who_desc_map_timestamp);
				viewHolder.thumb_image = (CircleImageView) vi.findViewById(R.id.list_who_image);
				viewHolder.comment_received_date = (TextView) vi.findViewById(R.id.received_comment_date);
				viewHolder.r_mlstatus_sticker = (RelativeLayout) vi.findViewById(R.id.r_list_who_desc_sticker);
				viewHolder.mlstatus_sticker = (ImageView) vi.findViewById(R.id.list_who_desc_sticker);
				viewHolder.mlstatus_sticker_progress = (ProgressBar) vi.findViewById(R.id.list_who_desc_sticker_progress);
				viewHolder.mlstatus_sticker_timestamp = (TextView) vi.findViewById(R.id.list_who_desc_sticker_timestamp);
				viewHolder.r_mlstatus_app = (RelativeLayout) vi.findViewById(R.id.r_list_who_desc_app);
				viewHolder.mlstatus_app_title = (TextView) vi.findViewById(R.id.list_who_desc_app_title);
				viewHolder.mlstatus_app_image = (ImageView) vi.findViewById(R.id.list_who_desc_app_image);
				viewHolder.mlstatus_app_button = (TextView) vi.findViewById(R.id.list_who_desc_app_button);
				viewHolder.mlstatus_app_timestamp = (TextView) vi.findViewById(R.id.list_who_desc_app_timestamp);
				vi.setTag(viewHolder);
			} else {
				Logger.d("View", "Existing View Left");
				viewHolder = (ViewHolderItem) convertView.getTag();
				vi = convertView;
			}
		}
		return vi;
	}

	/**
	 * The nickname text is filled even though the view is hidden.
	 */
	private void setNickname() {
		viewHolder.comment_received_date.setVisibility(View.GONE);
		viewHolder.nickname.setVisibility(View.GONE);
		viewHolder.nickname.setText(General.parseNickname(comment.getFrom(), true));
	}

	/**
	 * Loads the sender's avatar from the thumbnail URL base plus the uppercased name. For other
	 * senders it also picks a fallback from their msisdn and gender and makes the avatar open a
	 * QuickPoke popup.
	 */
	private void setThumbImage() {
		if (viewHolder.thumb_image != null) {
			viewHolder.thumb_image.setVisibility(View.VISIBLE);
		}
		// The sender name with only its first letter uppercase; it needs a non-empty sender.
		final String nick_others = comment.getFrom().substring(0, 1).toUpperCase() + comment.getFrom().substring(1).toLowerCase();
		comment.getBody();
		ImageApi ia = new ImageApi(activity);
		ia.fallback(R.drawable.default_user_small);

		// For SELF the avatar comes from the user's own nickname and no click handler is set.
		if (comment.getFrom().equalsIgnoreCase("SELF")) {
			ImageApi ia_self = new ImageApi(activity);
			ia_self.url(MainApplication.getWebURLApi().thumb_url + actionApi.nickname.toUpperCase());
			aq.id(viewHolder.thumb_image).image(ia_self.getSmallImage(0));
		} else {
			String nick_msisdn = "";
			// A sender matching the user's own nickname uses the user's msisdn and gender for the
			// fallback image; other senders are looked up through FollowApi, and empty values are
			// used when none is found.
			if (comment.getFrom().equalsIgnoreCase(actionApi.nickname)) {
				ia.fallback(ImageApi.getDefaultUserThumbnail(actionApi.msisdn, actionApi.gender));
			} else {
				FollowApi fa = new FollowApi((comment.getFrom().toString()));
				Follower user = fa.getUserInfo();
				if (user != null) {
					nick_msisdn = user.getMsisdn();
					ia.fallback(ImageApi.getDefaultUserThumbnail(user.getMsisdn(), user.getGender()));
				} else {
					ia.fallback(ImageApi.getDefaultUserThumbnail("", ""));
					nick_msisdn = "";
				}
			}
			
			MainApplication mainApplication = (MainApplication) activity.getApplication();

			ia.url(MainApplication.getWebURLApi().thumb_url + comment.getFrom().toUpperCase());
			aq.id(viewHolder.thumb_image).image(ia.getSmallImage(0));
			final String nick_msisdn2 = nick_msisdn;
			// The tap stores the capitalized name as the "nickname" extra, removes "message" from
			// the activity intent and shows QuickPoke with the matching msisdn.
			viewHolder.thumb_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.getIntent().putExtra("nickname", nick_others);
					activity.getIntent().removeExtra("message");
					if (nick_others.toString().equalsIgnoreCase(actionApi.nickname)) {
						TextView tv = new TextView(activity);
						tv.setText(nick_others.toString());
						QuickPoke qp = new QuickPoke(activity, tv, actionApi.msisdn);
						qp.show();
					} else {
						TextView tv = new TextView(activity);
						tv.setText(nick_others.toString());
						QuickPoke qp = new QuickPoke(activity, tv, nick_msisdn2);
						qp.show();
					}
				}
			});
		}
	}

	/**
	 * Resets a recycled message row before it is filled: hides every content section, removes the
	 * interactive view and injected request views, and restores the picture view and default
	 * typeface. Each branch later makes only its own section visible again.
	 */
	private void initView() {
		viewHolder.r_mlstatus_text.setVisibility(View.GONE);

		// remove a previously attached interactive view
		if (viewHolder.r_mlstatus_text.findViewById(12) != null) {
			// Removes the child with id 12 from the text section and shows the timestamp again,
			// which the interactive branch had hidden.
			LinearLayout interactiveView = (LinearLayout) viewHolder.r_mlstatus_text.findViewById(12);
			viewHolder.r_mlstatus_text.removeView(interactiveView);
			viewHolder.mlstatus_text_timestamp.setVisibility(View.VISIBLE);
		}

		viewHolder.mlstatus_text.setTypeface(null);
		// Walks backwards so removing a child does not shift the indexes still to be checked.
		for (int i = viewHolder.r_mlstatus_image.getChildCount() - 1; i >= 0; i--) {
			if ("request".equals(viewHolder.r_mlstatus_image.getChildAt(i).getTag())) {
				viewHolder.r_mlstatus_image.removeViewAt(i);
			}
		}
		// Request branches hide the picture view, so it is made visible again for the next
		// message.
		viewHolder.mlstatus_image.setVisibility(View.VISIBLE);
		viewHolder.r_mlstatus_image.setVisibility(View.GONE);
		viewHolder.r_mlstatus_video.setVisibility(View.GONE);
		viewHolder.r_mlstatus_contact.setVisibility(View.GONE);
		viewHolder.r_mlstatus_sticker.setVisibility(View.GONE);
		viewHolder.r_mlstatus_audio.setVisibility(View.GONE);
		viewHolder.r_mlstatus_map.setVisibility(View.GONE);
		if (viewHolder.mlstatus_text_button != null) {
			viewHolder.mlstatus_text_button.setVisibility(View.GONE);
		}
		if (viewHolder.r_mlstatus_app != null) {
			viewHolder.r_mlstatus_app.setVisibility(View.GONE);
		}

	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, so a file passes only if it
	 * really lies under base. A trailing separator is added so a folder such as /x/temp2 does not
	 * match base /x/temp. Any IOException counts as outside.
	 */
	private static boolean isInsideDir(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Scales a dp value by the exact density bucket: low ×0.75, medium ×1, high ×1.5, xhigh and
	 * xxhigh both ×2, fractions truncated. Any other density returns the value unchanged. For
	 * example 300 on a high-density screen gives 450, and on a 420 dpi screen stays 300.
	 */
	private int getPixelBasedOnDensity(Context context, int intDip) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		double density = metrics.densityDpi;
		int intultimatepixel = intDip;
		if (density == DisplayMetrics.DENSITY_LOW) {
			double newpixel = intDip;
			newpixel = newpixel * 0.75;
			intultimatepixel = (int) newpixel;

		} else if (density == DisplayMetrics.DENSITY_MEDIUM) {
			double newpixel = intDip;
			newpixel = newpixel * 1;
			intultimatepixel = (int) newpixel;
		} else if (density == DisplayMetrics.DENSITY_HIGH) {
			double newpixel = intDip;
			newpixel = newpixel * 1.5;
			intultimatepixel = (int) newpixel;
		} else if (density == DisplayMetrics.DENSITY_XHIGH) {
			double newpixel = intDip;
			newpixel = newpixel * 2;
			intultimatepixel = (int) newpixel;
		}

		else if (density == DisplayMetrics.DENSITY_XXHIGH) {
			double newpixel = intDip;
			newpixel = newpixel * 2;
			intultimatepixel = (int) newpixel;
		}

		return intultimatepixel;
	}

	/**
	 * A tap offers call, SMS and invite for the phone number; a long press offers copy and delete.
	 * fulljson is the shown contact text, not raw JSON.
	 */
	private void requestContactAction(RelativeLayout r_mlstatus_contact, final String jphone, final String fulljson, final String ID_tagkey) {
		r_mlstatus_contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.activity_msg_option);
				final ListView option_list = (ListView) dialog.findViewById(R.id.listView_option);
				String[] items = { "Call", "SMS", "Invite" };
				option_list.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, items));
				option_list.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

						switch (arg2) {
						case 0:
							// Keeps digits, '+' and '|', since the bar is literal inside a
							// character class; for example "+60 12-345" becomes "+6012345".
							String phone_no = jphone.replaceAll("[^0-9|\\+]", "");
							String uri = "tel:" + phone_no;
							// ACTION_CALL dials at once and needs the CALL_PHONE permission
							// granted to the app.
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
							activity.startActivity(intent);
							break;
						case 1:
							// Opens the SMS composer through its MIME type with the cleaned number
							// as the address.
							Intent intent2 = new Intent(android.content.Intent.ACTION_VIEW);
							intent2.setType("vnd.android-dir/mms-sms");
							intent2.putExtra("address", jphone.replaceAll("[^0-9|\\+]", ""));

							activity.startActivity(intent2);
							break;
						case 2:
							phone_no = jphone.replaceAll("[^0-9|\\+]", "");
							Intent intent3 = new Intent(android.content.Intent.ACTION_VIEW);
							intent3.setType("vnd.android-dir/mms-sms");
							intent3.putExtra("address", phone_no);
							// Same composer as SMS, with the localized invitation text filled in
							// as the body.
							intent3.putExtra("sms_body", LocaleController.getString("comment_invite", R.string.comment_invite));

							activity.startActivity(intent3);
							break;

						}

					}
				});

				dialog.show();

			}

		});
		r_mlstatus_contact.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.activity_msg_option);
				final ListView option_list = (ListView) dialog.findViewById(R.id.listView_option);
				String[] items = { "Copy", "Delete", "Delete All" };
				option_list.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, items));
				option_list.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

						switch (arg2) {
						case 0:
							// Copy keeps letters, digits, newlines, colons, spaces and '+', so
							// "Name : Ann\nPhone number : +60-12" is copied as "Name : Ann\nPhone
							// number : +6012".
							String phone_no = fulljson.replaceAll("[^a-zA-Z0-9\n\\:\\ \\+]+", "");
							CopyToClipBoard(phone_no);
							dialog.dismiss();
							break;
						case 1:
							Logger.d(ID_tagkey, "Deleted this ID");
							DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										deleteItem(ID_tagkey);
										dialog.dismiss();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									default:
										break;
									}
								}
							};
							AlertDialog dialog2 = new AlertDialog.Builder(activity)
									.setMessage(
											LocaleController.getString("comment_delete_this_msg", R.string.comment_delete_this_msg))
									.setPositiveButton(LocaleController.getString("yes", R.string.yes), alertListener)
									.setNegativeButton(LocaleController.getString("cancel", R.string.cancel), alertListener).show();
							dialog2.setCanceledOnTouchOutside(false);
							dialog.dismiss();
							break;
						case 2:

							DialogInterface.OnClickListener alertListener2 = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										deleteAllMessage(activity.getIntent().getStringExtra("comment").toUpperCase());
										dialog.dismiss();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									default:
										break;
									}
								}
							};
							AlertDialog dialog22 = new AlertDialog.Builder(activity)
									.setMessage(
											LocaleController.formatString("comment_delete_all_msg", R.string.comment_delete_all_msg,
													activity.getIntent().getStringExtra("comment")))
									.setPositiveButton(LocaleController.getString("yes", R.string.yes), alertListener2)
									.setNegativeButton(LocaleController.getString("cancel", R.string.cancel), alertListener2).show();
							dialog22.setCanceledOnTouchOutside(false);
							dialog.dismiss();
							break;
						}

					}
				});

				dialog.show();

				return false;
			}
		});
	}

	/** Opens SelectFrenFragment, which sends the text to the friends picked there. */
	private void forward(String text) {
		// The text and its type travel on the activity intent, where SelectFrenFragment can read
		// them.
		activity.getIntent().putExtra("Forward_mimeType", "text/html");
		activity.getIntent().putExtra("Forward_cached", text);
		MainApplication.switchFragment(new SelectFrenFragment());
	}

	/**
	 * Below API 11 the older text ClipboardManager is used; from API 11 on the content
	 * ClipboardManager stores a plain-text ClipData. Both show the same toast.
	 */
	private void CopyToClipBoard(String target) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(target);
			Toast.makeText(activity, "Copied to clipboard", Toast.LENGTH_SHORT).show();
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity
					.getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newPlainText("text label", target);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(activity, "Copied to clipboard", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Deletes one stored message by its key and broadcasts the reload action, so that whatever
	 * receives it can refresh the list; the adapter's own list is not changed here.
	 */
	public void deleteItem(String target) {
		MainApplication.database.deleteMessage(target);
		Logger.d(target, "ITEM KEY IN");
		Toast.makeText(activity, "Kom deleted", Toast.LENGTH_SHORT).show();

		Intent reloadIntent = new Intent();
		reloadIntent.setAction("com.belvafen.circle.app.action.reload.comment");
		activity.sendBroadcast(reloadIntent);
	}

	/**
	 * Callers pass the name uppercased, and it is lowercased here, so the database always receives
	 * lowercase. A "groupchat" extra that is absent or "0" deletes the one-to-one history; any
	 * other value is used as the group id.
	 */
	public void deleteAllMessage(String target) {

		String targets = target.toLowerCase();

		if (activity.getIntent().getStringExtra("groupchat") != null) {
		if (activity.getIntent().getStringExtra("groupchat").equalsIgnoreCase("0")) {
		MainApplication.database.deleteAllMessage(targets);
		} else {
		Logger.d(THIS_FILE, "Delete Group Message");
		// Group deletes go by the id from the intent and then call updateJoinChatGroup for that
		// group with a null second argument.
		MainApplication.database.deleteGroupMessage(activity.getIntent().getStringExtra("groupchat"));
		GroupApi groupapi = new GroupApi(activity);
		groupapi.updateJoinChatGroup((activity.getIntent().getStringExtra("groupchat")), null);
		}
		} else {
		MainApplication.database.deleteAllMessage(targets);
		}

		Toast.makeText(activity, R.string.comment_all_msg_deleted, Toast.LENGTH_SHORT).show();

		// Same reload broadcast as single deletes, so the list is rebuilt from the database.
		Intent reloadIntent = new Intent();
		reloadIntent.setAction("com.belvafen.circle.app.action.reload.comment");
		activity.sendBroadcast(reloadIntent);
	}

}
