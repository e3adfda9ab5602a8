package com.lormelin.badshahnewsongs;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate calls the setContentView() hook and sets up the toolbar;
 * once the screen's own onCreate has made its views, onToolbarSwatchReady and onDelayedAdLoad run.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether one of the activity's parent classes exists in this app, so Up can lead there.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] names = activity.getParentClassNamesArray();
            for (int i = 0; names != null && i < names.length; i++) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, names[i]), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not in this app; the next name is tried.
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        else if (toolbar != null) {
            toolbar.setVisibility(Toolbar.GONE);
        }
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colour, with -1 for the title colour so the screen takes it from its theme.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        onDelayedAdLoad();
    }

    /**
     * Up closes this screen, which returns to the one that started it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu) || handled;
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected abstract void setContentView();

    protected void onToolbarSwatchReady(int headerSwatchColor, int theme) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();
}
