/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): it serves no ads.
 */
package com.google.android.gms.ads;

public class AdRequest {
    /**
     * The failure code for a request that no ad fills.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
