/*
 * Plays a list of notice items one at a time, where each item is a video, a web page, or an
 * image-like source (an image list or the numbered page images of a document). Each kind is handed
 * to a child player: one McvVideoBox reused across video items, an McvImageBox rebuilt per image
 * item (the previous box is kept as lastimgview until the new one has a texture), and a web view
 * that is only created or destroyed on the main thread. update() notices when the current item has
 * ended and stores nextitemno, which the following update() passes to startItem. draw() and
 * updateTex() render whichever child matches the current item. Web view work crosses threads
 * through flags (mIsNeedReleaseWeb, item.actMainThread, mIsNeedResizeWebView) that
 * onRunInMainThread consumes.
 */
package com.ralroren.mcsvr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.List;

public class McvNoticeBox extends McvObj {

	/**
	 * Play order; an index into this list is the notice number held in curitemno and passed to
	 * showitem and getItem.
	 */
	public List<McvNoticeItem> noticelist = new ArrayList<McvNoticeItem>();
    /**
     * Set when the current item has finished; update() then schedules the next notice. showitem
     * and the web start paths clear it.
     */
    boolean IsItemPlayEnd = false;

	float movespeed = 1;
	/**
	 * Tick when the current web item was started; update() ends a web item once playtime seconds
	 * have passed since it.
	 */
	long beginWebTick = 0;

    /**
     * Image player for the current image-like notice; closeImage releases it but keeps the
     * reference, so being non-null does not mean it is playing.
     */
    private McvImageBox imgview = null;
	/**
	 * Previous image box, drawn under imgview until imgview's first image texture is ready, so an
	 * image switch shows no blank frame.
	 */
	private McvImageBox lastimgview = null;
	McvVideoBox videoview = null;
    private MyWebView webview = null;
    /**
     * Tick of the last start or showitem; showitem uses it to ignore a repeated request within 100
     * ms, and draw measures startTick from it.
     */
    private long beginTick = 0;
	/**
	 * When non-zero, draw shows nothing until this many milliseconds have passed since beginTick.
	 */
	private long startTick=0;
	/**
	 * Set off the main thread to ask onRunInMainThread to destroy the web view; release() polls it
	 * to wait for that.
	 */
	boolean mIsNeedReleaseWeb = false;
	/**
	 * Notice to start on the next update(); -1 means none is pending.
	 */
	private int nextitemno = -1;
	/**
	 * Reused rectangle for drawing the web texture, so draw allocates nothing per frame.
	 */
	private TGtRect m_rt = new TGtRect();

	/**
	 * The notice that was current before showitem changed curitemno; startVideoView checks it to
	 * decide whether to keep the last image on screen.
	 */
	private McvNoticeItem mLastPlayItem = null;
	/**
	 * When leaving a video for an image item, the video box stays alive and is drawn under the new
	 * image until the image has drawn after mDelayCloseVideoTick.
	 */
	boolean mIsDelayCloseVideo = false;
	long    mDelayCloseVideoTick = 0;
	/**
	 * When a video follows an image item, the image keeps being drawn instead of the video for 30
	 * frames counted from mBeginKeepImageFrameNo.
	 */
	private boolean mIsNeedKeepLastImage = false;
	private long    mBeginKeepImageFrameNo = 0;
	/**
	 * Set by onResize; onRunInMainThread applies the new layout only once 500 ms have passed since
	 * mNeedResizeWebViewTick.
	 */
	boolean mIsNeedResizeWebView;
	
	public int playcount;
	public float playtime;
	/**
	 * Forwarded from web view clicks; the web view listener is only installed in edit mode.
	 */
	View.OnClickListener mOnClickListener = null;
	long mNeedResizeWebViewTick = 0;


	public McvNoticeBox(McvPage page, int objno) {
		super(page, objno);
		objtype="McNoticeBox";
	}

	/**
	 * Children are released first, then the notice items, and the state is reset to null with no
	 * current or pending item.
	 */
	@Override
	public void release() {
		// lastimgview can be the same object as imgview; skipping it here keeps one box from being
		// released twice.
		if (lastimgview != null && lastimgview != imgview) {
			lastimgview.release();
			lastimgview = null;
		}

		if (imgview != null) {
			imgview.release();
			imgview = null;
		}

		if (videoview != null) {
			videoview.release();
			videoview = null;
		}

		if (this.webview != null ) {
			// Off the main thread the web view cannot be destroyed here, so the flag is set and
			// this waits up to 20 × 30 ms = 600 ms for onRunInMainThread to clear it; after that
			// it goes on even if the view still exists.
			if ( sa.isInMainThread() ) {
				releaseInMainThread();
			} else {
				sa.ps("d9:set need release web");
				mIsNeedReleaseWeb = true;
				int countdown = 0;
				while ( mIsNeedReleaseWeb && countdown < 20 ) {
					countdown ++;
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		for ( int i = 0; i < noticelist.size(); i ++ )
		{
			noticelist.get(i).release();
		}

		setResState( sync.TSyncResState.stResNull);
		curitemno = -1;
		nextitemno = -1;
	}

	@Override
	public void stop() {
		if ( imgview != null ) { imgview.stop(); }
		if ( videoview != null ) { videoview.stop(); };
		if ( webview != null ) {
			closeWeb();
		}

		setResState( sync.TSyncResState.stObjStop);
        m_isStarted = false;
	}

	@Override
	public boolean start()
	{
		enterStart();
		// Resetting curitemno to -1 keeps showitem's repeat check (previtemno == noticeno) from
		// matching, so start() always plays notice 0, sub item 0, from its beginning.
		curitemno = -1;
		start(0, 0, 0);
		leaveStart();
        m_isStarted = true;
		return true;
	}

	@Override
	public boolean start(int noticeno,int itemno_of_notice,long nSkipMs)
	{
		isEnableSyncItem();

		beginFrameNo = g.getFrameNo();
		this.setPlayEnd(false);
		beginTick = sa.GetTickCount();
		// An empty list ends the box at once, so the owner sees it as finished rather than
		// waiting.
		if ( noticelist.size() == 0 ) {
			setPlayEnd(true);
			return true;
		}

		// beginTick is refreshed just before showitem, so showitem's 100 ms window normally holds
		// here, and restarting the notice that is already current with the same sub item number is
		// skipped.
		beginTick = sa.GetTickCount();
		showitem(noticeno, itemno_of_notice, nSkipMs);

		return true;
	}

	/**
	 * Bounds-checked lookup; gives null when curitemno is -1 or past the end, for example after
	 * delItem.
	 */
	McvNoticeItem getcurNoticeItem() {
		if (curitemno>=0&&curitemno<noticelist.size()) {
			return noticelist.get(curitemno);
		}
		return null;
	}

	/**
	 * Goes through the base class's getCurItem rather than curitemno and casts the result to
	 * McvNoticeItem.
	 */
	public McvNoticeItem getCurNoticeItem() {
		return (McvNoticeItem) getCurItem();
	}

    @Override
	public void update() {
		if (!isUpdateSelf()) {
			return;
		}

		if ( noticelist.size() == 0 ) {
			setPlayEnd(true);
			return;
		}

		// A next item stored by an earlier update() is started here, so the switch happens one
		// update after the end is detected.
		if ( nextitemno >= 0 ) {
			startItem(nextitemno);
			nextitemno = -1;
		}

		boolean bPlayEnd = false; // 为真时不自动转入下一项

		long tick = sa.GetTickCount();
		McvNoticeItem noticeitem = getcurNoticeItem();
		if (noticeitem == null) return;

		// playtime is in seconds; with playtime 10 the web item ends once more than 10000 ms have
		// passed since beginWebTick. A playtime of 0 never ends a web item here.
		if ( noticeitem.srctype == TSrcType.src_web ) {
			if ( noticeitem.playtime > 0 &&
					tick - beginWebTick > noticeitem.playtime * 1000 ) {
				IsItemPlayEnd = true;
			}
		}
		else if ( noticeitem.srctype == TSrcType.src_video ) {
			if ( videoview != null ) {
				videoview.update();
				if ( videoview.isPlayEnd() ) {
					IsItemPlayEnd = true;
					// A video set to repeat one does not advance to another notice; if it is the
					// only notice, the whole box reports play end.
					if ( videoview.isRepeatOne() ) {
						bPlayEnd = true;
						if ( this.noticelist.size() == 1 ) {
							setPlayEnd(true);
						}
					}
				}
			}
		}
        else {
            if ( imgview != null ) {
                imgview.update();
                if ( imgview.isPlayEnd() ) {
                    IsItemPlayEnd = true;
                    // A self-playing image box that is the only notice ends the whole box instead
                    // of moving on.
                    if ( imgview.isPlayBySelf() && this.noticelist.size() == 1 ) {
                        bPlayEnd = true;
                        setPlayEnd(true);
                    }
                }
            }
        }

        if ( IsItemPlayEnd && !bPlayEnd) {
            // In edit mode the box stays on the finished item and never advances by itself.
            if ( g.isInEdit() ) {
                return;
            }

            // 非成员
            if ( !g.ismember() && !g.ismemberSame()) {
                // Wraps to the first notice and marks the box ended: with 3 notices and curitemno
                // 2, next becomes 3, which is out of range, so play end is set and next is 0.
                nextitemno = curitemno + 1;
                if ( nextitemno >= this.noticelist.size() ) {
                    setPlayEnd( true );
                    nextitemno = 0;
                }
                sa.ps("d9 next noticeitem [%d]", nextitemno );
            }
        }
	}

	@Override
	public void updateTex() {
		McvNoticeItem noticeitem = getcurNoticeItem();
		if ( noticeitem == null ) return;

		if ( noticeitem.srctype == TSrcType.src_web ) {
			if ( webview != null ) {
				webview.updateTex();
			}
		} else if ( noticeitem.srctype == TSrcType.src_video ) {
			if ( videoview != null ) {
				videoview.updateTex();
			}
		} else {
			if ( imgview != null ) { // todo : 播放完成的忽略
				imgview.updateTex();
			}
		}
	}

	@Override
	public void draw() {
		if (IsPause) return;
		// Within the first startTick ms after beginTick nothing is drawn; a negative difference
		// (tick counter moved back) does not block drawing.
		if (startTick!=0) {
			long tick = sa.GetTickCount();
			if (tick-beginTick>=0&&tick-beginTick<startTick) return;
		}

		McvNoticeItem noticeitem = getcurNoticeItem();
		if ( noticeitem == null ) return;

		// A video waiting for delayed close is drawn first, so the image drawn after it covers it.
		if ( mIsDelayCloseVideo && noticeitem.srctype != TSrcType.src_video && videoview != null ) {
			sa.dbg("draw delay video");
			videoview.draw();
		}

		if ( noticeitem.srctype == TSrcType.src_web ) {
			if ( webview != null ) {

				int txid = webview.getTextureId();
				// A texture id of 0 means the web view has not produced a frame yet, so nothing is
				// drawn this frame.
				if ( txid == 0 ) return;

				m_rt.setWH(left,top,width,height);
				// Clipping is cleared so the full web rectangle is drawn.
				mcv.getCanvas().setClipRect(null);
				mcv.getCanvas().drawRect(txid,m_rt,null,0);
			}
		} else if ( noticeitem.srctype == TSrcType.src_video ) {

			boolean bdrawvideo = true;

			if ( mIsNeedKeepLastImage ) {
				// Frames since the video started; below 30 the previous image is drawn instead of
				// the video, which hides the video's first frames.
				long needkeepframes = g.getFrameNo() - mBeginKeepImageFrameNo;
				if ( needkeepframes < 30 ) {
					if ( this.imgview != null ) {
						imgview.draw();
						bdrawvideo = false;
					}
				} else {
					sa.ps("d9 stop keep last image !!!");
					mIsNeedKeepLastImage = false;
					if ( this.imgview != null ) {
						closeImage();
					}
				}
			}

			if ( bdrawvideo && videoview != null ) {
				videoview.draw();
			}
		} else {
			// The old image box is drawn first, so the new one is painted over it.
			if ( lastimgview != null && lastimgview != imgview ) {
				lastimgview.draw();
			}

			if ( imgview != null ) { // todo : 播放完成的忽略
				imgview.draw();

				// Once the new box's first image texture is ready, the old box is no longer needed
				// under it and is released.
				if ( lastimgview != null && lastimgview != imgview && imgview.imglist.size() > 0 &&
					imgview.imglist.get(0).isTexOk() ) { // todo : 判断：lastimgview是否可以关闭
					sa.dbg("release last !!!");
					lastimgview.release();
					lastimgview = null;
				}

				// The delayed video is closed only after the image has drawn at a tick later than
				// the switch, so the image is on screen before the video disappears.
				if ( mIsDelayCloseVideo && imgview.getLastDrawTick() > mDelayCloseVideoTick ) {
					sa.dbg("close delay video!");
					closeVideo();
					mIsDelayCloseVideo = false;
				}
			}
		}
	}

	@Override
	public McvObj getSubObj(int no) {
		// Only the current notice has a child object; a web item has none because it is not a box.
		if ( no != curitemno ) return null;
        McvNoticeItem noticeitem = getcurNoticeItem();
        if ( noticeitem == null ) return null;
		if ( noticeitem.srctype == TSrcType.src_web ) {
			return null;
		} else if ( noticeitem.srctype == TSrcType.src_video ) {
			return videoview;
		} else {
			return imgview;
		}
	}

	@Override
	public void checkUpdateTex() {
		// Every notice item is checked, then the image box too, but only when the current item is
		// image-like.
		for ( int i = 0; i < getItemCount(); i ++ ) {
			McvItem item = getItem(i);
			item.checkUpdateTex();
		}

		McvNoticeItem noticeitem = getcurNoticeItem();
		if ( noticeitem == null ) return;
		if ( noticeitem.srctype == TSrcType.src_video || noticeitem.srctype == TSrcType.src_web ) return;
		if ( imgview != null ) {
			imgview.checkUpdateTex();
		}
	}

	/**
	 * Image-like means any type other than video and web, which covers img, excel, word, txt and
	 * ppt items.
	 */
	boolean isImageSrc(McvItem item ) {
		return item.getSrcType() != TSrcType.src_video && item.getSrcType() != TSrcType.src_web;
	}

	@Override
	public void getSyncPos(ArrayList<sync.TSyncPosItem> positemlist) {
		// When a sync object is set, its positions replace this box's own.
		if ( getSyncObj() != null ) {
            getSyncObj().getSyncPos(positemlist);
            return;
        }

		McvNoticeItem item = getcurNoticeItem();
		if ( item != null ) {

			sync.TSyncPosItem syncPosItem = new sync.TSyncPosItem();
			// Video and web items report their own sync item plus this box's position info.
			if (!isImageSrc(item)) {
				item.getSyncItem(syncPosItem.item);
				getSyncPosInfo(syncPosItem.info);

				sa.ps("d9:item pos  fno=%d beginitem=%d curframe=%d",
						g.getFrameNo() - beginItemFrameNo , beginItemFrameNo, g.getFrameNo() );
				positemlist.add(syncPosItem);
			} else {
				// Image-like items report a sub item record addressed by mcv, page, object, notice
				// and sub image; each field is narrowed to a byte, so only the low 8 bits are kept
				// (200 becomes -56). subno stays at its default when there is no image box.
				syncPosItem.item.type = (byte)sync.TSyncItemType.emMcvSubItem.ordinal();
				syncPosItem.item.mcvno = (byte)mcv.m_mcvno;
				syncPosItem.item.pageno = (byte)parentPage.getPageno();
				syncPosItem.item.objno = (byte)getObjNo();
				syncPosItem.item.itemno = (byte)curitemno;
                if ( imgview != null ) {
                    syncPosItem.item.subno = (byte)imgview.getCurItemNo();
                }
				syncPosItem.item.state = (byte)resState.ordinal();
				if ( imgview != null ) {
					imgview.getSyncPosInfo(syncPosItem.info);
				}
				positemlist.add(syncPosItem);
			}
		} else {
			// With no current item the base class's position record is used.
			positemlist.add(getSyncPosItem());
		}
	}

	@Override
	public int getItemCount() {
		return noticelist.size();
	}

	@Override
	public McvItem getItem(int no) {
		if ( no < 0 || no >= noticelist.size() ) {
			return null;
		}
		return noticelist.get(no);
	}

	@Override
	public boolean setItem(int no, McvItem item) {
		if ( no < 0 || no >= noticelist.size() ) {
			return false;
		}
		if ( ! (item instanceof McvNoticeItem )) {
			return false;
		}
		noticelist.set(no, (McvNoticeItem)item);
		return true;
	}

	@Override
	public boolean showitem(int noticeno, long nSkipMs) {
		// Shows the first sub item of the notice.
		return showitem(noticeno, 0, nSkipMs);
	}

	public boolean showitem(int noticeno, int itemno_of_notice, long nSkipMs)
	{
		// An out-of-range notice marks the current item ended, so update() moves on instead of
		// stalling.
		if (noticeno<0||noticeno>=noticelist.size()) {
            IsItemPlayEnd = true;
            return false;
        }

		int previtemno = curitemno;
		// In edit mode curitemno is changed before mLastPlayItem is read, so mLastPlayItem is then
		// the requested notice rather than the previous one.
		if ( g.isInEdit() ) {
			curitemno = noticeno;
		}

		mLastPlayItem = getcurNoticeItem();
		
		long tick = sa.GetTickCount();
        sa.ps("d9 show notice [%d-%d]", noticeno, itemno_of_notice);
		// Repeated request: same notice, within 100 ms of the last start, and same item number, so
		// it returns true without restarting.
		if ( previtemno == noticeno && tick - beginTick < 100 ) {
            if ( mLastPlayItem != null && mLastPlayItem.itemno == itemno_of_notice ) {
                sa.ps("found item already play..");
                return true;
            }
        }
		
		IsItemPlayEnd = false;

		beginTick = tick;
		curitemno = noticeno;

		McvNoticeItem item = noticelist.get(curitemno);
		if (item == null) return false;

		// A video item closes any web view and starts the shared video box; if that fails, the
		// item is marked ended so update() moves on.
		if (item.srctype == TSrcType.src_video) {
			if ( webview != null ) {
				closeWeb();
			}

			boolean b = startVideoView(nSkipMs);
            if ( !b ) {
                IsItemPlayEnd = true;
            }
            return b;
		}

		// Leaving a video for an image item does not close it at once; draw closes it after
		// the next image is on screen.
		if ( videoview != null ) {
			// todo : delay close video
			mDelayCloseVideoTick = sa.GetTickCount();
			// draw reads this flag and tick to close the video after the image is visible.
			mIsDelayCloseVideo = true;
			sa.dbg("need delay closevideo");
		}

		// A web item closes the image and video at once, including a video waiting for delayed
		// close. The web view itself is created later in onRunInMainThread, and only when a file
		// is given.
		if (item.srctype==TSrcType.src_web) {
			closeImage();
			closeVideo();
			mIsDelayCloseVideo = false;

			if (item.file.length()>0) {
				startWebView(item);
			}
			return true;
		}

		// Any other type takes the image path; a failure marks the item ended.
		boolean b = startImageView(itemno_of_notice, nSkipMs);
        if ( !b ) {
            IsItemPlayEnd = true;
        }
        return b;
	}

	@Override
	public boolean showsubitem(int noticeno, int itemno_of_notice, long nSkipMs) {
		McvItem item = this.getItem(noticeno);
		if ( item == null ) return false;

		if ( curitemno != noticeno ) {
			showitem(noticeno, itemno_of_notice, nSkipMs);
			return true;
		}

		if ( item.getSrcType() == TSrcType.src_video && videoview != null ) {
			// Seeks only for a skip within the video's length and more than 3 s away from the
			// current position: at 10000 ms, a skip to 12000 (difference -2000) is ignored, while
			// 15000 (difference -5000) seeks.
			if ( nSkipMs > 0 && nSkipMs <= videoview.getPlayTimeMs()) {
				long curmyti = videoview.getPosition();
				long diffms = curmyti - nSkipMs;
				if ( diffms > 3000 || diffms < -3000 ) {
					videoview.seekto((int)nSkipMs);
				}
			}
		} else if ( isImageSrc(item) ) {
			if ( imgview == null ) return false;
			imgview.showitem(itemno_of_notice, nSkipMs);
		}
		return true;
	}

	private boolean startVideoView(long nSkipMs)
	{
		McvNoticeItem item = this.getcurNoticeItem();
		if (item == null) return false;

		// Created once and reused for all video notices; geometry, border, sync mode, visibility
		// and 3D settings are copied from this box, with the 3D quad copied into a new object.
		if ( videoview == null ) {
			videoview = new McvVideoBox(getPage(), getObjNo());
			videoview.parentObj = this;
			videoview.borderColor = borderColor;
			videoview.borderWidth = borderWidth;
			videoview.setPos(left,top,width,height);
			videoview.refreshPos0();
			videoview.mIsSyncFree = mIsSyncFree;
			videoview.visible = visible;

			if ( quad3d != null ) {
				videoview.quad3d = new TGt3DQuad(quad3d);
				videoview.quad3d_forward = quad3d_forward;
				videoview.quad3d_center_gravity = quad3d_center_gravity;
				videoview.quad3d_lighttex = quad3d_lighttex;
			}

			videoview.parent3DLayer = parent3DLayer;
			videoview.isZEnabled = isZEnabled;
		}

		// The single video item is rebuilt from the notice unless this is the only notice, in play
		// mode, and the box already has an item; then the existing item is restarted as is.
		if ( g.isInEdit()
				|| noticelist.size() != 1
				|| videoview == null
				|| videoview.videolist.size() <= 0
				) {
			videoview.stop();
			videoview.videolist.clear();
			McvVideoItem videoitem = new McvVideoItem(videoview, 0);
			videoitem.file = item.file;
			videoitem.file2 = item.file2;
			videoitem.volume = item.volume;
			videoitem.u1 = item.u1;
			videoitem.v1 = item.v1;
			videoitem.u2 = item.u2;
			videoitem.v2 = item.v2;
			videoitem.videowidth = item.srcw;
			videoitem.videoheight = item.srch;
            videoitem.videoFmt = item.videoFmt;
            videoitem.audioFmt = item.audioFmt;
            videoitem.scaletype = item.scaletype;
			videoview.videolist.add(videoitem);
		}
		videoview.isZEnabled = isZEnabled;
		videoview.setIndexOfParent(curitemno);
		videoview.setSubItem(true);

		videoview.start(0, 0, nSkipMs);

		// Coming from an image item with an image box alive, the image is kept for draw's 30-frame
		// overlap; in every other case it is released now.
		if ( mLastPlayItem != null && mLastPlayItem.srctype == TSrcType.src_img && imgview != null ) {
            mIsNeedKeepLastImage = true;
            mBeginKeepImageFrameNo = g.getFrameNo();
        }

        if (!mIsNeedKeepLastImage) {
            closeImage();
        }

		return true;
	}

	private boolean startImageView(int itemno_of_notice, long nSkipMs)
	{
		McvNoticeItem item = this.getcurNoticeItem();
		if (item == null) return false;

        // Video and web notices are refused here, so only image-like sources build an image box.
        if ( !isImageSrc(item) ) {
            return false;
        }

        sa.ps("startImageView %d %d", itemno_of_notice, nSkipMs );

        closeWeb();
		// A video waiting for delayed close is left for draw to close after the image appears.
		if ( !mIsDelayCloseVideo ) {
			closeVideo();
		}

		// An item with no images is marked ended at once, and the call still counts as success.
		if ( item.imgcount == 0 ) {
			IsItemPlayEnd = true;
			return true;
		}

        // 只有一个项，且已经初始化过，则尝试直接start
		if (noticelist.size()==1&&imgview!=null&&imgview.imglist.size()>0) {
            if ( g.ishead() ) {
                imgview.startSync();
            } else if ( g.isheadSame() ) {
				imgview.sendSyncItem(itemno_of_notice);
				imgview.start(itemno_of_notice, 0, nSkipMs);
            } else { // todo 需要根据同步状态进行跳转
                imgview.start(itemno_of_notice, 0, nSkipMs);
            }
            return true;
		}

		// The current box becomes lastimgview for draw's overlap; an older distinct lastimgview is
		// released first, so at most two image boxes exist.
		if ( imgview != null ) {
			if ( lastimgview != null && lastimgview != imgview ) {
				lastimgview.release();
			}
			lastimgview = imgview;
			imgview = null;
		}

		boolean isPngFile = false;

		if (imgview == null) {
			// The new box copies geometry, border, sync mode, visibility and 3D settings from this
			// box, like the video box does.
			imgview = new McvImageBox(getPage(), getObjNo());
			imgview.parentObj = this;
			imgview.borderColor = borderColor;
			imgview.borderWidth = borderWidth;
			imgview.setPos(left,top,width,height);
			imgview.mIsSyncFree = mIsSyncFree;
			imgview.visible = visible;

			if ( quad3d != null ) {
				imgview.quad3d = new TGt3DQuad(quad3d);
				imgview.quad3d_forward = quad3d_forward;
				imgview.quad3d_center_gravity = quad3d_center_gravity;
				imgview.quad3d_lighttex = quad3d_lighttex;
			}
			imgview.parent3DLayer = parent3DLayer;

			imgview.isZEnabled = isZEnabled;
		} else {
            imgview.release();
			imgview.imglist.clear();
		}
		imgview.setIndexOfParent(curitemno);
		imgview.setSubItem(true);
		imgview.scaletype = item.scaletype;
		// Document sources are marked as text images, which later selects their scale type.
		if (item.srctype == TSrcType.src_excel || item.srctype == TSrcType.src_word
				|| item.srctype == TSrcType.src_txt || item.srctype == TSrcType.src_ppt) {
			imgview.setTxtImg(true);
		} else {
			imgview.setTxtImg(false);
		}

		// Each sub image uses destName when set, otherwise file, resolved against the mcv
		// directory. Sub images that resolve to an empty path are skipped, but the ones kept keep
		// their original index i, so numbers can have gaps. Any .png path turns on isPngFile.
		if (item.srctype == TSrcType.src_img) {
			imgview.backmode = 1;
			for (int i = 0; i < item.imglist.size(); i ++ ) {
				McvImageItem iitem = item.imglist.get(i);
				String fileName ;
				if ( iitem.destName != null && iitem.destName.length() > 0 ) {
					fileName = getMediaFile(iitem.destName, mcv.getDir());
				} else {
					fileName = getMediaFile(iitem.file, mcv.getDir());
				}
                if ( fileName.endsWith(".png") ) {
                    isPngFile = true;
                }
                if (fileName.length() > 0) {
                    McvImageItem newitem = new McvImageItem(imgview,i);
                    newitem.file = fileName;
                    newitem.zoom = iitem.getzoom();
                    newitem.scaletype = iitem.scaletype;
                    newitem.imgrow = iitem.imgrow;
                    newitem.imgrowheight = iitem.imgrowheight;
                    newitem.imglen = iitem.imglen;
                    newitem.imgw = iitem.imgw;
                    newitem.imgh = iitem.imgh;
                    imgview.imglist.add(newitem);
                }
			}
		} else {
			String file = item.file;
			// A path with ':' after its first character is reduced to its file name before the
			// page names are built.
			if ( file.indexOf(':') > 0 ) {
				file = McFileUtils.GetFileName(file);
			}
			if ( file.length() > 0 ) {
				String mainName = McFileUtils.GetFileMain(file);
				for (int i = 0; i < item.imgcount; i++) {
					McvImageItem newitem = new McvImageItem(imgview,i);
					// Page names are 1-based and padded to three digits: main name "report" with
					// fmt "jpg" gives "report_001.jpg" for i = 0.
					String fileName = String.format("%s_%03d.%s",mainName,i + 1,item.fmt);
					newitem.file = fileName;
					newitem.zoom = 1;

					// Sizes are taken only when infolist has exactly one entry per page, as
					// onAfterLoaded fills it.
					if ( item.infolist != null && item.infolist.size() == item.imgcount ) {
						newitem.imgw = item.infolist.get(i).width;
						newitem.imgh = item.infolist.get(i).height;
					}
					imgview.imglist.add(newitem);
				}
			}
		}

		// If nothing was added, the box is marked ended and the call still succeeds.
		if ( imgview.imglist.size() == 0 ) {
			imgview.setPlayEnd(true);
			return true;
		}

		imgview.isZEnabled = isZEnabled;
		imgview.animode = item.animode;
		imgview.angle = 0;
		imgview.speedLevel = item.speedLevel;
		imgview.playtime = item.playtime;

		// Non-image sources get a fixed scale type: 1 for ppt, 0 for text images, 4 for anything
		// else.
		if ( item.srctype != TSrcType.src_img ) {
			if ( item.srctype == TSrcType.src_ppt ) {
				imgview.scaletype = 1;
			} else if ( imgview.isTxtImg() ) {
				imgview.scaletype = 0;
			} else {
				imgview.scaletype = 4;
			}
		}

		imgview.backmode = item.backmode;
		// A background colour is applied only when a back mode is set, no PNG is involved and the
		// colour is non-zero. A PNG or back mode 0 clears the colour and switches the blend mode.
		if ( item.backmode != 0 && !isPngFile ) {
			if ( item.backmode != 0 && item.backcolor != 0 ) {
				imgview.backcolor = item.backcolor;
			}
		} else {
			imgview.backcolor = 0;
			imgview.blendmode = 1; // 消除背景色
		}

        if ( g.ishead() ) {
            imgview.startSync();
        } else if ( g.isheadSame() ) {
            imgview.sendSyncItem(itemno_of_notice);
            imgview.start(itemno_of_notice, 0, nSkipMs);
        } else { // todo 需要根据同步状态进行跳转
            imgview.start(itemno_of_notice, 0, nSkipMs);
        }

		return true;
	}

	@Override
	public void onAfterLoaded() {
		sa.ps("d9:%s check itemsize", Name);
		// The video size check runs only for mcv names starting with "mcv_" and version 100 or
		// lower.
		boolean needCheckVideoSize = getMcv().getMcvName().startsWith("mcv_") && getMcv().version <= 100;
		for ( int i = 0; i < noticelist.size(); i ++ ) {
			McvNoticeItem item = noticelist.get(i);
				if ( item.imgcount > 0 ) {
					if ( item.infolist == null || item.infolist.size() != item.imgcount ) {
						item.infolist = new ArrayList<McvNoticeItem.TImgInfo>();
						// ppt pages are all given this box's size and never read from disk.
						if ( item.srctype == TSrcType.src_ppt ) {
							for ( int j = 0; j < item.imgcount; j ++ ) {
								McvNoticeItem.TImgInfo imgInfo = new McvNoticeItem.TImgInfo();
								imgInfo.width  = (int)this.width;
								imgInfo.height = (int)this.height;
								item.infolist.add(imgInfo);
							}
							continue;
						}

						String file = item.file;
						if ( file.indexOf(':') > 0 ) {
							file = McFileUtils.GetFileName(file);
						}
						if ( file.length() > 0 ) {
							String mainName = McFileUtils.GetFileMain(file);
							for (int j = 0; j < item.imgcount; j++) {
								String fileName = String.format("%s_%03d.%s",mainName,j + 1,item.fmt);

								fileName = getMediaFile(fileName,mcv.getDir());
								int nw = 0,nh = 0;
								// Reads each page's image header for its size; a page whose file
								// cannot be resolved or read is recorded as 0×0, so the list still
								// matches imgcount.
								if (fileName.length() != 0 ){
									BitmapFactory.Options ops = BmpUtils.getBmpInfo(fileName);
									if ( ops != null ) {
										nw = ops.outWidth;
										nh = ops.outHeight;
									}
								}

								McvNoticeItem.TImgInfo imgInfo = new McvNoticeItem.TImgInfo();
								imgInfo.width  = nw;
								imgInfo.height = nh;
								item.infolist.add(imgInfo);
							}
						}
					} else {
						// Items whose size list is already right skip the rest of the loop.
						continue;
					}
				}
			if ( item.srctype == TSrcType.src_video && needCheckVideoSize ) {
				// 仅针对老版本做处理
				String file = item.file;
				file = getMediaFile(file, getMcv().getDir());
				if ( file.length() > 0 ) {
					McFileUtils.TVideoFileInfo vi = McFileUtils.getVideoInfo(file);
					if ( vi != null ) {
						// The stored source size is replaced when it differs from the size read
						// from the file.
						if ( item.srcw != vi.width || item.srch != vi.height ) {
							sa.ps("Reset VideoSize! %dx%d => %dx%d"
									, item.srcw, item.srch, vi.width, vi.height );

							item.srcw = vi.width;
							item.srch = vi.height;
						}
					}
				}
			}
		}
	}

	boolean startWebView(McvNoticeItem item) {
		// Only marks the item with actMainThread; onRunInMainThread sees the mark and creates and
		// loads the web view.
		beginWebTick = sa.GetTickCount();
		item.actMainThread = 1;
		IsItemPlayEnd = false;
		return true;
	}

	void releaseInMainThread() {
		// Must run on the main thread: it hides the view, pauses its timers, detaches it from the
		// player's root view and destroys it.
		if ( webview != null ) {
			sa.ps("d9:release web !!");
			webview.setVisibility(View.INVISIBLE);
			webview.pauseTimers();

			ViewGroup rootView = g.getPlayer().getRootView();
			rootView.removeView(webview);

			webview.removeAllViews();
			webview.clearCache(true);
			webview.destroy();
			webview = null;
		}
	}

	@Override
	public void onRunInMainThread() {
		// A pending release runs first and cancels any pending resize, since the view is going
		// away.
		if ( mIsNeedReleaseWeb ) {
			mIsNeedReleaseWeb = false;
			mIsNeedResizeWebView = false;
			releaseInMainThread();
		}

		// The resize is delayed until 500 ms after the last onResize, so a series of size changes
		// re-lays out the view only once.
		if ( mIsNeedResizeWebView && webview != null && sa.GetTickCount() - mNeedResizeWebViewTick > 500 ) { // 大小改变时
			mIsNeedResizeWebView = false;

			TGtRect rt = new TGtRect();
			// In edit mode the view is placed at x equal to the mcv width and y 0 instead of at
			// the box's own position.
			if ( g.isInEdit() ) {
				rt.setWH(this.getMcv().m_mcvwidth, 0, width, height);
			} else {
				rt.setWH(left, top, width, height);
			}

			int w = (int)rt.width();
			int h = (int)rt.height();
			int x = (int)rt.left;
			int y = (int)rt.top;

			int nW = (int)width;
			int nH = (int)height;

			AbsoluteLayout.LayoutParams layOut = new AbsoluteLayout.LayoutParams(w, h, x, y);
			webview.setLayoutParams(layOut);
			webview.resize(nW,nH);
		}

		for ( int i = 0; i < noticelist.size(); i ++ ) {
			McvNoticeItem item = noticelist.get(i);
			// Each flagged item is started once; the refresh flag is then cleared so the page just
			// loaded is not reloaded.
			if ( item.actMainThread == 1 ) {
				item.actMainThread = 0;

				startWebViewInMainThread(item);
				if ( webview != null ) {
					webview.setNeedRefresh(false);
				}
			}
		}

		// The web view gets its own main-thread step only while the current item is a web item.
		if ( webview != null && getcurNoticeItem() != null ) {
			if ( getcurNoticeItem().srctype == TSrcType.src_web ) {
				webview.onRunInMainThread();
			}
		}
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.mOnClickListener = onClickListener;
	}

	boolean startWebViewInMainThread(McvNoticeItem item) {
		if ( item == null ) return false;
		if ( item.srctype != TSrcType.src_web ) return false;

		// The view is created once and placed in the player's root view with absolute layout; a
		// missing context or root view aborts with false.
		if ( webview == null ) {
			sa.ps("d9:start web !!");

			Context context = g.getPlayer().getContext();
			ViewGroup rootView = g.getPlayer().getRootView();
			if ( context == null || rootView == null )
				return false;

			ViewGroup mainFrame = g.getPlayer().getRootView();
			if ( mainFrame == null ) return false;

			webview = new MyWebView(context);
			int nW = (int)width;
			int nH = (int)height;
			webview.resize(nW,nH);

			TGtRect rt = new TGtRect();
			if ( g.isInEdit() ) {
				rt.setWH(this.getMcv().m_mcvwidth,0,width,height);
			} else {
				rt.setWH(left,top,width,height);
			}

			int w = (int)rt.width();
			int h = (int)rt.height();
			int x = (int)rt.left;
			int y = (int)rt.top;

			AbsoluteLayout.LayoutParams layOut = new AbsoluteLayout.LayoutParams(w, h, x, y);
			webview.setLayoutParams(layOut);

			rootView.addView(webview);

			webview.dosetting();

			if ( g.isInEdit() ) {
				webview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if ( mOnClickListener != null ) {
							mOnClickListener.onClick(v);
						}
					}
				});
			}
		}

		
		float scale=1;
		// A percentage is read from fmt only when "scale=" appears after its first character:
		// "a;scale=150" gives 1.5. Zero or negative values keep 1.
		if (item.fmt!=null&&item.fmt.indexOf("scale=")>0) {
			int n = UDPHelper.getInt(item.fmt, "scale");
			if (n>0) {
				scale = (float)n*0.01f;
			}
		}

		boolean bPcMode = false;
		// PC mode comes from "pc;" in fmt or a "#pc" suffix on the file, and the suffix is removed
		// from the URL.
		if ( item.fmt != null && item.fmt.indexOf("pc;") >= 0 ) {
			bPcMode = true;
		}
		
		String webfile = item.file;
		if ( webfile.endsWith("#pc") ) {
			webfile = webfile.substring(0, webfile.length() - 3);
			bPcMode = true;
		}

		// PC mode scales by the box width over 1920: width 960 with scale 1 gives 0.5, so myscale
		// is 50.
		if ( bPcMode ) {
			scale *= width / 1920;
		}
		
		int myscale = (int)(scale*100);

		// The wide viewport is off in PC mode; otherwise it is on only at exactly 100%.
		if ( bPcMode ) {
			webview.getSettings().setUseWideViewPort(false);
		} else {
			webview.getSettings().setUseWideViewPort(myscale == 100);
		}
		
		webview.setInitialScale(myscale);

		IsItemPlayEnd = false;
		beginWebTick = sa.GetTickCount();
		webview.setVisibility(View.VISIBLE);
		webview.resumeTimers();
		if (item.type2 == 1 ) {
			String localname = getMediaFile(item.file, mcv.getDir());
			if ( McFileUtils.IsExists(localname)) {
				webview.loadUrl("file://" + localname);
			} else {
				webview.clearView();
			}
		} else {
			int np = 0;
			np = webfile.indexOf(':');
			if (np < 0 || np > 10) {
				webfile = "http://" + webfile;
			}

			if ( bPcMode ) {
				webview.setPCMode();
			}
			webview.loadUrl(webfile);
		}
		return true;
	}

	private void closeWeb() {
		// On the main thread the view is destroyed at once; otherwise the release is only flagged,
		// and unlike release() this does not wait for it.
		if ( webview == null )
			return ;
		sa.ps("close web!");
		if ( sa.isInMainThread() ) {
			releaseInMainThread();
		} else {
			mIsNeedReleaseWeb = true;
		}
	}

	private void closeVideo() {
		if ( videoview != null ) {
			videoview.release();
			videoview = null;
		}
	}

	private void closeImage() {
		// Releases the box but keeps the reference, so imgview stays non-null for later checks.
		if ( imgview != null ) {
			imgview.release();
			// todo: 队列清空
		}
	}
	
	@Override
	public long getPosition() {
		McvNoticeItem item = this.getcurNoticeItem();
		if ( item == null ) return 0;
		if ( item.srctype == TSrcType.src_video ) {
			if ( videoview != null ) {
				return videoview.getPosition();
			}
		}

		return 0;
	}

	@Override
	public void pause() {
		McvNoticeItem item = this.getcurNoticeItem();
		if ( item == null ) return ;
		if ( item.srctype == TSrcType.src_video ) {
			if ( videoview != null ) {
				videoview.pause();
			}
		}
	}

	@Override
	public void resume() {
		McvNoticeItem item = this.getcurNoticeItem();
		if ( item == null ) return ;
		if ( item.srctype == TSrcType.src_video ) {
			if ( videoview != null ) {
				videoview.resume();
			}
		}
	}
	
	/**
	 * Null unless the current item is a video and the video box exists.
	 */
	McvVideoTexture getCurVideoTexture() {
		if ( this.videoview == null ) return null;
		McvNoticeItem item = this.getcurNoticeItem();
		if ( item == null ) return null;
		if ( item.srctype != TSrcType.src_video ) return null;
		return videoview.getCurVideoTexture();
	}
	
	/**
	 * True only when there is at least one video notice and each one's file2 or file ends in "mp4"
	 * or "MP4"; other casing such as "Mp4" gives false.
	 */
	public boolean isAllMp4() {
		int nCount = 0;
		for ( int i = 0; i < noticelist.size(); i ++ ) {
			if ( noticelist.get(i).srctype == TSrcType.src_video) {
				if (noticelist.get(i).file2.endsWith("mp4") 
						|| noticelist.get(i).file2.endsWith("MP4")
						|| noticelist.get(i).file.endsWith("mp4")
						|| noticelist.get(i).file.endsWith("MP4")) {
				} else {
					return false;
				}
				
				nCount ++;
			}
		}
		if ( nCount > 0 )
			return true;
		return false;
	}
	
	public boolean hasVideo() {
		// Checks the model only, whether or not a video is loaded.
		for ( int i = 0; i < noticelist.size(); i ++ ) {
			if ( noticelist.get(i).srctype == TSrcType.src_video) {
                return true;
			}
		}

		return false;
	}
	
	/**
	 * True when no video notice has volume above 0, which includes a list with no videos.
	 */
	boolean isMute() {
		for ( int i = 0; i < noticelist.size(); i ++ ) {
			if ( noticelist.get(i).srctype == TSrcType.src_video) {
				if ( noticelist.get(i).volume > 0 ) {
					return false;
				}
			}
		}
		
		return true;
	}

	@Override
	public void onMove() {
		if ( imgview != null ) {
			imgview.left = left;
			imgview.top = top;
		}

		if ( videoview != null ) {
			videoview.left = left;
			videoview.top = top;
			videoview.onMove();
		}
	}

	@Override
	public void refreshVolume() {
		if ( videoview == null ) return;
		
		// The final volume is the global volume times the video box volume: 0.5 × 0.8 gives 0.4.
		float myvol = g.getVolume();
		float vol = myvol * videoview.getVolume();

		sa.ps("d9:video set volume:" + vol);
		videoview.setVolume(vol);
	}

	@Override
	public McvItem newItem() {
		// The new item is appended and numbered with the list size before the add, so the first
		// one is 0.
		McvNoticeItem item = new McvNoticeItem(this,noticelist.size());
		noticelist.add(item);
		return item;
	}

	@Override
	public void clearItem() {
		// Only empties the list; items are not released and curitemno is left unchanged.
		noticelist.clear();
	}

	@Override
	public void delItem(int no) {
		if (no<0||no>=noticelist.size()) return;

		// Deleting the current notice stops playback first.
		if (curitemno==no) {
			stop();
		}

		noticelist.get(no).release();
		noticelist.remove(no);
		// curitemno is clamped to the new end: with 3 items and current 2 deleted it becomes 1,
		// and an emptied list gives -1. Items after the deleted one move down one index.
		if (curitemno>=noticelist.size()) {
			curitemno = noticelist.size()-1;
		}
	}

	@Override
	void onIPChanged() {
		McvNoticeItem item = this.getcurNoticeItem();
		if ( item != null ) {
			if ( item.srctype == TSrcType.src_web ) {
				if ( webview != null ) {
					sa.ps("Refresh WEB!!");
					webview.setNeedRefresh(true);
				}
			}
		}
	}

	public void setNeedUpdateTexOnce(int no) {
		if ( videoview != null ) {
			videoview.setNeedUpdateTexOnce(no);
		}
	}

	@Override
	protected void onResize() {
		super.onResize();
		if ( videoview != null ) {
			videoview.setPos(left,top,width,height);
		}
		
		if ( imgview != null ) {
			imgview.setPos(left,top,width,height);
		}

		if ( webview != null ) {
			mNeedResizeWebViewTick = sa.GetTickCount();
			mIsNeedResizeWebView = true;
		}
	}

	@Override
	public Bitmap getItemIcon(int itemno) {
		// For an image notice the icon comes from the first image of the image box, which belongs
		// to the current notice whatever itemno is; otherwise, or with no images there, the item's
		// own icon is used.
		if ( itemno >= 0 && itemno < this.noticelist.size() ) {
			McvNoticeItem item = this.noticelist.get(itemno);
			if ( item.srctype == TSrcType.src_img ) {
				if ( imgview != null && imgview.imglist.size() > 0 ) {
					return imgview.imglist.get(0).bmpIcon;
				}
			}
			return item.bmpIcon;
		}
		
		return null;
	}
	
	public void setItemScaletype(int scaletype) {
		// Only the current notice is changed. Image sub items store the value converted by
		// getScaleTypeByOldScale, while the video item stores it as given.
		McvNoticeItem curItem = getCurNoticeItem();
		if ( curItem == null ) return;
		
		if ( curItem.srctype == TSrcType.src_img ) {
			curItem.scaletype = scaletype;
			for ( int i = 0; i < curItem.imglist.size(); i ++ ) {
				McvImageItem subItem = curItem.imglist.get(i);
				subItem.scaletype = McvImageBox.getScaleTypeByOldScale(curItem.scaletype);
			}
			
			if ( imgview != null ) {
				imgview.setScaletype(scaletype);
			}
		}
		
		if ( curItem.srctype == TSrcType.src_video ) {
			curItem.scaletype = scaletype;
			if ( videoview != null ) {
				McvVideoItem videoitem = (McvVideoItem) videoview.getCurItem();
				if ( videoitem != null ) {
					videoitem.scaletype = scaletype;
				}
			}
		}
	}

	public int getCurSubItemno() {
		// Gives the playing sub image for image notices, 0 when no image box exists, and -1 for no
		// current item or any other type.
		McvNoticeItem curItem = getcurNoticeItem();
		if ( curItem == null ) return -1;

		if ( curItem.srctype == TSrcType.src_img ) {
		    if ( imgview != null ) {
                return imgview.getCurItemNo();
            }
            return 0;
		}

		return -1;
	}

    public void setSubItemFile(int itemno, int subItemNo, String file) {
        // Updates the model, and the playing image at the same index when the image box has one.
        if (itemno >= 0 && itemno < noticelist.size()) {
            McvNoticeItem item = noticelist.get(itemno);
            if (item.srctype == TSrcType.src_img && subItemNo >= 0 && subItemNo <item.imglist.size()) {

                McvImageItem subItem = item.imglist.get(subItemNo);
                subItem.file = file;
				if ( imgview != null ) {
					if ( subItemNo < imgview.imglist.size()) {
						McvImageItem playingItem = imgview.imglist.get(subItemNo);
						playingItem.setImgFile(file);
					}
				}
            }
        }
    }

    public void setItemFile(int no, String file) {
        // For a video, the model and the box's first video item are updated, the item's begin and
        // end ticks are reset, and it is refreshed from the probed file info. For a web item the
        // page is only flagged to refresh.
        if ( no >= 0 && no < noticelist.size() ) {
            McvNoticeItem item = noticelist.get(no);
            if ( item.srctype == TSrcType.src_video ) {
                item.file = file;
                if ( videoview != null ) {
					McvVideoItem videoItem = videoview.getVideoItem(0);
					if ( videoItem == null ) {
						return;
					}
                    videoItem.setSrcFile(file);
					videoItem.videoBeginTick = 0;
					videoItem.videoEndTick = 0;

					McFileUtils.TVideoFileInfo viobj = McFileUtils.getVideoInfo(file, 1);
					if (viobj != null) {
						videoItem.refreshByItem(viobj);
					}
                }
            }
            if ( item.srctype == TSrcType.src_web ) {
                item.file = file;
                if ( webview != null ) {
					webview.setNeedRefresh(true);
                }
            }
        }
    }
}
