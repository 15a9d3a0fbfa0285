/*
 * Names every event that goes out in a ServiceResponse, so a handler can switch over the whole
 * set; a new constant needs a look at ServiceResponse.isDisconnected.
 */
package com.ellelix.events;

/**
 * Events that the Bluetooth service and the screens post as {@link ServiceResponse}.
 */
public enum EnEvent {
    EVT_ApplicationError,
    EVT_AutoProgramComplete,
    EVT_BluetoothAdapterDisconnected,
    EVT_BluetoothAdapterFailed,
    EVT_BluetoothReceiverError,
    EVT_BrandMismatch,
    EVT_BrandingRequired,
    EVT_Connecting,
    EVT_EndRestoreActivity,
    EVT_EventInfoMessage,
    /**
     * This and nine others below are the events that ServiceResponse.isDisconnected counts as a
     * lost link.
     */
    EVT_FailedConnect,
    EVT_GenericError,
    EVT_HeartBeatResponseMissing,
    EVT_InactiveTimeoutOccurred,
    EVT_IsConnected,
    EVT_NotReady,
    EVT_OperCloseOperation,
    EVT_PollProfile,
    EVT_ProfileFeatureChanged,
    EVT_ProfileIsInitialized,
    EVT_ProfileIsReady,
    EVT_ProfileValueEvent,
    EVT_ProfileVersionChanged,
    EVT_ProfileVersionResponse,
    EVT_QueryGroupFailed,
    EVT_QueryGroupOK,
    EVT_SaveComplete,
    EVT_ServiceClosed,
    EVT_ServiceReady,
    EVT_TransparentReady
}
