package com.ih.app.btsdlsvc;

/**
 * Attributes of the TextViewPlus declare-styleable; index 0 is the custom font name.
 */
public class StyleableAttrs {
    public static final int[] TextViewPlus = R.styleable.TextViewPlus;
}
