// Stands in for ExpandableItem (com.hendraanggrian.recyclerview.widget), not served: a row of two children, a header and
// below it the content, which a tap on the header shows or hides, animating its height over duration milliseconds.
package com.hendraanggrian.recyclerview.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

public class ExpandableItem extends RelativeLayout {
    private View content;
    private boolean opened;
    private int duration = 200;
    private ValueAnimator animator;
    private ExpandableRecyclerView.Adapter<?> adapter;
    private RecyclerView.ViewHolder holder;

    public ExpandableItem(Context context) {
        super(context);
    }

    public ExpandableItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        View header = getChildAt(0);
        content = getChildAt(1);
        if (header.getId() == NO_ID) header.setId(generateViewId());
        ((LayoutParams) content.getLayoutParams()).addRule(BELOW, header.getId());
        content.setVisibility(GONE);
        header.setOnClickListener(v -> {
            if (opened) hide(); else show();
        });
    }

    void attach(ExpandableRecyclerView.Adapter<?> adapter, RecyclerView.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    /** Opens or closes at once, as a bound row shows its adapter's state. */
    void setOpened(boolean value) {
        if (animator != null) animator.cancel();
        opened = value;
        content.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        content.setVisibility(value ? VISIBLE : GONE);
        content.requestLayout();
    }

    public boolean isOpened() {
        return opened;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void show() {
        if (opened) return;
        if (adapter != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) adapter.onOpened(holder.getAdapterPosition());
        setOpened(true);
        content.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        animate(0, content.getMeasuredHeight());
    }

    public void hide() {
        if (!opened) return;
        if (adapter != null) adapter.onHidden(holder.getAdapterPosition());
        int from = content.getHeight();
        setOpened(false);
        if (duration > 0) {
            content.setVisibility(VISIBLE);
            animate(from, 0);
        }
    }

    private void animate(int from, int to) {
        if (duration <= 0) return;
        content.getLayoutParams().height = from;
        animator = ValueAnimator.ofInt(from, to).setDuration(duration);
        animator.addUpdateListener(a -> {
            content.getLayoutParams().height = (int) a.getAnimatedValue();
            content.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                content.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                content.setVisibility(opened ? VISIBLE : GONE);
                content.requestLayout();
            }
        });
        animator.start();
    }
}
