/*
 * Shows and edits the member list of a collaboration room, as one row map per member with a role
 * of 0 (presenter), 1 (speaker) or 2 (visitor). onCreateDialog fills the list from the owner
 * fields and the three role arrays, which the caller sets before showing. The user then adds mail
 * addresses through UserManagement, checks rows to delete, changes roles with the radio buttons,
 * and picks the room type in the guest dialog, which writes m_roomType back. On Done,
 * updateLocalData rebuilds the role arrays from the rows and the addresses are saved to history.
 * The result then goes to the create dialog, the document settings dialog, or an update-room task,
 * in that order of preference.
 */
package com.zenvitec.ns.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.task.NsCollaboBgTaskForUpdateRoomInfo;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.cabinet.user.management.IUserManagementCallBack;
import com.zenvitec.nt.cabinet.user.management.UserManagement;
import com.zenvitec.ui.cabinet.user.management.UserManagementDialog;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiRadioButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.dialog.DocumentSettings2;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Callers fill the public fields before showing; the three role arrays must be non-null, because
 * both onCreateDialog and onDone use them without null checks.
 */
public class NsCollaboMemberSettingsDialog extends UiDialog {

    /**
     * When set, Done copies only the room type into this dialog and dismisses; it is checked
     * before m_documentSettingsDlg.
     */
    public NsCreateCollaboDocumentDialogEx m_createCollaboDlg;
    /**
     * Used only when m_createCollaboDlg is null; Done hands it the room type and the rebuilt role
     * arrays.
     */
    public DocumentSettings2               m_documentSettingsDlg;
    /**
     * Expected to be "casual", "formal" or "limited"; any other value leaves the guest button
     * subtitle unchanged.
     */
    public String                          m_roomType = "casual";
    public String                          m_roomId;
    public String                          m_myAddress;
    public String                          m_myUserId;
    public String                          m_ownerAddress;
    public String                          m_ownerUserId;
    public String                          m_ownerNickName;
    public String                          m_email;
    public String                          m_password;
    /**
     * Role 0 members as maps with keys type, address, userId and nickname; updateLocalData clears
     * and refills this same list object, so the caller's list changes too.
     */
    public List<Map<String,Object>>        m_presenterArray;
    public List<Map<String,Object>>        m_speakerArray;
    public List<Map<String,Object>>        m_visitorArray;
    public String                          m_companyId;
    /**
     * Read once at creation; it decides between owner lookup by user id or by address, the titles,
     * the guest button and the address label format.
     */
    boolean                                m_isProtocolVersion3;
    TextView                               m_memberCountLabel;
    /**
     * Created only when null and filled only while empty, so a second pass through onCreateDialog
     * on the same instance reuses its rows instead of adding them twice.
     */
    MemberListAdapter                      m_memberListDataAdapter;
    TextView                               m_guidanceLabel;

    UiButton                               m_guestBtn;
    UiButton                               m_deleteBtn;
    /**
     * Holds the same map objects the adapter shows for rows whose checkbox is checked; the delete
     * button is enabled only while this is non-empty.
     */
    ArrayList<Map<String, Object>>         m_deleteItemArray= new ArrayList<Map<String, Object>>();

    // UserManagement
    UserManagement                         m_userManage         = new UserManagement();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setModal(true);
        mViewId  = R.layout.dialog_collabo_member_settings;
        m_isProtocolVersion3 = NsCollaboManager.getInstance().isSupportedProtocolVersion(3);
        mTitleId = m_isProtocolVersion3 ? R.string.ManageParticipantsDlg_Role_Title : R.string.ManageParticipantsDlg_Title;

        Dialog dlg = super.onCreateDialog(savedInstanceState);

        // Views are wired and the list is filled only on first creation; on a restore from saved
        // state this whole block is skipped.
        if( null == savedInstanceState ){
            if( CmUtils.isTabletSize() ){
                // Limit the dialog size on tablets, keeping it within the screen height
                View containerLayout = dlg.findViewById(R.id.containerLayout);
                ViewGroup.LayoutParams params = containerLayout.getLayoutParams();
                // Tablets get a fixed 600 by 550 dp container, whose height is then capped to fit
                // the screen.
                params.width  = (int) CmUtils.dipToPx(600f);
                params.height = (int) CmUtils.dipToPx(550f);
                View dlgHeaderLayout = dlg.findViewById(R.id.dlgHeaderLayout);
                if( null != dlgHeaderLayout ){
                    DisplayMetrics metrics = CmUtils.getDisplayMetrics();
                    LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) dlgHeaderLayout.getLayoutParams();
                    // The header height from its layout params is treated as dp; for example, at
                    // density 2 a 48 dp header is 96 px, so on a 1000 px screen the cap is 904 and
                    // a 1100 px (550 dp) height becomes 904.
                    int maxHeight = metrics.heightPixels - (int) CmUtils.dipToPx(headerParams.height);
                    params.height = Math.min(params.height, maxHeight);
                }
                containerLayout.setLayoutParams(params);
            }

            UiButton uiBtn = (UiButton)dlg.findViewById(R.id.addMemberBtn);
            // With protocol version 3 the button keeps the title from the layout.
            if( ! m_isProtocolVersion3 ){ uiBtn.setMainTitle(getResources().getString(R.string.ManageParticipantsDlg_Add_Participants)); }
            uiBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    handleAddMemberButtonTap();
                }
            });
            m_deleteBtn = (UiButton)dlg.findViewById(R.id.deleteBtn);
            m_deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    handleDeleteButtonTap();
                }
            });

            m_memberCountLabel = (TextView)dlg.findViewById(R.id.memberCountLabel);
            ListView memberList = (ListView)dlg.findViewById(R.id.memberList);
            if( null == m_memberListDataAdapter ){
                m_memberListDataAdapter = new MemberListAdapter(getActivity());
            }
            memberList.setAdapter( m_memberListDataAdapter );

            m_guestBtn = (UiButton)dlg.findViewById(R.id.guestBtn);
            m_guestBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    handleGuestButtonTap();
                }
            });
            m_guidanceLabel = (TextView)dlg.findViewById(R.id.guidanceLabel);
            // Older protocols have no room type choice, so the guest button is hidden and the
            // guidance text is shown instead.
            if( ! m_isProtocolVersion3 ){
                m_guestBtn.setVisibility(View.GONE);
                m_guidanceLabel.setVisibility(View.VISIBLE);
            }

            // A reused adapter already has its rows, so only the count label is refreshed.
            if( 0 < m_memberListDataAdapter.getCount() ){
                updateUserCount();
            } else {
                // Fill the list: the owner first, then each role's members
                if( m_isProtocolVersion3 ){
                    // The owner row is always role 0 with isOwner set; here "myself" compares user
                    // ids exactly, while the address branch below ignores case.
                    if (null != m_ownerUserId) {
                        addMemberItemByUserId  (m_ownerUserId, m_ownerNickName, 0, true, (null != m_myUserId && m_myUserId.equals(m_ownerUserId)) ? true : false);
                    }
                }else{
                    if (null != m_ownerAddress) {
                        addMemberItemByAddress (m_ownerAddress,  0, true, (null != m_myAddress && m_myAddress.equalsIgnoreCase(m_ownerAddress)) ? true : false);
                    }
                }
                // The array decides the role: presenters 0, speakers 1, visitors 2.
                for(Map<String, Object> infoDic : m_presenterArray){
                    addMemberItemWithDic(infoDic, 0);
                }
                for(Map<String, Object> infoDic : m_speakerArray){
                    addMemberItemWithDic(infoDic, 1);
                }
                for(Map<String, Object> infoDic : m_visitorArray){
                    addMemberItemWithDic(infoDic, 2);
                }
            }

            updateGuestBtnLabel();
        }

        return dlg;
    }

    /**
     * Maps an entry of a role array to a row; an entry whose type is neither "dcUser" nor
     * "mailUser" is dropped, and a missing type throws NullPointerException.
     */
    void addMemberItemWithDic(final Map<String, Object> infoDic ,int role){
        String    type = (String)infoDic.get("type");
        if( type.equals("dcUser") ){
            String userId = (String)infoDic.get("userId");
            boolean isMyself = false;
            // Only presenters can be marked as myself, which hides their checkbox and locks their
            // role.
            if( role == 0 ){
                isMyself = (null != m_myUserId && m_myUserId.equals(userId)) ? true : false;
            }

            String    nickName = (String)infoDic.get("nickname");
            addMemberItemByUserId  (userId, nickName, role, false, isMyself );
        } else if( type.equals("mailUser") ){
            String  address = (String)infoDic.get("address");
            boolean isMyself = false;
            if( role == 0 ){
                isMyself = (null != m_myAddress && m_myAddress.equalsIgnoreCase(address)) ? true : false;
            }
            addMemberItemByAddress(address, role, false, isMyself );
        }
    }

    /**
     * Shows the current room type as the guest button subtitle; it is called again by the guest
     * dialog when that dialog closes.
     */
    public void updateGuestBtnLabel() {
        if( m_isProtocolVersion3 ){
            int msgKey;
            if( m_roomType.equals("casual") ){
                msgKey =  R.string.ManageParticipantsDlg_RoomType_Casual;
            } else if( m_roomType.equals("formal") ){
                msgKey =  R.string.ManageParticipantsDlg_RoomType_Formal;
            } else if( m_roomType.equals("limited") ){
                msgKey =  R.string.ManageParticipantsDlg_RoomType_Limited;
            } else{
                return;
            }

            Context ctx = CmUtils.getApplicationContext();
            Resources res = ctx.getResources();
            m_guestBtn.setSubTitle(res.getString(msgKey));
        }
    }

    /**
     * Refreshes the count label from the adapter's row count, the owner included.
     */
    void updateUserCount(){
        Resources res = getResources();
        String msgFormat = res.getString(R.string.ShareBar_Participants_Count);
        m_memberCountLabel.setText( String.format(msgFormat, m_memberListDataAdapter.getCount()) );
        // In the older protocol's create flow, the guidance is hidden while the list has at most
        // one row.
        if( ! m_isProtocolVersion3 && null != m_createCollaboDlg ){
            m_guidanceLabel.setVisibility((1 >= m_memberListDataAdapter.getCount()) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Null or empty ids are ignored; a null nickname becomes an empty string, so the label falls
     * back to the no-nickname text.
     */
    void addMemberItemByUserId( String userId, String nickName, int role, boolean isOwner, boolean isMyself ) {
        if( null==userId || userId.length() == 0 ){ return; }
        addMemberItem( true, userId, (nickName==null) ? "" : nickName, "", role, isOwner,isMyself );
    }
    /**
     * Null or empty addresses are ignored; mail rows store empty strings for userId and nickName.
     */
    void addMemberItemByAddress( String address, int role, boolean isOwner, boolean isMyself ) {
        if( null==address || address.length() == 0 ){ return; }
        addMemberItem( false, "", "", address, role, isOwner, isMyself );
    }

    /**
     * Builds one row map with the keys read by getView, handleAddMemberButtonTap and
     * updateLocalData, then appends it; no existing row is checked for the same id or address.
     */
    void addMemberItem( final boolean isDcUser, final String userId, final String nickName, final String address, final int role, final boolean isOwner,final boolean isMyself ) {

        Resources res = getResources();

        final String label;
        if( isDcUser ){
            if( null!=nickName && nickName.length() > 0 ){
                label = nickName;
            } else {
                label = res.getString(R.string.Cabinet_SdMemberNoNickname);
            }
        } else {
            // The resource format uses "%@", so convert it to "%s" for String.format
            if( null != m_ownerUserId && m_isProtocolVersion3 ){
                String format = res.getString(R.string.ManageParticipantsDlg_Address_User_Format).replace("%@", "%s");
                label = String.format( format, address );
            } else {
                label = address;
            }
        }

        m_memberListDataAdapter.add( new HashMap<String, Object>(){
            {
                put("labelText",   label);
                put("isDcUser",    isDcUser);
                put("address",     address);
                put("role",        role);
                put("userId",      userId);
                put("nickName",    nickName);
                put("isOwner",     isOwner);
                put("isMyself",    isMyself);
            }
        });

        // Every add updates the count, so filling the list refreshes the label once per row.
        updateUserCount();
    }

    /**
     * Keeps the delete button enabled only while at least one row is checked.
     */
    private void  handleMemberListViewSelectionChanged(){
        m_deleteBtn.setEnabled(0<m_deleteItemArray.size());
    }
    private void  handleDeleteButtonTap() {
        // Removes each checked row from the adapter, then clears the selection after the loop so
        // the list being iterated is not changed during the loop.
        for (Map<String, Object> item : m_deleteItemArray) {
            m_memberListDataAdapter.remove( item );
        }
        m_deleteItemArray.clear();
        handleMemberListViewSelectionChanged();

        updateUserCount();
    }
    /**
     * Opens the address picker and adds each address it returns as a new row.
     */
    private void  handleAddMemberButtonTap() {

        IUserManagementCallBack callBack = new IUserManagementCallBack() {
            @Override
            public void OnDone_UserManagementCallBack(ArrayList<String> mailaddressList, String inviteMessage) {

                for( String address : mailaddressList ){
                    // New addresses always join as presenters (role 0), and are never marked as
                    // owner or myself.
                    addMemberItemByAddress( address, 0, false, false);
                }
            }
        };

        // Addresses that are already members (including my own) are passed as already registered
        ArrayList<String> alreadyList= new ArrayList<String>();
        // My own address is listed first so that it counts as already registered.
        if( m_myAddress != null ){ alreadyList.add(m_myAddress); }
        for( int i=0; i<m_memberListDataAdapter.getCount(); i++ ){
            Map<String, Object> item = m_memberListDataAdapter.getItem(i);
            // User-id rows carry an empty address, so only mail rows add to the list, each address
            // once.
            boolean isDcUser = (Boolean)item.get("isDcUser");
            String  address  = (String)item.get("address");
            if( !isDcUser && !alreadyList.contains(address)) {
                alreadyList.add(address);
            }
        }

        m_userManage.openUserManagement(
                getActivity().getFragmentManager(),
                callBack
                , m_isProtocolVersion3 ? R.string.ManageParticipantsDlg_Add_User : R.string.ManageParticipantsDlg_Add_Participants
                , alreadyList
                , R.string.ManageParticipantsDlg_Address_Guidance
                , UserManagementDialog.Mode.SHARE_NOTE
        );
    }

    /**
     * The guest dialog keeps a reference to this dialog and writes m_roomType into it directly.
     */
    private void  handleGuestButtonTap() {
        NsCollaboMemberSettingsForGuestDialog dlg = new NsCollaboMemberSettingsForGuestDialog();
        dlg.m_memberSettingsDlg = this;
        dlg.safeShow("NsCollaboMemberSettingsForGuestDialog");
    }

    @Override
    public void onDone(View view) {
        // Save the entered mail addresses to the address history
        ArrayList<String> alreadyList = updateLocalData();
        // History is recorded only when at least one non-owner mail address is in the list.
        if( alreadyList.size()>0 ){
            String title = null;
            NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
            if( null != editorViewController ){
                title = editorViewController.getDocument().getDocumentTitle();
            }
            Context ctx = CmUtils.getApplicationContext();
            Resources res = ctx.getResources();
            String groupName = res.getString(R.string.ManageParticipantsDlg_Address_History_Prefix);
            // The group name is the prefix with the document title appended; for a prefix "P" and
            // a title "T" it becomes "PT", and with no title it stays "P".
            if( null != title && title.length()>0){
                groupName = String.format( "%s%s", groupName, title );
            }
            m_userManage.addUserManagementHistory(groupName, alreadyList);
        }


        // The create dialog gets only the room type and reads the role arrays from this instance's
        // lists, which updateLocalData has just rebuilt.
        if( null != m_createCollaboDlg ){
            m_createCollaboDlg.m_roomType = m_roomType;
            m_createCollaboDlg.updateMenberLabel();
            dismiss();
        } else if( null != m_documentSettingsDlg ) {
            String roomType = m_roomType    ;
            // Without protocol version 3 the room type follows from whether any members are set
            if( ! m_isProtocolVersion3 ){
                // Without protocol 3 the room type is derived: for example, 0 presenters, 2
                // speakers and 0 visitors sum to 2, which gives "formal", while a sum of 0 gives
                // "casual".
                if( 0 == (m_presenterArray.size() + m_speakerArray.size() + m_visitorArray.size()) ){
                    roomType = "casual";
                } else {
                    roomType = "formal";
                }
            }
            m_documentSettingsDlg.setShareTempateSetting(roomType, m_presenterArray, m_speakerArray, m_visitorArray);
            dismiss();
        } else {
            // With no parent dialog, the rebuilt role arrays and the room credentials are handed
            // to an update-room task, whose work runs here through doInBackground.
            NsCollaboBgTaskForUpdateRoomInfo task = new NsCollaboBgTaskForUpdateRoomInfo(null);
            task.roomId      = m_roomId;
            task.email       = m_email;
            task.password    = m_password;
            task.dialog      = this;
            task.roomType    = m_roomType;
            task.formalPresenterArray = m_presenterArray;
            task.formalSpeakerArray   = m_speakerArray;
            task.formalVisitorArray   = m_visitorArray;
            task.doInBackground();
        }
    }

    // Rebuilds m_presenterArray, m_speakerArray and m_visitorArray from the list (owner excluded)
    // and returns the mail addresses of the non-dcUser members
    protected ArrayList<String> updateLocalData(){
        ArrayList<String> alreadyList= new ArrayList<String>();

        // The lists are cleared in place, so the caller's list objects hold only the rows as they
        // are now.
        m_presenterArray.clear();
        m_speakerArray.clear();
        m_visitorArray.clear();
        for( int i=0; i<m_memberListDataAdapter.getCount(); i++ ){
            Map<String, Object> item = m_memberListDataAdapter.getItem(i);
            boolean isDcUser = (Boolean)item.get("isDcUser");
            String  address  = (String)item.get("address");
            String  userId   = (String)item.get("userId");
            String  nickName = (String)item.get("nickName");
            // Role, isDcUser and isOwner are unboxed from the row map; every row built by
            // addMemberItem sets all three.
            int    role     = (Integer)item.get("role");
            boolean isOwner  = (Boolean)item.get("isOwner");

            if( ! isOwner ) {
                final boolean  isDc = isDcUser;
                final String  add  = address;
                final String  uid  = userId;
                final String  nick = nickName;
                // Rebuilds the entry with the same keys that addMemberItemWithDic reads, so the
                // arrays can be shown again later.
                Map<String, Object> infoDic = new HashMap<String, Object>(){{
                    put("type",     isDc ? "dcUser" : "mailUser");
                    put("address",  add);
                    put("userId",   uid);
                    put("nickname", nick);
                }};

                if( !isDcUser && null!=address && address.length() > 0){
                    alreadyList.add(address);
                }

                // A role outside 0 to 2 keeps the row out of all three arrays.
                switch( role ){
                case 0:
                    m_presenterArray.add( infoDic );
                    break;
                case 1:
                    m_speakerArray.add(infoDic);
                    break;
                case 2:
                    m_visitorArray.add(infoDic);
                    break;
                default:
                    break;
                }
            }
        }

        return alreadyList;
    }

    /**
     * Inflates one row per member map; the checkbox, label and role radio buttons all write back
     * into that map or into the delete selection.
     */
    class MemberListAdapter extends ArrayAdapter<Map<String, Object>> {

        private LayoutInflater       m_layoutInflater;

        public MemberListAdapter(Context context) {
            // A resource id of 0 is passed because getView inflates its own row layout.
            super(context, 0);
            m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        /* (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View  listItemView;
            // Recycled row views are reused, so each listener is reset below before state is
            // applied.
            if( convertView == null ) {
                listItemView = m_layoutInflater.inflate(R.layout.dialog_collabo_member_settings_listitem, null);
            } else {
                listItemView = convertView;
            }

            final Map<String, Object> itemData = getItem(position);
            String address  = (String)itemData.get("labelText");
            int    role     = (Integer)itemData.get("role");
            boolean isOwner  = (Boolean)itemData.get("isOwner");
            boolean isMyself = (Boolean)itemData.get("isMyself");

            final CheckBox  btn = (CheckBox)listItemView.findViewById(R.id.checkBox);
            // The old listener is cleared before setChecked, so restoring this row's state cannot
            // fire a listener left by another row and change that row's delete selection.
            btn.setOnCheckedChangeListener(null);

            // The owner and myself cannot be selected for deletion
            if(isOwner || isMyself ){
                btn.setVisibility(View.INVISIBLE);
                btn.setChecked(false);
            } else {
                btn.setVisibility(View.VISIBLE);
                // The checkbox shows whether this row's map is in the delete selection, so the
                // choice survives scrolling.
                btn.setChecked(m_deleteItemArray.contains( itemData));
                btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                        if( isChecked ) {
                            m_deleteItemArray.add( itemData );
                        } else {
                            m_deleteItemArray.remove(itemData);
                        }
                        handleMemberListViewSelectionChanged();
                    }
                });
            }

            final TextView  textView = (TextView)listItemView.findViewById(R.id.address);
            textView.setText(address);
            textView.setOnClickListener(
                    new View.OnClickListener ()
                    {
                        public void onClick(View v)
                        {
                            // Tapping the label toggles the checkbox, which runs the checkbox
                            // listener above.
                            btn.setChecked( ! btn.isChecked() );
                        }
                    });

            final HorizontalScrollView scrollView = (HorizontalScrollView)listItemView.findViewById(R.id.scrollView);
            ViewTreeObserver observer = listItemView.getViewTreeObserver();
            // On each layout pass, a label narrower than the scroll view is widened to that width,
            // so the tap target spans the row; a new listener is registered on every getView call.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    int scrollViewWidth = scrollView.getWidth();
                    // Stretch the label to at least the scroll view's width
                    if( textView.getWidth() < scrollViewWidth ) {
                        textView.setWidth( scrollViewWidth );
                    }
                }
            });

            UiRadioGroup radio = (UiRadioGroup)listItemView.findViewById(R.id.roleRadioGroup);
            final UiRadioButton radioSpeaker = (UiRadioButton)listItemView.findViewById(R.id.roleRadioGroup_speaker);
            final UiRadioButton radioVisitor = (UiRadioButton)listItemView.findViewById(R.id.roleRadioGroup_visitor);

            // Cleared first so that setting the button from the stored role does not write a role
            // back.
            radio.setOnCheckedChangeListener(null);
            // The role is used as the button index, so 0, 1 and 2 select presenter, speaker and
            // visitor.
            radio.setCurrentButtonIndex(role);

            if(isOwner || isMyself ){
                // The owner and myself stay presenters
                radioSpeaker.setEnabled(false);
                radioVisitor.setEnabled(false);
            } else {
                radioSpeaker.setEnabled(true);
                radioVisitor.setEnabled(true);
                radio.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The role is written into the shared row map, which updateLocalData reads
                        // on Done; an unknown id leaves the role unchanged.
                        switch (checkedId){
                        case R.id.roleRadioGroup_presenter:
                            itemData.put("role",  0);
                            break;
                        case R.id.roleRadioGroup_speaker:
                            itemData.put("role",  1);
                            break;
                        case R.id.roleRadioGroup_visitor:
                            itemData.put("role",  2);
                            break;
                        }
                    }
                });
            }

            return  listItemView;
        }
    }
}
