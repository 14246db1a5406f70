/*
 * Stand-in for com.idtech.bluetooth.OnReceiveListener of the IDTech Bluetooth card reader SDK,
 * which no package registry serves: the reader callbacks, written from the implementation in
 * BTSwipeFragment. The codes 4 and 5 of onReceivedSuccess/onReceivedFailed mean "disable
 * reading" and "enable reading".
 */
package com.idtech.bluetooth;

public interface OnReceiveListener {
    void onConnecting();

    void onConnectedError(int initType, String initResult);

    void onConnected();

    void onDisconnected();

    void onReceivedData(int dataType, byte[] data);

    void onReceivedFailed(int errorCode);

    void onReceivedSuccess(int index);
}
