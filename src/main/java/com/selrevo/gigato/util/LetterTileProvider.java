package com.selrevo.gigato.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.Locale;

/**
 * Draws placeholder app icons: a coloured square with the first letter of the name in white. The
 * colour comes from the key, so the same app always gets the same tile.
 */
public class LetterTileProvider {

    private static final int[] TILE_COLORS = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB,
            0xFF64B5F6, 0xFF4DB6AC, 0xFF81C784, 0xFFFFB74D, 0xFFA1887F
    };

    /**
     * Letter height as a part of the tile height.
     */
    private static final float LETTER_TO_TILE_RATIO = 0.6f;

    private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect letterBounds = new Rect();

    public LetterTileProvider(Context context) {
        letterPaint.setColor(Color.WHITE);
        letterPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        letterPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * A width x height tile coloured from key, with the first character of displayName centred on
     * it. An empty or null name gives a plain tile.
     */
    public Bitmap getLetterTile(String displayName, String key, int width, int height) {
        Bitmap tile = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tile);
        canvas.drawColor(pickColor(key));

        if (displayName != null && displayName.length() > 0) {
            int firstCharLength = Character.charCount(displayName.codePointAt(0));
            String letter = displayName.substring(0, firstCharLength).toUpperCase(Locale.getDefault());
            letterPaint.setTextSize(height * LETTER_TO_TILE_RATIO);
            letterPaint.getTextBounds(letter, 0, letter.length(), letterBounds);
            canvas.drawText(letter, width / 2f, height / 2f - letterBounds.exactCenterY(), letterPaint);
        }
        return tile;
    }

    private static int pickColor(String key) {
        if (key == null) {
            return TILE_COLORS[0];
        }
        return TILE_COLORS[Math.abs(key.hashCode() % TILE_COLORS.length)];
    }
}
