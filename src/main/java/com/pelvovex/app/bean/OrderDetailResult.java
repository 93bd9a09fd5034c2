/*
 * Gson data holder for an order detail response, binding the serviceOrderRuning object to
 * orderInfo and is_successful to returnCode.
 */
package com.pelvovex.app.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OrderDetailResult implements Serializable {

    @SerializedName("serviceOrderRuning")
    private OrderDetailItem orderInfo;

    /**
     * Parsed as an int, so a non-numeric value for this key makes Gson's parse throw, and a
     * missing key leaves 0.
     */
    @SerializedName("is_successful")
    public int returnCode;

    public OrderDetailItem getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(OrderDetailItem orderInfo) {
        this.orderInfo = orderInfo;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }
}
