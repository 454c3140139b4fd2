/*
 * Rebuilds MyParcelable objects from a Parcel and creates MyParcelable arrays of the requested
 * length for Parcelable.Creator.
 */
package com.melritro.livewallpaper.fireflies;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelableCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      return new MyParcelable(parcel);
   }

   @Override
   public final Object[] newArray(int i) {
      return new MyParcelable[i];
   }
}
