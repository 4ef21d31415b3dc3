package com.google.android.gms.internal;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.ArrayList;
import java.util.List;

public final class jg$a implements SafeParcelable {
   public static final oc CREATOR = new oc();
   private final String b;
   private final List<String> c = new ArrayList<>();
   private final int d;
   private final String e;
   private final int a;

   jg$a(int versionCode, String label, List<String> values, int priority, String description) {
      this.a = versionCode;
      this.b = label;
      // Copies the entries, so later changes to the caller's list never reach this object; a null
      // list throws NullPointerException.
      this.c.addAll(values);
      this.d = priority;
      this.e = description;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   public String c() {
      return this.e;
   }

   public String a() {
      return this.b;
   }

   public int b() {
      return this.d;
   }

   public int e() {
      return this.a;
   }

   // Returns a copy so callers cannot modify the stored list.
   public List<String> d() {
      return new ArrayList<>(this.c);
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      // Writing is delegated to the class of CREATOR instead of being done here.
      oc.a(this, parcel, flags);
   }
}
