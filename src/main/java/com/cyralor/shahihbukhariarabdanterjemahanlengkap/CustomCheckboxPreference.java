/*
 * A CheckBoxPreference whose title can wrap onto several lines instead of being held to one. The
 * four constructors pass straight to the superclass.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
    int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
    int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Looks up the title by the platform id, as the preference layout names it. The null check
        // leaves layouts without a title view unchanged.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null) {
            // Lifts the single-line limit so that long titles wrap.
            title.setSingleLine(false);
        }
    }

}
