/*
 * Shows the inquiry menu, where each button opens another screen: the app guide, the FAQ, the
 * service center or a terms screen for connection failures. A chat bot entry opens an external
 * link instead. Holding down the service-center button shows or hides the connection-failure
 * entry. onCreate also asks the server for an FAQ URL and keeps it in URL_FAQ. onResume and
 * onPause write this screen's name into doorGlobal fields and run a screen-lock check.
 */
package com.ih.app.btsdlsvc.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.Settings;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.WebviewUrlInfoGet;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.util.LogDebug;
import com.ih.app.btsdlsvc.utility.ActivityStack;

import java.util.Locale;

public class InquiryActivity extends BaseActivity {
	
    private String TAG = InquiryActivity.class.getSimpleName();
    private ImageButton mibAppGuide;
    private ImageButton mibFAQ;
    private ImageButton mibServiceCenter;
    private ImageButton mibChatBot;
    private ImageButton mibConnectionFail;

    private RelativeLayout mConnectionFailLayout;
    private RelativeLayout mChatBotLayout;

    /**
     * This stays an empty string until getFAQURL succeeds, and it is left unchanged if the request
     * fails.
     */
    public String	URL_FAQ=""; //FAQ URL

    /**
     * Set by the click listener just before it is used. It keeps the previous click's intent until
     * a later click overwrites it.
     */
    private Intent mintent;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inquiry);
		setActionBarStyle();
		
		// 문의 화면 메뉴 이동
		mibAppGuide = (ImageButton)findViewById(R.id.ibAppGuide);
        mibAppGuide.setOnClickListener(mClickListener);

        mibFAQ = (ImageButton)findViewById(R.id.ibFAQ);
        mibFAQ.setOnClickListener(mClickListener);

        mibServiceCenter = (ImageButton)findViewById(R.id.ibServiceCenter);
        mibServiceCenter.setOnClickListener(mClickListener);
		
		mibConnectionFail = (ImageButton)findViewById(R.id.ibConnectionFail);
        mibConnectionFail.setOnClickListener(mClickListener);
        
        mConnectionFailLayout = (RelativeLayout)findViewById(R.id.idConnectionFailLayout);
        
        mibChatBot = (ImageButton)findViewById(R.id.ibChatBot);
        
        mChatBotLayout = (RelativeLayout)findViewById(R.id.idChatBotLayout);
        
        // Toggles the connection-failure entry between GONE and VISIBLE. Returning true marks the
        // long press as handled, so the normal click that opens the service center does not also
        // fire.
        mibServiceCenter.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				
				LogDebug.logd(TAG, "[onLongClick] : " + mConnectionFailLayout.getVisibility());
                
                if (mConnectionFailLayout.getVisibility() == View.GONE)
                	mConnectionFailLayout.setVisibility(View.VISIBLE);
                else
                	mConnectionFailLayout.setVisibility(View.GONE);
                
				return true;
			}
		});

        // The request runs asynchronously, so URL_FAQ can still be empty when the menu is first
        // used.
        getFAQURL();
	}
	
	//FAQ URL 받아오기.
	public void getFAQURL()
	{
		// Asks for the web view address registered under the "FAQ" key. Only a successful result
		// changes URL_FAQ.
		WebviewUrlInfoGet.ask(new OnResultListener<WebviewUrlInfoGet.Result>() {
			
			@Override
			public void onSuccess(WebviewUrlInfoGet.Result result) {
				URL_FAQ = result.uri;
			}
			
			@Override
			public void onFailure(WebviewUrlInfoGet.Result result) {
				
			}
		}, "FAQ");
	}
	
	/**
	 * This field is created along with the activity instance, so it already exists when onCreate
	 * assigns it to the buttons.
	 */
	View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each case that ends in break sets mintent, which is then started with a slide-in
			// animation. The chat bot cases and the default case return early instead.
			switch (v.getId()) {
			case R.id.ibAppGuide:
				mintent	=	new Intent(InquiryActivity.this, AppGuideActivity.class);
				break;
			case R.id.ibFAQ:
				mintent	=	new Intent(InquiryActivity.this, FAQActivity.class);
		            break;
			case R.id.ibServiceCenter:
				mintent	=	new Intent(InquiryActivity.this, serviceCenterActivity.class);
		            break;
			case R.id.ibConnectionFail:
				mintent	=	new Intent(InquiryActivity.this, TermsAndPolicyActivity.class);
				// The terms screen is opened with the extra activityMode set to 4.
				mintent.putExtra("activityMode", 4);
					break;
			// Opens the chat bot URI from Settings with ACTION_VIEW, which lets the system pick an
			// app such as a browser. It returns early, so the slide animation is not applied.
			case R.id.ibChatBot:
			case R.id.tChatBotQuickView:
				String szUri = Settings.geChatBotUri( );
				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(szUri));
				startActivity(intent);
				
				return;

			// Returning here keeps a click from an unexpected view from starting whatever intent a
			// previous click left in mintent.
			default:
				return;	
			}
			startActivity(mintent);

			// Runs right after startActivity so that the custom animation replaces the default one
			// for this transition.
			overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_fade_out);
		}
	};
	
	/**
	 * Replaces the support action bar's title with an inflated custom view. The title uses a font
	 * from strUtil, the back button is shown, and the settings button is hidden but keeps its
	 * space.
	 */
	private void setActionBarStyle() {

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setElevation(3.0F);

		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.custom_actionbar_bg_color)));

		View view = getLayoutInflater().inflate(R.layout.custom_action_bar, null);
		actionBar.setCustomView(view);
		
		TextViewPlus txtCaption = (TextViewPlus) view.findViewById(R.id.txtCaption);
		txtCaption.setText(getText(R.string.inquiryActivity_title));
		
		ImageButton ibBack  	=	(ImageButton) view.findViewById(R.id.ibBack);
		ImageButton ibSetting  	=	(ImageButton) view.findViewById(R.id.ibSetting);
		txtCaption.setTypeface(strUtil.setFont(this, 6));

		ibBack.setVisibility(View.VISIBLE);
		ibSetting.setVisibility(View.INVISIBLE);

		ibBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}
	
	/**
	 * Records this screen as the resumed class in a global field, logs both the resume and pause
	 * names, and creates a screenLock to check the screen on every resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		doorGlobal.RESUM_CLASS_NAME_RESUME = InquiryActivity.class.getSimpleName();
		LogDebug.logd(TAG, "Resume========");
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:" + doorGlobal.RESUM_CLASS_NAME_RESUME);
		LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:" + doorGlobal.RESUM_CLASS_NAME_PAUSE);
		screenLock screenlock = new screenLock(this);
		screenlock.chckScreen();
		
		LogDebug.logd(TAG, "[onResume] : " + RestHelper.getLanguage() + ", " + Locale.KOREAN.getLanguage());
        
		// The chat bot entry is hidden again every time the screen comes back.
		mChatBotLayout.setVisibility(View.GONE);
	}
	
	@Override
	protected void  onPause() {
		super.onPause();
		doorGlobal.RESUM_CLASS_NAME_PAUSE = InquiryActivity.class.getSimpleName();
	}

    /**
     * super is not called; the activity finishes itself after logging the activity stack.
     */
    @Override
    public void onBackPressed() {
        ActivityStack.printActivityStack(InquiryActivity.class.getSimpleName());
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
