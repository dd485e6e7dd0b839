/*
 * Holds fixed integer arrays of attribute IDs and index constants that point into two of them. The
 * fragment indexes are positions in fragmentAttrs, and the container indexes are positions in
 * fragmentContainerAttrs.
 */
package app.res;

/**
 * Attribute ID references.
 */
public final class AttrIds {

    // Positions inside fragmentAttrs
    public static final int fragmentNameIndex = 0;
    public static final int fragmentIdIndex = 1;
    public static final int fragmentTagIndex = 2;

    // Positions inside fragmentContainerAttrs
    public static final int fragmentContainerNameIndex = 0;
    /**
     * fragmentContainerAttrs repeats the first and third entries of fragmentAttrs, which is why
     * the tag position moves from 2 to 1.
     */
    public static final int fragmentContainerTagIndex = 1;

    public static final int[] colorStateItemAttrs = new int[]{16843173, 16843551, 16844359, 2130968618, 2130968782};

    public static final int[] fontFamilyAttrs = new int[]{2130968752, 2130968753, 2130968754, 2130968755, 2130968756,
            2130968757, 2130968758};

    public static final int[] fontFileAttrs = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968750,
            2130968759, 2130968760, 2130968761, 2130968929};

    public static final int[] fragmentAttrs = new int[]{16842755, 16842960, 16842961};

    public static final int[] fragmentContainerAttrs = new int[]{16842755, 16842961};

    public static final int[] gradientAttrs = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172,
            16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

    public static final int[] gradientItemAttrs = new int[]{16843173, 16844052};
}
