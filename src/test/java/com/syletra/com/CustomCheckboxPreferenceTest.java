/*
 * Checks that binding CustomCheckboxPreference removes the one-line limit on its title, while the
 * library's own binding still fills in the title text, summary and checkbox. The test inflates the
 * preference layout and its widget layout by hand, with no parent, the same way the preference
 * adapter would. It then binds through a test view holder and reads each view back.
 */
package com.syletra.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void boundTitleWrapsAndLibraryStillBindsTheRest() {
        // Gives the context the preference theme overlay that the support library's preference
        // layouts take their styles from.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download new episodes automatically over mobile data");
        preference.setSummary("Uses your data plan");
        preference.setChecked(true);

        // As the library's adapter does: inflate the layout and its widget, then bind.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(preference.getLayoutResource(), null);
        // The checkbox has to sit inside widget_frame, otherwise binding would find no
        // android.R.id.checkbox to set.
        inflater.inflate(preference.getWidgetLayoutResource(), (ViewGroup) view.findViewById(android.R.id.widget_frame));
        TextView title = view.findViewById(android.R.id.title);
        // Before binding, the layout limits the title to one line, so the later check shows that
        // binding changed it.
        assertEquals(1, title.getMaxLines());
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        // Integer.MAX_VALUE means the title has no line limit and can wrap freely.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
        assertEquals("Download new episodes automatically over mobile data", title.getText().toString());
        assertEquals("Uses your data plan", ((TextView) view.findViewById(android.R.id.summary)).getText().toString());
        assertTrue(((CheckBox) view.findViewById(android.R.id.checkbox)).isChecked());
    }
}
