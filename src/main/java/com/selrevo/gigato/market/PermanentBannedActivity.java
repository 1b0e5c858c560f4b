/*
 * Supplies the road-block screen's title and message for a banned account.
 */
package com.selrevo.gigato.market;

import com.gigato.market.R;

/**
 * The dead end for a permanently banned account.
 */
public class PermanentBannedActivity extends RoadBlockActivity {

    @Override
    protected int getTitleText() {
        return R.string.permanent_banned_title;
    }

    @Override
    protected int getMessageText() {
        return R.string.permanent_banned_message;
    }

    @Override
    protected int getStoreButtonText() {
        // 0 keeps the store button hidden, so this screen offers no way onward.
        return 0;
    }
}
