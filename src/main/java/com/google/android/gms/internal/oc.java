package com.google.android.gms.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Writes a jg$a to a Parcel and reads it back, field by field in the same order.
 */
public class oc implements Parcelable.Creator<jg$a> {

   static void a(jg$a value, Parcel parcel, int flags) {
      parcel.writeInt(value.e());
      parcel.writeString(value.a());
      parcel.writeStringList(value.d());
      parcel.writeInt(value.b());
      parcel.writeString(value.c());
   }

   @Override
   public jg$a createFromParcel(Parcel parcel) {
      int versionCode = parcel.readInt();
      String label = parcel.readString();
      ArrayList<String> values = new ArrayList<>();
      parcel.readStringList(values);
      int priority = parcel.readInt();
      String description = parcel.readString();
      return new jg$a(versionCode, label, values, priority, description);
   }

   @Override
   public jg$a[] newArray(int size) {
      return new jg$a[size];
   }
}
