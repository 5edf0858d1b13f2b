/*
 * Lazy singleton that builds every address from the studyServer string; of its methods, only
 * getHtmlText touches the network.
 */
package org.calrovio;

import java.io.IOException;

/**
 * Client of the app's own study server (the "AWS" source): study texts, study audio and the how-to
 * video. The server address is the studyServer string.
 */
public class StudyClient {
	private static StudyClient instance;

	public static StudyClient getInstance() {
		if (instance == null) {
			instance = new StudyClient();
		}
		return instance;
	}

	private static String getServer() {
		return DTBApplication.resources.getString(R.string.studyServer);
	}

	/**
	 * Blocking. Returns "" when the server can't be reached or has no such study.
	 */
	public String getHtmlText(int series, int study, String lang) {
		try {
			// Series 1, study 2 and lang "en" give text/en/1/2 after the server address; the body
			// is returned as it came.
			return DTBApplication.httpGet(getServer() + "text/" + lang + "/" + series + "/" + study).body;
		} catch (IOException e) {
			return "";
		}
	}

	public String getAudioUrl(int series, int study, String lang) {
		// Series 1, study 2 and lang "en" give audio/en/1/2.mp3 after the server address.
		return getServer() + "audio/" + lang + "/" + series + "/" + study + ".mp3";
	}

	/**
	 * Uses no network, so it may run on the UI thread.
	 */
	public String getVideoUrl() {
		return getServer() + "video/" + DTBApplication.getLangCode() + ".mp4";
	}
}
