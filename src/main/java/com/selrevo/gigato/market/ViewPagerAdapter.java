/*
 * Serves a fixed array of prebuilt page views to a ViewPager, with a parallel titles array indexed
 * the same way. instantiateItem attaches the view at a position and returns that same view as the
 * page key. isViewFromObject compares that key by identity, and destroyItem detaches it.
 */
package com.selrevo.gigato.market;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

class ViewPagerAdapter extends PagerAdapter {

    private View[] pages;
    private String[] titles;

    public ViewPagerAdapter(View[] pages, String[] titles) {
        this.pages = pages;
        this.titles = titles;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages[position]);
        return pages[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

}
