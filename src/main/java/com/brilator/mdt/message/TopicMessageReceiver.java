/*
 * Routes each broadcast from the message listener to the driver, either at once or through the
 * open-message queue. Raw dispatcher text is shown and spoken immediately. Anything else is parsed
 * as a pipe-delimited message whose data field is either another dispatcher text or an open order.
 * Both of those paths apply cab status checks, and open orders that pass are queued in the shared
 * open-message manager, which announces them later. Any failure, including a message with too few
 * fields, is logged and the message is dropped.
 */
package com.brilator.mdt.message;

import android.util.Log;

import com.brilator.listener.MessageListener;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.util.AppUtils;
import com.brilator.message.InboundMessage;

public class TopicMessageReceiver implements MessageListener {

	private static final String TAG = "Broadcasts";

	private OpenMessageManager openMsgManager;

	@Override
	public void onMessage(InboundMessage iMessage) {
		// Fetched lazily, so the manager and its worker thread start with the first broadcast.
		if (openMsgManager == null) {
			openMsgManager = OpenMessageManager.getInstance();
		}

		// While the manager is paused or stopped, every broadcast, dispatcher text included, is
		// logged and discarded.
		if (openMsgManager.isPaused() || openMsgManager.isStopped()) {
			Log.d(TAG, "open order messages paused -- 10-8? '"
					+ AppManager.getStatusData().isTenEight() + "', 10-6? '"
					+ AppManager.getStatusData().isCabTenSix() + "', msg '"
					+ iMessage + "'");
			return;
		}

		try {
			Log.d(TAG, "open order message -- 10-8? '"
					+ AppManager.getStatusData().isTenEight() + "', 10-6? '"
					+ AppManager.getStatusData().isCabTenSix() + "', msg '"
					+ iMessage + "'");

			if (iMessage.getData().startsWith("CAB.COMM:")) {
				String fMsg = "Dispatcher: "
						+ iMessage.getData().substring("CAB.COMM:".length());

				if (UIManager.getInstance() != null) {
					UIManager.getInstance().displayBroadcastMessage(
							iMessage.getTimestamp(), fMsg, true);
				}

				AppManager.showAndSpeakMessage(fMsg);

			} else {
				// Throws when the data has fewer than seven pipe-separated fields; the catch at
				// the end logs it.
				CdtMessage msg = new CdtMessage(iMessage.getData());

				if (msg.getData().startsWith("CAB.COMM:")) {
					String fMsg = "Dispatcher: "
							+ msg.getData().substring("CAB.COMM:".length());

					if (AppManager.getStatusData().isLogOut()) {
						Log.d(TAG, "open order message ignored 10-8? '"
								+ AppManager.getStatusData().isTenEight()
								+ "', 10-6? '"
								+ AppManager.getStatusData().isCabTenSix()
								+ "', msg '" + msg.getData() + "'");
						return;
					}

					// Drops bid offers, meaning text containing ', Bid ' or '. Bid ', for a 10-6
					// cab with no order when out-of-zone broadcasts are not allowed.
					if (!AppManager.allowOutOfZoneBroadcasts()
							&& (AppManager.getStatusData().isCabTenSix())
							&& !AppManager.getStatusData().cabHasOrder()
							&& msg.getData().matches("^(.*[,\\.] Bid .*)$")) {
						Log.d(TAG, "open order message ignored 10-8? '"
								+ AppManager.getStatusData().isTenEight()
								+ "', 10-6? '"
								+ AppManager.getStatusData().isCabTenSix()
								+ "', msg '" + msg.getData() + "'");
						return;
					}

					if (AppManager.isSouthCab()
							&& AppManager.getStatusData().cabHasOrder()) {
						Log.d(TAG,
								"open order message ignored since cab is working on an order, msg '"
										+ msg.getData() + "'");
						return;
					}

					if (UIManager.getInstance() != null) {
						UIManager.getInstance().displayBroadcastMessage(
								iMessage.getTimestamp(), fMsg, true);
					}

					AppManager.showAndSpeakMessage(fMsg);
				} else {
					Log.d(TAG, "MAC:" + msg.getMacAddress());
					String message = msg.getData();

					if ("".equals(msg.getData().trim())) {
						Log.w(TAG, "Empty Message");
						return;
					}

					if (message.contains("FILE")) {
						return;
					}

					if (AppManager.getStatusData().isLogOut()) {
						Log.d(TAG, "open order message ignored 10-8? '"
								+ AppManager.getStatusData().isTenEight()
								+ "', 10-6? '"
								+ AppManager.getStatusData().isCabTenSix()
								+ "', msg '" + msg.getData() + "'");
						return;
					}

					// These checks are skipped only for a north cab that is 10-6; every other cab
					// goes through them.
					if (!AppManager.isNorthCab()
							|| !AppManager.getStatusData().isCabTenSix()) {
						if (!AppManager.allowOutOfZoneBroadcasts()
								&& AppManager.getStatusData().isCabTenSix()) {
							Log.d(TAG,
									"open order message ignored since cab is 10-6, msg '"
											+ message + "'");
							return;
						}

						// With an order, the message survives only when the cab state is GEORGIA
						// and the order is loaded, and never for a loaded non-north cab of fleet
						// 1.
						if (AppManager.getStatusData().cabHasOrder()) {
							String state = AppManager.getCabData().getState();

							boolean isLoaded = AppManager.getStatusData()
									.isOrderLoaded();
							if (!AppManager.isNorthCab() && isLoaded
									&& AppManager.isValidFleet("1")) {
								return;
							}

							if (!"GEORGIA".equals(state) || !isLoaded) {
								return;
							}
						}
					}

					String keypad = AppUtils.extractZoneKeypad(message);
					if (AppUtils.isNotEmptyAndNull(keypad)) {
						AppManager.setLastOpenZone(keypad);
					}

					// The period becomes part of the duplicate key in the queue.
					message = message + ".";
					openMsgManager.addMessage(message, iMessage.getTimestamp());
				}
			}

		} catch (Exception ex) {
			Log.e(TAG, "error while processing broadcast message '" + iMessage
					+ "', error message '" + ex.getMessage() + "'", ex);
		}
	}

}
