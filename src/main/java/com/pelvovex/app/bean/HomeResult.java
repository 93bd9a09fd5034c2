/*
 * Gson data holder for a home response: the mapStoreLayoutList JSON array fills storeItems and
 * is_successful fills returnCode.
 */
package com.pelvovex.app.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class HomeResult implements Serializable {

    @SerializedName("mapStoreLayoutList")
    private List<HomeItem> storeItems;

    /**
     * Read as a String here, while OrderDetailResult reads the same key as an int.
     */
    @SerializedName("is_successful")
    public String returnCode;

    public List<HomeItem> getStoreItems() {
        return storeItems;
    }

    public void setStoreItems(List<HomeItem> items) {
        this.storeItems = items;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

}
