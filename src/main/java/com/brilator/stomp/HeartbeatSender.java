/*
 * Background thread that keeps a STOMP connection alive by writing one newline to the shared
 * output stream, flushing and then sleeping for the interval. The loop repeats until the thread is
 * interrupted or a write fails.
 */
package com.brilator.stomp;

import android.util.Log;

import com.brilator.util.Constants;

import java.io.OutputStream;

import net.ser1.stomp.Command;
import net.ser1.stomp.MessageReceiver;

public class HeartbeatSender extends Thread {
    private static final String TAG = HeartbeatSender.class.getSimpleName();

    private OutputStream out;
    /**
     * The constructor overwrites this; setInterval takes effect from the next sleep.
     */
    private long interval = Constants.HEARTBEAT_DEFAULT_INTERVAL;

    private MessageReceiver receiver;

    public HeartbeatSender(MessageReceiver receiver, OutputStream out, long interval) {
        this.out = out;
        this.receiver = receiver;
        this.interval = interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    @Override
    public void run() {
        try {
            while(true) {
                String HEARTBEAT = "\n";
                out.write(HEARTBEAT.getBytes("US-ASCII"));
                out.flush();
                // An interrupt that arrives during a write leaves the interrupt flag set, so this
                // sleep throws at once and the loop ends quietly.
                Thread.sleep(interval);
            }
        } catch (InterruptedException ex) {
            // do nothing, we are stopping heartbeat
        }
        catch (Exception ex) {
            // Any other failure, such as a write to a closed stream, is reported to the receiver
            // as an ERROR and ends the thread.
            Log.w(TAG, "error occured!", ex);
            if (receiver != null)
                receiver.receive(Command.ERROR, null, ex.getMessage());
        }
        Log.i(TAG, "Heartbeat sender stopped!");
    }
}
