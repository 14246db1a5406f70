/*
 * Turns a geocoding XML response into a Coordinate. The constructor prepares a DocumentBuilder
 * whose entity resolver supplies empty content. getCoordinates then parses the text, reads the
 * status with XPath and, only when it is OK and at least one result element exists, fills
 * latitude, longitude and rationale code. Any other status goes to handleResponse, which only
 * logs. Every failure ends in a log entry and a null return.
 */
package com.brilator.mdt.util.geocode;

import android.util.Log;

import com.brilator.gps.databeans.Coordinate;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * XMLParser is responsible for accessing all the required coordinates from
 * XML returned from geocode web service
 * @see Coordinate
 */
public class XMLParser {

	/**
	 * Stays null if the constructor's setup throws; parse then fails inside getCoordinates' try
	 * block, and null is returned.
	 */
	private DocumentBuilder docBuilder;
	private XPath xPath = XPathFactory.newInstance().newXPath();

	private static final String TAG_GEOCODE_RESPONSE				= "GeocodeResponse";
	private static final String TAG_STATUS							= "status";
	private static final String TAG_RESULT							= "result";
	private static final String TAG_GEOMETRY						= "geometry";
	private static final String TAG_LOCATION						= "location";
	private static final String TAG_LOCATION_TYPE					= "location_type";
	private static final String TAG_LOCATION_LAT					= "lat";
	private static final String TAG_LOCATION_LONG					= "lng";

	private static final String RESPONSE_STATUS_OK					= "OK";
	private static final String RESPONSE_STATUS_ZERO_RESULTS		= "ZERO_RESULTS";
	private static final String RESPONSE_STATUS_OVER_QUERY_LIMIT	= "OVER_QUERY_LIMIT";
	private static final String RESPONSE_STATUS_REQUEST_DENIED		= "REQUEST_DENIED";
	private static final String RESPONSE_STATUS_INVALID_REQUEST		= "INVALID_REQUEST";
	private static final String RESPONSE_STATUS_INVALID				= "INVALID";

	// Values that can be returned for location_type
	private static final String LO_TYPE_ROOFTOP						= "ROOFTOP";
	private static final String LO_TYPE_RANGE_INTERPOLATED			= "RANGE_INTERPOLATED";
	private static final String LO_TYPE_GEOMETRIC_CENTER			= "GEOMETRIC_CENTER";
	private static final String LO_TYPE_APPROXIMATE					= "APPROXIMATE";


	public XMLParser() {
		try{
			docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Never resolve external entities from the response
			docBuilder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Each external entity reference resolves to an empty string instead of being
					// loaded from its system id.
					return new InputSource(new StringReader(""));
				}
			});
		}catch (Exception e) {
			Log.e("Failed to initialize XMLParser", e.getMessage());
		}
        
	}

	/**
	 *
	 * @param xml XML data returned from geocode webservice
	 * @return Coordinate, null if no coordinate found
	 * @see Coordinate
	 */
	public Coordinate getCoordinates(String xml) {

		// Stays null when the status is not OK, when there is no result element, or when parsing
		// fails first.
		Coordinate coordinate = null;
		StringReader reader = new StringReader(xml);
        InputSource inputSource = new InputSource(reader);
		try{
			Document xmlDocument = docBuilder.parse(inputSource);

			// A missing status element evaluates to an empty string rather than null, so trim is
			// safe and the else branch is taken.
			XPathExpression expression = xPath.compile("/" + TAG_GEOCODE_RESPONSE + "/" + TAG_STATUS + "/text()");
			String status = expression.evaluate(xmlDocument);

			if(RESPONSE_STATUS_OK.equals(status.trim())){
				expression = xPath.compile("/" + TAG_GEOCODE_RESPONSE + "/" + TAG_RESULT );
				NodeList nodes = (NodeList) expression.evaluate(xmlDocument, XPathConstants.NODESET);
				// An OK response with no result element leaves the coordinate null.
				if(nodes.getLength()>=1){
					coordinate = new Coordinate();

					// Read lat
					// "/GeocodeResponse/result/geometry/location/lat"
					expression = xPath.compile("/" + TAG_GEOCODE_RESPONSE + "/" + TAG_RESULT + "/" + TAG_GEOMETRY + "/" + TAG_LOCATION + "/" + TAG_LOCATION_LAT + "/text()");
					// String evaluation returns the text of the first matching node in document
					// order. With several results, the first result's values are used; a missing
					// element gives an empty string.
					coordinate.setLatitude( expression.evaluate(xmlDocument).trim());

					// Read long
					//"/GeocodeResponse/result/geometry/location/lng"
					expression = xPath.compile("/" + TAG_GEOCODE_RESPONSE + "/" + TAG_RESULT + "/" + TAG_GEOMETRY + "/" + TAG_LOCATION + "/" + TAG_LOCATION_LONG + "/text()");
					coordinate.setLongitude( expression.evaluate(xmlDocument).trim());

					// Read location type.
					//"/GeocodeResponse/result/geometry/location_type"
					expression = xPath.compile("/" + TAG_GEOCODE_RESPONSE + "/" + TAG_RESULT + "/" + TAG_GEOMETRY + "/" + TAG_LOCATION_TYPE + "/text()");
					// A location type that is absent or not one of the four known values becomes
					// an empty string. GeocodeUtils.shouldRequestToGeocode returns true for such a
					// value.
					coordinate.setRationaleCode(getLocationType( expression.evaluate(xmlDocument).trim() ));
				}
			}else{
				// The Coordinate argument is null here, so the call only logs. The status is
				// passed untrimmed, so a value such as " ZERO_RESULTS " reaches the final else
				// branch.
				handleResponse(status, null);
				Log.w("XMLParser", "Request failed. Status is ["+ status + "]");
			}
		}catch (Exception e) {
			// If an exception comes after the Coordinate is created, the partly filled object is
			// still returned.
			Log.e("XMLParser", "Failed to get coordinates from google gecoding service", e);
		}
		return coordinate;
	}

	/**
	 * Checks the status and adds appropriate validation message in Coordinate
	 * @param status
	 * @param coordObj
	 */
	private void handleResponse(String status, Object coordObj) {
		// Each known failure status sets INVALID only when coordObj is a Coordinate; a null
		// argument fails instanceof, so only the log line runs.
		if(RESPONSE_STATUS_INVALID_REQUEST.equals(status)){
			Log.w("XMLParser", "INVALID_REQUEST received in response status" );
			if(coordObj instanceof Coordinate){
			    Coordinate coordinate = (Coordinate)coordObj;
				coordinate.setRationaleCode(RESPONSE_STATUS_INVALID);
			}
		}else if(RESPONSE_STATUS_OVER_QUERY_LIMIT.equals(status)){
			Log.w("XMLParser", "OVER_QUERY_LIMIT received in response status" );
			if(coordObj instanceof Coordinate){
			    Coordinate coordinate = (Coordinate)coordObj;
				coordinate.setRationaleCode(RESPONSE_STATUS_INVALID);
			}
		}else if(RESPONSE_STATUS_REQUEST_DENIED.equals(status)){
			Log.w("XMLParser", "REQUEST_DENIED received in response status" );
			if(coordObj instanceof Coordinate){
			    Coordinate coordinate = (Coordinate)coordObj;
				coordinate.setRationaleCode(RESPONSE_STATUS_INVALID);
			}
		}else if(RESPONSE_STATUS_ZERO_RESULTS.equals(status)){
			Log.w("XMLParser", "ZERO_RESULTS received in response status" );
			if(coordObj instanceof Coordinate){
			    Coordinate coordinate = (Coordinate)coordObj;
				coordinate.setRationaleCode(RESPONSE_STATUS_INVALID);
			}
		}else{
			// Reached for any status outside the four handled ones.
			Log.w("XMLParser", "Cannot process status [" + status + "]" );
		}
	}

	/**
	 * Matching is exact and case-sensitive, so "rooftop" maps to an empty string. The four
	 * returned values equal the S_GC_ codes in GeocodeUtils.
	 */
	private String getLocationType(String responseType) {
		if(LO_TYPE_ROOFTOP.equals(responseType)){
			return LO_TYPE_ROOFTOP;
		}else if(LO_TYPE_RANGE_INTERPOLATED.equals(responseType)){
			return LO_TYPE_RANGE_INTERPOLATED;
		}else if(LO_TYPE_GEOMETRIC_CENTER.equals(responseType)){
			return LO_TYPE_GEOMETRIC_CENTER;
		}else if(LO_TYPE_APPROXIMATE.equals(responseType)){
			return LO_TYPE_APPROXIMATE;
		}else{
			return "";
		}
	}
}
