/*
 * Holds fixed int arrays and small int constants as public static members. The public no-argument
 * constructor creates an instance that has no state of its own. Some values appear in more than
 * one array: attrsPair repeats the first and third entries of attrsGroup, and attrsShort begins
 * with the first entry of attrsWithNames.
 */
package app.resources;

public final class StyleableIds {
    public StyleableIds() {
    }

    public static final int[] attrsWithNames = new int[]{
            16843173, 16843551, 16844359, 2130968624, 2130969085
    };
    public static final int[] attrsArray = new int[]{
            2130968993, 2130968994, 2130968995, 2130968996, 2130968997, 2130968998, 2130968999
    };
    public static final int[] attrsExtra = new int[]{
            16844082, 16844083, 16844095, 16844143, 16844144, 2130968991, 2130969000, 2130969001, 2130969002,
            2130969588
    };
    public static final int[] attrsGroup = new int[]{
            16842755, 16842960, 16842961
    };
    public static final int[] attrsPair = new int[]{
            16842755, 16842961
    };
    public static final int[] attrsLong = new int[]{
            16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051
    };
    public static final int[] attrsShort = new int[]{
            16843173, 16844052
    };
    /**
     * STYLE_ values run from 0 to 2 and STATE_ values from 0 to 1.
     */
    public static final int STYLE_NONE = 0;
    public static final int STYLE_ONE = 1;
    public static final int STYLE_TWO = 2;
    public static final int STATE_NONE = 0;
    public static final int STATE_ONE = 1;
}
