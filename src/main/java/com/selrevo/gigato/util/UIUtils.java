package com.selrevo.gigato.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.selrevo.gigato.widget.NothingSelectedSpinnerAdapter;

import java.util.List;

/**
 * Static helpers for snackbars, spinners, swipe-to-dismiss dialogs and backgrounds.
 */
public class UIUtils {

    /**
     * Action listener for a "Dismiss" snackbar action. It has nothing to do: a snackbar dismisses
     * itself when its action is tapped, and without a listener the action would not be shown.
     */
    public static final View.OnClickListener DISMISS = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The snackbar closes itself after calling this.
        }
    };

    /**
     * Part of the dialog's width it must be dragged sideways to be dismissed.
     */
    private static final float SWIPE_DISMISS_FRACTION = 1f / 3f;

    // Snackbars. The duration is Snackbar.LENGTH_* or a time in milliseconds.

    public static Snackbar showSnackbar(View parent, String message, int duration) {
        Snackbar snackbar = Snackbar.make(parent, message, duration);
        snackbar.show();
        return snackbar;
    }

    public static Snackbar showSnackbar(View parent, @StringRes int message, int duration) {
        return showSnackbar(parent, parent.getResources().getString(message), duration);
    }

    public static Snackbar showSnackbar(View parent, String message, int duration,
                                        @StringRes int action, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(parent, message, duration).setAction(action, listener);
        snackbar.show();
        return snackbar;
    }

    public static Snackbar showSnackbar(View parent, @StringRes int message, int duration,
                                        @StringRes int action, View.OnClickListener listener) {
        return showSnackbar(parent, parent.getResources().getString(message), duration, action, listener);
    }

    /**
     * Fills the spinner with the items behind a "nothing selected" first row, then shows it and
     * makes it clickable.
     */
    public static void setupSpinner(Context context, Spinner spinner, List<String> items,
                                    @LayoutRes int nothingSelectedLayout) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter, nothingSelectedLayout, context));
        spinner.setVisibility(View.VISIBLE);
        spinner.setClickable(true);
    }

    /**
     * Shows dialogView centred in parent, sideMarginDp from the parent's left and right edges, and
     * shows the parent. Dragging the dialog sideways by a third of its width removes it, and hides
     * the parent once it holds no other dialog; a shorter drag puts it back.
     */
    public static void showSwipeToDismissDialog(Activity activity, View dialogView,
                                                final RelativeLayout parent, int sideMarginDp) {
        int sideMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sideMarginDp,
                activity.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.setMargins(sideMargin, 0, sideMargin, 0);

        dialogView.setOnTouchListener(new View.OnTouchListener() {
            private float downX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dragged = event.getRawX() - downX;
                        v.setTranslationX(dragged);
                        if (v.getWidth() > 0) {
                            v.setAlpha(Math.max(0f, 1f - Math.abs(dragged) / v.getWidth()));
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (Math.abs(event.getRawX() - downX) > v.getWidth() * SWIPE_DISMISS_FRACTION) {
                            parent.removeView(v);
                            // Another dialog may still be showing in the parent.
                            if (parent.getChildCount() == 0) {
                                parent.setVisibility(View.GONE);
                            }
                        } else {
                            v.setTranslationX(0f);
                            v.setAlpha(1f);
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        v.setTranslationX(0f);
                        v.setAlpha(1f);
                        return true;
                    default:
                        return false;
                }
            }
        });

        parent.addView(dialogView, layoutParams);
        parent.setVisibility(View.VISIBLE);
    }

    /**
     * Recolours the view's background drawable, keeping its shape (rounded corners and the
     * like); a view without such a background gets a plain colour.
     */
    public static void setBackgroundColor(View view, @ColorInt int color) {
        Drawable background = view.getBackground();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background.mutate()).setColor(color);
        } else if (background instanceof ShapeDrawable) {
            ShapeDrawable shapeDrawable = (ShapeDrawable) background.mutate();
            shapeDrawable.getPaint().setColor(color);
            shapeDrawable.invalidateSelf();
        } else if (background instanceof ColorDrawable) {
            ((ColorDrawable) background.mutate()).setColor(color);
        } else {
            view.setBackgroundColor(color);
        }
    }
}
