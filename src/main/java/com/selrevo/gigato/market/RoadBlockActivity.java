/*
 * Subclasses supply only string resource ids. onCreate reads all three and fills the shared layout
 * with them. The button is left as the layout defines it unless the subclass returns a non-zero
 * text, in which case it is shown and wired to the app's store page.
 */
package com.selrevo.gigato.market;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gigato.market.R;

import android.support.v7.app.AppCompatActivity;

/**
 * A plain screen that stops the user with a title and a message. Where installing from the Play
 * Store helps, its button opens the app's store page.
 */
public abstract class RoadBlockActivity extends AppCompatActivity {

    protected abstract int getTitleText();

    protected abstract int getMessageText();

    /**
     * The store button's text, or 0 for no button.
     */
    protected abstract int getStoreButtonText();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_road_block);
        ((TextView) findViewById(R.id.road_block_title)).setText(getTitleText());
        ((TextView) findViewById(R.id.road_block_message)).setText(getMessageText());
        // Android resource ids are never 0, so 0 can serve as the "no button" marker.
        if (getStoreButtonText() != 0) {
            Button storeButton = (Button) findViewById(R.id.road_block_button);
            storeButton.setText(getStoreButtonText());
            storeButton.setVisibility(View.VISIBLE);
            storeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + GigatoApplication.GIGATO_PACKAGE_NAME)));
                    } catch (ActivityNotFoundException e) {
                        // When no app handles market: links, the same page opens as a web address;
                        // if that also has no handler, the exception is not caught here.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/details?id=" + GigatoApplication.GIGATO_PACKAGE_NAME)));
                    }
                }
            });
        }
    }
}
