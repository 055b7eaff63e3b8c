/*
 * Opens a chat with one user. launch packs the User and a title string into the intent. onCreate
 * reads them back, sets the title and passes the user, with a fixed action string, to the
 * MsgListFragment declared in the layout.
 */
package com.zenmelix.shou;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseActivity;
import com.zenmelix.shou.msg.MsgListFragment;

import tv.two33.android.R;

public class ChatActivity extends BaseActivity {

    public static final void launch(Context context, User user) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("user", (Parcelable) user);
        intent.putExtra("TITLE", context.getString(R.string.streaming_btn_chat));
        context.startActivity(intent);
    }

    private MsgListFragment msgListFragment;
    @Override
    public void onBackPressed() {
        // The fragment gets the first chance at Back. The activity handles it only when no
        // fragment is set or the fragment returns false.
        if(msgListFragment == null || !msgListFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setTitle(getIntent().getStringExtra("TITLE"));
        User user = getIntent().getParcelableExtra("user");
        // The fragment comes from activity_chat, so it can be found right after setContentView.
        // This cast relies on that layout.
        msgListFragment = (MsgListFragment) getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
        msgListFragment.setupAction("com.zenmelix.shou.action.no.header", user);
    }
}
