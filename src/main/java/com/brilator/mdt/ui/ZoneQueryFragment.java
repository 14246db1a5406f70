/*
 * Shows a table of per-zone cab counts parsed from a colon-separated query reply and, in some
 * setups, reads the reply aloud. setMessage splits the reply into zone segments and routes each
 * one through getZoneMap, so each zone key owns one row in mylist. It then fills that row's
 * Licensed, UnLicensed and Post cells. onCreateView binds mylist to a SimpleAdapter, so rows added
 * before or after inflation go into the same list. When AppManager.isAmericanTaxiOrBlue() holds,
 * setMessage passes the same raw reply to speak, which builds a spoken summary for
 * AppManager.speakAsync.
 */
package com.brilator.mdt.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * The class contains methods to configure views and populate data on zone query fragment
 */
public class ZoneQueryFragment extends Fragment implements BaseFragment {
	/**
	 * Row data for the adapter; each map holds the keys Zone, Licensed, UnLicensed and Post.
	 */
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	/**
	 * Index from zone key to its row in mylist, so a zone that appears in several replies keeps
	 * one row that is updated in place.
	 */
	HashMap<String, HashMap<String, String>> zoneRecords = new HashMap<String, HashMap<String, String>>();
    	
	public void setMessage(String message) {
		// Segment 0 is skipped, and each later segment is read as name=count=flag=posts. For
		// example ":12=5=1=A-2" gives zInfo {"12","5","1","A-2"}.
		String[] zones = message.split(":");
		for (int i = 1; i < zones.length; i++) {
			String[] zInfo = zones[i].split("=");
			String zoneName = zInfo[0].trim();
			HashMap<String, String> zoneMap;
			// East, West and South bypass AppUtils.getZoneName and get a row keyed with an "ORD "
			// prefix. A nonzero count goes to Licensed, and a count of "0" leaves whatever the
			// cell already held.
			if ("East".equalsIgnoreCase(zInfo[0].trim()) || "West".equalsIgnoreCase(zInfo[0].trim()) || "South".equalsIgnoreCase(zInfo[0].trim())) {
				zoneMap = getZoneMap("ORD " + zoneName);
				if(!"0".equals(zInfo[1])) {
					zoneMap.put("Licensed", zInfo[1]);
				}
			}
			else {
				// Names that AppUtils.getZoneName cannot map return null, and the segment is
				// dropped without creating a row.
				String zoneCode = AppUtils.getZoneName(zInfo[0]);
				if (zoneCode != null) {
					if ("MDW".equalsIgnoreCase(zoneCode)) {
						// An MDW segment needs at least three fields before a row is created;
						// shorter ones are ignored.
						if (zInfo.length >= 3) {
							zoneMap = getZoneMap(zoneCode);
							if(!"0".equals(zInfo[1])) {
								zoneMap.put("Licensed", zInfo[1]);
							}
						}
					}
					else {
						zoneMap = getZoneMap(zoneCode);
						String postCabs = "0";
						// Without a fourth field, postCabs stays "0", which keeps the Post cell
						// from being written.
						if (zInfo.length > 3) {
							postCabs = zInfo[3];
						}
						
						// With only name and count, the row is created but keeps its placeholder
						// cells, because the flag in the third field decides which column the
						// count goes in.
						if (zInfo.length > 2) {
							// cab is licensed
							if ("1".equals(zInfo[2])) {
								if (!"0".equals(zInfo[1])) {
									zoneMap.put("Licensed", zInfo[1]);
								}
								
								if (!"0".equals(postCabs)) {
									zoneMap.put("Post", postCabs);
								}
							}
							// cab is unlicensed
							else {
								// fleets 22 and 4 show the count as licensed
								String fleetId = AppManager.getCabData() == null ? null : AppManager.getCabData().getFleetId();
								// The fleet id is trimmed before comparing; with no cab data, the
								// count goes to UnLicensed.
								if (fleetId != null && ("22".equalsIgnoreCase(fleetId.trim()) || "4".equalsIgnoreCase(fleetId.trim())))  {
									zoneMap.put("Licensed", zInfo[1]);
								}
								else {
									zoneMap.put("UnLicensed", zInfo[1]);
								}
								
							}
						}
					}
				}
			}
		}
		
		// Exceptions from speech are swallowed, so the table updates already made are kept. This
		// includes a non-numeric count rejected in speak.
		if (AppManager.isAmericanTaxiOrBlue()) {
        	try {
        		speak(message);
        	}
        	catch (Exception e) {
        	}
        }
	}
	
	/**
	 * Returns the existing row for a key or creates one. A new row gets a space in every value
	 * cell, so SimpleAdapter has text for each bound view. It is added to both mylist and
	 * zoneRecords, so later lookups return the same object.
	 */
	private HashMap<String, String> getZoneMap(String zoneKeypad) {
		HashMap<String, String> zoneMap = null;
		if(zoneRecords.containsKey(zoneKeypad)) {
			try {
				zoneMap = zoneRecords.get(zoneKeypad);
			}
			catch(Exception e) {
				zoneMap = null;
			}
		}
			
		if (zoneMap == null) {
			zoneMap = new HashMap<String, String>();
			zoneMap.put("Zone", zoneKeypad);
			zoneMap.put("Licensed", " ");
			zoneMap.put("UnLicensed", " ");
			zoneMap.put("Post", " ");
			mylist.add(zoneMap);
			zoneRecords.put(zoneKeypad, zoneMap);
		}
		
		return zoneMap;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.zone_query_fragment, container, false);
		
		ListView list = (ListView)view.findViewById(R.id.SCHEDULE);
		// Keys map in order to the row views: Zone to TRAIN_CELL, Licensed to TO_CELL, UnLicensed
		// to UNLICENSED and Post to FROM_CELL.
		SimpleAdapter mSchedule = new SimpleAdapter(this.getActivity(), mylist, R.layout.zone_query_list_row, 
				new String[] {"Zone", "Licensed", "UnLicensed", "Post" }, new int[] {R.id.TRAIN_CELL, R.id.TO_CELL, R.id.UNLICENSED, R.id.FROM_CELL});
		list.setAdapter(mSchedule);
		
		// Registers this fragment with UIManager as the current one.
		UIManager.getInstance(getActivity()).setCurrentFragment(this);
        
	    return view;
	}
	
	/**
	 * Builds three parts. East, West, South and MDW entries go straight into sbVoice, licensed
	 * zones collect in sbVoiceL and unlicensed ones in sbVoiceU. The last two are appended under
	 * headings at the end, so the directional and MDW entries are spoken first.
	 */
	private void speak(String message) {
		StringBuilder sbVoiceL = new StringBuilder();
		StringBuilder sbVoiceU = new StringBuilder();
		StringBuilder sbVoice = new StringBuilder();
		
		String[] zones = message.split(":");
		
		for (int i = 1; i < zones.length; i++) {
			String[] zInfo = zones[i].split("=");
			// Runs for every segment, including ones later skipped, so any non-numeric count
			// throws and aborts the whole announcement.
			int cabsCount = Integer.valueOf(zInfo[1]);
			String cabsCountWords = AppUtils.getCabsCountInWords(cabsCount);
			String zoneName = zInfo[0].trim();
			String zonePrefix = "";
			String zonePrefixWord = "Zone, ";
			String postCabs = "0";
			String cabBreaks = "0";
			if ("East".equalsIgnoreCase(zInfo[0].trim()) || "West".equalsIgnoreCase(zInfo[0].trim()) || "South".equalsIgnoreCase(zInfo[0].trim())) {
				sbVoice.append("; ");
				sbVoice.append(zonePrefix);
				sbVoice.append(AppUtils.getZoneSpeech(zoneName));
				sbVoice.append(", ");
				sbVoice.append(cabsCountWords);
				sbVoice.append(", ");
			}
			else {
				
				String zoneCode = AppUtils.getZoneName(zInfo[0]);
				
				if (zoneCode != null) {
					if ("MDW".equalsIgnoreCase(zoneCode)) {
						if (zInfo.length >= 3) {
							sbVoice.append("; ");
							sbVoice.append(zonePrefixWord);
							sbVoice.append(AppUtils.getZoneSpeech(zoneCode));
							sbVoice.append(", ");
							sbVoice.append(cabsCountWords);
							sbVoice.append(", ");
						}
					}
					else {
						if (zInfo.length > 4) {
							cabBreaks = zInfo[4];
						}
						
						if (zInfo.length > 3) {
							postCabs = zInfo[3];
						}
						
						if (zInfo.length > 2) {
							// cab is allowed here
							if ("1".equals(zInfo[2])) {
								String vPostCabs = ", ";
								if (!"0".equals(postCabs)) {
									// Posts are comma-separated code-count pairs. For "7-2,8-0"
									// only post 7 is spoken; zero counts, pairs without a dash and
									// non-numeric counts are skipped.
									String[] posts = postCabs.split(",");
									
									for (int j = 0; j < posts.length; j++) {
										String[] pCabs = posts[j].split("-");
										if (pCabs.length > 1) {
											try {
												int cabCount = Integer.valueOf(pCabs[1]);
												if (cabCount > 0) {
													vPostCabs += "Post " + AppUtils.getZoneSpeech(pCabs[0]) + " - " + AppUtils.getCabsCountInWords(cabCount) + ", ";
												}
											}
											catch(Exception e) {}
										}
									}
								}
								sbVoiceL.append("; ");
								sbVoiceL.append(zonePrefixWord);
								sbVoiceL.append(AppUtils.getZoneSpeech(zoneCode));
								sbVoiceL.append(", ");
								sbVoiceL.append(cabsCountWords);
								sbVoiceL.append(vPostCabs);
							}
							// cab is not allowed here
							else {
								sbVoiceU.append("; ");
								sbVoiceU.append(zonePrefixWord);
								sbVoiceU.append(AppUtils.getZoneSpeech(zoneCode));
								sbVoiceU.append(", ");
								sbVoiceU.append(cabsCountWords);
								sbVoiceU.append(", ");
							}
						}
						
						String strCabPosts = " ";
						if (zInfo.length > 2 && !"0".equals(postCabs)) {
							strCabPosts = "" + "[" +  postCabs + "]";
						}
						
						String strCabBreaks = " ";
						if (zInfo.length > 3 && !"0".equals(cabBreaks)) {
							strCabBreaks = " BR:" + "[" +  cabBreaks + "]";
						}
					}
				}
			}
		}
		
		if (!"".equals(sbVoiceL.toString())) {
			sbVoice.append("; Licensed: ");
			sbVoice.append(sbVoiceL);
		}
		
		if (!"".equals(sbVoiceU.toString())) {
			sbVoice.append("; UnLicensed: ");
			sbVoice.append(sbVoiceU);
		}
		
		// Nothing is spoken for fleet id "16"; with no cab data the text is spoken.
		if (AppManager.getCabData() == null || !"16".equals(AppManager.getCabData().getFleetId())) {
			AppManager.speakAsync(sbVoice.toString());
		}
		
	}

	@Override
    public boolean isBackAllowed() {
        return true;
    }

}
