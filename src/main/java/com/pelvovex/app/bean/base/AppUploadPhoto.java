/*
 * Photo waiting for upload: its id can only be set here, and its square thumbnail path only read.
 */
package com.pelvovex.app.bean.base;

/**
 * 待上传的照片
 */
public class AppUploadPhoto {
	private Long uploadPhotoId;
	private String thumbnailSquarePath;

	public void setUploadPhotoId(Long uploadPhotoId) {
		this.uploadPhotoId = uploadPhotoId;
	}

	public String getThumbnailSquarePath() {
		return thumbnailSquarePath;
	}
}
