/*
 * Shows the user's personal home screen: the head image, nickname and username from LoginUser,
 * plus the current cache size. Its rows open the profile editor, the coupon list and the about
 * page, clear the cache, or log out. The profile editor is started for a result, and a RESULT_OK
 * return runs setData again so the screen shows the edited profile.
 */
package com.valvarex.pay4u.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvarex.pay4u.R;
import com.valvarex.pay4u.asyn.ClearCacheTask;
import com.valvarex.pay4u.service.LoginUser;
import com.valvarex.pay4u.utils.MyImageView;
import com.valvarex.pay4u.utils.PreferencesUtils;
import com.valvarex.pay4u.view.DialogFactory;

/**
 * 个人首页
 *  头像 - 登录 - 优惠券  - 关于我们
 */
public class UserInfoActivity extends Activity implements View.OnClickListener{

    private Context mContext;
    private TextView mBack;
    private TextView title;
    private MyImageView mIconImg;
    
    private TextView mUserNameTv; //用户名
    private TextView  mUserPhoneTv; //手机号码
    private TextView  mMemoryTv; //缓存数字

    private RelativeLayout  mAboutUsRL; //关于我们
    private RelativeLayout  mUserIconRL; //用户的个人中心和头像
    private LinearLayout  mCmemoryLL; //清理缓存
    private LinearLayout  mUnLoginLL; //注销登录
    private LinearLayout mTicketRl; // 优惠券
    /**
     * Matched in onActivityResult to recognise a return from UserDetailInfoActivity.
     */
    private   int  ACTIVITY_REQUEST_CODE  = 1000;// 启动的请求码
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_user_info_layout);
        initView();
        setData();
    }

    private void initView() {
        mBack = (TextView) findViewById(R.id.title_back_btn);
        title = (TextView) findViewById(R.id.ty_title_tv);
        mUserIconRL = (RelativeLayout) findViewById(R.id.usercenter_newlayout_mymall_ll);
        mCmemoryLL = (LinearLayout) findViewById(R.id.user_info_clear_memory_ll); //清理缓存
        mUnLoginLL = (LinearLayout) findViewById(R.id.user_info_login_ll);//注销登录
        mTicketRl = (LinearLayout) findViewById(R.id.user_info_ticket_ll);//优惠券功能
        mAboutUsRL = (RelativeLayout) findViewById(R.id.user_info_about_us_rl);//关于我们

        mUserNameTv = (TextView) findViewById(R.id.user_name_tv); //用户名
        mUserPhoneTv = (TextView) findViewById(R.id.user_phone_tv);//手机号码
        mMemoryTv = (TextView) findViewById(R.id.memory_textview);//缓存数字


        title.setText("个人页面");
        mIconImg = (MyImageView) findViewById(R.id.usercenter_newlayout_mymall_icon);

        mBack.setOnClickListener(this);
        mIconImg.setOnClickListener(this);
        mUserIconRL.setOnClickListener(this);
        mCmemoryLL.setOnClickListener(this);
        mTicketRl.setOnClickListener(this);
        mAboutUsRL.setOnClickListener(this);
        mUnLoginLL.setOnClickListener(this);
    }

    private void setData() {
        try{
            if( LoginUser.getInstance().getUserModel()!=null){
               // Null model fields are shown as empty strings. Errors are caught so a missing
               // field cannot stop the screen from loading.
               mIconImg .setImage(  LoginUser.getInstance().getUserModel().getUserimg() ==null ? "" :LoginUser.getInstance().getUserModel().getUserimg());
               mUserNameTv.setText( LoginUser.getInstance().getUserModel().getUsernick() ==null ? "" :LoginUser.getInstance().getUserModel().getUsernick());
               mUserPhoneTv.setText( LoginUser.getInstance().getUserModel().getUsername() ==null ? "" :LoginUser.getInstance().getUserModel().getUsername());

            }
        }catch (Exception e){
            e.printStackTrace();
        }
          // Runs outside the try block, so the cache size is shown even when no user model is
          // loaded.
          setMemoryText();
    }
    public void  setMemoryText(){
        // A ClearCacheTask is constructed with this activity before the static getCache call; the
        // instance itself is not kept.
        new ClearCacheTask(this);
            // This default stays on screen if getCache throws.
            String  memoryText ="0.0M";
            try {
            memoryText = ClearCacheTask.getCache();
            }catch (Exception e){
            e.printStackTrace();
            }
            mMemoryTv .setText(memoryText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.usercenter_newlayout_mymall_icon:
            case R.id.usercenter_newlayout_mymall_ll: //头像布局
                startActivityForResult(new Intent(UserInfoActivity.this, UserDetailInfoActivity.class),ACTIVITY_REQUEST_CODE);
                break;
            case R.id.user_info_ticket_ll: //优惠券功能
                startActivity(new Intent( UserInfoActivity.this,ListMainActivity.class));
                break;
            case R.id.user_info_clear_memory_ll: //清除缓存
                // On API 11 and above the task runs on the shared thread pool. Older versions use
                // plain execute().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new ClearCacheTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new ClearCacheTask(this).execute();
                }
                break;
            case R.id.user_info_about_us_rl: //关于我们
                 startActivity(new Intent(UserInfoActivity.this,AboutActivity.class));
                break;
            case R.id.user_info_login_ll: //注销功能
                DialogFactory dialogFactory = new DialogFactory(this);
                // Logging out happens only on the dialog's left button; the other buttons do
                // nothing.
                dialogFactory.showGPSWarnningDialog(new DialogFactory.onBtnClickListener() {

                    @Override
                    public void btnRightClickListener(View v) {

                    }

                    @Override
                    public void btnNeutralClickListener(View v) {
                    }

                    @Override
                    public void btnLeftClickListener(View v) {
                        // Clears the login flag, the user model and the saved password, then
                        // starts LoadingActivity with FLAG_ACTIVITY_CLEAR_TOP.
                        LoginUser.getInstance().setLoginFlag(false);
                        LoginUser.getInstance().setUserModel(null);
                        PreferencesUtils.saveUserPwd("");
                        UserInfoActivity.this
                                .startActivity(
                                        new Intent(UserInfoActivity.this,
                                                LoadingActivity.class).setFlags(
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }

                    @Override
                    public void btnCloseClickListener(View v) {
                    }

                });
                break;
            case R.id.title_back_btn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the user fields and cache size after the detail screen reports a successful
        // save.
        if(requestCode==ACTIVITY_REQUEST_CODE&&resultCode== RESULT_OK){ //从个人详细信息返回的结果
             setData(); // 重置数据信息
        }
    }


}
