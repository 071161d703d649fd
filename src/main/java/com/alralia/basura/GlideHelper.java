/*
 * Gives callers Glide's request manager for a context typed as GlideRequestManager, so they get
 * the GlideRequestBuilder chain.
 */
package com.alralia.basura;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Returns the app's own request manager for a context.
 */
public final class GlideHelper {

    @NonNull
    public static GlideRequestManager with(@NonNull Context context) {
        // The cast needs Glide to be creating GlideRequestManager instances; any other
        // RequestManager throws ClassCastException here.
        return (GlideRequestManager) Glide.with(context);
    }

}
