/*
 * Runs a two-page swipeable introduction and then hands over to WelcomeActivity. currentPage is
 * shared by the page listener and both buttons: swiping updates it through onPageSelected and the
 * next button advances it. Its value decides when the skip button is shown and when the arrow
 * turns into a start label. IntroPagerAdapter inflates one layout per page from layoutIds and, the
 * first time page 0 is built, starts a timed cross-fade across three views on that page.
 */
package com.selrevo.gigato.market;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gigato.market.R;
import com.viewpagerindicator.CirclePageIndicator;

import android.support.v7.app.AppCompatActivity;

/**
 * This Activity serves as an introduction
 */
public class IntroActivity extends AppCompatActivity {

    private int displayWidthInPixels;
    private int displayHeightInPixels;
    private int currentPage = 0;
    private int densityDpi;
    TextView backOrSkip;
    TextView nextOrDone;
    /**
     * One entry per page; getCount and the last-page checks derive from its length, so adding a
     * layout adds a page.
     */
    private final int[] layoutIds = new int[]{R.layout.intro_screen1, R.layout.intro_screen2};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        displayWidthInPixels = size.x;
        displayHeightInPixels = size.y;
        densityDpi = getResources().getDisplayMetrics().densityDpi;

        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 3 is more than the two pages, so both stay alive and page 0 isn't rebuilt
        // while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new IntroPagerAdapter(this));

        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.viewpager_indicator);
        circlePageIndicator.setViewPager(viewPager);

        backOrSkip = (TextView) findViewById(R.id.viewpager_back);
        backOrSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only on page 0, which is also the only page where this button is visible.
                if (currentPage == 0) {
                    // Skip action
                    Intent signUpActivity = new Intent(IntroActivity.this, WelcomeActivity.class);
                    startActivity(signUpActivity);
                    finish();
                }
            }
        });

        nextOrDone = (TextView) findViewById(R.id.viewpager_next);
        nextOrDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With two layouts the last index is 1: on page 1 this finishes the intro, and on
                // page 0 it moves to page 1.
                if (currentPage == layoutIds.length - 1) {
                    // Done action
                    Intent signUpActivity = new Intent(IntroActivity.this, WelcomeActivity.class);
                    startActivity(signUpActivity);
                    finish();
                } else {
                    // Pre-increment hands the new index to the pager; onPageSelected then stores
                    // the same value.
                    viewPager.setCurrentItem(++currentPage);
                }
            }
        });

        // Set on the indicator after setViewPager, so page changes reach this listener through it.
        circlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                backOrSkip.setVisibility(currentPage == 0 ? View.VISIBLE : View.GONE);
                if (currentPage == layoutIds.length - 1) {
                    nextOrDone.setText(R.string.intro_start);
                    nextOrDone.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    nextOrDone.setText(null);
                    nextOrDone.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.screen_1_rightarrow, 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
    }

    // This is set true if first page animation is already explicitly started
    boolean startedPage1Animation = false;

    class IntroPagerAdapter extends PagerAdapter {

        public IntroPagerAdapter(Context context) {

        }

        @Override
        public int getCount() {
            return layoutIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup layout = (ViewGroup) LayoutInflater.from(IntroActivity.this)
                    .inflate(layoutIds[position], container, false);
            // The page is attached first because startFadeAnimation finds its views through the
            // activity, which only works once they are in the window.
            container.addView(layout);

            // Start animation only the first time. Not every time layout is inflated!
            if (position == 0 && !startedPage1Animation) {
                // The flag keeps a rebuilt page 0 from replaying the fade.
                startedPage1Animation = true;
                startFadeAnimation(R.id.intro_1_fade_a, R.id.intro_1_fade_b, R.id.intro_1_fade_c);
            }
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added.
            container.removeView((View) object);
        }
    }

    /**
     * Timeline: after a 2000 ms delay, child1 fades out while child2 fades in over 2000 ms, then
     * child2 fades out while child3 fades in over another 2000 ms, ending 6000 ms after the start
     * with only child3 opaque.
     */
    private void startFadeAnimation(int viewId1, int viewId2, int viewId3) {
        View child1 = findViewById(viewId1);
        // All three views are made visible and given starting alphas, so the sequence begins from
        // a known state whatever the layout set.
        child1.setVisibility(View.VISIBLE);
        child1.setAlpha(1);
        View child2 = findViewById(viewId2);
        child2.setVisibility(View.VISIBLE);
        child2.setAlpha(0f);
        View child3 = findViewById(viewId3);
        child3.setVisibility(View.VISIBLE);
        child3.setAlpha(0f);

        ObjectAnimator hideChild1Animator = ObjectAnimator.ofFloat(child1, "alpha", 0f);
        ObjectAnimator showChild2Animator = ObjectAnimator.ofFloat(child2, "alpha", 1f);
        ObjectAnimator hideChild2Animator = ObjectAnimator.ofFloat(child2, "alpha", 0f);
        ObjectAnimator showChild3Animator = ObjectAnimator.ofFloat(child3, "alpha", 1f);

        AnimatorSet firstAnimSet = new AnimatorSet();
        firstAnimSet.playTogether(hideChild1Animator, showChild2Animator);
        firstAnimSet.setDuration(2000);

        AnimatorSet secondAnimSet = new AnimatorSet();
        secondAnimSet.playTogether(hideChild2Animator, showChild3Animator);
        secondAnimSet.setDuration(2000);

        AnimatorSet transitionSet = new AnimatorSet();
        transitionSet.playSequentially(firstAnimSet, secondAnimSet);
        transitionSet.setStartDelay(2000);

        transitionSet.start();
    }
}
