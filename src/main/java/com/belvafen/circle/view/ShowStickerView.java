/*
 * A LinearLayout that, from every constructor, adds one horizontal row holding a single backspace
 * image, and that always takes exactly the size its parent offers.
 */
package com.belvafen.circle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.utils.Utilities;

public class ShowStickerView extends LinearLayout{


	
	public ShowStickerView(Context context) {
		super(context);
		init();
    }
    
    public ShowStickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public ShowStickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	
    public void init(){
    	LinearLayout linearLayout = new LinearLayout(getContext());
    	
    	linearLayout.setOrientation(LinearLayout.HORIZONTAL);
    	

       	ImageView backspaceButton = new ImageView(getContext());
    	backspaceButton.setImageResource(R.drawable.ic_emoji_backspace);
    	backspaceButton.setScaleType(ImageView.ScaleType.CENTER);
    	backspaceButton.setBackgroundResource(R.drawable.bg_emoji_bs);
    	// The button is Utilities.dpf(61) wide and fills the row's height, with the icon centred
    	// and not scaled.
    	linearLayout.addView(backspaceButton, new LinearLayout.LayoutParams(Utilities.dpf(61), LayoutParams.MATCH_PARENT));

    	// The row spans the full width and is Utilities.dpf(48) high.
    	this.addView(linearLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utilities.dpf(48)));
    	
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Both specs are rebuilt as EXACTLY with the parent's size, so an AT_MOST 1080 width
    	// becomes exactly 1080 whatever the content needs; under UNSPECIFIED the size carried in
    	// the spec is used as is, which may be 0.
    	super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    public void invalidateViews() {
    }

}
