/*
 * Stand-in for IDTech.MSR.uniMag.uniMagReader of the IDTech UniMag audio-jack card reader SDK,
 * which no package registry serves; this machine has no reader. Written from its callers
 * (SwipeFragment, SwipeOptionsDialog). It acts as an attached reader: it reports its state
 * through the uniMagReaderMsg callbacks on the main thread, and a swipe is card data that a
 * caller hands to swipe(), which the reader whose listener is registered passes on while it
 * waits for a swipe.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class uniMagReader {
    private static final String VERSION = "stand-in 1.0";
    private static volatile uniMagReader listening = null;

    private final uniMagReaderMsg callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean connected = false;
    private volatile boolean swiping = false;
    private String xmlFile = null;

    private final Runnable autoConfig = new Runnable() {
        @Override
        public void run() {
            callback.onReceiveMsgAutoConfigProgress(100);
            callback.onReceiveMsgAutoConfigCompleted(new StructConfigParameters());
            connected = true;
            callback.onReceiveMsgConnected();
        }
    };

    public uniMagReader(uniMagReaderMsg callback, Context context) {
        this.callback = callback;
    }

    /**
     * Hands the card data of one swipe to the reader that waits for it.
     * @return false when no registered reader waits for a swipe
     */
    public static boolean swipe(final byte flagOfCardData, byte[] cardData) {
        final uniMagReader reader = listening;
        if (reader == null || !reader.swiping) {
            return false;
        }
        reader.swiping = false;
        final byte[] data = cardData.clone();
        reader.handler.post(new Runnable() {
            @Override
            public void run() {
                reader.callback.onReceiveMsgProcessingCardData();
                reader.callback.onReceiveMsgCardData(flagOfCardData, data);
            }
        });
        return true;
    }

    public void setVerboseLoggingEnable(boolean enable) {
        // the stand-in writes no log
    }

    public void setSaveLogEnable(boolean enable) {
        // the stand-in writes no log
    }

    public void deleteLogs() {
        // the stand-in writes no log
    }

    public void registerListen() {
        listening = this;
    }

    public void unregisterListen() {
        if (listening == this) {
            listening = null;
        }
    }

    public void setXMLFileNameWithPath(String path) {
        xmlFile = path;
    }

    /** @return whether the configuration file is there; the stand-in needs nothing from it */
    public boolean loadingConfigurationXMLFile(boolean download) {
        return xmlFile != null && new File(xmlFile).isFile();
    }

    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onReceiveMsgToConnect();
                connected = true;
                callback.onReceiveMsgConnected();
            }
        });
    }

    public boolean startSwipeCard() {
        if (!connected) {
            return false;
        }
        swiping = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onReceiveMsgToSwipeCard();
            }
        });
        return true;
    }

    public void stopSwipeCard() {
        swiping = false;
    }

    public boolean isSwipeCardRunning() {
        return swiping;
    }

    public void startAutoConfig(boolean useDefault) {
        handler.post(autoConfig);
    }

    public void stopAutoConfig() {
        handler.removeCallbacks(autoConfig);
    }

    /** Answers command 3 with ACK, STX, the version, ETX and the XOR check byte. */
    public boolean sendCommandGetVersion() {
        if (!connected) {
            return false;
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(0x06);
        reply.write(0x02);
        reply.write(VERSION.getBytes(), 0, VERSION.length());
        reply.write(0x03);
        byte check = 0;
        for (byte b : reply.toByteArray()) {
            check ^= b;
        }
        reply.write(check);
        final byte[] result = reply.toByteArray();
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onReceiveMsgCommandResult(3, result);
            }
        });
        return true;
    }

    public void release() {
        unregisterListen();
        connected = false;
        swiping = false;
        handler.removeCallbacksAndMessages(null);
    }

    public String getInfoManufacture() {
        return Build.MANUFACTURER;
    }

    public String getInfoModel() {
        return Build.MODEL;
    }

    public String getSDKVersionInfo() {
        return VERSION;
    }
}
