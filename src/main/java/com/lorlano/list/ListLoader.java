/*
 * Runs per-view background loads for list rows whose views are recycled and may be rebound to a
 * new key before a load finishes. load records the wanted key per view, resets the view, cancels
 * any running task and starts an AsyncTask whose doInBackground calls onLoad. onPostExecute hands
 * the result to onAssign only if the view still wants that key. mKeys and mTasks are shared
 * between the public methods and onPostExecute, while doInBackground touches neither.
 */
package com.lorlano.list;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.google.common.base.Objects;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;

import java.util.Map;

public abstract class ListLoader<K, V> {
    private static final String TAG = ListLoader.class.getSimpleName();
    /**
     * Holds at most one task per view; an entry leaves when its task is cancelled, when stop runs
     * or when the task completes.
     */
    private final Map<View, LoadTask> mTasks = Maps.newHashMap();
    /**
     * Weak keys let a discarded view drop its entry, and Guava's weak-keyed maps compare views by
     * identity.
     */
    private final Map<View, K> mKeys = new MapMaker().weakKeys().makeMap();

    protected ListLoader() {
    }

    public void load(K key, View view) {
        if (view != null) {
            final K currentKey = mKeys.get(view);
            // Rebinding the same key does nothing, so a row that comes back with an unchanged key
            // keeps its running or finished load.
            if (!Objects.equal(currentKey, key)) {
                if (key != null) {
                    mKeys.put(view, key);
                } else {
                    mKeys.remove(view);
                }

                // The view is cleared and the old task cancelled both when the key changes to
                // another value and when it changes to null.
                onResetView(view);
                cancelTask(view);

                if (key != null) {
                    startTask(key, view);
                }
            }
        }
    }

    public void reset(View view) {
        if (view != null) {
            mKeys.remove(view);
            onResetView(view);
            cancelTask(view);
        }
    }

    public void stop() {
        for (LoadTask task : mTasks.values()) {
            task.cancel(true);
        }
        // mKeys is kept, so after stop a load call with an unchanged key is a no-op and starts no
        // new task.
        mTasks.clear();
    }

    protected void onResetView(View view) {
    }

    private void startTask(K key, View view) {
        cancelTask(view);

        final LoadTask task = new LoadTask(key, view);
        mTasks.put(view, task);
        task.execute();
    }

    private void cancelTask(View view) {
        final LoadTask task = mTasks.remove(view);
        if (task != null) {
            task.cancel(true);
        }
    }

    protected abstract void onAssign(K key, V value, View view);

    protected abstract V onLoad(K key) throws Exception;

    private class LoadTask extends AsyncTask<Void, Void, V> {
        private final K mKey;
        private final View mView;

        private LoadTask(K key, View view) {
            mKey = key;
            mView = view;
        }

        @Override
        protected V doInBackground(Void... params) {
            V value;
            try {
                value = onLoad(mKey);
            } catch (Exception e) {
                Log.e(TAG, "Error loading value for key " + mKey, e);
                // Failures are logged and turned into null, which onPostExecute treats as nothing
                // to assign.
                value = null;
            }
            return value;
        }

        @Override
        protected void onPostExecute(V value) {
            try {
                if (value != null) {
                    final K currentKey = mKeys.get(mView);
                    // Guards against recycling: the value is assigned only if the view still maps
                    // to this task's key.
                    if (Objects.equal(mKey, currentKey)) {
                        onAssign(mKey, value, mView);
                    }
                }
            } finally {
                mTasks.remove(mView);
            }
        }
    }
}
