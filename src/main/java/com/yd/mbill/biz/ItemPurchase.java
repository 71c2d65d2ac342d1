/*
 * Models one in-app purchase, built either from the flat JSON that toJSONObject writes or from a
 * store's raw purchase JSON plus an order id and status. The store constructors choose a parser by
 * the exact store string "google", "onestore" or "nstore". Each parser fills the product, time,
 * state, auth key and store order id fields, and builds mStoreCheckData, a small JSON string of
 * the values that store's check needs. toJSONObject and toString write the fields under the same
 * keys the first constructor reads back.
 */
package com.yd.mbill.biz;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemPurchase {

	String TAG = "ItemPurchase";

	int mStatus;
	
	String mOrderId;
	String mProductId;
	double mProductPrice;
	long mPurchaseTime;
	String mPurchaseState;
	String mAuthKey;

	/**
	 * Raw purchase JSON as the store sent it; only the store parsers set it, and toJSONObject
	 * never writes it.
	 */
	String mStorePurchaseData;
	String mStoreOrderId;
	String mStoreCheckData;

	public ItemPurchase(String jsonItemPurchaseData) throws JSONException {
		JSONObject o = new JSONObject(jsonItemPurchaseData);

		// Missing keys give defaults: 0 for numbers, "" for strings, and "0" for purchaseState. A
		// missing productPrice gives NaN.
		mStatus = o.optInt("status");
		mOrderId = o.optString("orderId");
		mProductId = o.optString("productId");
		mProductPrice = o.optDouble("productPrice");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = Integer.toString(o.optInt("purchaseState"));
		mAuthKey = o.optString("authKey");
		mStoreOrderId = o.optString("storeOrderId");
		mStoreCheckData = o.optString("storeCheckData");
	}
	
	public ItemPurchase(String store, int status, String orderId, String storePurchaseJsonData) throws JSONException {
		mOrderId = orderId;
		mStatus = status;
		
		// A null store throws NullPointerException. An unmatched name leaves everything except
		// order id and status at Java defaults.
		if(store.equals("google")) {
			GoogleStore(storePurchaseJsonData);
		} else if(store.equals("onestore")) {
			// This constructor has no auth key, so this store's purchase gets "".
			TStore(storePurchaseJsonData, "");
		} else if(store.equals("nstore")) {
			NStore(storePurchaseJsonData);
		}
	}

	public ItemPurchase(String store, int status, String orderId, String storePurchaseJsonData, String authKey) throws JSONException {
		mOrderId = orderId;
		mStatus = status;
		
		if(store.equals("google")) {
			GoogleStore(storePurchaseJsonData);
		} else if(store.equals("onestore")) {
			TStore(storePurchaseJsonData, authKey);
		} else if(store.equals("nstore")) {
			NStore(storePurchaseJsonData);
		}
	}

	//developerPayload : authKey
	private void GoogleStore(String jsonPurchaseInfo) throws JSONException {
		// The input must wrap the store data as {"originalJson": "...", "signature": "..."}.
		// getString throws if either key is missing, which aborts the constructor.
		JSONObject jsonData = new JSONObject(jsonPurchaseInfo);

		mStorePurchaseData = jsonData.getString("originalJson");
		String signature = jsonData.getString("signature");

		JSONObject o = new JSONObject(mStorePurchaseData);
		mProductId = o.optString("productId");
		// The parsed JSON is not read for a price, so it is fixed at 0.0; setProductPrice can set
		// it later.
		mProductPrice = 0.0;
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = Integer.toString(o.optInt("purchaseState"));
		mAuthKey = o.optString("developerPayload");
		mStoreOrderId = o.optString("orderId");

		JSONObject json = new JSONObject();
		json.put("orderId", mStoreOrderId);
		json.put("originalJson", mStorePurchaseData);
		json.put("signature", signature);

		mStoreCheckData = json.toString();
	}

	private void TStore(String jsonPurchaseInfo, String authKey) throws JSONException {
		mStorePurchaseData = jsonPurchaseInfo;

		JSONObject o = new JSONObject(mStorePurchaseData);

		// When "count" is absent, count stays 0, so the loop never runs and the product fields
		// stay unset. getJSONArray still throws if "product" is missing.
		int count = 0;

		if(o.has("count")) {
			count = o.getInt("count");
		}

		Log.d(TAG, "MBill mStorePurchaseData : " + o.toString());

		JSONArray ar = o.getJSONArray("product");

		// Each pass overwrites the same fields, so with count 2 they end up holding product index
		// 1. A count larger than the array makes getJSONObject throw.
		for(int i=0; i<count; i++) {
			JSONObject p = ar.getJSONObject(i);
			Log.d(TAG, "MBill product : " + p.toString());

			mProductId = p.optString("id");
			mProductPrice = p.optDouble("price");
			mPurchaseTime = 0;
			// State, txid and receipt come from the top-level object, not from the product entry.
			mPurchaseState = o.optString("code");
			mAuthKey = authKey;
			mStoreOrderId = o.optString("txid");

			JSONObject json = new JSONObject();
			json.put("txid", mStoreOrderId);
			json.put("receipt", o.optString("receipt"));

			mStoreCheckData = json.toString();
		}
	}

	//developerPayload : authKey
	private void NStore(String jsonPurchaseInfo) throws JSONException {
		JSONObject jsonData = new JSONObject(jsonPurchaseInfo);

		mStorePurchaseData = jsonData.getString("originalJson");

		JSONObject o = new JSONObject(mStorePurchaseData);

		Log.d(TAG, "MBill product : " + o.toString());

		// Same wrapper shape as the "google" case, with different keys. paymentTime is read with
		// optInt and widened to long.
		mProductId = o.optString("productCode");
		mProductPrice = 0.0;
		mPurchaseTime = o.optInt("paymentTime");
		mPurchaseState = o.optString("purchaseType");
		mAuthKey = o.optString("developerPayload");
		mStoreOrderId = o.optString("paymentSeq");

		JSONObject json = new JSONObject();
		json.put("paymentSeq", mStoreOrderId);
		json.put("nonce", o.optString("nonce"));

		mStoreCheckData = json.toString();
	}

	/**
	 * Null or empty strings are written as "", and a status of 0 or less as -1. A NaN price makes
	 * put throw, because JSON has no NaN. The catch then logs it, and the returned object lacks
	 * productPrice and every key after it.
	 */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("status", (mStatus > 0 ? mStatus : -1));
			json.put("orderId", (TextUtils.isEmpty(mOrderId) ? "" : mOrderId));
			json.put("productId", (TextUtils.isEmpty(mProductId) ? "" : mProductId));
			json.put("productPrice", mProductPrice);
			json.put("purchaseTime", mPurchaseTime);
			json.put("purchaseState", mPurchaseState);
			json.put("authKey", (TextUtils.isEmpty(mAuthKey) ? "" : mAuthKey));
			json.put("storeOrderId", (TextUtils.isEmpty(mStoreOrderId) ? "" : mStoreOrderId));
			json.put("storeCheckData", (TextUtils.isEmpty(mStoreCheckData) ? "" : mStoreCheckData));
		} catch(Exception ex) {
			Log.i(TAG, "Error converting ItemPurchase to JSONObject : " + ex.toString());
		}
		return json;
	}

	public int getStatus() {
		return mStatus;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getProductId() {
		return mProductId;
	}

	public double getProductPrice() {
		return mProductPrice;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public String getPurchaseState() {
		return mPurchaseState;
	}

	public String getAuthKey() {
		return mAuthKey;
	}

	public String getStoreOrderId() {
		return mStoreOrderId;
	}
	
	public void setOrderId(String orderId) {
		mOrderId = orderId;
	}

	public void setAuthKey(String authKey) {
		mAuthKey = authKey;
	}
	
	public void setProductPrice(double price) {
		mProductPrice = price;
	}

	@Override
	public String toString() {
		return toJSONObject().toString();
	}
}
