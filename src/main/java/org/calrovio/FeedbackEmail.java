/*
 * Looks up the destination for a language, builds a JSON mail body from the form fields, and posts
 * it on an AsyncTask so the caller's thread never blocks. The returned boolean only says whether
 * sending started; the outcome arrives later through the listener.
 */
package org.calrovio;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Sends the contact form through the mail API (mailServer, with the mailKey string as bearer
 * token) to the address that feedbackDestinations gives for the language.
 */
class FeedbackEmail {

	/**
	 * Returns false, sending nothing, when the language has no destination. Otherwise the mail is
	 * sent in the background and the HTTP status, or 0 when no answer came, goes to the listener
	 * on the UI thread.
	 */
	public static boolean sendFeedback(String name, String email, String question, String mobile,
			String facebook, String lang, final SelectionListener listener) {
		// Entries have the form "<lang> <address>"; the space in the prefix keeps "en" from
		// matching an "en_US" entry. The loop does not stop at a match, so with duplicate
		// languages the last entry wins.
		String destination = null;
		for (String item : DTBApplication.resources.getStringArray(R.array.feedbackDestinations)) {
			if (item.startsWith(lang + " ")) {
				destination = item.substring(lang.length() + 1);
			}
		}
		if (destination == null) {
			return false;
		}
		final String content;
		try {
			// JSONObject escapes quotes and line breaks in the user's text.
			content = new JSONObject()
					.put("to", destination)
					.put("from", DTBApplication.resources.getString(R.string.mailFrom))
					.put("replyTo", email)
					.put("subject", "Question from " + name + " (" + lang + ")")
					.put("text", "Name: " + name + "\nE-mail: " + email + "\nMobile: " + mobile
							+ "\nFacebook: " + facebook + "\n\n" + question)
					.toString();
		} catch (JSONException e) {
			return false;
		}
		// Final so the anonymous task can capture it.
		final String[] auth = {"Authorization", "Bearer " + DTBApplication.resources.getString(R.string.mailKey)};
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					return DTBApplication.httpRequest(DTBApplication.resources.getString(R.string.mailServer),
							"POST", "application/json", content, true, auth).statusCode;
				} catch (IOException e) {
					// 0 stands for no answer at all, which no HTTP status can be confused with.
					return 0;
				}
			}

			@Override
			protected void onPostExecute(Integer status) {
				listener.onSelected(status);
			}
		}.execute();
		return true;
	}
}
