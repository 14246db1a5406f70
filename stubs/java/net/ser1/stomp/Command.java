/*
 * Stand-in for net.ser1.stomp.Command of the Gozirra STOMP client, which no package registry
 * serves. Written from its callers in com.brilator.stomp: the frame commands, compared with ==,
 * whose toString() is the command line of a frame.
 */
package net.ser1.stomp;

public enum Command {
    CONNECT, CONNECTED, SEND, SUBSCRIBE, UNSUBSCRIBE, DISCONNECT, MESSAGE, RECEIPT, ERROR
}
