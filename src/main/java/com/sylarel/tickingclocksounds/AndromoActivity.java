package com.sylarel.tickingclocksounds;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/** The base of the app's screens: the layout, the toolbar as action bar, and the theme's colours. */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setActionBar((Toolbar)findViewById(R.id.toolbar));
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** The swatch, the theme's toolbar and accent colours, is handed on once the screen has made its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
            ThemeUtils.getAttrColor(this, android.R.attr.colorAccent));
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The screen's own items are in {@code menu}; this app has no items shared by its screens to add. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean sharedItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Whether the toolbar shows the Up arrow. */
    protected abstract boolean isParentReachable();

    protected abstract void onToolbarSwatchReady(int toolbarColor, int accentColor);

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    static class ParentChecker {

        /** Whether the manifest gives {@code activity} a parent to go up to, in any navigation style. */
        boolean isReachable(Activity activity, String style) {
            return activity.getParentActivityIntent() != null;
        }
    }
}
