/*
 * A ViewGroup that measures and centres its first child, while its ad listener, size and unit id
 * accessors pass straight through to field a. Measuring takes the first visible child's size, or
 * else the two values that getAdSize() yields through its b and a methods. Either result is raised
 * to the suggested minimum and fitted to the parent's specs, and onLayout then places the child in
 * the centre.
 */
package com.google.android.gms.ads.e;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.internal.ads.atm;
import com.google.android.gms.internal.ads.dv;
import com.google.android.gms.internal.ads.ny;

@dv
public final class b extends ViewGroup
{
    private atm a;

    public final AdListener getAdListener() {
        return a.b();
    }

    public final AdSize getAdSize() {
        return a.c();
    }

    public final String getAdUnitId() {
        return a.e();
    }

    public final void setAdListener(AdListener adListener) {
        a.a(adListener);
    }

    public final void setAdSize(AdSize adSize) {
        // The single size is wrapped in a one-element array before it is handed to a.
        a.a(new AdSize[] { adSize });
    }

    public final void setAdUnitId(String adUnitId) {
        a.a(adUnitId);
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Only the child at index 0 is placed, in coordinates relative to this view; e.g. width
        // 320 and a child 301 wide give left (320 - 301) / 2 = 9, with the odd pixel on the right.
        View child = getChildAt(0);
        if ((child != null) && (child.getVisibility() != GONE)) {
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int childLeft = (r - l - childWidth) / 2;
            int childTop = (b - t - childHeight) / 2;
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int resolvedHeight = 0;
        int resolvedWidth = 0;

        View child = getChildAt(0);
        if ((child != null) && (child.getVisibility() != GONE)) {
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            resolvedWidth = child.getMeasuredWidth();
            resolvedHeight = child.getMeasuredHeight();
        } else {
            AdSize adSize = null;
            // A NullPointerException from getAdSize() is caught and passed to ny.b, which leaves
            // the size at 0 x 0, so only the suggested minimum and the specs below decide it.
            try {
                adSize = getAdSize();
            } catch (NullPointerException e) {
                ny.b("Unable to retrieve ad size.", e);
            }
            if (adSize != null) {
                Context context = getContext();
                resolvedWidth = adSize.b(context);
                resolvedHeight = adSize.a(context);
            }
        }

        resolvedWidth = Math.max(resolvedWidth, getSuggestedMinimumWidth());
        resolvedHeight = Math.max(resolvedHeight, getSuggestedMinimumHeight());

        setMeasuredDimension(resolveSize(resolvedWidth, widthMeasureSpec),
                resolveSize(resolvedHeight, heightMeasureSpec));
    }

    protected b() {
        super(null);
    }
}
