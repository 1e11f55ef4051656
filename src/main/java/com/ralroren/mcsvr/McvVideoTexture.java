/*
 * Declares the playback texture interface that video boxes use: a listener for prepared,
 * first-frame, completed and error events, sync modes with a listener for outgoing sync packets,
 * and control, timing and texture queries. In this class every query returns a fixed value (0,
 * false, null or an empty string) and every setter and control method has an empty body. The only
 * forwarding is that startExec, stopExec and getPlayTick call start, stop and getCurrentPosition,
 * so a subclass that overrides those three also changes the exec variants and the play tick.
 */
package com.ralroren.mcsvr;

import android.content.Context;

public class McvVideoTexture {
    public int getVid() {
      return 0;
    }

    public void setListener(McvVideoListender l) {
    }

    //视频播放事件回调
    interface McvVideoListender {
        /**
         * Playback events; onError receives an integer error code.
         */
        void onPrepared();

        void onFirstFrame();

        void onCompleted();

        void onError(int e);
    }

    //---------------------------------------------------------
    //------------------ 同步相关----------------------------
    //---------------------------------------------------------
    enum TSyncMode {
      SyncNull,
      SyncHead,
      SyncMember
    }

    /**
     * Implemented by whoever sends outgoing sync.TCM_SyncVideo packets produced by this texture.
     */
    public interface SyncListener {
        void sendSyncVideo(sync.TCM_SyncVideo p);
    }

    public void setSyncMode( TSyncMode m) {
    }

    public void setRepeatDelay(int r) {
    }

    public void setSyncListener(SyncListener l) {
    }

    /**
     * Overloaded by packet type: this one takes sync.TCM_SyncVideo, the next takes
     * sync.TCM_SyncVideoME, and both also take the sender's node id.
     */
    public void onRecvSyncCmd(sync.TCM_SyncVideo p, String nodeid) {
    }

    public void onRecvSyncCmd(sync.TCM_SyncVideoME p, String nodeid) {
    }

    /**
     * The context, texture id and box are not stored by this body.
     */
    public McvVideoTexture(Context context, int texid, McvVideoBox box) {
    }

    /**
     * Returns false here, so a caller that checks the result treats every source as not accepted.
     */
    boolean setDataSource(String file) {
      return false;
    }

    public int getTextureId() {
      return 0;
    }

    public void setVolume(float v) {
    }

    public int getTexWidth() {
      return 0;
    }

    public int getTexHeight() {
      return 0;
    }

    public int getVideoWidth() {
      return 0;
    }

    public int getVideoHeight() {
      return 0;
    }

    /**
     * Returns null here, so callers must check the rectangle before using it.
     */
    public TGtRect getTexRect() {
      return null;
    }

    public boolean isStreamMedia() {
      return false;
    }

    public void setName(String s) {
    }

    public String getName() {
      return "";
    }

    public boolean start() {
      return false;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void stop() {
    }

    public void seekto(int currentPosition) {
    }

    public boolean isReleasing() {
      return false;
    }

    public boolean isStarting() {
      return false;
    }

    public boolean isStopping() {
      return false;
    }

    public boolean isPlaying() {
      return false;
    }

    public boolean isPause() {
      return false;
    }

    public int getPlayTimeMs() {
      return 0;
    }

    public boolean isDead() {
      return false;
    }

    public boolean isTexOk() {
      return false;
    }

    //判断是否需要更新
    public boolean isNeedUpdateTex(long mediatime, long worktime) {
      // Both update checks take a media time and a work time and return false here, so no texture
      // refresh is ever requested.
      return false;
    }

    public boolean isPreparedUpdateTex(long mediatime, long worktime) {
      return false;
    }

    public long getLastUpdatePos() {
      return 0;
    }

    public long getLastRenderPos() {
      return 0;
    }

    public void updateTexture() {
    }

    public void release() {
    }

    /**
     * Returns whatever start returns, which is false in this class.
     */
    public boolean startExec() {
      return start();
    }

    /**
     * Forwards to stop with no extra work.
     */
    public void stopExec() {
      stop();
    }

    /**
     * Forwards to getCurrentPosition, which returns 0 here.
     */
    public int getPlayTick() {
      return getCurrentPosition();
    }

    public void doUpdateTexture() {
    }

    public void setVideoAction(VideoAni actions) {
    }

    public VideoAni.VideoAction getCurAction() {
      return null;
    }

    public boolean isVideoAction() {
      return false;
    }

    public int getRepeatDelay() {
      return 0;
    }

    public boolean isInRepeatDelay() {
      return false;
    }

    public long getRepeatID() {
      return 0;
    }

    public void playAction(String s) {
    }

    /**
     * Returns 0 here; getPlayTick depends on this method.
     */
    public int getCurrentPosition() {
      return 0;
    }

    public long getCurDrawPos() {
      return 0;
    }

    public int getCurTexPositionMs() {
      return 0;
    }

    public boolean isInvalid(int i) {
      return false;
    }

    public void setVid(int vid24) {
    }

    public void setOpenVideoMode(boolean is) {
    }

    public void setLocalHead(McvVideoBox mcvBox) {
    }

    public void setVideoFmt(String name) {
    }

    public void setAudioFmt(String name) {
    }

    public float getFps() {
      return 0;
    }

    void onMcvPlayerEvent(int id) {
    }

    public void setMarchCount(int count) {
    }

    public void setNetMode(int mode) {
    }

    public void setVideoBeginTick(int beginTick) {
    }

    public void setVideoOffsetTick(int offsetTick) {
    }

    public int getVideoBeginTick() {
      return 0;
    }

    public int getVideoEndTick() {
      return 0;
    }

    public void setVideoEndTick(int t) {
    }

    public void setRepeat(boolean r) {
    }

    public boolean isRepeat() {
      return false;
    }

    public boolean setSpeed(float s) {
      return false;
    }

    public void setDecodemode(int m) {
    }

    public void setPlayAudio(boolean playAudio) {
    }

    public void setCutTime2(int time2) {
    }

    public void setInFps(int fps) {
    }

    public void setOutFps(int ofs) {
    }

    public void setNeedUpdateTexOnce(int flag) {
    }
}
