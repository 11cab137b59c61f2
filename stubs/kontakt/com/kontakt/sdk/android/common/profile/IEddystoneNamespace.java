// Stand-in for the beacon SDK (Kontakt.io Android SDK), written for this app.
package com.kontakt.sdk.android.common.profile;

/** The namespace an Eddystone beacon was found in (opaque here). */
public interface IEddystoneNamespace {
}
