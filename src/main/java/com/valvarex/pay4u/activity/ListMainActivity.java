/*
 * Shows the logged-in user's coupons as a paged list with pull-to-refresh and load-more. onCreate
 * creates one Handler and sends the first request. getDataFromPlat sends the user id, a cursor
 * (sid) and the page size. Every reply goes through that shared Handler, which appends the parsed
 * cards to dataList and rebinds the list. onRefresh clears the list and resets the cursor to "0".
 * onLoadMore uses the last card's cardId as the cursor, and tapping a row opens InfoMainActivity
 * with that row's cardId.
 */
package com.valvarex.pay4u.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valvarex.pay4u.R;
import com.valvarex.pay4u.service.LoginUser;
import com.valvarex.pay4u.service.URLConstants;
import com.valvarex.pay4u.utils.Constants;
import com.valvarex.pay4u.utils.HttpUtils;
import com.valvarex.pay4u.utils.MyImageView;
import com.valvarex.pay4u.view.MyProgressDialog;
import com.valvarex.pay4u.view.PullToRefreshLayout;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListMainActivity extends Activity implements  View.OnClickListener,AdapterView.OnItemClickListener,PullToRefreshLayout.OnRefreshListener{

	private Context mContext;
	// 标题
	private TextView mBack;
	private ListView listView;
	private TextView mTitle;

	private SimpleAdapter adapter;
	
	private Handler handler = null;
	private MyProgressDialog mProgressDialog;
	/**
	 * Paging cursor: "0" asks for the first page, and otherwise it holds the cardId of the last
	 * loaded row.
	 */
	private String mCurrentPage = "0";
	/**
	 * Sent as the requested page size and also used by onLoadMore as the threshold for asking for
	 * more.
	 */
	private int mPageSize = 15;
	/**
	 * Accumulates rows across pages and is the same list given to the adapter, so clearing it
	 * empties the display once notified.
	 */
	private List<Map<String, String>> dataList = new LinkedList<Map<String,String>>();
	private 	PullToRefreshLayout mPullToRefreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_list_main);
		mContext = this;
		mProgressDialog = MyProgressDialog.show(mContext, "",
				mContext.getString(R.string.user_requesting), true);
		
		mPullToRefreshLayout = ((PullToRefreshLayout)findViewById(R.id.refresh_view));
		mPullToRefreshLayout.setOnRefreshListener(this);
		listView =  (ListView) findViewById(R.id.listView);
		mBack = (TextView) findViewById(R.id.title_back_btn);
		mBack.setOnClickListener(this);
		mTitle= (TextView) findViewById(R.id.ty_title_tv);
		mTitle.setText("我的优惠券");
		mBack.setOnClickListener(this);
		
		try {
			mProgressDialog.show();
			
			// One handler serves the first load, refresh and load-more, so each reply ends both
			// the refresh and load-more states on the layout, whichever gesture started it.
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					if (mProgressDialog != null) {
						mProgressDialog.cancel();
					}
					mPullToRefreshLayout.refreshFinish(msg.what == 0 ? PullToRefreshLayout.SUCCEED : PullToRefreshLayout.FAIL);
					mPullToRefreshLayout.loadmoreFinish(msg.what == 0 ? PullToRefreshLayout.SUCCEED : PullToRefreshLayout.FAIL);
					if (msg.what == 0) {
						JSONObject reply = (JSONObject) msg.obj;
						try {
							// Expects message.data to be an array. If any listed field is missing,
							// getString throws, the loop stops, and only rows parsed before that
							// point are kept.
							JSONArray dataArr = reply.getJSONObject("message").getJSONArray("data");
							if (dataArr != null && dataArr.length() > 0) {
								for (int i =0;i < dataArr.length();i++){
									JSONObject dataObj = dataArr.getJSONObject(i);
									Map<String, String> cardModel = new HashMap<String, String>();
									cardModel.put("activeId", dataObj.getString("activeId"));
									cardModel.put("activityName", dataObj.getString("activityName"));
									cardModel.put("address", dataObj.getString("address"));
									cardModel.put("businessName", dataObj.getString("businessName"));
									cardModel.put("cardDesc", dataObj.getString("cardDesc"));
									cardModel.put("cardId", dataObj.getString("cardId"));
									
									cardModel.put("cardName", dataObj.getString("cardName"));
									
									cardModel.put("logoImgURL", dataObj.getString("logoImgURL"));
									cardModel.put("markType", dataObj.getString("markType"));
									
									cardModel.put("usedCondit", dataObj.getString("usedCondit"));
									cardModel.put("usedTime", dataObj.getString("usedTime"));
									cardModel.put("status", dataObj.getString("status"));
									
									// Appending, not replacing, is what lets load-more extend the
									// list; onRefresh clears it first.
									dataList.add(cardModel);
								}
							}
							else {
								Log.i("InfoMainActivity", "getDataInfo >>>>获取卡券信息为空");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// Rebinds with the whole accumulated list even when parsing failed part
						// way.
						BinderListData(dataList);

					} else {
						Toast.makeText(mContext, Constants.ERROR_网络连接失败,
								Toast.LENGTH_LONG).show();
					}
				}
			};
			getDataFromPlat();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	protected void setEmptyView() {
        }
	
	
    private void getDataFromPlat() {
    	Map<String, Object> paramsMap = new HashMap<String, Object>();
		 paramsMap.put("m",1);
		 paramsMap.put("a",1);
		 paramsMap.put("v",1);
		 String uid = (LoginUser.getInstance().getUserModel().getUserid());
		 JSONObject userJson = new JSONObject();
		try {
			userJson.put("userId", uid);
			// The cursor goes out as sid together with the page size.
			userJson.put("sid",mCurrentPage );
			userJson.put("pageSize", mPageSize);
		} catch (JSONException e) {
			System.out.println("+++++++++++++++++++++++++++++++++    error :"+e);
			e.printStackTrace();
		}
		String iString = userJson.toString();
		 paramsMap.put("i", iString);
		 
		 HttpUtils.getInstance().getJsonContent(handler, URLConstants.CARD_LIST_URL, paramsMap);
	}
    
    /**
     * Builds a new adapter on every reply. The status value is bound twice, to the badge image and
     * to a text view, and the ViewBinder decides visibility for each.
     */
    public void BinderListData(List<Map<String, String>> data ){
  	  //Adapter
    	adapter = new SimpleAdapter(this, data, R.layout.item,
   				new String[]{"logoImgURL", "businessName", "cardName","activityName","usedCondit","status","status"},
   						new int[]{R.id.itemImage, R.id.name,R.id.cardName,R.id.activityName,R.id.usedCondit,R.id.item_img ,R.id.item_img_tv});
   		
   		
   		
   		
   		adapter.setViewBinder(new SimpleAdapter.ViewBinder(){
   			       @Override
   			       @SuppressLint("NewApi")
   			       public boolean setViewValue(View view,Object data,String textRepresentation) { 
   		    // Returning false for an unmatched view lets SimpleAdapter apply its default binding.
   		    boolean handled = true; 
   		    System.out.println("+++++++++++++++++++++++++++++++++执行了data "+data);
   		    //判断是否为我们要处理的对象，有需要可以添加 
   		    if(view instanceof MyImageView){ 
   		    	System.out.println("+++++++++++++++++++++++++++++++++判断是图片 ");
   		     MyImageView iv = (MyImageView) view; 
   		     // The logo URL string is passed to MyImageView.setImage.
   		     iv.setImage(String.valueOf(data)); 
   		    }else if(view instanceof TextView && view.getId()== R.id.item_img_tv) {
   		    	// Status "1" shows this text view, while "2" and "3" hide it.
   		    	if(String.valueOf(data).equalsIgnoreCase("1")){
   					 view.setVisibility(ImageView.VISIBLE);
   				 }else if(String.valueOf(data).equalsIgnoreCase("2")){
   					 view.setVisibility(ImageView.GONE);
   				 }else if(String.valueOf(data).equalsIgnoreCase("3")){
   					 view.setVisibility(ImageView.GONE);
   				 }
   			}
   		    else if(view instanceof ImageView){ 
   		    	System.out.println("+++++++++++++++++++++++++++++++++判断是图片 ");
   		     ImageView iv = (ImageView) view; 
   		     try {
   		    	 // Status "1" hides the badge, "2" shows icon_used and "3" shows icon_outdate. Any
   		    	 // exception here hides the badge.
   		    	 if(String.valueOf(data).equalsIgnoreCase("1")){
   		    		 iv.setVisibility(ImageView.GONE);
   					 }else if(String.valueOf(data).equalsIgnoreCase("2")){
   						 iv.setVisibility(ImageView.VISIBLE);
   						 iv.setBackground(getResources().getDrawable(R.drawable.icon_used));
   					 }else if(String.valueOf(data).equalsIgnoreCase("3")){
   						 iv.setVisibility(ImageView.VISIBLE);
   						 iv.setBackground(getResources().getDrawable(R.drawable.icon_outdate));
   					}
   			} catch (Exception e) {
   				 iv.setVisibility(ImageView.GONE);
   				e.printStackTrace();
   			} 
   		   }
   		    else{ 
   		    	 System.out.println("++++++++++++++++++++没有匹配成功");
   		    	handled = false; 
   		    } 
   		    return handled; 
   		       } 
   		      }); 
   	     Drawable drawable =getResources().getDrawable(R.drawable.home_mult_listdriver);
   	     listView.setDivider(drawable);
   	     listView.setDividerHeight(5);
   	     
   	  // The empty view is added once, on the first bind, using the list's layout params; later
   	  // binds find it already set.
   	  if (listView.getEmptyView() == null) {
   	  View emptyView = getLayoutInflater().inflate(R.layout.list_main_empty_layout, null);
      addContentView(emptyView, listView.getLayoutParams());
      listView.setEmptyView(emptyView);
   	  }
      
      
   		listView.setAdapter(adapter);
   	    listView.setOnItemClickListener(this);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.title_back_btn:
			finish();
			break;

		default:
			break;
		}
	}
	

    


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {

			// Rows are the HashMaps built by the handler, so the cast holds. A row without cardId
			// shows a toast instead of navigating.
			HashMap<String,Object> data =(HashMap<String,Object>)  listView.getItemAtPosition(position);
			if (data.containsKey("cardId")){
				 String cardId = data.get("cardId").toString();
				Intent intent = new Intent(this,InfoMainActivity.class);
				intent.putExtra("cardId", cardId);
				intent.putExtra("initType", 1);
				startActivity(intent);
			}else{
				Toast.makeText(getApplicationContext(), "此卡信息有误，请重新领取", 3000).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// The list is cleared and the adapter notified before the request, so old rows vanish
		// while waiting and the cursor restarts at the first page.
		dataList.clear();
		if (adapter != null) adapter.notifyDataSetChanged();
		mCurrentPage = "0";
		getDataFromPlat();
	}


	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// Compares the total list size, not the last page's size. With fewer than 15 rows,
		// load-more just finishes after a 1 s delayed message. Once 15 or more are loaded, for
		// example 30 after two pages, every pull requests again.
		if (dataList.size() < mPageSize){
			new Handler()
	        {
				   @Override
				   public void handleMessage(Message msg)
				   {
					   mPullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
					  Toast.makeText(ListMainActivity.this, "数据已完全加载，没有更多数据！", Toast.LENGTH_SHORT).show();
				   }
		   }.sendEmptyMessageDelayed(0, 1000);
		}else{
			try {
				// The last row's cardId becomes the next cursor; if reading it fails, the cursor
				// falls back to "0".
				mCurrentPage = dataList.get(dataList.size() - 1).get("cardId");
			} catch (Exception e) {
				mCurrentPage = "0";
				e.printStackTrace();
			}
			getDataFromPlat();
		}
	}


}
