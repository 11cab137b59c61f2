/*
 * Serializable record of a named date range: an ID, a name, and begin and end date strings.
 */
package com.dsi.agsone;

import java.io.Serializable;

public class DatePeriodInfo implements Serializable {
	String strName,strBeginDate,strEndDate;
	int nId;
}
