/*
 * Models a device command record that moves between JSON text and typed Java objects. The string
 * under the "type" key picks the concrete subclass: fromJsonObject(JSONObject) maps it to a Type
 * constant and calls that subclass's factory. The factory builds a fresh instance, fills the
 * shared fields through the protected fromJsonObject(Action, JSONObject) helper, then reads its
 * own keys. Writing goes the other way: toJsonObject puts each non-null shared field, and
 * subclasses override it to append theirs, so toJson, toJsonArray and toString all emit subclass
 * data too. Every JSONException met on either path is rethrown as an AssertionError.
 */
package com.velnenor.mx.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the fields common to every action; each is a nullable string or wrapper except state,
 * which starts as PENDING, and each field's JSON key is spelled exactly like the field name.
 */
public abstract class Action implements Serializable {
    /**
     * Constant names are the exact strings expected under the JSON "type" key; Type.valueOf is
     * case-sensitive, so "lock" maps to lock while "LOCK" throws IllegalArgumentException.
     */
    public enum Type {
        lock, unlock, alert, find, wipe, status, simchange, checkin, backup,
        lastbackup, update, weblogin, antitheftlock, antitheftunlock
    };

    /**
     * Read back with State.valueOf, so a stored state must be one of these upper-case names.
     */
    public enum State {
        PENDING, IN_PROGRESS, COMPLETE, FAILED, NOTIFIED, CANCELLED
    };

    /**
     * Filled from the actionId argument of fromJson, the copy constructor or the "operationId"
     * key.
     */
    protected String operationId = null;
    protected String batteryLevel = null;
    protected String networkType = null;
    protected String networkSubType = null;
    protected String networkeExtraInfo = null;

    protected String diskTotalSpace = null;
    protected String diskAvailSpace = null;
    protected String sddiskTotalSpace = null;
    protected String sddiskAvailSpace = null;
    protected String countryCode = null;
    protected String languageCode = null;

    protected String failedReason = null;
    protected String deviceId = null;
    protected Type type = null;
    protected State state = State.PENDING;
    protected String creationTime = null;
    protected String modificationTime = null;
    protected String loginEmail = null;
    protected String timeZoneOffset = null;
    protected String gcmId = null;
    protected String checkinTime = null;
    /**
     * Boxed so an unset value (null) can be told apart from false and left out of the JSON;
     * isCancelOperations folds null to false.
     */
    protected Boolean cancelOperations = null;

    /**
     * Subclasses pass their own constant here; every other field stays at its default until set or
     * read from JSON.
     */
    public Action(Type type) {
        this.type = type;
    }

    /**
     * Copies the shared metadata of orig into a new action under the supplied operationId instead
     * of orig's; only fields declared in this class are read from orig, so any subclass-specific
     * data of orig is not carried over.
     */
    public Action(String operationId, Action orig) {
        this.operationId = operationId;
        this.deviceId = orig.deviceId;
        this.state = orig.state;
        this.type = orig.type;
        this.creationTime = orig.creationTime;
        this.modificationTime = orig.modificationTime;
        this.loginEmail = orig.loginEmail;
        this.timeZoneOffset = orig.timeZoneOffset;
        this.failedReason = orig.failedReason;
        this.batteryLevel = orig.batteryLevel;
        this.networkType = orig.networkType;
        this.networkSubType = orig.networkSubType;
        this.networkeExtraInfo = orig.networkeExtraInfo;
        this.diskTotalSpace = orig.diskTotalSpace;
        this.diskAvailSpace = orig.diskAvailSpace;
        this.sddiskTotalSpace = orig.sddiskTotalSpace;
        this.sddiskAvailSpace = orig.sddiskAvailSpace;
        this.countryCode = orig.countryCode;
        this.languageCode = orig.languageCode;
        this.cancelOperations = orig.cancelOperations;
    }

    public void setGcmId(String gcmId) {
        this.gcmId = gcmId;
    }

    public String getGcmId() {
        return gcmId;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public String getModificationTime() {
        return modificationTime;
    }

    public String getFailedreason() {
        return failedReason;
    }

    public void setFailedreason(String failedreason) {
        this.failedReason = failedreason;
    }

    public void setCheckinTime(String checkinTime) {
        this.checkinTime = checkinTime;
    }

    public String getCheckinTime() {
        return checkinTime;
    }

    public String getbatteryLevel() {
        return batteryLevel;
    }

    public void setbatteryLevel(String batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public String getnetworkType() {
        return networkType;
    }

    public void setnetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getnetworkSubType() {
        return networkSubType;
    }

    public void setnetworkSubType(String networkSubType) {
        this.networkSubType = networkSubType;
    }

    public String getnetworkeExtraInfo() {
        return networkeExtraInfo;
    }

    public void setnetworkeExtraInfo(String networkeExtraInfo) {
        this.networkeExtraInfo = networkeExtraInfo;
    }

    public String getdiskTotalSpace() {
        return diskTotalSpace;
    }

    public void setdiskTotalSpace(String diskTotalSpace) {
        this.diskTotalSpace = diskTotalSpace;
    }

    public String getdiskAvailSpace() {
        return diskAvailSpace;
    }

    public void setdiskAvailSpace(String diskAvailSpace) {
        this.diskAvailSpace = diskAvailSpace;
    }

    public String getsddiskTotalSpace() {
        return sddiskTotalSpace;
    }

    public void setsddiskTotalSpace(String sddiskTotalSpace) {
        this.sddiskTotalSpace = sddiskTotalSpace;
    }

    public String getsddiskAvailSpace() {
        return sddiskAvailSpace;
    }

    public void setsddiskAvailSpace(String sddiskAvailSpace) {
        this.sddiskAvailSpace = sddiskAvailSpace;
    }

    public String getcountryCode() {
        return countryCode;
    }

    public void setcountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    /**
     * Returns the raw value, which is null when never set or absent from the JSON; use
     * isCancelOperations for a plain yes/no.
     */
    public Boolean getCancelOperations() {
        return cancelOperations;
    }

    /**
     * Treats null as false, so a fresh BackupAction reports false while a fresh AlertAction
     * reports true from its constructor.
     */
    public boolean isCancelOperations() {
        return cancelOperations == null ? false : cancelOperations;
    }

    public void setCancelOperations(Boolean cancelOperations) {
        this.cancelOperations = cancelOperations;
    }

    public String getLoginEmail() {
        return loginEmail;
    }

    public void setLoginEmail(String loginEmail) {
        this.loginEmail = loginEmail;
    }

    public String getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public Type getType() {
        return type;
    }

    /**
     * Goes through the overridable toJsonObject, so a subclass's own keys are included in the
     * text.
     */
    public String toJson() {
        JSONObject jo = toJsonObject();

        return jo.toString();
    }

    /**
     * Only non-null fields are written, so on read an absent key leaves the target at its
     * constructor default; subclasses call this first and add their keys to the returned object.
     */
    protected JSONObject toJsonObject() {
        JSONObject jo = new JSONObject();
        try {
            if (null != operationId) {
                jo.put("operationId", operationId);
            }

            if (null != deviceId) {
                jo.put("deviceId", deviceId);
            }

            if (null != type) {
                // Written as the constant's name so fromJsonObject can read it back with
                // Type.valueOf; without this key the dispatcher rejects the object.
                jo.put("type", type.toString());
            }

            if (null != state) {
                jo.put("state", state.toString());
            }

            if (null != creationTime) {
                jo.put("creationTime", creationTime);
            }

            if (null != modificationTime) {
                jo.put("modificationTime", modificationTime);
            }

            if (null != loginEmail) {
                jo.put("loginEmail", loginEmail);
            }

            if (null != timeZoneOffset) {
                jo.put("timeZoneOffset", timeZoneOffset);
            }

            if (null != failedReason) {
                jo.put("failedReason", failedReason);
            }

            if (null != batteryLevel) {
                jo.put("batteryLevel", batteryLevel);
            }

            if (null != networkType) {
                jo.put("networkType", networkType);
            }

            if (null != networkSubType) {
                jo.put("networkSubType", networkSubType);
            }

            if (null != networkeExtraInfo) {
                jo.put("networkeExtraInfo", networkeExtraInfo);
            }

            if (null != diskTotalSpace) {
                jo.put("diskTotalSpace", diskTotalSpace);
            }

            if (null != diskAvailSpace) {
                jo.put("diskAvailSpace", diskAvailSpace);
            }

            if (null != sddiskTotalSpace) {
                jo.put("sddiskTotalSpace", sddiskTotalSpace);
            }

            if (null != sddiskAvailSpace) {
                jo.put("sddiskAvailSpace", sddiskAvailSpace);
            }

            if (null != countryCode) {
                jo.put("countryCode", countryCode);
            }

            if (null != languageCode) {
                jo.put("languageCode", languageCode);
            }

            // Stored as a JSON boolean, matching the getBoolean used when reading.
            if (null != cancelOperations) {
                jo.put("cancelOperations", cancelOperations);
            }

            if (null != gcmId) {
                jo.put("gcmId", gcmId);
            }

            if (null != checkinTime) {
                jo.put("checkinTime", checkinTime);
            }

        } catch (JSONException e) {
            // Turns the checked JSONException into an unchecked AssertionError so callers need not
            // declare it; being an Error, it also passes through catch (Exception) blocks.
            throw new AssertionError(e);
        }

        return jo;
    }

    /**
     * Expects JSON array text whose elements are objects with a type key; each is dispatched
     * through fromJsonObject in array order, and "[]" yields an empty list. Malformed text or a
     * non-object element ends in AssertionError, while an unknown type string throws
     * IllegalArgumentException from valueOf instead.
     */
    public static List<Action> fromJsonArray(String json) {
        try {
            List<Action> actions = new ArrayList<Action>();

            JSONArray ja = new JSONArray(json);
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                Action a = fromJsonObject(jo);
                actions.add(a);
            }

            return actions;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reverses fromJsonArray: each element's overridden toJsonObject is used, so the text carries
     * subclass keys and can be read back by fromJsonArray; an empty list gives "[]".
     */
    public static String toJsonArray(List<Action> actions) {
        JSONArray ja = new JSONArray();

        for (Action a : actions) {
            JSONObject jo = a.toJsonObject();
            ja.put(jo);
        }

        return ja.toString();
    }

    /**
     * Builds an action from a JSON body plus identifiers passed separately; a non-null argument
     * replaces any value under the same key inside the body.
     */
    public static Action fromJson(String deviceId, Type actionType, String actionId, String json) {
        String s = json;
        // A null or empty body is read as an empty object, so the action can still be built from
        // the arguments alone.
        if (null == s || s.isEmpty()) {
            s = "{}";
        }

        try {
            JSONObject jo = new JSONObject(s);

            if (null != deviceId) {
                jo.put("deviceId", deviceId);
            }

            // Example: body {"type":"lock","state":"COMPLETE"} with actionType alert becomes an
            // AlertAction in state COMPLETE; with actionType null and no type key in the body,
            // fromJsonObject throws AssertionError("no type").
            if (null != actionType) {
                jo.put("type", actionType.toString());
            }

            if (null != actionId) {
                jo.put("operationId", actionId);
            }

            return fromJsonObject(jo);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Unlike the four-argument form nothing is defaulted: an empty string fails in the JSONObject
     * parser and surfaces as AssertionError, and the text must itself contain a type key.
     */
    public static Action fromJson(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            return Action.fromJsonObject(jo);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Central dispatcher: the type string picks the subclass factory, which builds the instance
     * and fills both the shared fields and its own.
     */
    public static Action fromJsonObject(JSONObject jo) {
        try {
            // A missing key is raised as AssertionError, the same error kind callers get for
            // malformed JSON.
            if (!jo.has("type")) {
                throw new AssertionError("no type");
            }
            String t = jo.getString("type");
            // An unrecognised string throws IllegalArgumentException here, which the JSONException
            // handler below does not catch.
            Type type = Type.valueOf(t);
            Action action;

            switch (type) {
                case lock:
                    action = LockAction.fromJsonObject(jo);
                    break;
                case unlock:
                    action = UnlockAction.fromJsonObject(jo);
                    break;
                case alert:
                    action = AlertAction.fromJsonObject(jo);
                    break;
                case find:
                    action = FindAction.fromJsonObject(jo);
                    break;
                case wipe:
                    action = WipeAction.fromJsonObject(jo);
                    break;
                case status:
                    action = StatusAction.fromJsonObject(jo);
                    break;
                case simchange:
                    action = SimChangeAction.fromJsonObject(jo);
                    break;
                case checkin:
                    action = CheckinAction.fromJsonObject(jo);
                    break;
                case backup:
                    action = BackupAction.fromJsonObject(jo);
                    break;
                case lastbackup:
                    action = LastBackupAction.fromJsonObject(jo);
                    break;
                case update:
                    action = UpdateAction.fromJsonObject(jo);
                    break;
                case weblogin:
                    action = WebLoginAction.fromJsonObject(jo);
                    break;
                case antitheftlock:
                    action = AntitheftLockAction.fromJsonObject(jo);
                    break;
                case antitheftunlock:
                    action = AntitheftUnlockAction.fromJsonObject(jo);
                    break;
                default:
                    throw new AssertionError("unknow type: " + type);
            }

            return action;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Fills the shared fields of an already-built action from jo, copying only keys that are
     * present, so missing ones keep what the constructor set, such as PENDING state or
     * AlertAction's true cancelOperations.
     */
    protected static void fromJsonObject(Action a, JSONObject jo) {
        try {
            if (jo.has("operationId")) {
                a.operationId = jo.getString("operationId");
            }

            if (jo.has("deviceId")) {
                a.deviceId = jo.getString("deviceId");
            }

            // Reassigns type from the JSON; when reached through the dispatcher it equals the
            // constant the subclass constructor already set, because the same key chose the
            // subclass.
            if (jo.has("type")) {
                String t = jo.getString("type");
                a.type = Type.valueOf(t);
            }

            if (jo.has("state")) {
                String s = jo.getString("state");
                // An unknown state name throws IllegalArgumentException out of this method
                // unwrapped.
                a.state = State.valueOf(s);
            }

            if (jo.has("creationTime")) {
                a.creationTime = jo.getString("creationTime");
            }

            if (jo.has("modificationTime")) {
                a.modificationTime = jo.getString("modificationTime");
            }

            if (jo.has("loginEmail")) {
                a.loginEmail = jo.getString("loginEmail");
            }

            if (jo.has("timeZoneOffset")) {
                a.timeZoneOffset = jo.getString("timeZoneOffset");
            }

            if (jo.has("failedReason")) {
                a.failedReason = jo.getString("failedReason");
            }

            if (jo.has("batteryLevel")) {
                a.batteryLevel = jo.getString("batteryLevel");
            }

            if (jo.has("networkType")) {
                a.networkType = jo.getString("networkType");
            }

            if (jo.has("networkSubType")) {
                a.networkSubType = jo.getString("networkSubType");
            }

            if (jo.has("networkeExtraInfo")) {
                a.networkeExtraInfo = jo.getString("networkeExtraInfo");
            }

            if (jo.has("diskTotalSpace")) {
                a.diskTotalSpace = jo.getString("diskTotalSpace");
            }

            if (jo.has("diskAvailSpace")) {
                a.diskAvailSpace = jo.getString("diskAvailSpace");
            }

            if (jo.has("sddiskTotalSpace")) {
                a.sddiskTotalSpace = jo.getString("sddiskTotalSpace");
            }

            if (jo.has("sddiskAvailSpace")) {
                a.sddiskAvailSpace = jo.getString("sddiskAvailSpace");
            }

            if (jo.has("countryCode")) {
                a.countryCode = jo.getString("countryCode");
            }

            if (jo.has("languageCode")) {
                a.languageCode = jo.getString("languageCode");
            }

            // Read with getBoolean, matching the JSON boolean that toJsonObject writes for this
            // field.
            if (jo.has("cancelOperations")) {
                a.cancelOperations = jo.getBoolean("cancelOperations");
            }

            if (jo.has("gcmId")) {
                a.gcmId = jo.getString("gcmId");
            }

            if (jo.has("checkinTime")) {
                a.checkinTime = jo.getString("checkinTime");
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the full JSON text, so printing an action shows every non-null field, subclass
     * fields included.
     */
    @Override
    public String toString() {
        return toJson();
    }
}
