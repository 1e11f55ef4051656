/*
 * Maps key names to integer key codes through a fixed table. A static lookup turns a name into a
 * code, and an instance lookup turns a code back into its name. Both searches walk mKeyDefs
 * linearly. Every name and every code in the table appears only once, so each lookup has at most
 * one match. Keys include letters, digits, F1–F10, navigation and editing keys, and the N-prefixed
 * keypad entries.
 */
package com.ralroren.mcsvr;

public class KB
{
    static KeyDef[] mKeyDefs =
            {
                    new KeyDef("Q", 16), new KeyDef("W", 17), new KeyDef("E", 18), new KeyDef("R", 19),
                    new KeyDef("T", 20), new KeyDef("Y", 21), new KeyDef("U", 22), new KeyDef("I", 23),
                    new KeyDef("O", 24), new KeyDef("P", 25),
                    new KeyDef("A", 30), new KeyDef("S", 31), new KeyDef("D", 32), new KeyDef("F", 33),
                    new KeyDef("G", 34), new KeyDef("H", 35), new KeyDef("J", 36), new KeyDef("K", 37),
                    new KeyDef("L", 38),
                    new KeyDef("Z", 44), new KeyDef("X", 45), new KeyDef("C", 46), new KeyDef("V", 47),
                    new KeyDef("B", 48), new KeyDef("N", 49), new KeyDef("M", 50),
                    new KeyDef("1", 2), new KeyDef("2", 3), new KeyDef("3", 4), new KeyDef("4", 5),
                    new KeyDef("5", 6), new KeyDef("6", 7), new KeyDef("7", 8), new KeyDef("8", 9),
                    new KeyDef("9", 10), new KeyDef("0", 11),
                    new KeyDef("F1", 59), new KeyDef("F2", 60), new KeyDef("F3", 61), new KeyDef("F4", 62),
                    new KeyDef("F5", 63), new KeyDef("F6", 64), new KeyDef("F7", 65), new KeyDef("F8", 66),
                    new KeyDef("F9", 67), new KeyDef("F10", 68),
                    new KeyDef("ENTER", 28), new KeyDef("ESC", 1), new KeyDef("TAB", 15), new KeyDef("UP", 103),
                    new KeyDef("DOWN", 108), new KeyDef("LEFT", 105), new KeyDef("RIGHT", 106), new KeyDef("PAGEUP", 104),
                    new KeyDef("PAGEDOWN", 109), new KeyDef("-", 12), new KeyDef("=", 13), new KeyDef("BACKSPACE", 14),
                    new KeyDef("SPACE", 57),
                    new KeyDef("N1", 79), new KeyDef("N2", 80), new KeyDef("N3", 81), new KeyDef("N4", 75),
                    new KeyDef("N5", 76), new KeyDef("N6", 77), new KeyDef("N7", 71), new KeyDef("N8", 72),
                    new KeyDef("N9", 73), new KeyDef("N0", 82), new KeyDef("NENTER", 96)

            };

    /**
     * The input is uppercased first, so "f5" becomes "F5" and returns 63. A null keyname throws at
     * toUpperCase. An unknown name returns 0, which no entry uses, so 0 means not found.
     */
    public static int getKeyCodeByName(String keyname)
    {
        keyname = keyname.toUpperCase();
        for (int i = 0; i < mKeyDefs.length; i++)
        {
            if (mKeyDefs[i].keyname.equals(keyname))
            {
                return mKeyDefs[i].keycode;
            }
        }
        return 0;
    }

    /**
     * This is an instance method even though the table is static, so callers need a KB object to
     * use it. It returns the single matching name, or null for an unknown code.
     */
    public String getKeyNameByCode(int keyCode)
    {
        for (int i = 0; i < mKeyDefs.length; i++)
        {
            if (mKeyDefs[i].keycode == keyCode)
            {
                return mKeyDefs[i].keyname;
            }
        }
        return null;
    }

    /**
     * A plain name/code pair. Its fields are public but the class is package-private, so only code
     * in this package can build entries.
     */
    static class KeyDef
    {
        public String keyname;
        public int keycode;

        public KeyDef(String keyname, int keycode)
        {
            this.keyname = keyname;
            this.keycode = keycode;

        }
    }
}
