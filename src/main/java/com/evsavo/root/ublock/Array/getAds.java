package com.evsavo.root.ublock.Array;

/**
 * One entry of ucustomer/Ads: the ad file to fetch from url into Download/videoAds/name.
 */
public class getAds {
    private String url, key, name;

    public getAds() {
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
