package com.teldatec.ozom.helpers;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.R;

public class PhoneCheck {

    /**
     * Determine whether the device is a phone or tablet depending on the 'isPhone' resources value.
     */
    public static boolean isPhone() {
        // The value comes from the resource set matching the current device configuration.
        return App.appContext.getResources().getBoolean(R.bool.isPhone);
    }
}
