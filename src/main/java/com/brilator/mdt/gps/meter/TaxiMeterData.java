/*
 * Holds the state of one taxi meter run (distance in meters, wait time in seconds, start and end
 * times, locations, rate type and extras) and derives the fare, tax and totals from it using
 * settings read from MeterConfig. Location callers feed it through updateLocation, addDistance and
 * addWaitTime, and each accepted distance or wait-time addition writes the run to the database
 * through the helper given to the constructor. start() clears the run, persists it as a new row
 * and posts the run held in TaxiMeterService.data to the server. stop() records the end, notifies
 * the bound service and the backseat device, then persists and posts again. Single-run posts and
 * batch syncs share one static Volley queue, and each new request cancels every request still
 * pending in it.
 */
package com.brilator.mdt.gps.meter;

import android.location.Location;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.db.TaxiMeterDBHelper;
import com.brilator.mdt.gps.meter.beans.MeterConfig;
import com.brilator.mdt.gps.meter.beans.MeterDataBean;
import com.brilator.mdt.gps.meter.beans.TaxBean;
import com.brilator.mdt.util.AppUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data bean class which contains all data associated to a meter run.
 */
public class TaxiMeterData {

    /**
     * Log tag used by every log call in this class.
     */
    public static final String TAG = "TaxiMeterData";

    /**
     * The time format required in the screen display.
     */
    private static final DecimalFormat timeFormat = new DecimalFormat("00");

    /**
     * The last update time.
     */
    private static long lastServerUpdateTime = 0;

    /**
     * The last sync time
     */
    private static long lastServerSyncTime = 0;

    /**
     * The ID.
     */
    private long id = -1;

    /**
     * The start time of the taxiMeter run.
     */
    private long startTime = 0;

    /**
     * The end time of the taxiMeter run.
     */
    private long endTime = 0;

    /**
     * The distance value from GPS in the unit of meters.
     */
    private float distance = 0f;

    /**
     * The wait time in the units of seconds.
     */
    private long waitTime = 0;

    /**
     * If the time should be turned off, i.e. not increase anymore.
     */
    private boolean timeOff = false;

    /**
     * The start location.
     */
    private String startLocation;

    /**
     * The last known end location.
     */
    private String endLocation;

    /**
     * The current speed value.
     */
    private float currentSpreed = -1f;

    /**
     * The average speed value.
     */
    private float averageSpeed = -1f;

    /**
     * The rate type.
     */
    private int rateType = 1;

    /**
     * The extra's amount.
     */
    private int extras = 0;

    /**
     * The bearing.
     */
    private float bearing = 0f;

    /**
     * The last update time.
     */
    private long lastUpdateForTime = 0;

    /**
     * Stores the last known position.
     */
    private String lastKnownLocation;

    /**
     * Stores all previously known location details reported by the location services.
     */
    private List<String> locationDetails = new ArrayList<String>();

    /**
     * Dbhelper for saving this meter data.
     */
    private TaxiMeterDBHelper dbHelper;

    /**
     * Constructor.
     */
    public TaxiMeterData(TaxiMeterService service, TaxiMeterDBHelper dbHelper) {
        // Either argument may be null: stop() and reset() check service before using it, and
        // persist() skips saving when dbHelper is null or closed.
        this.service = service;
        this.dbHelper = dbHelper;
    }

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(long id) {
        // start() sets this to -1 before persisting; persist() then replaces it with the id that
        // the helper returns when that id is positive.
        this.id = id;
    }

    /**
     * @return the startTime
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @param startTime
     *            the startTime to set
     */
    public void setStartTime(long startTime) {
        Log.d(TAG, "setting meter startTime: " + startTime);
        this.startTime = startTime;
    }

    /**
     * @return the endTime
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * @param endTime
     *            the endTime to set
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * if the distance needs to be converted to miles.
     *
     * @return the distance
     */
    public float getDistance(boolean isMiles) {
        // The distance is stored in meters, and isMiles divides it by 1609.34; for example,
        // 3218.68 m is returned as 2.0 miles.
        return isMiles ? distance / 1609.3400f : distance;
    }

    /**
     * @param distance
     *            the distance to set
     */
    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * @return the waitTime
     */
    public long getWaitTime() {
        return waitTime;
    }

    /**
     * @param waitTime
     *            the waitTime to set
     */
    public void setWaitTime(long waitTime) {
        this.waitTime = waitTime;
    }

    /**
     * @return the timeOff
     */
    public boolean isTimeOff() {
        return timeOff;
    }

    /**
     * @param timeOff
     *            the timeOff to set
     */
    public void setTimeOff(boolean timeOff) {
        this.timeOff = timeOff;
    }

    /**
     * @return the lastUpdateForTime
     */
    public long getLastUpdateForTime() {
        return lastUpdateForTime;
    }

    /**
     * @param lastUpdateForTime
     *            the lastUpdateForTime to set
     */
    public void setLastUpdateForTime(long lastUpdateForTime) {
        this.lastUpdateForTime = lastUpdateForTime;
    }

    /**
     * @return the currentSpreed
     */
    public float getCurrentSpreed() {
        // The value is passed through AppUtils.formatNumberToCurrency and parsed back to a float,
        // so it keeps only the precision of that format; the unset value -1 and any value that is
        // not positive come back as 0.
        return currentSpreed > 0 ? Float.valueOf(AppUtils.formatNumberToCurrency(currentSpreed)) : 0;
    }

    /**
     * @param currentSpreed
     *            the currentSpreed to set
     */
    public void setCurrentSpreed(float currentSpreed) {
        this.currentSpreed = currentSpreed;
        // A negative average means no reading has been taken since start() or reset(), so the
        // first reading becomes the average.
        if (averageSpeed < 0) {
            averageSpeed = currentSpreed;
        } else {
            // This is a running halving, not a true mean, so recent readings weigh most: an
            // average of 10 with a reading of 20 gives 15, and a following reading of 30 gives
            // 22.5.
            averageSpeed = (averageSpeed + currentSpreed) / 2;
        }
    }

    /**
     * @return the averageSpeed
     */
    public float getAverageSpeed() {
        // Formatted the same way as getCurrentSpreed, and the unset value -1 is reported as 0.
        return averageSpeed > 0 ? Float.valueOf(AppUtils.formatNumberToCurrency(averageSpeed)) : 0;
    }

    /**
     * @param averageSpeed
     *            the averageSpeed to set
     */
    public void setAverageSpeed(float averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    /**
     * @return the rateType
     */
    public int getRateType() {
        return rateType;
    }

    /**
     * @param rateType
     *            the rateType to set
     */
    public void setRateType(int rateType) {
        // A change is ignored while the meter runs, so the rate used for the fare cannot change in
        // the middle of a run; this also applies to the reset to 1 in reset().
        if (!TaxiMeterService.isMeterRunning()) {
            this.rateType = rateType;
        }
    }

    /**
     * @return the extras
     */
    public int getExtras() {
        return extras;
    }

    /**
     * @param extras
     *            the extras to set
     */
    public void setExtras(int extras) {
        this.extras = extras;
    }

    /**
     * @return the bearing
     */
    public float getBearing() {
        return bearing;
    }

    /**
     * @param bearing
     *            the bearing to set
     */
    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    /**
     * @return the startLocation
     */
    public String getStartLocation() {
        return startLocation;
    }

    /**
     * @param startLocation
     *            the startLocation to set
     */
    public void setStartLocation(String startLocation) {
        this.startLocation = startLocation;
    }

    /**
     * @return the endLocation
     */
    public String getEndLocation() {
        return endLocation;
    }

    /**
     * @return the lastKnownLocation
     */
    public String getLastKnownLocation() {
        return lastKnownLocation;
    }

    /**
     * @param lastKnownLocation
     *            the lastKnownLocation to set
     */
    public void setLastKnownLocation(String lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;
    }

    /**
     * @return the locationDetails
     */
    public List<String> getLocationDetails() {
        return locationDetails;
    }

    /**
     * @param locationDetails
     *            the locationDetails to set
     */
    public void setLocationDetails(List<String> locationDetails) {
        this.locationDetails = locationDetails;
    }

    /**
     * Records the given location as the last known position.
     *
     * @param location
     *            object
     */
    public void updateLocation(Location location) {
        if (location != null) {
            // Coordinates are turned into their decimal text by string concatenation, so their
            // length depends on how many digits the double prints.
            String lat = "" + location.getLatitude(), lon = "" + location.getLongitude();
            // Text longer than 10 characters is cut to its first 9 characters, while text of
            // exactly 10 is kept; "-33.8688197" (11 characters) becomes "-33.86881".
            if (lat.length() > 10) {
                lat = lat.substring(0, 9);
            }
            if (lon.length() > 10) {
                lon = lon.substring(0, 9);
            }
            lastKnownLocation = lat + "," + lon;
            // Every non-null fix is appended, so the list holds the whole track of the run and is
            // sent with each server update.
            locationDetails.add(lastKnownLocation);
            // Only the first fix after start() clears it becomes the start location; later fixes
            // leave it unchanged.
            if (startLocation == null) {
                startLocation = lastKnownLocation;
            }
        }
    }

    /**
     * Calculates the current fare.
     *
     * @return fare
     */
    public double getFare() {
        double fare = 0;
        // A run that has not started (startTime 0) is charged 0, even though the distance amount
        // includes the flag drop.
        if (startTime > 0) {
            // In this branch, rounding to the increment applies only to the part above the flag
            // drop. For example, with a flag drop of 2.50, an increment of 0.20 and a distance
            // plus wait amount of 4.57, the part above is 2.07, its 0.07 cents round down to 0,
            // and the fare is 2 + 2.50 = 4.50.
            if (AppManager.isSavannah()) {
                // getDistanceAmount already includes the flag drop, so it is removed here and
                // added back after rounding.
                fare = getDistanceAmount() + getWaitTimeAmount() - MeterConfig.instance().getFlagDrop();
                double rateIncrement = MeterConfig.instance().getRateIncrementAmount();
                int dollars = (int) fare;
                double cents = fare - dollars;
                // The cents are split into whole increments plus a remainder. The remainder is
                // dropped unless it is strictly more than half an increment, in which case one
                // more increment is added.
                double retainderCents = (cents % rateIncrement);
                cents = cents - retainderCents;
                cents = cents + dollars + MeterConfig.instance().getFlagDrop();
                if (retainderCents > rateIncrement / 2) {
                    cents = cents + rateIncrement;
                }
                fare = cents;
            } else {
                // For example, an amount of 4.57 with an increment of 0.20 splits into 4 dollars
                // and 0.57 cents; the remainder of about 0.17 is more than 0.10, so the fare
                // becomes 4.40 + 0.20 = 4.60.
                fare = getDistanceAmount() + getWaitTimeAmount();
                double rateIncrement = MeterConfig.instance().getRateIncrementAmount();
                int dollars = (int) fare;
                double cents = fare - dollars;
                double retainderCents = (cents % rateIncrement);
                cents = cents - retainderCents;
                cents = cents + dollars;
                if (retainderCents > rateIncrement / 2) {
                    cents = cents + rateIncrement;
                }
                fare = cents;
            }
        }
        return fare;
    }

    /**
     * Calculates amount from distance.
     *
     * @return distance amount
     */
    private double getDistanceAmount() {
        // The flag drop is charged even with no distance, and it is the only charge when the rate
        // for the current rate type is null or not positive.
        double distAmount = MeterConfig.instance().getFlagDrop();
        Double rate = MeterConfig.instance().getRate(getRateType());
        if (rate != null && rate > 0) {
            double dist = getDistance(true);
            // Only the miles past the flag distance are billed; with a flag distance of 0.2, a
            // rate of 2.00 and 1.2 miles driven, the amount is flag drop + 2.00.
            if (dist > MeterConfig.instance().getFlagDistance()) {
                distAmount += (rate * (dist - MeterConfig.instance().getFlagDistance()));
            }
        }
        return distAmount;
    }

    /**
     * Calculate the amount from time.
     *
     * @return time amount
     */
    private double getWaitTimeAmount() {
        double timeAmt = 0;
        // The flag time is taken in the same unit as waitTime, which the hourly conversion below
        // treats as seconds; wait time at or below the flag time costs nothing.
        long time = getWaitTime() - MeterConfig.instance().getFlagTime();
        if (time > 0) {
            double timeInHrs = time;
            // For example, a waitTime of 900 with a flag time of 300 leaves 600 s, or 1/6 hour,
            // which at 30.00 per hour gives 5.00.
            timeInHrs = timeInHrs * 1.0000 / 3600;
            timeAmt = timeInHrs * MeterConfig.instance().getWaitTimeRatePerHour();
        }
        return timeAmt;
    }

    /**
     * Returns the total including Tax, Extras etc.
     *
     * @return total
     */
    public double getTotal() {
        // Each of getSubTotal and getTax recomputes the fare, so a total is built from three fare
        // computations on the current state.
        double total = getSubTotal(), tax = getTax();
        if (tax > 0) {
            total += tax;
        }
        return total;
    }

    /**
     * @return the sub total
     */
    public double getSubTotal() {
        double total = getFare();
        // Extras are whole amounts added after fare rounding, so they are not rounded to the
        // increment.
        if (extras > 0) {
            total += extras;
        }
        return total;
    }

    /**
     * @return the tax
     */
    public double getTax() {
        // Taxes are computed on the subtotal, which includes extras, and no tax of any kind
        // applies when the subtotal is 0.
        double tax = 0, total = getSubTotal();
        if (total > 0) {
            List<TaxBean> lstTaxes = MeterConfig.instance().getTaxes();
            if (lstTaxes != null && lstTaxes.size() > 0) {
                for (TaxBean taxBean : lstTaxes) {
                    // Entries with a rate of zero or less are skipped; percentage entries scale
                    // with the subtotal, and the others add a flat amount, so 8% and 1.00 on 10.00
                    // give 0.80 + 1.00 = 1.80.
                    if (taxBean.getTaxRate() > 0) {
                        if (taxBean.isPercentage()) {
                            tax += (total * taxBean.getTaxRate()) / 100;
                        } else {
                            tax += taxBean.getTaxRate();
                        }
                    }
                }
            }
        }
        return tax;
    }

    /**
     * Adds the distance.
     *
     * @param dist
     */
    public void addDistance(float dist) {
        // The run is written to the database on every call, so each distance update from the
        // caller costs a database save.
        distance = distance + dist;
        persist();
    }

    /**
     * Adds wait time into the meter data.
     *
     * @param time
     */
    public void addWaitTime(long time) {
        // Wait time is ignored while the timer is off or when the added time is zero or negative,
        // and nothing is persisted in that case.
        if (!isTimeOff() && time > 0) {
            if (waitTime > 0) {
                waitTime += time;
            } else {
                waitTime = time;
            }
            persist();
        }
    }

    /**
     * @return the fare
     */
    public String getFareDisplay() {
        // The display getters recompute each amount when called and format it through
        // AppUtils.formatNumberToCurrency.
        return AppUtils.formatNumberToCurrency(getFare());
    }

    /**
     * @return the extras
     */
    public String getExtrasDisplay() {
        return AppUtils.formatNumberToCurrency(getExtras());
    }

    /**
     * @return the sub total
     */
    public String getSubTotalDisplay() {
        return AppUtils.formatNumberToCurrency(getSubTotal());
    }

    /**
     * @return the tax
     */
    public String getTaxDisplay() {
        return AppUtils.formatNumberToCurrency(getTax());
    }

    /**
     * @return the total
     */
    public String getTotalDisplay() {
        return AppUtils.formatNumberToCurrency(getTotal());
    }

    /**
     * @return the distance amount
     */
    public String getDistAmountDisplay() {
        return AppUtils.formatNumberToCurrency(getDistanceAmount());
    }

    /**
     * @return the time amount
     */
    public String getTimeAmountDisplay() {
        long time = getWaitTime();
        StringBuilder ret = new StringBuilder();
        ret.append(AppUtils.formatNumberToCurrency(getWaitTimeAmount()));
        // Wait time in seconds is shown as minutes:seconds after the amount, so 125 s appears as
        // "(02:05)"; the "00" format pads to two digits but does not cap the minutes, so 6000 s
        // shows "100:00".
        ret.append(" (").append(timeFormat.format(time / 60)).append(":").append(timeFormat.format(time % 60)).append(")");
        return ret.toString();
    }

    /**
     * @return the distance
     */
    public String getDistanceDisplay() {
        // The distance is shown in miles, with the currency number format giving it a fixed number
        // of decimals.
        return AppUtils.formatNumberToCurrency(getDistance(true));
    }

    public void start() {
        Log.d(TAG, "setting startTime to currecnt time when meter is started");

        // MeterConfig is initialized on the first start, so the rates and taxes used by the fare
        // getters are available from here on.
        if (!MeterConfig.instance().isInitialized()) {
            MeterConfig.instance().initialize();
        }
        // The start time is set first, since getFare returns 0 until startTime is positive.
        setStartTime(System.currentTimeMillis());
        setLastUpdateForTime(System.currentTimeMillis());
        lastServerUpdateTime = 0;
        setEndTime(0);
        setDistance(0f);
        setWaitTime(0);
        setCurrentSpreed(-1f);
        // This must follow setCurrentSpreed(-1f), which would otherwise leave the average at -1
        // halved with the old average; setting it to -1 here marks it as unset for the next
        // reading.
        setAverageSpeed(-1f);
        setLastUpdateForTime(0);
        // Whether wait time is counted starts from the configured default for every run.
        setTimeOff(MeterConfig.instance().isWaitTimerOff());
        setExtras(0);
        // a new run: a new row, and none of the last run's locations
        setId(-1);
        setStartLocation(null);
        endLocation = null;
        setLocationDetails(new ArrayList<String>());
        // Persisting before sending gives the run its database id, which the server request reads
        // through TaxiMeterService.data.
        persist();
        sendMeterDataToServer();
    }

    public void stop() {
        // The end location is the last recorded fix, or null if no fix arrived during the run.
        endTime = System.currentTimeMillis();
        lastServerUpdateTime = 0;
        endLocation = lastKnownLocation;
        // stopMeter is called only when a service was passed to the constructor.
        if (TaxiMeterData.this.service != null) {
            TaxiMeterData.this.service.stopMeter();
        }
        // A failure to reach the backseat device is logged and swallowed, so the save and server
        // update below still happen.
        try {
            AppUtils.sendMeterDataToBackseat();
        } catch (Exception e) {
            Log.w(TAG, "error while trying to send meter data to BSM, error message '" + e.getMessage() + "'", e);
        }
        // The ended run is saved before sending, so the end time is stored even if the server
        // request fails.
        persist();

        // Because endTime is now set, a SUCCESS reply to this request marks the stored run as
        // synced.
        sendMeterDataToServer();
    }

    /**
     * Resets all data.
     */
    public void reset() {
        // Unlike start(), this keeps the id, start location and location list, and it does not
        // persist the cleared values.
        setStartTime(0);
        setEndTime(0);
        setDistance(0f);
        setWaitTime(0);
        setCurrentSpreed(-1f);
        setAverageSpeed(-1f);
        setExtras(0);
        setLastUpdateForTime(0);
        setTimeOff(MeterConfig.instance().isWaitTimerOff());
        // This reset to the default rate type takes effect only when the meter is not running.
        setRateType(1);
        // The broadcast comes from TaxiMeterService's static method, but it is sent only when this
        // instance has a bound service.
        if (TaxiMeterData.this.service != null) {
            TaxiMeterService.sendBroadcast();
        }
    }

    /**
     * Saves this meter data to the database.
     */
    public void persist() {
        // Saving is skipped without error when there is no helper or it is closed, so the
        // in-memory run can drift from the stored one.
        if (dbHelper != null && !dbHelper.isClosed()) {
            long id = dbHelper.save(this);
            // Only a positive id replaces the current one, so a save that returns 0 or a negative
            // value keeps the earlier id.
            if (id > 0) {
                this.id = id;
            }
            Log.d(TAG, "meter data persisted for id '" + id + "', startTime: " + getStartTime());
        }
    }

    /** Request queue where all request will be sent **/
    private static RequestQueue mRequestQueue;

    /**
     * The queue is created once and shared by every instance through the static field; later calls
     * reuse it.
     */
    private static void initRequestQueue() {
        if (mRequestQueue == null) {
            // With no cache, every post goes to the network and no response is reused.
            Cache cache = new NoCache();
            // Setup the network to use the newly created cache
            Network java7Network = new BasicNetwork(new HurlStack());

            // Instantiate the RequestQueue with the cache and network.
            mRequestQueue = new RequestQueue(cache, java7Network);

            // Starts queue processing.
            mRequestQueue.start();
        }
    }

    public synchronized void syncMeterDataWithServer() {
        // Batch syncs run at most once every 15 minutes (900,000 ms), counted across all instances
        // because the timestamp is static, and only when a non-blank cab number is known.
        if ((lastServerSyncTime == 0 || System.currentTimeMillis() - lastServerSyncTime > (15 * 60 * 1000)) && AppManager.getCabData() != null
                && AppManager.getCabData().getCabNumber() != null && !"".equals(AppManager.getCabData().getCabNumber().trim())) {
            // The time is recorded before the rows are read, so a sync that finds nothing or fails
            // still waits the full interval before the next try.
            lastServerSyncTime = System.currentTimeMillis();
            // Rows are taken from the database, not from memory, so the batch can include earlier
            // runs as well as the current one.
            final List<MeterDataBean> beans = dbHelper.findMeterDataToSync();
            if (beans != null && beans.size() > 0) {
                try {
                    // Request a HttpServlet response from the provided URL.

                    // prepare success and error listener.
                    Response.Listener<String> responseListener = new Response.Listener<String>() {
                        @Override
                        public void onResponse(String responseTxt) {
                            Log.w(TAG, "sync meter data to server successful, response text: " + responseTxt);
                            // The rows are marked synced and cleaned up only when the reply body
                            // is exactly SUCCESS; any other 2xx reply is logged and leaves them
                            // unsynced.
                            if ("SUCCESS".equals(responseTxt)) {
                                for (MeterDataBean bean : beans) {
                                    dbHelper.markDataAsSynced(bean);
                                }
                                dbHelper.cleanup();
                            }
                        }
                    };
                    // Failures are only logged; the rows stay unsynced and are picked up again
                    // when a later sync runs after the interval.
                    Response.ErrorListener errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            StringBuilder errMsg = new StringBuilder().append("Error occurred while sending meter data to server, ");
                            if (error != null) {
                                errMsg.append("error code '");
                                if (error.networkResponse != null) {
                                    errMsg.append(error.networkResponse.statusCode);
                                } else {
                                    errMsg.append("unknown");
                                }

                                errMsg.append("', message '").append(error.getMessage()).append("'");
                            } else {
                                errMsg.append("unknown error");
                            }
                            Log.w(TAG, errMsg.toString());
                        }
                    };

                    // String URL and request method.
                    String serverURL = AppManager.primaryURL;
                    // A slash is added only when missing, so primaryURL works with or without a
                    // trailing slash.
                    if (!serverURL.endsWith("/")) {
                        serverURL = serverURL + "/";
                    }
                    serverURL += "mdt/svc/meter/sync";

                    StringRequest postRequest = new StringRequest(Request.Method.POST, serverURL, responseListener, errorListener) {
                        @Override
                        public byte[] getBody() {
                            // The JSON is built when Volley asks for the body and is encoded with
                            // the platform default charset.
                            String jsonString = AppUtils.toJson(beans);
                            Log.d(TAG, "sendMeterDataToServer() - request body: " + jsonString);
                            return jsonString.getBytes();
                        }

                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> headers = new HashMap<String, String>();
                            String authString = AppUtils.getMDTAuthHeaderValue();
                            // Content-Type and Authorization are both sent only when a non-blank
                            // auth value exists; otherwise the request goes out with no extra
                            // headers.
                            if (authString != null && !"".equals(authString.trim())) {
                                headers.put("Content-Type", "text/plain");
                                headers.put("Authorization", authString);
                            }
                            return headers;
                        }

                        @Override
                        protected Response<String> parseNetworkResponse(NetworkResponse response) {
                            // A 204 No Content reply is turned into an error, so it reaches the
                            // error listener and the rows are not marked synced.
                            if (response.statusCode == 204) {
                                return Response.error(new VolleyError(response));
                            } else {
                                return super.parseNetworkResponse(response);
                            }
                        }
                    };

                    // The shared queue must exist before the cancelAll and add calls below use
                    // mRequestQueue.
                    initRequestQueue();

                    // cancel all previous request and then send meter data which is latest.
                    postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
                    try {
                        // The filter matches every request, so this drops every pending request in
                        // the shared queue, including single-run updates, and leaves only the
                        // newest one queued.
                        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                            @Override
                            public boolean apply(Request<?> request) {
                                return true;
                            }
                        });
                    } catch (Exception e) {
                    }
                    // The request runs on Volley's threads, so the listeners above run after this
                    // method has returned and released its lock.
                    mRequestQueue.add(postRequest);
                } catch (Exception e) {
                    Log.w(TAG, "error while sending meter data to server", e);
                }
            }
        }
    }

    /**
     * Sends meter data to server.
     */
    private synchronized void sendMeterDataToServer() {
        // The data posted is read from TaxiMeterService.data rather than from this instance, and
        // nothing is sent without a non-blank cab number.
        if (TaxiMeterService.data != null && AppManager.getCabData() != null && AppManager.getCabData().getCabNumber() != null
                && !"".equals(AppManager.getCabData().getCabNumber().trim())) {
            // The values are copied into the bean when this method is called, so the fare and tax
            // sent are those at call time, not at send time.
            final MeterDataBean bean = new MeterDataBean();
            bean.setId(TaxiMeterService.data.getId());
            bean.setCabNumber(AppManager.getCabData().getCabNumber());
            bean.setFleetId(AppManager.getCabData().getFleetId());
            bean.setStartTime(TaxiMeterService.data.getStartTime());
            bean.setEndTime(TaxiMeterService.data.getEndTime());
            bean.setDistance(TaxiMeterService.data.getDistance(true));
            bean.setExtras(TaxiMeterService.data.getExtras());
            bean.setRateType(TaxiMeterService.data.getRateType());
            bean.setRate(MeterConfig.instance().getRate(bean.getRateType()));
            bean.setFare(TaxiMeterService.data.getFare());
            bean.setTax(TaxiMeterService.data.getTax());
            bean.setTimeOff(TaxiMeterService.data.isTimeOff());
            bean.setWaitTime(TaxiMeterService.data.getWaitTime());
            bean.setLocationDetails(TaxiMeterService.data.getLocationDetails());

            try {
                // Request a HttpServlet response from the provided URL.

                // prepare success and error listener.
                Response.Listener<String> responseListener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseTxt) {
                        Log.i(TAG, "send meter data to server successful, response text: " + responseTxt);
                        // Only an ended run that has a database id is marked synced; updates sent
                        // at start have no end time and stay unsynced even on SUCCESS.
                        if ("SUCCESS".equals(responseTxt) && bean.getEndTime() > 0 && bean.getId() > 0) {
                            dbHelper.markDataAsSynced(bean);
                            Log.i(TAG, "meter data marked as synced with server");
                        }
                    }
                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        StringBuilder errMsg = new StringBuilder().append("Error occurred while sending meter data to server, ");
                        if (error != null) {
                            errMsg.append("error code '");
                            if (error.networkResponse != null) {
                                errMsg.append(error.networkResponse.statusCode);
                            } else {
                                errMsg.append("unknown");
                            }
                            errMsg.append("', message '").append(error.getMessage()).append("'");
                        } else {
                            errMsg.append("unknown error");
                        }
                        Log.w(TAG, errMsg.toString());
                    }
                };

                String serverURL = AppManager.primaryURL;
                if (!serverURL.endsWith("/")) {
                    serverURL = serverURL + "/";
                }
                // Single-run updates go to a different endpoint from the batch sync, but they use
                // the same headers, 204 handling and queue.
                serverURL += "mdt/svc/meter/update";

                StringRequest postRequest = new StringRequest(Request.Method.POST, serverURL, responseListener, errorListener) {
                    @Override
                    public byte[] getBody() {
                        String jsonString = AppUtils.toJson(bean);
                        Log.d(TAG, "sendMeterDataToServer() - request body: " + jsonString);
                        return jsonString.getBytes();
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<String, String>();
                        String authString = AppUtils.getMDTAuthHeaderValue();
                        if (authString != null && !"".equals(authString.trim())) {
                            headers.put("Content-Type", "text/plain");
                            headers.put("Authorization", authString);
                        }
                        return headers;
                    }

                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        // A 204 reply is routed to the error listener, so the run is not marked
                        // synced.
                        if (response.statusCode == 204) {
                            return Response.error(new VolleyError(response));
                        } else {
                            return super.parseNetworkResponse(response);
                        }
                    }
                };

                initRequestQueue();

                // Each attempt times out after 5000 ms and is retried once with a backoff
                // multiplier of 1, so the retry gets the same timeout.
                postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
                try {
                    // Clearing the queue here also cancels any batch sync still pending, and that
                    // sync cannot run again until its 15-minute interval has passed.
                    mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                        @Override
                        public boolean apply(Request<?> request) {
                            return true;
                        }
                    });
                } catch (Exception e) {
                }
                mRequestQueue.add(postRequest);
            } catch (Exception e) {
                Log.w(TAG, "error while sending meter data to server", e);
            }
        } else {
            // The log shows whether the shared run was null and which cab number was seen, which
            // helps tell the two causes of a skipped send apart.
            Log.w(
                    TAG,
                    new StringBuilder().append("failed to send meter data to server, is data null? ")
                            .append((TaxiMeterService.data == null)).append(", cab number: ")
                            .append(AppManager.getCabData() != null ? AppManager.getCabData().getCabNumber() : null).toString());
        }
    }

    /** Service bound to this meter **/
    private TaxiMeterService service;
}
