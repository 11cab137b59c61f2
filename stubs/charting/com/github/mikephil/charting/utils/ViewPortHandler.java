// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.utils;

/** The chart's drawing area (opaque here). */
public class ViewPortHandler {
}
