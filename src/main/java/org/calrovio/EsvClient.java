/*
 * Wraps a passage API. getUrl builds the address from the server string, the result kind and the
 * URL-encoded label. getPassage fetches the HTML kind with a token header and joins the returned
 * passages, while getAudioUrl only builds the audio address. getStudyTitle maps a series and a
 * one-based study number to its label through a resource array looked up by name.
 */
package org.calrovio;

import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Client of the ESV passage API, queried by a passage label such as "John 3:1-3". The address is
 * the esvServer string and the API key the esvKey string.
 */
public class EsvClient {
	private static EsvClient instance;

	public static EsvClient getInstance() {
		if (instance == null) {
			instance = new EsvClient();
		}
		return instance;
	}

	/**
	 * With kind "html" and label "John 3:1-3" the address ends in "html/?q=John+3%3A1-3": spaces
	 * become "+" and the colon becomes "%3A".
	 */
	private static String getUrl(String kind, String label) throws UnsupportedEncodingException {
		return DTBApplication.resources.getString(R.string.esvServer) + kind + "/?q="
				+ URLEncoder.encode(label, "UTF-8");
	}

	/**
	 * Blocking. The passage as HTML, or "" when it can't be had.
	 */
	public String getPassage(String label) {
		StringBuilder text = new StringBuilder();
		try {
			String[] auth = {"Authorization", "Token " + DTBApplication.resources.getString(R.string.esvKey)};
			HttpResponse response = DTBApplication.httpRequest(getUrl("html", label), "GET", "", "", true, auth);
			JSONArray passages = new JSONObject(response.body).getJSONArray("passages");
			// Passages are concatenated with no separator; a missing passages key throws
			// JSONException and yields "".
			for (int i = 0; i < passages.length(); i++) {
				text.append(passages.getString(i));
			}
		} catch (IOException | JSONException e) {
			return "";
		}
		return text.toString();
	}

	public String getAudioUrl(String label) {
		try {
			return getUrl("audio", label);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not expected to run.
			return "";
		}
	}

	/**
	 * The passage label of a study: its entry in the seriesNReferences array, or "" when there is
	 * none. Uses no network.
	 */
	public static String getStudyTitle(int series, int study) {
		Resources resources = DTBApplication.resources;
		// getIdentifier returns 0 when no array with that name exists, for instance for a series
		// number that has no matching seriesNReferences.
		int id = resources.getIdentifier("series" + series + "References", "array", DTBApplication.packageName);
		String[] references = id == 0 ? new String[0] : resources.getStringArray(id);
		// study is one-based: study 1 gives references[0]; 0, negatives and numbers past the end
		// give "".
		return study > 0 && study <= references.length ? references[study - 1] : "";
	}
}
