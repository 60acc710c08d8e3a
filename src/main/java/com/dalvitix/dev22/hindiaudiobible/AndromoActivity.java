/*
 * Gives every screen a shared shell of toolbar, navigation drawer and content frame, with the
 * subclass's own layout inflated into the frame. onCreate fixes the order: the subclass sets its
 * layout first, which through the setContentView override puts the shell in place, and only then
 * are the toolbar, title, drawer list and drawer toggle wired from views found in it. Drawer rows
 * come from getActivityClasses and are titled through string resources. A tap resolves the class
 * by reflection and either starts an activity or calls its runIntent. The toggle is then consulted
 * for menu taps and configuration changes, and the open drawer is checked on back presses.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import hotchemi.android.rate.AppRate;

/**
 * Base of every screen: a toolbar and a navigation drawer that lists the screens named by
 * getActivityClasses(). A screen's own layout goes into the frame below the toolbar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether an optional feature, named by its mode, is on for a screen. The mode
     * "none" means the feature is off.
     */
    public static class ActivityHelper {
        /**
         * The context is not read; a null mode and "none" give false, and any other mode, whatever
         * its text, gives true.
         */
        public boolean isEnabled(Context context, String mode) {
            return mode != null && !"none".equals(mode);
        }
    }

    /**
     * drawerLayout and drawerToggle are assigned in onCreate and stay null before it, hence the
     * null checks in the later callbacks.
     */
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Kept so a drawer click can map its row position back to a class name; row i shows the title
     * of drawerClasses[i].
     */
    private String[] drawerClasses;

    /** Whether the screen's optional helper (its ads) is on. */
    protected abstract boolean isHelperEnabled();

    /** The class names of the screens the drawer lists. */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    /** Sets the screen's own layout with setContentView. */
    protected abstract void setContentLayout();

    /** The screen's analytics category. */
    protected String getActivityType() {
        return getClass().getSimpleName();
    }

    /** Reloads the screen's ads; the screens add their own ad layouts. */
    public void refreshAds() {
    }

    /**
     * Called once the layout is set with the toolbar colours; -1 stands for the colour of the
     * toolbar theme.
     */
    protected void applyToolbarColors(int backgroundColor, int themeColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: the setContentView override installs the shell layout, and without it
        // the toolbar, drawer and list lookups below would find nothing.
        setContentLayout();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getActivityTitle());
        applyToolbarColors(-1, -1);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerClasses = getActivityClasses();
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_activated_1, getDrawerTitles(drawerClasses)));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // The position indexes drawerClasses directly, since the adapter was built from
                // titles of the same array in the same order.
                openDrawerEntry(drawerClasses[position]);
            }
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState after the listener is added makes the toolbar's drawer indicator match whether
        // the drawer is currently open.
        drawerToggle.syncState();

        if (isHelperEnabled()) {
            // The base refreshAds is empty, so this only does something in a subclass that
            // overrides it.
            refreshAds();
        }
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /** Puts the screen's layout into the content frame of the drawer layout. */
    @Override
    public void setContentView(int layoutResID) {
        // Whatever layout is requested, the shell layout is set first and the requested one is
        // inflated into its content_frame, attached; a second call rebuilds the shell and drops
        // the earlier content.
        super.setContentView(R.layout.andromo_activity);
        ViewGroup frame = (ViewGroup) findViewById(R.id.content_frame);
        LayoutInflater.from(this).inflate(layoutResID, frame, true);
    }

    protected void setActivityTitle(int resId) {
        setTitle(resId);
    }

    /** Each drawer row shows the title string of its screen, ClassName_activity_title. */
    private String[] getDrawerTitles(String[] classes) {
        String[] titles = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            // Keeps the part after the last dot, so "a.b.Audio337422" becomes "Audio337422"; with
            // no dot, lastIndexOf gives -1 and the whole name is kept.
            String name = classes[i].substring(classes[i].lastIndexOf('.') + 1);
            int id = getResources().getIdentifier(name + "_activity_title", "string", getPackageName());
            // getIdentifier returns 0 when no string such as "Audio337422_activity_title" exists,
            // and the bare class name is shown instead.
            titles[i] = id != 0 ? getString(id) : name;
        }
        return titles;
    }

    /** Opens a drawer entry: an activity is started, any other class runs its runIntent(Context). */
    void openDrawerEntry(String className) {
        try {
            // A name with no dot is prefixed with getPackageName() and a dot; a name containing a
            // dot is taken as fully qualified.
            Class<?> entry = Class.forName(className.contains(".") ? className : getPackageName() + "." + className);
            if (Activity.class.isAssignableFrom(entry)) {
                // Choosing the entry for the current screen's own class starts nothing; the drawer
                // has already been closed.
                if (!entry.equals(getClass())) {
                    startActivity(new Intent(this, entry));
                }
            } else {
                // Non-activity entries need a reachable no-argument constructor and a public
                // runIntent(Context) method; a new instance is created on every tap.
                entry.getMethod("runIntent", Context.class).invoke(entry.getDeclaredConstructor().newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // Every reflective failure is rethrown unchecked from the click handler, including an
            // exception thrown inside runIntent, which arrives wrapped as
            // InvocationTargetException.
            throw new IllegalStateException("Cannot open " + className, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return createOptionsMenu(getMenuInflater(), menu);
    }

    /** Adds the entries every screen's options menu has. */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        menu.add(Menu.NONE, R.id.about, Menu.NONE, R.string.menu_about);
        menu.add(Menu.NONE, R.id.settings, Menu.NONE, R.string.menu_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first look so a tap on the drawer icon opens or closes the drawer
        // instead of reaching the checks below.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, AndromoPreferencesActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, back only closes it; the next back press then goes to the default
        // handling.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
