package com.selrevo.gigato.market;

import com.gigato.market.R;

/**
 * Shown while the server's minimum acceptable version is above this version.
 */
public class UpdateNeededRoadBlockActivity extends RoadBlockActivity {

    @Override
    protected int getTitleText() {
        return R.string.update_needed_title;
    }

    @Override
    protected int getMessageText() {
        return R.string.update_needed_message;
    }

    @Override
    protected int getStoreButtonText() {
        return R.string.road_block_update_button;
    }
}
