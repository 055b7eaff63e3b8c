/*
 * A card of an icon and a title, inflated from single_cardview into this layout by every
 * constructor, with setters that change the icon image and the title text.
 */
package io.vec.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import tv.two33.android.R;

public class SingleCardView extends ForegroundLinearLayout {
    private ImageView icon;
    private TextView title;

    public SingleCardView(Context context) {
        super(context);
        initViews();
    }

    public SingleCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SingleCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // With this view as root, the layout's views become its children, so the ids below are
        // found here; if the layout lacks them, icon or title stay null and the setters throw.
        LayoutInflater.from(getContext()).inflate(R.layout.single_cardview, this);

        icon = (ImageView) findViewById(R.id.card_icon);
        title = (TextView) findViewById(R.id.card_title);
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }

    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }
}
