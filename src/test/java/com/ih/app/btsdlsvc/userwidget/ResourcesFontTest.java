/*
 * Inflates the row_list_date layout, whose root is a TextViewPlus, under two default locales. It
 * reads the chosen typeface's family name through ShadowTypeface, which the test expects to be the
 * asset path of the font.
 */
package com.ih.app.btsdlsvc.userwidget;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.view.LayoutInflater;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTypeface;

import java.util.Locale;

/** TextViewPlus inflated from the app's layout takes its asset font by the app language. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesFontTest {

    @Test
    public void historyDateRowTakesTheFontOfTheLanguage() {
        // The previous default locale is restored in finally, so a failing assertion cannot leave
        // Korean or Chinese set for later tests in the same JVM.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.KOREA);
            assertEquals("fonts/NanumSquareR.ttf", fontOfDateRow());
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            assertEquals("fonts/MicrosoftYaHei.ttf", fontOfDateRow());
        } finally {
            Locale.setDefault(before);
        }
    }

    static String fontOfDateRow() {
        // A fresh view is inflated on each call, so each assertion sees a typeface chosen under
        // the locale set just before.
        TextViewPlus row = (TextViewPlus) LayoutInflater.from(TestSupport.app()).inflate(R.layout.row_list_date, null);
        Typeface font = row.getTypeface();
        return ((ShadowTypeface) Shadow.extract(font)).getFontDescription().getFamilyName();
    }
}
