/*
 * Shows the users registered on one door lock, as fetched from the server, and lets the user
 * delete several of them or open a door sync screen. onCreate works out the door's connection type
 * and slot index, either from intent extras or from the connected-device slots in doorGlobal, and
 * then refresh() loads the user list through DoorLockUsersGet. addItems builds one
 * ItemDoorLockUser row per user. Deletion goes in two stages. The checked rows are placed in the
 * shared DelListArray.DEL_DEVICE_ARRAY and a delete screen is started with request 200. On an OK
 * result that list is read back and sent to DeleteUsers. A star icon toggles auto-connect for the
 * door, and onPause saves it only when it disagrees with the door's current connect type.
 */
package com.ih.app.btsdlsvc.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.data.DelListArray;
import com.ih.app.btsdlsvc.data.DelListItem;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.DoorLockUsersGet;
import com.ih.app.btsdlsvc.rest.mod.DeleteUsers;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.userUtil.strUtil;
import com.ih.app.btsdlsvc.usercls.ItemDoorLockUser;
import com.ih.app.btsdlsvc.usercls.PopupMessage;
import com.ih.app.btsdlsvc.usercls.screenLock;
import com.ih.app.btsdlsvc.userwidget.TextViewPlus;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class regPersonInfoEditAcitivty extends BaseActivity {
    private LinearLayout userList;
    private TextView mtxtEdit;
    private TextView mtxtTitle;
    private boolean _deleteMode;

    /**
     * Must be set by the launching code before this activity starts, or onCreate throws. It is
     * sent as the thing id for the server user list and is stored in every row.
     */
    public static String ParameterThingId;
    /**
     * Id of the signed-in user. Their row is shown first, and deleting it closes this screen as an
     * unlink instead of reloading.
     */
    public static String ParameterUserId;
    /**
     * FName of the connected device whose user id matches ParameterUserId. If it names a polling
     * door, the sync row is shown.
     */
    private String DeviceFName;

    private Button mbtnSync;
    private TextView mtxtDoorName;
    private LinearLayout msyncList;
    private ImageView mivAuto;
    /**
     * Filled from intent extras. USERID is set to "" when the extra is missing, so later length
     * checks never hit null.
     */
    private String USERID="", THINGID="", DOORNAME="";
    /**
     * Stays NONE_TYPE unless a slot index picks an entry of doorGlobal.CONNECTTYPE_DEVICE.
     */
    doorGlobal.ConnectTypes mDoorConnectType = doorGlobal.ConnectTypes.NONE_TYPE;

    /**
     * Passed as a mutable holder to CommonUtil.reAutoConnectDataFromDB in initAct, and its current
     * value goes to saveChangeAutoData in onPause; it starts at 3.
     */
    private AtomicInteger mOtherAutoIndex = new AtomicInteger(3);
    private boolean mbCheckAutoConn = false;
    /**
     * State of the star icon. onPause compares it with mDoorConnectType to decide whether to save.
     */
    private boolean mbAutoConntoggle=false;

    private String TAG = regPersonInfoEditAcitivty.class.getSimpleName();
    public static Context mContext;
    /**
     * Slot index into the three-entry doorGlobal device arrays. It comes from the INDEX extra or
     * from the slot whose thing id matches.
     */
    public int CURRENT_INDEX = 0;
    /**
     * When true, onActivityResult handles a cancelled result as OK and falls back to the checked
     * rows if the shared list comes back empty.
     */
    private boolean FlagTestDelete = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regpersoninfoedit);
        setActionBarStyle();

        // This static reference is what the sync and delete paths pass to Preference.
        mContext = this;

        // Fails fast, since every later request and row uses both static ids.
        if(ParameterThingId==null){
            throw new RuntimeException("thngId==null");
        }
        if(ParameterUserId==null){
            throw new RuntimeException("userId==null");
        }

        mtxtTitle = (TextView) findViewById(R.id.txtTitle);

        mtxtEdit = (TextView) findViewById(R.id.txtEdit);
        // Adds the underline flag to the existing paint flags, so the edit label looks like a
        // link.
        mtxtEdit.setPaintFlags(mtxtEdit.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mtxtEdit.setTypeface(strUtil.setFont(this, 5));

        userList = (LinearLayout) findViewById(R.id.userList);

        mbtnSync = (Button)findViewById(R.id.btnSync);
        mbtnSync.setTypeface(strUtil.setFont(this, 5));
        msyncList = (LinearLayout)findViewById(R.id.syncLayout);

        mtxtDoorName = (TextView) findViewById(R.id.txtDoorName);
        mtxtDoorName.setTypeface(strUtil.setFont(this, 6));

        mivAuto = (ImageView)findViewById(R.id.ivAuto);

        Intent mIntent = getIntent();
        if(mIntent != null){
            USERID = mIntent.getStringExtra("USERID");
            THINGID = mIntent.getStringExtra("THINGID");
            DOORNAME = mIntent.getStringExtra("DOORNAME");
            CURRENT_INDEX = mIntent.getIntExtra("INDEX", 0);

            // The INDEX extra picks the connect type only when a user id also arrived. For
            // example, USERID "u1" with INDEX 1 uses CONNECTTYPE_DEVICE[1].
            if(USERID != null && USERID.length() > 0){
                mDoorConnectType = doorGlobal.CONNECTTYPE_DEVICE[CURRENT_INDEX];
            }else{
                USERID = "";
            }
            if(DOORNAME != null && DOORNAME.length() > 0){
                mtxtDoorName.setText(DOORNAME);
            }
        }

        // With no user id, the three device slots are searched for ParameterThingId. The first
        // match sets both the connect type and CURRENT_INDEX.
        if(USERID.length() == 0 && ParameterThingId != null) {
            for (int i = 0; i < 3; i++) {
                if (doorGlobal.CON_DEV[i] != null) {
                    if (ParameterThingId.equals(doorGlobal.CON_DEV[i].getThingId())) {
                        mDoorConnectType = doorGlobal.CONNECTTYPE_DEVICE[i];
                        CURRENT_INDEX = i;
                        break;
                    }
                }

                if (i == 2 && (mDoorConnectType == doorGlobal.ConnectTypes.AUTOPOLLING_TYPE
                        || mDoorConnectType == doorGlobal.ConnectTypes.READYPOLLING_TYPE)) {
                    msyncList.setVisibility(View.VISIBLE);
                }
            }
        }

        // The loop below has no break, so the last matching slot wins. If slots 0 and 2 both hold
        // ParameterUserId, slot 2's FName is kept.
        DeviceFName = "";
        if(ParameterThingId != null && ParameterThingId.length() > 0){
            if(ParameterUserId != null && ParameterUserId.length() > 0){
                for (int i = 0; i < 3; i++) {
                    if(doorGlobal.CON_DEV[i] != null){
                        if (ParameterUserId.equals(doorGlobal.CON_DEV[i].getUserId())) {
                            DeviceFName = doorGlobal.CON_DEV[i].getFName();
                        }
                    }
                }

                if(DeviceFName != null && CommonUtil.isPollingDoor(DeviceFName)){
                    msyncList.setVisibility(View.VISIBLE);
                }
            }
        }

        // Polling doors show the sync row and hide the star. The toggle values set here are later
        // overwritten by the database value in initAct.
        if (mDoorConnectType == doorGlobal.ConnectTypes.AUTOPOLLING_TYPE
                || mDoorConnectType == doorGlobal.ConnectTypes.READYPOLLING_TYPE) {
            msyncList.setVisibility(View.VISIBLE);
            mivAuto.setVisibility(View.GONE);
            mbAutoConntoggle = false;
        } else if(mDoorConnectType == doorGlobal.ConnectTypes.AUTOCONNECT_TYPE){
            mbAutoConntoggle = true;
        }else if(mDoorConnectType == doorGlobal.ConnectTypes.READYCONNECT_TYPE){
            mbAutoConntoggle = false;
        }

        // initAct relies on mDoorConnectType and CURRENT_INDEX being settled above. refresh then
        // starts the network load.
        initAct();

        refresh();

        mtxtEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap shows the checkboxes. The second tap hides them and starts
                // deleting whatever rows are checked.
                if(_deleteMode){
                    setDeleteMode(false);
                    deleteSelectedUsers();
                }else {
                    setDeleteMode(true);
                }

                changeButtonTextWithState();
            }
        });

        mbtnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronizeDoorUsers();
            }
        });
    }

    private void initAct(){
        mbCheckAutoConn = new Preference(this).get_PREF_KEY_AUTOCONNECTION();

        // With the auto-connection preference off and all doors polling, this returns early. The
        // star stays hidden, gets no click listener, and the database reload below is skipped.
        if(!mbCheckAutoConn && CommonUtil.isAllPolling()){
            mivAuto.setVisibility(View.GONE);
            return;
        }else{
            // This switch only decides visibility and the provisional icon; the database value
            // assigned afterwards replaces mbAutoConntoggle.
            if(mDoorConnectType == doorGlobal.ConnectTypes.NONE_TYPE
                    || mDoorConnectType == doorGlobal.ConnectTypes.AUTOPOLLING_TYPE
                    || mDoorConnectType == doorGlobal.ConnectTypes.READYPOLLING_TYPE){
                mivAuto.setVisibility(View.GONE);
                mbAutoConntoggle = false;
            }else if(mDoorConnectType == doorGlobal.ConnectTypes.AUTOCONNECT_TYPE){
                mbAutoConntoggle = true;
                changStar();
            }else if(mDoorConnectType == doorGlobal.ConnectTypes.READYCONNECT_TYPE){
                mbAutoConntoggle = false;
                changStar();
            }
        }

        // Reads the stored auto-connect flag for this slot; this result, not the switch above, is
        // the state onPause compares.
        mbAutoConntoggle = CommonUtil.reAutoConnectDataFromDB(DBManager.instance(), CURRENT_INDEX, mOtherAutoIndex);
        LogDebug.logd(TAG, "[initAct] mOtherAutoIndex : "+mOtherAutoIndex+"("+mbAutoConntoggle+")");
        // A tap only flips the icon; the change is written in onPause.
        mivAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mbAutoConntoggle = !mbAutoConntoggle;
                changStar();
            }
        });

        changStar();
    }

    /**
     * Shows the filled favorite icon when the toggle is on and the outline icon when it is off.
     */
    private void changStar(){
        if(mbAutoConntoggle){
            mivAuto.setImageResource(R.drawable.icon_favorite_s);
        }else{
            mivAuto.setImageResource(R.drawable.icon_favorite_n_2);
        }
    }
    /**
     * Uses request code 201, apart from the delete flow's 200, so an OK result from the sync
     * screen reloads the list in onActivityResult.
     */
    private void synchronizeDoorUsers() {
        // Guide value 0 selects BOX_TYPE and any other value selects ROUND_TYPE. It is stored
        // globally before the guide screen starts.
        int MODEL_INDEX = new Preference(mContext).get_PREF_INTERACTIVE_GUIDE(CURRENT_INDEX);
        if (MODEL_INDEX == 0 ) {
            doorGlobal.mDoorType = doorGlobal.DoorTypes.BOX_TYPE;
        } else {
            doorGlobal.mDoorType = doorGlobal.DoorTypes.ROUND_TYPE;
        }

        Intent intent = new Intent(getApplicationContext(), interactiveGuideDoorSyncActivity.class);

        startActivityForResult(intent, 201);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_fade_out);
    }

    /**
     * Shows uDel while in delete mode and uEdit otherwise.
     */
    protected void changeButtonTextWithState() {
        String btnText =
                _deleteMode?
                        getResources().getString(R.string.uDel) :
                        getResources().getString(R.string.uEdit);

        mtxtEdit.setText(btnText);
    }

    protected void setDeleteMode(boolean b) {
        _deleteMode = b;
        changeButtonTextWithState();
        showUsersCheckBox(b);
    }

    protected void showUsersCheckBox(boolean visible) {
        // Every child of userList is cast to ItemDoorLockUser, because addItems adds nothing else.
        int childCount = userList.getChildCount();
        for(int i=0; i<childCount; i++) {
            ItemDoorLockUser itemDoorLockUser = (ItemDoorLockUser) userList.getChildAt(i);
            itemDoorLockUser.showCheckBox(visible);
        }
    }

    static public class usersComparator implements Comparator<DoorLockUsersGet.Result.User> {
        /**
         * Compares case-insensitively, so "bob" and "Alice" sort as Alice, bob. A null nickname
         * throws here, and addItems catches it.
         */
        @Override public int compare(DoorLockUsersGet.Result.User user1, DoorLockUsersGet.Result.User user2) {
            return user1.userNickName.compareToIgnoreCase(user2.userNickName);
        }
    }

    private void addItems(DoorLockUsersGet.Result.User[] users){
        List<DoorLockUsersGet.Result.User> list = new ArrayList<>();
        // If users is null or the sort throws, the exception is only logged. The rows then use
        // whatever the list already holds, either empty or in server order.
        try {
            for(DoorLockUsersGet.Result.User user:users) {
                list.add(user);
            }

            Collections.sort(list, new usersComparator());
        }catch (Exception e){
            e.printStackTrace();
        }
        for (DoorLockUsersGet.Result.User user:list) {
            ItemDoorLockUser itemUser = new ItemDoorLockUser(this);
            String userName = user.userNickName;
            itemUser.setData(user.getUserId(), userName, user.createAt, ParameterThingId);
            // The signed-in user is inserted at index 0 and the others are appended. Sorted Ann,
            // Me, Zed is shown as Me, Ann, Zed.
            if(user.getUserId().equals(ParameterUserId)){
                userList.addView(itemUser,0);
            }else{
                userList.addView(itemUser);
            }

            LogDebug.logd(TAG, "[addItems] : "+userName);
        }
    }

    private void refresh() {
        // Title and rows are cleared before the request. On failure an error popup is shown and
        // the screen is left through onBackPressed.
        mtxtTitle.setText("");
        userList.removeAllViews();

        RestHelper.beginProgressDialog(this);

        DoorLockUsersGet.ask(ParameterThingId, new OnResultListener<DoorLockUsersGet.Result>() {
            @Override
            public void onFailure(DoorLockUsersGet.Result result) {
                LogDebug.loge(TAG, result.resultMsg);
                PopupMessage.showError(regPersonInfoEditAcitivty.this.getContext(), getString(R.string.network_err_context), new Runnable() {
                    @Override
                    public void run() {
                        regPersonInfoEditAcitivty.this.onBackPressed();
                    }
                });
            }

            @Override
            public void onSuccess(DoorLockUsersGet.Result result) {
                refreshWithUsers(result.users);

                // The same server list is handed to the sync screen's static list.
                interactiveGuideDoorSyncActivity.refreshServerList(result.users);
            }
        });
    }

    private void refreshWithUsers(DoorLockUsersGet.Result.User[] users) {
        addItems(users);

        String titleText = getResources().getString(R.string.regPersonInfoEditAcitivty_list_title);
        // The count comes from the rows actually added and is formatted into the title string.
        mtxtTitle.setText(String.format(titleText, "" + userList.getChildCount()));
        // This re-enables the edit link, which deleteSelectedUsers disables while a deletion is in
        // progress.
        mtxtEdit.setEnabled(true);
    }

    private void deleteSelectedUsers() {
        UserData[] userIds = collectSelectedUsers();

        // With nothing checked it returns early, and the edit link stays enabled.
        if(userIds.length==0) {
            return;
        }

        // Stays disabled until onActivityResult re-enables it on a non-OK result, or a later
        // refresh completes.
        mtxtEdit.setEnabled(false);
        deleteSelectedUsersInLocal(userIds);
    }

    private void deleteSelectedUsersInLocal(UserData[] userIds) {
        ArrayList<DelListItem> tmpArrayList = new ArrayList<>();
        for(UserData userData:userIds) {
            // Other users are inserted at the front and the signed-in user is appended, with
            // Del_state 0. Selected [A, Me, B] becomes [A], then [A, Me], then [B, A, Me].
            boolean isthis = userData.userId.equals(ParameterUserId);
            int pos = (isthis)?tmpArrayList.size():0;
            tmpArrayList.add(pos, new DelListItem(isthis, userData.userId, userData.name, userData.thngId, 0));
        }

        callActivityForDeleteUsersInLocal(tmpArrayList);
    }

    private void callActivityForDeleteUsersInLocal(ArrayList<DelListItem> tmpArrayList) {
        // The shared static list passes the items to the delete screen, and getReceivedUserIds
        // reads it back after result 200. It must therefore be set before the activity starts.
        DelListArray.DEL_DEVICE_ARRAY = tmpArrayList;

        int MODEL_INDEX = new Preference(mContext).get_PREF_INTERACTIVE_GUIDE(CURRENT_INDEX);
        if (MODEL_INDEX == 0 	) {
            doorGlobal.mDoorType = doorGlobal.DoorTypes.BOX_TYPE;
        }
        else {
            doorGlobal.mDoorType = doorGlobal.DoorTypes.ROUND_TYPE;
        }
        Intent intent = new Intent(getApplicationContext(), interactiveGuideMutiDelActivity.class);
        startActivityForResult(intent, 200);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_fade_out);
    }

    private void deleteSelectedUsersInRemote(UserData[] userIds) {
        // Ids and thing ids are kept in two parallel arrays with matching indexes for DeleteUsers.
        ArrayList<String> tmpArrayList = new ArrayList<>(userIds.length);
        ArrayList<String> thngTmpArrayList = new ArrayList<>(userIds.length);
        boolean argumentSelfDelete = false;
        for(UserData userData:userIds){
            tmpArrayList.add(userData.userId);

            if(userData.userId.equals(ParameterUserId)) {
                argumentSelfDelete = true;
            }
            thngTmpArrayList.add(userData.thngId);
        }

        // This final copy lets the anonymous listener read the flag.
        final boolean selfDelete = argumentSelfDelete;
        DeleteUsers.ask(tmpArrayList.toArray(new String[tmpArrayList.size()]), thngTmpArrayList.toArray(new String[thngTmpArrayList.size()]), new OnResultListener<DeleteUsers.Result>(){
            @Override
            public void onFailure(DeleteUsers.Result result) {
                // On failure the server list is reloaded, which also re-enables the edit link once
                // it arrives.
                refresh();
            }

            @Override
            public void onSuccess(DeleteUsers.Result result) {
                // If the signed-in user was among those deleted, the screen finishes with an
                // unlinked flag instead of reloading.
                if (selfDelete) {
                    returnToSettingsActivity();
                }else{
                    refresh();
                }
            }
        });
    }

    private UserData[] collectSelectedUsers() {
        ArrayList<UserData> userIds = new ArrayList<>();

        // Collects the checked rows in display order, with the signed-in user's row first.
        for(int i = 0; i< userList.getChildCount(); i++) {
            ItemDoorLockUser user = (ItemDoorLockUser)userList.getChildAt(i);
            if(user.isChecked()){
                userIds.add(new UserData(user.getUserId(), user.getUserName(), user.getThngId()));
            }
        }

        return userIds.toArray(new UserData[userIds.size()]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_CANCELED && FlagTestDelete) {
            // Test mode treats a cancelled result as OK
            resultCode= RESULT_OK;
        }

        // Request 200 is the delete flow. Any other OK result, such as 201 from sync, reloads the
        // list.
        if(resultCode == RESULT_OK){
            LogDebug.logd(TAG, "onActivityResult() resultCode["+resultCode+"] requestCode["+requestCode+"]");
            if(requestCode==200) {

                UserData[] receivedUserIds = getReceivedUserIds();
                printUserDatas(receivedUserIds);
                // Logs both the returned list and the currently checked rows, for comparison.
                printUserDatas(collectSelectedUsers());

                if(receivedUserIds.length == 0 && FlagTestDelete) {
                    deleteSelectedUsersInRemote(collectSelectedUsers());
                }else {
                    deleteSelectedUsersInRemote(receivedUserIds);
                }
            }else{
                refresh();
            }
        }else{
            // For a non-OK result, the edit link is enabled again so the user can retry.
            mtxtEdit.setEnabled(true);
        }
	}
    private UserData[] getReceivedUserIds() {
        LogDebug.logd(TAG, "readData(START)=======================");
        ArrayList<UserData> arrayList = new ArrayList<>();
        // Every entry of the shared list becomes a UserData whatever its Del_state, so all of them
        // go to DeleteUsers.
        for (DelListItem item : DelListArray.DEL_DEVICE_ARRAY) {
            UserData userData = item.Del_state == 1 ? new UserData(item.user_id, item.user_name, item.thng_id) : new UserData(item.user_id, item.user_name, item.thng_id);
            arrayList.add(userData);
            LogDebug.logd(TAG, "isMe:" + item.isthis +" USER_ID:" + item.user_id +" THNG_ID:" + item.thng_id +" STATE:" + item.Del_state);
        }
        LogDebug.logd(TAG, "readData(END)=======================");

        return arrayList.toArray(new UserData[arrayList.size()]);
    }

    private void printUserDatas(UserData[] userDatas) {
        LogDebug.logd(TAG, "Print UserData:"+userDatas.length);
        for (UserData userData:userDatas) {
            LogDebug.logd(TAG, "UserData:"+userData.toString());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
        // Sets an OK result carrying the launching intent unchanged.
        setResultReponse();
    }

    private void returnToSettingsActivity() {
        // Reuses the launching intent and adds ExtraMyDoorLockUnlinked=true, so the caller can
        // tell this door's link was removed.
        Intent data = getIntent();
        data.putExtra("ExtraMyDoorLockUnlinked", true);
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
    }

    private void setResultReponse() {
        Intent data = getIntent();
        // Returns RESULT_OK with the original intent and no extra flags.
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_out_right);
    }

    private void setActionBarStyle() {
        // 액션바 위치
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // Replaces the default title and home icon with the custom_action_bar view, which has a
        // visible back button and a hidden settings button.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(3);
        actionBar.setDisplayShowCustomEnabled(true);

        // 액션바 커스텀뷰 적용
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.custom_actionbar_bg_color));
        actionBar.setBackgroundDrawable(colorDrawable);
        // Inflated with a null root, then attached by setCustomView.
        View mCustomView = getLayoutInflater().inflate(R.layout.custom_action_bar, null);
        actionBar.setCustomView(mCustomView);

        TextViewPlus txtCaption = (TextViewPlus) mCustomView.findViewById(R.id.txtCaption);
        ImageButton ibBack = (ImageButton) mCustomView.findViewById(R.id.ibBack);
        ImageButton ibSetting = (ImageButton) mCustomView.findViewById(R.id.ibSetting);
        txtCaption.setTypeface(strUtil.setFont(this, 6));

        // Set Button Visible
        ibBack.setVisibility(View.VISIBLE);
        ibSetting.setVisibility(View.INVISIBLE);

        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        txtCaption.setText(getText(R.string.regPersonInfoEditAcitivty_title));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause(){
        // Saves only when the star disagrees with the door's type. An AUTOCONNECT_TYPE door with
        // the star off saves false, and a READYCONNECT_TYPE door with the star on saves true.
        if((!mbAutoConntoggle && mDoorConnectType == doorGlobal.ConnectTypes.AUTOCONNECT_TYPE)
                || (mbAutoConntoggle && mDoorConnectType == doorGlobal.ConnectTypes.READYCONNECT_TYPE)){
            Preference mPref = new Preference(this);
            CommonUtil.saveChangeAutoData(this, DBManager.instance(), mPref, CURRENT_INDEX, mbAutoConntoggle, mOtherAutoIndex.get());
        }

        super.onPause();

        // Records this screen as the last one paused, in a shared global.
        doorGlobal.RESUM_CLASS_NAME_PAUSE = regPersonInfoEditAcitivty.class.getSimpleName();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records this screen as the last one resumed. The following logs show both paused and
        // resumed names.
        doorGlobal.RESUM_CLASS_NAME_RESUME = regPersonInfoEditAcitivty.class.getSimpleName();

        LogDebug.logd(TAG,"Resume========");
        LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_RESUME:" + doorGlobal.RESUM_CLASS_NAME_RESUME);
        LogDebug.logd(TAG, "doorGlobal.RESUM_CLASS_NAME_PAUSE:" + doorGlobal.RESUM_CLASS_NAME_PAUSE);

        // Runs the screen-lock check on every resume.
        screenLock SL = new screenLock(this);
        SL.chckScreen();
    }

    /**
     * Holds one selected user for deletion. The two-argument constructor leaves thngId null, and
     * toString omits thngId.
     */
    private static class UserData {
        public String userId;
        public String name;
        public String thngId;

        public UserData(String userId, String name) {
            this.userId = userId;
            this.name = name;
        }

        public UserData(String userId, String name, String thngId) {
            this.userId = userId;
            this.name = name;
            this.thngId = thngId;
        }


        @Override
        public String toString() {
            return "userId:"+userId+" / name:"+name;
        }
    }

}
