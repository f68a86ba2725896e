/*
 * Runs the launch splash, then opens the game's AppActivity. onCreate turns away a duplicate
 * launch, passes the launch intent to the SDK proxy, and lets the SDK show its own splash if it
 * chooses to; in that case only the listener's onAnimDone moves things on. Otherwise a fixed chain
 * runs on the main thread: audio, a GIF played once, a fade-out, a fade-in of a second image, then
 * the privacy and terms dialog unless agreement was saved before. Each step is started by a timer
 * or by the previous animation's end callback.
 */
package com.telrano.game.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.telrano.game.sdk.SDKProxy;
import com.telrano.game.sdkcommon.SDKSplashAnimListener;
import com.telrano.game.utils.Logger;
import com.telrano.game.yxasg.R;

import org.cocos2dx.javascript.AppActivity;

public class SplashActivity extends AppCompatActivity {
    /**
     * Set only once the SDK splash check has passed, so it stays null on the SDK path. onCreate
     * reads it to spot a second launch, and killMe and onDestroy clear it.
     */
    private static SplashActivity _instance = null;
    private ImageView _imageView = null;
    private MediaPlayer _mediaPlayer;
    // Every delayed step is posted here, so that onDestroy can cancel those still pending.
    private final Handler _handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launch that is not the task root, or that arrives while another splash is recorded, is
        // treated as a repeat. Its intent still goes to the SDK before finishing, so the SDK sees
        // it.
        if (!isTaskRoot() || (_instance != null && !_instance.equals(this))) {
            Logger.error("SplashActivity", "restart me?");
            SDKProxy.getInstance().onLaunchActNewIntent(this, this.getIntent());
            finish();
            return;
        }
        Logger.debug("SplashActivity", "onCreate");
        // Window features must be requested before any content view is set, which happens further
        // down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The SDK is initialised before the launch intent is handed to it.
        SDKProxy.getInstance().launchActInit(this);
        SDKProxy.getInstance().onLaunchActNewIntent(this, this.getIntent());

        // True means the SDK shows its own splash and calls _splashLsn.onAnimDone when it is done.
        // The layout, _imageView and _mediaPlayer are then never set, so startMainActivity takes
        // its direct branch.
        if(SDKProxy.getInstance().splashAnim(this, _splashLsn)) {
            return;
        }
        setContentView(R.layout.splash);
        _instance = this;
        _imageView = findViewById(R.id.imageview);
        _mediaPlayer = MediaPlayer.create(this, R.raw.splash_audio);

        // Timeline from onCreate: audio at 100 ms, GIF at 500 ms, and the GIF's fade-out posted
        // 1500 ms after that, at about 2000 ms.
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _startSplashGif();
            }
        }, 500);

        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _mediaPlayer.start();
            }
        }, 100);

    }

    private void _startSplashGif() {
        // Loading is asynchronous. A loop count of 1 plays the GIF once instead of repeating it,
        // and returning false lets the library still put the drawable into the view.
        Glide.with(this).asGif().load(R.drawable.splash_bg).addListener(new RequestListener<GifDrawable>() {
            @Override
            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                resource.setLoopCount(1);
                return false;
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                // A failed load does not stop the chain, because the fade-out below is timed on
                // its own.
                return false;
            }
        }).into(_imageView);

        // The fade is timed by the clock, not by the end of the GIF, so a GIF longer than 1500 ms
        // is cut off.
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation animation = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.fadeout);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The view stays hidden until the next fade-in shows it again in
                        // onAnimationStart.
                        _imageView.setVisibility(View.INVISIBLE);
                        _startGoodWordsSplash();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                _imageView.startAnimation(animation);
            }
        }, 1500);
    }

    private void _startGoodWordsSplash() {
        // The same ImageView is reused. The text image loads asynchronously while the fade-in
        // starts.
        Glide.with(this).load(R.drawable.splash_good_text).into(_imageView);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fadein);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                _imageView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
               // The dialog appears only after the fade-in has finished.
               _privacyAndTermsDialog();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        _imageView.startAnimation(animation);
    }

    private void _privacyAndTermsDialog() {
        // Stored in a preferences file named after the package. The key defaults to false, so the
        // dialog shows on first run and is skipped once agreement is saved.
        SharedPreferences sharedPreferences = this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
        if(sharedPreferences.getBoolean("privacy_terms_agree", false)) {
            this.startMainActivity();
            return;
        }
        Dialog dialog = new Dialog(this, R.style.PrivacyAndTermsDialog);
        dialog.setContentView(R.layout.privacy_terms_view);
        // Back and outside touches cannot close the dialog, so one of the two buttons must be
        // chosen.
        dialog.setCancelable(false);
        TextView tv = dialog.getWindow().findViewById(R.id.terms_link);
        tv.setText(Html.fromHtml(getString(R.string.terms_link)));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // getText is typed as CharSequence, hence the check before the cast. The span covers the
        // whole text, from 0 to its length.
        if(tv.getText() instanceof Spannable) {
            Spannable s = (Spannable) tv.getText();
            s.setSpan(new NoUnderlineLinkSpan(), 0, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        tv = dialog.getWindow().findViewById(R.id.privacy_link);
        tv.setText(Html.fromHtml(getString(R.string.privacy_link)));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        if(tv.getText() instanceof Spannable) {
            Spannable s = (Spannable) tv.getText();
            s.setSpan(new NoUnderlineLinkSpan(), 0, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        Button agreeBtn = dialog.getWindow().findViewById(R.id.agree_btn);
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply updates the in-memory value at once and writes to disk in the background.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("privacy_terms_agree", true);
                editor.apply();
                dialog.dismiss();
                SplashActivity.this.startMainActivity();
            }
        });

        Button disagreeBtn = dialog.getWindow().findViewById(R.id.disagree_btn);
        disagreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disagreeing closes the splash without starting the game. The flag stays false,
                // so the dialog returns on the next launch.
                dialog.dismiss();
                SplashActivity.this.finish();
            }
        });
        dialog.show();
    }

    private void startMainActivity() {
        // _imageView is null only on the SDK splash path. Posting through _handler lets onDestroy
        // cancel the fade if it is still pending.
        if(_imageView != null) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    Animation animation = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.fadeout);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            _imageView.setVisibility(View.INVISIBLE);
                            // The game is started before the splash finishes, so the task always
                            // has an activity.
                            SplashActivity.this.startActivity(new Intent(SplashActivity.this, AppActivity.class));
                            SplashActivity.this.finish();
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    _imageView.startAnimation(animation);
                }
            });
        } else {
            this.startActivity(new Intent(this, AppActivity.class));
            finish();
        }
    }

    /**
     * Finishes whichever splash is recorded and clears the record. A second call, or one after
     * onDestroy, only logs.
     */
    public static void killMe() {
        if(_instance != null) {
            Logger.debug("SplashActivity:", " be killed");
            _instance.finish();
            _instance = null;
        } else {
            Logger.debug("SplashActivity:", " has killed once!");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later intents reach the SDK the same way the first one did in onCreate.
        SDKProxy.getInstance().onLaunchActNewIntent(this, intent);
    }

    /**
     * Field initialisers run before onCreate, so this listener already exists when it is passed to
     * splashAnim.
     */
    private SDKSplashAnimListener _splashLsn = new SDKSplashAnimListener() {
        @Override
        public void onAnimDone() {
            startMainActivity();
        }
    };

    @Override
    protected void onDestroy() {
        // Drops the image library's memory cache of the splash images.
        Glide.get(this).clearMemory();
        _handler.removeCallbacksAndMessages(null);
        // The player is null on the SDK splash path. It is stopped while playing, then released.
        if (_mediaPlayer != null && _mediaPlayer.isPlaying())
            _mediaPlayer.stop();
        if (_mediaPlayer != null)
            _mediaPlayer.release();
        // A finished splash is no longer recorded, so the next launch is not taken for a second one.
        if (_instance == this)
            _instance = null;
        super.onDestroy();
    }
}
