/*
 * Keeps process-wide camera quirks: preview sizes to skip, and per-id CameraInfo replacements.
 * filterPreviewSizes drops the excluded sizes, and getCameraInfo prefers a registered replacement
 * over asking the platform.
 */
package com.zenrimex.zmf;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceFilter {
	private static Set<PreviewSize> sExcludePreviewSizes;
	private static List<Camera.CameraInfo> sOverrideCameraInfo;

	static {
		sExcludePreviewSizes = new HashSet<PreviewSize>();
		sOverrideCameraInfo = new ArrayList<Camera.CameraInfo>();
	}

	private static final class PreviewSize {
		int width, height;

		PreviewSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public boolean equals(Object object) {
			PreviewSize size = (PreviewSize) object;
			return size.width == width && size.height == height;
		}

		@Override
		public int hashCode() {
			// Height goes in the upper 16 bits and width in the lower, consistent with equals.
			return height << 16 | width;
		}
	}

	public static void avoidPreviewSize(int width, int height) {
		sExcludePreviewSizes.add(new PreviewSize(width, height));
	}

	public static void overrideCameraInfo(int id, Camera.CameraInfo info) {
		// Pads with nulls so any id can be set; a null entry means no override.
		while (sOverrideCameraInfo.size() <= id) {
			sOverrideCameraInfo.add(null);
		}
		sOverrideCameraInfo.set(id, info);
	}

	static List<Camera.Size> filterPreviewSizes(List<Camera.Size> sizes) {
		// One mutable key is reused for every lookup, since the set compares only width and
		// height.
		PreviewSize size = new PreviewSize(0, 0);
		List<Camera.Size> results = new ArrayList<Camera.Size>();
		for (Camera.Size sz : sizes) {
			size.width = sz.width;
			size.height = sz.height;
			if (!sExcludePreviewSizes.contains(size)) {
				results.add(sz);
			}
		}
		return results;
	}

	static final Camera.CameraInfo getCameraInfo(int id) {
		Camera.CameraInfo info = null;
		if (id < sOverrideCameraInfo.size()) {
			info = sOverrideCameraInfo.get(id);
		}

		if (info == null) {
			info = new Camera.CameraInfo();
			Camera.getCameraInfo(id, info);
		}
		return info;
	}
}
