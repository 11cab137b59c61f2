// Stand-in for the beacon SDK (Kontakt.io Android SDK), written for this app.
package com.kontakt.sdk.android.common.profile;

/** An Eddystone beacon (opaque here). */
public interface IEddystoneDevice {
}
