/*
 * Maps the picker's type numbers to file extensions or MIME types through two parallel tables
 * whose rows line up by type number.
 */
package com.priratra.globallibs.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The file types the pickers offer: 1 Word, 2 Excel, 3 PowerPoint, 4 PDF, 5 audio, 6 images.
 */
public class FileMIME {
    /**
     * Row 0 is empty so that a type number is its own row index; each row of EXTS matches the row
     * of MIMES with the same number.
     */
    static final String[][] EXTS = {{},
            {"doc", "docx"}, {"xls", "xlsx"}, {"ppt", "pptx"}, {"pdf"},
            {"mp3", "wav", "m4a", "aac", "amr", "flac", "ogg"},
            {"jpg", "jpeg", "png", "gif", "bmp", "webp"}};
    static final String[][] MIMES = {{},
            {"application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {"application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {"application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {"application/pdf"}, {"audio/*"}, {"image/*"}};

    public static String[] getExts(int[] types) {
        return collect(EXTS, types);
    }

    public static String[] getMimeTypes(int[] types) {
        return collect(MIMES, types);
    }

    static String[] collect(String[][] table, int[] types) {
        List<String> list = new ArrayList<>();
        // Types {1, 4} give doc, docx and pdf; a repeated type adds its entries again, and a
        // number outside 0 to 6 throws ArrayIndexOutOfBoundsException.
        for (int type : types) list.addAll(Arrays.asList(table[type]));
        return list.toArray(new String[0]);
    }
}
