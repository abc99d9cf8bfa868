/*
 * Realm-stored record of three strings: an app name, an identifier and JSON text. The public
 * getters and setters go through the realmGet$ and realmSet$ accessors, which a RealmObjectProxy
 * subclass can override to read and write the database. A plain instance reads and writes the
 * private fields.
 */
package com.weldero.mobile.android.models;

import io.realm.RealmObject;
import io.realm.com_weldero_mobile_android_models_RealmGenericModelRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class RealmGenericModel extends RealmObject
        implements com_weldero_mobile_android_models_RealmGenericModelRealmProxyInterface {

    public String getAppName() {
        return realmGet$appName();
    }

    public void setAppName(String appName) {
        realmSet$appName(appName);
    }

    public String getIdentifier() {
        return realmGet$identifier();
    }

    public void setIdentifier(String identifier) {
        realmSet$identifier(identifier);
    }

    public String getJson() {
        return realmGet$json();
    }

    public void setJson(String json) {
        realmSet$json(json);
    }

    private String appName;
    private String identifier;
    private String json;
    /**
     * Only an instance that is a RealmObjectProxy gets its object context injected; a plain
     * instance skips this step.
     */
    public RealmGenericModel() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$appName() {
        return appName;
    }

    @Override
    public String realmGet$identifier() {
        return identifier;
    }

    @Override
    public String realmGet$json() {
        return json;
    }

    @Override
    public void realmSet$appName(String appName) {
        this.appName = appName;
    }

    @Override
    public void realmSet$identifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public void realmSet$json(String json) {
        this.json = json;
    }
}
