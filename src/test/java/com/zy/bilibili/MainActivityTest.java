/*
 * Robolectric tests that start MainActivity from its launch intent and check the agreement dialog:
 * which page and buttons show, what Agree, Decline, Back and the links do, and which flags end up
 * in SharedPreferences and SPUtils. Each test first resets the static SPUtils fields, since
 * statics outlive a single test while Robolectric gives each test empty preferences. start drives
 * the lifecycle only as far as the activity lets it, and awaitText pumps the main looper while the
 * pages arrive off the main thread. tap fires a link's ClickableSpan directly instead of faking a
 * touch.
 */
package com.zy.bilibili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qk.game.SplashActivity;
import com.qk.test.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** What the agreement dialog does, through MainActivity started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MainActivityTest {
	// Words of each page that the page server (stubs/pages) sends.
	private static final String MAIN_PAGE = "欢迎来到游戏";
	private static final String USER_PAGE = "用户协议：";
	private static final String PRIVACY_PAGE = "隐私政策：";
	private static final String CHILDREN_PAGE = "儿童隐私保护指引：";

	/**
	 * The application context, so SPUtils here reads and writes the same package-named preferences
	 * as the activity does.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void newGame() {
		SPUtils.CurrOpenDialogType = 1;
		SPUtils.SdkIsEnterGame = false;
	}

	// As the platform does, an activity that finishes in onCreate is neither started nor resumed.
	private void start() {
		// Asked of the package manager, so the activity gets the same action and categories as a
		// launcher tap would give it.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.qk.test");
		controller = Robolectric.buildActivity(MainActivity.class, intent).create();
		activity = controller.get();
		// MainActivity finishes in onCreate for a returning user; then only create has run, and
		// the tests read the started intent from there.
		if (!activity.isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
	}

	private TextView view(int id) {
		return activity.findViewById(id);
	}

	private String text() {
		return view(R.id.DescTextView).getText().toString();
	}

	// Runs the main looper until the page holding these words has arrived.
	private void awaitText(String words) throws InterruptedException {
		// At most 400 rounds of 25 ms, about ten seconds: the real sleep lets the background fetch
		// finish, and idleFor runs what it posted to the main looper.
		for (int i = 0; i < 400 && !text().contains(words); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
		// The message is the current text, so a failure shows which page was there instead.
		assertTrue(text(), text().contains(words));
	}

	// Taps the link with these words: as LinkMovementMethod does, the first clickable span there runs.
	private void tap(String words) {
		Spanned text = (Spanned) view(R.id.DescTextView).getText();
		// One character past the start puts the offset strictly inside the link's span rather than
		// on its edge.
		int offset = text.toString().indexOf(words) + 1;
		text.getSpans(offset, offset, ClickableSpan.class)[0].onClick(view(R.id.DescTextView));
	}

	private void click(int id) {
		view(id).performClick();
	}

	/**
	 * main is true for the main dialog, which shows Agree and Decline and hides Back; an agreement
	 * page shows only Back.
	 */
	private void assertDialog(String title, boolean main) {
		assertEquals(title, view(R.id.TitleTextView).getText().toString());
		assertEquals(main ? View.VISIBLE : View.GONE, view(R.id.OkButton).getVisibility());
		assertEquals(main ? View.VISIBLE : View.GONE, view(R.id.CancelButton).getVisibility());
		assertEquals(main ? View.GONE : View.VISIBLE, view(R.id.BackButton).getVisibility());
	}

	private void storeFlag(String key, String value) {
		SPUtils.putString(context, key, value);
	}

	private void assertFlagsStoredAndGameStarted() {
		// The activity marks each flag as set by storing its own key as the value.
		assertEquals("isNewUser_permissions", SPUtils.getString(context, "isNewUser_permissions"));
		assertEquals("isNeedShowPermission", SPUtils.getString(context, "isNeedShowPermission"));
		assertTrue(SPUtils.SdkIsEnterGame);
		// getNextStartedActivity takes the intent off Robolectric's queue, so each started intent
		// can be read only once.
		assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firstStartShowsTheMainDialog() throws Exception {
		start();
		awaitText(MAIN_PAGE);
		assertDialog(ConstValue.main_Title, true);
		assertTrue(view(R.id.DescTextView).getMovementMethod() instanceof LinkMovementMethod);
		Spanned text = (Spanned) view(R.id.DescTextView).getText();
		// Four links: the three agreements and the help centre.
		assertEquals(4, text.getSpans(0, text.length(), ClickableSpan.class).length);
		View box = activity.findViewById(R.id.container_view);
		// At xxhdpi, 3 px per dp, the 360x640 dp screen is 1080x1920 px; 864x1152 is 80% of the
		// width and 60% of the height.
		assertEquals(864, box.getWidth());
		assertEquals(1152, box.getHeight());
	}

	@Test
	public void agreeStoresTheFlagsAndStartsTheGame() {
		start();
		// Agree is clicked without waiting for the page, so the buttons work before the text has
		// arrived.
		click(R.id.OkButton);
		assertFlagsStoredAndGameStarted();
	}

	@Test
	public void declineEndsTheProcess() {
		start();
		click(R.id.CancelButton);
		// ShadowProcess records killProcess instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void linksOpenTheirAgreementsOrLeaveTheApp() throws Exception {
		String[][] agreements = {
			{"《用户协议》", ConstValue.yonghuxieyi_Title, USER_PAGE},
			{"《隐私政策》", ConstValue.yinsixieyi_Title, PRIVACY_PAGE},
			{"《儿童隐私保护指引》", ConstValue.ertongxieyi_Title, CHILDREN_PAGE}};
		// start runs again for each link, so every tap begins from a freshly created main dialog.
		for (String[] agreement : agreements) {
			start();
			awaitText(MAIN_PAGE);
			tap(agreement[0]);
			awaitText(agreement[2]);
			assertDialog(agreement[1], false);
			// An agreement opens inside the same activity; no intent is sent.
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
		start();
		awaitText(MAIN_PAGE);
		tap("客服中心");
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		// The help link leaves the app as an ACTION_VIEW intent for a web page.
		assertEquals("https://www.game-studio.example/help.html", outside.getDataString());
		// With no app installed that opens it, the link does nothing and the dialog stays.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities on, startActivity throws when nothing resolves the intent, so this
		// tap checks that the activity survives that failure.
		tap("客服中心");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backGoesFromChildrenToPrivacyToTheMainDialog() throws Exception {
		start();
		awaitText(MAIN_PAGE);
		tap("《儿童隐私保护指引》");
		awaitText(CHILDREN_PAGE);
		// Back from the children's page steps to the privacy page, not straight to the main
		// dialog.
		click(R.id.BackButton);
		awaitText(PRIVACY_PAGE);
		assertDialog(ConstValue.yinsixieyi_Title, false);
		click(R.id.BackButton);
		awaitText(MAIN_PAGE);
		assertDialog(ConstValue.main_Title, true);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backFinishesForAUserWithAStoredFlag() throws Exception {
		storeFlag("isNewUser_permissions", "isNewUser_permissions");
		// With SdkIsEnterGame set, the dialog shows despite the stored flag, and Back from an
		// agreement then finishes the activity instead of returning to the main dialog.
		SPUtils.SdkIsEnterGame = true;
		start();
		awaitText(MAIN_PAGE);
		tap("《用户协议》");
		awaitText(USER_PAGE);
		click(R.id.BackButton);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void returningUserSkipsTheDialog() {
		// Stored after Agree, or with only the first flag: both go straight on to the game.
		storeFlag("isNewUser_permissions", "isNewUser_permissions");
		start();
		assertFlagsStoredAndGameStarted();
		// The first start set SdkIsEnterGame; clearing it lets the second start skip again, now
		// with the second flag emptied.
		SPUtils.SdkIsEnterGame = false;
		storeFlag("isNeedShowPermission", "");
		start();
		assertFlagsStoredAndGameStarted();
	}

	@Test
	public void fromTheGameOpensTheGivenDialogAndBackFinishes() throws Exception {
		storeFlag("isNewUser_permissions", "isNewUser_permissions");
		SPUtils.SdkIsEnterGame = true;
		// With type 3 the activity opens straight on the privacy page, with no start of the game.
		SPUtils.CurrOpenDialogType = 3;
		start();
		awaitText(PRIVACY_PAGE);
		assertDialog(ConstValue.yinsixieyi_Title, false);
		assertNull(shadowOf(activity).getNextStartedActivity());
		click(R.id.BackButton);
		assertTrue(activity.isFinishing());
	}

	// A small screen, so that the pages scroll.
	@Test
	@Config(qualifiers = "w320dp-h240dp-mdpi")
	public void scrollingToTheBottomShowsBackBesideTheMainDialog() throws Exception {
		start();
		awaitText(MAIN_PAGE);
		ScrollView scroll = activity.findViewById(R.id.ScrollView);
		scroll.scrollTo(0, 10000);
		assertTrue(scroll.getScrollY() > 0);
		// On the main dialog Back stays hidden even when scrolled to the bottom.
		assertEquals(View.GONE, view(R.id.BackButton).getVisibility());
		tap("《用户协议》");
		awaitText(USER_PAGE);
		// A newly loaded page starts scrolled to the top.
		assertEquals(0, scroll.getScrollY());
		// Hidden by hand so that only the scroll listener can show it again.
		view(R.id.BackButton).setVisibility(View.GONE);
		// bottom is the largest scrollY: content height minus the visible height.
		int bottom = scroll.getChildAt(0).getHeight() - scroll.getHeight();
		// Back shows within 10 px of the bottom: bottom - 11 leaves it hidden, bottom - 10 shows
		// it.
		scroll.scrollTo(0, bottom - 11);
		assertEquals(View.GONE, view(R.id.BackButton).getVisibility());
		scroll.scrollTo(0, bottom - 10);
		assertEquals(View.VISIBLE, view(R.id.BackButton).getVisibility());
	}

	@Test
	public void loadingShowsOnlyAfterTheFirstFocusUntilTheTextArrives() throws Exception {
		start();
		awaitText(MAIN_PAGE);
		// No loading dialog before the window first gains focus, although the main page has
		// already been fetched.
		assertNull(ShadowDialog.getLatestDialog());
		controller.windowFocusChanged(true);
		tap("《隐私政策》");
		// The last dialog shown, here the LoadingDialog instance.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof LoadingDialog);
		assertTrue(loading.isShowing());
		awaitText(PRIVACY_PAGE);
		// The same instance is dismissed when the text arrives, which relies on getInstance
		// returning it again for this activity.
		assertFalse(loading.isShowing());
	}

	@Test
	public void permissionResultStoresTheFlagsAndStartsTheGame() {
		// 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED; either result goes on to the game.
		for (int result : new int[] {0, -1}) {
			// Both flags are emptied each round, since the round before stored them.
			storeFlag("isNewUser_permissions", "");
			storeFlag("isNeedShowPermission", "");
			start();
			activity.onRequestPermissionsResult(1, new String[] {"android.permission.READ_PHONE_STATE"}, new int[] {result});
			assertFlagsStoredAndGameStarted();
		}
	}

	@Test
	public void resumeClearsTheGameFlagAndTheBackKeyDoesNothing() {
		start();
		SPUtils.SdkIsEnterGame = true;
		// pause then resume runs onResume again, which clears SdkIsEnterGame.
		controller.pause().resume();
		assertFalse(SPUtils.SdkIsEnterGame);
		// Both the down and the up event of Back are sent; neither finishes the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
	}
}
