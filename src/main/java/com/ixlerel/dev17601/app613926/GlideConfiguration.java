package com.ixlerel.dev17601.app613926;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 builder) {
		// Asks for full 32-bit ARGB_8888 decoding instead of lower-memory formats.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
