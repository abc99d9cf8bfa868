/*
 * Checks that reordering favourite apps in the sorter screen is saved and followed by the
 * library's app switcher. Two apps are installed and starred, the sorter is opened from the
 * library header, the first row is dropped below the second, and after saving both the switcher
 * tiles and the cached list order show the new order. tiles reads the switcher children's tags
 * into one space-separated string.
 */
package com.weldero.mobile.android;

import android.view.ViewGroup;

import com.mobeta.android.dslv.DragSortListView;
import com.weldero.mobile.android.activities.AppSorterActivity;
import com.weldero.mobile.android.activities.LibraryActivity;

import host.WebAppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;

/** Reorder favourites: drag in the sorter, save, the switcher follows. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppSorterTest extends GatewayFixture {
    @Before
    public void setUp() throws Exception {
        host.signInToLibrary(gateway, "alice", "secret1");
    }

    private static String tiles(LibraryActivity library) {
        ViewGroup switcher = library.findViewById(R.id.app_switcher);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < switcher.getChildCount(); i++) {
            // Each switcher child is tagged with its app name, read in child order.
            sb.append(switcher.getChildAt(i).getTag()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void draggedOrderIsSavedAndShownInTheSwitcher() {
        LibraryActivity library = (LibraryActivity) host.current();
        for (String app : new String[] {"orders", "timesheets"}) {
            WebAppHost.install(host, app);
            WebAppHost.row(library, app).findViewById(R.id.lib_item_fav).performClick();
        }
        // Before sorting, the tiles follow the order in which the apps were starred.
        assertEquals("orders timesheets", tiles(library));

        library.findViewById(R.id.rightButtonTwo).performClick();
        AppSorterActivity sorter = host.waitForScreen(AppSorterActivity.class, 10000);
        DragSortListView list = sorter.findViewById(R.id.app_sorter_list);
        host.waitFor("the favourites listed", 5000, () -> list.getChildCount() == 2);

        // The user drags Orders below Timesheets and lets go.
        WebAppHost.drop(list, 0, 1);
        // One step lets the drop land before save reads the list.
        host.step();

        sorter.findViewById(R.id.app_sorter_save).performClick();
        host.waitForScreen(LibraryActivity.class, 10000);
        assertEquals("timesheets orders", tiles(library));
        // listOrder counts from zero, so the app moved to the top holds 0.
        assertEquals(0, AWContainerApp.mAppListController.getCacheList().get("timesheets").listOrder);
    }
}
