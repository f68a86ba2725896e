/*
 * Robolectric tests that drive SplashActivity on the virtual clock. Its timeline runs audio at 100
 * ms, the GIF at 500 ms, then at 2000 ms a fade to a still image plus the privacy dialog, and
 * after agreement the game activity. The tests also cover the saved agreement flag, a splash
 * played by the SDK, second launches and new intents handed to SDKProxy, killMe, and destroying
 * the activity during or before the audio. setUp hooks ShadowMediaPlayer so that each test can
 * reach the player the activity creates. tearDown resets the static state that the activity and
 * the SDKProxy singleton keep from one test to the next.
 */
package com.telrano.game.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.telrano.game.sdk.SDKProxy;
import com.telrano.game.yxasg.R;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MediaPlayer player;

    @Before
    public void setUp() {
        // The host's part: Robolectric plays only media it is told of.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(500, 0));
        // Keeps the last MediaPlayer created; it stays null when the activity creates none, which
        // sdkSplashStartsGameWhenDone checks. The MediaInfo above gives every source a 500 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    @After
    public void tearDown() {
        // killMe clears the splash the activity recorded; without it, the next test's launch would
        // take the second-launch branch and finish at once.
        SplashActivity.killMe();
        // SDKProxy is a process-wide singleton, so its splash flag and collected intents would
        // leak into later tests.
        SDKProxy.getInstance().setPlaysSplash(false);
        SDKProxy.getInstance().getIntents().clear();
        // Releases Glide's singleton so the next test starts with a fresh instance and no pending
        // loads.
        Glide.tearDown();
    }

    private ActivityController<SplashActivity> launch() {
        // Uses the manifest's launcher intent, so the test also proves SplashActivity is the
        // launcher entry; setup() then runs create, start and resume.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    private static void idleUntil(long uptimeMillis) {
        // idleFor takes a relative duration, so converting from an absolute target lets a test
        // state every time from one start mark: with start at 1000 and now at 1000,
        // idleUntil(start + 99) advances 99 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptimeMillis - SystemClock.uptimeMillis()));
    }

    private static void runSplash() {
        // 2000 ms is the point at which the first test sees the dialog appear, so after this the
        // splash has reached its end state.
        idleUntil(SystemClock.uptimeMillis() + 2000);
    }

    /** The preferences in which SplashActivity stores the agreement. */
    private SharedPreferences prefs() {
        // Name and mode must match what the activity opens, or the agreement flag checked below
        // would be read from a different file.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    private static void assertGameStartedAndSplashFinishing(SplashActivity activity) {
        // getNextStartedActivity removes the intent it returns from the shadow's queue and gives
        // null when nothing was started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static void assertNoUnderlineLink(Dialog dialog, int id) {
        Spanned text = (Spanned) ((TextView) dialog.findViewById(id)).getText();
        // Exactly one URLSpan and one NoUnderlineLinkSpan, the latter covering the whole text, so
        // the link opens on a click but draws without an underline.
        assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
        NoUnderlineLinkSpan[] spans = text.getSpans(0, text.length(), NoUnderlineLinkSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, text.getSpanStart(spans[0]));
        assertEquals(text.length(), text.getSpanEnd(spans[0]));
    }

    /** Waits until Glide, which decodes on its own threads, has put such a drawable into the view. */
    private static void awaitDrawable(ImageView view, Class<?> type) throws InterruptedException {
        // Up to 500 tries of 10 ms, about 5 s of real time; each pass idles the main looper so
        // that Glide's posted result reaches the view.
        for (int i = 0; i < 500 && !type.isInstance(view.getDrawable()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The message shows the drawable actually present if the wait timed out.
        assertTrue(String.valueOf(view.getDrawable()), type.isInstance(view.getDrawable()));
    }

    @Test
    public void firstLaunchPlaysSplashThenAgreeStartsGame() throws InterruptedException {
        // Taken before launch, so every time below counts from the same origin as the activity's
        // own delays.
        long start = SystemClock.uptimeMillis();
        SplashActivity activity = launch().get();
        ImageView imageView = activity.findViewById(R.id.imageview);
        // Audio must start exactly at 100 ms: not yet at 99, playing at 100.
        idleUntil(start + 99);
        assertFalse(player.isPlaying());
        idleUntil(start + 100);
        assertTrue(player.isPlaying());

        // The GIF load begins at 500 ms; the view is still empty one millisecond earlier.
        idleUntil(start + 499);
        assertNull(imageView.getDrawable());
        idleUntil(start + 500);
        awaitDrawable(imageView, GifDrawable.class);

        // The GIF shows for 1500 ms; Robolectric then runs each fade to its end at once.
        idleUntil(start + 1999);
        assertTrue(imageView.getDrawable() instanceof GifDrawable);
        assertNull(ShadowDialog.getLatestDialog());
        // At 2000 ms the GIF gives way to a still bitmap while the view stays visible, and the
        // dialog appears.
        idleUntil(start + 2000);
        assertEquals(View.VISIBLE, imageView.getVisibility());
        awaitDrawable(imageView, BitmapDrawable.class);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Not cancelable, so back or a touch outside cannot dismiss it without a choice.
        assertFalse(shadowOf(dialog).isCancelable());
        assertNoUnderlineLink(dialog, R.id.terms_link);
        assertNoUnderlineLink(dialog, R.id.privacy_link);

        dialog.findViewById(R.id.agree_btn).performClick();
        assertFalse(dialog.isShowing());
        // The flag is checked right after the click, before any idling, so it is stored before any
        // posted work runs.
        assertTrue(prefs().getBoolean("privacy_terms_agree", false));
        // Runs the tasks that are already due without moving the clock on, which is enough to hide
        // the image and start the game.
        idleUntil(SystemClock.uptimeMillis());
        assertEquals(View.INVISIBLE, imageView.getVisibility());
        assertGameStartedAndSplashFinishing(activity);
    }

    @Test
    public void disagreeFinishesWithoutGameAndAsksAgainNextLaunch() {
        ActivityController<SplashActivity> controller = launch();
        SplashActivity activity = controller.get();
        runSplash();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.disagree_btn).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        // Disagreeing starts no game at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The key must be absent, not merely false, so nothing is saved on refusal.
        assertFalse(prefs().contains("privacy_terms_agree"));
        // Destroys the first instance before relaunching, so the second launch is not taken as a
        // duplicate.
        controller.destroy();

        // Otherwise getLatestDialog could return the first launch's dialog instead of the new one.
        ShadowDialog.reset();
        SplashActivity next = launch().get();
        runSplash();
        assertFalse(next.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void launchAfterAgreeSkipsDialog() {
        // apply() updates the in-memory preferences at once, so the activity sees the flag when it
        // starts.
        prefs().edit().putBoolean("privacy_terms_agree", true).apply();
        SplashActivity activity = launch().get();
        runSplash();
        assertNull(ShadowDialog.getLatestDialog());
        // With the flag set, the image is hidden and the game starts as soon as the splash ends,
        // with no dialog.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageview).getVisibility());
        assertGameStartedAndSplashFinishing(activity);
    }

    @Test
    public void sdkSplashStartsGameWhenDone() {
        // On this path the activity inflates no image view and creates no player; the game waits
        // for the stub's onAnimDone, posted SPLASH_ANIM_MS later.
        SDKProxy.getInstance().setPlaysSplash(true);
        SplashActivity activity = launch().get();
        assertNull(activity.findViewById(R.id.imageview));
        assertNull(player);
        assertNull(shadowOf(activity).getNextStartedActivity());
        idleUntil(SystemClock.uptimeMillis() + SDKProxy.SPLASH_ANIM_MS);
        assertGameStartedAndSplashFinishing(activity);
    }

    @Test
    public void secondLaunchAndNewIntentGoToSdk() {
        ActivityController<SplashActivity> controller = launch();
        SplashActivity first = controller.get();
        // The first launch registers itself with the SDK.
        assertEquals(first, SDKProxy.getInstance().getLaunchActivity());
        // Cleared so that index 0 below is the second launch's intent.
        SDKProxy.getInstance().getIntents().clear();

        Intent again = new Intent(context, SplashActivity.class);
        // create() alone is enough: the duplicate finishes itself in onCreate and hands its intent
        // to the SDK, leaving the first instance running.
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class, again).create().get();
        assertTrue(second.isFinishing());
        assertFalse(first.isFinishing());
        assertEquals(again, SDKProxy.getInstance().getIntents().get(0));

        Intent newIntent = new Intent("newIntent");
        // A new intent delivered to the running instance also goes to the SDK.
        controller.newIntent(newIntent);
        assertTrue(SDKProxy.getInstance().getIntents().contains(newIntent));
    }

    @Test
    public void killMeFinishesRecordedSplashOnce() {
        SplashActivity activity = launch().get();
        SplashActivity.killMe();
        assertTrue(activity.isFinishing());
        // A second call after the record is cleared must be a harmless no-op.
        SplashActivity.killMe();

        // Cleared: a new launch is recorded again instead of taking the second-launch branch.
        SplashActivity next = launch().get();
        assertFalse(next.isFinishing());
    }

    @Test
    public void destroyWhilePlayingStopsAudio() {
        ActivityController<SplashActivity> controller = launch();
        // 200 ms is past the 100 ms audio start.
        idleUntil(SystemClock.uptimeMillis() + 200);
        assertTrue(player.isPlaying());
        controller.destroy();
        // END is the shadow's state after release(), so destroying the activity releases the
        // player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void destroyBeforeAudioCancelsPendingSteps() {
        // As when back is pressed at once: no audio, GIF or dialog may follow the destroy.
        ActivityController<SplashActivity> controller = launch();
        // 50 ms is before the 100 ms audio start; the player already exists (it is dereferenced
        // below), but has not started.
        idleUntil(SystemClock.uptimeMillis() + 50);
        // The full lifecycle down to destroy, as when back is pressed, followed by running well
        // past every delayed step.
        controller.pause().stop().destroy();
        runSplash();
        assertFalse(player.isPlaying());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
