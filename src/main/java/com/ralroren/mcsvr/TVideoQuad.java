/*
 * Reads a UV layout from an XML file. The info tag supplies the format, the pixel width and
 * height, and an optional background color, and each quad tag adds one item holding a quad and a
 * face string. After parsing, every item's quad is divided by width and height so it holds 0..1 UV
 * coordinates. getItemByFace finds items by face once loadFromUVXml has filled the list, and a
 * repeated load appends to items rather than replacing them.
 */
package com.ralroren.mcsvr;

import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TVideoQuad {
    public int fmt;
    public int width;
    public int height;
    /**
     * Set only when the info tag carries addBackColor; otherwise it keeps its earlier value, which
     * is 0 on a new object.
     */
    public int addBackColor;//如果有背景色，
    ArrayList<TVideoQuadItem> items = new ArrayList<>();
    /**
     * Returns false only when the file is absent or cannot be opened. Parse and read errors are
     * printed, and the method still converts and returns true with whatever it read.
     */
    boolean loadFromUVXml(String uvxmlfn) {
        if(!McFileUtils.IsExists(uvxmlfn)) {
            return false;
        }
        FileInputStream is = null;
        try {
            is = new FileInputStream(uvxmlfn);
            XmlPullParser parser = Xml.newPullParser();
            //设置文件解析器
            XmlUtils.setParser(parser);
            //开始解析
            try {
                parser.setInput(is, "UTF-8");
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT: {
                            break;
                        }
                        case XmlPullParser.START_TAG: {
                            // A second info tag overwrites the fields from the first; the last one
                            // wins.
                            if (("info").equals(parser.getName())) {
                                fmt = XmlUtils.ReadInt("fmt");
                                width = XmlUtils.ReadInt("width");
                                height = XmlUtils.ReadInt("height");
                                //存在背景色
                                if(XmlUtils.CheckKey("addBackColor")) {
                                    addBackColor = XmlUtils.ReadColor("addBackColor");
                                }
                            }
                            else if (("quad").equals(parser.getName())) {
                                TVideoQuadItem item = new TVideoQuadItem();
                                item.quad = XmlUtils.ReadQuad("p");
                                item.face = XmlUtils.ReadString("face");
                                items.add(item);
                            }
                            break;
                        }
                        case XmlPullParser.END_TAG: {
                            if (("fontlist").equals(parser.getName())) {
                            }
                            break;
                        }
                    }
                    // An IOException here ends the loop early but keeps the items parsed so far.
                    try {
                        event = parser.next();
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            //所有Item的坐标转换: uv坐标=除以(width,height)
            if(width!= 0) {
                float w1 = 1.0f/width;
                float h1 = 1.0f/height;
                for(int i=0;i< items.size();i++) {
                    if(items.get(i).quad != null) {
                        items.get(i).quad.mul(w1,h1);
                    }
                }
            }
            //文件关闭
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Scans the items in file order and returns the first whose face equals the argument, or null
     * if none matches; equals is called on each item's own face.
     */
    TVideoQuadItem getItemByFace(String face) {
        for(int i=0;i< items.size();i++) {
            if(items.get(i).face.equals(face) ) {
                return items.get(i);
            }
        }
        return null;
    }

    public static class TVideoQuadItem {
        String face;
        TGtQuad quad;//存储成uv坐标
    }
}
