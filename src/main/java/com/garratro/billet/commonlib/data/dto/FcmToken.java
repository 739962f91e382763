/*
 * Stores a device's push token and device id in ObjectBox; toJson builds the request body sent for
 * it, and parseServerId reads back the id the server gave it.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

import org.json.JSONException;
import org.json.JSONObject;

@Entity
public final class FcmToken {
    private long id = 0;
    private String token = "";
    private String deviceId = "";
    private long serverId = 0;

    public FcmToken() {
    }

    public FcmToken(String token, String deviceId) {
        this.token = token;
        this.deviceId = deviceId;
        serverId = 0;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getId() {
        return id;
    }

    long getServerId() {
        return serverId;
    }

    public String getToken() {
        return token;
    }

    /**
     * Expects a JSON object whose id is a numeric string; a missing id throws JSONException and a
     * non-numeric one throws NumberFormatException.
     */
    public void parseServerId(String json) throws JSONException {
        final JSONObject jsonObject = new JSONObject(json);
        serverId = Long.parseLong(jsonObject.getString("id"));
    }

    public void setId(long id) {
        this.id = id;
    }

    public String toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("deviceId", deviceId);
        json.put("token", token);
        return json.toString();
    }
}
