// Stand-in for the charting library (MPAndroidChart), written for this app.
package com.github.mikephil.charting.highlight;

/** A highlighted value (opaque here). */
public class Highlight {
}
