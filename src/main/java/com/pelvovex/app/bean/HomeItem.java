/*
 * Read-only Gson row filled by field name, since it has no setters or name annotations. Its
 * coordinates are doubles, while comScore stays a string.
 */
package com.pelvovex.app.bean;

import java.io.Serializable;

/**
 * Gson row of HomeResult.mapStoreLayoutList: a store on the map.
 */
public class HomeItem implements Serializable {

    private String storeId;
    private String storeName;
    private double storeLatitude;
    private double storeLongitude;
    /** "0.0" to "5.0". */
    private String comScore;

    public String getStoreId() {
        return storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public double getStoreLatitude() {
        return storeLatitude;
    }

    public double getStoreLongitude() {
        return storeLongitude;
    }

    public String getComScore() {
        return comScore;
    }
}
