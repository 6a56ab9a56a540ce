/*
 * Hosts an ad in a full-screen activity whose content view is a single FrameLayout, and reports
 * each lifecycle step and configuration change as a broadcast tagged with an identifier read from
 * the launching Intent. onCreate registers the instance in AdActivityRegistry under that
 * identifier and onDestroy removes it. Every broadcast carries the shared broadcastData map. The
 * back key goes to whichever component is set in currentComponent.
 */
package com.vallania.sdk.flow.components;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.vallania.sdk.ads.banner.ThrowableMessageFormatter;
import com.vallania.sdk.base.common.BaseBroadcastReceiver;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 通用广告 Activity。
 * <p>负责：</p>
 * <ul>
 *   <li>注册表生命周期管理（onCreate/onDestroy）</li>
 *   <li>系统事件广播（onResume/onPause/onConfigurationChanged 等）</li>
 *   <li>Back 按键委托给 {@link #currentComponent}</li>
 *   <li>承载广告 View 的容器 {@link #contentLayout}</li>
 * </ul>
 */
public class AdActivity extends Activity {

    // ── 广播体系 ──────────────────────────────────────────────────────────────

    public long broadcastIdentifier = -1L;
    /**
     * Passed as extras with every broadcast. Entries are never cleared here, so the configuration
     * stored by onConfigurationChanged also travels with all later broadcasts.
     */
    public final ConcurrentHashMap<String, Object> broadcastData = new ConcurrentHashMap<>();

    /**
     * Broadcasts go out only for a positive identifier, so an activity started without the
     * broadcastIdentifier extra (left at -1) sends nothing. An exception from the broadcast helper
     * is logged rather than thrown into the lifecycle callback.
     */
    public final void sendBroadcastAction(String action) {
        try {
            if (broadcastIdentifier <= 0) return;
            BaseBroadcastReceiver.broadcastAction(this, broadcastIdentifier, action, broadcastData);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdActivity",
                    ThrowableMessageFormatter.format("[AdActivity] broadcast to execute  failed :", e));
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        sendBroadcastAction("com.maticoo.action.adactivity.started");
    }

    @Override
    public final void onStop() {
        super.onStop();
        sendBroadcastAction("com.maticoo.action.adactivity.stopped");
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The insets calls have their own try, so a failure there is ignored and the resumed
        // broadcast below still goes out. Bars hidden this way reappear briefly when the user
        // swipes.
        try {
            // 隐藏状态栏和导航栏（沉浸式体验）
            if (getWindow() != null) {
                getWindow().setDecorFitsSystemWindows(false);
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }
        } catch (Exception ignore) {}

        sendBroadcastAction("com.maticoo.action.adactivity.resumed");
    }

    @Override
    public final void onPause() {
        super.onPause();
        sendBroadcastAction("com.maticoo.action.adactivity.paused");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The registry entry is removed only after the destroyed broadcast has been sent.
        try {
            sendBroadcastAction("com.maticoo.action.adactivity.destroyed");
            AdActivityRegistry.activities.remove(broadcastIdentifier);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdActivity",
                    ThrowableMessageFormatter.format("[AdActivity] onDestroy to execute  failed :", e));
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // The new configuration is stored before broadcasting so that it is part of the extras
            // sent with this event.
            broadcastData.put("ad_activity_configuration", newConfig);
            sendBroadcastAction("com.maticoo.action.adactivity.configurationChanged");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdActivity",
                    ThrowableMessageFormatter.format("[AdActivity] onConfigurationChanged to execute  failed :", e));
        }
    }

    // ── 承载容器 ──────────────────────────────────────────────────────────────

    /** 广告内容容器。 */
    public FrameLayout contentLayout;

    // ── 当前生命周期组件（Back 键委托） ──────────────────────────────────────

    /**
     * 接收 Back 键委托的组件。
     */
    public BaseViewComponent currentComponent;

    // ── Back 键委托 ───────────────────────────────────────────────────────────

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is delegated, and the component's boolean is returned as the handled
        // flag. If the component throws, the exception is logged and the key falls through to
        // default Activity handling. Other keys, and a back press with no component set, go to the
        // default handling as well.
        if (keyCode == KeyEvent.KEYCODE_BACK && currentComponent != null) {
            try {
                return currentComponent.handleBackPressed();
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdActivity",
                        ThrowableMessageFormatter.format("[AdActivity] onKeyDown to execute  failed :", e));
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // ── 生命周期入口 ──────────────────────────────────────────────────────────

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdActivity] onCreate");
            // A restored instance is asked to finish, yet the setup below still runs in this call.
            if (savedInstanceState != null) {
                this.finish();
            }

            // Android requires window features to be requested before setContentView, so the
            // no-title and fullscreen settings come before the container is installed.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            contentLayout = new FrameLayout(this);
            setContentView(contentLayout);

            // 从 Intent extra 读取 broadcastIdentifier
            try {
                // A missing extra leaves -1, which turns sendBroadcastAction into a no-op for this
                // instance.
                broadcastIdentifier = getIntent().getLongExtra("broadcastIdentifier", -1L);
            } catch (Throwable t) {
                broadcastIdentifier = -1L;
            }

            // Registered under the identifier read above; onDestroy removes the same key.
            AdActivityRegistry.activities.put(broadcastIdentifier, this);

            sendBroadcastAction("com.maticoo.action.adactivity.created");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdActivity",
                    ThrowableMessageFormatter.format("[AdActivity] onCreate to execute  failed :", e));
        }
    }

}
