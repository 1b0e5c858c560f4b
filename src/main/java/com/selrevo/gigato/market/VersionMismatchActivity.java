package com.selrevo.gigato.market;

import com.gigato.market.R;

/**
 * Shown when this copy of the app doesn't match the released version, or the server refuses it.
 */
public class VersionMismatchActivity extends RoadBlockActivity {

    @Override
    protected int getTitleText() {
        return R.string.version_mismatch_title;
    }

    @Override
    protected int getMessageText() {
        return R.string.version_mismatch_message;
    }

    @Override
    protected int getStoreButtonText() {
        return R.string.road_block_install_button;
    }
}
