/*
 * Builds version-2 query addresses for the verse-text and audio-path endpoints from string
 * resources and the two volume ids, fetches each as a JSON array, and turns the result into joined
 * verse text or a full audio address. The volume ids are read once at construction, so after a
 * language change loadLabels must run again before queries use the new language's volumes. Any
 * network or parse failure ends as "".
 */
package org.calrovio;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;

/**
 * Client of the Digital Bible Toolkit (the "FCBH" source): verse texts and chapter audio of the
 * volumes named for the current language.
 */
public class DbtClient {
	private String textVolume;
	private String audioVolume;

	public DbtClient() {
		loadLabels();
	}

	/**
	 * Reads the volume labels of the current language. Uses no network.
	 */
	public void loadLabels() {
		textVolume = DTBApplication.resources.getString(R.string.dbtTextVolume);
		audioVolume = DTBApplication.resources.getString(R.string.dbtAudioVolume);
	}

	/**
	 * The verses argument is appended as is, so it must start with "&" or be empty; book "Gen",
	 * chapter "1" and verses "&verse_start=1&verse_end=3" end the address with
	 * "&book_id=Gen&chapter_id=1&verse_start=1&verse_end=3".
	 */
	private static JSONArray query(String path, String volume, String book, String chapter,
			String verses) throws IOException, JSONException {
		String url = DTBApplication.resources.getString(R.string.dbtServer) + path + "?v=2&key="
				+ DTBApplication.resources.getString(R.string.dbtKey) + "&dam_id=" + volume
				+ "&book_id=" + book + "&chapter_id=" + chapter + verses;
		// A body that is not a JSON array, such as an empty one, makes the constructor throw
		// JSONException, which both callers turn into "".
		return new JSONArray(DTBApplication.httpGet(url).body);
	}

	/**
	 * Blocking. The verses start to end, joined by spaces, or "" when they can't be had.
	 */
	public String getVerseText(String book, String chapter, String start, String end) {
		StringBuilder text = new StringBuilder();
		try {
			JSONArray verses = query("text/verse", textVolume, book, chapter,
					"&verse_start=" + start + "&verse_end=" + end);
			for (int i = 0; i < verses.length(); i++) {
				// Each verse gets a trailing space; the trim below drops the last one, and an
				// empty array yields "".
				text.append(verses.getJSONObject(i).getString("verse_text")).append(' ');
			}
		} catch (IOException | JSONException e) {
			// Text gathered before a failure partway through the loop is dropped as well.
			return "";
		}
		return text.toString().trim();
	}

	/**
	 * Blocking. The address of the chapter's audio file, or "" when it can't be had.
	 */
	public String getAudioPath(String book, String chapter) {
		try {
			JSONArray files = query("audio/path", audioVolume, book, chapter, "");
			// Only the first entry is used; an empty array throws JSONException at
			// getJSONObject(0) and yields "".
			return DTBApplication.resources.getString(R.string.dbtAudioServer)
					+ files.getJSONObject(0).getString("path");
		} catch (IOException | JSONException e) {
			return "";
		}
	}
}
