/*
 * Carries an order's invoice fields as strings mapped to JSON keys of the same names: total,
 * confirmation number, cab, driver and card PIN. createInstance builds an instance from JSON, and
 * toJsonString writes one back out, both through Gson. Fields left unset keep their initial
 * values.
 */
package com.brilator.mdt.app;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class OrderInvoice {

    @SerializedName("total")
    private String total = "000.00";
    @SerializedName("confNumber")
    private String confNumber = "";
    @SerializedName("cabId")
    private String cabId = "";
    @SerializedName("driverId")
    private String driverId = "";
    @SerializedName("creditCardPin")
    private String creditCardPin = "";

    public OrderInvoice() {
    }

    public OrderInvoice(String total) {
    }

    public static OrderInvoice createInstance(String jsonString) {
        Gson gson = new Gson();
        // Null or empty input gives null from Gson, so callers must check the result.
        return gson.fromJson(jsonString, OrderInvoice.class);
    }

    public String getConfNumber() {
        return confNumber;
    }

    public void setConfNumber(String confNumber) {
        this.confNumber = confNumber;
    }

    public String getCabId() {
        return cabId;
    }

    public void setCabId(String cabId) {
        this.cabId = cabId;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getCreditCardPin() {
        return creditCardPin;
    }

    public void setCreditCardPin(String creditCardPin) {
        this.creditCardPin = creditCardPin;
    }

    public String getTotal() {
        return total;
    }

    /**
     * Example: with total null, getTotal(true) gives "0" and getTotal(false) gives null. A
     * non-null total is returned unchanged either way.
     */
    public String getTotal(boolean zeroForNull) {
        if (zeroForNull && total == null) {
            return "0";
        }
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String toJsonString() {
        Gson gson = new Gson();
        // Gson's default output leaves out null fields, so a null total or PIN does not appear in
        // the string.
        return gson.toJson(this);
    }
}
