/*
 * Names each request that a screen can post in a ServiceRequest for the Bluetooth service to act
 * on.
 */
package com.ellelix.events;

/**
 * Requests that the screens post to the Bluetooth service as {@link ServiceRequest}.
 */
public enum EnRequest {
    REQ_BrandAdapter,
    REQ_CancelQueryGroup,
    REQ_CloseAdapter,
    REQ_ConnectAdapter,
    REQ_GetValue,
    REQ_Initialize,
    REQ_ParseRxRecord,
    REQ_QueryForceAll,
    REQ_QueryGroup,
    REQ_SetHeartbeat,
    REQ_SetValue,
    RES_SetTimeout
}
