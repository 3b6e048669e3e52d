/*
 * Shows a static about screen. It has a title bar whose back button closes the activity and a tall
 * image sized from the full screen width. It also shows a QR code that is generated at runtime and
 * sized from half the screen width.
 */
package com.valvarex.pay4u.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarex.pay4u.R;
import com.valvarex.pay4u.service.ServiceManage;
import com.valvarex.pay4u.utils.UIManager;
import com.valvarex.pay4u.utils.ViewUtils;

public class AboutActivity extends Activity implements View.OnClickListener {

    private static String TAG = "AboutActivity";
    private TextView title;

    private ImageView mImageView;
    private ImageView mEWMImageView;

    private TextView mBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_layout);

        this.mBack = (TextView) findViewById(R.id.title_back_btn);
        this.mBack.setOnClickListener(this);

        this.title = (TextView) findViewById(R.id.ty_title_tv);

        this.title.setText("关于我们");

        this.mEWMImageView = (ImageView) findViewById(R.id.activity_loading_pay4u_ewm_img);

        this.mImageView = (ImageView) findViewById(R.id.activity_loading_pay4u_img);

        int screenWidth = UIManager.getInstance().getWidth();

        // The full screen width is passed here, while the QR view below gets half of it; both
        // calls share the 750 base value.
        ViewUtils.scaleViewByWidth(mImageView, 750, 3250, screenWidth);

        this.mImageView.setImageResource(R.drawable.img_about);

        // The QR bitmap is requested as a square whose side is half the screen width, the same
        // width later passed for its view. On a 1080-pixel screen that is 540 by 540.
        this.mEWMImageView.setImageBitmap(ServiceManage.getInstance().createQRImage(
                        "http://www.company.example/",
                        UIManager.getInstance().getWidth() / 2,
                        UIManager.getInstance().getWidth() / 2));

        int viewWidth = UIManager.getInstance().getWidth();

        ViewUtils.scaleViewByWidth(mEWMImageView, 750, 750, viewWidth / 2);
    }

    @Override
    public void onClick(View v) {

        // Only the back button is handled; any other id falls through the switch with no effect.
        switch (v.getId()) {
            case R.id.title_back_btn:
                finish();
                break;

        }
    }

}
