package com.yd.playbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Google Play lists them (productId, type, price, title).
 */
public class SkuDetails {
    String mJson;
    String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        mPrice = new JSONObject(jsonSkuDetails).optString("price");
    }

    public String getPrice() {
        return mPrice;
    }

    public JSONObject getJSONObject() throws JSONException {
        return new JSONObject(mJson);
    }
}
