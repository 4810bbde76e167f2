/*
 * Checks the first-time product picker: Done is refused before any pick, three picks are saved to
 * the user's account, and the flow ends on the main tabs.
 */
package com.elvatec.android.firsttimeexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;

import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.parsingobjects.Pin;
import com.etsy.android.grid.StaggeredGridView;

import elvatec.backend.BackendServer;
import elvatec.backend.Store;
import elvatec.jsonparsing.R;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;
import elvatec.testing.AppTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The first-time picks. */
public class FirstTimePicksTest extends AppTest {

    @Test
    public void threePicksAreSavedAndOpenTheMainTabs() throws Exception {
        signIn("bob");
        FirstTimeExp picks = Robolectric.buildActivity(FirstTimeExp.class).setup().get();
        StaggeredGridView grid = (StaggeredGridView) picks.findViewById(R.id.ftexpGridView);
        ListAdapter cards = grid.getAdapter();
        // the grid's first row is its header
        waitFor(() -> cards.getCount() > 3);

        // With nothing picked, Done only shows the error toast.
        picks.findViewById(R.id.btnDone).performClick();
        assertEquals(picks.getString(R.string.ftexp_err_select_product), ShadowToast.getTextOfLatestToast());

        List<String> ids = new ArrayList<>();
        // Positions 1 to 3 are picked because position 0 is the header. Each card is drawn fresh
        // and its image clicked, and the pin id is read from the adapter item at the same
        // position.
        for (int i = 1; i <= 3; i++) {
            cards.getView(i, null, grid).findViewById(R.id.imgProduct).performClick();
            ids.add(((Pin) cards.getItem(i)).getId());
        }
        assertEquals(View.VISIBLE, picks.findViewById(R.id.btnDone).getVisibility());
        picks.findViewById(R.id.btnDone).performClick();
        // Done starts an intermediate screen. Launching it leads to a second start, the main tabs
        // with the "feedgenerate" extra.
        start(nextStarted());

        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals(PageTitleStripFragmentActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(ElvatecSettings.PAYMENT_STATUS_SUCCEEDED, next[0].getStringExtra("feedgenerate"));
        Store store = BackendServer.store();
        // Each picked product must be saved for bob in the backend store.
        for (String id : ids) assertTrue(store.saved(store.userByName("bob"), store.product(id)));
    }
}
