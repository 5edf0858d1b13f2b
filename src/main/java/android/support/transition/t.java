/*
 * Starts a delayed transition on a scene root. a() captures start values, pauses any transitions
 * already running on that root, and leaves the end-value capture and playback to the next pre-draw
 * through a one-shot StartListener. pendingRoots holds a root from a() until that pre-draw or a
 * detach, so a second call for the same root in the meantime is ignored. Running transitions are
 * kept per root in a per-thread map: the listener adds the new transition there and removes it
 * when it ends. If the root detaches first, the paused transitions resume and the captured start
 * values are cleared.
 */
package android.support.transition;

import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class t {
    /**
     * Used when a() gets a null transition; a() plays a clone of it, never the shared instance.
     */
    private static Transition defaultTransition = new AutoTransition();
    /**
     * Held weakly so the map can be collected; getRunningTransitions() then rebuilds it empty, and
     * any lists it held are gone.
     */
    private static ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>> threadRunningTransitions =
            new ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>>();
    /**
     * Static and shared by every thread, unlike the running-transition map; a() adds a root, and
     * onPreDraw or onViewDetachedFromWindow removes it.
     */
    static ArrayList<ViewGroup> pendingRoots = new ArrayList<>();

    /**
     * Does nothing if the root is already pending or has not been laid out yet, so no start values
     * are captured from a root with no layout.
     */
    public static void a(final ViewGroup sceneRoot, Transition t) {
        if (!pendingRoots.contains(sceneRoot) && ViewCompat.isLaidOut(sceneRoot)) {
            pendingRoots.add(sceneRoot);
            if (t == null) {
                t = defaultTransition;
            }
            // Each call works on its own copy, so the captured values and the end listener added
            // later stay with this call only.
            final Transition transition = t.clone();
            prepareScene(sceneRoot, transition);
            // prepareScene has already called exit() on the old scene, so the root is left with no
            // current scene.
            Scene.setCurrentScene(sceneRoot, null);
            // Both listeners are registered; whichever callback runs first removes both.
            startOnNextPreDraw(sceneRoot, transition);
        }
    }

    private static void startOnNextPreDraw(ViewGroup sceneRoot, Transition transition) {
        if (transition != null && sceneRoot != null) {
            StartListener transitionAttachListener =
                    new StartListener(transition, sceneRoot);
            sceneRoot.addOnAttachStateChangeListener(transitionAttachListener);
            sceneRoot.getViewTreeObserver().addOnPreDrawListener(transitionAttachListener);
        }
    }

    /**
     * Pausing first means the start values are captured while the root's running transitions are
     * held.
     */
    private static void prepareScene(ViewGroup sceneRoot, Transition transition) {
        ArrayList<Transition> transitionsPerGroup = getRunningTransitions().get(sceneRoot);
        if (transitionsPerGroup != null && transitionsPerGroup.size() > 0) {
            for (Transition running : transitionsPerGroup) {
                running.pause(sceneRoot);
            }
        }
        if (transition != null) {
            transition.captureValues(sceneRoot, true);
        }
        Scene currentScene = Scene.getCurrentScene(sceneRoot);
        if (currentScene != null) {
            currentScene.exit();
        }
    }

    /**
     * Returns this thread's map, making a new empty one when none was set or the old one was
     * collected.
     */
    static ArrayMap<ViewGroup, ArrayList<Transition>> getRunningTransitions() {
        WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>> runningTransitions =
                threadRunningTransitions.get();
        ArrayMap<ViewGroup, ArrayList<Transition>> runningTransitionsMap = null;
        if (runningTransitions != null) {
            runningTransitionsMap = runningTransitions.get();
        }
        if (runningTransitionsMap == null) {
            runningTransitionsMap = new ArrayMap<>();
            runningTransitions =
                    new WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>(runningTransitionsMap);
            threadRunningTransitions.set(runningTransitions);
        }
        return runningTransitionsMap;
    }

    /**
     * One-shot listener: both callbacks unregister it first, so each call to startOnNextPreDraw()
     * fires at most once.
     */
    private static class StartListener implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {
        Transition transition;
        ViewGroup sceneRoot;

        StartListener(Transition transition, ViewGroup sceneRoot) {
            this.transition = transition;
            this.sceneRoot = sceneRoot;
        }

        private void removeListeners() {
            this.sceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);
            this.sceneRoot.removeOnAttachStateChangeListener(this);
        }

        public void onViewAttachedToWindow(View v) {
        }

        /**
         * The transition never plays here: the paused transitions resume and the start values
         * captured in prepareScene are dropped.
         */
        public void onViewDetachedFromWindow(View v) {
            removeListeners();
            pendingRoots.remove(sceneRoot);
            final ArrayList<Transition> runningTransitions =
                    getRunningTransitions().get(sceneRoot);
            if (runningTransitions != null && runningTransitions.size() > 0) {
                for (Transition running : runningTransitions) {
                    running.resume(sceneRoot);
                }
            }
            this.transition.clearValues(true);
        }

        @Override
        public boolean onPreDraw() {
            removeListeners();

            // A false result means the root is no longer pending, so nothing is played; returning
            // true lets the frame draw either way.
            if (!pendingRoots.remove(sceneRoot)) {
                return true;
            }
            final ArrayMap<ViewGroup, ArrayList<Transition>> runningTransitionsMap =
                    getRunningTransitions();
            ArrayList<Transition> currentTransitions = runningTransitionsMap.get(sceneRoot);
            ArrayList<Transition> previousRunningTransitions = null;
            if (currentTransitions == null) {
                currentTransitions = new ArrayList<>();
                runningTransitionsMap.put(sceneRoot, currentTransitions);
            } else if (currentTransitions.size() > 0) {
                // The copy is taken before the new transition is added, so the resume loop below
                // covers only the transitions paused in prepareScene.
                previousRunningTransitions = new ArrayList<>(currentTransitions);
            }
            currentTransitions.add(this.transition);
            // Keeps the per-root list down to transitions that have not yet ended.
            this.transition.addListener(new TransitionListenerAdapter() {

                @Override
                public void onTransitionEnd(Transition transition) {
                    ArrayList<Transition> currentTransitions = runningTransitionsMap.get(sceneRoot);
                    currentTransitions.remove(transition);
                }
            });
            // Pre-draw runs after layout, so the end values here reflect the new layout.
            this.transition.captureValues(sceneRoot, false);
            if (previousRunningTransitions != null) {
                for (Transition running : previousRunningTransitions) {
                    running.resume(sceneRoot);
                }
            }
            this.transition.playTransition(sceneRoot);
            return true;
        }
    }
}
