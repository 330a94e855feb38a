/*
 * Both setNativeAd overloads cast a value taken from their argument and hand it to the private a,
 * which registers this holder under its weakly held container view before passing the value on to
 * b.
 */
package com.google.android.gms.ads.nativeholder;

import android.os.RemoteException;
import android.view.View;

import com.google.android.gms.internal.ads.axz;
import com.google.android.gms.internal.ads.ny;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class NativeAdViewHolder {
  /**
   * The keys are held weakly, so a view's entry drops out once that view is garbage-collected; the
   * containsKey check keeps the first holder registered for each view.
   */
  public static WeakHashMap<View, NativeAdViewHolder> a = new WeakHashMap<>();
  private axz b;
  private WeakReference<View> c;

  public final void setNativeAd(c ad) {
    a((com.google.android.gms.a.a)ad.a());
  }

  public final void setNativeAd(k ad) {
    a((com.google.android.gms.a.a)ad.k());
  }

  /**
   * If the view in c is gone, this returns before registering or calling b. A RemoteException from
   * b is caught and passed to ny.b.
   */
  private final void a(com.google.android.gms.a.a delegateAd) {
    View localView = this.c != null ? this.c.get() : null;
    if (localView == null) {
      ny.e("NativeAdViewHolder.setNativeAd containerView doesn't exist, returning");
      return;
    }
    if (!a.containsKey(localView))
      a.put(localView, this);
    if (this.b != null)
      try {
        this.b.a(delegateAd);
      } catch (RemoteException localRemoteException) {
        ny.b("Unable to call setNativeAd on delegate", localRemoteException);
      }
  }
}
