package com.mivorio.dev403604.app1024675;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
  @Override
  public final void a(GlideBuilder builder) {
    // Prefers 32-bit ARGB decoding, with full colour and alpha at 4 bytes per pixel.
    builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
  }
}
