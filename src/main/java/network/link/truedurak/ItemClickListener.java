package network.link.truedurak;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.c;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class ItemClickListener extends GestureDetector.SimpleOnGestureListener
        implements RecyclerView.m {

    private static final Set<View>
            BLOCKED_VIEWS = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    private final RecyclerActivity recycler;
    private final c detector;

    public ItemClickListener(RecyclerActivity recycler) {
        this.recycler = recycler;
        detector = new c(recycler, this);
    }

    @Override
    public final boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        detector.a(e);
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        View child = findChildViewUnder(e);
        if (child != null) {
            triggerClick(false, child, e);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        View child = findChildViewUnder(e);
        if (child != null) {
            triggerClick(true, child, e);
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) { }

    protected final View findChildViewUnder(MotionEvent e) {
        return recycler.getRecyclerView().a(e.getX(), e.getY());
    }

    protected final int getChildAdapterPosition(View child) {
        return recycler.getRecyclerView().f(child);
    }

    protected final void onItemClick(View child, int adapterPosition) {
        if (recycler.getAdapter() != null
                && -1 < adapterPosition && adapterPosition < recycler.getAdapter().getItemCount()
                && recycler.getRecyclerView().b(child).getItemViewType() != 10) {
            recycler.onItemClick(child, adapterPosition);
        }
    }

    protected final void onItemLongClick(View child, int adapterPosition) {
        if (recycler.getAdapter() != null
                && -1 < adapterPosition && adapterPosition < recycler.getAdapter().getItemCount()
                && recycler.getRecyclerView().b(child).getItemViewType() != 10) {
            recycler.onItemLongClick(child, adapterPosition);
        }
    }

    protected void triggerClick(final boolean longClick, final View v,
                                MotionEvent event) {
        v.dispatchTouchEvent(event);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!unblockEvents(v)) {
                    int adapterPosition = getChildAdapterPosition(v);
                    if (adapterPosition > -1) {
                        if (longClick) {
                            onItemLongClick(v, adapterPosition);
                        } else {
                            onItemClick(v, adapterPosition);
                        }
                    }
                }
            }
        }, 10);
    }

    public static void blockEvents(View view) {
        if (view != null) {
            synchronized (BLOCKED_VIEWS) {
                BLOCKED_VIEWS.add(view);
            }
        }
    }

    public static boolean unblockEvents(View view) {
        if (view != null) {
            synchronized (BLOCKED_VIEWS) {
                return BLOCKED_VIEWS.remove(view);
            }
        } else {
            return false;
        }
    }

}
