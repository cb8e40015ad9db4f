package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Stand-in for recyclerview-v7's RecyclerView, which no registry here serves: a vertical list that
 * scrolls, and creates and binds a view for each item of its adapter (it recycles none).
 */
public class RecyclerView extends ScrollView {
    private final LinearLayout items;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        items = new LinearLayout(context);
        items.setOrientation(LinearLayout.VERTICAL);
        addView(items, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutManager(LayoutManager layout) {
        // the items always stand in one vertical list
    }

    public void setAdapter(Adapter<?> adapter) {
        items.removeAllViews();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            items.addView(bind(adapter, i));
        }
    }

    private <VH extends ViewHolder> View bind(Adapter<VH> adapter, int position) {
        VH holder = adapter.onCreateViewHolder(items, 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public long getItemId(int position) {
            return NO_ID;
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
    }
}
