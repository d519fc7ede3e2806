// Stand-in for the Google Mobile Ads SDK (not served by any registry): the ad event callbacks.
package com.google.android.gms.ads;

/**
 * Receives ad events. Every callback does nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdLoaded() {}

    public void onAdClosed() {}
}
