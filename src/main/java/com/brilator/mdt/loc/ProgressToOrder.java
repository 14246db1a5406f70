/*
 * Tracks a vehicle's position against the current order and turns that progress into status
 * messages, audio prompts and a speed warning, keeping all state in static fields shared across
 * calls and threads. handleProgressTowardsOrder(PositionData) turns a fix either into a
 * destination distance, handed to handleDestProgress, or into a distance to the order position,
 * published through AppManager.setDistance. handleProgress reads that published value back, with
 * -10.0 meaning no usable distance, to send LOADED and 500A messages and to start background
 * checks of addedDistance against the speedInMiles threshold. clear() and setSpeedInMiles bump a
 * generation counter so a check begun before a reset cannot disable the new threshold.
 */
package com.brilator.mdt.loc;

import android.util.Log;

import com.brilator.gps.databeans.Coordinate;
import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.util.AppUtils;

import java.util.Date;

import openjdk.java.awt.geom.Point2D;

public class ProgressToOrder {

	private static final String		TAG								= "ProgressToOrder";

	private static long				dueTime							= 0;
	private static long				readyTime						= 0;
	private static String			orderType						= "T";
	/**
	 * Threshold the accumulated distance must reach in one check window. disableSpeedCheck sets it
	 * to -0.2, which no non-negative distance falls below, so checks stay off until clear() or
	 * setSpeedInMiles restores it.
	 */
	private static double			speedInMiles					= 0.071022727;
	/**
	 * Window before dueTime in which speed checks run; clear() sets 900000 ms rather than this
	 * initial 420000.
	 */
	private static int				checkBeforeMillis				= 420000;
	/**
	 * Last accepted fix and its wall-clock time; travel is measured from here, and it only
	 * advances when a step passes the plausibility test.
	 */
	private static Coordinate		lastPos							= null;
	private static long				lastPosTime						= 0;
	private static double			lastDist						= 0.0;
	/**
	 * One throttle stamp shared by the LOADED, speed-check and 500A branches of handleProgress, so
	 * any of them restarts the others' interval.
	 */
	private static long				lastDistTime					= 0;
	private static long				lastDestDistTime				= 0;
	private static boolean			shouldAutoCompleteOrder			= false;
	private static boolean			inOnSiteRange					= false;
	private static boolean	seatbeltReminderProcessed		= false;
	/**
	 * Generation counter, bumped by clear() and setSpeedInMiles under the class lock.
	 */
	private static int				speedInMilesGen					= 0;

	/**
	 * Sum of plausible steps since the last speed check; copied into the background check and
	 * zeroed whenever one starts or the window is not yet open.
	 */
	public static double			addedDistance					= 0.0;
	public static double			tenFourDistance					= 0.0;
	public static int				osfCount						= 0;

	/**
	 * Latched true once a fix comes within 0.1 of the fixed point below; only clear() or
	 * setIsNearBoth resets it, and while true the speed check does nothing.
	 */
	private static boolean			isNearBoth						= false;
	private static long				lastStatusTime					= 0;
	private static boolean			skipStatus						= true;
	private static int				posAtAirport					= 0;

	/**
	 * lastPos and lastPosTime are not reset here, so travel after a new order is measured from the
	 * previous fix.
	 */
	public static synchronized void clear() {
		speedInMilesGen++;
		lastDist = 0;
		lastDistTime = 0;
		lastDestDistTime = 0;
		dueTime = 0;
		speedInMiles = 0.071022727;
		orderType = "T";
		isNearBoth = false;
		addedDistance = 0;
		tenFourDistance = 0;
		checkBeforeMillis = 900000;
		inOnSiteRange = false;
		shouldAutoCompleteOrder = false;
		seatbeltReminderProcessed = false;
		osfCount = 0;
	}

	public static void handleProgressTowardsOrder(PositionData posData) {
		Coordinate curPos = null;
		Coordinate triPos = null;
		Coordinate ordPos = null;
		synchronized (posData) {
			String lat = posData.getLatitude();
			String longi = posData.getLongitude();
			if (lat != null && longi != null) {
				curPos = new Coordinate(posData.getLatitude(), posData.getLongitude());
			}

			// Neither accepted nor on site: only the seatbelt and destination logic run, and
			// ordPos stays null, so the check after this block publishes -10.0.
			if (!AppManager.getStatusData().isAcceptOrder() && !AppManager.getStatusData().isOnSite()) {
				if (AppManager.getStatusData().isOrderLoaded()
						&& AppManager.isAmericanTaxiOrBlue()) {
					try {
						// The reminder plays at most once per loaded leg; the flag is cleared only
						// when the status returns to accepted or on site, or by clear().
						if (!seatbeltReminderProcessed) {
							double osDistance = AppUtils.calculateDistance(AppManager.getOnSiteLocation(),
									curPos);
							if (osDistance > 0) {
								if (osDistance * 1760 > AppManager.getOnSiteRadius()) {
									try {
										AppManager.playAudio(R.raw.seatbelt_reminder);
										seatbeltReminderProcessed = true;
									} catch(Exception ex) { }
								}
							}
						}
						Coordinate destPos = AppManager.getDestCoord();
						if (destPos != null && (!destPos.getLatitude().trim().isEmpty())
								&& (!destPos.getLongitude().trim().isEmpty())) {
							double destDistance = AppUtils.calculateDistance(curPos, destPos);
							if (destDistance > 0) {
								destDistance = AppUtils.getRoundedDistance(destDistance);
								// A distance that rounds to 0 leaves the previously stored
								// destination distance in place.
								if (destDistance > 0) {
									AppManager.setDestDistance(destDistance);
									ProgressToOrder.handleDestProgress(curPos);
								}
							}
						} else {
							AppManager.resetDestDistance();
						}
					} catch (Exception ex) {
						Log.w(TAG, "exception occured while trying to determine destination on site",
								ex);
					}
				} else {
					AppManager.resetDestDistance();
				}
			} else {
				seatbeltReminderProcessed = false;
				ordPos = AppManager.getOrderPosition();
				if(!"".equals(posData.getLatitude()) && !"".equals(posData.getLongitude())) {
					// The first valid fix only seeds lastPos and returns without publishing a
					// distance.
					if (lastPos == null) {
						lastPos = curPos;
						lastPosTime = System.currentTimeMillis();
						return;
					} else if (ordPos != null && posData.getLatitude() != null
							&& posData.getLongitude() != null) {
						// Corner point with the current latitude and the order's longitude, so the
						// distance below runs along two legs instead of a straight line.
						triPos = new Coordinate(posData.getLatitude(), ordPos.getLongitude());
					}
				}
			}
		}

		// Any missing point publishes the -10.0 sentinel, which handleProgress treats as nothing
		// to do.
		if ((lastPos == null) || (ordPos == null) || (curPos == null) || (triPos == null)) {
			AppManager.setDistance(-10.0);
			AppManager.getStatusData().isAcceptOrder();
			return;
		}

		try {
			// accumulate travel only after more than 10 seconds and below 0.025 per second
			double distanceTravel = AppUtils.calculateDistance(curPos, lastPos);
			long cT = System.currentTimeMillis();
			long diffT = (cT - lastPosTime);
			// Example: 20000 ms since lastPos gives a limit of 0.5, so a 0.3 step is added, a 0.6
			// step is rejected and lastPos stays, and a 0.005 step moves lastPos without adding.
			// Fixes within 10 s leave lastPos for a later one.
			if (diffT > 10000) {
				if (distanceTravel < ((double) diffT / 1000.0) * 0.025) {
					if (distanceTravel > 0.01) {
						addedDistance += distanceTravel;
						tenFourDistance += distanceTravel;
					}
					lastPos = curPos;
					lastPosTime = cT;
				}
			}

			// distance along both legs through the corner point
			double distance = AppUtils.calculateDistance(curPos, triPos);
			distance += AppUtils.calculateDistance(triPos, ordPos);
			distance = AppUtils.getRoundedDistance(distance);
			// lastDist takes the first published distance only while it is still zero.
			if (getLastDist() == 0) {
				setLastDist(distance);
			}
			AppManager.setDistance(distance);
			// check if it is close to both ORD
			if (!ProgressToOrder.isIsNearBoth()) {
				Coordinate bothPos = new Coordinate("41.980778", "-87.905408");
				if (AppUtils.calculateDistance(curPos, bothPos) < 0.1) {
					ProgressToOrder.setIsNearBoth(true);
				}
			}

			AppManager.getStatusData().isAcceptOrder();
		} catch (Exception ex) {
			AppManager.setDistance(-10.0);
			AppManager.getStatusData().isAcceptOrder();
		}
	}

	public static void handleProgress(){
		double distance = AppManager.getDistance();
		if (distance < 0) {
			return;
		}
		long curTime = AppManager.getCurrentOffsetTime();

		boolean playSeatbeltReminder = false;
		// Runs when on site, distance times 1760 is over 1760 (distance above 1), LOADED not yet
		// sent and more than 15 s since lastDistTime.
		if(AppManager.getStatusData().isOnSite() && AppManager.getOnSiteLocation() != null && distance * 1760 > 1760 && !isInOnSiteRange()
				&& curTime - lastDistTime > 15000) {
			PositionData posData = AppManager.getPosProvider().getPositionData();
			// Double.valueOf throws on a null or unparseable latitude, and that exception leaves
			// handleProgress.
			double lat = Double.valueOf(posData.getLatitude());
			double lon = Double.valueOf(posData.getLongitude());
			Coordinate curPos = new Coordinate(posData.getLatitude(), posData.getLongitude());
			double osDistance = AppUtils.calculateDistance(AppManager.getOnSiteLocation(),
					curPos);
			if (osDistance > 0) {
				// When an airport box exists, LOADED is sent only outside it; lastDistTime is
				// stamped either way, so the next attempt waits another 15 s.
				if(osDistance * 1760 > AppManager.getAutoLoadedRadius()) {
					Point2D point = new Point2D.Double(lat, lon);
					if(AppManager.getOhareBox() != null) {
						if(!AppManager.getOhareBox().contains(point)) {
							MsgManager.sendMessageAsync("LOADED", true);
							// inOnSiteRange is reset only by clear(), so LOADED goes out at most
							// once per order.
							inOnSiteRange = true;
							playSeatbeltReminder = true;
						}
					} else {
						MsgManager.sendMessageAsync("LOADED", true);
						inOnSiteRange = true;
						playSeatbeltReminder = true;

					}
					lastDistTime = curTime;
				}
			}
		} else if(AppManager.getStatusData().isOrderLoaded()) {
			// the computed values are not used further
			PositionData posData = AppManager.getPosProvider().getPositionData();
			Double.valueOf(posData.getLatitude()).doubleValue();
			Double.valueOf(posData.getLongitude()).doubleValue();
			Coordinate curPos = new Coordinate(posData.getLatitude(), posData.getLongitude());
			if (AppUtils.calculateDistance(AppManager.getOnSiteLocation(), curPos) > 0) {
				AppManager.getOnSiteRadius();
			}
		}

		if(playSeatbeltReminder) {
			try {
				AppManager.playAudio(R.raw.seatbelt_reminder);
			} catch(Exception ex) { }
		}

		if(!AppManager.getStatusData().isAcceptOrder()) {
			return;
		}

		if(distance * 1760 > AppManager.getOnSiteRadius()) {
			// Example: with a 420000 ms window, a due time 600000 ms away resets the stamp and
			// addedDistance; 300000 ms away lets checks run.
			if (dueTime - curTime <= ProgressToOrder.getCheckBeforeMillis()) {
				// Type A orders are checked every 120 s, others every 210 s; the distance is
				// copied before the reset and checked on a new thread, which sends its message
				// synchronously.
				if("A".equalsIgnoreCase(orderType)) {
					if(curTime - lastDistTime > 120000) {
						final double dist = addedDistance;
						new Thread(new Runnable() {
							@Override
							public void run() {
								ProgressToOrder.handleProgressTowardsOrder(dist, curTime);
							}
						}).start();
						lastDistTime = curTime;
						addedDistance = 0; // reset distance
					}
				} else if(curTime - lastDistTime > 210000.0) {
					final double dist = addedDistance;
					new Thread(new Runnable() {
						@Override
						public void run() {
							ProgressToOrder.handleProgressTowardsOrder(dist, curTime);
						}

					}).start();
					lastDistTime = curTime;
					addedDistance = 0; // reset distance
				}
			} else { // Reset distance, not close yet
				lastDistTime = curTime;
				addedDistance = 0; // reset distance
			}
		} else { // within on-site radius
			if(!AppManager.getStatusData().isOnSite()) {
				if(curTime - lastDistTime > 20000) {
					boolean isAutoOnSiteAllowed = true;
					// Pickup time is compared with System.currentTimeMillis(), not curTime; 900000
					// ms is the 15 minutes named in the log.
					if(AppManager.isAmericanTaxiOrBlue() && AppManager.isSouthCab() && AppManager.getOrderBean() != null
							&& AppManager.getOrderBean().getPickupTime() > 0
							&& AppManager.getOrderBean().getPickupTime() > System.currentTimeMillis() + 900000) {
						isAutoOnSiteAllowed = false;
						Log.i(TAG, "auto onsite request suppressed since there is more than 15 minutes left in the pickup time '"
								+ new Date(AppManager.getOrderBean().getPickupTime()) + "'");
					}
					if(isAutoOnSiteAllowed) {
						MsgManager.sendMessageAsync("500A " + distance, true);
					}
					lastDistTime = curTime;
				}
			}
		}
	}

	/**
	 * Two phases: arrival near the destination arms shouldAutoCompleteOrder and plays a prompt;
	 * leaving the area afterwards sends AOC and disarms.
	 */
	public static void handleDestProgress(Coordinate curPos) {
		double distance = AppManager.getDestDistance();
		
		if(distance > 0 && AppManager.getStatusData().isOrderLoaded()) {
			long curTime = AppManager.getCurrentOffsetTime();
			boolean completeOrderAllowed = false;

			if(shouldAutoCompleteOrder) {
				// completing order based on whether the destination is an airport or not
				if(AppManager.isSouthCab() && AppManager.getOrderBean().isDestAirport()) {
					if(!AppManager.isInOhareDestPolygon()) {
						completeOrderAllowed = true;
					}
				} else if(1760 * distance > AppManager.getAutoCompleteRadius() + 100){
					completeOrderAllowed = true;
				}

				if(completeOrderAllowed) {
					// AOC goes out only when more than 15 s passed since the stamp, and the stamp
					// is refreshed on every qualifying call, fired or not.
					if (curTime - lastDestDistTime > 15000) {
						shouldAutoCompleteOrder = false;
						MsgManager.sendMessageAsync("AOC", true);
					}
					lastDestDistTime = curTime;
				}
			} else {
				// setting to complete
				// when release is an airport and we are in ohare airport region
				if(AppManager.isSouthCab() && AppManager.getOrderBean().isDestAirport()) {
					if(AppManager.isInOhareDestPolygon()) {
						shouldAutoCompleteOrder = true;
					}
				} else if(1760 * distance < AppManager.getAutoCompleteRadius() && curTime - lastDestDistTime > 15000) {
					shouldAutoCompleteOrder = true;
				}
				if(shouldAutoCompleteOrder) {
					try {
						AppManager.playAudio(R.raw.check_belongings);
					} catch(Exception ex) { }
				}
			}
		}
	}

	private static void handleProgressTowardsOrder(double distance, long curTime) {
		int gen;
		double threshold;
		// Snapshot under the class lock shared with clear(), setSpeedInMiles and
		// disableSpeedCheck.
		synchronized (ProgressToOrder.class) {
			gen = speedInMilesGen;
			threshold = speedInMiles;
		}
		if (("I".equals(orderType) || "T".equals(orderType) || "A".equals(orderType)) && !isNearBoth) {
			// Example: with the default 0.071022727, a window of 0.05 sends DTE(T). The warning
			// shows and the check disables only if sendMessage returns true, so a failed send
			// leaves it armed; reaching the threshold disables it at once.
			if (distance < threshold) {
				if (MsgManager.sendMessage("DTE(" + orderType + ")", false)) {
					AppManager.showAndSpeakErrorMessage(R.string.DTE_WARNING);
					disableSpeedCheck(gen);
				}
			} else {
				disableSpeedCheck(gen);
			}
		}
		setLastDist(distance);
	}

	public static long getDueTime() {
		return dueTime;
	}

	public static void setDueTime(long dueTime) {
		ProgressToOrder.dueTime = dueTime;
	}

	public static synchronized void setSpeedInMiles(double speedInMiles) {
		speedInMilesGen++;
		ProgressToOrder.speedInMiles = speedInMiles;
	}

	private static synchronized void disableSpeedCheck(int gen) {
		// A changed generation means clear() or setSpeedInMiles ran after the snapshot, so the new
		// threshold is left alone.
		if (gen == speedInMilesGen) {
			speedInMiles = -0.2;
		}
	}

	public static void setOrderType(String orderType) {
		ProgressToOrder.orderType = orderType;
	}

	public static void setReadyTime(long readyTime) {
		ProgressToOrder.readyTime = readyTime;
	}

	public static boolean isIsNearBoth() {
		return isNearBoth;
	}

	public static void setIsNearBoth(boolean isNearBoth) {
		ProgressToOrder.isNearBoth = isNearBoth;
	}

	private static double getLastDist() {
		return lastDist;
	}

	private static void setLastDist(double lastDist) {
		ProgressToOrder.lastDist = lastDist;
	}

	public static void setLastDistTime(long lastDistTime) {
		ProgressToOrder.lastDistTime = lastDistTime;
	}

	public static void setPosAtAirport(int posAtAirport) {
		ProgressToOrder.posAtAirport = posAtAirport;
	}

	public static boolean isInOnSiteRange() {
		return inOnSiteRange;
	}

	public static int getCheckBeforeMillis() {
		return checkBeforeMillis;
	}

	public static void setCheckBeforeMillis(int checkBeforeMillis) {
		ProgressToOrder.checkBeforeMillis = checkBeforeMillis;
	}

	/**
	 * Prints calculateDistance between two fixed coordinates.
	 */
	public static void main(String args[]) {
		Coordinate c1 = new Coordinate("41.717176", "-87.952400");
		Coordinate c2 = new Coordinate("41.7172206", "-87.9489672");
		double distance = AppUtils.calculateDistance(c1 , c2);
		System.out.println("Dstance:" + distance);
	}
}
