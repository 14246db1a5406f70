/*
 * Queues open-order announcements, and a background thread releases them one at a time, at least
 * three seconds apart. Text that is still waiting is not queued twice, and the sorted map yields
 * the smallest key first. Pausing or stopping empties both maps and makes new additions be
 * ignored.
 */
package com.brilator.mdt.message;

import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.ui.UIManager;

import java.util.HashMap;
import java.util.TreeMap;

public class OpenMessageManager implements Runnable {

	private static OpenMessageManager manager = null;

	private HashMap<String, Long> openOrders = new HashMap<String, Long>();

	/**
	 * Keys are the timestamp digits followed by the text, and they compare as strings: 42 and
	 * 'Zone 5.' give '42Zone 5.'.
	 */
	private TreeMap<String, Long> orderedOpenOrders = new TreeMap<String, Long>();

	boolean paused = false;

	boolean stopped = false;

	private OpenMessageManager() {
		new Thread(this).start();
	}

	public static synchronized OpenMessageManager getInstance() {
		if (manager == null) {
			manager = new OpenMessageManager();
		}
		return manager;
	}

	public synchronized void addMessage(String message, long timestamp) {
		if (paused || stopped) {
			return;
		}

		if ("".equals(message.trim())) {
			return;
		}

		// Duplicates are dropped only while the first copy is still queued; once the worker takes
		// it, the same text can be added again.
		Object obj = openOrders.get(message);
		if (obj != null) {
			return;
		}
		openOrders.put(message, timestamp);
		orderedOpenOrders.put(timestamp + message, timestamp);

	}

	public synchronized void setStopped(boolean isStopped) {
		this.stopped = isStopped;
		this.setPaused(isStopped);
	}

	public boolean isStopped() {
		return stopped;
	}

	public synchronized void setPaused(boolean isPaused) {
		this.paused = isPaused;
		if (paused) {
			orderedOpenOrders.clear();
			openOrders.clear();
		}
	}

	public boolean isPaused() {
		return paused;
	}

	public void run() {
		Long time = null;
		String message = null;
		Object obj = null;

		while (true) {
			try {
				synchronized (this) {
					if (orderedOpenOrders.size() > 0) {
						obj = orderedOpenOrders.firstKey();
						message = (String) obj;
						time = orderedOpenOrders.remove(message);
						// Removes the timestamp prefix, turning '42Zone 5.' back into 'Zone 5.'.
						message = message.replaceFirst(time.toString(), "");
						openOrders.remove(message);
					}
				}
				if (obj == null) {
					Thread.sleep(3000);
					continue;
				}

				// Checked again outside the lock, so an item taken just before a pause is dropped
				// without being announced.
				if (!paused && !stopped) {
					AppManager.showAndSpeakMessage(message + ".");

					if (UIManager.getInstance() != null) {
						UIManager.getInstance().displayBroadcastMessage(
								time, message, true);
					}
				}
				obj = null;
				Thread.sleep(3000);
			} catch (Exception e) {
				obj = null;
				e.printStackTrace();
			}
		}

	}

}
