/*
 * Shows a settings screen where the user picks which page opens at start, Library or Activity.
 * onCreate builds the two rows, marks as selected the one whose key matches the controller's
 * stored start page, and binds them to a list. Tapping a row moves the selection, saves it through
 * the controller and redraws the list. The back button only closes the screen.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.adapters.StartPageAdapter;
import com.weldero.mobile.android.appControllers.StartPageController;
import com.weldero.mobile.android.models.StartPageRowModel;

import java.util.ArrayList;

public class StartPageActivity extends Activity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_start_page);
        ListView listView = getListView();
        StartPageController startPageController = new StartPageController();
        ArrayList<StartPageRowModel> listItems = getListItems(startPageController);
        StartPageAdapter adapter = getAdapter(listItems);
        bindListView(listView, adapter, listItems, startPageController);

        backButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing loses nothing, because each tap has already saved its choice.
                StartPageActivity.this.finish();
            }
        });
    }

    ListView getListView() {
        return (ListView) findViewById(R.id.startpage_list_view);
    }

    ArrayList<StartPageRowModel> getListItems(StartPageController startPageController) {
        ArrayList<StartPageRowModel> listItems = new ArrayList<>();
        // A row is selected only if the stored start page equals its key exactly ("library" here,
        // "activity" below), so any other stored value leaves both rows unselected.
        StartPageRowModel library = new StartPageRowModel(StartPageController.StartScreenOptions.LIBRARY, this.getString(R.string.settings_start_page_library), startPageController.getStartPage().equals("library"));
        listItems.add(library);
        StartPageRowModel activity = new StartPageRowModel(StartPageController.StartScreenOptions.ACTIVITY, this.getString(R.string.settings_start_page_activity), startPageController.getStartPage().equals("activity"));
        listItems.add(activity);
        return listItems;
    }

    StartPageAdapter getAdapter(ArrayList<StartPageRowModel> listItems) {
        return new StartPageAdapter(this, listItems);
    }

    void bindListView(ListView listView, final StartPageAdapter adapter, final ArrayList<StartPageRowModel> listItems, final StartPageController startPageController) {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Every row is cleared first, so exactly one row is selected after the tap.
                for (StartPageRowModel item : listItems) {
                    item.setSelected(false);
                }
                // The click position indexes listItems directly; this matches the row shown
                // because the adapter was built from this same list in the same order.
                StartPageRowModel selectedModel = listItems.get(i);
                selectedModel.setSelected(true);

                // The choice is stored at once on tap, with no separate save step.
                startPageController.setStartScreen(selectedModel.getIdentifier());

                // The adapter holds these same row objects, so notifying it is enough to redraw
                // the new selection.
                adapter.notifyDataSetChanged();
            }
        });
    }

    private ImageButton backButton() {
        return (ImageButton) findViewById(R.id.startpage_back_button);
    }
}
