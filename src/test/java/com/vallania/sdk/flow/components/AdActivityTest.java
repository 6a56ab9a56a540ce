/*
 * Robolectric tests of AdActivity, driven by the "broadcastIdentifier" extra. They check that it
 * sits in AdActivityRegistry only between create and destroy, and that it broadcasts each
 * lifecycle step to receivers for that identifier alone. An activity without the extra must send
 * nothing, and onKeyDown's back-key result must depend on currentComponent. launch builds
 * controllers and listen records what arrives.
 */
package com.vallania.sdk.flow.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;

import com.vallania.sdk.base.common.BaseBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

    /**
     * Stripped from each received action so tests compare short names such as "created"; if the
     * broadcast prefix differs, substring yields wrong names.
     */
    private static final String PREFIX = "com.maticoo.action.adactivity.";

    /**
     * Only builds the controller; callers pick how far the lifecycle runs. Passing null leaves the
     * extra out entirely.
     */
    private static ActivityController<AdActivity> launch(Long identifier) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class);
        if (identifier != null) intent.putExtra("broadcastIdentifier", identifier.longValue());
        return Robolectric.buildActivity(AdActivity.class, intent);
    }

    /**
     * Both lists fill in step, so data.get(i) is the map sent with the i-th action. Nothing
     * arrives until the main looper runs.
     */
    private static List<String> listen(long identifier, List<Map<String, Object>> data) {
        List<String> actions = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        new BaseBroadcastReceiver(identifier, (action, map) -> {
            actions.add(action.substring(PREFIX.length()));
            data.add(map);
        }).register(context);
        return actions;
    }

    @Test
    public void registryHoldsTheActivityWhileAlive() {
        ActivityController<AdActivity> controller = launch(7L).create();
        assertSame(controller.get(), AdActivityRegistry.activities.get(7L));
        // Destroying must remove the registry entry, or the map would keep a dead activity.
        controller.destroy();
        assertNull(AdActivityRegistry.activities.get(7L));
    }

    @Test
    public void lifecycleIsBroadcastToItsOwnIdentifierOnly() {
        List<Map<String, Object>> data = new ArrayList<>();
        List<String> mine = listen(42L, data);
        // A receiver on a neighbouring identifier proves filtering: it must stay empty.
        List<String> others = listen(43L, new ArrayList<>());

        // setup() runs create, start and resume, giving the first three broadcasts.
        ActivityController<AdActivity> controller = launch(42L).setup();
        // Copies the current configuration so only the orientation changes.
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        controller.pause().stop().destroy();
        // Broadcasts are delivered through the main looper, so it is drained before asserting.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("created", "started", "resumed", "configurationChanged", "paused", "stopped", "destroyed"), mine);
        // configurationChanged is the fourth action, so its map is at index 3.
        Configuration sent = (Configuration) data.get(3).get("ad_activity_configuration");
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, sent.orientation);
        assertTrue(others.isEmpty());
    }

    @Test
    public void activityWithoutIdentifierSendsNothing() {
        // Listens on -1 to check a missing extra does not broadcast under that identifier.
        List<String> received = listen(-1L, new ArrayList<>());
        launch(null).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
    }

    @Test
    public void backKeyGoesToTheCurrentComponent() {
        AdActivity activity = launch(9L).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With no current component the back key is reported as handled (true).
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));

        // Set directly; with a plain BaseViewComponent the expected result becomes false.
        activity.currentComponent = new BaseViewComponent();
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    }
}
