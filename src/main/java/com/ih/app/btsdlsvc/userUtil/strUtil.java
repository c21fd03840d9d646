/*
 * Loads font assets by numeric code and turns null values into trimmed or empty strings. setFont
 * checks the language first: for Chinese, it picks one of two assets by weight. Otherwise it maps
 * each code constant to its own asset file.
 */
package com.ih.app.btsdlsvc.userUtil;

import android.content.Context;
import android.graphics.Typeface;

import com.ih.app.btsdlsvc.rest.Language;
import com.ih.app.btsdlsvc.rest.RestHelper;

public class strUtil {

    public static final int FONT_SECGOB = 0;
    public static final int FONT_SECGOL = 1;
    public static final int FONT_SECGOM = 2;
    public static final int FONT_SECGOR = 3;
    public static final int FONT_SECGOXB = 4;
    public static final int FONT_NanumSquareOTFER = 5;
    public static final int FONT_NanumSquareOTFEB = 6;
    public static final int FONT_NanumSquareOTFExtraBold = 7;

    /**
     * A new Typeface is created from assets on each call; nothing is cached here.
     */
    public static Typeface setFont(Context mContext, int font_type) {

        Typeface mTypeface;

        try {
            // Codes 6 and 7 get the bold Chinese asset; every other code, including unknown ones,
            // gets the regular one.
            if (RestHelper.getLanguage() == Language.CHI)
            {
                if (font_type == FONT_NanumSquareOTFEB || font_type == FONT_NanumSquareOTFExtraBold)
                    mTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/MicrosoftYaHeiBold.ttf");
                else
                    mTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/MicrosoftYaHei.ttf");
                return mTypeface;
            }
            switch (font_type)
            {
                case FONT_SECGOB:
                    mTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/SECGOB.TTF");
                    break;
                case FONT_SECGOL:
                    mTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/SECGOL.TTF");
                    break;
                case FONT_SECGOM:
                    mTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/SECGOM.TTF");
                    break;
                case FONT_SECGOR:
                    mTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/SECGOR.TTF");
                    break;
                case FONT_SECGOXB:
                    mTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/SECGOXB.TTF");
                    break;

                case FONT_NanumSquareOTFER:
                    mTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/NanumSquareR.ttf");
                    break;

                // Both bold codes share one asset, so 6 and 7 render alike.
                case FONT_NanumSquareOTFEB:
                case FONT_NanumSquareOTFExtraBold:
                    mTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/NanumSquareOTFB.otf");
                    break;

                // An unknown code, such as 8, gets the regular Chinese asset even when the
                // language is not Chinese.
                default:
                    mTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/MicrosoftYaHei.ttf");
                    break;
            }
        } catch (Exception ex) {
            // Any failure above falls back to the regular square-font asset; if this load also
            // fails, the exception reaches the caller.
            mTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/NanumSquareR.ttf");
        }

        return mTypeface;
    }

    /**
     * Null gives "", and other input is trimmed: "  ab " gives "ab".
     */
    public static String convertNullStringToEmptyString(String org) {
        String nullToemptyString = "";
        if (org == null) {
            return nullToemptyString;
        } else {
            return org.trim();
        }
    }

    /**
     * Non-null objects go through toString() and are then trimmed, so Integer 5 gives "5".
     */
    public static String convertNullObjectToEmptyString(Object org) {
        String nullToemptyString = "";
        if (org == null) {
            return nullToemptyString;
        } else {
            return org.toString().trim();
        }
    }


}
