package com.brilator.mdt.databeans;

/**
 * One zone of the cab's return group, as listed by the server. No value of it is read yet.
 */
public class ZoneInfoDataBean {

}
