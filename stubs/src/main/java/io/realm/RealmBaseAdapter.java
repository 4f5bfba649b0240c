/*
 * Stand-in for realm-android-adapters' io.realm.RealmBaseAdapter (Realm's native core has no Linux
 * build): an android BaseAdapter over an OrderedRealmCollection. Subclasses write getView and call
 * notifyDataSetChanged themselves after the data changes.
 */
package io.realm;

import android.widget.BaseAdapter;

public abstract class RealmBaseAdapter<T extends RealmObject> extends BaseAdapter {
    protected OrderedRealmCollection<T> adapterData;

    public RealmBaseAdapter(OrderedRealmCollection<T> data) {
        this.adapterData = data;
    }

    /**
     * No rows while there is no collection or it can no longer be read.
     */
    @Override
    public int getCount() {
        return adapterData == null || !adapterData.isValid() ? 0 : adapterData.size();
    }

    @Override
    public T getItem(int position) {
        return adapterData == null || !adapterData.isValid() ? null : adapterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
