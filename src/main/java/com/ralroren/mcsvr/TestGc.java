/*
 * Micro-tests of string building and allocation. testgc runs only testString5, which formats
 * through a shared StringEx. The other tests build strings by concatenation, String.format, reused
 * StringBuilders, char arrays or a String's reflected value array, and pass each result to
 * testg3b, which is empty, so each test consists of building the string alone. testgc1 starts a
 * background thread on its first call, and testgc4 builds, serializes, parses back and broadcasts
 * a sync packet ten times.
 */
package com.ralroren.mcsvr;

import java.lang.reflect.Field;
import java.util.Formatter;

//字符串，各种性能测试
public class TestGc {
    static char[] sbuf = new char[100];
    static char[] sbuf2 = new char[2000];
    static char[] sbuf3 = new char[2000];
    static public void testgc() {
        testString5();
    }
    static StringEx str = new StringEx(200);
    static StringBuilder mStringBuilder = new StringBuilder(1000);
    /**
     * The builders are shared by the tests that use them, and each test sets the length before
     * writing.
     */
    static StringBuilder mStringBuilder2 = new StringBuilder(128);
    static void testString() {
        for(int i1=0;i1<20;i1++) {
            String aaa = "aaa" + " fps= " + 6;
            testg3b(aaa);
        }
    }
    static void testString2() {
        for(int i1=0;i1<20;i1++) {
            // getFps gives 59.1f, so with i1 = 3 this produces "aaa[3] fps=59".
            String aaa = String.format("aaa[%d] fps=%.0f",i1, getFps());
            testg3b(aaa);
        }
    }
    static void testString2b() {
        for(int i1=0;i1<20;i1++) {
            // testgc5a ignores its arguments and returns null, so each pass costs the boxing of i1
            // and the float into the varargs array.
            String aaa = testgc5a("aaa[%d] fps=%.0f",i1, getFps());
        }
    }
    static void testString2c() {
        for(int i1=0;i1<20;i1++) {
            // Float concatenation keeps the decimal: i1 = 3 gives "aaa[3] fps=59.1".
            String aaa = "aaa[" + i1 + "] fps=" + getFps();
            testg3b(aaa);
        }
    }
    static void testSB1() {
        for(int i1=0;i1<20;i1++) {
            mStringBuilder.setLength(0);
            mStringBuilder.append("\"aaa[\"");
            mStringBuilder.append(i1);
            mStringBuilder.append("] fps=");
            mStringBuilder.append(getFps());
            String aaa = mStringBuilder.toString();
            testg3b(aaa);
        }
    }

    static void testSB2() {
        for(int i1=0;i1<20;i1++) {
            mStringBuilder.setLength(8);
            mStringBuilder.setCharAt(0,'a');

            String aaa = mStringBuilder.toString();
            testg3b(aaa);
        }
    }
    static void testSB2b() {
        for(int i1=0;i1<20;i1++) {
            mStringBuilder2.setLength(8);
            mStringBuilder2.setCharAt(0,'a');

            String aaa = mStringBuilder2.toString();
            testg3b(aaa);
        }
    }
    static void testSB2c() {
        for(int i1=0;i1<20;i1++) {
            // Same as testSB2 at 600 chars, which is still within the builder's initial capacity
            // of 1000.
            mStringBuilder.setLength(600);
            mStringBuilder.setCharAt(0,'a');

            String aaa = mStringBuilder.toString();
            testg3b(aaa);
        }
    }
    static void testSB3() {
        for(int i1=0;i1<20;i1++) {
            sbuf[0] = 'a';
            sbuf[1] = 'b';
            sbuf[2] = 'c';

            String aaa = new String(sbuf, 0,3);
            testg3b(aaa);
        }
    }
    static void testSB3b() {
        for(int i1=0;i1<20;i1++) {
            String aaa = new String(sbuf);
            testg3b(aaa);
        }
    }
    static void testSB3c() {
        for(int i1=0;i1<20;i1++) {
            String aaa = new String(sbuf2);
            testg3b(aaa);
        }
    }
    static String ms1;
    static void testString3() {
        // Built once from the builder's contents at that moment; the appends below change the
        // builder but not ms1.
        if(ms1 == null) {
            ms1 = new String(mStringBuilder);
        }
        for(int i1=0;i1<20;i1++) {
            mStringBuilder.setLength(0);
            mStringBuilder.append("abc");
            testg3b(ms1);
        }
    }
    static String ms3;
    static char[] tempChar;
    static void testString4() {
        // ms3 and tempChar are set up on the first call only. If the value field is missing or not
        // a char array, ms3 is cleared and the method returns, so each later call retries the
        // lookup.
        if(ms3 == null) {
            ms3 = new String(sbuf3);
            Field field=null;
            try {
                field = String.class.getDeclaredField("value");
                // Storage other than a char[] (e.g. bytes) cannot be written below: taken as absent.
                if (field.getType() != char[].class) throw new NoSuchFieldException("value");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                ms3 = null;
                return;
            }
            field.setAccessible(true);
            try {
                tempChar = (char[]) field.get(ms3);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // Each pass writes 'a' into the first 100 cells of tempChar, then takes the first 100
        // characters of ms3.
        for(int i1=0;i1<20;i1++) {
            int i2 = 100;
            for(int i3 = 0;i3 < i2;i3++) {
                tempChar[i3] = 'a';
            }
            String aaa = ms3.substring(0,i2);
            testg3b(aaa);
        }
    }
    static void testString5() {
        for(int i1=0;i1<20;i1++) {
            // Both numbers are passed as long values.
            String aaa = str.format("fps=%03d FrameNo=%d ", (long) 60, (long) 123).toString();
            testg3b(aaa);
        }
    }

    static Formatter formatter = null;
    static void testFormatter() {
        for(int i1=0;i1<20;i1++) {
            testgc5b("aaa[%d] fps=%.0f",i1, getFps());
        }
    }
    static float getFps() {
        return (float) 59.1;
    }
    static void testg3b(String s) {

    }
    static String testgc5a(String format,Object...args) {
        return null;
    }
    static void testgc5b(String format,int i,float f) {
    }
    static int debug1 = 0;
    /**
     * The debug1 flag lets only the first call start the thread. The thread calls testgc2 every 40
     * ms without end, and an interrupt is printed and the loop continues.
     */
    static void testgc1() {
        for(int i1=0;i1<20;i1++) {
            testgc2();
        }
        //开线程2
        if(debug1 == 0) {
            debug1 = 1;
            Thread testgc2 = new Thread(new Runnable() {
                @Override
                public void run() {
                    sa.ps("test gc2 thread:" + android.os.Process.myTid());
                    while (true) {
                        testgc2();
                        try {
                            Thread.sleep(40);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            testgc2.start();
        }


    }
    static void testgc2() {

    }

    /**
     * head.len is taken from the packet's own length before serializing. The packet is written
     * with CopyToBuf_C into the shared send buffer, parsed back starting after the header, and
     * p1.head.len bytes are broadcast to SYNC_PORT.
     */
    static public void testgc4(UDPHelper test) {
        for(int i1=0;i1<10;i1++) {
            sync.TCM_SyncMcnet p1 = new sync.TCM_SyncMcnet();
            p1.head.len = p1.length();
            p1.head.cmd = sync.CM_SyncMcnet;
            p1.tag = 0;
            p1.frameno = (long) 1;
            byte[] sendBuf = BufMgr.getSendBuf();
            int sendbuflen = p1.CopyToBuf_C(sendBuf, 0);
            sync.TSM_SyncMcnet p2 = new sync.TSM_SyncMcnet();
            int n = p2.getFromBuf(sendBuf, p1.head.length());
            //尝试用发送封装的方法
            test.broad(sync.SYNC_PORT, sendBuf, p1.head.len);
        }
    }
    void testgc4b(sync.TCM_SyncMcnet p) {

    }
}
