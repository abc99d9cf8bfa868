/*
 * Runs RealmController directly, outside any web view, to check schema creation, insert, filtered
 * and sorted select, update and remove for one app's store. Every operation reports through a
 * callback; run and select complete a CompletableFuture from that callback and wait up to 10
 * seconds for it. The last part makes a second controller with the same app name and expects the
 * rows left by the first one.
 */
package com.weldero.mobile.android;

import com.weldero.mobile.android.appControllers.RealmController;

import host.AppHost;

import io.realm.DynamicRealmObject;
import io.realm.RealmResults;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/** The per-app database under RealmController: schema, insert, select, update, remove, reopen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RealmControllerTest {

    @Test
    public void rowsSurviveCloseAndReopen() throws Exception {
        new AppHost();
        AppHost.app();
        RealmController realm = new RealmController("orders");
        // The object must exist before fields are added, and the fields before any insert, so each
        // run waits for success before the next starts.
        run(r -> realm.createRealmObject("Order", r));
        run(r -> realm.addFields("Order", new JSONArray("[{name:'id',type:'INTEGER',key:true},"
                + "{name:'title',type:'STRING'},{name:'qty',type:'INTEGER'}]"), r));
        String[] titles = {"bolts", "nuts", "washers"};
        for (int i = 0; i < titles.length; i++) {
            // Each row is a new object, so the lambda captures that iteration's row: bolts qty 0,
            // nuts 5, washers 10.
            JSONObject row = new JSONObject().put("id", i + 1).put("title", titles[i]).put("qty", i * 5);
            run(r -> realm.insert("Order", row, r));
        }
        JSONArray moreThanNone = new JSONArray("[{type:'greaterThan',field:'qty',value:0}]");
        // qty > 0 leaves nuts and washers, which descending by title gives "[washers, nuts]".
        assertEquals("[washers, nuts]", select(realm, moreThanNone, "desc"));

        run(r -> realm.update("Order", new JSONObject("{qty:0}"),
                new JSONArray("[{type:'equalTo',field:'title',value:'nuts'}]"), r));
        run(r -> realm.remove("Order", new JSONArray("[{type:'beginsWith',field:'title',value:'b'}]"), r));

        // A new controller for the same app name reads what the first one wrote.
        RealmController reopened = new RealmController("orders");
        // nuts was set to 0 and bolts removed, so only washers (10) is above 0, and no filter
        // gives both remaining rows.
        assertEquals("[washers]", select(reopened, moreThanNone, "asc"));
        assertEquals("[nuts, washers]", select(reopened, new JSONArray(), "asc"));
    }

    private interface Call {
        void run(RealmController.RealmQueryResult result) throws Exception;
    }

    /**
     * An error completes the future with its message, so the assertion against "ok" shows that
     * message when it fails. If no callback comes within 10 seconds, get throws a
     * TimeoutException.
     */
    private static void run(Call call) throws Exception {
        CompletableFuture<String> done = new CompletableFuture<>();
        call.run(new RealmController.RealmQueryResult() {
            public void success() {
                done.complete("ok");
            }

            public void error(String error) {
                done.complete(error);
            }
        });
        assertEquals("ok", done.get(10, TimeUnit.SECONDS));
    }

    /**
     * Sorts by title in the given order and returns the titles in List.toString form, such as
     * "[nuts, washers]"; on error it returns the error text instead, which then fails the caller's
     * comparison.
     */
    private static String select(RealmController realm, JSONArray query, String order) throws Exception {
        CompletableFuture<String> done = new CompletableFuture<>();
        realm.select("Order", query, new JSONObject().put("sort", order).put("field", "title"),
                new RealmController.RealmSelectQueryResult() {
                    public void success(RealmResults<DynamicRealmObject> results) {
                        List<String> titles = new ArrayList<>();
                        for (int i = 0; i < results.size(); i++) {
                            titles.add(results.get(i).getString("title"));
                        }
                        done.complete(titles.toString());
                    }

                    public void error(String error) {
                        done.complete(error);
                    }
                });
        return done.get(10, TimeUnit.SECONDS);
    }
}
