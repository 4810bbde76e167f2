/*
 * Drives the rewards screen end to end. openRewards signs a seeded user in, copies their backend
 * point balance into the offline "total_points" entry, checks the profile's rewards label and
 * follows its click into RewardProductsActivity. grid and cell read the loaded rewards from the
 * StaggeredGridView adapter. The tests click those cells, then check the backend store, the latest
 * toast or the network message.
 */
package elvatec.redeempoints;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elvatec.android.functionality.GetOfflineData;
import com.etsy.android.grid.StaggeredGridView;

import elvatec.backend.BackendServer;
import elvatec.backend.Store;
import elvatec.jsonparsing.R;
import elvatec.myprofile.MyProfileActivity;
import elvatec.myprofile.MyProfileTest;
import elvatec.testing.AppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Rewards, opened from one's profile with the points the sign-in stored. */
public class RewardsTest extends AppTest {

    static RewardProductsActivity openRewards(String username) throws Exception {
        signIn(username);
        int points = BackendServer.store().userByName(username).getInt("points");
        // Saved before the profile opens, because the label checked two lines down shows this
        // stored value.
        GetOfflineData.saveOfflineResponse("total_points", String.valueOf(points), RuntimeEnvironment.getApplication());
        MyProfileActivity profile = MyProfileTest.ownProfile();
        assertEquals("Rewards (" + points + " points)", ((TextView) profile.findViewById(R.id.myprofile_rewards)).getText().toString());
        profile.findViewById(R.id.myprofile_rewards).performClick();
        // The click only records the intent on the shadow application, so it is started here by
        // hand.
        return start(nextStarted());
    }

    static ListAdapter grid(RewardProductsActivity rewards) {
        return ((StaggeredGridView) rewards.findViewById(R.id.staggrid_view)).getAdapter();
    }

    static View cell(RewardProductsActivity rewards, int position) {
        // A null convertView makes the adapter build a new cell on each call, so clicks act on
        // this returned view, not on whatever the grid shows.
        return grid(rewards).getView(position, null, (StaggeredGridView) rewards.findViewById(R.id.staggrid_view));
    }

    @Test
    public void aRewardWithinThePointsOpensTheRedeemSheetAndCanBeSaved() throws Exception {
        RewardProductsActivity rewards = openRewards("alice");
        // Rewards load off the main thread, so the test polls until both cards are in the adapter.
        waitFor(() -> grid(rewards).getCount() == 2);
        View dearest = cell(rewards, 1);
        assertEquals("300 Points", ((TextView) dearest.findViewById(R.id.priceL)).getText().toString());
        dearest.findViewById(R.id.buy).performClick();
        waitFor(() -> rewards.getWindow().getDecorView().findViewById(R.id.btnRedeem) != null);

        // Save is pressed on the same cell after the sheet has opened. The wait ends once the
        // store records alice saving product 14, the 300-point card.
        dearest.findViewById(R.id.save).performClick();
        Store s = BackendServer.store();
        waitFor(() -> s.saved(s.userByName("alice"), s.product(14)));
    }

    @Test
    public void tooFewPointsAreRefusedWithTheShortage() throws Exception {
        RewardProductsActivity rewards = openRewards("bob");
        waitFor(() -> grid(rewards).getCount() == 2);
        // Both messages come from one balance: 300 − 280 leaves bob 20 points, so the first card,
        // 80 short, costs 100. Tapping the price label gives the same refusal as the buy button.
        cell(rewards, 0).findViewById(R.id.buy).performClick();
        assertEquals("You are short by 80 points. Please earn more points to redeem this product.", ShadowToast.getTextOfLatestToast());
        cell(rewards, 1).findViewById(R.id.priceL).performClick();
        assertEquals("You are short by 280 points. Please earn more points to redeem this product.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedLoadShowsTheErrorAndARefreshRecoversOnce() throws Exception {
        // a reward whose submitter is gone makes the stand-in fail: the app gets no answer
        JSONObject reward = BackendServer.store().product(13);
        reward.put("submitter", 99);
        RewardProductsActivity rewards = openRewards("alice");
        TextView network = (TextView) rewards.findViewById(R.id.network);
        waitFor(() -> network.getVisibility() == View.VISIBLE);
        assertEquals("Couldnt get any data. Try again", network.getText().toString());

        // Restoring the submitter lets the next load succeed, and the error message is hidden
        // again.
        reward.put("submitter", 5);
        rewards.onRefresh();
        waitFor(() -> grid(rewards).getCount() == 2);
        assertEquals(View.GONE, network.getVisibility());

        // With no active network the refresh shows the network string, and the two cards already
        // loaded stay in the grid.
        ConnectivityManager cm = (ConnectivityManager) rewards.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        rewards.onRefresh();
        waitFor(() -> network.getVisibility() == View.VISIBLE);
        assertEquals(rewards.getString(R.string.network), network.getText().toString());
        assertEquals(2, grid(rewards).getCount());
    }
}
