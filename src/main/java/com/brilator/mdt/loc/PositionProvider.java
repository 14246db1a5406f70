package com.brilator.mdt.loc;

import android.location.Location;
import android.util.Log;

import com.brilator.gps.databeans.AutoZoneDataBean;
import com.brilator.gps.databeans.Coordinate;
import com.brilator.gps.databeans.ZoneDataBean;
import com.brilator.gps.zones.ZoneTypeConstants;
import com.brilator.loc.LocationManager;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.gps.GPSConstants;
import com.brilator.mdt.gps.GPSService;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.tasks.SendSchoolGPSMsgTask;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.util.AppUtils;

import java.io.InputStream;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * This class captures the current latitude and longitude of the cab.
 */
public class PositionProvider extends Thread
{

  /** Tag for logging in Android Logcat. */
  private static final String TAG = "PositionProvider";

  public static final String AUTO_ZONE_INTERVAL_PROPERTY = "autoZoneInterval";

  static final int LOCK_AFTER_COUNT = 5;

  static final byte CHANGE_AFTER_COUNT = 3;

  private static final DecimalFormat speedFormat = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
  private static final DecimalFormat coordFormat = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));

  private static long lastMovementTime = -1;
  private static boolean moving = false;

  public static final String NO_DEVICE = "Finding GPS Reader";


  String ip = "";
  int port;

  Socket sock = null;

  private final PositionData posData = new PositionData();

  String lon = null;
  String lat = null;
  String speed = null;
  ZoneDataBean currentZone = null;
  String currentChannel = null;
  ZoneDataBean fromZone = null;
  boolean zoneInserted = false;
  Date autoZoneTime = null;
  private int autoZoneInterval;
  byte zoneChangeCount = 0;
  long lastSampleTime = 0;
  int lastLON = 0;
  int lastLAT = 0;
  int movRec = 0;
  boolean isDeactivated = false;

  Coordinate lastPos = new Coordinate("0.0", "0.0");

  long lastSpeedWarningTime = 0;
  int speedWarningCount = 0;
  int violationSpeed = 0;
  int allowedSpeed = 0;
  ZoneDataBean violationZone = null;

  int expandedZoneCount = 0;

  public static boolean isMoving() {
    return moving;
  }

  public PositionProvider()
  {
    Date currentTime = Calendar.getInstance().getTime();
    this.autoZoneTime = currentTime;

    lastMovementTime = System.currentTimeMillis();

    // A missing file or a missing or non-numeric port ends in the catch below, and the thread is
    // never started.
    InputStream is = getClass().getResourceAsStream("/positionprovider.properties");

    Properties props = new Properties();
    try
    {
      props.load(is);
      ip = props.getProperty("position.provider.ip");
      port = Integer.parseInt(props.getProperty("position.provider.port"));

      final String auto = props.getProperty(AUTO_ZONE_INTERVAL_PROPERTY);
      if (auto != null)
      {
        setAutoZoneInterval(Integer.parseInt(auto));
      }

      // Started only after ip, port and the interval have been read.
      start();
    }
    catch (Exception ex)
    {
      Log.w(TAG, "", ex);
    }
    finally
    {
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (Exception ex)
        {
          // ignored
        }
      }
    }

  }

  /**
   * @param autoZoneInterval the autoZoneInterval to set
   */
  public void setAutoZoneInterval(int autoZoneInterval)
  {
    this.autoZoneInterval = autoZoneInterval;
  }

  public PositionData getPositionData()
  {
    return posData;
  }

  /**
   * @return the lastPos
   */
  public Coordinate getLastPos()
  {
    return lastPos;
  }

  /**
   * @param lastPos the lastPos to set
   */
  public void setLastPos(Coordinate lastPos)
  {
    // Null or empty coordinates are ignored, so lastPos always keeps usable strings. A null
    // argument throws.
    if (lastPos.getLatitude() != null && lastPos.getLongitude() != null
        && !"".equals(lastPos.getLatitude()) && !"".equals(lastPos.getLongitude()))
    {
      this.lastPos = lastPos;
    }
  }

  public void handleGPSStatusChange(int event)
  {
    if (GPSConstants.GPS_ENABLED == event)
    {
      AppManager.getStatusData().setGPSEnabled(true);
    }
    else if (GPSConstants.GPS_DISABLED == event)
    {
      AppManager.getStatusData().setGPSEnabled(false);
      AppManager.setGPSStatus(false);

      MsgManager.sendMessage("6", false);
      // Restarts the zone debounce so the count cannot carry over across the status change.
      zoneChangeCount = 0;
    }
    else if (GPSConstants.GPS_STATUS_AVAILABLE == event)
    {
      AppManager.getStatusData().setGpsStatus(event);
    }
    else if (GPSConstants.GPS_STATUS_UNAVAILABLE == event || GPSConstants.GPS_STATUS_TEMP_UNAVAILABLE == event)
    {
      AppManager.getStatusData().setGpsStatus(event);

      // location may not be accurate, clear all current values
      lon = "";
      lat = "";
      speed = "";
      synchronized (posData)
      {
        posData.setLongitude(lon);
        posData.setLatitude(lat);
        posData.setSpeed(speed);
      }
    }

  }

  /**
   * The PositionProvider simply receive the location updates from the {@link GPSService} and use it as needed.
   * 
   * @param gpsLocation
   */
  public void handleGPSLocation(Location gpsLocation, GPSService gpsService)
  {
    if (gpsLocation != null)
    {
      // check if location is mock
      try{
        // we allow the use of mock location for test cabs
        if(!AppManager.getCabData().isTestCab()){
          if(AppUtils.isMockGPSLocation(gpsService, gpsLocation)){
          	if(gpsService != null){
          		// remove listener to avoid processing next fake GPS locations
          		gpsService.removeListener();
          	}
            AppManager.handleMockLocation();
            Log.d(TAG, "GPS locations received from mock location");
            return;
          }
        }
      }catch(Exception e){
        // disregard error
        Log.w(TAG, "error while trying to validate if GPS is spoofed", e);
      }

      handleLocationUpdate(gpsLocation.getLatitude(), gpsLocation.getLongitude(), gpsLocation.getSpeed(), gpsLocation.getTime());
    }
  }

  private void handleLocationUpdate(final double lat, final double lng, final float speed, final long sampleTime)
  {
    // Read before setPositionData so the change check below compares against the zone published so
    // far.
    ZoneDataBean lastZone = posData.getZone();
    setPositionData(lat, lng, speed, sampleTime);

    if (LocationManager.getInstance() != null && AppManager.isInitialized())
    {
      ZoneDataBean newZone = currentZone;
      String newChannel = currentChannel;
      if(AppManager.getStatusData().isTenEight()){
        // a 10-8 cab is treated as having no previous zone so its zone update goes out again
        lastZone = null;
      }
      
      boolean isInExpandedZone = false;
      boolean isInGrayZone = false;
      // Also refreshes the lat, lon and speed fields used by the title below.
      Coordinate c = calculateCoordinate(lat, lng, speed);
      if (AppManager.getStatusData().isCabPosted())
      {
        if (AppManager.getStatusData().isCabPostedFromExpandedZone())
        {
          final String z = LocationManager.getInstance().locatePoint(c, ZoneTypeConstants.ZONE_TYPE_ID_MATCHING);
          if ("OUT OF BOUNDS".equalsIgnoreCase(z) || z.startsWith("329") || z.startsWith("328"))
          {
            expandedZoneCount++;
            // The count is reset only when the posting expires, so readings outside it accumulate
            // across returns inside.
            if (expandedZoneCount > 30) // expire the expanded zone posting after 30 readings outside of it
            {
              expandedZoneCount = 0;
              AppManager.getStatusData().setCabPostedFromExpandedZone(false);
            }
            else
            {
              Log.d(TAG, "expanded zone count is: " + expandedZoneCount);
            }
          }

        }
        if (AppManager.getStatusData().isCabPostedFromExpandedZone())
        {
          final String z = LocationManager.getInstance().locatePoint(c, ZoneTypeConstants.ZONE_TYPE_ID_AIRPORTS_EXPANDED);
          if (!"OUT OF BOUNDS".equalsIgnoreCase(z))
          {
        		// While inside the expanded area, the zone is refreshed but never changed.
        		posData.setZone(newZone); // just update the zone so it does not expire

          	isInExpandedZone = true;
          }

        }
      }

      if (AppManager.getStatusData().isCabPostedFromExpandedZone())
      {
        final String z = LocationManager.getInstance().locatePoint(c, ZoneTypeConstants.ZONE_TYPE_ID_GRAY);
        if (!"OUT OF BOUNDS".equalsIgnoreCase(z))
        {
          isInGrayZone = true;
        }

      }
      
      if(!isInExpandedZone){ // disable moving around zones when riding in EZ zone
      

      if (newZone != null && (lastZone == null || !newZone.getZoneKeypad().equalsIgnoreCase(lastZone.getZoneKeypad())))
      {
        AppManager.setGPSStatus(true);

        if (!"".equals(newZone.getZoneKeypad()))
        {
          // wait for several consecutive readings before taking the new zone
          if (++zoneChangeCount <= PositionProvider.CHANGE_AFTER_COUNT)
          {
            return;
          }
          zoneChangeCount = 0; // reset
          posData.setZone(newZone);
          // clear the 10-8 state once a new zone has been taken
          AppManager.getStatusData().setTenEight(false);
            
          boolean channelUpdated = false; // used to retry the channel change after a short pause

          if("Auto".equalsIgnoreCase(AppManager.getChannelMode())){
            // accommodate possible ramp from 329 mode
            if(AppManager.isSouthCab() && isInGrayZone){ 
              newChannel = "A";
            }
          }
            
          if (newChannel != null && !newChannel.equals(posData.getChannel()))
          {
            AppManager.sendChannelChangeMessage(newChannel, false);
            channelUpdated = true;
          }
            
            
          boolean result = false;
          // A posted cab with no previous zone, including a 10-8 cab, gets no zone change message,
          // and the channel retry below may run.
          if(!AppManager.getStatusData().isCabPosted() || lastZone != null){
            result = AppManager.sendZoneChangeMessage(newZone);
          }

          // send the channel change again if the zone change did not go out
          if (!result && channelUpdated)
          {
            try{
              // Blocks the location thread for one second before the single channel retry.
              Thread.sleep(1000);
            }catch(Exception e){
              // ignored
            }
            if (newChannel != null && !newChannel.equals(posData.getChannel()))
            {
              AppManager.sendChannelChangeMessage(newChannel, true);
            }
          }
        }
        else if(lastZone == null){
          // only do this first time and just save the zone when application starts for first time
          posData.setZone(newZone);
          // set channel first time also
          posData.setChannel(newChannel);
          
        }
      }
      else
      {
        // A reading in the published zone restarts the debounce, so only consecutive differing
        // readings count.
        zoneChangeCount = 0;
        AppManager.setGPSStatus(true);
      }
      
      }

      if (UIManager.getInstance() != null)
      {
        UIManager.getInstance().displayTitle("Pos: (" + this.lat + ", " + lon + ") Spd: " + formatSpeedInMiles(speed) + " Zone:" + currentZone.getZoneName(), true);
      }
    }
    else
    {
      Log.i(TAG, "Waiting for startup tasks.");
    }
  }

  private String formatSpeedInMiles(float speed)
  {
    // m/s to mph with one decimal: 10 m/s gives "22.4".
    return speedFormat.format(speed * 2.23694d);
  }

  private void setPositionData(double lat, double lng, float spd, long sampleTime)
  {
    try
    {
      speed = formatSpeedInMiles(spd);
    }
    catch (final Exception ex)
    {
      Log.d(TAG, "failed to format speed from gps location data, error '" + ex.getMessage() + "', ignored");
      speed = "";
    }
    // Distance traveled since last reading
    double nextDistance = 0.0d;
    Coordinate lastCoordinate = null;

    // check speed limit to trigger speed violation
    if(posData.getLatitude()!=null && posData.getLongitude()!=null && !"".equals(posData.getLatitude().trim()) && !"".equals(posData.getLongitude().trim())){
      // calculate distance between current coordinates and last position
      Coordinate curCoordinate = calculateCoordinate(lat, lng, spd);
      lastCoordinate = new Coordinate(posData.getLatitude().trim(), posData.getLongitude().trim());
      nextDistance = AppUtils.calculateDistance(lastCoordinate, curCoordinate);

      // check if speed is not greater than .03 miles/sec
      long distDuration = (sampleTime - lastSampleTime);

      if(nextDistance < 0){
        return;  // invalid
      }
      // Rejects a jump faster than 0.03 miles per second (108 mph), treating the distance as
      // miles: with readings 2000 ms apart, more than 0.06 miles is dropped. A rejected reading
      // leaves lastSampleTime and posData unchanged, so the next reading is measured against the
      // last accepted position over the longer interval.
      if(nextDistance > 0.03d * (((double)distDuration)/1000d)){ // speed faster than 108 mph
        // bad reading, ignored unless the last sample is older than a minute
        if((System.currentTimeMillis() - lastSampleTime)<60000){
          return;
        }
      }
      // end speed calculation check

      ZoneDataBean zdb = null; // temp zone to keep track of speed limit
      if(speedWarningCount<2){ // only poll the db to get speed limit if actually needed
          // Converts m/s to whole mph, truncating: 20 m/s is 72 km/h, 44.7 mph, giving 44.
          int gpsSpeed = (int)(spd * 60.0F * 60.0F / 1000.0F * 0.621371F); // speed in mph
          int speedLimit = 72;
          if(gpsSpeed > 10)
          {
        	  zdb = LocationManager.getInstance().getSpeedZone(curCoordinate);
        	  if (zdb == null)
        	  {
        	    speedLimit = 72;

        	  } 
        	  else
        	  {
        	       // A non-numeric limit throws out of this method and up through
        	       // handleGPSLocation.
        	       speedLimit = Integer.valueOf(zdb.getMaxCapacity());
    	       // zone 30900 allows 5 mph more unless the order town is O'Hare
    	       if("30900".equals(zdb.getZoneId()) && !"O'Hare".equalsIgnoreCase(AppManager.getOrderTown())){
    	    	   speedLimit = speedLimit + 5;
    	       }
        	  }
          }

          if(speedLimit < 0){
            speedLimit = 72; // default speed of 72 MPH
          }

          // A limit of 0 disables the check. Only the worst excess seen so far is kept, and the
          // message goes out when the count reaches 2, so two violating readings in a row report
          // once.
          if(gpsSpeed > speedLimit && speedLimit>0){
              speedWarningCount++;
              if(lastSpeedWarningTime == 0){
                lastSpeedWarningTime = System.currentTimeMillis();
                violationSpeed = gpsSpeed;
                allowedSpeed = speedLimit;
                violationZone = zdb;
              }
              else{
            	if((gpsSpeed - speedLimit) > (violationSpeed - allowedSpeed)){
                  violationSpeed = gpsSpeed;
                  allowedSpeed = speedLimit;
                  violationZone = zdb;
                }
                if(speedWarningCount==2){
                  String zoneName = ""; // make sure not to use previous value
                  if(violationZone!=null){
                    zoneName = violationZone.getZoneId();
                  }
                  MsgManager.sendMessage("SPD" + violationSpeed + " " + allowedSpeed + " " + zoneName, true);
                }
              }
          }
          else{ // reduce count
            // Each reading within the limit takes one warning back off, so alternating readings
            // never reach 2.
            if(speedWarningCount > 0){
              speedWarningCount--;
            }
          }

      } // end of speed check

    }
    // else ignore first coordinate sample received since we need at least 2
    if(System.currentTimeMillis() - lastSpeedWarningTime > 600000){ // reset the speed warning after 10 minutes
      speedWarningCount = 0;
      lastSpeedWarningTime = 0;
      violationSpeed = 0;
      allowedSpeed = 0;
    }

    detectMovement(spd);
    if (LocationManager.getInstance() != null)
    {
      calculateZone(lat, lng, spd);
    }
    if (AppManager.isInitialized())
    {
      // next call to decide if GPS message should go out
      sendGPSMessage();   
    }
    // Set only for readings that passed the jump check.
    lastSampleTime = sampleTime;

    synchronized (posData)
    {
      posData.setLongitude(lon);
      posData.setLatitude(this.lat);
      posData.setSpeed(speed);
    }

    if (LocationManager.getInstance() != null)
    {
      ProgressToOrder.handleProgressTowardsOrder(posData);
    }
  }

  private void sendGPSMessage(){
    // One thread per reading. Each thread locks the provider instance, so sends run one at a time,
    // and each reads the lat, lon and speed fields as they are when it runs.
    new Thread(new Runnable() { // need to use thread to avoid interface crashing due to network exception
      public void run() {
        // this will make sure all threads are running and executed in synch)
        synchronized (AppManager.getPosProvider()){
          if(lat!=null && !"".equals(lat.trim()) && lon!=null && !"".equals(lon.trim()) && lastPos!=null && lastPos.getLatitude()!=null && !"".equals(lastPos.getLatitude().trim()) && lastPos.getLongitude()!=null && !"".equals(lastPos.getLongitude().trim())){
            boolean onOrder = false;
            if(AppManager.getStatusData()!=null && AppManager.getStatusData().cabHasOrder()){
              onOrder = true;
            }
            long timeDiff = System.currentTimeMillis() - MsgManager.getGpsMsgTime();

            // message goes out every 30 sec for all cabs and every 15 sec when the cab is on order
            if((onOrder && timeDiff>15000) || (timeDiff>30000)){
              String msg = "GPS " + ((speed!=null && !"".equals(speed.trim()))? speed.trim() : "");
              // Between 30 and 60 seconds off order, a message goes only after a move of over 100
              // yards. For example, 45 seconds and 80 yards sends nothing. After 60 seconds it is
              // sent regardless of distance.
              if(!onOrder && timeDiff <= 60000){
            	// not on order and last message under a minute old: only send if moved more than 100 yards
                double distance = 0;
                Coordinate curPos = new Coordinate(lat, lon);
                distance = AppUtils.calculateDistance(curPos, lastPos);
                if(distance > 0 && AppUtils.getDistanceInYards(distance) > 100){
                  MsgManager.sendMessage(msg.trim(), true);
                }
              }
              else{
                MsgManager.sendMessage(msg.trim(), true);
              }
            }
            // Runs whenever the position fields are filled, whatever the throttle above decided.
            SendSchoolGPSMsgTask.execute();
          }
        }
      }
    }).start();
  }

  private Coordinate calculateCoordinate(double lat, double lng, float speed)
  {
    try
    {
      Coordinate c;
      // Also sets the speed, lat and lon fields: speed formatted in mph, coordinates
      // rounded to at most six decimals. The returned Coordinate keeps full double precision.
      this.speed = formatSpeedInMiles(speed);
      lon = coordFormat.format(lng);
      this.lat = coordFormat.format(lat);

      c = new Coordinate(Double.toString(lat), Double.toString(lng));
      return c;
    }
    catch (Exception ex)
    {
      Log.w(TAG, ex.getMessage());
    }

    return null;
  }

  private String calculateZone(double lat, double lng, float speed)
  {

    Date currentTime = Calendar.getInstance().getTime();
    // After a zone is inserted, the lookup runs again only once autoZoneInterval seconds have
    // passed. With the default of 0, every later reading recomputes.
    if (zoneInserted && currentTime.getTime() <= autoZoneTime.getTime())
    {
      return null;
    }

    try
    {

      Calendar cal = Calendar.getInstance();
      cal.setTime(currentTime);
      // The next deadline is set before the lookup, so a failed lookup still waits a full
      // interval.
      cal.add(Calendar.SECOND, autoZoneInterval);
      autoZoneTime = cal.getTime();

      Coordinate c = calculateCoordinate(lat, lng, speed);
      ZoneDataBean zone = LocationManager.getInstance().getZone(c);

      String keypadZone = "";
      if (zone != null)
      {
        keypadZone = zone.getZoneKeypad();
      }
      else
      {
        zone = new ZoneDataBean();
      }

      AutoZoneDataBean bean = null;

      // check for current auto zone.
      if (fromZone != null && keypadZone.equalsIgnoreCase(fromZone.getZoneKeypad()))
      {
        currentZone = fromZone;
      }
      else
      {
        if (fromZone == null)
        {
          fromZone = zone;
        }

        zoneInserted = false;

        bean = new AutoZoneDataBean();

        bean.setToZone(zone);
        bean.setFromZone(fromZone);

        fromZone = zone;

        // An empty keypad clears fromZone and makes the deadline now, so the next reading looks
        // the zone up again.
        if (zone == null || zone.getZoneKeypad().equalsIgnoreCase(""))
        {
          fromZone = null;
          autoZoneTime = currentTime;
        }
      }

      final String ZONE_A = "1";
      final String ZONE_B = "2";
      final String ZONE_C = "3";
      final String ZONE_M = "4";
      final String ZONE_AG = "5";
      final String ZONE_LA = "6";
      final String ZONE_P = "7";
      final String ZONE_HT = "8";
      final String ZONE_VN = "11";
      final String ZONE_OC = "12";
      final String ZONE_NT = "13";
      final String ZONE_IO = "14";
      final String ZONE_RN = "15";
      final String ZONE_LC = "16";
      final String ZONE_MF = "17";
      final String ZONE_SF = "18";
      final String ZONE_AGA = "19";
      final String ZONE_SA = "20";
      final String ZONE_MO = "21";
      final String ZONE_SG = "22";
      final String ZONE_OF = "23";
      final String ZONE_BF = "24";
      final String ZONE_LI = "27";
      final String ZONE_BXC = "28";
      final String ZONE_BRO = "29";
      final String ZONE_GC = "30";
      final String ZONE_HC = "31";
      final String ZONE_SL = "32";
      final String ZONE_GTB = "33";
      final String ZONE_PA = "34";
      final String ZONE_BU = "35";

      final String ZONE_HV = "36";
      final String ZONE_RD = "37";
      final String ZONE_LI2 = "38";
      final String ZONE_LI3 = "39";

      final String ZONE_LE = "40";
      final String ZONE_BLUE = "41";
      final String ZONE_ACE = "47";
      final String ZONE_FRA = "48";

      // if the current zone was not processed yet, pick the channel for its region
      if (!zoneInserted && bean != null)
      { // find the zone we should be using
        currentZone = bean.getToZone();
        zoneInserted = true;
        zoneChangeCount = 0;
        if (zone != null)
        {
          String regionId = zone.getRegionId();
          if (ZONE_A.equals(regionId))
          {
            currentChannel = "B";
          }
          else if (ZONE_B.equals(regionId))
          {
            currentChannel = "C";
          }
          else if (ZONE_C.equals(regionId))
          {
            currentChannel = "A";
          }
          else if (ZONE_M.equals(regionId))
          {
            currentChannel = "M";
          }
          else if (ZONE_AG.equals(regionId))
          {
            currentChannel = "CCA";
          }
          else if (ZONE_LA.equals(regionId))
          {
            currentChannel = "AGA";
          }
          else if (ZONE_P.equals(regionId))
          {
            currentChannel = "P";
          }
          else if (ZONE_HT.equals(regionId))
          {
            currentChannel = "HT";
          }
          else if (ZONE_VN.equals(regionId))
          {
            currentChannel = "VN";
          }
          else if (ZONE_OC.equals(regionId))
          {
            currentChannel = "OCA";
          }
          else if (ZONE_NT.equals(regionId))
          {
        	currentChannel = "NTN";
          }
          else if (ZONE_IO.equals(regionId))
          {
            currentChannel = "IIN";
          }
          else if (ZONE_RN.equals(regionId))
          {
        	currentChannel = "RN";
          }
          else if (ZONE_LC.equals(regionId))
          {
        	currentChannel = "LCA";
          }
          else if (ZONE_MF.equals(regionId))
          {
            currentChannel = "MFL";
          }
          else if (ZONE_SF.equals(regionId))
          {
            currentChannel = "SFCA";
          }
          else if (ZONE_AGA.equals(regionId))
          {
            currentChannel = "ATLGA";
          }
          else if (ZONE_SA.equals(regionId))
          {
            currentChannel = "SCA";
          }
          else if (ZONE_MO.equals(regionId))
          {
            currentChannel = "MO";
          }
          else if (ZONE_SG.equals(regionId))
          {
            currentChannel = "SGA";
          }
          else if (ZONE_OF.equals(regionId))
          {
            currentChannel = "OFL";
          }
          else if (ZONE_BF.equals(regionId))
          {
            currentChannel = "BFL";
          }
          else if (ZONE_LI.equals(regionId))
          {
        	currentChannel = "LINY";
          }
          else if (ZONE_BXC.equals(regionId))
          {
        	currentChannel = "BXNY";
          }
          else if (ZONE_BRO.equals(regionId))
          {
        	currentChannel = "BRNY";
          }
          else if (ZONE_GC.equals(regionId))
          {
            currentChannel = "GCT";
          }
          else if (ZONE_HC.equals(regionId))
          {
        	currentChannel = "HCT";
          }
          else if (ZONE_SL.equals(regionId))
          {
            currentChannel = "SLO";
          }
          else if (ZONE_GTB.equals(regionId))
          {
        	currentChannel = "GTNY";
          }
          else if (ZONE_PA.equals(regionId))
         {
        	currentChannel = "PAZ";
         }
          else if (ZONE_BU.equals(regionId))
         {
        	currentChannel = "BMA";
         }          
          else if (ZONE_HV.equals(regionId))
          {
            currentChannel = "HV";
          }
          else if (ZONE_RD.equals(regionId))
          {
            currentChannel = "RD";
          }
          else if (ZONE_LI2.equals(regionId))
          {
        	currentChannel = "LINY";
          }
          else if (ZONE_LI3.equals(regionId))
          {
        	currentChannel = "LINY";
          }
          else if (ZONE_LE.equals(regionId))
         {
              currentChannel = "LEX";
	      }
          else if (ZONE_BLUE.equals(regionId))
          {
               currentChannel = "BLUE";
          }
          else if (ZONE_ACE.equals(regionId))
       	{
        	 currentChannel = "ACE";	 
       	}
          else if (ZONE_FRA.equals(regionId))
        	{
              currentChannel = "FRA";	  
        	}
        }
      }

      // Any exception here, including a null currentZone, ends in a null return.
      return currentZone.getZoneKeypad();
    }
    catch (Exception ex)
    {
      // ignored, no zone
    }
    return null;
  }

  private void detectMovement(float speed)
  {

    try
    {
      // Speed here is in m/s, so above 5 m/s (about 11 mph) counts as moving.
      if (speed > 5)
      {// consider moving
    	lastMovementTime = System.currentTimeMillis();

        hideScreen(true, speed);
      }
      else
      {
        // A single slow reading brings the count from any value down to 0.
        if (movRec > 1)
        {
          movRec = 1;
        }

        if (movRec > 0)
        {
          movRec--;
        }

        if (movRec == 0)
        {
          hideScreen(false, -1); // moving dialog
        }


        hideScreen(false, speed); // moving dialog
      }
    }
    catch (Exception e)
    {

    }

  }

  /**
   * Determines whether the cab has not moved for the given number of minutes.
   */
  public static boolean isStationary(int changeTime)
  {
    // The -1 start value counts as never moved. For example, with changeTime 5 the cab is
    // stationary 300000 ms after its last movement.
    return (lastMovementTime > 0) && ((lastMovementTime + (changeTime * 60000L)) < System.currentTimeMillis());
  }

  /**
   * Retrieves the time at which the cab counts as stationary after the given number of minutes without movement.
   * 
   * @return The last movement time plus the given minutes, in milliseconds.
   */
  public static long getStationaryTime(int time)
  {
    return lastMovementTime + (60000L * time);
  }

  public void handleDeviceRemoved()
  {
    hideScreen(true, -1);
  }

  public void hideScreen(boolean hide, double speed)
  {
    int max = 0;
    if (hide)
    {
      movRec++;
      if(UIManager.getInstance().isSchoolListFragmentShowing()){
        max = 10;
      }
      // The moving screen needs six consecutive fast readings, or sixteen while the school list
      // shows. The decrement below holds the count at the threshold, so each further fast reading
      // repeats the action.
      if (movRec <= 5+max)
      {
        return;
      }

      movRec--;
      moving = true;
    }
    else{
      moving = false;
    }

    if(hide &&  UIManager.getInstance() != null){
      if(UIManager.getInstance().isWebsiteScreenShowing() && UIManager.getInstance() != null && UIManager.getInstance().getActivity() != null){
        // exit the activity and go back to application
        UIManager.getInstance().getActivity().onBackPressed();
      }
      else if(!AppManager.getStatusData().cabHasOrder())
      {
        UIManager.getInstance().showMovementScreen();
      }
    }
  }

  /**
   * Counts readings like the double overload but never sets moving or shows a screen. With hide
   * false it does nothing.
   */
  public void hideScreen(boolean hide, int reading)
  {
    if (hide)
    {
      movRec++;
      int max = 0;
      if(UIManager.getInstance().isSchoolListFragmentShowing()){
        max = 10;
      }
      if (movRec <= (5+max))
      {
        return;
      }

      movRec--;
    }
  }

}
