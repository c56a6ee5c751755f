/*
 * Declares one optional host capability, started through startUpgrade.
 */
package com.obreno.apps.pregnancy.service;

/**
 * An optional service of the host, such as the in-app upgrade.
 */
public interface ExtraService {

    void startUpgrade();
}
