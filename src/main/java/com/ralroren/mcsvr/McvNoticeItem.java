/*
 * Describes one source for a notice box: an image sequence, a video or a web file. Only image
 * sequences expose sub-items, built by setImgFiles. setSrcFile records the file and resets the
 * open state, while refreshByItem copies duration, size and icon from probed video info.
 * setScaletype also pushes the mode to the box's current video item.
 */
package com.ralroren.mcsvr;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class McvNoticeItem extends McvItem {
	static class TImgInfo {
		int width;
		int height;
	};

	public List<McvImageItem> imglist;
	List<TImgInfo> infolist = null;
	public String file = ""; // utf8.格式化和尺寸取决后缀。
	public int imgcount = 0; // 如果图片序列，标识数量
	public String fmt = "png"; // jpg png, pngn(png序列)
	public int scaletype; // McvViewBase.XXX
	public ImageAni.AniMode animode = ImageAni.AniMode.aniNull;
	public float playtime = 5.0f; // 每张durtime
	public int backcolor = 0xff000000;
	public int backmode = 2; // 0-back+Img(bkscaller)
	public int speedLevel = 2;
	public TVideoState openstate = TVideoState.videoNull; // 打开状态
	public String file2 = "";
	public float volume = 1.0f;
	public int type2 = 0;
	public int packcount = 0;

	// openglwindow
	public float u1 = 0.0f;
	public float v1 = 0.0f;
	public float u2 = 1.0f;
	public float v2 = 1.0f;

	public int actMainThread = 0; // 1-start

	public int srcw = 0;
	public int srch = 0;
	public String videoFmt = "";
	public String audioFmt = "";
	public Bitmap bmpIcon = null;
	public boolean isMp4 = false;

	McvNoticeItem(McvObj parent, int coltype) {
		super(parent, coltype);
	}

	@Override
	public int getSubCount() { // 图片的数量
		// Video and web sources report 0 even if imgcount was set earlier.
		if (srctype == TSrcType.src_video || srctype == TSrcType.src_web)
			return 0;
		return imgcount;
	}

	@Override
	public TSrcType getSrcType() {
		return srctype;
	}

	@Override
	public String getSrcFile() { // 原始文件
		return file;
	}

	@Override
	public McvItem getSubItem(int index) { // src_img
		// Only image sources return sub-items; indexes outside the list give null.
		if (srctype == TSrcType.src_img) {
			if (index >= 0 && index < imglist.size())
				return imglist.get(index);
			return null;
		}
		return null;
	}

	public void refreshByItem(McFileUtils.TVideoFileInfo info) {
		if (info != null) {
			// Milliseconds become seconds: 2500 gives 2 + 500*0.001 = 2.5.
			this.playtime = info.duration / 1000 + (info.duration % 1000) * 0.001f;
			this.srcw = info.width;
			this.srch = info.height;
			this.bmpIcon = info.icon;
		}
	}	
	
	@Override
	public void setSrcFile(String filename) {
		// videoFmt is recomputed only when the name changes, while isMp4 and openstate are reset
		// on every call.
		if (this.file == null || !this.file.equals(filename)) {
			this.videoFmt = McFileUtils.getVideoFmt(filename);			
		}
		this.file = filename;
		this.isMp4 = sa.isMp4(filename);
		openstate = TVideoState.videoNull;
	}

	/**
	 * Replaces any earlier list, giving each McvImageItem the same parent and its index, and
	 * switches the source type to images.
	 */
	public void setImgFiles(String[] files) {
		srctype = TSrcType.src_img;
		imglist = new ArrayList<>();
		for (int i = 0; i < files.length; i++) {
			McvImageItem tImg = new McvImageItem(this.parent, i);
			tImg.file = files[i];
			imglist.add(tImg);
		}
		imgcount = files.length;
	}

	public void setScaletype(int val) { // 设置缩放模式
		this.scaletype = val;
		// The parent must be a McvNoticeBox; the video item is updated only when the view and a
		// current item both exist.
		McvNoticeBox pbox = (McvNoticeBox) this.parent;
		if (pbox.videoview != null && pbox.videoview.getCurVideoItem() != null) {
			pbox.videoview.getCurVideoItem().scaletype = val;
		}
	}
}
