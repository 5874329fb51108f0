/*
 * Fills an option list with three gender choices keyed 0, 1 and 3, labelled from string resources.
 * A lookup of key 2 therefore finds nothing and yields an empty label.
 */
package com.dev.biorower.firmware;

import android.content.Context;
import android.content.res.Resources;

import com.dev.biorower.R;

public class GenderOptions extends OptionList {

    public GenderOptions(Context context) {
        super();

        Resources res = context.getResources();
        entries.add(new OptionEntry(0L, res.getString(R.string.Male)));
        entries.add(new OptionEntry(1L, res.getString(R.string.Female)));
        entries.add(new OptionEntry(3L, res.getString(R.string.RatherNotSay)));
    }
}
