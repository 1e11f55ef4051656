/*
 * Tracks one playable item of a media object through a resource-readiness handshake between
 * synchronized players, and works out how long the item plays. setResState drives the states. When
 * g.ishead() is true, ok reports are counted by recvMemberResBmpOk and recvMemberResTexOk until a
 * threshold lifts the item to an all-ok state; otherwise the item sends out its own state.
 * checkUpdateTex then moves the all-ok states on and reports them. Every report is packed by
 * getSyncItem and queued on the parent's Mcv, guarded by parent.isEnableSyncItem(). Many other
 * members return fixed defaults: no source file, no sub-items, position 0.
 */
package com.ralroren.mcsvr;

import java.util.Calendar;

//播放单位：对外播放模块的帧
public class McvItem {
    public TSrcType srctype;
    public int itemno;
    public int txtitemno;
    public float playtime;
    public float zoom;
    public int editorder;//编辑时用的，指定了顺序
    public Object bindEditObj;

    /**
     * Current step of the handshake; starts as stResNull and is changed by setResState,
     * checkUpdateTex and the two recvMember methods.
     */
    public sync.TSyncResState resState;
    protected long resOkBeginTick;//各个模块的stResendOk的开始时间
    protected int resOkCount;//各个模块的stResendOk的接收到的个数
    protected McvObj parent;//媒体所属于的对象

    /**
     * The parent is stored as given and later dereferenced without null checks, except in
     * getItemDuration.
     */
    McvItem(McvObj parent, int itemno) {
        this.srctype = TSrcType.src_txt;
        this.txtitemno = -1;
        this.playtime = 0;
        this.editorder = 0;
        this.bindEditObj = null;
        this.debugcount2 = 0;
        this.zoom = 1;
        this.parent = parent;
        this.itemno = itemno;
        resState = sync.TSyncResState.stResNull;
        resetResOkCount();
    }

    public void release() {
    }

    public McvObj getParent() {
        return this.parent;
    }

    /**
     * Copies only the source type, the two item numbers and the play time; zoom, edit order,
     * parent and sync state keep their current values.
     */
    public void copyFrom(McvItem srcItem) {
        this.srctype = srcItem.srctype;
        this.itemno = srcItem.itemno;
        this.txtitemno = srcItem.txtitemno;
        this.playtime = srcItem.playtime;

    }

    public void setParent(McvObj newparent) {
        this.parent = newparent;
    }

    /**
     * The two checks run in sequence, but the first moves the state to stResUpdateTex, so a single
     * call advances by at most one step.
     */
    public void checkUpdateTex() {
        if (resState == sync.TSyncResState.stResBmpAllOk) {
            sa.ps("add state updatetex: %d", itemno);
            resState = sync.TSyncResState.stResUpdateTex;

            sendResState();
        }
        if (resState == sync.TSyncResState.stResTexAllOk) {
            resState = sync.TSyncResState.stResOk;
            sendResState();
        }
    }

    void setResState(sync.TSyncResState newst) {
        // This early return happens outside the lock, so setting the same state twice triggers
        // nothing, not even a resend.
        if (resState == newst) return;
        synchronized (this) {
            sync.TSyncResState old = resState;
            // The new state is stored before the g.isSyncNull() check, so it changes locally even
            // when no report is sent.
            resState = newst;
            if (g.isSyncNull())
                return;
            switch (newst) {
                case stResStart:
                    if (g.ishead()) {
                        // Clears the ok counter and restarts its timer so that counts from an
                        // earlier round are not carried into this one.
                        resetResOkCount();

                        if (parent.isEnableSyncItem()) {
                            sync.TSyncItem si = new sync.TSyncItem();
                            getSyncItem(si, sync.TSyncResState.stResStart);
                            parent.getMcv().addSyncItem(si);
                        }
                    }
                    break;
                case stResBmpOk:
                    if (g.ishead()) {
                        resOkBeginTick = sa.GetTickCount();
                        // The head's own bitmap ok goes through the same counter as member
                        // reports, and it is the call that usually sees stResBmpOk as the current
                        // state.
                        recvMemberResBmpOk();
                    } else if (g.ismember())
                        sendResState();
                    break;
                case stResTexOk:
                    if (g.ishead()) {
                        resOkBeginTick = sa.GetTickCount();
                        // A texture ok is counted only when it follows stResUpdateTex, meaning
                        // checkUpdateTex has already announced the texture step.
                        if (old == sync.TSyncResState.stResUpdateTex)
                            recvMemberResTexOk();
                    } else if (g.ismember())
                        sendResState();
                    break;
                case stResFail:
                    if (g.ishead())
                        setResState(sync.TSyncResState.stResAllFail);
                    else if (g.ismember())
                        sendResState();
                    break;
                case stResAllFail:
                    if (g.ishead() && parent.isEnableSyncItem()) {
                        sync.TSyncItem si = new sync.TSyncItem();
                        getSyncItem(si, sync.TSyncResState.stResAllFail);
                        parent.getMcv().addSyncItem(si);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    ;

    sync.TSyncResState getResState() {
        return resState;
    }

    private void resetResOkCount() {
        resOkCount = 0;
        resOkBeginTick = sa.GetTickCount();
    }

    ;

    void recvMemberResBmpOk() {	//头节点使用，接收成员资源好了，用于保证这些成员资源好了之后才能开始同步播放
        synchronized (this) {
            // Once stResBmpAllOk is reached, further reports are ignored until the state changes
            // again.
            if (resState != sync.TSyncResState.stResBmpAllOk) {
                resOkCount++;
                // With getMinSyncCount() at 2, the third counted report is needed, unless
                // g.isSyncSingleOk accepts the count first; the head must also be in stResBmpOk
                // itself.
                if (((resOkCount >= g.getMinSyncCount() + 1) ||
                        g.isSyncSingleOk(resOkCount))
                        && (resState == sync.TSyncResState.stResBmpOk)) {
                    sa.ps("[%d]:Bmp all ok itemno=%d", g.getFrameNo(), itemno);
                    resState = sync.TSyncResState.stResBmpAllOk;
                    // Resets the counter so that the texture round counts from zero.
                    resetResOkCount();
                }
            }
        }
    }

    ;

    void getSyncItem(sync.TSyncItem si) {
        getSyncItem(si, resState);
    }

    /**
     * Every field is narrowed to a byte, so only the low 8 bits of each number are sent.
     */
    void getSyncItem(sync.TSyncItem si, sync.TSyncResState ds) {
        si.tag = 0;

        si.objno = (byte) parent.getObjNo();
        si.pageno = (byte) parent.getPage().getPageno();
        si.mcvno = (byte) parent.getMcv().getMcvNo();
        // For a sub-item, itemno carries the parent's index within its own parent and subno
        // carries this item's number; a plain item sends subno 0.
        if (parent.isSubItem()) {
            si.type = (byte) sync.TSyncItemType.emMcvSubItem.ordinal();
            si.itemno = (byte) parent.getIndexOfParent();
            si.subno = (byte) itemno;
        } else {
            si.type = (byte) sync.TSyncItemType.emMcvItem.ordinal();
            si.itemno = (byte) itemno;
            si.subno = (byte) 0;
        }
        si.state = (byte) ds.ordinal();
    }

    void recvMemberResTexOk() {
        synchronized (this) {
            resOkCount++;
            // Unlike the bitmap round, the state is not checked before counting and the counter is
            // not reset on success.
            if (((resOkCount >= g.getMinSyncCount() + 1) ||
                    g.isSyncSingleOk(resOkCount))
                    && (resState == sync.TSyncResState.stResTexOk)) {//头部同步资源好了
                resState = sync.TSyncResState.stResTexAllOk;
            }
        }
    }

    ;

    void sendResState(sync.TSyncResState ds) {
        if (parent.isEnableSyncItem()) {
            sync.TSyncItem si = new sync.TSyncItem();
            getSyncItem(si, ds);
            parent.getMcv().addSyncItem(si);
        }
    }

    ;

    void sendResState() {
        sendResState(resState);
    }

    ;

    public float getzoom() {
        return zoom;
    }

    ;

    public String getSrcFile() {
        return "";
    }

    public void setSrcFile(String ss) {
    }

    ;

    public TSrcType getSrcType() {
        return srctype;
    }

    ;

    public McvItem getSubItem(int idx) {
        return null;
    }

    public int getSubCount() {
        return 0;
    }

    ;

    public void getPropFromParent() {
    }

    ;
    public void getPropFromParentNoFrame() {
    }

    ;

    /**
     * Returns true for a null or empty rule, for the every-day words, or when the rule matches
     * today's name in any of the three Mcv day tables, ignoring case.
     */
    public boolean CheckTime(String ustr) {
        //判断字符串是否匹配今天是星期几，也可以是"每天"
        if ((ustr == null) || (ustr.length() == 0))
            return true;
        Calendar cl = Calendar.getInstance();
        if (g.ismember()) {
            // A member judges the day by g.getHeadTimeMs() instead of its own clock.
            cl.setTimeInMillis(g.getHeadTimeMs());
            sa.ps("%d-%d-%d", cl.get(Calendar.YEAR), cl.get(Calendar.MONTH), cl.get(Calendar.DAY_OF_MONTH));
        }
        if (ustr.equals("每天") || ustr.equals("Everyday"))
            return true;
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so dw runs from 0 to 6 and indexes the day
        // tables.
        int dw = cl.get(Calendar.DAY_OF_WEEK) - 1;
        if (ustr.equalsIgnoreCase(Mcv.wday[dw]))
            return true;
        if (ustr.equalsIgnoreCase(Mcv.wday2[dw]))
            return true;
        if (ustr.equalsIgnoreCase(Mcv.wday3[dw]))
            return true;
        return false;
    }

    ;

    public int getCurSubIndex() {
        return -1;
    }

    ;

    public int getItemDuration() {
        float ipt = playtime;//item可能设置了播放时间
        // The negated test also catches NaN. Playtime 2.5 gives 2500 ms; playtime 0 falls back to
        // the parent's default seconds, or to 3000 ms when there is no parent.
        if (!(ipt > 0)) {
            if (parent == null)
                return 3000;
            ipt = parent.getDefaultItemPlayTimeSec();
        }
        return (int) (ipt * 1000);
    }

    public boolean CopyFrom(McvItem newitem, int px) {
        return false;
    }

    ;

    //----textbox相关的方法。
    public String getFileIndexName() {
        // Parent Name "a" with itemno 3 gives "a_3".
        return String.format("%s_%d", this.parent.Name, itemno);
    }

    public McvTextBox getTextBox() {
        // The cast throws ClassCastException when the parent is not a McvTextBox.
        return (McvTextBox) this.parent;
    }


    int debugcount2;
    public void setNeedRefresh(boolean ok){}
    int getPosition() { return 0; }
    public void copyToParent(){}

}
