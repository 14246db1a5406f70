/*
 * Keeps one shared RFCOMM link to a paired Bluetooth light and sends it text or raw bytes. The
 * public send methods check the adapter, wait on the busy flag and then call write. write reuses
 * the static socket, closes it when it is more than five minutes old, and otherwise calls
 * connectAndSend, which opens a link through connect in up to three attempts. The socket and its
 * connection timestamp are static and shared by all callers. isBusy is set while connectAndSend
 * runs and is polled by waitIfBusy. Failures in the public send methods reach callers as
 * TopLightException wrapping the cause.
 */
package com.brilator.toplight.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.brilator.toplight.exceptions.TopLightException;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class BluetoothTopLightService   {

    /**
     * Pause in milliseconds before the first write of each send call, and after a stale socket is
     * closed in write.
     */
    public static final long WAIT_TIME_BETWEEN_MESSAGES = 500;
    private static final String TAG = "BluetoothTopLight";
    private static BluetoothTopLightService instance;
    /**
     * Upper bound on connect attempts in both connectAndSend overloads; attempts are spaced one
     * second apart.
     */
    private static final int MAX_CONN_ATTEMPTS = 3;
    /**
     * Service record UUID passed to both the secure and the insecure socket factory in connect.
     */
    private static final UUID TOPLIGHT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The single link shared by every caller; null means not connected, and the next write opens a
     * new one.
     */
    private static BluetoothSocket socket = null;
    /**
     * Set on each successful connect; isTimeToReconnect measures the socket's age from it.
     */
    private static Date connectionTimestamp = null;
    private final BluetoothAdapter btAdapter;
    /**
     * True while connectAndSend is running and cleared on each of its exits; waitIfBusy polls it
     * so that other sends hold off.
     */
    private boolean isBusy;

    /**
     * The adapter is fetched once; it is null on hardware without Bluetooth, which is what
     * isAvailable reports.
     */
    private BluetoothTopLightService() {
        isBusy = false;
        btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Lazy singleton, synchronized on the class so that concurrent first calls still create only
     * one instance.
     */
    public static synchronized BluetoothTopLightService instance() {

        if(instance == null)  {
            instance = new BluetoothTopLightService();
        }

        return instance;
    }

    public synchronized boolean isAvailable() {

        return btAdapter != null;
    }

    public synchronized boolean isEnabled() {

        return btAdapter != null && btAdapter.isEnabled();
    }

    /**
     * Precondition: isAvailable() is true, because the adapter is dereferenced directly.
     */
    public synchronized BluetoothDevice getDevByMac(String mac) {

        return btAdapter.getRemoteDevice(mac);
    }

    /**
     * Does a case-insensitive substring match on paired device names, folding case with Locale.US
     * so the result does not depend on the device locale. Returns the first match in the set's
     * iteration order, or null when nothing matches or nothing is paired. Example: name "led"
     * matches a paired device named "My LED Strip". name must be non-null.
     */
    public synchronized BluetoothDevice getDevByName(String name) {

        BluetoothDevice dev, device = null;
        Set<BluetoothDevice> devices = getPairedDev();

        if(devices != null  && devices.size() > 0) {
            for(Iterator<BluetoothDevice> iterator = devices.iterator(); iterator.hasNext();) {
                dev = iterator.next();
                Log.d(TAG, "paired device name: " + dev.getName());

                if(dev != null && dev.getName() != null
                        && dev.getName().toLowerCase(Locale.US).indexOf(name.toLowerCase(Locale.US)) != -1)  {
                    device = dev;
                    break;
                }
            }
        }
        return device;
    }

    /**
     * Returns null rather than an empty set when the adapter is absent; getDevByName handles both
     * cases.
     */
    public synchronized Set<BluetoothDevice> getPairedDev() {

        Set<BluetoothDevice> lstDev = null;

        if(btAdapter != null) {
            lstDev = btAdapter.getBondedDevices();
        }
        return lstDev;
    }

    public synchronized boolean cancelDiscovery() {
        return btAdapter.cancelDiscovery();
    }

    public synchronized boolean isDiscovering() {
        return btAdapter.isDiscovering();
    }

    public synchronized boolean startDiscovery() {
        return btAdapter.startDiscovery();
    }

    /**
     * Sends once, with no clear message and isDefaultMessage false.
     */
    public void sendToDevice(BluetoothDevice device, String data, boolean attemptReconnect) throws TopLightException {
        sendToDevice(device, data, attemptReconnect, null,false);
    }

    /**
     * Sends once, with no extra delay between repeats.
     */
    public void sendToDevice(BluetoothDevice device, String data, boolean attemptReconnect, String clearMsg, boolean isDefaultMessage)  throws TopLightException {
        sendToDevice(device, data, attemptReconnect, clearMsg, isDefaultMessage,1,0);
    }


    /**
     * @param numOfTimesSend send same message multiple times with a delay
     * @param delay delay between subsequent message sends
     */
    public void sendToDevice(BluetoothDevice device, String data, boolean attemptReconnect, String clearMsg, boolean isDefaultMessage, int numOfTimesSend, long delay)  throws TopLightException {

        // Waits for any running connect, checks the adapter and the device, pauses, and then
        // writes the data numOfTimesSend times.
        String response = null;

        // Blocks for up to five 2 s sleeps while another call is connecting, then goes on even if
        // that call is still busy.
        waitIfBusy();
        try {

            if(!isAvailable())  {

                throw new TopLightException("Bluetooth is not available!");

            } else  {
                if(!isEnabled()) {
                    throw new TopLightException("Bluetooth is disabled!");

                } else if(device != null) {
                    sleep(WAIT_TIME_BETWEEN_MESSAGES);
                    response = write(device, data, attemptReconnect, clearMsg, isDefaultMessage);
                    Log.d(TAG, "response received from bluetooth top light as '" + response + "'");

                    // Counts total sends, so 0 or 1 sends once. Example: display passes 5 and 250,
                    // which gives one write after 500 ms and four more writes 250 ms apart.
                    if(numOfTimesSend > 1) {
                        for(int i = 1; i < numOfTimesSend; i++) {
                            sleep(delay);
                            response = write(device, data, attemptReconnect, clearMsg, isDefaultMessage);
                        }
                    }
                } else {
                    throw new TopLightException("Cannot find top light!");
                }
            }

        } catch (Exception e) {
            // The TopLightExceptions thrown above are also caught here and wrapped again with the
            // same message, so callers only ever see TopLightException.
            throw new TopLightException(e.getMessage(), e);
        }
    }

    /**
     * Sends the color command from TopLightColor (the base class's CMD_COLOR_WHITE) once, with no
     * reconnect retries and no clear message.
     */
    public void setColor(BluetoothDevice device, boolean isDefaultMessage)  throws TopLightException {
        String response = null;

        waitIfBusy();
        try {

            if(!isAvailable())  {

                throw new TopLightException("Bluetooth is not available!");

            } else  {
                if(!isEnabled()) {
                    throw new TopLightException("Bluetooth is disabled!");
                } else if(device != null) {
                    TopLight topLight = new TopLightColor();

                    sleep(WAIT_TIME_BETWEEN_MESSAGES);

                    response = write(device, topLight.getColorMessageString(), false, null, isDefaultMessage);

                    Log.d(TAG, "response received from bluetooth top light as '" + response + "'");
                } else {
                    throw new TopLightException("Cannot find top light!");
                }
            }

        } catch (Exception e) {
            throw new TopLightException(e.getMessage(), e);
        }
    }

    /**
     * Sends the light's clear bytes first, then the caller's bytes once or twice unless
     * isClearMessage is true.
     */
    public void sendToDevice(BluetoothDevice device, byte[] clearMsg, boolean isClearMessage, boolean sendTwice, boolean attemptReconnect) throws TopLightException {

        waitIfBusy();
        try {

            if(!isAvailable())  {

                throw new TopLightException("Bluetooth is not available!");

            } else  {
                if(!isEnabled()) {
                    throw new TopLightException("Bluetooth is disabled!");

                } else if(device != null) {
                    // Payloads of three bytes or fewer are rejected; a null payload fails here and
                    // is wrapped as TopLightException.
                    if(clearMsg.length <= 3) {
                        throw new TopLightException("Invalid data length!");
                    }

                    TopLight topLight = new TopLightRed();

                    // The clear bytes go out with attemptReconnect false, so one failed connect
                    // ends the whole call before the caller's bytes are sent.
                    write(device, topLight.getClearBytes(), false);

                    if(!isClearMessage) {
                        write(device, clearMsg, attemptReconnect);

                        if(sendTwice) {
                            write(device, clearMsg, attemptReconnect);
                        }
                    }
                } else {
                    throw new TopLightException("Cannot find top light!");
                }
            }

        } catch (Exception e) {
            throw new TopLightException(e.getMessage(), e);
        }

    }

    /**
     * Cancels discovery first, because an active scan competes with the connection. Returns
     * whatever connectAndSend returns, and null when an existing socket is reused.
     */
    public String write(BluetoothDevice device, String data, boolean attemptReconnect, String clearMsg, boolean isDefaultMessage) throws IOException {

        String response = null;

        if(isDiscovering()) {
            cancelDiscovery();
        }

        // Closes a socket that is more than five minutes old and pauses, so the socket == null
        // branch below reconnects; errors in this check are only logged.
        try {
            if(isTimeToReconnect())  {
                Log.w(TAG, "its time to reconnect to top light, last connection time was '" + connectionTimestamp + "'");

                disconnect();
                Thread.sleep(WAIT_TIME_BETWEEN_MESSAGES);
            }
        } catch (Exception e) {
            Log.w(TAG, "error while verifying if its time to reconnect to top light, last connection time was '" + connectionTimestamp
                    + "', error message '" + e.getMessage() + "'", e);
        }

        if(socket == null) {
            response = connectAndSend(device, data, attemptReconnect, clearMsg, isDefaultMessage);

        } else {
            try {
                // A new writer is wrapped around the socket stream for each call and left
                // unclosed, because closing it would close the underlying stream.
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                bw.write(data);
                bw.flush();
            } catch (Exception e) {
                // A failed write marks the socket as dead: drop it and send over a fresh
                // connection, which can throw to the caller.
                disconnect();
                response = connectAndSend(device, data, attemptReconnect, clearMsg, isDefaultMessage);
            }
        }

        return response;
    }

    /**
     * Follows the same reuse-or-reconnect flow as the text write, but has no five-minute recycle
     * check and no clear message.
     */
    public void write(BluetoothDevice device, byte[] clearMsg, boolean attemptReconnect) throws IOException {
        if(isDiscovering()) {
            cancelDiscovery();
        }

        if(socket == null) {
            connectAndSend(device, clearMsg, attemptReconnect);

        } else {
            try {
                socket.getOutputStream().write(clearMsg);
                socket.getOutputStream().flush();

            } catch (Exception e) {
                disconnect();
                connectAndSend(device, clearMsg, attemptReconnect);
            }
        }
    }

    /**
     * The send logic sits in finally, so it runs after connect both succeeds and fails. On a live
     * socket it sends the optional clear message twice, 750 ms apart with errors only logged, then
     * the data. On a failed connect it throws at once when attemptReconnect is false, throws after
     * attempt three, or otherwise sleeps one second. Example: unreachable device with retries
     * gives attempts about one second apart, then IOException. The result stays null because
     * nothing is read back.
     */
    private String connectAndSend(BluetoothDevice device, String data, boolean attemptReconnect, String clearMsg, boolean isDefaultMessage) throws IOException {

        String response = null;
        BufferedWriter bw;

        // Each throw below clears the flag before it leaves, so waitIfBusy is not left stalling.
        isBusy = true;

        // number of connection attempts if needed
        for(int conAttempt = 1; conAttempt <= MAX_CONN_ATTEMPTS; conAttempt ++ ) {
            try {
                Log.d(TAG, "top light connection attempt: " + conAttempt);
                socket = connect(device);

            } catch(IOException e) {
                Log.e(TAG, "failed to connect to bluetooth top light", e);
                socket = null;

            } finally {

                if(socket != null)  {
                    bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

                    // send clear message if needed after we connect and before we send the actual message
                    if(clearMsg != null && !"".equals(clearMsg.trim())) {
                        try {
                            bw.write(clearMsg);
                            bw.flush();

                            Thread.sleep(750);

                            bw.write(clearMsg);
                            bw.flush();

                            Thread.sleep(750);

                        } catch (Exception e) {
                            Log.w(TAG, "error while trying to send clear message '" + clearMsg + "' to top light", e);
                        }
                    }

                    try {
                        bw.write(data);
                        bw.flush();
                    } catch (IOException e) {
                        isBusy = false;
                        disconnect();
                        throw e;
                    }

                    isBusy = false;
                    break;
                }

                // Without attemptReconnect, a single failed connect ends the call.
                if(!attemptReconnect) {
                    isBusy = false;
                    throw new IOException("Failed to connect to top light");
                }

                if(conAttempt >= MAX_CONN_ATTEMPTS) {
                    Log.e(TAG, "maximum reconnect attempts reached, tried '" + conAttempt + "' times ");
                    isBusy = false;
                    throw new IOException("Failed to connect to top light");
                }

                Log.d(TAG, "Not connected to Bluetooth");

                try {
                    Thread.sleep(1000);
                }catch(Exception ey) {
                    // drop silently
                }

            }  // end finally
        } // end for

        isBusy = false;

        return response;
    }

    /**
     * Has the same attempt loop as the text overload, but writes raw bytes and has no clear
     * message.
     */
    private void connectAndSend(BluetoothDevice device, byte[] clearMsg, boolean attemptReconnect) throws IOException {

        isBusy = true;

        // number of connection attempts if needed
        for(int conAttempt = 1; conAttempt <= MAX_CONN_ATTEMPTS; conAttempt ++ ) {
            try {
                Log.d(TAG, "top light connection attempt: " + conAttempt);
                socket = connect(device);

            } catch(IOException e) {
                Log.e(TAG, "failed to connect to bluetooth top light", e);
                socket = null;

            } finally {
                if(socket != null)  {
                    try {
                        socket.getOutputStream().write(clearMsg);
                        socket.getOutputStream().flush();
                    } catch (IOException e) {
                        isBusy = false;
                        disconnect();
                        throw e;
                    }

                    isBusy = false;
                    break;
                }

                if(!attemptReconnect) {
                    isBusy = false;
                    throw new IOException("Failed to connect to top light");
                }

                if(conAttempt >= MAX_CONN_ATTEMPTS) {
                    Log.e(TAG, "maximum reconnect attempts reached, tried '" + conAttempt + "' times ");
                    isBusy = false;
                    throw new IOException("Failed to connect to top light");
                }

                Log.d(TAG, "Not connected to Bluetooth");

                try {
                    Thread.sleep(1000);
                }catch(Exception ey) {
                    // drop silently
                }

            }   // end finally
        } // end for

        isBusy = false;
    }

    /**
     * Tries a secure RFCOMM socket first and falls back to an insecure one. On either failure,
     * disconnect closes the half-open socket and nulls the static field. The timestamp is set only
     * after a successful connect.
     */
    private BluetoothSocket connect(BluetoothDevice device) throws IOException {

        // We found the device, now lets connect
        try {
            // Assigns the static field directly, so disconnect can close this socket if connect
            // fails.
            socket = device.createRfcommSocketToServiceRecord(TOPLIGHT_UUID);
            socket.connect();

        } catch (Exception e) {
            Log.w(TAG, "failed to create secure connection with Bluetooth device, error [" + e.getMessage() + "]");
            disconnect();

            try {
                socket = device.createInsecureRfcommSocketToServiceRecord(TOPLIGHT_UUID);
                socket.connect();

            } catch (IOException ex) {
                Log.e(TAG, "failed to create insecure connection with Bluetooth device, error [" + ex.getMessage() + "]");
                disconnect();
                throw ex;
            }
        }

        connectionTimestamp = new Date();

        return socket;
    }

    /**
     * Close errors are only logged; the field is nulled in every case, so the next write
     * reconnects.
     */
    public void disconnect() {

        if(socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                Log.w(TAG, "failed to close Bluetooth socket", e);
            }
        }
        socket = null;
    }

    /**
     * Synchronized, so the instance lock is held for up to 5 × 2 s = 10 s, and other synchronized
     * methods on this instance wait that long. An interrupted sleep does not count toward the five
     * tries.
     */
    private synchronized void waitIfBusy() {

        int numTries = 0;

        while (isBusy && numTries < 5) {
            try {
                Thread.sleep(2000);
                numTries++;
            } catch(Exception ex) {

                // swallow exception
            }
        }
    }

    /**
     * Holds the instance lock while sleeping; interruption is ignored and the sleep ends early.
     */
    private synchronized void sleep(long millis) {
        try {
            Thread.sleep(millis);
        }catch(Exception ey) {
            // drop silently
        }

    }

    /**
     * Reads a single chunk of up to 256 bytes and decodes it with the platform charset. Example: a
     * read of 5 bytes gives a 5-character string. End of stream (-1) makes the String constructor
     * throw, so the method returns null.
     */
    private String readData() {

        String response = null;
        DataInputStream dataInputStream = null;
        byte[] buffer = new byte[256];

        try {
            Log.d(TAG, "=============================== going to read from BT");
            dataInputStream = new DataInputStream(socket.getInputStream());
            int numBytes = dataInputStream.read(buffer);
            response = new String(buffer, 0, numBytes);
            Log.d(TAG, "=============================== Done reading from BT");

        } catch(Exception e) {
            Log.w(TAG, "error while reading data back from BT top light, error message '" + e.getMessage() + "', ignored");

        }

        return response;
    }

    /**
     * Returns true once the socket is more than 5 × 60 × 1000 = 300000 ms old, and false before
     * the first connect. Example: connected 301 seconds ago gives diff 301000 > 300000, so true.
     */
    private boolean isTimeToReconnect() {
        boolean returnValue = false;

        if(connectionTimestamp != null) {
            long ms5min = 5 * 60 * 1000;

            long diff = System.currentTimeMillis() - connectionTimestamp.getTime();

            if(diff > ms5min) {
                returnValue = true;
            }
        }

        return returnValue;
    }
}
