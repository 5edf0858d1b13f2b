package android.support.transition;

import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Starts one transition per scene root on that root's next pre-draw, and keeps a per-thread record
 * of the transitions running on each root.
 */
public class t {
    private static Transition b = new AutoTransition();
    /**
     * Held weakly so the map can be collected; a() then rebuilds it empty, and any lists it held
     * are gone.
     */
    private static ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>> c =
            new ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>>();
    /**
     * Roots waiting for their next pre-draw; entries are removed there or on detach, so a root has
     * at most one pending start.
     */
    static ArrayList<ViewGroup> a = new ArrayList<>();

    public static void a(final ViewGroup sceneRoot, Transition t) {
        // A repeat call for a root that is still pending, or for a root not yet laid out, does
        // nothing.
        if (!a.contains(sceneRoot) && ViewCompat.isLaidOut(sceneRoot)) {
            a.add(sceneRoot);
            if (t == null) {
                t = b;
            }
            final Transition transition = t.clone();
            c(sceneRoot, transition);
            Scene.setCurrentScene(sceneRoot, null);
            b(sceneRoot, transition);
        }
    }

    private static void b(ViewGroup sceneRoot, Transition transition) {
        if (transition != null && sceneRoot != null) {
            a transitionAttachListener =
                    new a(transition, sceneRoot);
            sceneRoot.addOnAttachStateChangeListener(transitionAttachListener);
            sceneRoot.getViewTreeObserver().addOnPreDrawListener(transitionAttachListener);
        }
    }

    private static void c(ViewGroup sceneRoot, Transition transition) {
        ArrayList<Transition> transitionsPerGroup = a().get(sceneRoot);
        if (transitionsPerGroup != null && transitionsPerGroup.size() > 0) {
            for (Transition t : transitionsPerGroup) {
                t.pause(sceneRoot);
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
     * Returns this thread's map, creating and storing an empty one when none exists yet or the
     * previous one was collected.
     */
    static ArrayMap<ViewGroup, ArrayList<Transition>> a() {
        WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>> runningTransitions =
                c.get();
        ArrayMap<ViewGroup, ArrayList<Transition>> runningTransitionsMap = null;
        if (runningTransitions != null) {
            runningTransitionsMap = runningTransitions.get();
        }
        if (runningTransitionsMap == null) {
            runningTransitionsMap = new ArrayMap<>();
            runningTransitions =
                    new WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>(runningTransitionsMap);
            c.set(runningTransitions);
        }
        return runningTransitionsMap;
    }

    /**
     * One-shot listener: both callbacks unregister it first, so each call to b() fires at most
     * once.
     */
    private static class a implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {
        Transition a;
        ViewGroup b;

        a(Transition transition, ViewGroup sceneRoot) {
            this.a = transition;
            this.b = sceneRoot;
        }

        private void a() {
            this.b.getViewTreeObserver().removeOnPreDrawListener(this);
            this.b.removeOnAttachStateChangeListener(this);
        }

        public void onViewAttachedToWindow(View v) {
        }

        /**
         * Clearing the pending mark lets a later call for this root start again instead of being
         * skipped.
         */
        public void onViewDetachedFromWindow(View v) {
            a();
            t.a.remove(b);
            final ArrayList<Transition> runningTransitions =
                    t.a().get(b);
            if (runningTransitions != null && runningTransitions.size() > 0) {
                for (Transition t : runningTransitions) {
                    t.resume(b);
                }
            }
            this.a.clearValues(true);
        }

        @Override
        public boolean onPreDraw() {
            a();

            // False means the root was already handled or detached, so the frame draws with
            // nothing started.
            if (!t.a.remove(b)) {
                return true;
            }
            final ArrayMap<ViewGroup, ArrayList<Transition>> runningTransitionsMap =
                    t.a();
            ArrayList<Transition> currentTransitions = runningTransitionsMap.get(b);
            ArrayList<Transition> previousRunningTransitions = null;
            if (currentTransitions == null) {
                currentTransitions = new ArrayList<>();
                runningTransitionsMap.put(b, currentTransitions);
            } else if (currentTransitions.size() > 0) {
                // Copied before the new transition is added, so the loop below reaches only
                // transitions that were already running.
                previousRunningTransitions = new ArrayList<>(currentTransitions);
            }
            currentTransitions.add(this.a);
            // The callback registered here drops the transition from this root's list.
            this.a.addListener(new TransitionListenerAdapter() {

                @Override
                public void onTransitionEnd(Transition transition) {
                    ArrayList<Transition> currentTransitions = runningTransitionsMap.get(a.this.b);
                    currentTransitions.remove(transition);
                }
            });
            this.a.captureValues(b, false);
            if (previousRunningTransitions != null) {
                for (Transition t : previousRunningTransitions) {
                    t.resume(b);
                }
            }
            this.a.playTransition(b);
            // Returning true lets the frame draw.
            return true;
        }
    }
}
