/*
 * Runs the registration screen: it collects a nickname, phone number and password, and lets the
 * user set an avatar. Every click goes through onClick, which branches on the view id. For the
 * avatar, HeadImgPopup shows the picker popup. Album and camera results come back to
 * onActivityResult, which passes them to openHeadImageCorpper; the cropped bytes return with
 * request code 203, are shown in mIcon and are uploaded. Submit checks the fields, then sends the
 * phone number through HttpUtils. The reply arrives in a Handler, which decides whether to open
 * GetVerifyCodeActivity.
 */
package com.valvarex.pay4u.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvarex.pay4u.R;
import com.valvarex.pay4u.service.URLConstants;
import com.valvarex.pay4u.utils.BitmapUtil;
import com.valvarex.pay4u.utils.Constants;
import com.valvarex.pay4u.utils.HttpUtils;
import com.valvarex.pay4u.utils.MyImageView;
import com.valvarex.pay4u.utils.UploadHeaderTask;
import com.valvarex.pay4u.view.AlertHeadImgPopupWindow;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that one onClick method serves the back button, the password
 * toggle, the clear button, submit and the avatar, told apart by view id.
 */
public class RegeistActivity extends Activity implements View.OnClickListener {
    private TextView mBack;
    private TextView title;
    private TextView mRegeistTv;
    private TextView mCountry;
    private Button mSubmit;
    private EditText mPhone;
    private EditText mNickName;
    private ImageView mClearTextImg;
    private ImageView mShowPwImg;
    private LinearLayout mShowPwLL;
    private EditText mPasswd;
    private TextView mtv_Forgot_Passwd;
    private Context mContext;
    /**
     * A new Handler is built on each submit that passes the field checks. It receives the
     * HttpUtils reply for that request.
     */
    private Handler handler = null;

    /**
     * Starts with the camera drawable and is replaced by the cropped bitmap once cropping returns
     * a result.
     */
    private MyImageView mIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so that toasts inside the anonymous Handler and listeners can use this Activity as
        // their Context.
        mContext = this;
        setContentView(R.layout.activity_regeist_layout);
        initView();
    }

    private void initView() {
        mBack = (TextView) findViewById(R.id.title_back_btn);
        mBack.setOnClickListener(this);
        title = (TextView) findViewById(R.id.ty_title_tv);
        title.setText("用户注册");

        mCountry = (TextView) findViewById(R.id.activity_regeist_country_tv);
        mSubmit = (Button) findViewById(R.id.activity_regeist_submit_btn);
        mPhone = (EditText) findViewById(R.id.activity_regeisst_phone_et);
        mPasswd = (EditText) findViewById(R.id.activity_regeist_pw_et);
        mNickName = (EditText) findViewById(R.id.activity_regeist_nick_name_et);

        mIcon = (MyImageView) findViewById(R.id.usercenter_newlayout_mymall_icon);
        mIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_camera));


        mSubmit.setOnClickListener(this);
        mIcon.setOnClickListener(this);

        mClearTextImg = (ImageView) findViewById(R.id.activity_clear_text_tv);
        mShowPwImg = (ImageView) findViewById(R.id.activity_showpw_img);
        mShowPwLL = (LinearLayout) findViewById(R.id.activity_showpw_ll);
        mClearTextImg.setOnClickListener(this);
        mShowPwLL.setOnClickListener(this);

        // The tag acts as the visibility flag: 4 means the password is hidden and 0 means it is
        // shown. It must be set here, because the first toggle calls getTag().equals(...) and
        // would throw on a null tag.
        mPasswd.setTag(4);

        // Only afterTextChanged does work. It keeps the clear button in step with whether the
        // phone field has text.
        mPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, typing "1" shows the clear button, and deleting back to an empty
                // field hides it with GONE, so it takes no space.
                if (s.length() > 0) {
                    mClearTextImg.setVisibility(View.VISIBLE);
                } else
                    mClearTextImg.setVisibility(View.GONE);
            }
        });
    }

    // ////////////////////以下是头像修改代码///////////////////////////
    private AlertHeadImgPopupWindow mAlertHeadImgPopupWindow;

    public static final int REQUESTCODE_MODIFY_HEADIMG = 200; // ///修改头像Activity请求码
    /**
     * The camera (201) and album (202) codes tell onActivityResult where an image came from. The
     * same value is passed to the cropper under HEAD_IMAGE_TYPE_KEY.
     */
    public static final int REQUESTCODE_MODIFY_HEADIMG_GRAPH = 201; // ///修改头像请求码，相机
    public static final int REQUESTCODE_MODIFY_HEADIMG_ALBUM = 202; // ///修改头像请求码，相册
    public static final int REQUESTCODE_MODIFY_HEADIMG_CROPPER = 203; // ///裁切头像请求码

    /**
     * These keys name the Bundle entries read by ModifyCropNewActivity. The cropped result comes
     * back under the separate extra "imageByte".
     */
    public static final String HEAD_IMAGE_TYPE_KEY = "HeadImageTypeKey";// ///修改照片类型
    public static final String HEAD_IMAGE_PATH_KEY = "HeadImagePathKey";// ///头像图片路径
    public static final String HEAD_IMAGE_URI_KEY = "HeadImageUriKey";// ///通过系统资源管理器选择的头像uri
    public static final String HEAD_IMAGE_BYTEARRAY_KEY = "HeadIconByteArrayKey";// ///裁切后头像数组

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any failure while handling a result, such as bad crop bytes, is only printed, so the
        // screen stays as it was.
        try {
            if (requestCode == REQUESTCODE_MODIFY_HEADIMG_ALBUM && resultCode == Activity.RESULT_OK) {
                // An album result is useless without a content Uri, so it is dropped without a
                // message.
                if (data == null || data.getData() == null)
                    return;
                openHeadImageCorpper(data, REQUESTCODE_MODIFY_HEADIMG_ALBUM);
            } else if (requestCode == REQUESTCODE_MODIFY_HEADIMG_CROPPER && resultCode == Activity.RESULT_OK) {
                if (data == null)
                    return;
                // If the cropper returns no "imageByte" extra, b is null. The resulting failure is
                // caught by the outer catch.
                byte[] b = data.getByteArrayExtra("imageByte");
                mIcon.setImageBitmap(BitmapUtil.byteToBitmap(b));
                // Using THREAD_POOL_EXECUTOR lets the upload run in parallel instead of queuing
                // behind other AsyncTasks on the default serial executor.
                new UploadHeaderTask(getBaseContext(), b).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "0");
            } else if (requestCode == REQUESTCODE_MODIFY_HEADIMG_GRAPH && resultCode == Activity.RESULT_OK) {
                // The camera branch does not check data, because openHeadImageCorpper takes the
                // photo path from the popup's file rather than from the intent.
                openHeadImageCorpper(data, requestCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * ////////////////////以下是头像修改代码/////////////////////////// ////////////////////根据所选的业务逻辑，弹出相应的弹出框///////////////////////
     */
    @SuppressWarnings("deprecation")
    private void HeadImgPopup() {
        // The popup is created once and then reused. The camera branch later asks this same
        // instance for its image file.
        if (mAlertHeadImgPopupWindow == null)
            mAlertHeadImgPopupWindow = new AlertHeadImgPopupWindow(this);
        mAlertHeadImgPopupWindow.showPopupWindow();
    }

    /**
     * Builds the cropper request. It always carries the source code, plus either the album Uri or
     * the camera file path, and the result comes back to onActivityResult as
     * REQUESTCODE_MODIFY_HEADIMG_CROPPER.
     */
    private void openHeadImageCorpper(Intent data, int requestCode) {
        try {
            Intent intent = new Intent(this, ModifyCropNewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt(HEAD_IMAGE_TYPE_KEY, requestCode);
            if (requestCode == REQUESTCODE_MODIFY_HEADIMG_ALBUM) {
                bundle.putParcelable(HEAD_IMAGE_URI_KEY, data.getData());
            } else if (requestCode == REQUESTCODE_MODIFY_HEADIMG_GRAPH) {
                // This line needs mAlertHeadImgPopupWindow to be non-null, which is only true
                // after HeadImgPopup has run. Otherwise the exception is caught below and the
                // crop-error toast is shown.
                bundle.putString(HEAD_IMAGE_PATH_KEY, mAlertHeadImgPopupWindow.getHeadImgFile().getAbsolutePath());
            }
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUESTCODE_MODIFY_HEADIMG_CROPPER);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, mContext.getString(R.string.crop_headimg_error), Toast.LENGTH_LONG).show();
        }
    }

    // ////////////////////以上是头像修改代码///////////////////////////
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_btn:
                // finish() only schedules destruction, so the window token is still valid for
                // hiding the keyboard afterwards.
                finish();
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                break;
            case R.id.activity_showpw_ll:
                // The int 4 is autoboxed to an Integer, so equals compares it with the Integer
                // stored by setTag.
                if (mPasswd.getTag().equals(4)) {
                    mPasswd.setTag(0);
                    mShowPwImg.setBackground(getResources().getDrawable(R.drawable.showpwd_on));
                    // Changing the input type moves the cursor, so setSelection puts it back at
                    // the end of the text.
                    mPasswd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mPasswd.setSelection(mPasswd.getText().length());
                } else {
                    mShowPwImg.setBackground(getResources().getDrawable(R.drawable.showpwd_off));
                    mPasswd.setTag(4);
                    mPasswd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswd.setSelection(mPasswd.getText().length());
                }
                break;
            case R.id.activity_clear_text_tv:
                mPhone.setText("");
                break;
            case R.id.activity_regeist_submit_btn:
                // The checks run in order: nickname, then phone, then password. The first empty
                // field shows its toast and stops the submit. Only emptiness is checked, not
                // format.
                if (TextUtils.isEmpty(mNickName.getText().toString())) {
                    Toast.makeText(mContext, "请填写昵称", Toast.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(mPhone.getText().toString())) {
                    Toast.makeText(mContext, "请填写手机号", Toast.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(mPasswd.getText().toString())) {
                    Toast.makeText(mContext, "请填写密码", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // Created on the UI thread, so handleMessage runs on the main looper and
                        // can touch views. A what of 0 means msg.obj holds the reply JSON; any
                        // other value is shown as a network failure.
                        handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                if (msg.what == 0) {
                                    JSONObject reply = (JSONObject) msg.obj;
                                    try {
                                        // A missing "error" or "message" key throws JSONException.
                                        // It is only printed, so the user sees no toast.
                                        String errorCode = reply.getString("error");
                                        if ("1".equals(errorCode)) {
                                            //如果有返回我ｉｄ的话，则说明已经注册过
                                            String uid = reply.getString("message");
                                            // With error "1", a message longer than 6 characters
                                            // is taken to be an existing user id. A shorter
                                            // message gives no feedback at all.
                                            if (uid.length() > 6) {
                                                Toast.makeText(mContext, "号码已经注册过，请换一个号码试试", Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            String code = reply.getString("message");
                                            // Only a message of "1043" moves on. The nickname,
                                            // phone and password are read from the fields again at
                                            // this moment and passed as extras.
                                            if ("1043".equals(code)) {
                                                Toast.makeText(mContext, "已发送验证码到您的手机，请注意查收", Toast.LENGTH_LONG).show();
                                                //跳转到输入验证码页面
                                                Intent intent = new Intent(RegeistActivity.this, GetVerifyCodeActivity.class);
                                                intent.putExtra("nickName", mNickName.getText().toString());
                                                intent.putExtra("phone", mPhone.getText().toString());
                                                intent.putExtra("mPasswd", mPasswd.getText().toString());
                                                startActivity(intent);
                                            } else {
                                                Toast.makeText(mContext, Constants.ERROR_数据请求发生异常, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(mContext, Constants.ERROR_网络连接失败, Toast.LENGTH_LONG).show();
                                }
                            }
                        };
                        // The request sends the phone number under "lgId", inside a JSON string in
                        // parameter "i", alongside the fixed parameters a, v and m, each set to 1.
                        JSONObject jsob = new JSONObject();
                        jsob.put("lgId", mPhone.getText().toString());
                        Map<String, Object> paramsMap = new HashMap<String, Object>();
                        paramsMap.put("a", 1);
                        paramsMap.put("v", 1);
                        paramsMap.put("m", 1);
                        paramsMap.put("i", jsob.toString());
                        // The call returns at once, and the outcome arrives later through handler.
                        // Exceptions from building the request are swallowed by the empty catch.
                        HttpUtils.getInstance().getJsonContent(handler, URLConstants.CHECK_USER_URL, paramsMap);
                    } catch (Exception e) {

                    }
                }
                break;
            case R.id.usercenter_newlayout_mymall_icon:
                // Shows the avatar picker and hides the soft keyboard so that it does not cover
                // the popup.
                HeadImgPopup();
                InputMethodManager im = (InputMethodManager) v.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (im.isActive()) {
                    im.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                break;
        }
    }

    /**
     * While the field has focus, its parent view is marked selected, and the mark is cleared when
     * focus leaves. This lets the parent's background follow the focus state.
     */
    class OnForceListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                ((View) v.getParent()).setSelected(true);
            } else {
                ((View) v.getParent()).setSelected(false);
            }

        }
    }
}
