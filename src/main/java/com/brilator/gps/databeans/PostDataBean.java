package com.brilator.gps.databeans;

/**
 * A post (cab stand) looked up by its post code in LocationManager.
 */
public class PostDataBean {

}
