/*
 * Callback interface that receives each InboundMessage built by the queue and topic listeners.
 */
package com.brilator.listener;

import com.brilator.message.InboundMessage;

public interface MessageListener {

    public void onMessage(InboundMessage message);
    
}
