/*
 * Singleton registry that links a child component to its parent by name and to the Cordova
 * CallbackContext the parent supplied, and records the name of the active app. Delegates are kept
 * in insertion order in one list. Adding replaces any entry with the same parent and child,
 * ignoring case. Lookups by child name return the first entry whose child matches, ignoring case,
 * or null.
 */
package com.weldero.mobile.android.appControllers;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;

public class ComponentManager {

    private static final String TAG = "ComponentManager";

    private static volatile ComponentManager mInstance = null;

    private String activeApp;
    private ArrayList<delegateModel> mDelegates;
    /**
     * Last delegate added; only addDelegateForChild writes it.
     */
    private delegateModel mDelegate;

    // inner class to hold relevant component details delegates
    static class delegateModel {
        public String child, parent;
        public CallbackContext delegateObject;
    }

    private ComponentManager() {
        reset();
    } // ensuring singleton via getInstance()

    public static ComponentManager getInstance() {
        if (mInstance == null) {
            synchronized (ComponentManager.class) {
                if (mInstance == null) {
                    mInstance = new ComponentManager();
                }
            }
        }
        return mInstance;
    }

    public void reset() {
        mDelegates = new ArrayList<>();
        mDelegate = null;
        activeApp = null;
    }

    // Delegate methods
    public void addDelegateForChild(String parentName, String childName, CallbackContext obj) {
        mDelegate = new delegateModel();
        mDelegate.parent = parentName;
        mDelegate.child = childName;
        mDelegate.delegateObject = obj;
        addToArray(mDelegate);
    }

    private void initDelegatesModel() {
        // Recreates the list if it is null; each method that reads or changes the list calls this
        // first.
        if (mDelegates == null) {
            mDelegates = new ArrayList<>();
        }
    }

    private void addToArray(delegateModel model) {
        // Deleting first keeps at most one entry per parent and child pair. The new entry goes to
        // the end, so an older entry for the same child under another parent still wins the
        // lookups.
        initDelegatesModel();
        // replace any existing delegate for the same parent and child
        deleteDelegateModel(model.child, model.parent);
        mDelegates.add(model);
    }

    public delegateModel getDelegateForChild(String childName) {
        initDelegatesModel();
        for (delegateModel m : mDelegates) {
            if (m.child.equalsIgnoreCase(childName)) {
                return m;
            }
        }
        return null;
    }

    public CallbackContext getParentCallBack(String childName) {
        initDelegatesModel();
        for (delegateModel m : mDelegates) {
            if (m.child.equalsIgnoreCase(childName)) {
                return m.delegateObject;
            }
        }
        return null; // not found
    }

    public String getParentName(String childName) {
        initDelegatesModel();
        for (delegateModel m : mDelegates) {
            if (m.child.equalsIgnoreCase(childName)) {
                return m.parent;
            }
        }
        return null; // not found
    }

    public void deleteDelegateModel(String child, String parent) {
        // Removes only the first case-insensitive match on both names; with no match the list is
        // unchanged.
        int index = -1;
        int i = 0;
        initDelegatesModel();
        for (delegateModel m : mDelegates) {
            if (m.parent.equalsIgnoreCase(parent) && m.child.equalsIgnoreCase(child)) {
                index = i;
                break;
            }
            i++;
        }
        if (index > -1) mDelegates.remove(index);
    }

    public void setActiveApp(String name) {
        // A null name is ignored, so the previous active app stays.
        if (name != null) {
            activeApp = name;
        }
    }

    public String getActiveApp() {
        // Returns "" when no app has been set.
        String app = "";
        if (activeApp != null) {
            app = activeApp;
        }
        return app;
    }

}
