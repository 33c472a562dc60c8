// Plain stand-in for the real maps utility library's class of the same name.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

/** Draws a text label, or a given view, over a background into a bitmap. */
public class IconGenerator {

    public static final int STYLE_DEFAULT = 1;
    public static final int STYLE_WHITE = 2;

    private final Context context;
    private Drawable background;
    private View contentView;

    public IconGenerator(Context context) {
        this.context = context;
        setStyle(STYLE_DEFAULT);
    }

    public void setStyle(int style) {
        background = new ColorDrawable(style == STYLE_WHITE ? Color.WHITE : 0xfff0f0f0);
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public Bitmap makeIcon(CharSequence text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.BLACK);
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        return draw(textView);
    }

    public Bitmap makeIcon() {
        // Draws null when no content view was set; the library falls back to its text view.
        return draw(contentView);
    }

    /** Measures the view at its own size (at least 1x1) and draws the background and it. */
    private Bitmap draw(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (background != null) {
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }
        view.draw(canvas);
        return bitmap;
    }
}
