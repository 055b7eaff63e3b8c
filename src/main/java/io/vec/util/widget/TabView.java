/*
 * Builds a tab in code: an ImageView icon followed by a TextView label in a LinearLayoutCompat,
 * using the theme's action bar tab text appearance and, on Lollipop and later, the selectable item
 * background. setLabelAndIcon can also put an icon on the label as a left compound drawable,
 * separate from the icon view that setIcon fills or hides.
 */
package io.vec.util.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

public class TabView extends LinearLayoutCompat {
    private static final int[] ATTRS = new int[] {
            android.R.attr.selectableItemBackground
    };

    private ImageView icon;
    private TextView label;

    public TabView(Context context) {
        this(context, null);
    }

    public TabView(Context context, AttributeSet attrs) {
        // Defaults the style to the theme's action bar tab style.
        this(context, attrs, android.R.attr.actionBarTabStyle);
    }

    public TabView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.actionBarTabTextStyle, value, true);
        // value.data is passed below to setTextAppearance as the label's text appearance style.
        int textStyle = value.data;

        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        // 8 dp in pixels, e.g. 16 at density 2, used as the gap between the label's compound
        // drawable and its text.
        int textPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        icon = new ImageView(context);
        icon.setLayoutParams(new LinearLayoutCompat.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        label = new TextView(context);
        label.setLayoutParams(new LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        label.setGravity(Gravity.CENTER);
        label.setCompoundDrawablePadding(textPadding);
        label.setTextAppearance(context, textStyle);

        Drawable background = a.getDrawable(0);
        // Below Lollipop the background drawable is read but not applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setBackground(background);
        }

        a.recycle();

        addView(icon);
        addView(label);

        setLayoutParams(new LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setLabelAndIcon(CharSequence text, int resId) {
        label.setText(text);
        label.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public void setIcon(int resId) {
        //noinspection deprecation
        setIcon(getResources().getDrawable(resId));
    }

    public void setIcon(Drawable drawable) {
        // A null drawable hides the icon with GONE, so it takes no space in the row.
        icon.setVisibility(drawable == null ? GONE : VISIBLE);
        icon.setImageDrawable(drawable);
    }
}
