package io.realm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for io.realm.RealmRecyclerViewAdapter of Realm's android-adapters (see Realm): with autoUpdate, while
 * attached to a RecyclerView it redraws after each commit that changes its data.
 */
public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {
    private final boolean autoUpdate;
    @Nullable
    private final OrderedRealmCollection<T> adapterData;
    private Realm.Watch watch;

    public RealmRecyclerViewAdapter(@Nullable OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.adapterData = data;
        this.autoUpdate = autoUpdate;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Each change redraws the whole list through notifyDataSetChanged, where Realm's adapter
        // sends item-range insert, remove and change notifications from the change set.
        if (autoUpdate && adapterData != null && watch == null) watch = Realm.watch(adapterData, this::notifyDataSetChanged);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (watch != null) Realm.unwatch(watch);
        watch = null;
    }

    @Override
    public int getItemCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    @Nullable
    public T getItem(int index) {
        return adapterData == null ? null : adapterData.get(index);
    }

    @Nullable
    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }
}
