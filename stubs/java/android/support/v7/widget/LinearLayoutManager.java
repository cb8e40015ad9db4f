package android.support.v7.widget;

import android.content.Context;
import android.widget.LinearLayout;

/** Stand-in for recyclerview-v7's LinearLayoutManager, which no registry here serves: a list's orientation. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int VERTICAL = LinearLayout.VERTICAL;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    }
}
