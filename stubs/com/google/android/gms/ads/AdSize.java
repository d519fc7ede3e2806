// Stand-in for the Google Mobile Ads SDK (not served by any registry): a banner size.
package com.google.android.gms.ads;

public class AdSize {

    /** A banner as wide as the screen. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {}
}
