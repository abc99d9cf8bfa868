// Stand-in for Realm's Java API (io.realm), written for this project: it keeps each database in a
// plain JSON file under the app's files directory instead of Realm's native file format.
package io.realm;

/** The accessor interface Realm's annotation processor would generate for models.RealmGenericModel. */
public interface com_weldero_mobile_android_models_RealmGenericModelRealmProxyInterface {
    String realmGet$appName();
    void realmSet$appName(String value);
    String realmGet$identifier();
    void realmSet$identifier(String value);
    String realmGet$json();
    void realmSet$json(String value);
}
