/*
 * Shows a list of version information. The first row is the launcher's own version, then comes
 * each installed or updatable app with its version, and last a privacy policy link. onCreate
 * builds the rows from the shared app list, wraps them in AppInfoAdapter and binds the list view.
 * Taps on link rows open the URL in ModalExternalWebviewActivity, and the back button finishes the
 * screen.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.adapters.AppInfoAdapter;
import com.weldero.mobile.android.appControllers.AppInfoController;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.AppInfoRowModel;
import com.weldero.mobile.android.models.AppListDataModel;

import java.util.ArrayList;

public class AppInfoActivity extends Activity {
    /**
     * Read from the static field when the activity object is constructed, before onCreate runs.
     */
    private AppListDataModel mAppList = AWContainerApp.mAppsListData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_app_info);

        ListView listView = getListView();
        ArrayList<AppInfoRowModel> list = getListItems(mAppList);
        AppInfoAdapter adapter = getAdapter(list);
        bindListView(listView, adapter, list);

        // Set up the back button
        backButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppInfoActivity.this.finish();
            }
        });
    }

    ListView getListView() {
        return (ListView) findViewById(R.id.settings_app_info_list_view);
    }

    ArrayList<AppInfoRowModel> getListItems(AppListDataModel appList) {
        ArrayList<AppInfoRowModel> list = new ArrayList<>();

        // Add in app config stuff
        list.add(new AppInfoRowModel(AppInfoController.AppInfoType.APP,
                getString(R.string.general_build_properties_app_launcher_text),
                getString(R.string.android_config_app_version_name)
        ));

        // Apps in any other install status are left out, and the constant-first equals also copes
        // with a null status. With three apps in states installed, pending and updatable, the list
        // has four rows: launcher, two apps and the privacy policy.
        for(int i = 0; i < appList.size(); i++){
            AppDataModel appModel = appList.getByIndex(i);
            if ("installed".equals(appModel.installStatus) || "updatable".equals(appModel.installStatus)) {
                list.add(new AppInfoRowModel(AppInfoController.AppInfoType.APP,appModel.displayName, appModel.version));
            }
        }

        // Build the privacy policy row
        list.add(new AppInfoRowModel(AppInfoController.AppInfoType.LINK,
                getString(R.string.settings_privacy_policy),
                getString(R.string.general_build_properties_privacy_policy_url)));

        return list;
    }

    AppInfoAdapter getAdapter(ArrayList<AppInfoRowModel> list) {
        return new AppInfoAdapter(this, list);
    }

    /**
     * The click handler indexes the same list the adapter shows, so a tapped position maps
     * straight to its row.
     */
    void bindListView(ListView listView, AppInfoAdapter adapter, final ArrayList<AppInfoRowModel> listItems) {
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View vew, int pos, long id) {
                AppInfoRowModel listItem = listItems.get(pos);

                // Taps on APP rows are ignored; only LINK rows react.
                if (listItem.getAppInfoType() == AppInfoController.AppInfoType.LINK) {
                    showPrivacyPolicy(listItem.getAppDisplayName(), listItem.getLink());
                }
            }
        });
    }

    /**
     * The row's display name becomes the title of the web view screen.
     */
    void showPrivacyPolicy(String appDisplayName, String url) {
        Intent intent = new Intent(this, ModalExternalWebviewActivity.class);
        intent.putExtra(ModalExternalWebviewActivity.TITLE, appDisplayName);
        intent.putExtra(ModalExternalWebviewActivity.URL, url);
        startActivity(intent);
    }

    private ImageButton backButton() {
        return (ImageButton) findViewById(R.id.appinfo_back_button);
    }
}
