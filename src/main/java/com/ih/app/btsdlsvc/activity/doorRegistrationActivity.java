/*
 * Runs the screen where the user names a new door lock and themselves, picks a box or round door
 * type, and then moves on to interactiveGuideActivity. Text watchers on the two nickname fields
 * call checkEditLayout before each edit and checkEditData(String, String) after it. That method
 * rewrites the shared doorGlobal registration fields, shows the red subtitle warnings and enables
 * Next only when every check passes; Next then validates again through checkEditData(boolean).
 * onCreate switches BTConnectionService to connect mode 1, and back sets mode 2 and returns to
 * digitalDoorLockActivity. When the location mode reads 0, a dialog offers to open the location
 * settings.
 */
package com.ih.app.btsdlsvc.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.api.NationCodeGet;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.PopupMessage;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.util.LogDebug;

public class doorRegistrationActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
	
    /**
     * Nickname length limits. While typing, a warning appears once a field already holds this many
     * trimmed characters, and checkEditData keeps Next disabled when the length is above it. For
     * example, a 9-character door name against a limit of 8 shows regdel_checkdoor_item1.
     */
    public static int MAXDOOR_INPUT = 8;
    public static int MAXUSER_INPUT = 8;
    private String TAG = doorRegistrationActivity.class.getCanonicalName();

    private Context			mContext = this;
    
    private Button mbtnNext;

    private LinearLayout metInputDoorNickNameLayout;
    private LinearLayout metInputUserNickNameLayout;

    private TextView		mtxtDoorNickNameTitle;
    private TextView		mtxtDoorNickNameContext;
    private TextView		mtxtDoorNickNameSubscribe;
    private EditText		metInputDoorNickName;
    private ImageButton mibEraseDoorNickName;

    private TextView		mtxtUserNickNameTitle;
    private TextView		mtxtUserNickNameContext;
    private TextView		mtxtUserNickNameSubscribe;
    private EditText		metInputUserNickName;
    private ImageButton		mibEraseUserNickName;

    public TextViewPlus 				mtxtNationCodeTitle;
    public TextViewPlus 				mtxtNationCodeContext;
    public Spinner 						mspinerNationCode;
    public RelativeLayout 				mlayoutSpinerNationCode;
    
    public NationCodeGet.Result.Country[] countryList = null;
    public String[] showCountryList = null;

    public ArrayAdapter<String> nationCodeAdapter;

    private RadioGroup mRadioGroupType;
    private RadioButton mRadioButtonBox;
    private RadioButton mRadioButtonRound;
    /**
     * Stays true until the user nickname field has held at least one character. While it is true,
     * an empty user nickname shows no "required" warning and Next stays disabled. checkEditData
     * clears it and the user-name erase button sets it again.
     */
    private boolean mInit = true;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doorregistration);
        
        // Cleared so values from an earlier registration do not carry over. The watchers fired by
        // setEditText at the end of onCreate fill them again.
        doorGlobal.REG_INPUT_DOOR_NICK_NAME = "";
        doorGlobal.REG_INPUT_USER_NICK_NAME = "";

        setActionBarStyle();

        metInputDoorNickNameLayout = (LinearLayout) findViewById(R.id.etInputDoorNickNameLayout);
        metInputUserNickNameLayout = (LinearLayout) findViewById(R.id.etInputUserNickNameLayout);

        mtxtDoorNickNameTitle = (TextView) findViewById(R.id.txtDoorNickNameTitle);
        mtxtDoorNickNameTitle.setTypeface(strUtil.setFont(this, 5));

        mtxtDoorNickNameContext = (TextView) findViewById(R.id.txtDoorNickNameContext);
        mtxtDoorNickNameContext.setTypeface(strUtil.setFont(this, 5));

        metInputDoorNickName = (EditText) findViewById(R.id.etInputDoorNickName);
        mibEraseDoorNickName = (ImageButton) findViewById(R.id.ibEraseDoorNickName);

        mtxtDoorNickNameSubscribe = (TextView) findViewById(R.id.txtDoorNickNameSubscribe);
        mtxtDoorNickNameSubscribe.setTypeface(strUtil.setFont(this, 5));
        // Both subtitles start hidden. checkEditData hides and reshows them on every edit, and
        // checkEditLayout reads their visibility to choose the error background.
        mtxtDoorNickNameSubscribe.setVisibility(View.INVISIBLE);

        mtxtUserNickNameSubscribe = (TextView) findViewById(R.id.txtUserNickNameSubscribe);
        mtxtUserNickNameSubscribe.setTypeface(strUtil.setFont(this, 5));
        mtxtUserNickNameSubscribe.setVisibility(View.INVISIBLE);

        mtxtUserNickNameTitle = (TextView) findViewById(R.id.txtUserNickNameTitle);
        mtxtUserNickNameTitle.setTypeface(strUtil.setFont(this, 5));

        mtxtUserNickNameContext = (TextView) findViewById(R.id.txtUserNickNameContext);
        mtxtUserNickNameContext.setTypeface(strUtil.setFont(this, 5));

        metInputUserNickName = (EditText) findViewById(R.id.etInputUserNickName);
        mibEraseUserNickName = (ImageButton) findViewById(R.id.ibEraseUserNickName);



        mbtnNext = (Button) findViewById(R.id.btnNext);
        mbtnNext.setTypeface(strUtil.setFont(this, 5));
        // Stays disabled until checkEditData(String, String) finds both names valid.
        mbtnNext.setEnabled(false);


        mRadioGroupType = (RadioGroup)findViewById(R.id.doortype_RadioGroup);
        // The group starts with nothing checked and then the box button is checked. Box is
        // therefore the default, and validation derives doorGlobal.mDoorType from mRadioButtonBox.
        mRadioGroupType.clearCheck();
        mRadioGroupType.setOnCheckedChangeListener(typelistener);

        mRadioButtonBox = (RadioButton)findViewById(R.id.doorBox_RadioButton);
        mRadioButtonBox.setChecked(true);
        mRadioButtonBox.setOnClickListener(myOptionOnClickListener);
        mRadioButtonBox.setTypeface(strUtil.setFont(this, 5));

        mRadioButtonRound = (RadioButton)findViewById(R.id.doorRound_RadioButton);
        mRadioButtonRound.setChecked(false);
        mRadioButtonRound.setOnClickListener(myOptionOnClickListener);
        mRadioButtonRound.setTypeface(strUtil.setFont(this, 5));

        ImageView ivdoorbox = findViewById(R.id.doorBox_imageView);
        ivdoorbox.setMaxHeight(ivdoorbox.getWidth());
        ivdoorbox.setMinimumHeight(ivdoorbox.getWidth()-4);

        ImageView ivdoorround = findViewById(R.id.doorRound_imageView);
        ivdoorround.setMaxHeight(ivdoorround.getWidth());
        ivdoorround.setMinimumHeight(ivdoorround.getWidth()-4);



        metInputDoorNickName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) { 
            	// beforeTextChanged sees the text before the edit, so the warning shows as soon as
            	// an edit starts on a field that already holds MAXDOOR_INPUT trimmed characters.
            	// When typing the 9th character, this step shows the warning. afterTextChanged
            	// then hides it and reshows it because the length is 9 > 8. When deleting from 8
            	// to 7, it shows here and is hidden again afterwards.
            	if(metInputDoorNickName.getText().toString().trim().length() >= MAXDOOR_INPUT) {
            		mtxtDoorNickNameSubscribe.setText(R.string.regdel_checkdoor_item1);
            		mtxtDoorNickNameSubscribe.setVisibility(View.VISIBLE);
            	}
            	// Passes the old door text and the trimmed user text. Only the door field's focus
            	// state is considered, and the user field gets the plain or error background.
            	checkEditLayout(true, false, s.toString(), metInputUserNickName.getText().toString().trim());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { 
            } 

            @Override
            public void afterTextChanged(Editable s) {
                // Validates the new door text as typed, without trimming, together with the
                // trimmed user text. Any surrounding spaces therefore count toward the door length
                // check.
                checkEditData(s.toString(), metInputUserNickName.getText().toString().trim());
            }
        });

        metInputUserNickName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) { 
            	if(metInputUserNickName.getText().toString().trim().length() >= MAXUSER_INPUT) {
            		mtxtUserNickNameSubscribe.setText(R.string.regdel_checkuser_item1);
            		mtxtUserNickNameSubscribe.setVisibility(View.VISIBLE);
            	}
            	checkEditLayout(false, true, metInputDoorNickName.getText().toString().trim(), s.toString());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { 
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkEditData(metInputDoorNickName.getText().toString().trim(), s.toString());
            }
        });

        // Mode 1 is set while this screen is open; onBackPressed sets 2 on the way out.
        BTConnectionService.setConnectMode(1);
        
        turnGPSOn();
        
        // The BLE adapter is restarted only on API 24 (Android 7.0) or when
        // DoorServiceUtil.isHonorBrand() is true.
        if((Build.VERSION.SDK_INT == Build.VERSION_CODES.N) || (DoorServiceUtil.isHonorBrand()))
        	BTConnectionService.restartBLEAdapter();


        // Must run after the watchers are attached: the setText calls in setEditText fire them,
        // which validates the default values and fills doorGlobal.
        setButtoncliock();
        setEditText();
    }



    private void setActionBarStyle() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(3.0f);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.custom_actionbar_bg_color)));

        // The custom bar is inflated without a parent. Its Toolbar parent exists only after
        // setCustomView, and zeroing its insets lets the custom view span the full width.
        View actionbarView = getLayoutInflater().inflate(R.layout.custom_action_bar2, null);
        actionBar.setCustomView(actionbarView);

        Toolbar parent = (Toolbar) actionbarView.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        TextViewPlus actionbarTitle = (TextViewPlus) actionbarView.findViewById(R.id.txtCaption);
        ImageButton backImage = (ImageButton) actionbarView.findViewById(R.id.ibBack);
        backImage.setVisibility(View.VISIBLE);
        ImageButton optionImage = (ImageButton) actionbarView.findViewById(R.id.ibSetting);
        optionImage.setVisibility(View.INVISIBLE);
        actionbarTitle.setText(getText(R.string.doorRegistrationActivity_title));
        actionbarTitle.setTypeface(strUtil.setFont(this, 6));

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    private void setButtoncliock() {
        mibEraseDoorNickName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires the door watcher, which finds an empty door name and shows
                // regdel_checkdoor_item2.
                metInputDoorNickName.setText("");
            }
        });
        mibEraseUserNickName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Reset before clearing, so the afterTextChanged fired by setText("") treats the
            	// empty user name as untouched and shows no "required" warning.
            	mInit = true;
                metInputUserNickName.setText("");
            }
        });
        mbtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validates again from the current field contents instead of relying on the
                // button's enabled state.
                checkEditData(true);
            }
        });
   }

    
    /**
     * Resets Next and both subtitles, copies the trimmed texts into doorGlobal, then checks in
     * this order: door name present, user name present (once mInit is false), door length, user
     * length, names different, and door name unused in CON_DEV slots 0-2. Only when all pass with
     * mInit false does it enable Next, set the door type and return early, setting both
     * backgrounds to normal itself. Every other path ends in checkEditLayout, which paints the
     * error background for whichever subtitle is visible.
     */
    private void checkEditData(String doorNick, String userNick) {

    	mbtnNext.setEnabled(false);
    	mtxtDoorNickNameSubscribe.setVisibility(View.INVISIBLE);
    	mtxtUserNickNameSubscribe.setVisibility(View.INVISIBLE);

    	doorGlobal.REG_INPUT_DOOR_NICK_NAME = metInputDoorNickName.getText().toString().trim();
    	doorGlobal.REG_INPUT_USER_NICK_NAME = metInputUserNickName.getText().toString().trim();
    	// Any non-empty user name turns mInit off; only the user-name erase button turns it back
    	// on.
    	if(userNick.length() > 0)
    		mInit = false;
    	
        if(!doorNick.equals("")) {
            // On the first screen the door name is "default name + N" and the user name is empty
            // with mInit true. This branch is skipped, all later checks pass and Next stays
            // disabled with no warning shown.
            if(userNick.equals("") && !mInit) {
            	mtxtUserNickNameSubscribe.setText(R.string.regdel_checkuser_item2);
            	mtxtUserNickNameSubscribe.setVisibility(View.VISIBLE);
            }
            else {
            	if(doorNick.length() > MAXDOOR_INPUT) {
            		mtxtDoorNickNameSubscribe.setText(R.string.regdel_checkdoor_item1);
            		mtxtDoorNickNameSubscribe.setVisibility(View.VISIBLE);
            	}
            	else if (userNick.length() > MAXUSER_INPUT) {
                    mtxtUserNickNameSubscribe.setText(R.string.regdel_checkuser_item1);
                    mtxtUserNickNameSubscribe.setVisibility(View.VISIBLE);
                } 
                else if (!doorNick.equals(userNick)) {	//도어닉네임과 사용자 닉네임이 같지않아야한다.
                    // A slot that is null counts as free. Otherwise the stored nickname must
                    // differ under String.equals, which is case-sensitive. For example, if
                    // CON_DEV[1] holds "Home", typing "Home" shows
                    // registration_error_same_door_name.
                    if( ((doorGlobal.CON_DEV[0] != null && !doorGlobal.CON_DEV[0].getNickName().equals(doorNick)) || (doorGlobal.CON_DEV[0] == null)) && 
                    	((doorGlobal.CON_DEV[1] != null && !doorGlobal.CON_DEV[1].getNickName().equals(doorNick)) || (doorGlobal.CON_DEV[1] == null)) &&
                    	((doorGlobal.CON_DEV[2] != null && !doorGlobal.CON_DEV[2].getNickName().equals(doorNick)) || (doorGlobal.CON_DEV[2] == null)))
                    {
                    	// With mInit still true the user name must be empty, so Next is not
                    	// enabled and the method falls through to checkEditLayout.
                    	if(!mInit) {
                            doorGlobal.REG_INPUT_DOOR_NICK_NAME = metInputDoorNickName.getText().toString().trim();
                            doorGlobal.REG_INPUT_USER_NICK_NAME = metInputUserNickName.getText().toString().trim();

                            metInputDoorNickNameLayout.setBackgroundResource(R.drawable.custom_textedit);
                            metInputUserNickNameLayout.setBackgroundResource(R.drawable.custom_textedit);

                            // The door type is captured when the names validate. Changing the
                            // radio button afterwards is picked up when Next runs
                            // checkEditData(boolean), which derives it again.
                            doorGlobal.mDoorType = mRadioButtonBox.isChecked() ?
                                    doorGlobal.DoorTypes.BOX_TYPE : doorGlobal.DoorTypes.ROUND_TYPE;


                            mbtnNext.setEnabled(true);
                            return;
                        }
                    } else {
                        // The format inserts the rejected door nickname into the resource text.
                        String errMsg = String.format(getString(R.string.registration_error_same_door_name), doorNick);
                    	mtxtDoorNickNameSubscribe.setText(errMsg);
                    	mtxtDoorNickNameSubscribe.setVisibility(View.VISIBLE);
                    }
                } else {
                	mtxtUserNickNameSubscribe.setText(R.string.regdel_checkuser_item3);
                	mtxtUserNickNameSubscribe.setVisibility(View.VISIBLE);
                }
            }
        } else {
        	mtxtDoorNickNameSubscribe.setText(R.string.regdel_checkdoor_item2);
        	mtxtDoorNickNameSubscribe.setVisibility(View.VISIBLE);
        }
        // Repaints both field backgrounds, taking into account the subtitles made visible above.
        checkEditLayout(true, true, doorNick, userNick);
    }

    // Validates both nicknames when "next" is pressed and moves on to the guide if they are valid
    private void checkEditData(boolean isNext) {
    	doorGlobal.REG_INPUT_DOOR_NICK_NAME = metInputDoorNickName.getText().toString().trim();
    	doorGlobal.REG_INPUT_USER_NICK_NAME = metInputUserNickName.getText().toString().trim();
        // This path checks for empty names, equal names and door names already in use. It has no
        // length checks.
        if (doorGlobal.REG_INPUT_DOOR_NICK_NAME.equals("")) {
            mtxtDoorNickNameSubscribe.setText(R.string.regdel_checkdoor_item2);
            mtxtDoorNickNameSubscribe.setVisibility(View.VISIBLE);
        } else {
        	if (doorGlobal.REG_INPUT_USER_NICK_NAME.equals("")) {
        		mtxtUserNickNameSubscribe.setText(R.string.regdel_checkuser_item2); 
                mtxtUserNickNameSubscribe.setVisibility(View.VISIBLE);
            } else {
                if(!doorGlobal.REG_INPUT_DOOR_NICK_NAME.equals(doorGlobal.REG_INPUT_USER_NICK_NAME)) {
                	if( ((doorGlobal.CON_DEV[0] != null && !doorGlobal.CON_DEV[0].getNickName().equals(doorGlobal.REG_INPUT_DOOR_NICK_NAME)) || (doorGlobal.CON_DEV[0] == null)) && 
                        ((doorGlobal.CON_DEV[1] != null && !doorGlobal.CON_DEV[1].getNickName().equals(doorGlobal.REG_INPUT_DOOR_NICK_NAME)) || (doorGlobal.CON_DEV[1] == null)) &&
                        ((doorGlobal.CON_DEV[2] != null && !doorGlobal.CON_DEV[2].getNickName().equals(doorGlobal.REG_INPUT_DOOR_NICK_NAME)) || (doorGlobal.CON_DEV[2] == null)))
                	{
                        doorGlobal.REG_INPUT_DOOR_NICK_NAME = metInputDoorNickName.getText().toString().trim();
                        doorGlobal.REG_INPUT_USER_NICK_NAME = metInputUserNickName.getText().toString().trim();
                        
		                doorGlobal.mDoorType = mRadioButtonBox.isChecked() ?
		                        doorGlobal.DoorTypes.BOX_TYPE : doorGlobal.DoorTypes.ROUND_TYPE;
		                
                		// setButtoncliock passes true, so a valid entry always leads to the guide.
                		if (isNext)
                			startinteractiveGuideActivity();
                	}
                	else {
                		String errMsg = String.format(getString(R.string.registration_error_same_door_name),
                                doorGlobal.REG_INPUT_DOOR_NICK_NAME);
                        // Clearing the door field fires its watcher, which shows the empty-door
                        // warning beneath the error popup from PopupMessage.showError.
                        metInputDoorNickName.setText("");
                        PopupMessage.showError(this, errMsg);
                    }
                	return;
                } else {
                	// Order matters: setText("") fires the door watcher, and checkEditData then
                	// hides both subtitles. The user warning set right after stays visible.
                	metInputDoorNickName.setText("");
                	mtxtUserNickNameSubscribe.setText(R.string.regdel_checkuser_item3); 
                    mtxtUserNickNameSubscribe.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Picks each field's background. The error drawable is used when that field's subtitle is
     * visible; otherwise the editing drawable is used if the field is flagged for checking and has
     * focus, and the plain drawable in all remaining cases. doorNick and userNick are only logged.
     */
    private void checkEditLayout(boolean isDoorChk, boolean isUserChk, String doorNick, String userNick) {
        if(mtxtDoorNickNameSubscribe.getVisibility() == View.VISIBLE) {
            metInputDoorNickNameLayout.setBackgroundResource(R.drawable.custom_textediterr);
        } else {
    		if(isDoorChk) {
                if(metInputDoorNickName.hasFocus()) {
                	metInputDoorNickNameLayout.setBackgroundResource(R.drawable.custom_textediting);
                }
                else {
                	metInputDoorNickNameLayout.setBackgroundResource(R.drawable.custom_textedit);
                }
                LogDebug.logd(TAG, "[checkEditLayout] metInputDoorNickName : " + metInputDoorNickName.hasFocus() + "/" + metInputDoorNickName.isFocused()+ "(" + doorNick + ")");
        	}
        	else {
        		metInputDoorNickNameLayout.setBackgroundResource(R.drawable.custom_textedit);
        	}
        	
        	
        }
        if(mtxtUserNickNameSubscribe.getVisibility() == View.VISIBLE) {
            metInputUserNickNameLayout.setBackgroundResource(R.drawable.custom_textediterr);
        }
        else {
        	if(isUserChk) {
        		if(metInputUserNickName.hasFocus()) {
                	metInputUserNickNameLayout.setBackgroundResource(R.drawable.custom_textediting);
                }
                else {
                	metInputUserNickNameLayout.setBackgroundResource(R.drawable.custom_textedit);
                }
                LogDebug.logd(TAG, "[checkEditLayout] metInputUserNickName : " + metInputUserNickName.hasFocus() + "/" + metInputUserNickName.isFocused()+ "(" + userNick + ")");
        	}
        	else {
        		metInputUserNickNameLayout.setBackgroundResource(R.drawable.custom_textedit);
        	}
        }
    }
    
    private void setEditText() {
    	// Passes a private option string to the input method asking it to start in English mode.
    	metInputDoorNickName.setPrivateImeOptions("defaultInputmode=english;");
        metInputUserNickName.setPrivateImeOptions("defaultInputmode=english;");

        // The default door name is default_door_lock_name followed by CURRENT_INDEX + 1; index 0
        // gives the name plus "1". This setText fires the door watcher.
        int doorlock_nickname_index_value = digitalDoorLockActivity.CURRENT_INDEX;

		metInputDoorNickName.setText(getString(R.string.default_door_lock_name)+(doorlock_nickname_index_value+1));
		
		
        metInputUserNickName.setText("");
        // Clearing and focusing the user field asks for the user name first. Because mInit is
        // still true, its emptiness raises no warning.
        metInputUserNickName.requestFocus();
    }

    protected CharSequence getRandomName(String[] names) {
        // Math.random() is in [0, 1), so the cast floors to an index from 0 to length - 1. With 3
        // names, 0.7 gives 2.1 and then index 2. An empty array throws
        // ArrayIndexOutOfBoundsException.
        return names[(int) (Math.random() * names.length)];
    }


    @Override
    public void onBackPressed() {
		// Restores connect mode 2 and explicitly starts digitalDoorLockActivity before finishing,
		// so back always lands on that screen with a slide-out transition.
		BTConnectionService.setConnectMode(2);
    	Intent intent = new Intent(this, digitalDoorLockActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
    }

    private void startinteractiveGuideActivity() {
        Intent intent = new Intent(this, interactiveGuideActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack. The transition is applied after
        // startActivity so it animates the switch to the guide.
        finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_fade_out);
    }




    @Override
    protected void onResume() {
        super.onResume(); 

        // Records this screen in doorGlobal as the last one resumed, and onPause records it as the
        // last one paused. screenLock.chckScreen runs on every resume.
        doorGlobal.RESUM_CLASS_NAME_RESUME = doorRegistrationActivity.class.getSimpleName();
        LogDebug.logd(TAG, "Resume========");
        LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:" + doorGlobal.RESUM_CLASS_NAME_RESUME);
        LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:" + doorGlobal.RESUM_CLASS_NAME_PAUSE);
        screenLock sl = new screenLock(this);
        sl.chckScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        doorGlobal.RESUM_CLASS_NAME_PAUSE = doorRegistrationActivity.class.getSimpleName();
    }

    public String getUserID() {
        Preference mPref = new Preference(this);
        // Builds a new Preference on each call and returns the stored current login ID.
        return mPref.getCurrentLoginID();
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        LogDebug.loge(TAG, "[onItemSelected] position : " + position);
        LogDebug.loge(TAG, "[onItemSelected] userCntryCd : " + countryList[position].userCntryCd);
        // The spinner position indexes countryList directly, so the labels in showCountryList must
        // stay in the same order as countryList.
        doorGlobal.REG_INPUT_USER_COUNTRY = countryList[position].userCntryCd;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Only logs the checked id. The door type itself is read from mRadioButtonBox during
     * validation.
     */
    private RadioGroup.OnCheckedChangeListener typelistener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId != -1) {
                mRadioGroupType.getCheckedRadioButtonId();
                LogDebug.logi(TAG, "[onCheckedChanged]  " + mRadioGroupType.getCheckedRadioButtonId());
            }
        }
    };

    /**
     * Only logs which door-type button was clicked while checked.
     */
    View.OnClickListener myOptionOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioButton rb = (RadioButton)v;
            boolean checked = rb.isChecked();
            switch(v.getId()) {
                case R.id.doorBox_RadioButton:
                    if (checked)
                        LogDebug.logi(TAG, "Radio Button 1 is checked by setOnClickListener");
                    break;
                case R.id.doorRound_RadioButton:
                    if (checked)
                        LogDebug.logi(TAG, "Radio Button 2 is checked by setOnClickListener");
                    break;
                default:
                    if (checked)
                        LogDebug.logi(TAG, "Radio Button 3 is checked by setOnClickListener");
                    break;
            }
        }
    };

    public void refreshLayout() {
        // The nation-code row is shown only when a country list has been set.
        if(countryList == null) {
            hideNationCodeSet();
        } else {
            showNationCodeSet();
        }
    }

    public void hideNationCodeSet() {
        mtxtNationCodeTitle.setVisibility(View.GONE);
        mtxtNationCodeContext.setVisibility(View.GONE);
        mlayoutSpinerNationCode.setVisibility(View.GONE);
    }

    public void showNationCodeSet() {
        // Builds a new adapter from showCountryList on each call and registers this activity as
        // the selection listener, which feeds onItemSelected.
        nationCodeAdapter = new ArrayAdapter<String>(doorRegistrationActivity.this, R.layout.item_doorlock_country_code, showCountryList);
        mspinerNationCode.setAdapter(nationCodeAdapter);
        mspinerNationCode.setOnItemSelectedListener(this);
    }

    private void buildAlertMessageNoGps(int mode_) {

        // The allowed-providers setting is read only to log whether "gps" is missing. The dialog
        // below is shown either way.
        String s = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);


        try {
            if(s == null || !s.contains("gps")) {
                LogDebug.logd(TAG, "[buildAlertMessageNoGps]  gps is disabled");
            }

            // The dialog cannot be cancelled. The positive button opens the system location
            // settings and the negative button just dismisses it. Any exception thrown while
            // building or showing it is only printed.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.gps_on_msg))
                    .setCancelable(false)
                    .setPositiveButton("\u0651yes",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                    .setNegativeButton("no",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
            final AlertDialog alert = builder.create();
            alert.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void turnGPSOn()
    {
        // Starting from 0 means a missing setting (SettingNotFoundException) is treated the same
        // as LOCATION_MODE_OFF, and the GPS dialog is shown.
        int mode = 0;
        try {
            mode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
            LogDebug.logd(TAG, "[turnGPSOn]  gps status : " + mode);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        if(mode ==0) {
            buildAlertMessageNoGps(mode);
        }
    }

}
