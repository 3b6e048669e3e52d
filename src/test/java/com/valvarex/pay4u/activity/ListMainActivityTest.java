/*
 * Tests the coupon list, reached from the home screen's wallet button, against coupons claimed
 * through the API server for a freshly registered and logged-in user. setUp starts the server and
 * launches the app before each test; claim posts to the scan-claim address, openList waits for the
 * first adapter, and drag sends a finger's touch events through the window to pull down for a
 * refresh or up for more. The checks cover row names and stamps, paging in steps of 15, the empty
 * view, the failure texts and a detail opened from a row, including its code images.
 */
package com.valvarex.pay4u.activity;

import static com.valvarex.pay4u.activity.UserInfoActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvarex.pay4u.ApiTestSupport;
import com.valvarex.pay4u.R;
import com.valvarex.pay4u.service.URLConstants;
import com.valvarex.pay4u.utils.UIManager;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ListMainActivityTest {
	/**
	 * The home screen, launched fresh in setUp, whose wallet button openList clicks.
	 */
	private LoadingActivity home;

	@Before
	public void setUp() throws Exception {
		ApiTestSupport.startServer();
		home = LoadingActivityTest.launch();
	}

	/** Claims the coupon of campaign activeId for user uid, as the campaign page does; its JSON. */
	static JSONObject claim(String uid, String activeId) throws Exception {
		// The reply's message.data is the claimed coupon; the tests read its barCodeStr and
		// cardId.
		JSONObject reply = (JSONObject) ApiTestSupport.request(URLConstants.CARD_SAOMA_URL, "userId", uid, "activeId",
				activeId).obj;
		return reply.getJSONObject("message").getJSONObject("data");
	}

	/** The coupon list, opened from the home screen's wallet button, once its first page is shown. */
	private ListMainActivity openList() throws Exception {
		// This works only while logged in; when logged out the button opens a login screen, as
		// LoadingActivityTest shows.
		home.findViewById(R.id.activity_loading_wallet_img).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		// visible() lays the activity out in a window, so the list has row views for getChildAt
		// and isShown can be true.
		ListMainActivity activity = Robolectric.buildActivity(ListMainActivity.class, intent).setup().visible().get();
		ListView list = activity.findViewById(R.id.listView);
		// The adapter is set once the first page's reply is handled, so its presence marks the end
		// of the first load.
		ApiTestSupport.idleUntil(() -> list.getAdapter() != null);
		return activity;
	}

	@Test
	public void listShowsTheCouponsWithTheirStampsAndATapOpensTheDetailWithItsCodes() throws Exception {
		String uid = ApiTestSupport.register("13900000301", "pw301", "小李");
		ApiTestSupport.login("13900000301", "pw301");
		String used = claim(uid, "1").getString("barCodeStr");
		claim(uid, "2");
		claim(uid, "3");
		// Using campaign 1's bar code at the server marks that coupon used, which gives it the
		// used stamp.
		ApiTestSupport.request(URLConstants.BASE_URL + "use.action?barCode=" + used);

		ListMainActivity activity = openList();
		ListView list = activity.findViewById(R.id.listView);
		assertEquals(3, list.getAdapter().getCount());
		// A further idle lets the list lay out its rows before getChildAt reads them.
		shadowOf(Looper.getMainLooper()).idle();
		// newest first: campaign 3 (expired), 2 (usable), 1 (used)
		String[] names = { "星光影城", "鲜果坊", "春日咖啡馆" };
		// 0 stands for no stamp: the stamp image is gone and the usable label shows in its place.
		int[] stamps = { R.drawable.icon_outdate, 0, R.drawable.icon_used };
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.name)).getText().toString());
			ImageView stamp = row.findViewById(R.id.item_img);
			View usable = row.findViewById(R.id.item_img_tv);
			if (stamps[i] == 0) {
				assertEquals(View.GONE, stamp.getVisibility());
				assertEquals(View.VISIBLE, usable.getVisibility());
			} else {
				assertEquals(View.VISIBLE, stamp.getVisibility());
				// getCreatedFromResId tells which drawable resource the stamp's background was
				// made from.
				assertEquals(stamps[i], shadowOf(stamp.getBackground()).getCreatedFromResId());
				assertEquals(View.GONE, usable.getVisibility());
			}
		}
		// fewer than a page: pulling up loads nothing more
		drag(activity, -150);
		// 1100 ms of looper time lets the attempted load end and its toast appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("数据已完全加载，没有更多数据！", ShadowToast.getTextOfLatestToast());
		assertNull("a pull is no tap on a coupon", shadowOf(activity).getNextStartedActivity());

		// Position 2 is campaign 1's used coupon, so the detail should show the used stamp and
		// that coupon's bar code.
		shadowOf(list).performItemClick(2);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(InfoMainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("initType", -1));
		final InfoMainActivity info = Robolectric.buildActivity(InfoMainActivity.class, intent).setup().get();
		// The detail's fields are filled from a server reply; a non-empty title marks that reply
		// as handled.
		ApiTestSupport.idleUntil(() -> !"".equals(text(info, R.id.acitivi_info_mian_title_tv)));
		assertEquals("春日咖啡馆", text(info, R.id.acitivi_info_mian_title_tv));
		assertEquals("拿铁立减10元", text(info, R.id.acitivi_info_mian_name_tv));
		assertEquals("凭券购买任意拿铁立减10元", text(info, R.id.acitivi_info_mian_card_descrtion_tv));
		assertEquals("单笔消费满30元可用", text(info, R.id.acitivi_info_mian_card_range_tv));
		assertTrue(text(info, R.id.acitivi_info_mian_card_time_tv).matches("\\d{4}-\\d\\d-\\d\\d 至 \\d{4}-\\d\\d-\\d\\d"));
		ImageView stamp = info.findViewById(R.id.img_tiket_status);
		assertEquals(View.VISIBLE, stamp.getVisibility());
		assertEquals(R.drawable.icon_used, shadowOf(stamp.getBackground()).getCreatedFromResId());
		int width = UIManager.getInstance().getWidth();
		// The first code image is a seventh of the screen width tall, so a 480-pixel-wide screen
		// gives 68; the second is 70 tall and the third is a QR code of the bar code string.
		assertEquals(width / 7, image(info, R.id.acitivi_info_mian_card_img).getBitmap().getHeight());
		assertEquals(70, image(info, R.id.acitivi_info_mian_card_img2).getBitmap().getHeight());
		assertEquals(used, ApiTestSupport.readQr(image(info, R.id.acitivi_info_mian_card_img3).getBitmap()));
	}

	@Test
	public void refreshAndLoadMoreFetchTheRightPages() throws Exception {
		String uid = ApiTestSupport.register("13900000302", "pw302", "小王");
		ApiTestSupport.login("13900000302", "pw302");
		// 17 coupons: campaign 3's expire at once, so each claim makes a new one
		String first = claim(uid, "1").getString("cardId");
		for (int k = 0; k < 16; k++) {
			claim(uid, "3");
		}
		ListMainActivity activity = openList();
		ListView list = activity.findViewById(R.id.listView);
		// The first page holds 15 of the 17 coupons.
		assertEquals(15, list.getAdapter().getCount());

		// Pulling up loads the second page, the remaining 2, for 17 rows in all.
		drag(activity, -150);
		ApiTestSupport.idleUntil(() -> list.getAdapter().getCount() == 17);
		ViewGroup pull = activity.findViewById(R.id.refresh_view);
		// In the pull layout, child 2 is the footer and child 1 the header, as read below.
		assertEquals("the footer shows the load's outcome", "加载成功", ((TextView) pull.getChildAt(2)).getText().toString());
		// Newest comes first, so campaign 1's coupon, claimed first, ends the list; ids one apart
		// across the page boundary show that no row is skipped or repeated.
		assertEquals(first, cardId(list, 16));
		assertEquals(Integer.parseInt(cardId(list, 14)) - 1, Integer.parseInt(cardId(list, 15)));

		drag(activity, 150);
		ApiTestSupport.idleUntil(() -> list.getAdapter().getCount() == 15);
		// A pull down fetches only the first page again, back to 15 rows, with the newest coupon
		// on top: 16 claims after the first, so first + 16, for example 56 if first is 40.
		assertEquals(Integer.parseInt(first) + 16, Integer.parseInt(cardId(list, 0)));

		// a failed reply, as HttpUtils hands one on, is shown as a failure
		android.os.Handler reply = ReflectionHelpers.getField(activity, "handler");
		reply.obtainMessage(-1, new java.io.IOException("down")).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("刷新失败", ((TextView) pull.getChildAt(1)).getText().toString());
		assertEquals("加载失败", ((TextView) pull.getChildAt(2)).getText().toString());
	}

	@Test
	public void anEmptyListIsPulledToRefreshAndItsTextLeavesOnceCouponsCome() throws Exception {
		String uid = ApiTestSupport.register("13900000310", "pw310", "小赵");
		ApiTestSupport.login("13900000310", "pw310");
		ListMainActivity activity = openList();
		ListView list = activity.findViewById(R.id.listView);
		View empty = list.getEmptyView();
		// With no coupons the list shows the text of its empty view.
		assertEquals("暂无优惠券，扫码领取吧", ((TextView) empty).getText().toString());
		assertTrue(empty.isShown());

		claim(uid, "1");
		claim(uid, "2");
		// A pull down refreshes; with two coupons now, the list has two rows.
		drag(activity, 150);
		ApiTestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);
		// A further idle lets the change in visibility take effect before isShown is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isShown());
		assertFalse(empty.isShown());
	}

	@SuppressWarnings("unchecked")
	private static String cardId(ListView list, int position) {
		// Each adapter item is a map of strings, and the test reads its cardId.
		return ((Map<String, String>) list.getAdapter().getItem(position)).get("cardId");
	}

	/**
	 * Waits until the pull layout has slid back, scrolls the list to its top (dy > 0) or end, then
	 * drags the pull layout by dy pixels and lets go.
	 */
	private static void drag(ListMainActivity activity, int dy) {
		// 500 ms of looper time lets a previous pull slide back before the next drag starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		ListView list = activity.findViewById(R.id.listView);
		// canScrollVertically(-1) is true while the list is below its top; scrollListBy(-dy) moves
		// toward the needed end, so for dy 150 it scrolls up by 150 until the top is reached.
		while (list.canScrollVertically(dy > 0 ? -1 : 1)) {
			list.scrollListBy(-dy);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// through the window, as a finger's events come
		long t = SystemClock.uptimeMillis();
		float y = 200;
		// Every event shares the down time t, and event times step by 1 ms. The five moves split
		// dy evenly: for dy -150, y goes 200, 170, 140, 110, 80, 50.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		for (int k = 1; k <= 5; k++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + k, MotionEvent.ACTION_MOVE, 100, y + dy * k / 5, 0));
		}
		// The up at the full offset releases the pull, which starts the refresh or the load.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 6, MotionEvent.ACTION_UP, 100, y + dy, 0));
	}


	private static BitmapDrawable image(android.app.Activity activity, int id) {
		return (BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable();
	}
}
