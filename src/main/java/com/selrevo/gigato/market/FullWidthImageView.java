package com.selrevo.gigato.market;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * This class can be used when an ImageView needs to stretch to the full width of the screen
 * keeping the height fixed with respect to width of screen.
 * Height is related to width in 360:240 ratio.
 */
public class FullWidthImageView extends ImageView {

    /** Storing this value, as screen width rarely changes. */
    private static int screenWidthPixels = 0;

    public FullWidthImageView(Context context) {
        super(context);
    }

    public FullWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullWidthImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The measured width from super is replaced by the screen width. Height is two thirds of it,
     * in integer math: 1080 px gives 1080 * 240 / 360 = 720.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Read once and shared by all instances. The context must be an Activity for this cast.
        if (screenWidthPixels == 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidthPixels = displayMetrics.widthPixels;
        }
        setMeasuredDimension(screenWidthPixels, screenWidthPixels * 240 / 360);
    }
}
