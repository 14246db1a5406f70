/*
 * Runs two background polling threads and keeps a local database store of double orders and driver
 * messages. One thread asks AppManager to refresh double orders, sleeping 3 minutes while
 * saveOrders last saw orders and 30 minutes otherwise. The other checks in-progress school orders
 * only for school cabs when the UI asks for it, backing off between checks. The static dbHelper is
 * created in onCreate and shared by the static accessors; before that they log and return null or
 * -1. onDestroy clears the loop flags, interrupts both threads and closes the database.
 */
package com.brilator.mdt.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.databeans.DoubleOrderDetailBean;
import com.brilator.mdt.databeans.DriverMessageBean;
import com.brilator.mdt.db.DBHelper;
import com.brilator.mdt.ui.UIManager;
import com.brilator.mdt.util.SchoolOrderUtils;

import java.util.ArrayList;
import java.util.List;

public class OrdersMonitorService extends Service 
{
	private static final String TAG = "OrdersMonitor";
	private final OrdersMonitorServiceBinder binder = new OrdersMonitorServiceBinder (this);
	private static DBHelper dbHelper;
	
	private static int schSleepCounter = 0;
	/**
	 * Read by the double-order loop before each sleep, so a change made by saveOrders takes effect
	 * after the current sleep ends.
	 */
	private static long currentSleepInterval = OrdersMonitorService.NO_ORDERS_INTERVAL; // will wait for N seconds before going to next loop
	private static final long ORDERS_INTERVAL = 180000; // 180 sec = 3 min
	private static final long NO_ORDERS_INTERVAL = 1800000; // 1800 sec = 30 min
	/**
	 * Base delay of the school loop; each step of schSleepCounter adds 10 seconds to it.
	 */
	private static final long SCH_SLEEP_INTERVAL = 20000;
	/**
	 * Loop flag cleared by onDestroy or by a restart; the new thread sets it back to true itself.
	 */
	private static boolean running = true;
	/**
	 * Each loop also compares itself with this handle, so a replaced thread exits even after its
	 * successor has reset the shared flag to true.
	 */
	private static volatile Thread thread = null;
	private static volatile Thread schThread = null;
	private static boolean schRunning = true;
	
	public OrdersMonitorService(){}
	
	@Override
	public void onCreate() 
	{
	    super.onCreate();
	    // The static accessors below depend on this helper, so they do nothing useful until the
	    // service has been created.
	    dbHelper = new DBHelper(this);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	// Each start command restarts both threads, stopping any that are still alive first.
    	OrdersMonitorService.startDoubleOrdersMonitorThread();
    	OrdersMonitorService.startSchoolOrdersMonitorThread();
    	
    	try
		{
			AppManager.retrieveDriverMessagesList(true);
		}
		catch(Exception ex)
		{
			Log.w(TAG, "error while trying to retrieve Driver Messages",ex);
		}
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) 
    {
    	Log.d(TAG, "onBind() called");
		return binder;
    }

    
    @Override
    public boolean onUnbind(Intent intent) 
	{
		return super.onUnbind(intent);
	}
    
    @Override
	public void onDestroy()
	{
		Log.i(TAG, "onDestroy() called.");
		// The handles are nulled so a later start does not try to stop threads that are already
		// told to exit.
		if(thread != null )
		{
			running = false;
			thread.interrupt();
			thread = null;
		}
		
		if(schThread != null )
		{
			schRunning = false;
			schThread.interrupt();
			schThread = null;
		}
		
		if(dbHelper != null)
		{
			dbHelper.close();
			dbHelper.close();
		}
		super.onDestroy();
	}
    
    /**
     * An alive thread is told to stop and given one second; if it is still sleeping or working,
     * the identity check in its loop stops it later.
     */
    private static void startDoubleOrdersMonitorThread()
    {
    	if(thread != null && thread.isAlive())
    	{
    		try
    		{
    			running = false;
    			thread.interrupt();
    			Thread.sleep(1000);
    		}
    		catch(Exception ex){/*silent*/}
    	}
    	thread = new Thread(() -> 
		{
			// The flag is set inside the new thread, so it stays false until the thread actually
			// runs.
			running = true;
			
			Log.w(TAG, "double order monitor thread started");
		    while(running && Thread.currentThread() == thread)
		    {
		        try
		        {
		        	try
		        	{
		        		// Errors from the refresh are logged and the loop carries on to its sleep.
		        		AppManager.retrieveDoubleOrdersList(true);
		        	}
		        	catch(Exception ex)
		        	{
		        		Log.w(TAG, "error while trying to retrieve double orders",ex);
		        	}
		        	
		            Thread.sleep(currentSleepInterval);
		        }
		        catch(InterruptedException ex) 
		        {
		        	Log.i(TAG, "double order monitor interrupted, " + (running ? "going to send update request" : "will exit now"));
		        }
		    }
		    Log.i(TAG, "double order monitoring thread stopped");
		});
		thread.start();
    }
    private static void startSchoolOrdersMonitorThread()
    {
    	if(schThread != null && schThread.isAlive())
    	{
    		try
    		{
    			schRunning = false;
    			schThread.interrupt();
    			Thread.sleep(1000);
    		}
    		catch(Exception ex){/*silent*/}
    	}
    	schThread = new Thread(() -> 
		{
			schRunning = true;
			
			Log.w(TAG, "in-progress school order monitor thread started");
		    while(schRunning && Thread.currentThread() == schThread)
		    {
		    	try 
	            {
		    		// When this condition fails, no check is made and the counter is reset, so the
		    		// next sleep is the plain 20 seconds.
		    		if(AppManager.getCabData() != null 
		    				&& AppManager.getCabData().isSchoolCab()
		    				&& UIManager.getInstance() != null 
		    				&& UIManager.getInstance().shouldCheckSchoolInProgressOrders())
		    		{
		    			try 
			        	{
			        		SchoolOrderUtils.checkInProgressSchoolOrderAndShow();
			        		// The counter runs 1 to 5 and then wraps to 0, so successive sleeps
			        		// are 30, 40, 50, 60, 70 and then 20 seconds.
			        		schSleepCounter++;
			        		if(schSleepCounter > 5)
			        			schSleepCounter = 0;
			        	}
			        	catch(Exception ex)
			        	{
			        		Log.w(TAG, "error while trying to check in-progress school orders",ex);
			        	}
		    		}
		    		else if(schSleepCounter > 0)
		    			schSleepCounter = 0;
	                Thread.sleep(SCH_SLEEP_INTERVAL + (schSleepCounter * 10000));
	            } 
	            catch (InterruptedException ex) 
	            {
	            	Log.i(TAG, "in-progress school order monitor interrupted, " + (schRunning ? "going to send request" : "will exit now"));
	            }
		    }
		    Log.i(TAG, "in-progress school order monitoring thread stopped");
		});
    	schThread.start();
    }
    
    /**
     * A non-empty list switches to the 3-minute interval, restarts the loop if it has stopped, and
     * stores the orders. A null or empty list switches to 30 minutes and deletes the stored
     * orders.
     */
    public static void saveOrders(List<DoubleOrderDetailBean> doubleOrderDetailList)
    {
    	if(dbHelper != null)
    	{
	    	if(doubleOrderDetailList != null && !doubleOrderDetailList.isEmpty())
	    	{
	    		currentSleepInterval = ORDERS_INTERVAL;
	    		if(!running)
	    		{
	    			Log.w(TAG, "double order monitor thread not running, tyring to start now ...");
	    			startDoubleOrdersMonitorThread();
	    		}
	    		dbHelper.saveDoubleOrders(doubleOrderDetailList);
	    	}
	    	else
	    	{
	    		currentSleepInterval = NO_ORDERS_INTERVAL;
	    		dbHelper.deleteDoubleOrders();
	    	}
    	}
    	else
    	{
			Log.w(TAG, "failed to save double orders in local database because the DBHelper is null, double orders '" + doubleOrderDetailList + "'");
    	}
    }
    /**
     * Passes fetchedBefore straight to DBHelper. Returns null when the helper has not been
     * created.
     */
    public static List<DoubleOrderDetailBean> findOrders(int fetchedBefore)
    {
    	List<DoubleOrderDetailBean> result = null;
    	if(dbHelper != null)
    	{
    		result = dbHelper.findDoubleOrders(fetchedBefore);
    	}
    	else
    	{
			Log.w(TAG, "failed to find double orders in local database because the DBHelper is null");
    	}
    	return result;
    }
	/**
	 * Returns null when there is no helper or when any exception occurs, including a null bean
	 * from the database.
	 */
	public static List<String> getDriverMessages() 
	{
		List<String> driverMessagesList = null;
		try
		{
			if(dbHelper != null)
	    	{
				DriverMessageBean dpmBean = dbHelper.getAllDriverMessages();
				
				driverMessagesList = dpmBean.getDriverMsgList();
	    	}
		}
		catch(Exception ex)
		{
			Log.e("getDriverMessages",ex.toString());
		}
		return driverMessagesList;
	}
	/**
	 * Returns -1 when there is no helper or the list is null or empty; otherwise it returns the
	 * value from DBHelper.
	 */
	public static long saveDriverMessages(ArrayList<String> driverMsglist)
	{
		long insertID = -1;
		if(dbHelper != null)
    	{
	    	if(driverMsglist != null && !driverMsglist.isEmpty())
	    	{
	    		insertID = dbHelper.saveDriverMessages(driverMsglist);
	    	}
    	}
    	else
    	{
			Log.w(TAG, "failed to save driver messages in local database because the DBHelper is null, driver messages '" + driverMsglist + "'");
    	}
		return insertID;
	}
}
