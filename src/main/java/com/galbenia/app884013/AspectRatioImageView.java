/*
 * Sizes an ImageView from its drawable's intrinsic width and height, so the image keeps its
 * proportions while filling as much of the allowed space as it can. The constructor reads four
 * things from XML attributes: which axes to adjust, two scale ratios and an optional ancestor id.
 * onMeasure first caps the available width and height at the measure specs minus padding. When an
 * ancestor id is set and a ratio differs from 1, it also caps them at that ancestor's size times
 * the ratios. It then passes exact specs for the chosen axes to ImageView's own measuring.
 */
package com.galbenia.app884013;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A widget that displays an Image while attempting to do so as large
 * as possible while maintaining the aspect ratio given by the
 * underlying Drawable.
 * <p/>
 * A multiplier can be specified to modify the scale of the
 * displayed Image in relation to its parent and another view
 * can be specified as the parent.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Set from bit 0 of aspectAdjust; when bit 1 is also set, both axes are scaled by one shared
	 * factor.
	 */
	private final boolean adjustWidth;
	  private final boolean adjustHeight;
	  /**
	   * Multipliers applied to the ancestor's size; the ancestor is searched for only when one of
	   * them differs from 1.0.
	   */
	  private final double widthRatio;
	  private final double heightRatio;
	  /**
	   * -1 when no ancestor is named, which turns off the ancestor limit.
	   */
	  private final int parentViewId;

	  public AspectRatioImageView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	  }

	  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	    // Both flags read the same attribute value: 1 adjusts width, 2 height, 3 both, and the
	    // default 0 leaves measuring to ImageView.
	    adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;      //bit 0
	    adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;     //bit 1
	    parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, -1);
	    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
	    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
	    a.recycle();
	  }

	  @Override
	  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
	    int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
	    int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
	    int horizontalPadding = getPaddingLeft() + getPaddingRight();
	    int verticalPadding = getPaddingTop() + getPaddingBottom();

	    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
	    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
	    
	    /* Locate parent view and, if found, use it to limit the maximum area to fill */
	    if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
	    	ViewParent view = this.getParent();
	    	// Walks up the view tree until it finds the ancestor with the matching id, or until a
	    	// parent that is not a View ends the loop; if the id is never found, the caps stay
	    	// unchanged.
	    	while (view instanceof View) {
		    	View v = (View)view;
		    	if (v.getId() == parentViewId) {
		    		ViewGroup.LayoutParams layout = v.getLayoutParams();
		    		if (layout != null) {
		    			double parentWidth;
		    			double parentHeight;
		    			// A positive layout width is a fixed pixel size; MATCH_PARENT and
		    			// WRAP_CONTENT are negative, so they fall back to the ancestor's last
		    			// measured width, which can still be 0 before it has been measured.
		    			if (layout.width > 0) {
		    				parentWidth = layout.width * widthRatio - horizontalPadding;
		    			} else {
		    				parentWidth = (v.getMeasuredWidth() * widthRatio) - horizontalPadding;
		    			}
		    			if (layout.height > 0) {
		    				parentHeight = (layout.height * heightRatio) - verticalPadding;
		    			} else {
		    				parentHeight = (v.getMeasuredHeight() * heightRatio) - verticalPadding;
		    			}
		    			// The ancestor can only shrink the cap, and a non-positive result is
		    			// ignored. Example: spec width 500, no padding, ancestor 400 wide with
		    			// widthRatio 0.5 gives a cap of 200.
		    			if (parentWidth > 0 && maxWidth > parentWidth) {
		    				maxWidth = parentWidth;
		    			}
		    			if (parentHeight > 0 && maxHeight > parentHeight) {
		    				maxHeight = parentHeight;
		    			}
		    		}
		    		view = null;
		    	} else {
		    		view = v.getParent();
		    	}
	    	}
	    }
	    
	    Drawable drawable = this.getDrawable();
	    if (drawable == null) {
	      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    } else {
	      if (adjustWidth && adjustHeight) {
	        double intrinsicWidth = drawable.getIntrinsicWidth();
	        double intrinsicHeight = drawable.getIntrinsicHeight();
	        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
	          // A single factor keeps the proportions, and the smaller one fits both caps.
	          // Example: caps 300x400 and a 100x200 drawable give factors 3 and 2, so 2 yields
	          // 200x400 plus padding; adding 0.5 before the int cast rounds to the nearest pixel.
	          double ratio = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));

	          super.onMeasure(MeasureSpec.makeMeasureSpec((int) (ratio * intrinsicWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
	                          MeasureSpec.makeMeasureSpec((int) (ratio * intrinsicHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
	        } else {
	          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
	      } else if (adjustWidth) { // Fit image to width
	        double intrinsicWidth = drawable.getIntrinsicWidth();
	        if (intrinsicWidth > 0) {
	          double intrinsicHeight = drawable.getIntrinsicHeight();
	          // Width stays as the parent asked and height follows from the capped width; for
	          // example, cap 300 and a 100x50 drawable give 150 plus vertical padding.
	          super.onMeasure(widthMeasureSpec,
	                          MeasureSpec.makeMeasureSpec((int) (0.5 + maxWidth * intrinsicHeight / intrinsicWidth) + verticalPadding, MeasureSpec.EXACTLY));
	        } else {
	          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
	      } else if (adjustHeight) { // Fit image to height
	        double intrinsicHeight = drawable.getIntrinsicHeight();
	        if (intrinsicHeight > 0) {
	          double intrinsicWidth = drawable.getIntrinsicWidth();
	          // Mirrors the width case: width follows from the capped height, and height keeps the
	          // parent's spec.
	          super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + maxHeight * intrinsicWidth / intrinsicHeight) + horizontalPadding, MeasureSpec.EXACTLY),
	                          heightMeasureSpec);
	        } else {
	          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
	      } else {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	      }
	    }
	  }
}
