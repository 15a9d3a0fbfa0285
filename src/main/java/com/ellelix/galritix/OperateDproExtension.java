package com.ellelix.galritix;

/**
 * Declares setting the lower and upper position limits and showing a door position.
 */
public interface OperateDproExtension {
public void setPositionLimits(int pgMin, int pgMax);
public void showDoorPosition(Integer v);
}
