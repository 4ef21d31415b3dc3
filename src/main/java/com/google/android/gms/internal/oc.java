/*
 * Turns a jg$a into Parcel data and back. writeToParcel writes the version code, label, string
 * list, priority and description in that order, and createFromParcel reads them back in the same
 * order into the constructor, so the two methods must always change together.
 */
package com.google.android.gms.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Writes a jg$a to a Parcel and reads it back, field by field in the same order.
 */
public class oc implements Parcelable.Creator<jg$a> {

   static void writeToParcel(jg$a value, Parcel parcel, int flags) {
      parcel.writeInt(value.getVersionCode());
      parcel.writeString(value.getLabel());
      parcel.writeStringList(value.getValues());
      parcel.writeInt(value.getPriority());
      parcel.writeString(value.getDescription());
   }

   @Override
   public jg$a createFromParcel(Parcel parcel) {
      int versionCode = parcel.readInt();
      String label = parcel.readString();
      // The list is created empty first because readStringList fills a list it is given instead of
      // returning one.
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
