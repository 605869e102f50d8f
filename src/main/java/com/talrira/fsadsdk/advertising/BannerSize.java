package com.talrira.fsadsdk.advertising;

/**
 * A banner's size in pixels and its index among the sizes AdUtils chooses from.
 */
public class BannerSize {
	private int mWidth;
	private int mHeight;
	private int mIndex;

	public BannerSize(int width, int height, int index) {
		mWidth = width;
		mHeight = height;
		mIndex = index;
	}

	@Override
	public String toString() {
		return mWidth + "x" + mHeight + " (" + mIndex + ")";
	}
}
