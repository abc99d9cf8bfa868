package com.weldero.mobile.android.plugins.awrealm;

import android.util.Log;

import com.weldero.mobile.android.activities.AppViewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

/**
 * This class captures action submitted from JavaScript and
 * executes the appropriate AWRealmImpl command
 */
public class AWRealm extends CordovaPlugin {

    private static final String TAG = AWRealm.class.getSimpleName();

    /**
     * Dispatches the requested action to AWRealmImpl.
     * @param action The action to execute.
     * @param args Arguments for the plugin.
     * @param callbacks The callback context used when calling back into JavaScript.
     * @return True if the action was valid, or false if not.
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbacks) throws JSONException {
        // The host activity must be an AppViewActivity, because the cast is not guarded and any
        // other activity throws ClassCastException here.
        AppViewActivity activity = (AppViewActivity) cordova.getActivity();
        try {
            // The action string must match an Action constant name exactly. Returning true only
            // means the work was queued, and the result reaches JavaScript later through the
            // callbacks.
            Action.valueOf(action).action(activity, args, callbacks);
            return true;
        } catch (IllegalArgumentException e) {
            // An unknown name makes valueOf throw, and returning false lets Cordova report an
            // invalid action.
            Log.d(TAG, e.getLocalizedMessage());
        }
        return false;
    }

    private enum Action {
        /**
         * Constant names are the action strings sent from JavaScript, so renaming one breaks
         * callers.
         */
        start_realm(AWRealmImpl::startRealm),
        get_all_object_names(AWRealmImpl::getAllObjectNames),
        object_exists(AWRealmImpl::objectExists),
        create_object(AWRealmImpl::createRealmObject),
        add_field(AWRealmImpl::addField),
        add_fields(AWRealmImpl::addFields),
        describe_object(AWRealmImpl::describeObject),
        object_has_field(AWRealmImpl::objectHasField),
        get_field_type(AWRealmImpl::getFieldType),
        insert(AWRealmImpl::insert),
        remove_all(AWRealmImpl::removeAll),
        remove(AWRealmImpl::remove),
        select(AWRealmImpl::select),
        update(AWRealmImpl::update);

        private final ActionProducer producer;

        Action(ActionProducer producer) {
            this.producer = producer;
        }

        private void action(AppViewActivity activity, CordovaArgs args, CallbackContext callbacks) {
            producer.action(new AWRealmImpl(), activity, args, callbacks);
        }

        interface ActionProducer {

            /**
             * The first parameter is the receiver, which lets unbound references such as
             * AWRealmImpl::insert fit this interface.
             */
            void action(AWRealmImpl awGetImpl, AppViewActivity activity, CordovaArgs args, CallbackContext callbacks);
        }
    }
}
