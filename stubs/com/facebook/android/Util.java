// Stand-in for the old Facebook Android SDK's Util (SDK 1.x/2.x, no longer published): parseJson reads a Graph API
// answer with org.json and throws FacebookError when it is an {"error":{...}} object. IsCancelledListener is the
// patched SDK's hook for cancellable uploads.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util
{
	public interface IsCancelledListener
	{
		boolean isCancelled();

		boolean hasBeenCancelled();

		void progressUpdate(double progress);
	}

	private Util()
	{
	}

	public static JSONObject parseJson(String response) throws JSONException, FacebookError
	{
		JSONObject json = new JSONObject(response);
		if (json.has("error"))
		{
			JSONObject error = json.optJSONObject("error");
			if (error == null)
			{
				throw new FacebookError(json.getString("error"));
			}
			throw new FacebookError(error.optString("type") + ": " + error.optString("message"));
		}
		return json;
	}
}
