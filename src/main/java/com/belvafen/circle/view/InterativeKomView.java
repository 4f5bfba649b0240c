/*
 * Builds, at construction time, an Android view tree for one Comment, adding a block only for each
 * field that is non-null: an action image, body text run through Emoji.replaceEmoji, a tappable
 * picture, form and action blocks, and a right-aligned time. The finished tree is stored at the
 * end of createView and read through getiCommentView. When a block built from the comment's own
 * form is submitted, the comment's form is replaced by the submitted JSON and the registered
 * listener receives this object. Position is plain state kept for callers.
 */
package com.belvafen.circle.view;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.ImageOptions;
import com.belvafen.circle.app.adapter.CommentAdapter;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Comment;
import com.belvafen.circle.app.fragment.FrenProfileFragment;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterativeKomView {
	private int position;
	private static String THIS_FILE = "Interative View";
	private Comment comment;
	private View iCommentView;
	
	/**
	 * Optional; while null, a form submit still changes the comment in memory but nobody is told.
	 */
	public InterativeKomViewListener interativeKomViewListener;
	
	public void setListener(InterativeKomViewListener interactiveKomViewListener){
		this.interativeKomViewListener = interactiveKomViewListener;
	}

	/**
	 * The view is built right away, so the comment must be non-null, and a listener set later
	 * still covers every submit because the callbacks read the field when they fire.
	 */
	public InterativeKomView(Comment comment) {
		setComment(comment);
		createView();
	}

	public Comment getComment() {
		return comment;
	}

	public void setComment(Comment comment) {
		this.comment = comment;
	}

	public View getiCommentView() {
		return this.iCommentView;
	}

	public void setiCommentView(View iCommentView) {
		this.iCommentView = iCommentView;
	}

	@SuppressWarnings("deprecation")
	public void createView() {
		// This is the first use of the comment, so a null comment fails here.
		Logger.d(THIS_FILE, "comment" + comment.getJSONString());
		
		LinearLayout coverLayout = new LinearLayout(MainApplication.applicationContext);
		coverLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams coverLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		coverLayout.setId(12);
		coverLayout.setLayoutParams(coverLayoutParams);
		
		LinearLayout topLayout = new LinearLayout(MainApplication.applicationContext);
		topLayout.setOrientation(LinearLayout.VERTICAL);
		topLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

		if (comment.getBody() != null){
			TextView bodyBC = new TextView(MainApplication.applicationContext);
			bodyBC.setText(Emoji.replaceEmoji(comment.getBody(), CommentAdapter.textPaint.getFontMetricsInt(), Utilities.dp(20)));
			bodyBC.setTextColor(0xFF000000);
			bodyBC.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			bodyBC.setPadding(0, 0, 0, Utilities.dp(7));
			topLayout.addView(bodyBC);
		}
		
		if (comment.getPicture() != null){
			
			RelativeLayout pictureLayout = new RelativeLayout(MainApplication.applicationContext);
			pictureLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			
			ImageView picture = new ImageView(MainApplication.applicationContext);
			picture.setPadding(0, 0, 0, Utilities.dp(7));
			picture.setAdjustViewBounds(true);
			
			pictureLayout.addView(picture);
			topLayout.addView(pictureLayout);
			
			ImageOptions options = new ImageOptions();
			options.fileCache = true;
			options.memCache = true;
			
			Logger.d(THIS_FILE, "Image : " + comment.getPicture());
			// The picture value is appended to the base image URL as is, with no separator added.
			String image_url = MainApplication.getWebURLApi().image_url + comment.getPicture();
			Logger.d(THIS_FILE, "Image : " + image_url);
			// Loading goes through the shared AQuery instance with both file and memory caching
			// on.
			MainApplication.getAquery().id(picture).image(image_url, options);
			
			// The picture value itself is sent as the nickname field of the profile fragment's
			// JSON argument.
			final String pic_nickname = comment.getPicture();
			picture.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						JSONObject obj = new JSONObject();
						obj.put("nickname", pic_nickname);
						MainApplication.switchFragment(new FrenProfileFragment(obj.toString()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			
		}
		
		// This block is added before topLayout, so the action image sits above the body text and
		// picture.
		if (comment.getImage() != null){
			ActionView actionView = new ActionView();
			actionView.setType(ActionView.ACTIONVIEW_URL);
			actionView.setImage(comment.getImage());
			coverLayout.addView(actionView.getView());
		}
		
		coverLayout.addView(topLayout);
		
		// Form and action blocks are both built by getPerformActionView; the form comes first.
		if (comment.getForm() != null){
			coverLayout.addView(getPerformActionView(comment.getForm().toString()));
		}
		
		if (comment.getAction() != null){
			coverLayout.addView(getPerformActionView(comment.getAction().toString()));
		}
		
		// The time row is right-aligned in 10sp grey text with 7dp above and 5dp below.
		if (comment.getTimestamp() != null){
			RelativeLayout bottomLayout = new RelativeLayout(MainApplication.applicationContext);
			bottomLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			bottomLayout.setPadding(0, Utilities.dp(7), 0, Utilities.dp(5));
			bottomLayout.setGravity(Gravity.RIGHT);
			
			TextView dateView = new TextView(MainApplication.applicationContext);
			dateView.setTextColor(0xff888888);
			dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			
			dateView.setText(General.getTimeOnly(Long.valueOf(comment.getTimestamp())));
			
			bottomLayout.addView(dateView);
			coverLayout.addView(bottomLayout);
		}
		
		
		// The tree is stored only after every block is added, so getiCommentView returns null if
		// createView fails part way.
		setiCommentView(coverLayout);
	}
	
	/**
	 * Called only from a form submit, after the comment's form has been replaced.
	 */
	private void updateCommentDb(){
		if(this.interativeKomViewListener != null){
			interativeKomViewListener.onButtonSubmit(this);
		}
	}
	
	
	private View getPerformActionView(String comm){
		
		// Form and action are told apart by comparing their JSON text, so an action whose text
		// equals the form's text is also treated as the form.
		final boolean isForm = comment.getForm() != null && comm.equals(comment.getForm().toString());
		ActionViewBuilder builder = new ActionViewBuilder(comm);
		builder.setListener(new ActionViewBuilder.ActionViewBuilderListener() {
			
			@Override
			public void onButtonSubmit(ActionViewBuilder form) {
				// The comment is rewritten only when this builder came from the comment's form.
				// Its form becomes a one-element array holding the submitted JSON, and
				// then the listener is told.
				if (isForm){
					JSONArray formArray = new JSONArray();
					
					formArray.put(form.getJSON());
					comment.setForm(formArray);
					updateCommentDb();
				}
			}
		});
		return builder.getActionView();
	}
	
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Implemented by the owner to learn that this comment's form was submitted and changed.
	 */
	public interface InterativeKomViewListener{
		public void onButtonSubmit(InterativeKomView form);
	}
	
	

}
