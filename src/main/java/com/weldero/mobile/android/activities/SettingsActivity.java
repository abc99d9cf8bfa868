/*
 * Builds a settings menu whose rows depend on app configuration and session state, and opens the
 * matching screen when a row is tapped. onCreate gets the rows from getSettingsListItems, wraps
 * them in a SettingsAdapter and hands both to bindListView, which keeps the same list to resolve
 * taps by position. The server row is the only one started for a result. When that screen returns
 * RESULT_OK, this activity also finishes with RESULT_OK, while the back button finishes with
 * RESULT_CANCELED.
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
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.adapters.SettingsAdapter;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.models.SettingsRowModel;

import java.util.ArrayList;

public class SettingsActivity extends Activity {

    /**
     * Request code for {@link ServerActivity}.
     */
    static public int SERVER_REQUEST_CODE = 10;

    /**
     * Each row is tagged with one of these identifiers, but only SERVER_IDENTIFIER is compared in
     * this class, to launch the server screen for a result.
     */
    private static final String SERVER_IDENTIFIER = "server";
    private static final String OFFLINE_PIN_IDENTIFIER = "offline_pin";
    private static final String MORE_SETTINGS_IDENTIFIER = "more_settings";
    private static final String APP_INFO_IDENTIFIER = "app_info";
    private static final String START_PAGE_IDENTIFIER = "start_page";

    /**
     * Read when the rows are built to decide whether the server row shows the current server as
     * its subtitle.
     */
    private ServerController mServerController = new ServerController();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        ListView listView = settingsListView();
        final ArrayList<SettingsRowModel> listItems =
                getSettingsListItems(mServerController, getSessionController(), getAppConfig());
        SettingsAdapter adapter = settingsAdapter(listItems);
        bindListView(listView, adapter, listItems);

        backButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping this button always reports cancellation to the caller.
                closeView(false);
            }
        });
    }

    /**
     * Config and session controller come from static fields on AWContainerApp, so they must be set
     * before onCreate builds the rows, which call methods on both.
     */
    public AppConfig getAppConfig() {
        return AWContainerApp.appConfig;
    }

    public SessionController getSessionController()
    {
        return AWContainerApp.mSessionController;
    }

    void bindListView(ListView listView, SettingsAdapter adapter, final ArrayList<SettingsRowModel> listItems)
    {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list that was given to the adapter, so the shown
                // rows and this list must stay in the same order.
                final SettingsRowModel selectedItem = listItems.get(position);
                // Only the server screen is started for a result, so only its RESULT_OK can reach
                // onActivityResult and close settings.
                if (SERVER_IDENTIFIER.equals(selectedItem.getIdentifier())) {
                    startActivityForResult(selectedItem.getIntent(), SERVER_REQUEST_CODE);
                } else {
                    startActivity(selectedItem.getIntent());
                }
            }
        });
    }

    /**
     * Rows are added in a fixed order: server, offline PIN, start page, app info, more settings,
     * and every row except app info is conditional. For example, with gateway change allowed, no
     * valid session, single-app mode off and debug logs off, the list is server, start page, app
     * info.
     */
    ArrayList<SettingsRowModel> getSettingsListItems(ServerController serverController,
                                                     SessionController sessionController,
                                                     AppConfig appConfig)
    {
        ArrayList<SettingsRowModel> listItems = new ArrayList<SettingsRowModel>();
        if (canShowServerURLOptions(appConfig))
        {
            SettingsRowModel serverSettings = new SettingsRowModel(SERVER_IDENTIFIER,
                    getString(R.string.settings_server),
                    new Intent(this, ServerActivity.class));

            // The subtitle is set only when a server is stored; otherwise the row shows just its
            // title.
            if (serverController.isServerSet())
            {
                serverSettings.setSubtitle(serverController.getServer());
            }
            listItems.add(serverSettings);
        }

        if (canShowPINOption(sessionController))
        {
            listItems.add(new SettingsRowModel(OFFLINE_PIN_IDENTIFIER,
                    getString(R.string.settings_offline_pin),
                    new Intent(this, PinSetupActivity.class)));
        }

        if (canShowStartPageOption(appConfig)) {
            listItems.add(new SettingsRowModel(START_PAGE_IDENTIFIER,
                    getString(R.string.settings_start_page),
                    new Intent(this, StartPageActivity.class)));
        }

        listItems.add(new SettingsRowModel(APP_INFO_IDENTIFIER,
                getString(R.string.settings_app_info),
                new Intent(this, AppInfoActivity.class)));


        // The more settings row is gated by the debug-log flag, not by a flag of its own.
        if(allowDebugLogs(appConfig)) {
            listItems.add(new SettingsRowModel(MORE_SETTINGS_IDENTIFIER,
                    getString(R.string.settings_more_settings),
                    new Intent(this, MoreSettingsActivity.class)));
        }

        return listItems;
    }

    SettingsAdapter settingsAdapter(ArrayList<SettingsRowModel> listItems)
    {
        return new SettingsAdapter(this, listItems);
    }

    ListView settingsListView()
    {
        return (ListView)findViewById(R.id.settings_list_view);
    }

    private ImageButton backButton()
    {
        return (ImageButton)findViewById(R.id.settings_back_button);
    }

    /**
     * Maps the flag to RESULT_OK or RESULT_CANCELED for the caller, then closes this screen.
     */
    private void closeView(boolean result) {
        setResult(result ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any child result of RESULT_OK closes settings with
        // success.
        if (Activity.RESULT_OK == resultCode) {
            closeView(true);
        }
    }

    public boolean canShowServerURLOptions(AppConfig appConfig) {
        return appConfig.getAllowGatewayChange();
    }

    public boolean allowDebugLogs(AppConfig appConfig) {
        return appConfig.getAllowDebugLogs();
    }

    public boolean canShowPINOption(SessionController sessionController)
    {
        // The PIN row needs both a valid session and offline access permitted by the policy;
        // thanks to short-circuiting, the policy is read only once the session is valid.
        return sessionController.isSessionValid() && sessionController.mdmPolicyDataModel().offlineAccessPermitted;
    }

    public boolean canShowStartPageOption(AppConfig appConfig) {
        // The start page choice is hidden in single-app mode.
        return !appConfig.isInSingleAppMode();
    }
}
