/*
 * Checks the avatar carousel's snapping. A horizontal RecyclerView with GCAvatarListLayoutManager
 * is laid out 1080 px wide with fixed 200 px items. The test's GCAvatarSnapHelper reports flings
 * and snap targets to a listener that records each one as text in heard. Each test compares heard
 * with the exact sequence of callbacks it expects.
 */
package ru.pelraro.mrgservice.gc;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GCAvatarListTest {
	private static final int ITEM_WIDTH = 200;

	private Activity activity;
	/**
	 * Starts empty in each test, since JUnit creates a new instance per test method.
	 */
	private final List<String> heard = new ArrayList<>();
	/**
	 * One helper per test instance; avatarList attaches it to the list it builds.
	 */
	private final GCAvatarSnapHelper snapHelper = new GCAvatarSnapHelper(new GCAvatarSnapHelper.OnSnapListener() {
		@Override
		public void onFling(int velocityX, int velocityY) {
			heard.add("fling " + velocityX + "," + velocityY);
		}

		@Override
		public void onSnapToPosition(int index) {
			heard.add("snap " + index);
		}
	});

	@Before
	public void createActivity() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A list 1080 wide of avatars ITEM_WIDTH wide, measured and laid out. */
	private RecyclerView avatarList(final int count, boolean reverseLayout) {
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new GCAvatarListLayoutManager(activity, LinearLayoutManager.HORIZONTAL, reverseLayout, ITEM_WIDTH));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View avatar = new View(parent.getContext());
				avatar.setLayoutParams(new RecyclerView.LayoutParams(ITEM_WIDTH, ITEM_WIDTH));
				return new RecyclerView.ViewHolder(avatar) { };
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }

			@Override
			public int getItemCount() {
				return count;
			}
		});
		// The list is measured and laid out by hand without being attached to a window, so
		// findViewByPosition has positioned children to return.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(ITEM_WIDTH, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, ITEM_WIDTH);
		snapHelper.attachToRecyclerView(list);
		return list;
	}

	@Test
	public void firstAvatarIsCentredAndAForwardFlingMovesOneItem() {
		RecyclerView list = avatarList(5, false);
		// With a 1080 px list and 200 px items, a left edge of 440 = (1080 − 200) / 2 means
		// position 0 sits centred.
		assertEquals(440, list.getLayoutManager().findViewByPosition(0).getLeft());

		// A positive x velocity is a forward fling; the helper must report the fling, then a
		// target one item on, position 1.
		snapHelper.onFling(5000, 0);

		assertEquals(List.of("fling 5000,0", "snap 1"), heard);
	}

	@Test
	public void aBackwardFlingStepsBackAndReportsNoTargetBeforeTheFirst() {
		RecyclerView list = avatarList(5, false);
		// From position 0 a backward fling has no earlier item, so -1 comes back and no snap is
		// reported.
		assertEquals(-1, snapHelper.findTargetSnapPosition(list.getLayoutManager(), -5000, 0));
		assertEquals(List.of(), heard);

		// Scrolling 400 px, two items, centres position 2, so a backward fling then targets
		// position 1.
		list.scrollBy(2 * ITEM_WIDTH, 0);
		assertEquals(1, snapHelper.findTargetSnapPosition(list.getLayoutManager(), -5000, 0));
		assertEquals(List.of("snap 1"), heard);
	}

	@Test
	public void aReverseLayoutStepsTheOtherWay() {
		RecyclerView list = avatarList(5, true);
		// With reverseLayout the same negative velocity moves toward higher positions, so from
		// position 0 it targets 1.
		assertEquals(1, snapHelper.findTargetSnapPosition(list.getLayoutManager(), -5000, 0));
		assertEquals(List.of("snap 1"), heard);
	}

	@Test
	public void anEmptyListHasNoTarget() {
		RecyclerView list = avatarList(0, false);
		// With no items any fling returns -1 and nothing is heard.
		assertEquals(-1, snapHelper.findTargetSnapPosition(list.getLayoutManager(), 5000, 0));
		assertEquals(List.of(), heard);
	}
}
