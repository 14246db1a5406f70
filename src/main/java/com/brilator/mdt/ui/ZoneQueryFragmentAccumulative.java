/*
 * Builds a zone table and a spoken summary from a colon-separated query reply. setMessage parses
 * each segment and adds a row through getZoneMap for each zone that AppUtils.getZoneName
 * recognises. It fills counts for zones with cabs and speaks the combined text. onCreateView binds
 * the same row list to a SimpleAdapter.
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
 * The class contains methods to configure views and populate data on accumulative zone query fragment
 */
public class ZoneQueryFragmentAccumulative extends Fragment implements BaseFragment {
	/**
	 * Rows for the adapter. getZoneMap appends to it on every call, so rows from each reply are
	 * added after earlier ones rather than replacing them.
	 */
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	
	public void setMessage(String message) {
		String[] zones = message.split(":");
		StringBuilder sbVoice = new StringBuilder();
		
		for (int i = 1; i < zones.length; i++) {
			String[] zInfo = zones[i].split("=");
			String zoneName = AppUtils.getZoneName(zInfo[0]);
			
			if (zoneName != null) {
				HashMap<String, String> zoneMap = getZoneMap(zoneName);
				String postCabs = "0";
				
				if (zInfo.length > 3) {
					postCabs = zInfo[3];
				}
				
				// Counts are used only when the segment has at least three fields. A count that
				// fails to parse stays 0, and that zone is neither filled nor spoken.
				if (zInfo.length > 2) {
					int total = 0;
					
					try {
						total = Integer.parseInt(zInfo[1]);
					} catch (Exception ex) {}
					
					if (total > 0) {
						sbVoice.append(AppUtils.getZoneSpeech(zoneName));
						sbVoice.append(", ");
						sbVoice.append(AppUtils.getCabsCountInWords(total));
						
						zoneMap.put("Cabs In Zone", Integer.toString(total));
						
						// Each post is a code-count pair. Pairs with a zero count, no dash or a
						// non-numeric count are not spoken, but the raw post string still goes
						// into the row.
						if (!"0".equals(postCabs)) {
							zoneMap.put("Cabs On Post", postCabs);
							String[] posts = postCabs.split(",");
							
							for (int j = 0; j < posts.length; j++) {
								String[] pCabs = posts[j].split("-");
								
								if (pCabs.length > 1) {
									try {
										int cabCount = Integer.valueOf(pCabs[1]);
										
										if (cabCount > 0) {
											sbVoice.append(" Post ");
											sbVoice.append(AppUtils.getZoneSpeech(pCabs[0]));
											sbVoice.append(", ");
											sbVoice.append(AppUtils.getCabsCountInWords(cabCount));
											
											if (j < posts.length - 1) {
												sbVoice.append(", ");
											}
										}
									}
									catch(Exception e) {}
								}
							}
						}
						
						// Each spoken zone ends with a period, which separates zones in the
						// speech.
						sbVoice.append(". ");
					}
				}
			}
		}
		
		// Nothing is spoken when no zone had cabs, or for fleet id "16".
		if (!"".equals(sbVoice.toString().trim()) && 
				(AppManager.getCabData() == null || !"16".equals(AppManager.getCabData().getFleetId()))) {
			AppManager.speakAsync(sbVoice.toString());
		}
	}
	
	/**
	 * Always creates a fresh row with space placeholders and appends it to mylist; it never reuses
	 * an earlier row for the same zone.
	 */
	private HashMap<String, String> getZoneMap(String zoneKeypad) {
		HashMap<String, String> zoneMap = new HashMap<String, String>();
		
		zoneMap.put("Zone", zoneKeypad);
		zoneMap.put("Cabs In Zone", " ");
		zoneMap.put("Cabs on Post", " ");
		
		mylist.add(zoneMap);
		return zoneMap;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.zone_query_fragment_accumulative, container, false);
		
		ListView list = (ListView) view.findViewById(R.id.zone_query_data);
		SimpleAdapter adapter = new SimpleAdapter(this.getActivity(), 
				mylist, 
				R.layout.zone_query_list_row_accumulative, 
				new String[] { "Zone", "Cabs In Zone", "Cabs On Post" }, 
				new int[] {R.id.zone_name, R.id.cabs_in_zone, R.id.cabs_on_post});
		
		list.setAdapter(adapter);
		UIManager.getInstance(getActivity()).setCurrentFragment(this);
        
	    return view;
	}
	
	@Override
    public boolean isBackAllowed() {
        return true;
    }
}
