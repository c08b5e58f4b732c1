package com.mivorio.dev453956.app910069;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of the app's screens. It puts each screen's layout into a frame with the toolbar (the
 * support action bar) and a drawer listing the top-level screens of R.array.activity_000_classes.
 * A detail screen gets the Up arrow instead of the drawer; Up returns to the first entry of
 * getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {
    protected Toolbar toolbar;
    protected DrawerLayout drawerLayout;
    private View navigationPanel;
    /** Only top-level screens have one. */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Tells whether a theme family is the app's. "material" holds when the activity's theme
     * defines colorPrimary, as every AppCompat theme (and so the app's AppTheme) does.
     */
    public static class ThemeChecker {
        public boolean isTheme(Context context, String name) {
            return "material".equals(name)
                    && context.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
        }
    }

    /** Whether the screen colours the window itself; the frame leaves it to the theme. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names (relative to the package) of the screens Up may go to; the first is used. */
    public abstract String[] getParentClassNamesArray();

    /** True for a screen below a top-level one: it shows Up instead of the drawer. */
    protected abstract boolean isDetailActivity();

    /** Whether Up can lead to the parent screen. */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Analytics hook; nothing sends analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** Analytics hook; nothing sends analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /** Sets the screen's own layout with setContentView(int). */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's layout must be set first: the lookups below find the toolbar and drawer in
        // the frame that setContentView(int) inflates.
        setContentView();

        toolbar = (Toolbar) findViewById(R.id.mivorio_toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.mivorio_drawer);
        navigationPanel = findViewById(R.id.mivorio_navigation);
        if (isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        } else {
            // Without a support toolbar the action bar below may be null. In that case neither Up
            // nor the drawer toggle is set up.
            toolbar.setVisibility(View.GONE);
        }

        ActionBar actionBar = getSupportActionBar();
        if (isDetailActivity()) {
            // Detail screens keep the drawer closed and not swipeable. Its list is still filled
            // below.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        } else if (actionBar != null) {
            // The toggle uses the home button, which setDisplayHomeAsUpEnabled(true) makes visible
            // for its icon.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.mivorio_drawer_open, R.string.mivorio_drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setUpNavigationList();
    }

    /** Fills the drawer with the display names of the top-level screens; choosing one starts it. */
    private void setUpNavigationList() {
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] names = new String[classNames.length];
        for (int i = 0; i < names.length; i++) {
            // Names are taken by index, so both arrays must list the screens in the same order. A
            // missing name falls back to the app name.
            names[i] = NameHelper.getActivityName(this, i);
        }
        // -1 for a detail screen or any class not in the array; then no row is checked.
        final int currentIndex = NameHelper.getActivityIndex(this);
        ListView list = (ListView) findViewById(R.id.mivorio_navigation_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, names));
        if (currentIndex != -1) {
            list.setItemChecked(currentIndex, true);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(navigationPanel);
                // Choosing the current screen only closes the drawer.
                if (position != currentIndex) {
                    startScreen(classNames[position]);
                }
            }
        });
    }

    /** Brings up the screen of a class name relative to the package, reusing it when on the stack. */
    private void startScreen(String className) {
        Intent intent = new Intent().setClassName(this, getPackageName() + "." + className);
        // If the screen is already on the stack, CLEAR_TOP finishes the screens above it and
        // SINGLE_TOP hands it the intent through onNewIntent instead of recreating it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ActivityHelper.launch(this, new ActivityLauncher(this, intent));
    }

    /** Puts the screen's layout into the frame (toolbar and drawer). */
    @Override
    public void setContentView(int layoutResID) {
        // Every screen's layout goes inside mivorio_frame, so the ids that onCreate looks up
        // always exist.
        super.setContentView(R.layout.mivorio_frame);
        // attachToRoot true adds the inflated views to mivorio_content directly.
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.mivorio_content), true);
    }

    /**
     * Runs after the subclass's onCreate: syncs the drawer toggle, hands the toolbar colour to
     * onToolbarSwatchReady (text colour -1: taken from the theme), and asks for the delayed ad
     * load once the screen is laid out.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // syncState runs here because onPostCreate comes after the drawer's saved state is
            // restored, so the icon matches the drawer's state.
            drawerToggle.syncState();
        }
        Drawable background = toolbar.getBackground();
        // Only a plain colour background gives a colour; a gradient or image background gives -1.
        onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
        // post queues the call behind the work already on the main thread, so it runs once the
        // screen is set up.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            // Keeps the toggle's icon in step with the new configuration.
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /** The toolbar colour is known; -1 means none (for textColor: derive it from the theme). */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called once the screen is up. The ad service is a stand-in, so there is nothing to do here. */
    public void onDelayedAdLoad() {
    }

    /** Ends a subclass's onCreateOptionsMenu(Menu) after it filled the menu; show decides whether it is displayed. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The menu shows only when super returns true and show is true.
        return super.onCreateOptionsMenu(menu) && show;
    }

    /** Handles the drawer toggle and Up. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On top-level screens the toggle takes the home button before the Up check below.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Up applies only to a detail screen whose parent is reachable; any other home press goes
        // to super.
        if (item.getItemId() == android.R.id.home && isDetailActivity() && isParentReachable()) {
            // The parent is started with CLEAR_TOP, and this screen is finished so Back does not
            // return to it.
            startScreen(getParentClassNamesArray()[0]);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only the next Back leaves the screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }
}
