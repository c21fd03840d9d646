/*
 * Shows customer service contact details fetched from the server. onCreate inflates the layout,
 * builds a custom action bar, binds five text views, hides the domestic center block unless the
 * REST language is Korean, then calls refresh. refresh clears two description fields, starts a
 * progress dialog and asks CenterInfoGetNew for the contact entries. On success the entries are
 * written into the views on the UI thread; on failure a popup shows the server message and the
 * screen goes back. Pause and resume record this class's simple name in shared doorGlobal fields,
 * and resume also runs the screen lock check.
 */
package com.ih.app.btsdlsvc.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.Language;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.CenterInfoGetNew;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.util.LogDebug;

public class serviceCenterActivity extends BaseActivity {

    private String TAG = serviceCenterActivity.class.getCanonicalName();

    public TextView contactInquiryOne2One;
    public TextView contentsServiceCenter;
    public TextView contactServiceCenter;
    public TextView contentsInquiryPurchase;
    public TextView contactInquiryPurchase;

    /**
     * Only the two description fields are cleared here; the three contact fields keep their layout
     * text until a matching entry arrives. It must run after the views are bound in onCreate,
     * since both paths write to them.
     */
    private void refresh() {
        contentsServiceCenter.setText("");
        contentsInquiryPurchase.setText("");

        RestHelper.beginProgressDialog(this);
        CenterInfoGetNew.ask(new OnResultListener<CenterInfoGetNew.Result>(){
            @Override
            public void onFailure(final CenterInfoGetNew.Result result) {
                // The callback posts its work to the main thread, so the popup is shown there
                // whichever thread delivers the result.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPopupAndPressBack(result.resultMsg);
                    }
                });
            }

            @Override
            public void onSuccess(final CenterInfoGetNew.Result result) {
                LogDebug.logi(TAG, "[onSuccess] result : "+ result.resultMsg);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty array leaves every field unchanged. Each entry is
                        // matched on its informDstnct code: INQ formats informCplce into the
                        // customer_center_email string, while PHN and BUY set both a contact and a
                        // description. Unknown codes are skipped, and if a code repeats, the later
                        // entry overwrites the earlier one.
                        if(result.cplceInfos != null) {
                            if(result.cplceInfos.length > 0) {
                                for(int i=0; i<result.cplceInfos.length; i++) {
                                    if(result.cplceInfos[i].informDstnct.equals("INQ")) { //일대일 문의
                                        String formatString = getString(R.string.customer_center_email); //일대일 문의 이메일
                                        contactInquiryOne2One.setText(String.format(formatString, result.cplceInfos[i].informCplce));
                                    } else if(result.cplceInfos[i].informDstnct.equals("PHN")) { //고객센터
                                        contactServiceCenter.setText(result.cplceInfos[i].informCplce);
                                        contentsServiceCenter.setText(result.cplceInfos[i].informCnts);
                                    } else if(result.cplceInfos[i].informDstnct.equals("BUY")) { //제휴/구매 문의
                                        contactInquiryPurchase.setText(result.cplceInfos[i].informCplce);
                                        contentsInquiryPurchase.setText(result.cplceInfos[i].informCnts);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    private void setActionBarStyle() {

        // The title and home icon are turned off so that only the inflated custom view is shown in
        // the bar.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(3.0F);

        //set action bar background color
        actionBar.setBackgroundDrawable(
                new ColorDrawable(
                        getResources().getColor(R.color.custom_actionbar_bg_color)
                )
        );
        //set custom view to action bar
        View customView = getLayoutInflater().inflate(R.layout.custom_action_bar, null);
        actionBar.setCustomView(customView);

        // The casts expect custom_action_bar to hold a TextViewPlus and two ImageButtons under
        // these ids.
        TextViewPlus actionBarTitle = (TextViewPlus) customView.findViewById(R.id.txtCaption);
        ImageButton actionBarBack = (ImageButton) customView.findViewById(R.id.ibBack);
        ImageButton actionBarSetting = (ImageButton) customView.findViewById(R.id.ibSetting);

        //set typeface
        actionBarTitle.setTypeface(strUtil.setFont(this, 6));
        //set visibility
        actionBarBack.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the setting button's space, so the title stays where it
        // is.
        actionBarSetting.setVisibility(View.INVISIBLE);

        //set action listener
        actionBarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // overridePendingTransition is called straight after finish so that the fade and
                // slide animation applies to this exit. The hardware back key below repeats the
                // same two steps.
                finish();
                overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
            }
        });

        actionBarTitle.setText(getText(R.string.serviceCenterActivity_title));
    }


    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_center);

        setActionBarStyle();

        contactInquiryOne2One = findViewById(R.id.contact_one2one);
        contentsServiceCenter = findViewById(R.id.contents_service_center); //전화번호 설명
        contactServiceCenter = findViewById(R.id.contact_service_center);
        contentsInquiryPurchase = findViewById(R.id.contents_purchase);
        contactInquiryPurchase = findViewById(R.id.contact_purchase);

        // The domestic service center block is hidden for every language other than KOR.
        if(!RestHelper.getLanguage().equals(Language.KOR)) findViewById(R.id.customer_center_national).setVisibility(View.GONE); //국내 고객센터 영역
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Writes this class's simple name to a shared static field. onResume writes the matching
        // resume field and logs both values.
        doorGlobal.RESUM_CLASS_NAME_PAUSE = serviceCenterActivity.class.getSimpleName();
    }

    @Override
    protected void onResume() {
        super.onResume();
        doorGlobal.RESUM_CLASS_NAME_RESUME = serviceCenterActivity.class.getSimpleName();

        LogDebug.logd(TAG, "Resume========");
        LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:"+doorGlobal.RESUM_CLASS_NAME_RESUME);
        LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:"+doorGlobal.RESUM_CLASS_NAME_PAUSE);

        // A new screenLock is built on each resume, after the resume name has been stored, and it
        // then runs its screen check.
        screenLock screenLock = new screenLock(serviceCenterActivity.this);
        screenLock.chckScreen();     //화면잠금
    }
}
