/*
 * Holds the result of a find request (GPS coordinates and accuracy as doubles, cell-based
 * coordinates as strings, cell and Wi-Fi info, and fix-time data) and converts it to and from a
 * JSONObject. toJsonObject writes only fields that are non-null, and fromJsonObject reads only
 * keys that are present, so a missing field stays null after a round trip. The fix time is kept
 * twice: as the raw long fixTime and as the formatted fixTimeUTC, which setFixTime and
 * fromJsonObject both recompute from fixTime.
 */
package com.velnenor.mx.common.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FindAction extends Action {

	/**
	 * Boxed so that null means not yet reported; the setters take primitives, so once set these
	 * cannot be cleared back to null through them.
	 */
	private Double latitude = null;
	private Double longitude = null;
	private Double accuracy = null;
	
	private String cellLatitude = null;
	private String cellLongitude = null;
	private String cellAccuracy = null;
	private Boolean lastKnown = null;
	private Integer fineLocationTimer = null;
	private Long fixTime = null;
	/**
	 * Derived from fixTime by getUTCFixTime and has no setter; a fixTimeUTC key in incoming JSON
	 * is never read, so this only changes along with fixTime.
	 */
	private String fixTimeUTC = null;
	private String cellInfo = null;
	private String wifiInfo = null;
	private Boolean accessLocationEnabled = null;
	


    public FindAction() {
        super(Action.Type.find);
        // Find, lock and wipe set cancelOperations to true in their constructors; the other action
        // types here leave the inherited value alone.
        this.cancelOperations = Boolean.TRUE;
    }
    
    public Double getLatitude() {
        return latitude;
    }
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    
    public Double getLongitude() {
        return longitude;
    }
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    
    public String getcellLatitude() {
        return cellLatitude;
    }
    public void setcellLatitude(String cellLatitude) {
    	this.cellLatitude = cellLatitude;
    }
    
    public String getcellLongitude() {
        return cellLongitude;
    }
    public void setcellLongitude(String cellLongitude) {
    	this.cellLongitude = cellLongitude;
    }
    
    public String getCellInfo() {
        return cellInfo;
    }
    public void setCellInfo(String cellInfo) {
    	this.cellInfo = cellInfo;
    }
    public String getWifiInfo() {
        return wifiInfo;
    }
    public void setWifiInfo(String wifiInfo) {
    	this.wifiInfo = wifiInfo;
    }
    public Boolean getAccessLocationEnabled() {
    	return accessLocationEnabled;
    }
    public void setAccessLocationEnabled(boolean accessLocation) {
    	this.accessLocationEnabled = accessLocation;
    }
    
    
    public Double getAccuracy() {
        return accuracy;
    }
    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }
    
    public String getcellAccuracy() {
        return cellAccuracy;
    }
    public void setcellAccuracy(String cellAccuracy) {
        this.cellAccuracy = cellAccuracy;
    }
    
    public Boolean getLastKnown() {
        return lastKnown;
    }
    /**
     * Null, meaning never reported, reads as false here, while getLastKnown still exposes the
     * null.
     */
    public boolean isLastKnown() {
        return lastKnown == null ? false : lastKnown;
    }    
    public void setLastKnown(Boolean lastKnown) {
        this.lastKnown = lastKnown;
    }
    
    /**
     * True only when the GPS values and the cell values are all present; a fix with GPS values
     * alone, or cell values alone, counts as not located.
     */
    public boolean isLocated() {
        return latitude != null && longitude != null && accuracy != null
        		&& cellLatitude != null 
        		&& cellLongitude != null && cellAccuracy != null;
    }
    
    public void setFineLocationTimer(Integer time){
    	this.fineLocationTimer = time;
    }
    public Integer getFineLocationTimer(){
    	return this.fineLocationTimer;
    }
    
    public void setFixTime(Long time) {
    	this.fixTime = time;
    	// Recomputed here so the formatted string never lags the raw value; setting null or 0
    	// stores the placeholder text, and toJsonObject then writes that text under fixTimeUTC.
    	fixTimeUTC = getUTCFixTime();
    }
    public String getUTCFixTime() {
    	if (fixTime == null || fixTime == 0L) {
    		return "location fix time not initialized";
    	}
    	try{
            String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
            java.util.Date date = new Date(fixTime);
    		// A new formatter per call, using the JVM's default time zone, so the result carries
    		// that zone's offset, which need not be +00:00.
    		SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
    		// The Z pattern letter ends the string with a four-character offset such as -0530; the
    		// return below splits off its last two characters, giving -05:30.
    		String date_ISO8601 = dateFormatter.format(date);
    		// insert a colon into the time zone offset (+0100 -> +01:00)
    		return date_ISO8601.substring(0, date_ISO8601.length() - 2) + ":" + date_ISO8601.substring(date_ISO8601.length() - 2);
    	}catch (NullPointerException e){
    		return "location fix time not initialized";
    	}
    }    
    public Long getFixTime(){
    	return this.fixTime;
    }    
    
 
    @Override
	protected JSONObject toJsonObject() {
		JSONObject jo = super.toJsonObject();
		// A key is left out rather than written as JSON null when its field is unset.
		try {
			if (latitude != null)
				jo.put("latitude", latitude);
			if (longitude != null)
				jo.put("longitude", longitude);
			if (accuracy != null)
				jo.put("accuracy", accuracy);

			if (cellLatitude != null)
				jo.put("cellLatitude", cellLatitude);
			if (cellLongitude != null)
				jo.put("cellLongitude", cellLongitude);
			if (cellAccuracy != null)
				jo.put("cellAccuracy", cellAccuracy);
			if (cellInfo != null)
				jo.put("cellInfo", cellInfo);
			if (wifiInfo != null)
				jo.put("wifiInfo", wifiInfo);
			if (lastKnown != null)
				jo.put("lastKnown", lastKnown);
			if (fineLocationTimer != null)
				jo.put("fineLocationTimer", fineLocationTimer);
			if (fixTime != null)
				jo.put("fixTime", fixTime);
			if (fixTimeUTC != null)
				jo.put("fixTimeUTC", fixTimeUTC);
			if (accessLocationEnabled != null)
				jo.put("accessLocationEnabled", accessLocationEnabled);

			return jo;

		} catch (JSONException e) {
			// JSONException is rewrapped as AssertionError, an unchecked Error, so the method
			// declares nothing and a failure propagates past ordinary exception handlers.
			throw new AssertionError(e);
		}
	}

	public static FindAction fromJsonObject(JSONObject jo) {
		if (jo == null) {
			return null;
		}

		try {
			FindAction fa = new FindAction();
			// Action's shared keys are read into the new instance first, then the find-specific
			// keys below.
			Action.fromJsonObject(fa, jo);

			if (jo.has("latitude"))
				fa.latitude = jo.getDouble("latitude");
			if (jo.has("longitude"))
				fa.longitude = jo.getDouble("longitude");
			if (jo.has("accuracy"))
				fa.accuracy = jo.getDouble("accuracy");

			if (jo.has("cellLatitude"))
				fa.cellLatitude = jo.getString("cellLatitude");
			if (jo.has("cellLongitude"))
				fa.cellLongitude = jo.getString("cellLongitude");
			if (jo.has("cellAccuracy"))
				fa.cellAccuracy = jo.getString("cellAccuracy");
			if (jo.has("lastKnown"))
				fa.lastKnown = jo.getBoolean("lastKnown");
			if (jo.has("fineLocationTimer"))
				fa.fineLocationTimer = jo.getInt("fineLocationTimer");
			if (jo.has("fixTime")) {
				fa.fixTime = jo.getLong("fixTime");
				// Uses the same null and zero handling as setFixTime, so a fixTime of 0 yields the
				// placeholder text.
				fa.fixTimeUTC = fa.getUTCFixTime();
			}
			if (jo.has("cellInfo"))
				fa.cellInfo = jo.getString("cellInfo");
			if (jo.has("wifiInfo"))
				fa.wifiInfo = jo.getString("wifiInfo");
			if (jo.has("accessLocationEnabled"))
				fa.accessLocationEnabled = jo.getBoolean("accessLocationEnabled");

			return fa;

		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

   
}
