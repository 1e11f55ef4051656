/*
 * Plays a list of sound items one after another for a page, using a MediaPlayer for most files and
 * PlayWav for .wav files. start creates the MediaPlayer and calls PlaySound, which goes through
 * PlaySound0 to PlaySound0_exec, and that picks the player by file extension. Completion and error
 * listeners call setFinish, which marks the item and raises isFinish. update, called repeatedly,
 * then waits steptime seconds and advances curitemno according to loopmode. Pause, resume, seek
 * and volume calls act on whichever player playtype says was used last.
 */
package com.ralroren.mcsvr;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class McvSoundBox extends McvObj
{

  public float playtime = 0.0f;	//播放时间
  public List<McvSoundItem> soundlist = new ArrayList<McvSoundItem>();
  public float volume = 1.0f;
  public int playmode = 0;
  public int steptime = 0; //分步时间, 单位秒
  /**
   * In mode 2, advancing removes the items before the new current one and resets curitemno to 0.
   */
  public int loopmode = 0; //循环方式 0 列表循环, 1 播完停, 2 从循环位开始
  public int resetpagetick = 0;//是否结束时复位播放时间，0=不绑定， 1=绑定
  /**
   * Set each time playback starts; update marks play end once 30 seconds have passed since then.
   */
  private long beginTick = 0;//用于检测
  private boolean IsPlayEnd = false; //用于标记
  public MediaPlayer mp0 = null;	//音乐播放器 mp3
  public PlayWav mp1 = null;	//音乐播放器 wav
  /**
   * Raised by setFinish from player callbacks and cleared by update once the step delay has
   * passed.
   */
  private boolean isFinish = false;
  public int ErrorNo = 0;
  public boolean isInitEvent = false;
  /**
   * Time of the last setFinish, used as the start of the steptime wait.
   */
  public long finishBeginTick = 0L;
  private int playtype = 0;//播放类型 0媒体播放器 1录音播放器

  private boolean mIsPlaying = false;

  /**
   * True when the list holds exactly one non-wav item, which the MediaPlayer then loops itself, so
   * update does not restart it.
   */
  private boolean isLoopOne = false;

  private int needPlayItem = -1;

  //===================================

  public McvSoundBox(McvPage page, int objid)
  {
    super(page, objid);
    objtype = "McSoundBox";
  }

  @Override
  public void release()
  {
    // Releases both players and clears isInitEvent, so that the next MediaPlayer gets its
    // listeners attached again.
    sa.dbg("release sound  !!!");
    if (mp0 != null) {
      mp0.stop();
      mp0.release();
      mp0 = null;
    }
    if (mp1 != null) {
      mp1.stop();
      mp1.release();
      mp1 = null;
    }
    mIsPlaying = false;
    isInitEvent = false;
    m_isStarted = false;
  }

  @Override
  public void update()
  {
    // On a player error or an empty list, update marks play end and never advances.
    if (ErrorNo != 0) {
      setPlayEnd(true);
      return;
    }
    if (soundlist.size() == 0) {
      setPlayEnd(true);
      return;
    }
    long curMsec = new Date().getTime();

    //超时检测
    if (curMsec - beginTick > 30000) setPlayEnd(true);

    boolean doNext = false;
    //播放结束 --> 下一首
    if (this.isFinish) {
      setPlayEnd(true);
      // Advances at once when steptime is not positive, otherwise after that many seconds; for
      // example, steptime 3 waits until curMsec - finishBeginTick reaches 3000. Until then
      // isFinish stays set and each update marks play end again.
      if (steptime <= 0 || curMsec - finishBeginTick >= steptime * 1000) {
        this.isFinish = false;
        doNext = true;
      }
    }
    if (doNext) {
      synchronized (soundlist) {
        // Reaching the last item marks play end before the increment. Past the end, loopmode 0
        // wraps to 0 and any other mode gives -1, which stops advancing.
        if (curitemno >= soundlist.size() - 1) setPlayEnd(true);
        curitemno++;
        if (curitemno >= soundlist.size()) {
          if (loopmode == 0) {
            //列表循环
            curitemno = 0;
          }
          else {
            //停一次
            sa.ps("soundbox play end.");
            curitemno = -1;
          }
        }
      }
      sa.ps("d9: next sound " + curitemno);
      if (curitemno < 0) return;
      // For example, curitemno 2 removes the two head items, so the new current item sits at index
      // 0.
      if (loopmode == 2) {
        synchronized (soundlist) {
          int i;
          for (i = 0; i < curitemno; i++) {
            soundlist.remove(0);
          }
          curitemno = 0;
        }
      }
      if (!isLoopOne) PlaySound(curitemno);
    }
  }

  @Override
  public void draw()
  {
    super.draw();

    // Delayed pause: the first draw after the deadline runs pause1 once and clears it. mIsPause is
    // not set, so unlike pause(), a pending onPrepared still starts playback.
    if (mIsNeedPauseTick != 0) {
      if (sa.GetTickCount() > mIsNeedPauseTick) {
        mIsNeedPauseTick = 0;
        pause1();
      }
    }
  }

  @Override
  public boolean start()
  {
    // Clears any pending delayed pause and finish state, then plays item 0.
    mIsNeedPauseTick = 0;
    isFinish = false;
    setPlayEnd(false);
    sa.ps("d9: start sound");
    start(0, 0, 0);

    m_isStarted = true;
    return true;
  }

  @Override
  public boolean start(int uid, int evt, long evtlong)
  {
    // uid is used as the item index, and evt and evtlong are ignored. The MediaPlayer is only
    // created here, and PlaySound plays nothing, wav files included, while mp0 is null.
    if (mp0 == null) {
      mp0 = new MediaPlayer();
    }
    setPlayEnd(false);
    curitemno = uid;
    PlaySound(curitemno);
    return true;
  }

  @Override
  public void stop()
  {
    // Players are stopped only while marked playing; they stay allocated and curitemno is
    // unchanged.
    if (mIsPlaying) {
      if (mp0 != null) {
        mp0.stop();
      }
      if (mp1 != null) {
        mp1.stop();
      }
    }
    mIsPlaying = false;
    setPlayEnd(true);
  }

  boolean isPlaying()
  {
    return mIsPlaying;
  }

  float getVolume()
  {
    return g.getPlayer().getVolume(this);
  }

  //刷新音量
  @Override
  public void refreshVolume()
  {
    // The effective volume is getVolume() times this box's volume; for example, 0.5 × 0.8 sends
    // 0.4 to both channels.
    if (this.playtype == 1) {
      if (mp1 != null) mp1.setVolume(getVolume() * volume, getVolume() * volume);
    }
    else {
      if (mp0 != null) mp0.setVolume(getVolume() * volume, getVolume() * volume);
    }
  }

  //设置音量
  public void setVolume(float v)
  {
    // Applies v as given, without the volume field or the getVolume() factor, and does not store
    // it, so the next refreshVolume or play overrides it.
    if (this.playtype == 1) {
      if (mp1 != null) mp1.setVolume(v, v);
    }
    else {
      if (mp0 != null) mp0.setVolume(v, v);
    }
  }

  /**
   * isSuccess is 1 for a normal completion and 2 for a missing file or player error; it is
   * recorded on the current item only when curitemno is in range.
   */
  void setFinish(int isSuccess)
  {
    if ((curitemno >= 0) && (curitemno < soundlist.size())) {
      McvSoundItem fitem = soundlist.get(curitemno);
      fitem.isPlayEnd = isSuccess;
    }
    this.isFinish = true;
    this.finishBeginTick = new Date().getTime();
  }

  //播放主函数
  public void PlaySound(int itemindex)
  {
    // Out-of-range indexes are ignored; the item's isPlayEnd is reset to 0 before playback.
    if ((itemindex < 0) || (itemindex >= soundlist.size())) return;
    if (g.ismember()) return;
    McvSoundItem curitem = soundlist.get(itemindex);
    curitem.isPlayEnd = 0;

    if (mp0 != null) PlaySound0(itemindex);
  }

  private boolean mIsStarting = false;

  private boolean mIsPrepared = false;

  void PlaySound0(int idx)
  {
    // Java monitors are reentrant, so other threads wait on the lock. The mIsStarting flag is what
    // stops a nested call on the same thread from starting a second play.
    synchronized (this) {
      if (this.mIsStarting) {
        sa.dbg("found sound is starting !!");
        return;
      }
      this.mIsStarting = true;
      PlaySound0_exec(idx);
      this.mIsStarting = false;
    }
  }

  //AUDIO player
  void PlaySound0_exec(int itemindex)
  {
    if (mp0 == null) return;
    McvSoundItem curitem = soundlist.get(itemindex);
    if (curitem.file == null) return;
    String fnn = curitem.file;
    sa.dbg("playsound [%d]%s", itemindex, fnn);
    // Each play clears the previous error. A missing file finishes the item with 2, so update can
    // move on.
    ErrorNo = 0;
    this.isLoopOne = false;
    String mediaFile = getMediaFile(fnn, (mcv == null) ? g.getPlayer().getMcPath() : mcv.getDir());
    if (!McFileUtils.IsExists(mediaFile)) {
      setFinish(2);
      return;
    }
    // Only the lowercase or uppercase .wav suffix selects PlayWav; mixed case goes to the
    // MediaPlayer.
    if (mediaFile.endsWith(".wav") || mediaFile.endsWith(".WAV")) {
      // PlayWav is created once with its completion listener, and a reused one is stopped before
      // the next file.
      if (mp1 == null) {
        mp1 = new PlayWav();
        mp1.setOnCompletionListener(new PlayWav.OnCompletionListener()
        {
          @Override
          public void onCompletion(PlayWav player)
          {
            // With resetpagetick 1, every completion resets the parent page's tick.
            if (resetpagetick == 1) {
              sa.dbg("RESET PAGETICK");
              parentPage.resetCurTick();
            }
            System.out.println("wav end");
            setFinish(1);
          }
        });
      }
      else {
        if (mp1.isPlaying()) mp1.stop();
      }
      playtype = 1;
      this.mIsPlaying = true;
      mp1.setVolume(getVolume() * volume, getVolume() * volume);
      mp1.play(mediaFile);
      beginTick = new Date().getTime();
    }
    else {
      playtype = 0;
      // Listeners are attached once per MediaPlayer; release clears isInitEvent so a new player
      // gets them too.
      if (!isInitEvent) {
        isInitEvent = true;
        mp0.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
          @Override
          public void onCompletion(MediaPlayer mp)
          {
            if (resetpagetick == 1) {
              sa.dbg("RESET PAGETICK");
              parentPage.resetCurTick();
            }
            System.out.println("mp3 end");
            setFinish(1);
          }
        });

        mp0.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
          @Override
          public boolean onError(MediaPlayer mp, int what, int extra)
          {
            ErrorNo = what;
            setFinish(2);
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener, and setFinish runs once.
            return true;//错误已处理
          }
        });
      }
      try {
        this.mIsPlaying = true;
        this.mIsPrepared = false;
        // reset returns a reused MediaPlayer to the idle state that setDataSource requires.
        mp0.reset();
        mp0.setDataSource(mediaFile);
        this.isLoopOne = (this.soundlist.size() == 1);
        mp0.setLooping(this.isLoopOne);
        // prepareAsync returns at once. Playback begins in onPrepared, and only when mIsPause is
        // false; otherwise resume starts it later because mIsPrepared is then true.
        mp0.prepareAsync();
        mp0.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
          @Override
          public void onPrepared(MediaPlayer player)
          {
            sa.dbg("sound prepared!");
            mIsPrepared = true;
            mp0.setVolume(getVolume() * volume, getVolume() * volume);
            if (mIsPause) {
              sa.dbg("found sound ispause!");
            } else {
              mp0.start();
            }
          }
        });
        curitemno = itemindex;
        sa.dbg("play started. " + mediaFile);
      } catch (Exception e) {
        e.printStackTrace();
        ErrorNo = 1;
      }
      if (ErrorNo != 0) {
        //播放出差错  无法播放
        System.out.println("sound error! " + ErrorNo);
        IsPlayEnd = true;
      }
      beginTick = new Date().getTime();
    }
  }

  @Override
  public void pause()
  {
    // mIsPause also keeps a still-preparing MediaPlayer from starting when onPrepared arrives.
    this.mIsPause = true;
    pause1();
  }

  long mIsNeedPauseTick = 0;

  public void setDelayPause(int delayMs)
  {
    // The deadline is checked in draw; for example, delayMs 500 pauses at the first draw at least
    // 500 ms after the call.
    mIsNeedPauseTick = sa.GetTickCount() + delayMs;
  }

  public void pause1()
  {
    if (curitemno < 0) return;
    if (this.playtype == 1) {
      if (mp1 != null) mp1.pause();
    }
    else {
      if (mp0 != null) {
        sa.dbg("pause sound!");
        if (mp0.isPlaying()) {
          mp0.pause();
        }
      }
    }
  }

  @Override
  public void resume()
  {
    this.mIsPause = false;
    if (curitemno < 0) return;
    if (this.playtype == 1) {
      if (mp1 != null) mp1.resume();
    }
    else {
      if (mp0 != null) {
        sa.dbg("resume sound!");
        // An unprepared player is not started here; onPrepared starts it now that mIsPause is
        // false.
        if (mIsPlaying && mIsPrepared) mp0.start();
      }
    }
  }

  public void Clear()
  {
    stop();
    if (soundlist != null) soundlist.clear();
    curitemno = -1;
  }

  //=============================
  public McvSoundItem AddMusic(String fnn)
  {
    // The new item's index is the list size before the add. Its playtime is the file duration
    // scaled by 0.001, so 2500 gives 2.5.
    McvSoundItem curitem = new McvSoundItem(this, (soundlist == null) ? 0 : soundlist.size());
    curitem.file = fnn;
    McFileUtils.TVideoFileInfo vin = McFileUtils.getVideoInfo(fnn);
    if (vin != null) {
      curitem.playtime = vin.duration * 0.001f;
    }
    if (soundlist == null) soundlist = new ArrayList<McvSoundItem>();
    soundlist.add(curitem);
    return curitem;
  }

  @Override
  public boolean setPlayPosition(int uid, int frompage, int msec)
  {
    // Seeking by page position is not supported, and this always returns false.
    return false;
  }

  @Override
  public long getPosition()
  {
    // Reports the MediaPlayer position even when the last file was played by PlayWav.
    if (mp0 != null) return mp0.getCurrentPosition();
    return 0;
  }

  public void seekTo(int msec)
  {
    if (this.playtype == 1) {
      if (mp1 != null) mp1.seekTo(msec);
    }
    else {
      if (mp0 != null) mp0.seekTo(msec);
    }
  }

  //ItemCount functions ===============================
  @Override
  public int getItemCount()
  {
    return soundlist.size();
  }

  //get base struct
  @Override
  public McvItem getItem(int idx)
  {
    if (idx >= 0 && idx < soundlist.size()) {
      return soundlist.get(idx);
    }
    else {
      return null;
    }
  }

  @Override
  public boolean setItem(int index, McvItem item)
  {
    if (index < 0 || index >= soundlist.size()) return false;
    // Only an McvSoundItem at an existing index is accepted.
    if (item instanceof McvSoundItem) {
      soundlist.set(index, (McvSoundItem) item);
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public void delItem(int index)
  {
    if (index < 0 || index >= soundlist.size()) return;
    // Keeps curitemno on the same item. Deleting the current item stops playback and clears it,
    // and deleting an earlier one shifts it down; for example, current 3 with item 1 deleted
    // becomes 2.
    if (index == curitemno) {
      stop();
      curitemno = -1;
    }
    else if (index < curitemno) {
      curitemno--;
    }
    soundlist.remove(index);
  }

}
