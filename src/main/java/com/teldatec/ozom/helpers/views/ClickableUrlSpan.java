package com.teldatec.ozom.helpers.views;

import android.text.style.URLSpan;

/**
 * A link span that opens its URL when tapped.
 */
public class ClickableUrlSpan extends URLSpan {

    public ClickableUrlSpan(String url) {
        super(url);
    }
}
