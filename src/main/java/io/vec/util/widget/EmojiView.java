/*
 * Builds a vertical emoji keyboard in code. The constructor first loads the emoji table into
 * codePoints, then adds a grid whose adapter reads that list, and a backspace key below it. Each
 * cell shows the character decoded from its hex string, and a tap sends that same hex string to
 * the listener. The list is filled once, in the constructor, and never changed afterwards, so the
 * adapter needs no change notifications. With no listener set, taps do nothing.
 */
package io.vec.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONObject;

import tv.two33.android.R;

/**
 * An emoji keyboard: a grid of the emoji in the shortcode table (R.raw.emoji, a JSON object from
 * shortcode to emoji) and a backspace key. Picks and backspaces go to the EventListener.
 */
public class EmojiView extends LinearLayout {

    /**
     * Receives the keys pressed on an EmojiView.
     */
    public interface EventListener {
        void onBackspace();

        /**
         * @param hex the emoji's code point in hexadecimal, e.g. "1f604"
         */
        void onEmojiSelected(String hex);
    }

    /**
     * Hex strings of single code points, in table order and without duplicates. Grid positions
     * index this list.
     */
    private final ArrayList<String> codePoints = new ArrayList<String>();
    /**
     * May stay null. Both click handlers check it.
     */
    private EventListener eventListener;

    public EmojiView(Context context) {
        // Null attrs go through the same setup as inflation.
        this(context, null);
    }

    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Must run before the grid is built, since the adapter's count comes from this list.
        loadEmoji();

        // 44 dp cells. Density 2.0 gives 88 px.
        final int cellSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());

        GridView grid = new GridView(context);
        // AUTO_FIT with this column width fits as many columns as the row allows, and
        // STRETCH_COLUMN_WIDTH spreads the leftover space across them. A 400 px row with 88 px
        // cells gives 4 columns of 100 px.
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(cellSize);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setGravity(Gravity.CENTER);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return codePoints.size();
            }

            @Override
            public String getItem(int position) {
                return codePoints.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell keeps its styling, and only its text changes.
                TextView cell = (TextView) convertView;
                if (cell == null) {
                    cell = new TextView(getContext());
                    cell.setGravity(Gravity.CENTER);
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                    cell.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
                }
                // Parses the hex back to a code point and then to one or two chars. "1f604" is
                // 128516, which becomes a surrogate pair.
                cell.setText(new String(Character.toChars(Integer.parseInt(getItem(position), 16))));
                return cell;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (eventListener != null) {
                    eventListener.onEmojiSelected(codePoints.get(position));
                }
            }
        });
        // Height 0 with weight 1 gives the grid all the height the backspace key leaves.
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

        TextView backspace = new TextView(context);
        // U+232B ERASE TO THE LEFT
        backspace.setText("\u232B");
        backspace.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        backspace.setGravity(Gravity.CENTER);
        backspace.setContentDescription(getResources().getString(R.string.emoji_view_backspace));
        backspace.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onBackspace();
                }
            }
        });
        // Two cells wide and one cell high, placed at the right end below the grid.
        LayoutParams backspaceParams = new LayoutParams(cellSize * 2, cellSize);
        backspaceParams.gravity = Gravity.RIGHT;
        addView(backspace, backspaceParams);
    }

    public void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Keeps each emoji of the table once, in table order. Emoji made of more than one code point
     * (flags, keycaps) are left out, because a pick is reported as a single code point; a trailing
     * emoji presentation selector (U+FE0F) does not count.
     */
    private void loadEmoji() {
        // The LinkedHashSet drops repeats, where several shortcodes map to one emoji, while
        // keeping first-seen order.
        LinkedHashSet<String> found = new LinkedHashSet<String>();
        try {
            // Reads the whole resource into one string. Line breaks are dropped while joining,
            // which JSON allows because they may only fall between tokens.
            BufferedReader in = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.emoji), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                in.close();
            }

            JSONObject table = new JSONObject(sb.toString());
            Iterator<String> keys = table.keys();
            while (keys.hasNext()) {
                // Stripping U+FE0F first lets an emoji written with a presentation selector count
                // as one code point.
                String emoji = table.getString(keys.next()).replace("\uFE0F", "");
                if (emoji.length() > 0 && emoji.codePointCount(0, emoji.length()) == 1) {
                    // Lower-case hex with no prefix or leading zeros, so 0x1F604 becomes "1f604".
                    found.add(Integer.toHexString(emoji.codePointAt(0)));
                }
            }
        } catch (Exception e) {
            // Like ChatService's lookup, a missing or unreadable table leaves no emoji.
            e.printStackTrace();
        }
        // Also runs after a failure, keeping whatever was found before it.
        codePoints.addAll(found);
    }
}
