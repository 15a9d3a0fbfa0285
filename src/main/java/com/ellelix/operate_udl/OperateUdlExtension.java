package com.ellelix.operate_udl;

/**
 * The Interface OperateUdlExtension.
 */
public interface OperateUdlExtension {
}
