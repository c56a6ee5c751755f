/*
 * Two repeat intervals, weekly and daily, with no extra data.
 */
package com.obreno.apps.pregnancy.model;

import java.io.Serializable;

public enum Frequency implements Serializable {
    WEEKLY, DAILY

}
