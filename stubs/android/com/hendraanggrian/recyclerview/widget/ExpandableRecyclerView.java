// Stands in for ExpandableRecyclerView (com.hendraanggrian.recyclerview.widget), not served: a RecyclerView whose rows are
// ExpandableItems. Its Adapter keeps which row is open, opens at most one at a time, and shows each bound row open or
// closed by that.
package com.hendraanggrian.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ExpandableRecyclerView extends RecyclerView {
    public ExpandableRecyclerView(Context context) {
        super(context);
    }

    public ExpandableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract static class Adapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
        private final LinearLayoutManager layoutManager;
        private int opened = RecyclerView.NO_POSITION;

        public Adapter(LinearLayoutManager layoutManager) {
            this.layoutManager = layoutManager;
        }

        /** The row's view must be an ExpandableItem. */
        @CallSuper
        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            ExpandableItem item = (ExpandableItem) holder.itemView;
            item.attach(this, holder);
            item.setOpened(position == opened);
        }

        void onOpened(int position) {
            if (opened != position && opened != RecyclerView.NO_POSITION) {
                View other = layoutManager.findViewByPosition(opened);
                if (other instanceof ExpandableItem) ((ExpandableItem) other).hide();
            }
            opened = position;
        }

        void onHidden(int position) {
            if (opened == position) opened = RecyclerView.NO_POSITION;
        }
    }
}
