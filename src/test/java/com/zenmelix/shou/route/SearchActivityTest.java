/*
 * Tests SearchActivity against real accounts and broadcasts. Each test makes players whose display
 * names hold a fresh random word, sends that word as an ACTION_SEARCH intent to the set-up
 * activity, and polls with Looping.until until the tab fragments hold results. The first test
 * walks the players, games and videos tabs, checks that the query is kept as a suggestion, and
 * checks that a recreated activity still answers a new search. The second taps Follow on the top
 * row, scrolls that row over to another player before the reply arrives, and checks that the
 * follow went to the player that was tapped.
 */
package com.zenmelix.shou.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.AccountAPITest;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Account;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.host.Broadcaster;
import com.zenmelix.shou.host.Looping;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.two33.android.R;

/**
 * A search submitted from the search screen reaches its three tabs and is kept as a suggestion; a
 * follow tapped in its players tab stays with its player.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Waits until the tab holds exactly one result; the random word keeps other data out, so a
     * second match would leave the condition never met.
     */
    private static void until(final SearchListFragment<?> tab, final String what) throws Exception {
        Looping.until(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tab.getCount() == 1;
            }
        });
    }

    private boolean suggested(String query) {
        // Queries the provider's suggestion path with the typed text as the only selection
        // argument; any returned row counts as a match.
        Uri uri = Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        Cursor cursor = context.getContentResolver().query(uri, null, null, new String[] {query}, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /** A new player whose display name holds the word. */
    private User player(String word) {
        Account account = new Account();
        // A random eight-char suffix keeps usernames unique across runs, and the email is built
        // from the username.
        account.username = "u" + UUID.randomUUID().toString().substring(0, 8);
        account.email = account.username + "@example.com";
        account.password = "pw";
        account.display_name = "Player " + word;
        // Blocks on the first item of the create call, so the account exists before any search
        // runs.
        return new AccountAPI(context).create(account).toBlocking().first();
    }

    private ActivityController<SearchActivity> search(String word) {
        // setup() finishes the whole launch before the search intent arrives.
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        // The search view submits the query to this singleTop activity (HOST.md).
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, word));
        return controller;
    }

    @Test
    public void aSearchReachesPlayersGamesAndVideosAndIsRemembered() throws Exception {
        // One word that a player's name, a game and a video title all hold.
        String word = "w" + UUID.randomUUID().toString().substring(0, 8);
        User player = player(word);
        // The package and the title both hold the word, so the games and videos tabs each find
        // exactly this one record.
        Broadcaster.record(context, player, "com.example." + word, "run of " + word, 300);

        ActivityController<SearchActivity> controller = search(word);
        SearchActivity search = controller.get();

        until(search.playersFragment, "players");
        assertEquals(player.id, search.playersFragment.getItem(0).id);
        // The strip's first child holds one tab view per page, in the order players, games,
        // videos, which the clicks by index rely on.
        ViewGroup tabs = (ViewGroup) search.tabStrip.getChildAt(0);
        tabs.getChildAt(1).performClick();
        until(search.appFragment, "games");
        assertEquals("com.example." + word, search.appFragment.getItem(0).package_name);
        tabs.getChildAt(2).performClick();
        until(search.videosFragment, "videos");
        assertEquals("run of " + word, search.videosFragment.getItem(0).title);

        final String query = word;
        // The suggestion can lag the search, so it is polled for as well.
        Looping.until("the recent suggestion", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return suggested(query);
            }
        });
        // A four-char prefix must match too, so suggestions are found from partly typed text.
        assertTrue(suggested(word.substring(0, 4)));

        // After a rotation the restored tabs take the next search.
        SearchActivity rotated = controller.recreate().get();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, word));
        ((ViewGroup) rotated.tabStrip.getChildAt(0)).getChildAt(0).performClick();
        until(rotated.playersFragment, "players after rotation");
        assertEquals(player.id, rotated.playersFragment.getItem(0).id);
    }

    @Test
    public void aFollowStaysWithItsPlayerWhenItsRowScrollsToAnother() throws Exception {
        // more players than the list shows: the row scrolled off is bound to the next one below
        String word = "w" + UUID.randomUUID().toString().substring(0, 8);
        // Seven players; the test needs at least one below the last visible row.
        for (int i = 0; i < 7; i++) {
            player(word);
        }
        new UserAPI(context).saveAccount(AccountAPITest.signUp(context, "pw"));
        // a finger on the screen puts the window in touch mode, as on a phone
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        final SearchPlayersFragment players = search(word).get().playersFragment;
        final ListView list = players.getListView();
        // Waits for all seven results and at least one laid-out row.
        Looping.until("the players", () -> players.getCount() == 7 && list.getChildCount() > 0);
        User followed = players.getItem(0);
        // The first player below the last visible row is the one the recycled top row will show.
        User next = players.getItem(list.getLastVisiblePosition() + 1);

        // the follow is tapped, then the list scrolls on by a row before the answer comes
        View row = list.getChildAt(0);
        final View button = row.findViewById(R.id.profile_follow_btn);
        button.performClick();
        // Scrolling one pixel past the row's height takes it off screen, so the list rebinds it to
        // the next player below.
        list.scrollListBy(row.getHeight() + 1);
        // Confirms the rebind happened before the follow's reply arrives.
        assertEquals(next.username, ((TextView) row.findViewById(R.id.profile_username)).getText().toString());

        // The button being enabled again is taken as the sign the reply came.
        Looping.until("the answer", () -> button.isEnabled());
        // The recycled row still reads Follow, since the reply for the tapped player didn't change
        // the row now showing another.
        assertEquals(context.getString(R.string.activity_account_btn_follow),
                ((TextView) row.findViewById(R.id.text_follow_btn)).getText().toString());
        // The User object taken from the adapter before the tap is the one marked as followed.
        assertTrue(followed.is_following);
        assertFalse(next.is_following);
        // Reloaded from the server: the tapped player has exactly one follower.
        assertEquals(1, new UserAPI(context).show(followed.id).toBlocking().first().num_followers);
    }
}
