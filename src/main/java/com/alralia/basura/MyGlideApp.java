/*
 * Glide's AppGlideModule subclass with no overrides, adding no configuration.
 */
package com.alralia.basura;

import com.bumptech.glide.module.AppGlideModule;

public class MyGlideApp extends AppGlideModule {
}
