// Stand-in for Play services' SafeParcelable interface, which is not served: a plain Parcelable.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

public interface SafeParcelable extends Parcelable {
}
