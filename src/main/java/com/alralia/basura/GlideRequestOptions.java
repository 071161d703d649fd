/*
 * RequestOptions subclass that overrides chained option calls to return GlideRequestOptions,
 * keeping calls chainable without casts. Each override delegates to the inherited call and narrows
 * the result. GlideRequestManager wraps plain RequestOptions into this type before passing them
 * on.
 */
package com.alralia.basura;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose chained calls return this type.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    /**
     * Each cast below relies on the inherited call returning an instance of this class; any other
     * RequestOptions would throw ClassCastException.
     */
    @Override
    public GlideRequestOptions S() {
        return (GlideRequestOptions)super.S();
    }

    @Override
    public GlideRequestOptions R() {
        // The inherited result is ignored and this instance is returned, so chaining continues on
        // the same object.
        super.R();
        return this;
    }

    @Override
    public GlideRequestOptions T() {
        return (GlideRequestOptions)super.T();
    }

    @Override
    public GlideRequestOptions U() {
        return (GlideRequestOptions)super.U();
    }

    @Override
    public GlideRequestOptions override(int width, int height) {
        return (GlideRequestOptions)super.override(width, height);
    }

    @Override
    public GlideRequestOptions priority(Priority priority) {
        return (GlideRequestOptions)super.priority(priority);
    }

    @Override
    public <Y> GlideRequestOptions set(Option<Y> option, Y value) {
        return (GlideRequestOptions)super.set(option, value);
    }

    @Override
    public GlideRequestOptions signature(Key key) {
        return (GlideRequestOptions)super.signature(key);
    }

    @Override
    public GlideRequestOptions sizeMultiplier(float multiplier) {
        return (GlideRequestOptions)super.sizeMultiplier(multiplier);
    }

    @Override
    public GlideRequestOptions g0(boolean flag) {
        return (GlideRequestOptions)super.g0(flag);
    }

    @Override
    public GlideRequestOptions h0(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions)super.h0(transformation);
    }

    @Override
    public GlideRequestOptions l0(boolean flag) {
        return (GlideRequestOptions)super.l0(flag);
    }

    @Override
    public GlideRequestOptions apply(BaseRequestOptions<?> options) {
        return (GlideRequestOptions)super.apply(options);
    }

    @Override
    public GlideRequestOptions d() {
        return (GlideRequestOptions)super.d();
    }

    @Override
    public GlideRequestOptions e() {
        return (GlideRequestOptions)super.e();
    }

    /**
     * Narrows the inherited clone result so a copied options object keeps this type for further
     * chaining.
     */
    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions)super.clone();
    }

    @Override
    public GlideRequestOptions decode(Class<?> resourceClass) {
        return (GlideRequestOptions)super.decode(resourceClass);
    }

    @Override
    public GlideRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequestOptions)super.diskCacheStrategy(strategy);
    }

    @Override
    public GlideRequestOptions downsample(DownsampleStrategy strategy) {
        return (GlideRequestOptions)super.downsample(strategy);
    }

    @Override
    public GlideRequestOptions l() {
        return (GlideRequestOptions)super.l();
    }
}
