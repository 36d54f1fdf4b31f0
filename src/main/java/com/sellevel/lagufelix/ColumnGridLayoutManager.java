package com.sellevel.lagufelix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid manager that, on large screens, raises the span count so columns keep about the width the
 * requested count would give across the full screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{

	/**
	 * Weak so the manager does not keep a detached view alive. It is empty while detached.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}

	protected final class SpanUpdateListener
		implements
		ViewTreeObserver.OnGlobalLayoutListener
	{

		private RecyclerView recyclerView;

		public SpanUpdateListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public final void onGlobalLayout()
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				// Removed first so each registration triggers exactly one recompute. Before
				// JELLY_BEAN the method had the older name.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// now update the span count to reflect the new size of the recycler view
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));

		}
	}

	/**
	 * <p>Compute the ideal span count for the recycler view based on its currently measured width
	 * and the device's screen characteristics.
	 * </p>
	 * 
	 * @param spanCount the requested span count
	 * 
	 * @return the corrected (best match) span count based on the width of the attached recycler view, or the given
	 *         span count if the layout manager is not attached, the view has not been measured yet or the screen
	 *         check fails.
	 */
	protected final int computeSpanCount(int spanCount)
	{

		RecyclerView recyclerView = recyclerViewRef.get();

		if (recyclerView == null)
			return spanCount;

		// a zero width means the view has not been laid out yet: register a one-time
		// callback that recomputes the span count after the next layout pass
		if (recyclerView.getWidth() == 0)
		{
			// add a global listener
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
			// the old span count is valid
			return spanCount;
		}

		// otherwise compute the current desired (best match) span count for the device
		Context context = recyclerView.getContext();
		if (ScreenUtils.isLargeScreen(context))
		{
			// the screen width
			int screenWidth = ScreenUtils.getScreenWidth(context);

			// the column width the requested span count gives on the full screen
			int targetColumnWidth = screenWidth / spanCount;

			int currentWidth = recyclerView.getWidth();
			int acceptableSpanCount = spanCount;
			int minDistance = Integer.MAX_VALUE;
			int lastDistance = minDistance;
			int distance;

			// try nine span counts, starting at the requested one
			for (int i = 0; i < 9; i++)
			{
				int currentSpanCount = spanCount + i;
				int currentColumnWidth = currentWidth / currentSpanCount;
				distance = Math.abs(currentColumnWidth - targetColumnWidth);
				if (distance < minDistance)
				{
					minDistance = distance;
					acceptableSpanCount = currentSpanCount;
				}
				else
				// distance is increasing again
					if (distance > lastDistance)
					{
						break;
					}

				lastDistance = distance;
			}

			return acceptableSpanCount;

		}

		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView list)
	{
		super.onAttachedToWindow(list);
		recyclerViewRef = new WeakReference<RecyclerView>(list);
		// Recomputed on every attach, since the new parent may have a different width.
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView list, RecyclerView.Recycler listRecycler)
	{
		super.onDetachedFromWindow(list, listRecycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		// Kept in step with every count set from outside, so later recomputes start from the
		// requested count and not from one they raised.
		this.spanCount = spanCount;
	}

}
