/*
 * Stand-in for IDTech.MSR.uniMag.uniMagReaderMsg of the IDTech UniMag card reader SDK, which no
 * package registry serves: the reader callbacks, written from the implementation in SwipeFragment
 * (those it marks @Override and those the stand-in reader calls).
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

public interface uniMagReaderMsg {
    boolean getUserGrant(int type, String message);

    void onReceiveMsgToConnect();

    void onReceiveMsgConnected();

    void onReceiveMsgToSwipeCard();

    void onReceiveMsgProcessingCardData();

    void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData);

    void onReceiveMsgToCalibrateReader();

    void onReceiveMsgCommandResult(int commandId, byte[] result);

    void onReceiveMsgAutoConfigProgress(int percent);

    void onReceiveMsgAutoConfigCompleted(StructConfigParameters parameters);
}
