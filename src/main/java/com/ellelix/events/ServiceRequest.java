/*
 * Pairs a request type with an untyped payload and posts it on EventBus's default bus; the typed
 * getters cast that payload, so the sender and the handler must agree on its type for each
 * request.
 */
package com.ellelix.events;

import com.ellelix.profile.DeviceRecord;

import de.greenrobot.event.EventBus;

/**
 * A request to the Bluetooth service, posted on the default event bus.
 */
public class ServiceRequest {
    private final EnRequest type;
    private final Object data;

    public ServiceRequest(EnRequest type, Object data) {
        this.type = type;
        this.data = data;
    }

    public static void send(EnRequest type, Object data) {
        EventBus.getDefault().post(new ServiceRequest(type, data));
    }

    public EnRequest getType() { return type; }
    public Object getData() { return data; }
    /**
     * Throws ClassCastException when data is not an Integer; null data gives null.
     */
    public Integer getDataInteger() { return (Integer) data; }
    public boolean isDeviceRecord() { return data instanceof DeviceRecord; }
    public DeviceRecord getDeviceRecord() { return (DeviceRecord) data; }

    @Override
    public String toString() { return type + " " + data; }
}
