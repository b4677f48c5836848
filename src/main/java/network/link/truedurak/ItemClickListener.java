/*
 * Turns taps and long presses on a RecyclerView into item click callbacks on the owning
 * RecyclerActivity. Intercepted touch events go to a gesture detector but are never consumed, so
 * children still get them. The detector calls onSingleTapUp or onLongPress, which find the child
 * under the touch, send the event to it, and post a check to the main looper 10 ms later. If
 * blockEvents was called for that view before the check runs, the click is dropped; otherwise the
 * position is validated and forwarded. The blocked set is static, so every instance shares it.
 */
package network.link.truedurak;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class ItemClickListener extends GestureDetector.SimpleOnGestureListener
        implements RecyclerView.OnItemTouchListener {

    /**
     * Views whose next delayed click must be swallowed. Weak keys let a detached view be collected
     * without an explicit removal, and the set is synchronized on because all instances share it.
     */
    private static final Set<View>
            BLOCKED_VIEWS = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    private final RecyclerActivity recycler;
    private final GestureDetectorCompat detector;

    public ItemClickListener(RecyclerActivity recycler) {
        this.recycler = recycler;
        detector = new GestureDetectorCompat(recycler, this);
    }

    @Override
    public final boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        detector.onTouchEvent(e);
        // Returning false keeps the RecyclerView from taking over the gesture, so scrolling and
        // child touches carry on normally.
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
        return recycler.getRecyclerView().findChildViewUnder(e.getX(), e.getY());
    }

    protected final int getChildAdapterPosition(View child) {
        return recycler.getRecyclerView().getChildAdapterPosition(child);
    }

    /**
     * A click passes only with an adapter present, a position in 0..itemCount-1 and a holder whose
     * type is not EMPTY_VIEW; with 5 items, position 5 is dropped.
     */
    protected final void onItemClick(View child, int adapterPosition) {
        if (recycler.getAdapter() != null
                && -1 < adapterPosition && adapterPosition < recycler.getAdapter().getItemCount()
                && recycler.getRecyclerView().getChildViewHolder(child).getItemViewType() != RecyclerActivity.EMPTY_VIEW) {
            recycler.onItemClick(child, adapterPosition);
        }
    }

    protected final void onItemLongClick(View child, int adapterPosition) {
        if (recycler.getAdapter() != null
                && -1 < adapterPosition && adapterPosition < recycler.getAdapter().getItemCount()
                && recycler.getRecyclerView().getChildViewHolder(child).getItemViewType() != RecyclerActivity.EMPTY_VIEW) {
            recycler.onItemLongClick(child, adapterPosition);
        }
    }

    protected void triggerClick(final boolean longClick, final View v,
                                MotionEvent event) {
        // Re-sending the event to the child lets its own listeners react first, which gives them
        // the chance to call blockEvents before the delayed check.
        v.dispatchTouchEvent(event);
        // The 10 ms delay on the main looper lets work started by the dispatch finish before the
        // block mark is read.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // unblockEvents both tests and clears the mark, so one blockEvents call swallows
                // exactly one click.
                if (!unblockEvents(v)) {
                    int adapterPosition = getChildAdapterPosition(v);
                    // RecyclerView reports -1 when the view is no longer bound, for example when
                    // the list changed during the delay.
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

    /**
     * Returns true only if the view had been blocked, removing it in the same locked step.
     */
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
