/*
 * Snaps a RecyclerView one item per fling, as PagerSnapHelper does, and reports flings and chosen
 * target positions to a listener. onFling passes the velocities on before the base class handles
 * the fling, and the base class then asks findTargetSnapPosition where to go. That method finds
 * the child nearest the centre, then steps one position forward or back by the sign of the fling.
 * The step is flipped when the layout's scroll vector points negative. Orientation helpers are
 * cached and tied to the layout manager they were built for.
 */
package ru.pelraro.mrgservice.gc;

import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ru.pelraro.mrgservice.utils.optional.Optional;

public class GCAvatarSnapHelper extends PagerSnapHelper {
	public interface OnSnapListener {
		void onFling(int velocityX, int velocityY);
		void onSnapToPosition(int index);
	}

	/**
	 * Set once in the constructor from the given listener.
	 */
	private final Optional<OnSnapListener> listener;
    /**
     * Cached helpers, rebuilt by the getters when the layout manager changes.
     */
    @Nullable private OrientationHelper mHorizontalHelper;
    @Nullable private OrientationHelper mVerticalHelper;


	GCAvatarSnapHelper(@NonNull OnSnapListener listener) {
		super();
		this.listener = Optional.of(listener);
	}

	@Override
	public boolean onFling(int velocityX, int velocityY) {
		if (listener.isPresent()) {
			listener.get().onFling(velocityX, velocityY);
		}
		// The listener hears the fling first; the base class then decides whether to snap and
		// calls findTargetSnapPosition to do it.
		return super.onFling(velocityX, velocityY);
	}

	@Override
	public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
		RecyclerView.SmoothScroller.ScrollVectorProvider vectorProvider;

		final int itemCount = layoutManager.getItemCount();
		if (itemCount == 0) {
			return RecyclerView.NO_POSITION;
		}

		View currentView = null;
		final boolean forwardDirection;

		// The sign of the velocity on the scroll axis gives the direction; horizontal wins when
		// both axes scroll.
		if (layoutManager.canScrollHorizontally()) {
			forwardDirection = velocityX > 0;
		} else {
			forwardDirection = velocityY > 0;
		}

		// Here vertical is checked first, so a manager scrolling both ways measures centres
		// vertically.
		if (layoutManager.canScrollVertically()) {
			currentView = findCenterView(layoutManager, getVerticalHelper(layoutManager), forwardDirection);
		} else if (layoutManager.canScrollHorizontally()) {
			currentView = findCenterView(layoutManager, getHorizontalHelper(layoutManager), forwardDirection);
		}

		if (currentView == null) {
			return RecyclerView.NO_POSITION;
		}

		final int currentPosition = layoutManager.getPosition(currentView);
		if (currentPosition == RecyclerView.NO_POSITION) {
			return RecyclerView.NO_POSITION;
		}

		boolean reverseLayout;
		// A negative component in the vector toward the last item means positions increase toward
		// the start, as in a reversed layout.
		if (layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider) {
			vectorProvider = (RecyclerView.SmoothScroller.ScrollVectorProvider) layoutManager;
			PointF vectorForEnd = vectorProvider.computeScrollVectorForPosition(itemCount - 1);
			if (vectorForEnd != null) {
				reverseLayout = vectorForEnd.x < 0 || vectorForEnd.y < 0;
			} else {
				reverseLayout = false;
			}
		} else {
			reverseLayout = false;
		}

		// Example: current position 3 with a positive velocity gives 4; with the vector reversed
		// it gives 2.
		int targetPos = currentPosition;
		if (reverseLayout ? !forwardDirection : forwardDirection) {
			targetPos += 1;
		} else {
			targetPos -= 1;
		}
		// Stepping back from position 0 yields -1, which equals NO_POSITION, so the listener is
		// not told and the caller gets no target.
		if (listener.isPresent() && targetPos != RecyclerView.NO_POSITION) {
			listener.get().onSnapToPosition(targetPos);
		}
		return targetPos;
	}

	@Nullable
    private View findStartView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        final int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }

        View closestChild = null;
        int startest = Integer.MAX_VALUE;

        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            final int childStart = helper.getDecoratedStart(child);
            if (childStart < startest) {
                startest = childStart;
                closestChild = child;
            }
        }
        return closestChild;
    }

    /**
     * Returns the attached child whose decorated centre is nearest the middle of the visible
     * space; ties keep the earlier child because the comparison is strict, and an empty layout
     * returns null.
     */
    @Nullable
    private View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper, boolean forwardDirection) {
        final int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }

        View closestChild = null;
        final int center;
        // With clipping, the middle is measured inside the padding; without it, it is half the end
        // edge. Example: start padding 390 and total space 300 give a centre of 540.
        if (layoutManager.getClipToPadding()) {
            center = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
        } else {
            center = helper.getEnd() / 2;
        }
        int absClosest = Integer.MAX_VALUE;

        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            final int childCenter = helper.getDecoratedStart(child)
                    + (helper.getDecoratedMeasurement(child) / 2);
            final int absDistance = Math.abs(childCenter - center);

            if (absDistance < absClosest) {
                absClosest = absDistance;
                closestChild = child;
            }
        }
        return closestChild;
    }

    @NonNull
    private OrientationHelper getVerticalHelper(@NonNull RecyclerView.LayoutManager layoutManager) {
        // Rebuilt when none exists or when it belongs to a different layout manager, so a swapped
        // manager never measures with stale values.
        if (mVerticalHelper == null || mVerticalHelper.getLayoutManager() != layoutManager) {
            mVerticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return mVerticalHelper;
    }

    @NonNull
    private OrientationHelper getHorizontalHelper(@NonNull RecyclerView.LayoutManager layoutManager) {
        if (mHorizontalHelper == null || mHorizontalHelper.getLayoutManager() != layoutManager) {
            mHorizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return mHorizontalHelper;
    }

}
