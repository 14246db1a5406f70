/*
 * Draws query zones as coloured polygons with text markers on a Google map, and lets the user ask
 * for a fresh nearby-zone query. onCreateView inflates the MapView and requests the map
 * asynchronously. onMapReady stores the GoogleMap, sets up the location layer and calls
 * AppManager.requestNearbyZones once a last location is available. loadZones needs mMap to be set
 * already; it clears the previous polygons and markers, draws one polygon and label per zone that
 * has a path, and fits the camera. The reload button re-queries around the camera target, and the
 * lifecycle overrides forward events to the MapView.
 */
package com.brilator.mdt.ui;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brilator.mdt.Constants;
import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.databeans.ZoneQueryDataBean;
import com.brilator.mdt.util.AppUtils;
import com.brilator.mdt.util.WordUtils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.List;

public class ZoneQueryMapFragment extends Fragment implements BaseFragment, OnMapReadyCallback,
		ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener {

	private static final String TAG = "ZoneQueryMap";
	public static final int STROKE_WIDTH = 3;
	/**
	 * Colours are ARGB ints. The 0x33 fills are mostly transparent so the map shows through, and
	 * the label background uses 0xBB alpha.
	 */
	public static final int STROKE_COLOR = 0xff000000;
	public static final int POLY_FILL_COLOR_BLUE = 0x330000ff;
	public static final int POLY_FILL_COLOR_GREEN = 0x3300ff00;
	public static final int POLY_FILL_COLOR_RED = 0x33ff0000;
	public static final int LBL_FILL_COLOR_BLACK = 0xBB000000;
	
	private MapView mapView;
	private GoogleMap mMap;
	/**
	 * Shapes and labels drawn by the last loadZones call, kept so the next call can remove them
	 * from the map.
	 */
	private List<Polygon> polygons;
	private List<Marker> markers;
	private Marker center;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.zonequery_map_fragment, container, false);
		
		mapView = (MapView) view.findViewById(R.id.mapView);
		// MapView must receive onCreate before it is used; the later lifecycle overrides forward
		// the remaining events.
		mapView.onCreate(savedInstanceState);
		// The map arrives in onMapReady, and mMap stays null until then.
		mapView.getMapAsync(this);
		
		Button btn = (Button) view.findViewById(R.id.btn_reload);
		
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		
		try {
			MapsInitializer.initialize(getActivity().getApplicationContext());
		}
		catch(Exception e) {
			Log.e(TAG, "error while initializing map, error message '" + e.getMessage() + "'", e);
		}
		
		UIManager.getInstance(getActivity()).setCurrentFragment(this);
		
		return view;
	}
	
	public void loadZones(final List<ZoneQueryDataBean> zones) {
		
		// A null or empty list returns early, so the map keeps whatever was drawn before.
		if (zones == null || zones.isEmpty()) {
			return;
		}
		
		// Removes the previous markers from the map and reuses the list; when the list is empty or
		// absent, a new one is made.
		if (markers != null && !markers.isEmpty()) {
			for (Marker m : markers) {
				m.remove();
			}
			
			markers.clear();
		}
		else {
			markers = new ArrayList<Marker>();
		}
		
		if (polygons != null && !polygons.isEmpty()) {
			for (Polygon p : polygons) {
				p.remove();
			}
			
			polygons.clear();
		}
		else {
			polygons = new ArrayList<Polygon>();
		}
		
		PolygonOptions polyOptions;
		// This collects every vertex of every drawn zone so the camera can fit them all. If no
		// zone has a path, the camera is left where it is.
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		
		for (ZoneQueryDataBean zone : zones) {
			// Zones with no path are skipped entirely, including their label.
			if (zone.getPath() != null && !zone.getPath().isEmpty()) { 
				polyOptions = new PolygonOptions();
				
				for (ZoneQueryDataBean.Coordinate coord : zone.getPath()) {
					LatLng latLng = new LatLng(coord.getLat(), coord.getLng());
					polyOptions.add(latLng);
					boundsBuilder.include(latLng);
				}
				
				LatLng lblPoint = null;
				
				// The label uses the zone's own center if one is given, otherwise the middle of
				// the polygon's bounding box. If that point lies outside the box, the first vertex
				// is used instead.
				if (zone.getCenter() != null) {
					lblPoint = new LatLng(zone.getCenter().getLat(), zone.getCenter().getLng());
				}
				
				LatLngBounds polyBounds = getBounds(polyOptions.getPoints());
				
				if (lblPoint == null) {
					lblPoint = polyBounds.getCenter();
				}
				
				if (!polyBounds.contains(lblPoint)) {
					lblPoint = polyOptions.getPoints().get(0);
				}
				
				int fillColor = 0;
				
				// More orders than in-zone cabs gives red, e.g. 3 orders and 2 cabs. Green covers
				// 2 orders and 2 cabs, or no orders with at least one cab. No orders and no cabs
				// gives blue.
				if (zone.getNumOrders() > 0) {
					if (zone.getNumOrders() > zone.getNumCabs()) {
						fillColor = POLY_FILL_COLOR_RED;
					}
					else {
						fillColor = POLY_FILL_COLOR_GREEN;
					}
				}
				else {
					if (zone.getNumCabs() > 0) {
						fillColor = POLY_FILL_COLOR_GREEN;
					}
					else {
						fillColor = POLY_FILL_COLOR_BLUE;
					}
				}
				
				if (lblPoint != null) {
					addText(lblPoint, zone);
				}
				
				Polygon poly = mMap.addPolygon(polyOptions);
				poly.setFillColor(fillColor);
				poly.setStrokeWidth(STROKE_WIDTH);
				poly.setStrokeColor(STROKE_COLOR);
				// The zone name is stored as the polygon tag.
				poly.setTag(zone.getZoneName());
				polygons.add(poly);
			}
		}
		
		// Fits all drawn vertices with 5 pixels of padding. This is skipped when nothing was
		// drawn, because building bounds from no points throws.
		if (!polygons.isEmpty()) {
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 5);
			mMap.animateCamera(cu);
		}
	}
	
	/**
	 * Builds a multi-line label and renders it into a bitmap marker with IconGenerator; a zone
	 * without a name gets no label. The out-of-zone line appears only for a positive count. The
	 * zone label is trimmed, lowercased and passed to WordUtils.capitalize.
	 */
	private void addText(LatLng loc, ZoneQueryDataBean zone) {
		if (loc == null || zone == null || AppUtils.isEmptyOrNull(zone.getZoneName())) {
			return;
		}
		
		StringBuilder text = new StringBuilder();
		
		text.append("Zone: ");
		text.append(zone.getZoneName());
		
		if (AppUtils.isNotEmptyAndNull(zone.getZoneLabel())) {
			text.append(" / ");
			text.append(WordUtils.capitalize(zone.getZoneLabel().trim().toLowerCase()));
		}
		
		text.append("\n");
		
		text.append("Orders: ");
		text.append(zone.getNumOrders());
		text.append("\n");
		
		text.append("Cars (In-Zone): ");
		text.append(zone.getNumCabs());
		text.append("\n");
		
		if (zone.getNumOutOfZoneCabs() > 0) {
			text.append("Cars (Out-of-Zone): ");
			text.append(zone.getNumOutOfZoneCabs());
			text.append("\n");
		}
		
		IconGenerator icGen = new IconGenerator(getActivity());
		icGen.setColor(LBL_FILL_COLOR_BLACK);
		icGen.setContentPadding(6, 2, 6, 0);
		icGen.setTextAppearance(R.style.map_marker_text);
		Bitmap bm = icGen.makeIcon(text.toString());
		MarkerOptions markerOptions = new MarkerOptions()
				.position(loc)
				.icon(BitmapDescriptorFactory.fromBitmap(bm))
				.anchor(0.5f, 1);
		
		Marker marker = mMap.addMarker(markerOptions);
		markers.add(marker);
	}
	
	/**
	 * Uses the camera target as the query position, with each coordinate cut to at most 10
	 * characters, so 41.98031123456 becomes "41.9803112". If the map or target is missing, null
	 * coordinates are sent, and any exception is discarded.
	 */
	private void sendNearbyZonesRequest() {
		String lat = null;
		String lng = null;
		
		try {
			if (mMap != null && mMap.getCameraPosition() != null && mMap.getCameraPosition().target != null) {
				double latitude = mMap.getCameraPosition().target.latitude;
				double longitude = mMap.getCameraPosition().target.longitude;
				
				lat = Double.toString(latitude);
				lng = Double.toString(longitude);
				
				if (lat.length() > 10) {
					lat = lat.substring(0, 10);
				}
				
				if (lng.length() > 10) {
					lng = lng.substring(0, 10);
				}
			}
			
			AppManager.requestNearbyZones(lat, lng, false);
		}
		catch(Exception e) {}
	}
	
	/**
	 * Turns on the my-location layer and button when fine location is granted. Otherwise it asks
	 * for permission only if requestIfNotGranted is true, so the result handler can call back with
	 * false without asking again.
	 */
	private void enableMyLocation(boolean requestIfNotGranted) {
		if (ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mMap.setMyLocationEnabled(true);
			mMap.getUiSettings().setMyLocationButtonEnabled(true);
			
		} else if (requestIfNotGranted) {
			// Request permission.
			ActivityCompat.requestPermissions(getActivity(),
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					Constants.PERMISSIONS_GPS);
		}
	}
	
	/**
	 * The points list must be non-empty, since the builder cannot build bounds from no points;
	 * loadZones calls this only for zones that have a path.
	 */
	public LatLngBounds getBounds(List<LatLng> points) {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (int i = 0; i < points.size(); i++) {
			builder.include(points.get(i));
		}
		return builder.build();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (mapView != null) {
			mapView.onResume();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (mapView != null) {
			mapView.onPause();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mapView != null) {
			mapView.onDestroy();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Unlike onResume, onPause and onDestroy, this and onLowMemory assume onCreateView has
		// already set mapView.
		mapView.onSaveInstanceState(outState);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}
	
	@Override
	public void onMapReady(GoogleMap map) {
		this.mMap = map;
		enableMyLocation(true);
		// The camera starts at fixed coordinates at zoom 9, before any zone data arrives.
		LatLng initialCenter = new LatLng(41.980311, -87.909125);
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialCenter, 9f));
		
		// Either fine or coarse permission is enough to read the last known location.
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			
			FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
			fusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					if (location != null) {
						try {
							// The location only decides whether to send the request; null lat and
							// lng are passed, not the location itself.
							AppManager.requestNearbyZones(null, null, false);
						}
						catch(Exception e) {
							Log.w(TAG, "error occurred while requesting nearby zones, error message '" + e.getMessage() + "'", e);
						}
					}
				}
			});
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,  String[] permissions, int[] grantResults) {
		// Handles the request made in enableMyLocation; a grant enables the location layer without
		// asking again.
		if (requestCode == Constants.PERMISSIONS_GPS) {
			// Enable the my location layer if the permission has been granted.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				enableMyLocation(false);
			}
		}
	}
	
	@Override
	public boolean isBackAllowed() {
		return true;
	}
	
	@Override
	public void onClick(View view) {
		// Only the reload button triggers a new nearby-zone query.
		if (view != null && view.getId() == R.id.btn_reload) {
			sendNearbyZonesRequest();
		}
	}
}
