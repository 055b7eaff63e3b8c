/*
 * Checks following from a profile page. With one account signed in, pressing follow on another
 * user's profile changes several counts: the star's followers tab, the following tab on the fan's
 * own open profile, the saved account and both users on the server. It also sends an intent to
 * PushService. Robolectric records started services without running them, so the test feeds each
 * captured intent to a PushService it built itself and checks liveUserMap. Unfollowing reverses
 * all of this. A press while signed out opens LandingActivity and leaves the star's followers at
 * 0.
 */
package com.zenmelix.shou.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmelix.shou.LandingActivity;
import com.zenmelix.shou.api.AccountAPITest;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.host.Looping;
import com.zenmelix.shou.route.user.ProfileActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import tv.two33.android.R;

/** The follow button of a profile: both users' counts change and PushService is told. */
@RunWith(RobolectricTestRunner.class)
public class FollowFromProfileTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Returns only once the profile_pager has an adapter, because the tabs exist only after that.
     */
    private ProfileActivity open(User user) throws Exception {
        Intent intent = new Intent(context, ProfileActivity.class)
                .putExtra("userId", user.id).putExtra("username", user.username);
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        Looping.until("the profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ViewPager) profile.findViewById(R.id.profile_pager)).getAdapter() != null;
            }
        });
        return profile;
    }

    private static String tab(ProfileActivity profile, int index) {
        // The tab strip's first child holds the tab views; each tab's text is a count line and a
        // label line.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) profile.findViewById(R.id.profile_tabs)).getChildAt(0);
        return ((TextView) tabs.getChildAt(index)).getText().toString();
    }

    /** Clicks the follow button and, as the system would, hands PushService the intent it is sent. */
    private Intent clickAndTakeServiceIntent(final ProfileActivity profile, final String label) throws Exception {
        // After the click, the button text is polled until it equals the label.
        // getNextStartedService then consumes the oldest queued service intent, which must target
        // PushService.
        profile.findViewById(R.id.profile_follow_btn).performClick();
        final TextView text = (TextView) profile.findViewById(R.id.text_follow_btn);
        Looping.until(label, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.getText().toString().equals(label);
            }
        });
        Intent intent = shadowOf(context).getNextStartedService();
        assertEquals(PushService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void followThenUnfollowChangesBothCountsAndTellsPushService() throws Exception {
        User fan = AccountAPITest.signUp(context, "pw");
        User star = AccountAPITest.signUp(context, "pw");
        UserAPI userAPI = new UserAPI(context);
        // Saving the fan makes the fan the signed-in account, so the star's profile shows a follow
        // button.
        userAPI.saveAccount(fan);
        // The service is only created here; onStartCommand runs once for each intent the test
        // passes in.
        ServiceController<PushService> push = Robolectric.buildService(PushService.class).create();

        // The fan's own profile is opened first and kept open, to show that its following tab
        // updates without being reopened.
        ProfileActivity mine = open(fan);
        ProfileActivity profile = open(star);
        String[] tabs = context.getResources().getStringArray(R.array.profile_tabs);
        // Tab 2 of the star's profile is the followers count and tab 1 of the fan's is the
        // following count; both start at 0.
        assertEquals("0\n" + tabs[2], tab(profile, 2));

        Intent follow = clickAndTakeServiceIntent(profile, context.getString(R.string.activity_account_btn_following));
        assertEquals("1\n" + tabs[2], tab(profile, 2));
        assertEquals("1\n" + tabs[1], tab(mine, 1));
        assertEquals(1, new UserAPI(context).getAccount().num_following);
        assertEquals(1, userAPI.show(star.id).toBlocking().first().num_followers);
        assertEquals(1, userAPI.show(fan.id).toBlocking().first().num_following);
        // Start ids 1 and 2 mirror two successive starts; after the follow intent, the star's id
        // is in liveUserMap, and the unfollow intent removes it.
        push.withIntent(follow).startCommand(0, 1);
        assertTrue(push.get().liveUserMap.containsKey(star.id));

        Intent unfollow = clickAndTakeServiceIntent(profile, context.getString(R.string.activity_account_btn_follow));
        assertEquals("0\n" + tabs[2], tab(profile, 2));
        assertEquals("0\n" + tabs[1], tab(mine, 1));
        assertEquals(0, new UserAPI(context).getAccount().num_following);
        assertEquals(0, userAPI.show(star.id).toBlocking().first().num_followers);
        push.withIntent(unfollow).startCommand(0, 2);
        assertFalse(push.get().liveUserMap.containsKey(star.id));
        push.destroy();
    }

    @Test
    public void aSignedOutFollowOpensTheLandingScreen() throws Exception {
        // No account is saved in this test, so the follow press is expected to open the landing
        // screen, and the star still has no followers.
        User star = AccountAPITest.signUp(context, "pw");
        ProfileActivity profile = open(star);
        profile.findViewById(R.id.profile_follow_btn).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, new UserAPI(context).show(star.id).toBlocking().first().num_followers);
    }
}
