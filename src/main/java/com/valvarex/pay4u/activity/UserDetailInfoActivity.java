/*
 * Lets the logged-in user edit their profile: head image, nickname, sex, address and ID card
 * number. onCreate takes the user model from LoginUser and fills the views from it. Row clicks
 * open popups for the head image source, sex and address, and those popups write their choice back
 * into the text views. The ID field shows a masked number while mCardIdString holds the full one,
 * and focus changes swap between the two. Saving checks the ID, copies the edited fields into the
 * model, posts it as JSON and finishes with RESULT_OK when the reply's error field is "1". Head
 * images go from the camera or album through ModifyCropNewActivity, then are shown and uploaded.
 */
package com.valvarex.pay4u.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvarex.pay4u.R;
import com.valvarex.pay4u.model.UserModel;
import com.valvarex.pay4u.service.LoginUser;
import com.valvarex.pay4u.service.ServiceManage;
import com.valvarex.pay4u.service.URLConstants;
import com.valvarex.pay4u.utils.BitmapUtil;
import com.valvarex.pay4u.utils.Constants;
import com.valvarex.pay4u.utils.HttpUtils;
import com.valvarex.pay4u.utils.MyImageView;
import com.valvarex.pay4u.utils.PreferencesUtils;
import com.valvarex.pay4u.utils.UploadHeaderTask;
import com.valvarex.pay4u.utils.Util;
import com.valvarex.pay4u.view.AlertHeadImgPopupWindow;
import com.valvarex.pay4u.view.AlertSexPopupWindow;
import com.valvarex.pay4u.view.BetterPopupWindow;
import com.valvarex.pay4u.view.CityPicker;
import com.valvarex.pay4u.view.MyProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人详细信息修改
 *  1 头像的修改（调用系统相机或者相册）
 *  2 姓名的修改
 *  3 性别的修改
 *  4 地址的修改（调用地址的三级联动）
 */
public class UserDetailInfoActivity extends Activity implements View.OnClickListener{
    private String  TAG  =  "UserDetailInfoActivity" ;
    private Context mContext;
    private TextView mBack;
    private TextView title;
    private MyImageView  mIconImg ;
    private TextView mSaveUserInfo ; //保存用户信息
    private EditText mNickNameET ;
    private TextView  mSex ; //填写真实的性别
    private TextView  mAddress ; //填写真实的用户地址
    private TextView  mPhone ; //电话号码,不可修改
    private EditText mCertiCard; //身份证号
    /**
     * Model returned by LoginUser in onCreate; updateUserInfo writes the edited fields into it and
     * calls it without a null check, so a logged-in user model is expected.
     */
    private UserModel editUserModel;
    private MyProgressDialog mProgressDialog;

    private  LinearLayout  mIconLL;  // 头像
    private  LinearLayout  mSexLL; //性别
    private  LinearLayout  mAddressLL; //地址

    public final static  int  REQUESTCODE_MODIFY_HEADIMG = 200;//头像更改请求码
    /**
     * Camera result; it carries no URI, so openHeadImageCorpper reads the photo path from the head
     * image popup's file.
     */
    public final static  int  REQUESTCODE_MODIFY_HEADIMG_GRAPH = 201;//头像更改--图片请求码
    /**
     * Album result; its intent data URI is passed on to the crop screen.
     */
    public final static  int  REQUESTCODE_MODIFY_HEADIMG_ALBUM = 202;//头像更改请求码--相册
    /**
     * Crop screen result, whose cropped image bytes arrive under the "imageByte" extra.
     */
    public final static  int  REQUESTCODE_MODIFY_HEADIMG_CROPPER = 203;//头像裁剪请求吗

    private AlertHeadImgPopupWindow mAlertHeadImgPopupWindow; //头像图片的更改弹出
    private LayoutInflater inflater;
    /**
     * Bundle keys for the crop intent: the type key carries the request code, and the URI key or
     * the path key carries the image source.
     */
    public static final String HEAD_IMAGE_URI_KEY = "HeadImageUriKey";
    public static final String HEAD_IMAGE_BYTEARRAY_KEY = "HeadIconByteArrayKey";
    public static final String HEAD_IMAGE_PATH_KEY = "HeadImagePathKey";
    public static final String HEAD_IMAGE_TYPE_KEY = "HeadImageTypeKey";
    /**
     * Full, unmasked ID number; the field shows a masked copy, and this value is what gets
     * validated and saved.
     */
    private  String mCardIdString ;

    /**
     * When true, personIdValidation runs the pattern check even on text that contains "****".
     */
    private  boolean isCardIdChanged = false; //身份证号码有没有变化，用来判断身份证号码进行正则校验的时候要不要全部校验


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        inflater = getLayoutInflater();
        // Created once here and reused: updateUserInfo shows it before the request and the
        // response handler cancels it.
        mProgressDialog = MyProgressDialog.show(mContext, "", mContext.getString(R.string.user_saving), true);
        editUserModel = LoginUser.getInstance().getUserModel();
        setContentView(R.layout.activity_user_detail_info_layout);
        // Views must be bound before setData fills them and attaches the focus listener.
        initView();
        setData();
    }

    private void initView() {
        mBack = (TextView) findViewById(R.id.title_back_btn);
        title = (TextView) findViewById(R.id.ty_title_tv);
        mIconImg = (MyImageView) findViewById(R.id.usercenter_newlayout_mymall_icon);
        // The title bar's right-hand text view is reused as the save button.
        mSaveUserInfo = (TextView) findViewById(R.id.tv_use_rule);
        mSaveUserInfo.setVisibility(View.VISIBLE);
        mSaveUserInfo.setTextColor(getResources().getColor(R.color.black));
        mNickNameET = (EditText) findViewById(R.id.activity_utail_info_nickname_et); //昵称
        mSex = (TextView)  findViewById(R.id.activity_utail_info_gender_et); //性别
        mAddress = (TextView) findViewById(R.id.activity_utail_info_address_et);//地址信息
        mPhone = (TextView)  findViewById(R.id.activity_utail_info_phone_tv_tv);//电话号码不可编辑
        mCertiCard = (EditText) findViewById(R.id.activity_utail_info_certicard_et);//身份证号码可以编辑
        mIconLL = (LinearLayout) findViewById(R.id.activity_utail_info_icon_ll); //头像布局区域
        mSexLL = (LinearLayout) findViewById(R.id.activity_utail_info_gender_ll); //性别选择布局
        mAddressLL = (LinearLayout) findViewById(R.id.activity_utail_info_address_ll); //地址选择布局

        mIconLL.setOnClickListener(this);
        mSexLL.setOnClickListener(this);
        mAddressLL.setOnClickListener(this);
        // Tapping the nickname or ID row shows the keyboard and focuses the matching field (see
        // onClick).
        findViewById(R.id.activity_utail_info_nickname_ll).setOnClickListener(this);
        findViewById(R.id.activity_utail_info_certicard_ll).setOnClickListener(this);


        //标题控件
        title.setText("修改个人信息");
        mSaveUserInfo .setText("保存");  //保存用户的信息
        mBack.setOnClickListener(this);
        mIconImg.setOnClickListener(this);
        mSaveUserInfo.setOnClickListener(this);
        mSex.setOnClickListener(this);
        mAddress.setOnClickListener(this);

    }

    private void setData() {

        if( LoginUser.getInstance().getUserModel()!=null){
            if( LoginUser.getInstance().getUserModel().getUserimg()!=null){
                mIconImg.setImage(LoginUser.getInstance().getUserModel().getUserimg());
            }
            if(LoginUser.getInstance().getUserModel().getUsernick()!=null){
                mNickNameET.setText(LoginUser.getInstance().getUserModel().getUsernick());
            }
            if(LoginUser.getInstance().getUserModel().getSex()!=null){
                // Sex code "1" shows 男, "2" shows 女, anything else shows 保密. Only the hint is set,
                // so the text stays empty until the user picks a value, and updateUserInfo keeps
                // the stored sex.
                if("1".equalsIgnoreCase(LoginUser.getInstance().getUserModel().getSex())){
                    mSex.setHint("男");
                }else  if("2".equalsIgnoreCase(LoginUser.getInstance().getUserModel().getSex())){
                    mSex.setHint("女");
                }else {
                    mSex.setHint("保密");
                }
            }
            // The ID is shown only when a user code exists, and the literal string "null" counts
            // as no ID.
            if(LoginUser.getInstance().getUserModel().getUsercode()!=null){
                if(LoginUser.getInstance().getUserModel().getIdCard()!=null){
                    if (!LoginUser.getInstance().getUserModel().getIdCard().equalsIgnoreCase("null")){
                        String  mCardId = LoginUser.getInstance().getUserModel().getIdCard();
                        mCardIdString = mCardId;
                        // Masks the last four characters: an 18-character ID shows its first 14
                        // characters followed by "****". IDs of four characters or fewer are shown
                        // unchanged.
                        mCertiCard.setText( mCardId.length()>4 ?mCardId.subSequence(0,mCardId.length()-4)+"****" :mCardId );
                    }
                }

            }
            // The phone is only set as a hint, so mPhone's text stays empty and updateUserInfo's
            // mobile branch is skipped unless some text is set.
            mPhone.setHint( PreferencesUtils.getUserName());
            if( LoginUser.getInstance().getUserModel().getAddress()!=null){
                if (!LoginUser.getInstance().getUserModel().getAddress().equalsIgnoreCase("null")){
                    // Also a hint, so an untouched address is left as it is on save. Only the
                    // picker's confirm button sets real text.
                    mAddress.setHint(LoginUser.getInstance().getUserModel().getAddress());
                }

            }
        }
        /**
         *  身份证号获取焦点和失去焦点的事件
         */
        mCertiCard.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus restores the full number so it can be edited. Losing focus saves
                // whatever was typed as the new full number, then masks the field again.
                if(hasFocus&&mCardIdString!=null){
                    Log.d(TAG, "onfocus true");
                    mCertiCard.setText( mCardIdString);
                }else if (!hasFocus){
                    Log.d(TAG, "onfocus false");
                    String  mCardId = mCertiCard.getText().toString();
                    mCardIdString =  mCardId; //身份证号码的全部号码保存
                    // Same masking rule as in setData: the text keeps everything except its last
                    // four characters, which become "****".
                    mCertiCard.setText( mCardId.length()>4 ?mCardId.subSequence(0,mCardId.length()-4)+"****" :mCardId );

                }
            }
        });

    }

    /**
     * Description : 更新用户信息
     * ------------------------------------
     */
    @SuppressLint("HandlerLeak")
    private void updateUserInfo() {
        // Each field is copied only when its text is non-empty, so a blank view keeps the value
        // already in the model.
        if (!TextUtils.isEmpty(mNickNameET.getText().toString())) {
            editUserModel.setUsernick(mNickNameET.getText().toString());
        }
        // The head URL kept in LoginUser replaces the model's image whenever it is non-empty.
        if(!TextUtils.isEmpty(LoginUser.getInstance().getHeadUrl())){
            editUserModel.setUserimg(LoginUser.getInstance().getHeadUrl());
        }
        if(!TextUtils.isEmpty(mSex.getText().toString())){
            editUserModel.setSex(getSexNum(mSex.getText().toString()));
        }
        if(!TextUtils.isEmpty(mAddress.getText().toString())){
            editUserModel.setAddress(mAddress.getText().toString());
        }
            // Unlike the other fields, the ID is copied even when null or empty, so clearing the
            // field clears it in the model.
            editUserModel.setIdCard( mCardIdString );
        if(!TextUtils.isEmpty(mPhone.getText().toString())){
            editUserModel.setMobile(mPhone.getText().toString());
        }
            mProgressDialog.show();
        try {
            // Created on the UI thread. what 0 means a reply arrived with its JSON object in obj;
            // any other value is treated as a network failure.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (mProgressDialog != null) {
                        mProgressDialog.cancel();
                            }
                    if (msg.what == 0) {
                        JSONObject reply = (JSONObject) msg.obj;
                        try {
                            String  errorCode  = reply.getString("error");
                            if("1".equals(errorCode)){
                                // The result is set before finish so UserInfoActivity's
                                // onActivityResult sees RESULT_OK and reloads its data.
                                setResult(RESULT_OK);
                                if (LoginUser.getInstance().getHeadUrl() != null) {
                                    // The new head URL is saved to preferences only after a
                                    // successful reply.
                                    PreferencesUtils.saveUserHeader(LoginUser.getInstance().getHeadUrl());
                                }
                                finish();

                                Toast.makeText(mContext, "用户信息修改成功", Toast.LENGTH_LONG).show();
                                Log.i("InfoMainActivity", "+++++++++++++++用户信息修改成功");
                            }else{
                                Toast.makeText(mContext, "用户信息修改失败", Toast.LENGTH_LONG).show();
                                Log.e("InfoMainActivity", "+++++++++++++++用户信息修改失败");
                            }
                        } catch (JSONException e) {
                        Toast.makeText(mContext, "用户信息修改失败", Toast.LENGTH_LONG).show();
                        Log.e("InfoMainActivity", "getDataInfo >>>>发生错误" + e);
                        }
                    } else {
                        Toast.makeText(mContext,  Constants.ERROR_网络连接失败, Toast.LENGTH_LONG).show();
                    }
                }
            };
            // The whole model is serialized and sent as the "i" parameter, next to the fixed
            // parameters a, v and m, each set to 1.
            JSONObject jsob = ServiceManage.modelToJsont(editUserModel);
            Map<String, Object> paramsMap = new HashMap<String, Object>();
            paramsMap.put("a", 1);
            paramsMap.put("v", 1);
            paramsMap.put("m", 1);
            paramsMap.put("i", jsob.toString());
            Log.i(">>>>>>>>>>>update user info ", jsob.toString());
            // The handler above is given to the request so the reply can close the dialog and
            // report the outcome.
            HttpUtils.getInstance().getJsonContent(handler, URLConstants.UPDATE_INFO_URL, paramsMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try{
            // Album path: a picked image URI is sent to the crop screen. A cancelled pick or a
            // missing URI does nothing.
            if(requestCode == REQUESTCODE_MODIFY_HEADIMG_ALBUM && resultCode == RESULT_OK){
                if(data != null && data.getData() !=null){ //从相册调用
                    openHeadImageCorpper(data,requestCode);
                }
            }else if(requestCode == REQUESTCODE_MODIFY_HEADIMG_CROPPER && resultCode == RESULT_OK){
                if(data != null){
                    // The cropped bytes are shown in the head view right away and uploaded on the
                    // thread pool, so the upload does not block the UI.
                    byte[] byteArrays = data.getByteArrayExtra("imageByte");
                    //设置圆形头像
                    mIconImg.setImageBitmap(BitmapUtil.byteToBitmap(byteArrays));
                    //上传头像
                    UploadHeaderTask headerTask = new UploadHeaderTask(getBaseContext(), byteArrays);
                    headerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "0");
                }
            }else if(requestCode == REQUESTCODE_MODIFY_HEADIMG_GRAPH && resultCode == RESULT_OK){ //从相机调用
                // Camera path: data may be null here, which is fine because the image comes from
                // the popup's file path rather than from the intent.
                openHeadImageCorpper(data,requestCode);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 打开裁剪工具 并让Activity接收裁剪后的结果..
     * @param data
     * @param requestCode
     */
    private  void  openHeadImageCorpper(Intent data, int requestCode){
        try {
            Intent intent = new Intent(this, ModifyCropNewActivity.class);
            Bundle bundle = new Bundle();
            // The request code tells the crop screen which source key to read.
            bundle.putInt(HEAD_IMAGE_TYPE_KEY, requestCode); //指定启动裁剪工具的类型
            if (requestCode == REQUESTCODE_MODIFY_HEADIMG_ALBUM) {//区分头像是从相册来的
                bundle.putParcelable(HEAD_IMAGE_URI_KEY, data.getData());
            }else if(requestCode == REQUESTCODE_MODIFY_HEADIMG_GRAPH){
                // This needs mAlertHeadImgPopupWindow; HeadImgPopup creates it before any camera
                // capture can start. Any exception ends in the crop-error toast.
                bundle.putString(HEAD_IMAGE_PATH_KEY, mAlertHeadImgPopupWindow.getHeadImgFile().getAbsolutePath());
            }
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUESTCODE_MODIFY_HEADIMG_CROPPER);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mContext, mContext.getString(R.string.crop_headimg_error),Toast.LENGTH_LONG).show();
            }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.activity_utail_info_icon_ll:
            case R.id.usercenter_newlayout_mymall_icon:
                // The head row and the head image itself both open the image source popup.
                HeadImgPopup();
                break;
            case R.id.activity_utail_info_nickname_ll:
                Util.ShowInput(v);
                mNickNameET.requestFocus();
                mNickNameET.setFocusable(true);
                mNickNameET.setFocusableInTouchMode(true);
                break;
            case R.id.activity_utail_info_gender_ll:
            case R.id.activity_utail_info_gender_et: //性别选择
                Util.hideInput(mSex);
                // A new sex popup is made on each click and given this activity.
                AlertSexPopupWindow  mAlertSexPopupWindow= new AlertSexPopupWindow( this );
                mAlertSexPopupWindow.showPopupWindow();
                break;
            case R.id.activity_utail_info_address_ll:
            case R.id.activity_utail_info_address_et:
                Util.hideInput(mAddress);
                // The address picker is anchored to the address text view and placed at offset
                // 0,0.
                AddressPopupWindow addressPopupWindow = new   AddressPopupWindow(mAddress);
                addressPopupWindow.showResetPwdDropDown(0,0);
                break;
            case R.id.activity_utail_info_certicard_ll:
                Util.ShowInput(v);
                mCertiCard.requestFocus();
                mCertiCard.setFocusable(true);
                mCertiCard.setFocusableInTouchMode(true);
                break;
            case R.id.title_back_btn:
                finish();
                break;
            case R.id.tv_use_rule:  //保存按钮
                // While the ID field is focused, the focus listener has not yet saved the typed
                // text, so it is read directly here.
                if(mCertiCard.isFocused()){
                    mCardIdString = mCertiCard.getText().toString();
                }

                // An empty ID skips validation and is saved as empty. A wrong non-empty ID stops
                // the save with a toast.
                if( !TextUtils.isEmpty(mCardIdString)&&!personIdValidation(mCardIdString)){ //非空检测，不为空才校验
                    Toast.makeText(mContext,"请输入正确的身份证号",Toast.LENGTH_SHORT).show();
                    return ;  //失败不往下执行
                }else{
                    Log.i(TAG,"身份证符合要求");
                }

                updateUserInfo();
                break;
        }
    }

    /**
     * 头像来源的弹出框
     */
    private void HeadImgPopup() {
        // The popup is created lazily and then kept, so the camera file it holds is still there
        // when the camera result comes back.
        if (mAlertHeadImgPopupWindow == null) {
            mAlertHeadImgPopupWindow = new AlertHeadImgPopupWindow(this);
        }
        mAlertHeadImgPopupWindow.showPopupWindow();
    }

    /**
     * 身份证号码的正则校验：15位或18位数字，或17位数字加x或X。
     * 含****的已遮挡号码在未修改时直接视为有效。
     * @param text
     */
    public boolean personIdValidation(String text) {
        // Accepted forms are 18 digits, 15 digits, or 17 digits followed by an x or X.
        // Anything containing "****" is accepted without a pattern check while isCardIdChanged is
        // false.
        String eighteenDigits = "[0-9]{18}";
        String fifteenDigits = "[0-9]{15}";
        String seventeenDigitsAndX = "[0-9]{17}[xX]";
        if (   text==null || !text.contains("****")||isCardIdChanged  ) {
            return text.matches(eighteenDigits) || text.matches(fifteenDigits) || text.matches(seventeenDigitsAndX);
        }
        return true;
    }



    /**
     * Description : 地址选择控件
     */
    public  class  AddressPopupWindow   extends BetterPopupWindow implements View.OnClickListener {


        /**
         * The anchor is the view the popup is shown against, here mAddress.
         */
        public AddressPopupWindow(View anchor) {
            super(anchor);
        }

        @Override
        protected void onCreate() {
            // Inflates the province, city and district picker. The tags 0 and 1 let onClick tell
            // the confirm button from the cancel button.
            View view = inflater.inflate(R.layout.popup_address_menu, null);
            cityPicker  = (CityPicker) view.findViewById(R.id.citypicker);
            Button sureButton = (Button) view.findViewById(R.id.sure);
            Button cancleButton = (Button) view.findViewById(R.id.cancel);
            sureButton.setOnClickListener(this);
            sureButton.setTag(0);
            cancleButton.setOnClickListener(this);
            cancleButton.setTag(1);
            setContentView(view);

        }
        @Override
        public void onClick(View v) {
            if (v instanceof Button) {
                Button b = (Button) v;
                // Tag 0 copies the picker's area name into mAddress as real text, so
                // updateUserInfo saves it. Tag 1 just closes the popup.
                int tag = Integer.parseInt(b.getTag().toString().trim());
                if (tag == 0) { //确认按钮
                        mAddress.setText(cityPicker.getAreaName());
                    dismiss();
                } else if (tag == 1) {  //取消按钮
                    dismiss();
                }
            }
        }
    }

    /**
     * Description : 点击性别选择窗口后，相应的功能
     */
    public  void  setSex(String  sex) {
        // Sets the text, not the hint, so getSexNum maps this value when the user saves.
        mSex.setText(sex);
    }

    /**
     * Description : 地址三级联动控件
     */
    private CityPicker cityPicker;//省市区选择控件

    /**
     * 获取相对应的性别的类型
     * @param sex
     * @return
     */
    public  String  getSexNum(String  sex){
        // The argument is ignored; mSex's text decides the code: 男 gives "1", 女 gives "2", 保密
        // gives "0", and any other text gives "".
        String code = "";
        if(mSex.getText().toString().equalsIgnoreCase("男")){
           code =  "1";
        }else if(mSex.getText().toString().equalsIgnoreCase("女")){
           code =  "2";
        }else if(mSex.getText().toString().equalsIgnoreCase("保密")){
           code =  "0";
        }
        return code;
    }
}
