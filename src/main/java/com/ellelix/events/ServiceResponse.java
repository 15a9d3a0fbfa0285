/*
 * An immutable event value, posted on EventBus's default bus, that carries an event type and a
 * payload of any type. The is... methods let a handler check the payload before a typed getter
 * casts it, and isDisconnected groups the events that end a link.
 */
package com.ellelix.events;

import android.content.Context;

import com.ellelix.profile.DeviceRecord;

import de.greenrobot.event.EventBus;

/**
 * An event from the Bluetooth service or a screen, posted on the default event bus.
 */
public class ServiceResponse {
    private final EnEvent type;
    private final Object data;

    public ServiceResponse(EnEvent type, Object data) {
        this.type = type;
        this.data = data;
    }

    public static void send(EnEvent type, Object data) {
        EventBus.getDefault().post(new ServiceResponse(type, data));
    }

    /**
     * The sender is ignored; this posts exactly as send(type, data) does.
     */
    public static void send(Context sender, EnEvent type, Object data) {
        send(type, data);
    }

    /** True for the events after which a screen that needs the link leaves. */
    public static boolean isDisconnected(EnEvent type) {
        // A null type throws NullPointerException here, since a switch on an enum reads its
        // ordinal.
        switch (type) {
            case EVT_FailedConnect:
            case EVT_ApplicationError:
            case EVT_BluetoothAdapterFailed:
            case EVT_BluetoothAdapterDisconnected:
            case EVT_BluetoothReceiverError:
            case EVT_GenericError:
            case EVT_HeartBeatResponseMissing:
            case EVT_InactiveTimeoutOccurred:
            case EVT_ServiceClosed:
            case EVT_OperCloseOperation:
                return true;
            default:
                return false;
        }
    }

    public EnEvent getType() { return type; }
    public Object getData() { return data; }
    /**
     * The is... checks are false for null data, while the matching getters return null for it and
     * throw ClassCastException for any other type.
     */
    public boolean isDataString() { return data instanceof String; }
    public String getDataString() { return (String) data; }
    public boolean isDataInteger() { return data instanceof Integer; }
    public Integer getDataInteger() { return (Integer) data; }
    public boolean isDeviceRecord() { return data instanceof DeviceRecord; }
    public DeviceRecord getDeviceRecord() { return (DeviceRecord) data; }

    @Override
    public String toString() { return type + " " + data; }
}
