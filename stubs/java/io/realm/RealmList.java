// Stand-in for Realm's Java API (io.realm), written for this project: it keeps each database in a
// plain JSON file under the app's files directory instead of Realm's native file format.
package io.realm;

import java.util.ArrayList;

/** An unmanaged list; DynamicRealmObject.getList returns a copy of the stored list in one of these. */
public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }

    public E first() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("No objects in the list.");
        }
        return get(0);
    }
}
