/*
 * An HttpClient that also carries profile option lists: gender choices built from resources, and
 * an initially empty list for other options.
 */
package com.dev.biorower.firmware;

import android.content.Context;

public class ProfileOptions extends HttpClient {
    public OptionList genders;
    public OptionList otherOptions;

    public ProfileOptions(Context context) {
        super(context);

        genders = new GenderOptions(context);
        otherOptions = new OptionList();
    }
}
