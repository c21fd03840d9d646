/*
 * Static helpers for a Bluetooth door-lock app: dialog builders, string ciphers, battery and date
 * conversions, and bookkeeping for three device slots kept in doorGlobal (MAC_DEVICE_MAC, CON_DEV,
 * CONNECTTYPE_DEVICE) plus GlobalConstants.AUTO_OPEN_MAC and POLLING_OPEN_MAC. The DES helpers key
 * themselves from the app's own signing certificate, the AES helpers from a caller string, and the
 * wbc helpers from doorGlobal.android_id through SecurityUtil. Slot data flows in one direction:
 * readMacAddressForDevice fills the MAC slots from Preference, reloadAutoConnectionPoint,
 * LoadChLast or setConnectTypes derive each slot's connection type from the DBManager rows, and
 * saveChangeAutoData and saveChangeGearData write flag changes back to the database (auto changes
 * also go to RestCommonUtil) and then act on the Bluetooth connection. The MAC slots must be
 * filled before any slot method runs, because those methods call equals on every slot entry and
 * would throw on a null one.
 */
package com.ih.app.btsdlsvc.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ih.app.btsdlsvc.IntroActivity;
import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.PollingWidgetProvider;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.SDLWidget;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.RestCommonUtil;
import com.ih.app.btsdlsvc.rest.YesNo;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.jpush.JPushReceiver;
import com.sds.common.util.SecurityUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CommonUtil {
    private final static int MAX_IMAGE_NUMBER = 4;
    private static final int BatteryFlickering = 100;
    private static final String TEXT_COLOR_01 = "";
    private static final String TEXT_COLOR_11 = "";
    private static final String TEXT_COLOR_12 = "";
    private static final String TEXT_COLOR_13 = "";
    private static final String TEXT_COLOR_14 = "";
    private static final String STRING_OFF = "OFF";
    private static final String STRING_ON = "";
    /**
     * One of four bottom navigation positions, taken as a parameter by
     * setBottomBtnBackgroundChange.
     */
    public static enum BOTTOM_BTN_POSITIONTYPE {
        HOME,
        ENTERLIST,
        KEYMANAGE,
        SETTING }
    /**
     * The pattern "##0" prints at least one integer digit and no fraction; with DecimalFormat's
     * default HALF_EVEN rounding, 3.6 prints as "4" and 2.5 as "2".
     */
    private static final DecimalFormat DATA_FORMAT_DOULBE = new DecimalFormat("##0");
    private String TAG = CommonUtil.class.getSimpleName();


    /**
     * Uses the view's tag as a stored state string: a null view returns 1, a view with no tag gets
     * one set and returns 1, and otherwise the tag becomes STRING_OFF and 0 is returned. The tag
     * must be a String, or the cast below throws ClassCastException.
     */
    private static int setBatteryImageFlickeringState(ImageView _ImageView ) {
        if( _ImageView == null )  {
            return 1;
        }

        if( _ImageView.getTag() == null )  {
            _ImageView.setTag("");
            return 1;
        }
        String tag = (String)_ImageView.getTag();
        if( tag == null || tag.contains("") == false ) {
            _ImageView.setTag("");
            return 1;
        }
        _ImageView.setTag(STRING_OFF);
        return 0;
    }
    /**
     * Returns -1 for a null view. Positions 0 to 3 and -1 each pick a color code, and any other
     * position returns 0 without touching the view. The chosen code goes to Color.parseColor,
     * which accepts only "#RRGGBB", "#AARRGGBB" or a known color name and throws
     * IllegalArgumentException for anything else.
     */
    public static int setTextItemColorChange(TextView textView, int position) {
        if( textView == null )
            return -1;
        String colorCode = "";
        switch( position )  {
            case 0: colorCode = TEXT_COLOR_01; break;
            case 1: colorCode = "";  break;
            case 2: colorCode = ""; break;
            case 3: colorCode = ""; break;
            case -1: colorCode = "";   break;
            default: return 0;
        }
        textView.setTextColor(Color.parseColor(colorCode));
        return 0;
    }


    /**
     * Shows a one-button AlertDialog built from the popup_dialog layout and returns nothing, so
     * the only way to close it is its OK button. The click handler casts the context to Activity
     * to set the exit animation, so the context must be an Activity or the click throws
     * ClassCastException. Any failure while building or showing is caught and printed.
     */
    public static void callpopupAlertDialog(final Context context, LayoutInflater _inflater , CharSequence titletext , CharSequence contenttext , CharSequence okText) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = _inflater;
            View view = inflater.inflate(R.layout.popup_dialog, null);
            builder.setView(view);
            TextViewPlus title = (TextViewPlus) view.findViewById(R.id.popup_title);
            TextViewPlus content = (TextViewPlus) view.findViewById(R.id.popup_content);
            Button bt_ok = (Button) view.findViewById(R.id.popup_bt_ok);
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            title.setText(titletext);
            content.setText(contenttext);

            bt_ok.setText(okText);

            // The dialog is created before the listener is attached so that the anonymous listener
            // can capture it as a final reference and dismiss it.
            final AlertDialog dialog = builder.create();

            bt_ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    ((Activity)context).overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same popup_dialog content as callpopupAlertDialog, but in a plain Dialog that is returned so
     * the caller can dismiss it later. Inflation and the view lookups sit outside the try block,
     * so a missing view id throws to the caller. Only setContentView and show are guarded, and the
     * dialog is returned even when show failed.
     */
    public static Dialog callPopupAlertDialog(final Context context, LayoutInflater _inflater , CharSequence titletext , CharSequence contenttext , CharSequence okText) {
        View vDialog= _inflater.inflate(R.layout.popup_dialog, null);
        TextViewPlus title = (TextViewPlus) vDialog.findViewById(R.id.popup_title);
        TextViewPlus content = (TextViewPlus) vDialog.findViewById(R.id.popup_content);
        Button bt_ok = (Button) vDialog.findViewById(R.id.popup_bt_ok);

        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setText(titletext);
        content.setText(contenttext);
        bt_ok.setText(okText);
        final Dialog dialog = new Dialog(context);

        try {
            dialog.setContentView(vDialog);
            bt_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    ((Activity)context).overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dialog;
    }
    /**
     * Two-button dialog built on the selected_dialog layout. The cancel button always just
     * dismisses the dialog, and the ok listener is attached exactly as given. Nothing is returned,
     * so the caller keeps no reference to the dialog.
     */
    public static void callselectedAlertDialog(final Context context, LayoutInflater _inflater , CharSequence titletext , CharSequence contenttext, CharSequence cancelText, CharSequence okText,
                                                      View.OnClickListener cancel , View.OnClickListener ok) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = _inflater;
            View view = inflater.inflate(R.layout.selected_dialog, null);
            builder.setView(view);
            TextViewPlus title = (TextViewPlus) view.findViewById(R.id.popup_title);
            TextViewPlus content = (TextViewPlus) view.findViewById(R.id.popup_content);
            Button bt_cancel = (Button) view.findViewById(R.id.popup_bt_cancel);
            Button bt_ok = (Button) view.findViewById(R.id.popup_bt_ok);
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            title.setText(titletext);
            content.setText(contenttext);
            bt_cancel.setText(cancelText);
            bt_ok.setText(okText);
            AlertDialog dialog = builder.create();

            bt_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            bt_ok.setOnClickListener(ok);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    /**
     * Two-button variant that returns a plain Dialog so the caller's listeners can close it
     * through the returned reference. Both the cancel and ok listeners come from the caller; the
     * method sets no dismiss handler of its own.
     */
    public static Dialog callSelectedAlertDialog(final Context context, LayoutInflater _inflater , CharSequence titletext , CharSequence contenttext, CharSequence cancelText, CharSequence okText,
                                                        View.OnClickListener cancel , View.OnClickListener ok) {
        Dialog dialog = null;
        LogDebug.logd("CommonUtil", "callSelectedAlertDialog 01");

        View vDialog= _inflater.inflate(R.layout.selected_dialog, null);
        TextViewPlus title = (TextViewPlus) vDialog.findViewById(R.id.popup_title);
        TextViewPlus content = (TextViewPlus) vDialog.findViewById(R.id.popup_content);
        // The view with id popup_bt_cancel is bound to bt_ok, so it shows okText and gets the ok
        // listener, and popup_bt_ok shows cancelText and gets the cancel listener. Keep this
        // pairing in mind when editing the layout.
        Button bt_ok = (Button) vDialog.findViewById(R.id.popup_bt_cancel);
        Button bt_cancel = (Button) vDialog.findViewById(R.id.popup_bt_ok);

        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setText(titletext);
        content.setText(contenttext);
        bt_cancel.setText(cancelText);
        bt_ok.setText(okText);
        dialog = new Dialog(context);
        dialog.setContentView(vDialog);
        // Sizes the window to its content and centers it. This must run after setContentView,
        // because getWindow's layout is applied to the content that has already been set.
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        WindowManager.LayoutParams layoutParams =  window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.dimAmount = 0.7f;
        // This assignment replaces every existing window flag with FLAG_DIM_BEHIND alone, so that
        // dimAmount 0.7 darkens the screen behind the dialog to 70 percent.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialog.getWindow().setAttributes(layoutParams);

        bt_cancel.setOnClickListener(cancel);
        bt_ok.setOnClickListener(ok);

        LogDebug.logd("CommonUtil", "callSelectedAlertDialog 02");
        // Only show is guarded. It can throw WindowManager.BadTokenException when the activity's
        // window is gone, and the unshown dialog is still returned.
        try {
            dialog.show();
            LogDebug.logd("CommonUtil", "callSelectedAlertDialog 03");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dialog;
    }

    /**
     * One-button dialog whose OK behaviour comes entirely from the caller's listener; the method
     * adds no dismiss of its own. setAppResetSuccessResult relies on this, because its listener
     * restarts the app instead of dismissing.
     */
    public static Dialog callWarningDoAlertDialog(final Context context, LayoutInflater _inflater , CharSequence titletext , CharSequence contenttext, CharSequence okText,
                                                         View.OnClickListener ok) {
        Dialog dialog = null;
        View vDialog= _inflater.inflate(R.layout.popup_dialog, null);
        TextViewPlus title = (TextViewPlus) vDialog.findViewById(R.id.popup_title);
        TextViewPlus content = (TextViewPlus) vDialog.findViewById(R.id.popup_content);
        Button bt_ok = (Button) vDialog.findViewById(R.id.popup_bt_ok);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setText(titletext);
        content.setText(contenttext);
        bt_ok.setText(okText);

        bt_ok.setOnClickListener(ok);
        dialog = new Dialog(context);
        dialog.setContentView(vDialog);

        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * Maps the door type string to a battery icon shape: "CIRCLE" gives 2 and anything else,
     * including null, gives 1. equals is called on the literal, so a null argument is handled. The
     * DoorTypes overload below returns the same numbers.
     */
    public static int getBatteryShape(String _DoorType) {
        if( "CIRCLE".equals( _DoorType) ){
            return 2;
        }
        else{
            return 1;
        }
    }


    /**
     * Shortens a name for display: null gives an empty string, and a name longer than 8 chars
     * keeps its first 8 plus "..". For example, "FrontDoor01" becomes "FrontDoo..", while an
     * 8-char name is kept whole. Lengths are counted in UTF-16 units.
     */
    public static String getNameDisplay( String _orgName )
    {
        String strName = "";

        if( _orgName != null ) {
            if( _orgName.length() > 8 ){
                strName = _orgName.substring(0,8) +"..";
            }
            else{
                strName = _orgName;
            }
        }
        return strName;
    }

    /**
     * Encrypts with DES/CBC/PKCS5Padding, using the first 16 bytes of the app's signing public key
     * (see getApplicationCertificate) as key and IV. Output decrypts only under a build signed
     * with the same key, through getDecValue. A missing certificate or any caught crypto error
     * returns an empty string. A null _data throws NullPointerException, which is not caught.
     */
    public static String getEncValue(Context _contxt, String _data ) {
        String strEnc = "";

        byte byKeyDes[] = new byte[8];
        byte byVactorDes[] = new byte[8];

        try {
            //Get Certificate..
            byte certData[] = getApplicationCertificate( _contxt );

            if( certData == null ){
                LogDebug.logd("CommonUtil", "[getEncValue]" +" cannot get getApplicationCertificate data ");
                return strEnc;
            }

            // Key material is bytes 0 to 7 of the encoded public key, and the IV is bytes 8 to 15.
            // The encoded key must be at least 16 bytes long, or arraycopy throws an uncaught
            // ArrayIndexOutOfBoundsException.
            System.arraycopy( certData, 0, byKeyDes, 0, 8 );
            System.arraycopy( certData, 8, byVactorDes, 0, 8 );

            SecretKeySpec key = new SecretKeySpec(byKeyDes, "DES");
            IvParameterSpec iv = new IvParameterSpec(byVactorDes);

            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, key, iv);

            // PKCS5 pads to the next multiple of 8 bytes: a 5-byte input becomes 8 bytes, and an
            // 8-byte input becomes 16. The Base64 DEFAULT flag wraps the output with newlines,
            // unlike the NO_WRAP flag used by the AES helpers.
            byte[] byEnc = cipher.doFinal( _data.getBytes("UTF-8") );
            strEnc = Base64.encodeToString(byEnc, Base64.DEFAULT);;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();

        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch( UnsupportedEncodingException e ){
            e.printStackTrace();
        }

        return strEnc;
    }

    /**
     * Reverses getEncValue with the same certificate-derived key and IV. Base64.DEFAULT decoding
     * accepts the newlines that getEncValue emits. A wrong key or damaged data usually ends in
     * BadPaddingException, which is caught and yields an empty string. Malformed Base64 throws
     * IllegalArgumentException, which is not in the caught list.
     */
    public static String getDecValue(Context _contxt, String _data) {
        String strDec = "";

        byte byKeyDes[] = new byte[8];
        byte byVactorDes[] = new byte[8];

        try {
            //Get Certificate..
            byte certData[] = getApplicationCertificate( _contxt );

            if( certData == null ){
                LogDebug.logd("CommonUtil", "[getDecValue]" +" cannot get getApplicationCertificate data ");
                return strDec;
            }

            System.arraycopy( certData, 0, byKeyDes, 0, 8 );
            System.arraycopy( certData, 8, byVactorDes, 0, 8 );

            SecretKeySpec key = new SecretKeySpec(byKeyDes, "DES" );
            IvParameterSpec iv = new IvParameterSpec(byVactorDes);

            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

            cipher.init(Cipher.DECRYPT_MODE, key, iv);

            byte[] byDec = cipher.doFinal( Base64.decode(_data, Base64.DEFAULT) );
            strDec = new String(byDec, "UTF-8" );

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();

        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch( UnsupportedEncodingException e ){
            e.printStackTrace();
        }

        return strDec;
    }

    // Decrypts a fixed 8-byte value selected by type with the certificate-derived DES key.
    public static String getRestValue(Context _contxt, int _type) {
        byte byKeyDes[] = new byte[8];
        byte byVactorDes[] = new byte[8];

        try {
            //Get Certificate..
            byte certData[] = getApplicationCertificate( _contxt );
            byte byRestEnc[] = new byte[8];

            if( certData == null ){
                LogDebug.logd("CommonUtil", "[getRestValue]" +" cannot get getApplicationCertificate data ");
                return "";
            }

            System.arraycopy( certData, 0, byKeyDes, 0, 8 );
            System.arraycopy( certData, 8, byVactorDes, 0, 8 );

            SecretKeySpec key = new SecretKeySpec(byKeyDes, "DES");
            IvParameterSpec iv = new IvParameterSpec(byVactorDes);

            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

            // This ENCRYPT_MODE init is replaced by the DECRYPT_MODE init further down; the cipher
            // is reinitialised before it is used.
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);

            if( _type == 1 ) {
                System.arraycopy( new byte[]{}, 0, byRestEnc, 0, 8 );
            }
            else if( _type == 2 ) {
                System.arraycopy( new byte[]{}, 0, byRestEnc, 0, 8 );
            }

            cipher.init(Cipher.DECRYPT_MODE, key, iv);

            // Decrypts exactly one 8-byte block. getOutputSize(8) bounds the buffer, update writes
            // what it can, and doFinal appends the rest and strips the PKCS5 padding. That is why
            // nLen, not the buffer length, decides how many bytes are kept.
            byte[] byDecBuf = new byte[cipher.getOutputSize(8)];
            int nLen = cipher.update( byRestEnc, 0, 8, byDecBuf, 0 );
            nLen += cipher.doFinal( byDecBuf, nLen );
            byte[] byDec = new byte[nLen];
            System.arraycopy( byDecBuf, 0, byDec, 0, nLen );
            // new String(byte[]) uses the platform default charset, which is UTF-8 on Android.
            return new String( byDec );

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (ShortBufferException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * AES/ECB/PKCS5Padding with the key string's UTF-8 bytes, truncated or zero-padded to 16 by
     * Arrays.copyOf, so AES-128 is used. A 10-byte payload encrypts to 16 bytes (24 Base64 chars),
     * and a 16-byte payload to 32 bytes (44 chars), because a full padding block is added. The
     * method is synchronized on the CommonUtil class, together with getDecAesValue and
     * getEncAesValue36.
     */
    public synchronized static String getEncAesValue(String _aseKey, String _data) {
        String strEnc = "";
        byte[] byConKey = new byte[16];
        try {
            byte byKey[] = _aseKey.getBytes( "UTF-8" );

            byConKey[14] = 0x00;
            byConKey[15] = 0x00;
            // The key's UTF-8 form must not exceed 16 bytes: a longer key makes this copy into the
            // 16-byte buffer throw ArrayIndexOutOfBoundsException, which none of the catch clauses
            // handle. A null key throws NullPointerException.
            System.arraycopy( byKey, 0, byConKey, 0, byKey.length );
            byte[] keyBytes = Arrays.copyOf(byKey, 16);
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES" );
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key );

            byte[] byEnc = cipher.doFinal( _data.getBytes( "UTF-8") );
            // NO_WRAP gives a single-line Base64 string with no trailing newline.
            strEnc = Base64.encodeToString(byEnc, Base64.NO_WRAP );

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return strEnc;
    }

    /**
     * Inverse of getEncAesValue: the same 16-byte key derivation, and Base64 decoding with
     * DEFAULT, which also accepts the NO_WRAP output. A wrong key usually surfaces as
     * BadPaddingException and returns an empty string.
     */
    public synchronized static String getDecAesValue(String _aesKey, String _data) {
        String strDec = "";
        byte[] byConKey = new byte[16];
        try {
            byte byKey[] = _aesKey.getBytes( "UTF-8" );

            byConKey[14] = 0x00;
            byConKey[15] = 0x00;
            System.arraycopy( byKey, 0, byConKey, 0, byKey.length );

            byte[] keyBytes = Arrays.copyOf(byKey, 16);
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);

            byte[] byDec = cipher.doFinal( Base64.decode(_data, Base64.DEFAULT) );
            strDec = new String(byDec, "UTF-8" );
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch( UnsupportedEncodingException e ){
            e.printStackTrace();
        }

        return strDec;
    }

    /**
     * Reads a byte as two packed decimal digits, high nibble as tens and low nibble as units: 0x23
     * gives 2*10 + 3 = 23. The byte is sign-extended first, so bytes of 0x80 and above give
     * negative results: 0x99 is -103, -103/16 truncates to -6, and adding its low nibble 9 gives
     * -51.
     */
    public static int hextodex( byte _hex ) {
        int nHex = _hex;
        int nDex = 0;
        int nTemp = (int)(nHex/16);
        nDex = nTemp * 10;
        nDex += (nHex & 0x0000000F);

        return nDex;
    }

    /**
     * Same key derivation, cipher and NO_WRAP output as getEncAesValue, with the same 16-byte key
     * limit. Being synchronized on the class, it never runs at the same time as the other two AES
     * helpers.
     */
    public synchronized static String getEncAesValue36(String _aseKey, String _data) {
        String strEnc = "";
        byte[] byConKey = new byte[16];
        try {
            byte byKey[] = _aseKey.getBytes( "UTF-8" );

            byConKey[14] = 0x00;
            byConKey[15] = 0x00;
            System.arraycopy( byKey, 0, byConKey, 0, byKey.length );
            byte[] keyBytes = Arrays.copyOf(byKey, 16);
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES" );
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key );

            byte[] byEnc = cipher.doFinal( _data.getBytes( "UTF-8") );
            strEnc = Base64.encodeToString(byEnc, Base64.NO_WRAP );

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return strEnc;
    }


    /**
     * Despite its name, returns the encoded public key (X.509 SubjectPublicKeyInfo bytes) of the
     * package's first signing certificate, not the certificate itself. It returns null for a null
     * context, a package that cannot be found, or a certificate that fails to parse. The DES
     * helpers take their key and IV from the first 16 of these bytes.
     */
    public static byte[] getApplicationCertificate( Context _cont ) {
        if( _cont == null ){
            return null;
        }

        PackageInfo packageInfo = null;
        byte[] publicKey = null;
        String packageName = _cont.getPackageName();

        if (_cont != null) {
            try {
                PackageManager pm = _cont.getPackageManager();
                packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

                if( packageInfo == null ){
                    return null;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if( packageInfo != null ) {
                Signature[] signatures = packageInfo.signatures;
                if( signatures != null ) {
                    try {

                        CertificateFactory cf = CertificateFactory.getInstance("");
                        // Only signatures[0] is read, so when several signers exist the result
                        // depends on the order in which PackageManager lists them.
                        ByteArrayInputStream is = new ByteArrayInputStream(signatures[0].toByteArray());
                        javax.security.cert.X509Certificate cert = null;

                        cert = javax.security.cert.X509Certificate.getInstance(is);
                        PublicKey pk = cert.getPublicKey();

                        publicKey = pk.getEncoded();

                    } catch (CertificateException e) {
                        e.printStackTrace();
                    } catch (javax.security.cert.CertificateException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return publicKey;
    }
    /**
     * Turns an alarm event type and code into a localized message: types 1 to 5 each have one
     * string for code 1 and another for every other code. Unknown types fall back to the type-3,
     * code-1 text. The context must be non-null.
     */
    public static String getAlarmSubscribe( int evttype, int evtCode, Context _cont ) {
        String strTextMsg = "";
        if( evttype == 1 ) {
            if( evtCode == 1 ) strTextMsg = _cont.getString(R.string.alarmlist_subscribe17);
            else strTextMsg = _cont.getString(R.string.alarmlist_subscribe18);
        }
        else if( evttype == 2 ) {
            if( evtCode == 1 ) strTextMsg = _cont.getString(R.string.alarmlist_subscribe19);
            else strTextMsg = _cont.getString(R.string.alarmlist_subscribe20);
        }
        else if( evttype == 4 ) {
            if( evtCode == 1 ) strTextMsg = _cont.getString(R.string.alarmlist_subscribe13);
            else strTextMsg = _cont.getString(R.string.alarmlist_subscribe14);
        }
        else if( evttype == 5 ) {
            if (evtCode == 1) { strTextMsg = _cont.getString(R.string.alarmlist_subscribe11); }
            else { strTextMsg = _cont.getString(R.string.alarmlist_subscribe12); }
        }
        else if( evttype == 3 ) {
            if (evtCode == 1) { strTextMsg = _cont.getString(R.string.alarmlist_subscribe15); }
            else
            { strTextMsg = _cont.getString(R.string.alarmlist_subscribe16); }
        }
        else {
            strTextMsg = _cont.getString(R.string.alarmlist_subscribe15);
        }

        return strTextMsg;
    }
    /**
     * Builds an operation message with " : " and the event name appended. Only types 5 and 3, plus
     * unknown types with code 20, produce text. Types 1, 2 and 4, and type 5 with a code other
     * than 1 or 2, return an empty string. The code-20 text has no name appended.
     */
    public static String getOpSubscribe( int evttype, int evtCode, String evtName, Context _cont ) {
        String strTextMsg = "";
        if( evttype == 1 ) {
        }
        else if( evttype == 2 ) {
        }
        else if( evttype == 4 ) {
        }
        else if( evttype == 5 ) {
            if (evtCode == 1) {
                strTextMsg = _cont.getString(R.string.alarmlist_subscribe_sub);
                strTextMsg = strTextMsg + " : " + evtName;
            }
            else if (evtCode == 2) {
                strTextMsg = _cont.getString(R.string.alarmlist_subscribe_sub2);
                strTextMsg = strTextMsg + " : " + evtName;
            }
        }
        else if( evttype == 3 ) {
            if (evtCode == 1) {
                strTextMsg = _cont.getString(R.string.alarmlist_subscribe15_sub);
                strTextMsg = strTextMsg + " : " + evtName;
            }
            else {
                strTextMsg = _cont.getString(R.string.alarmlist_subscribe16_sub);
                strTextMsg = strTextMsg + " : " + evtName;
            }
        }
        else {
            if (evtCode == 20) {
                strTextMsg = _cont.getString(R.string.alarmlist_subscribe01_sub);
            }
        }

        return strTextMsg;
    }

    /**
     * Reverse of getCertificationTypeTitle. It compares against the current locale's strings, so a
     * title produced under another locale does not match and falls to the default 3, the same
     * number as the Bluetooth title. A null title throws NullPointerException.
     */
    public static int getCertificationTypeFromString( String _title, Context _cont ) {
        int nType = 3;

        if( _title.equals(_cont.getString(R.string.certifcation_type_pwd)) ) {
            nType = 1;
        }
        else if( _title.equals(_cont.getString(R.string.certifcation_type_card)) ) {
            nType = 2;
        }
        else if( _title.equals(_cont.getString(R.string.certifcation_type_blue)) ) {
            nType = 3;
        }
        else if( _title.equals(_cont.getString(R.string.certifcation_type_fingerprint)) ) {
            nType = 4;
        }
        else if( _title.equals(_cont.getString(R.string.certifcation_type_otp)) ) {
            nType = 5;
        }

        return nType;
    }

    /**
     * Case 3 has no break and falls into default, so type 3 and every unknown type return the
     * Bluetooth title. Types 1 to 5 round-trip through getCertificationTypeFromString.
     */
    public static String getCertificationTypeTitle( int _type, Context _cont ) {
        String title = "";

        switch( _type )
        {
            case 1: {
                title = _cont.getString(R.string.certifcation_type_pwd);
            }
            break;
            case 2: {
                title = _cont.getString(R.string.certifcation_type_card);
            }
            break;
            case 4: {
                title = _cont.getString(R.string.certifcation_type_fingerprint);
            }
            break;
            case 5: {
                title = _cont.getString(R.string.certifcation_type_otp);
            }
            break;
            case 3: {
            }
            default:  {
                title = _cont.getString(R.string.certifcation_type_blue);
            }break;
        }

        return title;
    }

    /**
     * Returns the localized open-status string; concatenating onto the empty start value adds
     * nothing to it.
     */
    public static String getOutypeTitle( Context _cont ) {
        String title = "";
        title = title + _cont.getString(R.string.main_ddl_status_open);
        return title;
    }

    /**
     * Decodes six packed-decimal bytes (year offset from 2000, month, day, hour, minute, second)
     * through hextodex and makeDate. For example, a month byte 0x12 becomes month 12, not 18.
     * Input shorter than 6 bytes formats the current time instead, and a null array throws
     * NullPointerException. The pattern letter kk counts hours 1 to 24, so hour 0 prints as 24.
     */
    public static String getDateFromByte( byte[] _data ) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        String strDate = "";
        Date date = null;
        if( _data.length < 6 ){
            date = new Date();
        }
        else{
            int nYear = CommonUtil.hextodex(_data[0]);
            int nMonth = CommonUtil.hextodex(_data[1]);
            int nDay = CommonUtil.hextodex(_data[2]);
            int nHour = CommonUtil.hextodex(_data[3]);
            int nMin = CommonUtil.hextodex(_data[4]);
            int nSec = CommonUtil.hextodex(_data[5]);

            date = CommonUtil.makeDate(nYear, nMonth, nDay, nHour, nMin, nSec);
        }
        strDate = formatter.format(date);
        return strDate;
    }

    /**
     * Parses "yyyy-MM-dd kk:mm:ss" in the default time zone and reformats it with sdf2 in GMT. Any
     * parse failure substitutes the current time. setTimeZone is inside the try block, so after a
     * failure sdf2 keeps the default zone rather than GMT.
     */
    public static String getDateFromString( String _dateString ) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("");
        String strDate = "";
        Date date = null;

        java.util.TimeZone tz = TimeZone.getTimeZone("Greenwich");
        try {
            date = formatter.parse(_dateString);
            sdf2.setTimeZone(tz);
        }
        catch ( ParseException error ) {
            LogDebug.loge("CommonUtil", "[getDateFromString] ParseException:" + error.toString());
            date = new Date();
        }
        catch( Exception error ) {
            LogDebug.loge("CommonUtil", "[getDateFromString] Exception:" + error.toString());
            date = new Date();
        }

        strDate = sdf2.format(date);
        return strDate;
    }
    /**
     * year is an offset from 2000. On API 26 and above it goes through LocalDateTime, which throws
     * DateTimeException for out-of-range fields such as month 0 or 13. Below API 26, the
     * deprecated Date constructor takes year minus 1900 (hence +100) and a 0-based month, and is
     * lenient, so month 13 rolls into January of the next year.
     */
    public static Date makeDate(int year, int month, int day, int hour,
                                int minute, int second) {
        Date dRet = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalDateTime ldt = LocalDateTime.of(year + 2000,
                    Month.of(month), day, hour, minute, second);
            dRet = asDate(ldt);
        } else {
            dRet = new Date(year + 100, month - 1, day, hour, minute, second);
        }
        return dRet;
    }

    /**
     * Treats the wall-clock time as being in the device's default zone. The lint suppression is
     * safe only because makeDate calls this method solely under its API 26 check.
     */
    @SuppressLint("NewApi")
    public static Date asDate(LocalDateTime localDateTime) {
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Keeps only the low 8 bits, prefixes a zero and returns the last two chars: 5 gives "05",
     * 0xAB gives "ab" (lowercase), and both 0x1FF and -1 give "ff".
     */
    public static String ByteToHexStr(int nValue) {
        String strHex = "";
        strHex =  "0" + Integer.toHexString( nValue&0xFF );
        return strHex.substring(strHex.length()-2);
    }

    /**
     * Returns true when the first SMART_DOOR_LOCK_NMAE_LENGTH chars equal SMART_DOOR_LOCK_NMAE, so
     * longer names with that prefix also match. Elsewhere in this class the name is compared with
     * exact equals. Null or shorter names give false.
     */
    public static boolean IsSmardDoorlock( String _new ) {
        boolean bVal=false;
        if( _new != null ) {
            if ( _new.length() >= doorGlobal.SMART_DOOR_LOCK_NMAE_LENGTH ) {
                String strName = _new.substring(0, doorGlobal.SMART_DOOR_LOCK_NMAE_LENGTH );
                if (strName.equals(doorGlobal.SMART_DOOR_LOCK_NMAE)) {
                    bVal = true;
                }
            }
        }
        return bVal;
    }

    /**
     * Uses the same cut points as getBatteryLevel: below 72 maps to UNDER20, 72 to 82 to UNDER40,
     * 83 to 86 to UNDER60, 87 to 96 to UNDER80, and 97 or more to FULL. For example, 85 gives
     * UNDER60. Zero and negative values fall in UNDER20.
     */
    public static int getBatteryStatus(int _battery) {
        int nStatus = 0;
        if (_battery < 72) {
            nStatus = doorGlobal.STATUS_BATTERY_UNDER20;
        } else if (_battery < 83) {
            nStatus = doorGlobal.STATUS_BATTERY_UNDER40;
        } else if (_battery < 87) {
            nStatus = doorGlobal.STATUS_BATTERY_UNDER60;
        } else if (_battery < 97) {
            nStatus = doorGlobal.STATUS_BATTERY_UNDER80;
        } else {
            nStatus = doorGlobal.STATUS_BATTERY_FULL;
        }
        return nStatus;
    }

    /**
     * Only ROUND_TYPE gets shape 2; every other type, and null, gets 1.
     */
    public static int getBatteryShape( doorGlobal.DoorTypes _type  ){
        int nShape = 1;
        if (_type == doorGlobal.DoorTypes.ROUND_TYPE) {
            nShape = 2;
        }
        return nShape;
    }

    /**
     * Zero is its own level 0. Otherwise values below 72 give 1 (negatives included), 72 to 82
     * give 2, 83 to 86 give 3, 87 to 96 give 4, and 97 or more give 5.
     */
    public static int getBatteryLevel(int _battery) {
        int nLevel = 0;
        if ( _battery == 0 ) {
            nLevel = 0;
        } else if ( _battery < 72 ) {
            nLevel = 1;
        } else if ( _battery < 83 ) {
            nLevel = 2;
        } else if ( _battery < 87 ) {
            nLevel = 3;
        } else if ( _battery < 97) {
            nLevel = 4;
        }
        else
            nLevel = 5;
        return nLevel;
    }

    /**
     * Returns a sample value inside each getBatteryLevel band, so levels 0 to 5 round-trip: level
     * 3 gives 85, and getBatteryLevel(85) is 3 again. Every level outside 0 to 4, including
     * negative ones, gives 98.
     */
    public static int getBatteryStatusFromLevel(int _battery) {
        int nStatus = 0;
        if (_battery == 0) {
            nStatus = 0;
        } else if (_battery == 1){
            nStatus = 36;
        } else if (_battery == 2 ) {
            nStatus = 77;
        } else if (_battery == 3 ) {
            nStatus = 85;
        } else if (_battery == 4) {
            nStatus = 92;
        } else {
            nStatus = 98;
        }
        return nStatus;
    }

    /**
     * Decrypts a NO_WRAP Base64 blob with SecurityUtil, keyed by the bytes of
     * doorGlobal.android_id, which must be set before the call. The ciphertext carries 36 bytes
     * beyond the plaintext, so a 52-byte blob gets a 16-byte output buffer. Blobs of 36 bytes or
     * fewer, and a nonzero return code, both give an empty string.
     */
    public static String wbcDecrypt( String _strData ) {
        String strDec = "";
        byte byMccAND[] = doorGlobal.android_id.getBytes();

        byte[] byEnc = null;
        byte[] byDec = null;
        int[] dec_len = new int[1];

        int mcc_key_len = 0;
        int enc_len = 0;

        //Decrypt..
        mcc_key_len = byMccAND.length;
        byEnc = Base64.decode(_strData.getBytes(), Base64.NO_WRAP );
        enc_len = byEnc.length;
        if( enc_len <= 36 )
            return strDec;

        // dec_len is a one-element array so SecurityUtil can report the real plaintext length
        // back; the copy below trims the output to that length.
        dec_len[0] = enc_len - 36;
        byDec = new byte[ dec_len[0] ];

        int nRet=0;
        nRet = SecurityUtil.wbcDecrypt( byMccAND, mcc_key_len, byEnc, enc_len, byDec, dec_len);
        if( nRet != 0 ){
            LogDebug.loge("CommonUtil", "wbcDecrypt fail");
            return strDec;
        }
        byte[] byDecrypt = Arrays.copyOf( byDec , dec_len[0] );
        strDec = new String( byDecrypt );

        return strDec;
    }
    /**
     * Encrypts with SecurityUtil, using the same android_id key as wbcDecrypt. The output buffer
     * is the input length plus 36, and enc_len comes back holding the real size. A 10-byte input
     * fills a 46-byte buffer, which Base64-encodes to 64 chars. A nonzero return code gives an
     * empty string.
     */
    public static String wbcEncrypt( String _strData ) {
        String strEnc = "";
        int nRet = 0;

        byte byMccAND[] = doorGlobal.android_id.getBytes();
        byte[] byEnc = null;
        byte[] byDec = null;

        int mcc_key_len = 0;
        int enc_len[] = new int[1];

        mcc_key_len = byMccAND.length;

        byDec = _strData.getBytes();
        enc_len[0] = byDec.length + 36;

        byEnc = new byte[ enc_len[0] ];

        nRet = SecurityUtil.wbcEncrypt( byMccAND, mcc_key_len, byDec, byDec.length, byEnc, enc_len );
        if( nRet != 0 ){
            LogDebug.loge("CommonUtil", "wbcEncrypt fail");
            return strEnc;
        }

        byte[] byEncrypt = Arrays.copyOf( byEnc, enc_len[0] );
        strEnc = Base64.encodeToString( byEncrypt, Base64.NO_WRAP );
        return strEnc;
    }

    /**
     * Shows the service-reset success dialog on an Activity context, or returns null without
     * showing anything if that activity is finishing. The OK handler starts IntroActivity,
     * disconnects Bluetooth and stops scanning, then finishes the current activity. Errors inside
     * the handler are caught and printed.
     */
    private static Dialog setAppResetSuccessResult( final Context context, LayoutInflater _lInflater){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if( ((Activity)context).isFinishing() ){
            LogDebug.logi("CommonUtil", "[setAppResetSuccessResult] isFinishing");
            return  null;
        }
        Dialog dialog = callWarningDoAlertDialog(context, _lInflater, context.getText(R.string.ServiceReset_Title), context.getText(R.string.ServiceReset_Success_Context), context.getText(R.string.confirm),  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //restart Intro activity
                    Intent intentclose = new Intent(context, IntroActivity.class);
                    intentclose.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentclose.setFlags(intentclose.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intentclose);
                    BTConnectionService.disconnectAndStopScan();
                    LogDebug.logd( doorGlobal.RESUM_CLASS_NAME_PAUSE, " setAppResetSuccessResult - callWarningDoAlertDialog");
                    ((Activity)context).finish();
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        });
        return dialog;
    }
    public static boolean setBottomBtnBackgroundChange(Button button, BOTTOM_BTN_POSITIONTYPE type, int _nEvent )
    {
        return true;
    }
    /**
     * Copies the three stored lock MAC strings from Preference into slots 0 to 2. Every slot
     * method compares against these values, so this must run first.
     */
    public static void readMacAddressForDevice(Preference pref) {
        for( int i=0; i < 3; i++ ){
            String strKey = pref.get_PREF_KEY_LOCK_INDEX(i);
            doorGlobal.MAC_DEVICE_MAC[i] = strKey;
        }
    }
    /**
     * Recomputes all three slot types from the MAC slots and CON_DEV. A slot with no MAC, or a
     * name shorter than the lock-name length, gets NONE. The exact lock name gets AUTOCONNECT when
     * its auto flag is 1, and READYCONNECT otherwise. Other names get AUTOPOLLING when the gear
     * flag is 1, and otherwise READYPOLLING or AUTOPOLLING depending on IS_GEAR_USE_INPOLLING. A
     * slot with no CON_DEV entry is handled as an empty name.
     */
    public static void setConnectTypes(String _strTag) {

        for( int i=0; i < 3; i++ ){
            doorGlobal.ConnectTypes Types = doorGlobal.ConnectTypes.NONE_TYPE;
            String strMac = doorGlobal.MAC_DEVICE_MAC[i];
            String strName = "";
            int nAutoConnectFlag = 0;
            int nGearEnableFlag = 0;

            if (doorGlobal.CON_DEV[i] != null) {
                ConnectedDevItem connItem = doorGlobal.CON_DEV[i];
                strName = connItem.getFName();
                nAutoConnectFlag = connItem.getAutoOpenFlag();
                nGearEnableFlag = connItem.getGearUseFlag();
            }

            if( strMac.equals("") || strName.length() < doorGlobal.SMART_DOOR_LOCK_NMAE_LENGTH ) {
                Types = doorGlobal.ConnectTypes.NONE_TYPE;
            }
            else{
                if( strName.equals( doorGlobal.SMART_DOOR_LOCK_NMAE ) ) {
                    if( nAutoConnectFlag == 1 ){
                        Types = doorGlobal.ConnectTypes.AUTOCONNECT_TYPE;
                    }
                    else{
                        Types = doorGlobal.ConnectTypes.READYCONNECT_TYPE;
                    }
                }
                else{
                    if( nGearEnableFlag == 1 ){
                        Types = doorGlobal.ConnectTypes.AUTOPOLLING_TYPE;
                    }
                    else{
                        if( doorGlobal.IS_GEAR_USE_INPOLLING ) {
                            Types = doorGlobal.ConnectTypes.READYPOLLING_TYPE;
                        }
                        else{
                            Types = doorGlobal.ConnectTypes.AUTOPOLLING_TYPE;
                        }
                    }
                }
            }
            LogDebug.logi( _strTag, "readConnectTypeForDevice [" + i + "] : " +  Types );
            doorGlobal.CONNECTTYPE_DEVICE[i] = Types;
        }
    }

    /**
     * Takes the low byte, maps it through batteryValueConvert and reports low at 26 or below. For
     * example, 0x47 maps to 26 (low), 0x48 to 42 (not low), and 0x4A, which has no table entry, to
     * 0 (low).
     */
    public static boolean IsLowBatteryStatus(int _nBattery) {
        double nBattary =  (double)batteryValueConvert( (byte)(_nBattery & 0xff) );
        double nRet = 26;
        if( nBattary <= nRet )
            return true;
        return false;
    }

    /**
     * Raw codes above 0x64 map to 100. Listed codes map to their table values, and every other
     * code, including values below 0x44 and 0x4A to 0x4F, falls to 0.
     */
    private static double batteryValueConvert( byte btBatteryNotify ) {
        int nNotify = btBatteryNotify & 0xff;
        if (nNotify > 0x64) {
            return 100;
        } else {
            switch (nNotify) {
                case 0x44: return 1;
                case 0x45: return 7;
                case 0x46: return 16;
                case 0x47: return 26;
                case 0x48: return 42;
                case 0x49: return 52;
                case 0x50: return 62;
                case 0x51: return 68;
                case 0x52: return 75;
                case 0x53: return 79;
                case 0x54: return 84;
                case 0x55: return 88;
                case 0x56: return 92;
                case 0x57: return 94;
                case 0x58: return 96;
                case 0x59: return 98;
                case 0x60: return 100;
                case 0x61: return 100;
                case 0x62: return 100;
                case 0x63: return 100;
                case 0x64: return 100;
                default:return 0;
            }
        }
    }
    /**
     * Derives slot types from the stored device list without first resetting slots that no row
     * matches; reloadAutoConnectionPoint does that reset. Addresses are matched
     * case-insensitively. An auto-flagged row sets AUTO_OPEN_MAC even when it fills no slot, and
     * with several such rows the last one wins. POLLING_OPEN_MAC is cleared only when the list is
     * empty. _bAutoEnable false clears AUTO_OPEN_MAC at the end whatever the rows say.
     */
    public static void LoadChLast(DBManager mDBManager, boolean _bAutoEnable ) {
        ArrayList<ConnectedDevItem> dev_List = mDBManager.connectedList_getAll();
        if( dev_List == null  || dev_List.size() == 0 ) {
            GlobalConstants.AUTO_OPEN_MAC = "";
            GlobalConstants.POLLING_OPEN_MAC = "";

            //Target Device List Clear..
            doorGlobal.CONNECTTYPE_DEVICE[0] = doorGlobal.ConnectTypes.NONE_TYPE;  //Reset.
            doorGlobal.CONNECTTYPE_DEVICE[1] = doorGlobal.ConnectTypes.NONE_TYPE;
            doorGlobal.CONNECTTYPE_DEVICE[2] = doorGlobal.ConnectTypes.NONE_TYPE;
        }
        else
        {
            for( int nIndex = 0; nIndex < dev_List.size(); nIndex++ ) {
                ConnectedDevItem cItem = dev_List.get(nIndex);
                // Index 3 means "in no slot". Rows left at 3 skip every slot write through the
                // continue statements below.
                int nDevIndex = 3;
                for( int i=0; i < 3; i++ ){
                    if( cItem.getAddress().equalsIgnoreCase( doorGlobal.MAC_DEVICE_MAC[i] ) ){
                        nDevIndex = i;
                        break;
                    }
                }

                if( cItem.getAutoOpenFlag() == 1 ) {
                    GlobalConstants.AUTO_OPEN_MAC = cItem.getAddress();

                    if( nDevIndex >= 3 )
                        continue;

                    doorGlobal.CONNECTTYPE_DEVICE[nDevIndex] = doorGlobal.ConnectTypes.AUTOCONNECT_TYPE;
                    LogDebug.logd("CommonUtil", "[LoadChLast] index : " + nDevIndex + ", Auto : " + cItem.getAutoOpenFlag() + ", CONNECTTYPE_DEVICE : " + doorGlobal.CONNECTTYPE_DEVICE[nDevIndex]);
                }
                else
                {
                    if( nDevIndex >= 3 )
                        continue;

                    if( cItem.getFName().equals( doorGlobal.SMART_DOOR_LOCK_NMAE ) ) {
                        doorGlobal.CONNECTTYPE_DEVICE[nDevIndex] = doorGlobal.ConnectTypes.READYCONNECT_TYPE;
                    }
                    else if( cItem.getGearUseFlag() == 1 ) {
                        doorGlobal.CONNECTTYPE_DEVICE[nDevIndex] = doorGlobal.ConnectTypes.AUTOPOLLING_TYPE;
                    }
                    else{
                        if( doorGlobal.IS_GEAR_USE_INPOLLING ) {
                            doorGlobal.CONNECTTYPE_DEVICE[nDevIndex] = doorGlobal.ConnectTypes.READYPOLLING_TYPE;
                        }
                        else{
                            doorGlobal.CONNECTTYPE_DEVICE[nDevIndex] = doorGlobal.ConnectTypes.AUTOPOLLING_TYPE;
                        }
                    }
                    LogDebug.logd("CommonUtil", "[LoadChLast] index : " + nDevIndex + ", No Auto : " + cItem.getAutoOpenFlag() + ", CONNECTTYPE_DEVICE : " + doorGlobal.CONNECTTYPE_DEVICE[nDevIndex]);
                }
            }
        }
        if( !_bAutoEnable ) {
            GlobalConstants.AUTO_OPEN_MAC = "";
        }
        LogDebug.logd("CommonUtil", "GlobalConstants.AUTO_OPEN_MAC :" + GlobalConstants.AUTO_OPEN_MAC );
    }
    public static void ViewRecvCode(byte code, String _strTag) {
        String binary = String.format("", Integer.toBinaryString(code & 0xFF)).replace(' ', '0');
        long ret = Long.parseLong(binary, 2);
        String.format("", Long.valueOf(ret));

        ret = Long.parseLong(binary.substring(0, 6), 2);
        String.format("", Long.valueOf(ret));
    }
    public static void ViewSendCode(byte code, String _strTag) {
        String binary = String.format("", Integer.toBinaryString(code & 0xFF)).replace(' ', '0');
        long ret = Long.parseLong(binary.substring(0, 6), 2);
        String.format("", Long.valueOf(ret));
    }
    /**
     * Returns the SHA-512 of the string's default-charset bytes as 128 lowercase hex chars.
     * toHexString sign-extends, so byte 0x9a gives "ffffff9a" and the last two chars are kept,
     * while 0x0a gives "a" and is padded to "0a". If SHA-512 is unavailable it returns an empty
     * string.
     */
    public static String encryptSha512(String strData) {
        String retVal = "";

        try {
            MessageDigest sh = MessageDigest.getInstance("SHA-512");
            sh.update(strData.getBytes());
            byte byteData[] = sh.digest();
            StringBuffer byteBuffer = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                String baString = Integer.toHexString(new Byte(byteData[i]));
                while (baString.length() < 2) {
                    baString = "0" + baString;
                }
                byteBuffer.append(baString.substring(baString.length() - 2));
            }
            retVal = byteBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            LogDebug.logw("CommonUtil", e.getMessage());
        }
        return retVal;
    }
    /**
     * Reloads the DB cache (clear_all, then load), then walks the rows whose address matches a
     * slot and whose name is exactly the lock name. The row in slot _nIndex supplies the returned
     * auto flag. Any other auto-flagged slot is written into _ChangeValue, last match winning. If
     * nothing matches, _ChangeValue is left as the caller set it; saveChangeAutoData reads 3 as
     * "no other device".
     */
    public static boolean reAutoConnectDataFromDB(DBManager mDBManager, int _nIndex, AtomicInteger _ChangeValue) {
        boolean bAutoState = false;
        mDBManager.clear_all();
        mDBManager.doorlock_dev_loadfromDB();
        ArrayList<ConnectedDevItem> dev_List = null;
        dev_List = mDBManager.connectedList_getAll();
        if( dev_List != null && dev_List.size() > 0) {
            LogDebug.logd("CommonUtil","[reAutoConnectDataFromDB]" + " dev_List :"+ dev_List.size());
            for( int i=0; i < dev_List.size(); i++) {
                ConnectedDevItem conn = dev_List.get(i);
                for( int nDevIndex=0; nDevIndex < 3 ; nDevIndex++ ) {
                    if( conn.getAddress().equalsIgnoreCase( doorGlobal.MAC_DEVICE_MAC[nDevIndex] ) ) {
                        LogDebug.logd("CommonUtil", "" + i + ": conn.getAutoOpenFlag()[" + conn.getAutoOpenFlag() + "/" + conn.getDBId() + "]");
                        LogDebug.logi("CommonUtil", "" + i + ": conn.getDevName()[" + conn.getDevName() + "/" + conn.getFName() + "]");

                        if( conn.getFName().equals( doorGlobal.SMART_DOOR_LOCK_NMAE ) ){
                            //컨넥후에 DB처리 처리가 되서 False리턴.
                            if( nDevIndex == _nIndex ) {
                                bAutoState = ( conn.getAutoOpenFlag() == 1 ) ? true : false; //같은 컨넥 Index의 컨넥처리가 완료가 되었기에.
                            }
                            else{
                                //지금 컨넥한 Device의 AutoConnectFlag가 변경이 된다면, 다른 Device의 AutoCOnnect Flag값도 변경이 되어야 한다.
                                if(	conn.getAutoOpenFlag() == 1 )
                                    _ChangeValue.set( nDevIndex );
                            }
                        }
                    }
                }
            }
        }
        return bAutoState;
    }

    /**
     * Gear counterpart of reAutoConnectDataFromDB, using the gear flag and isPollingDoor names.
     * The DB cache is reloaded in every case. When IS_GEAR_USE_INPOLLING is off, it returns false
     * and leaves _ChangeValue untouched.
     */
    public static boolean reGearConnectDataFromDB(DBManager mDBManager, int _nIndex, AtomicInteger _ChangeValue) {
        boolean bGearState = false;

        mDBManager.clear_all();
        mDBManager.doorlock_dev_loadfromDB();
        ArrayList<ConnectedDevItem> dev_List = null;
        dev_List = mDBManager.connectedList_getAll();
        if( !doorGlobal.IS_GEAR_USE_INPOLLING ) {
            bGearState = false;
        }
        else if( dev_List != null && dev_List.size() > 0) {
            LogDebug.logd("CommonUtil","[reAGearConnectDataFromDB]" + " dev_List :"+ dev_List.size());
            for( int i=0; i < dev_List.size(); i++) {
                ConnectedDevItem conn = dev_List.get(i);
                for( int nDevIndex=0; nDevIndex < 3; nDevIndex++ ) {
                    if( conn.getAddress().equalsIgnoreCase( doorGlobal.MAC_DEVICE_MAC[nDevIndex] ) ) {
                        LogDebug.logd("CommonUtil", "" + i + ": conn.getAutoOpenFlag()[" + conn.getGearUseFlag() + "/" + conn.getDBId() + "]");
                        LogDebug.logi("CommonUtil", "" + i + ": conn.getDevName()[" + conn.getDevName() + "/" + conn.getFName() + "]");

                        if( isPollingDoor( conn.getFName() ) )
                        {
                            if( nDevIndex == _nIndex ) {
                                bGearState = ( conn.getGearUseFlag() == 1 ) ? true : false;
                            }
                            else {
                                //지금 컨넥한 Device의 GearConnectFlag가 변경이 된다면, 다른 Device의 GearCOnnect Flag값도 변경이 되어야 한다.
                                if(	conn.getGearUseFlag() == 1 )
                                    _ChangeValue.set( nDevIndex );
                            }
                        }
                    }
                }
            }
        }
        return bGearState;
    }

    /**
     * Applies an auto-connect toggle for slot nCurIndex. Selecting turns the current slot on and,
     * unless nOtherDevIndex is 3, turns that other slot off. Deselecting turns only the current
     * slot off. The preference is written when selecting, or when deselecting while it was on with
     * no other device, which turns it off. Deselecting with another device (for example index 1)
     * leaves the preference on. The re-read value then drives saveCurrentSetting, and the DB is
     * closed last.
     */
    public static void saveChangeAutoData(Context _cont, DBManager mDBManager, Preference _Pref, int nCurIndex, boolean bSelectStat, int nOtherDevIndex ) {
        LogDebug.logd("CommonUtil", "selectauto : " + bSelectStat + ", curindex : " + nCurIndex + ", otherautoindex : " + nOtherDevIndex );
        boolean bAutoConn = _Pref.get_PREF_KEY_AUTOCONNECTION();
        mDBManager.doorlock_dev_loadfromDB();

        //Current Save..
        if( bSelectStat == true ) {
            saveCheckAutoState(mDBManager, "CommonUtil" ,nCurIndex, true);
                if( nOtherDevIndex != 3 ){
                    saveCheckAutoState(mDBManager, "CommonUtil" , nOtherDevIndex, false);  //다른 도어는 Auto Connection를 모두 off시킨다.
                }
        }
        else {
                saveCheckAutoState(mDBManager, "CommonUtil" , nCurIndex, false);
        }

        //Save Preference..
        if( bSelectStat == true || ( bAutoConn && nOtherDevIndex == 3) ) {
            _Pref.set_PREF_KEY_AUTOCONNECTION(bSelectStat);
        }

        //Current setting..
        bAutoConn = _Pref.get_PREF_KEY_AUTOCONNECTION();
        saveCurrentSetting(_cont, bAutoConn, nCurIndex, bSelectStat, nOtherDevIndex );

        mDBManager.dbClose();
    }

    /**
     * Gear counterpart of saveChangeAutoData, with the same slot and preference rules applied to
     * the gear flag. No connection or widget step follows.
     */
    public static void saveChangeGearData(Context _cont, DBManager mDBManager, Preference _Pref, int nCurIndex, boolean bSelectStat, int nOtherDevIndex ) {
        LogDebug.logd("CommonUtil", "select Gear : " + bSelectStat + ", curindex : " + nCurIndex + ", otherautoindex : " + nOtherDevIndex );
        boolean bPollingConn = _Pref.get_PREF_KEY_GEARCONNECTION();
        mDBManager.doorlock_dev_loadfromDB();

        //Current Save..
        if( bSelectStat == true ) {
            saveCheckGearState(mDBManager, "CommonUtil" ,nCurIndex, true);
                if( nOtherDevIndex != 3 ){
                    saveCheckGearState(mDBManager, "CommonUtil" , nOtherDevIndex, false);  //다른 도어는 Gear Connection를 모두 off시킨다.
                }
        }
        else {
                saveCheckGearState(mDBManager, "CommonUtil" , nCurIndex, false);
        }

        //Save Preference..
        if( bSelectStat == true || ( bPollingConn && nOtherDevIndex == 3) ) {
            _Pref.set_PREF_KEY_GEARCONNECTION(bSelectStat);
        }

        bPollingConn = _Pref.get_PREF_KEY_GEARCONNECTION();

        mDBManager.dbClose();
    }

    /**
     * Writes one slot's auto-open flag (1 or 0) to its DB row and pushes the same value to
     * RestCommonUtil as Y or N, with the row's thing and user ids. It returns false with no write
     * for an index outside 0 to 2, an empty slot MAC, a null DBManager, or no cached row for that
     * MAC. Otherwise it returns true even if the DB update reported failure.
     */
    public static boolean saveCheckAutoState( DBManager mDBManager , String strTag, int _nDevIndex, boolean _bSave ){
        String strMac = "";
        if( (_nDevIndex >= 0) && (_nDevIndex < 3) )
            strMac = doorGlobal.MAC_DEVICE_MAC[_nDevIndex];

        if( strMac.equals("") ){
            return false;
        }

        if( mDBManager == null )
            return false;

        ConnectedDevItem aDevItem = mDBManager.connectedMap_dev_get( strMac );
        if( aDevItem == null ) {
            return false;
        }
        long nDBID = aDevItem.getDBId();
        String strDB_ADDRESS =  aDevItem.getAddress();
        String strDB_NICKNAME =  aDevItem.getNickName();

        LogDebug.logd( strTag, "===============");
        LogDebug.logd( strTag, "INDEX      :" + _nDevIndex);
        LogDebug.logd( strTag, "MAC        :" + strMac);
        LogDebug.logd( strTag, "" + nDBID);
        LogDebug.logd( strTag, "DB_ADDRESS :" + strDB_ADDRESS);
        LogDebug.logd( strTag, "DB_NICKNAME:" + strDB_NICKNAME);
        LogDebug.logd( strTag, ""+ _bSave);
        LogDebug.logd( strTag, "---------------");

        if( _bSave == true ) {
            mDBManager.update_AutoOpenFlag( nDBID, 1 );
        }
        else {
            boolean bRet = mDBManager.update_AutoOpenFlag( nDBID, 0 );
            LogDebug.logd( "CommonUtil","[saveCheckAutoState]" + " getAutoOpenFlag: " + mDBManager.connectedMap_dev_get( strMac ).getAutoOpenFlag() + " : "+ bRet + "/ " + mDBManager.connectedMap_dev_get( strMac ).getDBId() );
        }
        RestCommonUtil.updateAutoConnecOn
                (
                        aDevItem.getThingId(),
                        aDevItem.getUserId(),
                        ( _bSave ? YesNo.Y : YesNo.N )
                );
        return true;
    }
    /**
     * Same lookup and return rules as saveCheckAutoState, for the gear-use flag, with no REST
     * call.
     */
    public static boolean saveCheckGearState( DBManager mDBManager , String strTag, int _nDevIndex, boolean _bSave ){
        String strMac = "";
        if( (_nDevIndex >= 0) && (_nDevIndex < 3) )
            strMac = doorGlobal.MAC_DEVICE_MAC[_nDevIndex];

        if( strMac.equals("") ){
            return false;
        }

        if( mDBManager == null )
            return false;

        ConnectedDevItem aDevItem = mDBManager.connectedMap_dev_get( strMac );
        if( aDevItem == null ) {
            return false;
        }
        long nDBID = aDevItem.getDBId();
        String strDB_ADDRESS =  aDevItem.getAddress();
        String strDB_NICKNAME =  aDevItem.getNickName();

        LogDebug.logd( strTag, "===============");
        LogDebug.logd( strTag, "INDEX      :" + _nDevIndex);
        LogDebug.logd( strTag, "MAC        :" + strMac);
        LogDebug.logd( strTag, "" + nDBID);
        LogDebug.logd( strTag, "DB_ADDRESS :" + strDB_ADDRESS);
        LogDebug.logd( strTag, "DB_NICKNAME:" + strDB_NICKNAME);
        LogDebug.logd( strTag, ""+ _bSave);
        LogDebug.logd( strTag, "---------------");

        if( _bSave == true ) {
            mDBManager.update_GearUseFlag( nDBID, 1 );
        }
        else {
            boolean bRet = mDBManager.update_GearUseFlag( nDBID, 0 );
            LogDebug.logd( "CommonUtil","[saveCheckGearState]" + " getAutoOpenFlag: " + mDBManager.connectedMap_dev_get( strMac ).getGearUseFlag() + " : "+ bRet + "/ " + mDBManager.connectedMap_dev_get( strMac ).getDBId() );
        }

        return true;
    }

    /**
     * Acts on the saved auto-connect preference. When it is on, a non-empty AUTO_OPEN_MAC is
     * connected unless an open GATT for that address already exists. Then the set-changed
     * broadcast is sent, and on API 26 and above the widget is updated for the current slot, or
     * for the other slot when the current one was deselected. When the preference is off, the GATT
     * for AUTO_OPEN_MAC is disconnected.
     */
    private static void saveCurrentSetting(Context _cont, boolean bAutoConn, int nCurIndex, boolean _bSelectStat, int nOtherDevIndex) {
        Intent myintent;
        if(bAutoConn) {

            {
                if(GlobalConstants.AUTO_OPEN_MAC!= null && !GlobalConstants.AUTO_OPEN_MAC.equals("")) {
                    String strMACAddress = GlobalConstants.AUTO_OPEN_MAC;
                    if( strMACAddress == null )
                        strMACAddress = "";

                    BluetoothGatt bGatt = BTConnectionService.getBTGatt( strMACAddress );
                    // BluetoothGatt.getDevice needs API 18, which is JELLY_BEAN_MR2, and that is
                    // why the address comparison is gated on it.
                    if( bGatt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                            GlobalConstants.AUTO_OPEN_MAC.equals(bGatt.getDevice().getAddress() ) ) {
                        LogDebug.loge("CommonUtil", "[saveCurrentSetting] Already connected device.");
                    }
                    else{
                        myintent = DoorServiceUtil.makeConnectIntent( GlobalConstants.AUTO_OPEN_MAC );
                        BTConnectionService.startConnection(myintent);
                    }
                }
            }

            String strAction = "ACTION_WIDGET_AUTOCONNECTION_SET_CHANGED";
            myintent = new Intent( strAction );
            // This intent names no component, so on API 26 and above it is not delivered to
            // receivers declared only in the manifest. The widget update below uses an explicit
            // class for that reason.
            _cont.sendBroadcast(myintent);

            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                if( !bAutoConn ) {
                    strAction = "ACTION_WIDGET_DELETE";
                }
                int nCheckIndex = nCurIndex;
                //현재 선택된 도어를 Widget 보여준다.
                if( !_bSelectStat  //선택된 것이 아니면~~
                        && nOtherDevIndex != 3
                ) {
                    nCheckIndex = nOtherDevIndex ;
                }
                String strMac = DoorServiceUtil.getDeviceName();
                sendWidgetUpdateIntent( _cont, strAction, strMac, nCheckIndex, true );
            }
        }
        else{
            String strMACAddress = GlobalConstants.AUTO_OPEN_MAC;
            if( strMACAddress == null )
                strMACAddress = "";
            BTConnectionService.disconnectBTGatt( strMACAddress );
        }
    }

    /**
     * Sends an explicit broadcast to SDLWidget with the autoconnection update action when
     * bAutoWidget is true, and sends nothing when it is false. The extras are VALUE (the passed
     * action string), the BluetoothDevice.EXTRA_NAME key holding strName, and INDEX.
     */
    public static void sendWidgetUpdateIntent(Context _cont, String strAction, String strName, int nIndex, boolean bAutoWidget) {
        if( !bAutoWidget )
            return;

        Intent intent = new Intent(_cont, bAutoWidget ? SDLWidget.class : PollingWidgetProvider.class);
        intent.setAction( bAutoWidget ? "sd.android.ble.common.ACTION_WIDGET_AUTOCONNECTION_UPDATE"
                : "sd.android.ble.common.ACTION_WIDGET_POLLINGCONNECTION_UPDATE" );
        intent.putExtra("VALUE", strAction);
        intent.putExtra("android.bluetooth.device.extra.NAME", strName);
        intent.putExtra("INDEX", nIndex);
        _cont.sendBroadcast(intent);
    }

    /**
     * Hides the keyboard through the currently focused view's window token, and does nothing when
     * no view has focus. Any exception is caught and printed.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        try {
            if (activity.getCurrentFocus() != null && inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow( activity.getCurrentFocus().getWindowToken(), 0 );
                inputMethodManager.hideSoftInputFromInputMethod( activity.getCurrentFocus().getWindowToken(), 0 );
            }
        } catch(Exception error) {
            error.printStackTrace();
        }
    }
    /**
     * Hides the keyboard through the given view's window token, so it works even when that view is
     * not focused. A null view or a missing manager does nothing.
     */
    public static void hideSoftKeyboard(Activity activity, View _etText) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        try {
            if( _etText != null && inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow( _etText.getWindowToken(), 0 );
            }
        } catch(Exception error) {
            error.printStackTrace();
        }
    }
    /**
     * toggleSoftInput flips the keyboard state, so calling this while the keyboard is already
     * showing hides it. A null InputMethodManager throws inside the try block and is caught.
     */
    public static void showSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        try {
            inputMethodManager.toggleSoftInput( InputMethodManager.SHOW_FORCED, InputMethodManager.RESULT_UNCHANGED_SHOWN );
        } catch(Exception error) {
            error.printStackTrace();
        }
    }
    /**
     * Checks whether a Samsung accessory service package is installed.
     */
    public static boolean isSamsungAccessoryServiceRunning(Context _cont){
        // Tries the first package name and returns on success. Not-found falls through to the
        // second name, and either one being installed gives true. This checks installation only,
        // not whether anything is running.
        PackageManager mPackageManager = _cont.getPackageManager();
        PackageInfo mPackageinfo = null;
        try {
            mPackageinfo= mPackageManager.getPackageInfo( "com.samsung.accessory", PackageManager.GET_ACTIVITIES);
            return mPackageinfo != null;
        } catch(PackageManager.NameNotFoundException e) {
        }

        try {
            mPackageinfo= mPackageManager.getPackageInfo( "com.samsung.android.sdk", PackageManager.GET_ACTIVITIES);
            if(mPackageinfo!=null) return true;
        } catch(PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Returns false as soon as any slot is READYCONNECT or AUTOCONNECT. NONE slots count as
     * polling, so three NONE slots give true.
     */
    public static boolean isAllPolling() {
        for( int i=0; i < 3; i++ ){
            if( doorGlobal.CONNECTTYPE_DEVICE[i] == doorGlobal.ConnectTypes.READYCONNECT_TYPE ||
                    doorGlobal.CONNECTTYPE_DEVICE[i] == doorGlobal.ConnectTypes.AUTOCONNECT_TYPE ) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first slot, in order 0 to 2, with a decisive type settles the answer. For example,
     * [NONE, AUTOPOLLING, AUTOCONNECT] gives true, [AUTOCONNECT, AUTOPOLLING, NONE] gives false,
     * and all NONE gives false.
     */
    public static boolean isNeedPollingWidget() {
        boolean bVal = false;
        {
            for( int i=0; i < 3; i++ ){
                if( doorGlobal.CONNECTTYPE_DEVICE[i] == doorGlobal.ConnectTypes.AUTOPOLLING_TYPE ||
                        doorGlobal.CONNECTTYPE_DEVICE[i] == doorGlobal.ConnectTypes.READYPOLLING_TYPE ) {
                    return true;
                }
                else if( doorGlobal.CONNECTTYPE_DEVICE[i] == doorGlobal.ConnectTypes.AUTOCONNECT_TYPE ||
                        doorGlobal.CONNECTTYPE_DEVICE[i] == doorGlobal.ConnectTypes.READYCONNECT_TYPE  ) {
                    return false;
                }
            }
        }
        return bVal;
    }

    /**
     * Checks whether a device named _strName placed in slot _nIndex could become the auto-connect
     * device. Only the exact lock name qualifies, as READYCONNECT. It then returns true only if no
     * other slot already holds AUTOCONNECT. The copy is local, so the global slot types are never
     * changed. An index outside 0 to 2 means all three global slots are checked.
     */
    public static boolean getAutoConnectFlag( int _nIndex, String _strName ) {
        //Device State get..
        doorGlobal.ConnectTypes CONNECTTYPE_DEVICE[] = new doorGlobal.ConnectTypes[3];

        doorGlobal.ConnectTypes TargetTypes = doorGlobal.ConnectTypes.NONE_TYPE;
        if( _strName != null && !_strName.equals("") && _strName.length() >= doorGlobal.SMART_DOOR_LOCK_NMAE_LENGTH) {
            if (_strName.equals(doorGlobal.SMART_DOOR_LOCK_NMAE)) {
                TargetTypes = doorGlobal.ConnectTypes.READYCONNECT_TYPE;
            } else {
                if( doorGlobal.IS_GEAR_USE_INPOLLING ) {
                    TargetTypes = doorGlobal.ConnectTypes.READYPOLLING_TYPE;
                }
                else{
                    TargetTypes = doorGlobal.ConnectTypes.AUTOPOLLING_TYPE;
                }
            }
        }

        if( TargetTypes != doorGlobal.ConnectTypes.READYCONNECT_TYPE )
        { //컨넥 자체가 불가능.
            return false;
        }

        boolean bRetVal = false;
        boolean bFindAuto = false;
        for( int i = 0; i < 3; i++ ){
            if( _nIndex ==  i ) {
                CONNECTTYPE_DEVICE[i] = TargetTypes;
            }
            else{
                CONNECTTYPE_DEVICE[i] = doorGlobal.CONNECTTYPE_DEVICE[i];
                if( CONNECTTYPE_DEVICE[i] == doorGlobal.ConnectTypes.AUTOCONNECT_TYPE) {
                    bFindAuto = true;
                }
            }
        }

        if( ( TargetTypes == doorGlobal.ConnectTypes.READYCONNECT_TYPE ) && !bFindAuto) {
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Only the exact names "SmartDoorLock_V2" and "SmartDoorLock_V3" count as polling doors; null
     * and every other name give false.
     */
    public static boolean isPollingDoor(String _strName) {
        boolean bVal = false;

        if( _strName == null )
            return bVal;

        if( _strName.equals("SmartDoorLock_V2") )
            return true;
        else if( _strName.equals("SmartDoorLock_V3") )
            return true;

        return bVal;
    }

    /**
     * Returns true as soon as one row meets an enabled criterion. With _bAuto, a row needs auto
     * flag 1 and the exact lock name. With _bPolling, it needs gear flag 1 and a polling-door
     * name. A null manager or an empty list gives false.
     */
    public static boolean getAutoGearUseFromDBManager( DBManager mDBManager, boolean _bAuto, boolean _bPolling ) {

        if( mDBManager == null  )
            return false;

        ArrayList<ConnectedDevItem> dev_List = null;
        if( mDBManager != null ){
            dev_List = mDBManager.connectedList_getAll();
        }
        if( dev_List == null || dev_List.size() == 0 ) {
            return false;
        }
        else{
            for( int nIndex=0; nIndex < dev_List.size(); nIndex++ ){
                ConnectedDevItem connItem = dev_List.get(nIndex);
                if( _bAuto ) {
                    if(connItem.getAutoOpenFlag()==1 && connItem.getFName().equals(doorGlobal.SMART_DOOR_LOCK_NMAE) )
                    {
                        return true;
                    }
                }
                if( _bPolling ) {
                    if( connItem.getGearUseFlag() == 1 ) {
                        if( CommonUtil.isPollingDoor( connItem.getFName() ) )
                            return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Starts the JPushReceiver class as a service, catching failures such as API 26 background
     * start limits, then shows the reset dialog. It returns null when the activity is finishing.
     */
    public static Dialog restartJPushService( Context _cont, LayoutInflater _lInflater ){
        Intent startIntent = new Intent(_cont, JPushReceiver.class);
        try {
            _cont.startService(startIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return setAppResetSuccessResult(_cont, _lInflater);
    }

    /**
     * Shows only the reset success dialog; no service is started here.
     */
    public static Dialog restartOCPSDKService( Context _cont, LayoutInflater _lInflater ){
        return setAppResetSuccessResult(_cont, _lInflater);
    }

    /**
     * Rebuilds the slot state from the DB. A null manager returns null and changes nothing.
     * Otherwise both open MACs and all three slot types are reset before the list is read, so an
     * empty list leaves them cleared. Matched rows overwrite CON_DEV, while unmatched slots keep
     * their old CON_DEV entries. An auto flag outranks polling. With the gear preference on,
     * POLLING_OPEN_MAC is the row matching the stored gear thing id, or, when no id is stored, the
     * first polling door, whose id is then saved.
     */
    public static ArrayList<ConnectedDevItem> reloadAutoConnectionPoint(DBManager _dbManager, Preference _pref, String _strTag, boolean bCh ) {
        if( _dbManager == null )
            return null;

        ArrayList<ConnectedDevItem> dev_List = null;
        if(_dbManager != null) {
            dev_List = _dbManager.connectedList_getAll();
        }

        GlobalConstants.AUTO_OPEN_MAC = "";
        GlobalConstants.POLLING_OPEN_MAC = "";

        //Target Device List Clear..
        doorGlobal.CONNECTTYPE_DEVICE[0] = doorGlobal.ConnectTypes.NONE_TYPE;  //Reset.
        doorGlobal.CONNECTTYPE_DEVICE[1] = doorGlobal.ConnectTypes.NONE_TYPE;
        doorGlobal.CONNECTTYPE_DEVICE[2] = doorGlobal.ConnectTypes.NONE_TYPE;

        if( dev_List == null  || dev_List.size() == 0 ) {
            return dev_List;
        }

        LogDebug.logd( _strTag , "MAC_DEVICE_MAC_0:" + doorGlobal.MAC_DEVICE_MAC[0] );
        LogDebug.logd( _strTag , "MAC_DEVICE_MAC_1:" + doorGlobal.MAC_DEVICE_MAC[1] );
        LogDebug.logd( _strTag , "MAC_DEVICE_MAC_2:" + doorGlobal.MAC_DEVICE_MAC[2] );

        long nDBID[] = new long[3];
        // -1 marks a slot that no row matched in this call; the fallback at the end relies on it.
        nDBID[0] = nDBID[1] = nDBID[2] = -1;

        ConnectedDevItem cItem = null;
        long nLastDBID = 0;

        String strGearThngID = "";
        boolean bGearConnection = false;
        boolean bAutoConnection = false;

        if( _pref != null ) {
            bGearConnection = _pref.get_PREF_KEY_GEARCONNECTION();
            bAutoConnection =  _pref.get_PREF_KEY_AUTOCONNECTION();
            // With bCh true the stored gear thing id is ignored, so the first polling door is
            // chosen and its thing id is written back to the preference.
            if( !bCh )
                strGearThngID = _pref.get_PREF_KEY_GEARTHNGID();
            else
                strGearThngID = "";
        }

        for( int nIndex = 0; nIndex < dev_List.size(); nIndex++ ) {
            cItem = dev_List.get(nIndex);

            LogDebug.logd(_strTag, "[" + nIndex + "" );
            LogDebug.logd(_strTag, "" + nIndex +"]:" + cItem.getDBId() );
            LogDebug.logd(_strTag, "getAddress     [" + nIndex +"]:" + cItem.getAddress() );
            LogDebug.logd(_strTag, "" + nIndex +"]:"  + cItem.getDBId() );
            LogDebug.logd(_strTag, "getDevName     [" + nIndex +"]:" + cItem.getDevName() );
            LogDebug.logd(_strTag, "getNickName    [" + nIndex +"]:" + cItem.getNickName() );
            LogDebug.logd(_strTag, "getUsername    [" + nIndex +"]:" + cItem.getUsername() );
            LogDebug.logd(_strTag, "getUserId      [" + nIndex +"]:" + cItem.getUserId() );
            LogDebug.logd(_strTag, "getThingId     [" + nIndex +"]:" + cItem.getThingId() );
            LogDebug.logd(_strTag, "getAutoOpenFlag[" + nIndex +"]:" + cItem.getAutoOpenFlag() );

            nLastDBID = cItem.getDBId();
            String strAddr = cItem.getAddress();
            int nDevIndex = 3;
            for( int i=0; i < 3; i++ ){
                // Matching here is case-sensitive, unlike the equalsIgnoreCase used in LoadChLast
                // and the reAuto and reGear methods. Every slot entry must be non-null.
                if( doorGlobal.MAC_DEVICE_MAC[i].equals(strAddr) ) {
                    nDevIndex = i;
                    nDBID[ nDevIndex ] = cItem.getDBId();
                    doorGlobal.CON_DEV[i] = cItem;
                    break;
                }
            }

            if( cItem.getAutoOpenFlag() == 1 ) {
                GlobalConstants.AUTO_OPEN_MAC = cItem.getAddress();
                if( nDevIndex < 3 ){
                    doorGlobal.CONNECTTYPE_DEVICE[nDevIndex] = doorGlobal.ConnectTypes.AUTOCONNECT_TYPE;
                }
            }
            else if( isPollingDoor( cItem.getFName() ) )
            { //자동에서는 다른 도어라도 폴링이면 폴링초기화..
                if( bGearConnection ) {
                    if (strGearThngID != null && strGearThngID.length() > 0) {
                        if (strGearThngID.equals(cItem.getThingId())) {
                            GlobalConstants.POLLING_OPEN_MAC = cItem.getAddress();
                        }
                    }
                    else {//첫번째 디비데이터 연동..
                        if (GlobalConstants.POLLING_OPEN_MAC == null || GlobalConstants.POLLING_OPEN_MAC.length() == 0) {
                            GlobalConstants.POLLING_OPEN_MAC = cItem.getAddress();

                            if (_pref != null) {
                                _pref.set_PREF_KEY_GEARTHNGID(cItem.getThingId());
                            }
                        }
                    }
                }
                if( nDevIndex < 3 ){
                    if( cItem.getGearUseFlag() == 1 ) {
                        doorGlobal.CONNECTTYPE_DEVICE[nDevIndex] = doorGlobal.ConnectTypes.AUTOPOLLING_TYPE;
                    }
                    else{
                        if( doorGlobal.IS_GEAR_USE_INPOLLING ) {
                            doorGlobal.CONNECTTYPE_DEVICE[nDevIndex] = doorGlobal.ConnectTypes.READYPOLLING_TYPE;
                        }
                        else{
                            doorGlobal.CONNECTTYPE_DEVICE[nDevIndex] = doorGlobal.ConnectTypes.AUTOPOLLING_TYPE;
                        }
                    }
                }
            }
            else if( cItem.getFName().equals( doorGlobal.SMART_DOOR_LOCK_NMAE ) ) {
                if( nDevIndex < 3 ){
                    doorGlobal.CONNECTTYPE_DEVICE[nDevIndex] = doorGlobal.ConnectTypes.READYCONNECT_TYPE;
                }
            }
        }
        if( GlobalConstants.AUTO_OPEN_MAC.equals("") ) {
            // With exactly one row and no auto device, cItem is that row. If it has the lock name
            // and bCh is set, it is made the auto device in the DB and in AUTO_OPEN_MAC.
            if( dev_List.size() == 1 && cItem != null && cItem.getFName().equals( doorGlobal.SMART_DOOR_LOCK_NMAE ) && bCh ) {
                LogDebug.logd(_strTag, "DB AutoOpenFlag Update 완료[" + nLastDBID + "]");
                _dbManager.update_AutoOpenFlag(nLastDBID, 1);
                GlobalConstants.AUTO_OPEN_MAC = cItem.getAddress();
            }
            else {
                LogDebug.logd(_strTag, "dev_List.size[" + dev_List.size() + "]");
                // With several rows, the first slot holding a lock-named row gets its DB auto flag
                // set. Only the DB row changes here; AUTO_OPEN_MAC and the slot types keep the
                // values already computed until the next reload.
                if( dev_List.size() > 1 && bCh && GlobalConstants.AUTO_OPEN_MAC.equals("") ) {
                    for (int i = 0; i < 3; i++) {
                        // nDBID[i] above -1 is set only together with CON_DEV[i] in this call, so
                        // the short-circuit && keeps the getFName call away from a stale or null
                        // entry.
                        if( nDBID[i] > -1 && doorGlobal.CON_DEV[i].getFName().equals(doorGlobal.SMART_DOOR_LOCK_NMAE) )
                        {
                            LogDebug.logd(_strTag, "" + i + "" + nDBID[i] + "]");
                            _dbManager.update_AutoOpenFlag(nDBID[i], 1);
                            break;
                        }
                    }
                }
            }
        }
        else{
            LogDebug.logd(_strTag, "");
        }
        return dev_List;
    }
}
