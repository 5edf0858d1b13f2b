/*
 * Robolectric test that registers a fade with a listener recording start and end, hands it to t.a
 * once for an unattached root and twice for the attached root, then drives the pre-draw passes and
 * the looper by hand. It expects exactly one start and one end in total, and nothing left in
 * t.getRunningTransitions() for root.
 */
package android.support.transition;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TransitionTest {

    @Test
    public void delayedTransitionStartsOnceOnTheNextPreDraw() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // Runs pending main-thread work so the root is attached before the fade is handed over.
        ShadowLooper.idleMainLooper();
        final List<String> events = new ArrayList<>();
        Transition fade = new Fade().setDuration(100).addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionStart(Transition transition) {
                events.add("start");
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                events.add("end");
            }
        });
        // a root that is not laid out gets nothing
        t.a(new FrameLayout(activity), fade);
        t.a(root, fade);
        t.a(root, fade);
        root.addView(new View(activity));
        // Nothing may start before a pre-draw pass.
        assertTrue(events.isEmpty());
        root.getViewTreeObserver().dispatchOnPreDraw();
        ShadowLooper.idleMainLooper();
        // A second pre-draw pass checks that the fade is not started a second time.
        root.getViewTreeObserver().dispatchOnPreDraw();
        // Advancing the clock by one second lets the 100 ms fade reach its end.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("[start, end]", events.toString());
        assertTrue(t.getRunningTransitions().get(root).isEmpty());
    }
}
