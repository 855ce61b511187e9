/*
 * Checks two widgets: ColumnGridLayoutManager, whose span count follows the width of its
 * RecyclerView, and CustomCheckboxPreference, whose title may wrap onto more lines. Screen sizes
 * come from Robolectric qualifiers at mdpi, where one dp is one pixel, so a laid-out width can be
 * compared directly to the qualifier's dp value.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.context;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void columnCountFollowsTheGridWidth() {
        int[] widths = {360, 720};
        // Both managers are built with 2; at 360 dp the count stays 2, and at 720 dp it becomes 4.
        int[] columns = {2, 4};
        for (int i = 0; i < widths.length; ++i) {
            RuntimeEnvironment.setQualifiers("w" + widths[i] + "dp-h640dp-mdpi");
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            RecyclerView grid = new RecyclerView(activity);
            ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
            grid.setLayoutManager(layoutManager);
            activity.setContentView(grid);
            // Idling lets the layout pass run, so the grid has its width before the checks.
            idle();

            assertEquals(widths[i], grid.getWidth());
            assertEquals(columns[i], layoutManager.getSpanCount());

            // Attached again, as after a tab switch: the count is worked out from the given 2 again
            activity.setContentView(new View(activity));
            activity.setContentView(grid);
            idle();
            assertEquals(columns[i], layoutManager.getSpanCount());
        }
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context());
        preference.setTitle("A title long enough to need a second line");
        preference.setChecked(true);
        LayoutInflater inflater = LayoutInflater.from(context());
        // The row layout and its widget layout are inflated the way the preference library builds
        // a row, with the widget placed in widget_frame, so binding finds both the title and the
        // checkbox.
        View view = inflater.inflate(preference.getLayoutResource(), null);
        inflater.inflate(preference.getWidgetLayoutResource(),
                (ViewGroup) view.findViewById(android.R.id.widget_frame));

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        TextView title = view.findViewById(android.R.id.title);
        // isSingleLine being false means the bound title is allowed to span several lines.
        assertFalse(title.isSingleLine());
        assertEquals("A title long enough to need a second line", title.getText().toString());
        assertTrue(((CheckBox) view.findViewById(android.R.id.checkbox)).isChecked());
    }
}
