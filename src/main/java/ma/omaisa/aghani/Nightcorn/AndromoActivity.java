/*
 * Base activity for the audio screens, and it fixes the order of their setup. onCreate calls the
 * subclass's setContentView hook first. It then wires the toolbar, optionally colours the status
 * bar, starts NetworkPolicy and AudioCacheMap with the application context, and posts
 * onDelayedAdLoad for one second later. onPostCreate calls onToolbarSwatchReady(-1, -1) after the
 * subclass's own onCreate has run, so subclasses can tint views they inflated. Up navigation and
 * ParentChecker both use findReachableParent, which checks the subclass's candidate parent names
 * against the manifest. onDestroy removes the delayed post so it never runs on a destroyed screen.
 */
package ma.omaisa.aghani.Nightcorn;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the content view and the toolbar, starts the network and cache
 * helpers, handles Up and posts the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Milliseconds between onCreate and onDelayedAdLoad, so 1000L gives one second.
     */
    private static final long AD_LOAD_DELAY = 1000L;

    /**
     * Created on the main looper explicitly, so the posted ad load runs on the UI thread and may
     * touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so onDestroy can remove this same instance. removeCallbacks only matches the
     * exact Runnable that was posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's parent activity, for Up, is declared in this package.
     */
    public static class ParentChecker {
        // The style argument is ignored.
        public boolean isReachable(Activity activity, String style) {
            // True only when findReachableParent finds a declared class. Up navigation uses the
            // same lookup, so the arrow and the navigation agree.
            return findReachableParent(activity) != null;
        }
    }

    /**
     * Returns the first parent class name that names an activity of the manifest, or null.
     */
    private static String findReachableParent(Activity activity) {
        // Only subclasses supply parent names through getParentClassNamesArray. Any other activity
        // has no reachable parent.
        if (!(activity instanceof AndromoActivity)) {
            return null;
        }
        String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        PackageManager packageManager = activity.getPackageManager();
        // Names are tried in array order and the first declared one wins. For example, with two
        // names where only the second is declared, the second is returned.
        for (String name : names) {
            try {
                // getActivityInfo throws NameNotFoundException for a class that is not a declared
                // activity of this package. Reaching the return therefore means the name can be
                // used in an Intent.
                packageManager.getActivityInfo(new ComponentName(activity, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared, try the next one
            }
        }
        return null;
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called after the screen's onCreate. -1 means no colour is known.
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    /**
     * Posted once, a second after onCreate.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar lookup below, which searches it by id.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // getSupportActionBar is non-null right after setSupportActionBar, so it is not
                // checked here.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }

        // setStatusBarColor exists only from Lollipop (API 21). Older versions keep the theme's
        // status bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }

        // Both helpers get the application context, so nothing they keep ties them to this
        // activity's lifetime.
        NetworkPolicy.init(getApplicationContext());
        AudioCacheMap.init(getApplicationContext());

        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the screen's onCreate has inflated the controls this recolours.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so a screen closed within its first second never runs
        // the ad load.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * An overload, not an override: the screens finish their menu with it. No item is added.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The manifest lookup runs only when the subclass reports a reachable parent.
            // Otherwise Up simply finishes.
            if (isParentReachable()) {
                String parent = findReachableParent(this);
                if (parent != null) {
                    Intent intent = new Intent().setClassName(this, parent);
                    // CLEAR_TOP brings an existing instance of the parent forward and closes the
                    // activities above it, instead of stacking a second copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
            // finish runs in every case, so Up always leaves this screen, even when no parent was
            // started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(titleResId));
        } else {
            // Without an action bar the toolbar view, if any, gets the title directly. With
            // neither, nothing happens.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setTitle(getString(titleResId));
            }
        }
    }
}
