/*
 * Shows one coupon's details fetched from the server. onCreate opens a progress dialog and binds
 * views, then getDataInfo chooses a request by the intent's initType: 1 looks up the card by
 * cardId, and 2 looks it up by activeId. The JSON body is URL-encoded into the "i" parameter
 * beside fixed m, a and v values and sent through HttpUtils with a local handler. The handler
 * closes the dialog and either shows the server's "msg" as an error or fills cardModel from "data"
 * and calls refreshView. refreshView renders the text fields, a status badge and three images
 * built from barCodeStr.
 */
package com.valvarex.pay4u.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvarex.pay4u.R;
import com.valvarex.pay4u.model.CardModel;
import com.valvarex.pay4u.service.LoginUser;
import com.valvarex.pay4u.service.ServiceManage;
import com.valvarex.pay4u.service.URLConstants;
import com.valvarex.pay4u.utils.Constants;
import com.valvarex.pay4u.utils.HttpUtils;
import com.valvarex.pay4u.utils.MyImageView;
import com.valvarex.pay4u.utils.UIManager;
import com.valvarex.pay4u.view.MyProgressDialog;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠卷详情
 */
public class InfoMainActivity extends Activity implements View.OnClickListener {

    /**
     * Text views filled by refreshView, and each keeps its layout text when the matching model
     * field is empty.
     */
    private TextView mActivityTitle, mCardDescriton, mCardName, mCardRange,
            mCardTime;

    /**
     * mCardImg, mCardImg2 and mCardImg3 receive bitmaps built from the barcode string, and
     * mTiketStatu shows the used or expired badge.
     */
    private ImageView mCardImg, mCardImg2, mCardImg3, mTiketStatu;

    private Button mUseBtn;

    private MyImageView mIconImg;

    private LinearLayout mInfoDetailLL;

    private RelativeLayout mTitleRl;

    /**
     * Set only by the response handler, and refreshView does nothing while it is null.
     */
    private CardModel cardModel;

    private TextView title;
    private TextView mListTv;
    private ImageView mBack;

    private Context mContext;

    private String TAG = "InfoMainActivity";
    /**
     * Holds -1 when the intent carries no initType, which leads to the "missing coupon source"
     * toast.
     */
    private int initType = -1;// 初始化
    private String pageId = "";

    private MyProgressDialog mProgressDialog;
    private String mCardId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_main);
        mContext = this;
        // The dialog is shown here and cancelled by the response handler on every reply, whether
        // success or failure.
        mProgressDialog = MyProgressDialog.show(mContext, "",
                mContext.getString(R.string.user_requesting), true);
        initView();
        getDataInfo();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mActivityTitle = (TextView) findViewById(R.id.acitivi_info_mian_title_tv);
        mCardDescriton = (TextView) findViewById(R.id.acitivi_info_mian_card_descrtion_tv);
        mCardName = (TextView) findViewById(R.id.acitivi_info_mian_name_tv);
        mCardRange = (TextView) findViewById(R.id.acitivi_info_mian_card_range_tv);
        mCardTime = (TextView) findViewById(R.id.acitivi_info_mian_card_time_tv);
        mIconImg = (MyImageView) findViewById(R.id.acitivi_info_mian_logo_img);
        mCardImg = (ImageView) findViewById(R.id.acitivi_info_mian_card_img);
        mCardImg2 = (ImageView) findViewById(R.id.acitivi_info_mian_card_img2);
        mCardImg3 = (ImageView) findViewById(R.id.acitivi_info_mian_card_img3);
        mTiketStatu = (ImageView) findViewById(R.id.img_tiket_status);
        mUseBtn = (Button) findViewById(R.id.activity_login_submit_btn);
        mBack = (ImageView) findViewById(R.id.title_layout_back);
        mBack.setOnClickListener(this);
        title = (TextView) findViewById(R.id.title_layout_title);
        title.setText("优惠券详情");
        title.setTextColor(Color.rgb(255, 255, 255));
        mListTv = (TextView) findViewById(R.id.title_layout_list);
        mListTv.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_layout_back:
                finish();
                break;
            case R.id.title_layout_list:
                startActivity(new Intent(this, ListMainActivity.class));
                break;
        }
    }

    /**
     * 获取二维码页面信息
     */
    @SuppressLint("HandlerLeak")
    private void getDataInfo() {
        try {
            // Built on the calling thread, which is the main thread when reached from onCreate. A
            // what of 0 carries the parsed JSONObject in obj, and any other what is treated as a
            // network failure.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (mProgressDialog != null) {
                        mProgressDialog.cancel();
                    }
                    if (msg.what == 0) {
                        JSONObject jsonObject = (JSONObject) msg.obj;
                        try {
                            boolean hasError = false;
                            String errStr = null;
                            // The expected reply is {"message":{"msg":...}} on error or
                            // {"message":{"data":{...}}} on success. A "msg" key marks the reply
                            // as an error even if "data" is also present.
                            jsonObject = jsonObject.getJSONObject("message");
                            if (jsonObject.has("msg")) {
                                hasError = true;
                                errStr = jsonObject.getString("msg");
                            }
                            Log.i(TAG, "二维码详情" + jsonObject.toString());
                            if (!hasError) {
                                // getString throws JSONException when any key is missing. That
                                // exception is caught below and only logged, so the view is not
                                // refreshed.
                                JSONObject baseObject = jsonObject.getJSONObject("data");
                                cardModel = new CardModel();
                                cardModel.setActiveId(baseObject.getString("activeId"));
                                cardModel.setActivityName(baseObject.getString("activityName"));
                                cardModel.setAddress(baseObject.getString("address"));
                                cardModel.setBusinessName(baseObject
                                        .getString("businessName"));
                                cardModel.setCardDesc(baseObject.getString("cardDesc"));
                                cardModel.setCardId(baseObject.getString("cardId"));
                                cardModel.setCardName(baseObject.getString("cardName"));
                                cardModel.setLogoImgURL(baseObject.getString("logoImgURL"));
                                cardModel.setMarkType(baseObject.getString("markType"));
                                cardModel.setUsedCondit(baseObject.getString("usedCondit"));
                                cardModel.setUsedTime(baseObject.getString("usedTime"));
                                cardModel.setBarCodeStr(baseObject.getString("barCodeStr"));
                                cardModel.setStatus(baseObject.getString("status"));
                                refreshView();
                            } else {
                                Toast.makeText(getApplicationContext(), errStr,
                                        3000).show();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "getDataInfo >>>>发生错误" + e);
                        }
                    } else {
                        Toast.makeText(mContext, Constants.ERROR_网络连接失败,
                                Toast.LENGTH_LONG).show();
                    }
                }
            };
            if (getIntent() != null) {
                initType = getIntent().getIntExtra("initType", -1);
                Log.i(TAG, "initType >>>>" + initType);

            }

            // Without a non-blank user id no request is sent at all.
            String uid = LoginUser.getInstance().getUserModel().getUserid();
            if (uid == null || "".equals(uid.trim())) {
                Toast.makeText(getApplicationContext(), "你还没有登录",
                        3000).show();
                return;
            }
            // The card lookup needs a cardId extra, and without one nothing is sent.
            if (initType == 1) {// 扫描二维码
                mListTv.setVisibility(View.INVISIBLE);
                if (getIntent() != null && getIntent().getStringExtra("cardId") != null) {
                    mCardId = getIntent().getStringExtra("cardId");
                    Map<String, Object> paramsMap = new HashMap<String, Object>();
                    JSONObject requestJson = new JSONObject();
                    try {
                        requestJson.put("cardId", mCardId);// 卡券ID
                        requestJson.put("userId", uid);// 用户ID
                    } catch (JSONException e) {
                        System.out
                                .println("+++++++++++++++++++++++++++++++++    error :" + e);
                        e.printStackTrace();
                    }

                    // Percent-encodes the whole JSON body. For example,
                    // {"cardId":"7","userId":"u1"} becomes
                    // %7B%22cardId%22%3A%227%22%2C%22userId%22%3A%22u1%22%7D. The checked encoding
                    // exception is caught by the outer catch.
                    String iString = URLEncoder.encode(requestJson.toString(), "UTF-8");

                    // m, a and v are sent as fixed values of 1 beside the encoded body in i.
                    paramsMap.put("m", 1);
                    paramsMap.put("a", 1);
                    paramsMap.put("v", 1);
                    paramsMap.put("i", iString);
                    mProgressDialog.show();
                    HttpUtils.getInstance().getJsonContent(handler, URLConstants.CARD_INFO_URL, paramsMap);
                }

            } else if (initType == 2) {// 我的优惠券列表点击条目跳转
                // The list button stays visible only for this source, so the user can return to
                // the coupon list.
                mListTv.setVisibility(View.VISIBLE);
                Map<String, Object> paramsMap = new HashMap<String, Object>();
                // The request below is sent whether or not activeId is present. When it is absent,
                // paramsMap stays empty.
                String activeId = getIntent().getStringExtra("activeId");
                if (getIntent() != null && activeId != null) {
                    JSONObject requestJson = new JSONObject();
                    try {
                        requestJson.put("activeId", activeId);// 活动ID
                        requestJson.put("userId", uid);// 用户ID
                    } catch (JSONException e) {
                        System.out
                                .println("+++++++++++++++++++++++++++++++++    error :" + e);
                        e.printStackTrace();
                    }
                    String iString = URLEncoder.encode(requestJson.toString(), "UTF-8");
                    paramsMap.put("m", 1);
                    paramsMap.put("a", 1);
                    paramsMap.put("v", 1);
                    paramsMap.put("i", iString);
                }
                mProgressDialog.show();
                // The activeId lookup goes to CARD_SAOMA_URL, while the cardId lookup above uses
                // CARD_INFO_URL.
                HttpUtils.getInstance().getJsonContent(handler, URLConstants.CARD_SAOMA_URL, paramsMap);
            } else {
                Toast.makeText(getApplicationContext(), "缺少卡券来源",
                        3000).show();
            }
        } catch (Exception e) {
            // Any failure while building the request, including the encoding exception, is only
            // printed here, and the dialog shown in onCreate is not cancelled on this path.
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    protected void refreshView() {

        // Each text field is overwritten only when the model value is non-empty, so layout
        // defaults remain otherwise.
        if (cardModel != null) {
            if (!TextUtils.isEmpty(cardModel.getLogoImgURL())) {
                mIconImg.setImage(cardModel.getLogoImgURL());
            }
            if (!TextUtils.isEmpty(cardModel.getBusinessName())) {
                mActivityTitle.setText(cardModel.getBusinessName());
            }
            if (!TextUtils.isEmpty(cardModel.getCardDesc())) {
                mCardDescriton.setText(cardModel.getCardDesc());
            }
            if (!TextUtils.isEmpty(cardModel.getCardName())) {
                mCardName.setText(cardModel.getCardName());
            }
            if (!TextUtils.isEmpty(cardModel.getUsedCondit())) {
                mCardRange.setText(cardModel.getUsedCondit());
            }
            if (!TextUtils.isEmpty(cardModel.getUsedTime())) {
                mCardTime.setText(cardModel.getUsedTime());
            }

            // Status "1" hides the badge, "2" shows the used icon and "3" shows the expired icon.
            // Any other value, including null, leaves the badge as it was.
            String status = cardModel.getStatus();
            if ("1".equalsIgnoreCase(status)) {
                mTiketStatu.setVisibility(View.INVISIBLE);
            } else if ("2".equalsIgnoreCase(status)) {
                mTiketStatu.setVisibility(View.VISIBLE);
                mTiketStatu.setBackground(getResources().getDrawable(
                        R.drawable.icon_used));
            } else if ("3".equalsIgnoreCase(status)) {
                mTiketStatu.setVisibility(View.VISIBLE);
                mTiketStatu.setBackground(getResources().getDrawable(
                        R.drawable.icon_outdate));
            }

            // 获取屏幕信息
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            // All three images come from the same barCodeStr, sized from the UIManager width. With
            // a width of 1080, this call gets 880 and 154 (1080 / 7 with integer division), the
            // next gets 880 and 70, and the last gets 360 and 360.
            mCardImg.setImageBitmap(ServiceManage.getInstance().creatBarcode(
                    getApplicationContext(), cardModel.getBarCodeStr(),
                    UIManager.getInstance().getWidth() - 200,
                    UIManager.getInstance().getWidth() / 7, false));
            mCardImg2.setImageBitmap(ServiceManage.getInstance()
                    .creatCodeBitmap(cardModel.getBarCodeStr(),
                            UIManager.getInstance().getWidth() - 200, 70, this));
            mCardImg3.setImageBitmap(ServiceManage.getInstance()
                    .createQRImage(cardModel.getBarCodeStr(),
                            UIManager.getInstance().getWidth() / 3,
                            UIManager.getInstance().getWidth() / 3));
        }

    }
}
