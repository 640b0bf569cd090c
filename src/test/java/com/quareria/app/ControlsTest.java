/*
 * Robolectric tests of two kinds of widget. One is a two-column ColumnGridLayoutManager grid in a
 * DetachingRecyclerView, shown in landscape and in portrait and then detached. The other is a
 * CustomCheckboxPreference whose title must not be cut to a fixed number of lines. Each test
 * builds a fresh activity and idles the main looper, so that layout and attach callbacks have run
 * before it asserts.
 */
package com.quareria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /** A DetachingRecyclerView as a layout inflates it, with the layout manager set by app code, shown. */
    private static DetachingRecyclerView showGrid(Activity activity) {
        // Built from an attribute set, so the view goes through the same constructor it uses when
        // a layout inflates it.
        DetachingRecyclerView view = new DetachingRecyclerView(activity, Robolectric.buildAttributeSet().build());
        // 2 is the column count asked for; in landscape the manager may choose more, as the first
        // test checks.
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Four items, enough to fill more than one row of two columns.
                return 4;
            }
        });
        // Setting it as the content view attaches it, which the grid needs before it has a width
        // to measure.
        activity.setContentView(view);
        // Layout is posted to the main looper, so idling runs it and gives the view its width
        // before the tests read it.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    @Config(qualifiers = "land")
    public void gridTakesColumnsNearestThePortraitWidthInLandscape() {
        DetachingRecyclerView view = showGrid(Robolectric.buildActivity(Activity.class).setup().get());
        // 470 px wide, portrait width 320 px: 320 / 2 = 160 px a column is nearest 470 / 3 = 156 px.
        assertEquals(470, view.getWidth());
        assertEquals(3, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());

        // Attached again, it starts from the 2 columns asked for, not from the 3 it took.
        reattach(view);
        // Still landscape, so recomputing from 2 arrives at 3 again.
        assertEquals(3, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());
        // With portrait qualifiers, the next attach sees a portrait configuration, where the
        // requested 2 columns are kept.
        RuntimeEnvironment.setQualifiers("port");
        reattach(view);
        assertEquals(2, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());
    }

    private static void reattach(View view) {
        // Removing the view and adding it back to the same parent runs a detach and then an
        // attach.
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gridKeepsItsColumnsInPortrait() {
        DetachingRecyclerView view = showGrid(Robolectric.buildActivity(Activity.class).setup().get());
        // In portrait the requested 2 columns are kept as they are.
        assertEquals(2, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());
    }

    @Test
    public void recyclerViewDropsItsAdapterWhenDetached() {
        DetachingRecyclerView view = showGrid(Robolectric.buildActivity(Activity.class).setup().get());
        assertNotNull(view.getAdapter());
        ((ViewGroup) view.getParent()).removeView(view);
        // Removing the view from its parent detaches it, after which it has no adapter.
        assertNull(view.getAdapter());
    }

    /**
     * Public and static, so the fragment manager can recreate it through its no-argument
     * constructor.
     */
    public static class Preferences extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getPreferenceManager().getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(getPreferenceManager().getContext());
            // The title is long, so a line limit would matter on a narrow screen.
            preference.setTitle("A title long enough to need a second line on a narrow screen");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void checkboxPreferenceTitleSpansLines() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() runs onCreate, because the support preference views need
        // an AppCompat theme.
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        AppCompatActivity activity = controller.setup().get();
        Preferences fragment = new Preferences();
        // commitNow attaches the fragment at once, so its list exists; the idle below lets the
        // list lay out its first row.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // The first row of the preference list is the single preference.
        TextView title = fragment.getListView().getChildAt(0).findViewById(android.R.id.title);
        // Integer.MAX_VALUE means the title has no line limit and can wrap.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
