/*
 * Holds a cab number and a message text as a mutable pair. The constructor sets both, the setters
 * can change them later, and neither value is checked.
 */
package com.brilator.mdt.databeans;

public class SendToBSMRequest {
    private String cabNumber;
    private String message;

    public SendToBSMRequest(String cabNumber, String message) {
        this.cabNumber = cabNumber;
        this.message = message;
    }

    public String getCabNumber() {
        return cabNumber;
    }

    public void setCabNumber(String cabNumber) {
        this.cabNumber = cabNumber;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
