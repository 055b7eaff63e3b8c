/*
 * Opens ProfileActivity as a signed-in user sees it, once for another player and once for the
 * account's own profile. The signed-in account is whichever was last saved with
 * UserAPI.saveAccount, and it decides the controls shown: a follow button and no row menu for a
 * visitor, an edit button and a row menu for the owner. The second test goes through a row's popup
 * menu to rename a video in an alert dialog and then delete it. It checks the list, the stored
 * videos, the account's num_videos and the count on the videos tab. open, tab and videos are
 * package-visible statics so other tests in the package can reuse them.
 */
package com.zenmelix.shou.route.user;

import static com.zenmelix.shou.host.Screen.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.AccountAPITest;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.host.Broadcaster;
import com.zenmelix.shou.host.Looping;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import tv.two33.android.R;

/** Profiles as a signed-in user opens them: another player's and one's own with its videos. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Uses RuntimeEnvironment rather than the instance field so it can stay static. Returns only
     * once the pager has an adapter, because the tabs and fragments exist only after that.
     */
    static ProfileActivity open(User user) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("userId", user.id).putExtra("username", user.username);
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        Looping.until("the profile's tabs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return profile.pager.getAdapter() != null;
            }
        });
        return profile;
    }

    /**
     * The tab strip's first child is the container of tab views; each tab's text is a count line
     * and a label line, such as "1\n" followed by the first profile_tabs entry.
     */
    static String tab(ProfileActivity profile, int index) {
        return ((TextView) ((ViewGroup) profile.tabStrip.getChildAt(0)).getChildAt(index)).getText().toString();
    }

    /**
     * Returns the first VideosFragment the support fragment manager holds, and fails the test if
     * there is none.
     */
    static VideosFragment videos(ProfileActivity profile) {
        for (Fragment fragment : profile.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VideosFragment) {
                return (VideosFragment) fragment;
            }
        }
        throw new AssertionError("no videos page");
    }

    @Test
    public void anotherPlayersProfileShowsTheirCountsAndVideosWithoutOwnerControls() throws Exception {
        // The star records one video before a second account is signed up and saved, so the
        // profile opened is someone else's.
        User star = AccountAPITest.signUp(context, "pw");
        Broadcaster.record(context, star, "com.example.games.skyracer", "first run", 300);
        new UserAPI(context).saveAccount(AccountAPITest.signUp(context, "pw"));

        ProfileActivity profile = open(star);
        assertEquals(star.display_name, profile.displayNameText.getText().toString());
        assertEquals(star.username, profile.userNameText.getText().toString());
        assertEquals(View.VISIBLE, profile.followButton.getVisibility());
        assertEquals(View.GONE, profile.editProfileButton.getVisibility());
        // The videos tab's count is 1 here because of the one recording made above.
        assertEquals("1\n" + context.getResources().getStringArray(R.array.profile_tabs)[0], tab(profile, 0));

        final VideosFragment videos = videos(profile);
        Looping.until("the videos list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return videos.getCount() == 1;
            }
        });
        // The row at list position 1 holds the only video. The menu anchor is hidden because the
        // viewer does not own the profile.
        View row = row(videos.getListView(), 1);
        assertEquals("first run", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.contextual_menu_anchor).getVisibility());
    }

    @Test
    public void ownProfileEditsAVideoTitleAndDeletesIt() throws Exception {
        User me = AccountAPITest.signUp(context, "pw");
        Broadcaster.record(context, me, "com.example.games.skyracer", "old title", 300);
        // Signs in after recording, so the account's counts include the video.
        new UserAPI(context).saveAccount(new AccountAPI(context).loginByIdentify(me.username, "pw").toBlocking().first());

        // Opening the account's own profile hides follow and shows edit, the reverse of the
        // visitor case.
        final ProfileActivity profile = open(me);
        assertEquals(View.GONE, profile.followButton.getVisibility());
        assertEquals(View.VISIBLE, profile.editProfileButton.getVisibility());
        final VideosFragment videos = videos(profile);
        Looping.until("the videos list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return videos.getCount() == 1;
            }
        });
        final ListView list = videos.getListView();
        // Clicking a row's anchor shows a PopupMenu; the test takes the latest one and calls its
        // listener directly with the edit item.
        row(list, 1).findViewById(R.id.contextual_menu_anchor).performClick();

        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_edit));
        // The edit dialog's EditText starts with the current title, and the positive button saves
        // what was typed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = (EditText) dialog.findViewById(R.id.text);
        assertEquals("old title", text.getText().toString());
        text.setText("new title");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Looping.until("the new title", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row is looked up again on every poll, so a list that rebinds its views after
                // the rename is still seen.
                return "new title".equals(((TextView) row(list, 1).findViewById(R.id.title)).getText().toString());
            }
        });
        // The rename is checked in UserAPI's stored videos as well as in the row; get(0) is the
        // one stored video.
        List<Cast> stored = new UserAPI(context).getVideos(me.id).toBlocking().first();
        assertEquals("new title", stored.get(0).title);

        // A new popup is opened for the delete, so menu is reassigned to the latest one before the
        // delete item is sent.
        row(list, 1).findViewById(R.id.contextual_menu_anchor).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_delete));
        Looping.until("the row to go", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return videos.getCount() == 0;
            }
        });
        // Deleting clears the stored videos, drops the saved account's num_videos to 0 and changes
        // the tab's count line to 0.
        assertTrue(new UserAPI(context).getVideos(me.id).toBlocking().first().isEmpty());
        assertEquals(0, new UserAPI(context).getAccount().num_videos);
        assertEquals("0\n" + context.getResources().getStringArray(R.array.profile_tabs)[0], tab(profile, 0));
    }
}
