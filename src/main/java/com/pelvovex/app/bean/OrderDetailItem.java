/*
 * Serializable Gson row for one running order. @SerializedName fixes each JSON key, and six fields
 * carry other names than their keys: storeImgUrl, dGrandTotal, orderServiceName, productId,
 * productSkuId and puxsoftFlowRecordList. Store coordinates, price and score are all kept as
 * strings here.
 */
package com.pelvovex.app.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson row of OrderDetailResult.serviceOrderRuning: one order with its store and its flow steps.
 */
public class OrderDetailItem implements Serializable {

    @SerializedName("optionState")
    private String optionState;

    @SerializedName("orderState")
    private String orderState;

    @SerializedName("storeName")
    private String storeName;

    @SerializedName("storeAddr")
    private String storeAddr;

    @SerializedName("storeId")
    private String storeId;

    @SerializedName("storePhone")
    private String storePhone;

    @SerializedName("storeImgUrl")
    private String storeImageUrl;

    /**
     * Unlike HomeItem, latitude and longitude arrive and stay as strings, so a caller must parse
     * them to place a marker.
     */
    @SerializedName("storeLatitude")
    private String storeLatitude;

    @SerializedName("storeLongitude")
    private String storeLongitude;

    /**
     * The order total arrives as dGrandTotal and is read through getOrderPrice.
     */
    @SerializedName("dGrandTotal")
    private String orderPrice;

    @SerializedName("orderServiceName")
    private String proName;

    @SerializedName("productId")
    private String prodId;

    @SerializedName("productSkuId")
    private String prodSkuId;

    @SerializedName("createdDate")
    private String createdDate;

    @SerializedName("svrCode")
    private String svrCode;

    @SerializedName("comScore")
    private String comScore;

    /**
     * The flow steps of the order; serializing this object needs each WorkOrderItem in the list to
     * be serializable as well.
     */
    @SerializedName("puxsoftFlowRecordList")
    private List<WorkOrderItem> workOrderRecord;

    public List<WorkOrderItem> getWorkOrderRecord() {
        return workOrderRecord;
    }

    public String getOptionState() {
        return optionState;
    }

    public String getOrderState() {
        return orderState;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStoreAddr() {
        return storeAddr;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getStorePhone() {
        return storePhone;
    }

    public String getStoreImageUrl() {
        return storeImageUrl;
    }

    public String getStoreLatitude() {
        return storeLatitude;
    }

    public String getStoreLongitude() {
        return storeLongitude;
    }

    public String getOrderPrice() {
        return orderPrice;
    }

    public String getProName() {
        return proName;
    }

    public String getProdId() {
        return prodId;
    }

    public String getProdSkuId() {
        return prodSkuId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getSvrCode() {
        return svrCode;
    }

    public String getComScore() {
        return comScore;
    }
}
