/*
 * An immutable parcelable record of a label, a list of string values, a priority, a description
 * and a version code. The constructor copies the given values into its own list, so later changes
 * to the caller's list do not affect it.
 */
package com.google.android.gms.internal;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.ArrayList;
import java.util.List;

public final class jg$a implements SafeParcelable {
   /**
    * The Parcelable convention requires a public static CREATOR field so that instances can be
    * rebuilt from a Parcel.
    */
   public static final oc CREATOR = new oc();
   private final String label;
   private final List<String> values = new ArrayList<>();
   private final int priority;
   private final String description;
   private final int versionCode;

   jg$a(int versionCode, String label, List<String> values, int priority, String description) {
      this.versionCode = versionCode;
      this.label = label;
      // Passing a null list throws NullPointerException here.
      this.values.addAll(values);
      this.priority = priority;
      this.description = description;
   }

   @Override
   public int describeContents() {
      // Zero means the written data holds no file descriptors.
      return 0;
   }

   public String getDescription() {
      return this.description;
   }

   public String getLabel() {
      return this.label;
   }

   public int getPriority() {
      return this.priority;
   }

   public int getVersionCode() {
      return this.versionCode;
   }

   // Returns a copy so callers cannot modify the stored list.
   public List<String> getValues() {
      return new ArrayList<>(this.values);
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      oc.writeToParcel(this, parcel, flags);
   }
}
