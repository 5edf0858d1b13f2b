/*
 * Singleton that tracks the current series and study, loads their names, titles and references
 * from resource arrays, and picks text and audio sources from string resources. Opening a study
 * saves it to SharedPreferences, marks it complete, and plays its audio from the local directory
 * or starts a download. Study text comes from assets, the local cache or a fetch, and is cached on
 * request. Bulk downloads fill queue, and processQueue handles one segment at a time: text through
 * SaveTask, whose completion calls processQueue again, and audio through the player, with
 * onProgress(int) advancing the queue. Study numbers are 1-based, and the getters index arrays
 * with study - 1, so after resetStudy or setSeries sets study to -1, commitPendingStudy must run
 * before them.
 */
package org.calrovio;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;

public class StudyManager implements ProgressListener {
	/**
	 * Created on the first getInstance call; a player passed to any later call is ignored.
	 */
	private static StudyManager instance;
	private AudioPlayer player;
	private ProgressListener listener;
	/**
	 * Segments still to be handled in the current bulk download; a new list is made for each run.
	 */
	private List<StudySegment> queue;
	/**
	 * True only when getStudyText took its text from bundled assets.
	 */
	private Boolean fromFile = false;
	/**
	 * Number of segments queued in the current run; zero means no run is active, and progress is
	 * totalCount minus queue size.
	 */
	private int totalCount = 0;
	private DbtClient dbtClient;
	/**
	 * Series-study-language key of the last usage report, so repeat reports for the same study are
	 * skipped.
	 */
	private String lastKey = "";

	// Section: Instance variables
	private int study;
	private int series;
	private boolean studyLoaded = false;
	/**
	 * Study chosen by setPendingStudy, applied by commitPendingStudy.
	 */
	private int pendingStudy;

	// Study names, titles and references of the current series, read from
	// resources
	private String[] studyNames;
	private String[] studyTitles;
	private String[] studyReferences;
	private boolean showReferences = false;

	// End of instance variables

	public boolean selectStudyTab = false;

	// Section: private inner classes
	private class SaveTask extends AsyncTask<StudySegment, Void, Void> {
		/**
		 * Runs on worker thread
		 */
		protected Void saveText(StudySegment... segments) {
			// Text segments all share the part-0 text file name, so part 0 overwrites and later
			// parts append, building one file; an empty fetch writes nothing, which leaves any
			// earlier cache intact.
			String result = fetchText(segments[0]);
			if (result.length() > 0) {
				boolean append = segments[0].part != 0;
				writeFile(segments[0].fileName, result, append);
			}
			return null;
		}

		/**
		 * Runs on UI thread
		 */
		protected void onSaveDone(Void result) {
			// Runs after each save, continuing the queue so only one save is in flight at a time.
			processQueue();
		}

		// AsyncTask "overrides"
		@Override
		protected Void doInBackground(StudySegment... params) {
			return saveText(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onSaveDone(result);
		}
	}

	private class DownloadTask extends AsyncTask<StudySegment, Void, Boolean> {

		/**
		 * Runs on worker thread
		 */
		protected Boolean downloadAudio(StudySegment... segments) {
			// Resolves the segment's URL and hands it to the player on the worker thread.
			return player.loadFile(getSourceUrl(segments[0]), false);
		}

		/**
		 * Runs on UI thread
		 */
		protected void onDownloadDone(Boolean result) {
		}

		// AsyncTask "overrides"
		@Override
		protected Boolean doInBackground(StudySegment... params) {
			return downloadAudio(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onDownloadDone(result);
		}
	}

	private class StatsTask extends AsyncTask<Void, Void, Void> {
		protected Void sendStats(Void... arg0) {
			if (DTBApplication.isNetworkAvailable()) {
				// For series 2, study 5, the key is "2-5-" plus the language code.
				String studyStr = Integer.toString(series);
				String chapterStr = Integer.toString(study);
				String key = studyStr + "-" + chapterStr + "-"
						+ DTBApplication.getLangCode();
				// Only submit if a different study/chapter
				if (!lastKey.equals(key)) {
					boolean ok = true;
					// lastKey is updated before sending, so a failed send is not retried for the
					// same study.
					lastKey = key;
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(
							"http://stats.example/dtbappst/");
					httpclient.getParams().setParameter(
							CoreProtocolPNames.USER_AGENT,
							System.getProperty("http.agent"));
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("src",
							"DTB-ST-83x"));
					nameValuePairs.add(new BasicNameValuePair("UID",
							DTBApplication.getDeviceUid()));
					nameValuePairs.add(new BasicNameValuePair("language",
							DTBApplication.getLangCode()));
					nameValuePairs
							.add(new BasicNameValuePair("series", studyStr));
					nameValuePairs
							.add(new BasicNameValuePair("study", chapterStr));
					nameValuePairs.add(new BasicNameValuePair("vers",
							Integer.toString(49)));
					try {
						httppost.setEntity(new UrlEncodedFormEntity(
								nameValuePairs));
					} catch (UnsupportedEncodingException e1) {
						// On an encoding failure no request is made, but the connection manager
						// below is still shut down.
						ok = false;
					}
					if (ok) {
						try {
							// Send errors and the response are ignored; the report is
							// fire-and-forget.
							httpclient.execute(httppost);
						} catch (IOException e) {
						}
					}
					// Frees the connection that the report used.
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		// AsyncTask "overrides"
		@Override
		protected Void doInBackground(Void... params) {
			return sendStats(params);
		}
		// End of AsyncTask "overrides"
	}

	// Private methods
	private String readFile(File file) {
		// Lines are joined without separators; a missing file or read error yields "" (or what was
		// read so far), which callers treat as not cached.
		String result = "";
		String line;
		try {
			BufferedReader br = new BufferedReader(new FileReader(file), 8192);
			while ((line = br.readLine()) != null) {
				result += line;
			}
			br.close();
		} catch (IOException e) {
		}
		return result;
	}

	public static String getSourceUrl(StudySegment segment) {
		String result = "";
		// An unrecognised source leaves the URL as "".
		switch (getAudioSource(segment.series)) {
		case "NS":
			result = DTBApplication.resources.getString(R.string.UCDownloadHdr)
					+ segment.fileName;
			break;
		case "FCBH":
			result = new DbtClient().getAudioPath(segment.book, segment.chapter);
			break;
		case "ESV":
			if (Build.VERSION.SDK_INT >= 21) {
				result = EsvClient.getInstance().getAudioUrl(segment.label);
			} else {
				// Older devices use pre-hosted MP3s
				result = "https://s3-eu-west-1.amazonaws.com/files.example/audio-en/"
						+ segment.fileName;
			}
			break;
		case "AWS":
			result = StudyClient.getInstance().getAudioUrl(segment.series,
					segment.study, DTBApplication.getLangCode());
		}
		return result;
	}

	// End of private methods

	private StudyManager(AudioPlayer player) {
		this.player = player;
		init();
	}

	public static StudyManager getInstance() {
		if (instance == null) {
			AudioPlayer player = AudioPlayer.getInstance(null);
			instance = new StudyManager(player);
		}
		return instance;
	}

	public static StudyManager getInstance(AudioPlayer player) {
		if (instance == null) {
			instance = new StudyManager(player);
		}
		return instance;
	}

	/**
	 * Writes under dtbDir; the finally block closes the writer even if write fails, and IO errors
	 * are swallowed.
	 */
	private void writeFile(String fileName, String data, boolean append) {
		try {
			FileWriter fw = new FileWriter(DTBApplication.dtbDir + "/"
					+ fileName, append);
			try {
				fw.write(data);
			} finally {
				fw.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Appends one study's audio segments, then its text segments, to the given list. The
	 * "seriesN_studyM" array is read for every source except AWS; entries containing a space are
	 * labels "book chapter start end". A missing array throws NotFoundException, which is caught,
	 * leaving whatever was already added.
	 */
	private void addSegments(List<StudySegment> segments, int series, int study) {
		String source = getAudioSource(series);
		String textSource = getTextSource();
		String title = "";
		// ESV segments carry the study title as their label
		if (source.equals("ESV")) {
			title = EsvClient.getStudyTitle(series, study);
		}
		try {
			StudySegment segment;
			String name = "";
			String[] result = null;
			// AWS needs no array, so name stays "" and the segment parses no label.
			if (!source.equals("AWS")) {
				int id = getArrayId(series, study);
				result = DTBApplication.resources.getStringArray(id);
				name = result[0];
			}
			if (source.equals("ESV") || source.equals("NS")
					|| source.equals("AWS")) {
				segment = new StudySegment(series, study, name, 0, 0);
				if (source.equals("ESV"))
					segment.setLabel(title);
				segments.add(segment);
			} else if (source.equals("FCBH")) {
				// Load the list of file labels
				for (int i = 0; i < result.length; i++) {
					String item = result[i];
					if (item.contains(" ")) {
						segment = new StudySegment(this.series, study, item, 0,
								i);
						segments.add(segment);
					}
				}
			}

			// ESV and AWS text is a single segment; other sources get one segment per label entry,
			// and nothing if no array was read.
			if (textSource.equals("ESV") || textSource.equals("AWS")) {
				segment = new StudySegment(this.series, study, name, 1, 0);
				if (textSource.equals("ESV"))
					segment.setLabel(title);
				segments.add(segment);
			} else if (result != null) {
				for (int j = 0; j < result.length; j++) {
					String item = result[j];
					if (item.contains(" ")) {
						segment = new StudySegment(this.series, study, item, 1,
								j);
						segments.add(segment);
					}
				}
			}
		} catch (Resources.NotFoundException e) {
		}
	}

	private boolean fileExists(String name) {
		File file = new File(DTBApplication.dtbDir, name);
		return file.exists();
	}

	/**
	 * Returns the segments of this study's text or audio
	 * 
	 * @param series
	 *            , study, type (0=audio, 1=text)
	 * @return list of the segments
	 */
	private ArrayList<StudySegment> buildTasks(int series, int study, int type) {
		// FCBH yields a segment for every array entry, with no space filter, unlike addSegments;
		// ESV yields one from the first entry with the title as label; other sources yield one
		// unlabelled segment. null is returned only when the array is missing, and openStudy and
		// commitPendingStudy treat that as failure.
		String source;
		ArrayList<StudySegment> segmentList = new ArrayList<StudySegment>();
		if (type == 0) {
			source = getAudioSource(series);
		} else {
			source = getTextSource();
		}
		if (source.equals("FCBH") || source.equals("ESV")) {
			try {
				int id = getArrayId(series, study);
				String[] result = DTBApplication.resources.getStringArray(id);
				StudySegment segment;
				if (source.equals("FCBH")) {
					// Load the list of file labels
					for (int i = 0; i < result.length; i++) {
						String item = result[i];
						segment = new StudySegment(series, study, item, type,
								i);
						segmentList.add(segment);
					}
				} else {
					segment = new StudySegment(series, study, result[0], type,
							0);
					segment.setLabel(EsvClient.getStudyTitle(this.series, study));
					segmentList.add(segment);
				}
			} catch (Resources.NotFoundException e) {
				return null;
			}
		} else {
			segmentList.add(new StudySegment(series, study, "", type, 0));
		}
		return segmentList;
	}

	private void loadPreferences(Boolean buildFull) {
		// loadSeries may reset series to 1 if the saved series has no array, so study is checked
		// against the reloaded names.
		series = DTBApplication.prefs.getInt("curSeries", 1);
		loadSeries(series);
		study = DTBApplication.prefs.getInt("curStudy", 1);
		// Bounds check
		if (study > studyNames.length || study == 0) {
			study = 1;
		}
		// Only init passes true, opening and marking the study; setSeries passes false to reload
		// arrays alone.
		if (buildFull) {
			openStudy(series, study);
		}
	}

	// Plays the study from the SD card or downloads it if that fails
	private void ensureDownloaded(StudySegment primarySegment) {
		boolean done = false;
		// Stop any current playback
		player.stop();
		// A failed local play falls through to the download, as does a missing file.
		if (fileExists(primarySegment.fileName)) {
			done = player.playFromSdCard(primarySegment.fileName);
		}
		if (!done) {
			player.notifyUnavailable();
			// Download missing file(s)
			new DownloadTask().execute(primarySegment);
		}
	}

	private String fetchText(StudySegment segment) {
		// ESV uses the segment label, set to the study title, on API 21 and up; older devices and
		// AWS go through StudyClient; FCBH uses the lazily made DbtClient with book, chapter and
		// verses; any other source returns "".
		String source = DTBApplication.resources.getString(R.string.textsrc);
		String text = "";
		if (source.equals("ESV") && Build.VERSION.SDK_INT >= 21) {
			text = EsvClient.getInstance().getPassage(segment.label);
		} else if (source.equals("AWS") || source.equals("ESV")) {
			// Older devices fetch ESV text from the study server
			text = StudyClient.getInstance().getHtmlText(segment.series,
					segment.study, DTBApplication.getLangCode());
		} else if (source.equals("FCBH")) {
			if (dbtClient == null) {
				dbtClient = new DbtClient();
			}
			text = dbtClient.getVerseText(segment.book, segment.chapter,
					segment.startVerse, segment.endVerse);
		}
		return text;
	}

	private void loadSeries(int seriesIn) {
		int studyArrayId;
		int resId;
		// References show only when the showRef string is exactly "Y".
		showReferences = DTBApplication.resources.getString(R.string.showRef)
				.equals("Y");
		// Series 3 uses the arrays "series3", "series3_titles" and "series3References".
		String strSeries = "series" + Integer.toString(seriesIn);
		String strSeriesReferences;
		studyArrayId = DTBApplication.resources.getIdentifier(strSeries,
				"array", DTBApplication.packageName);
		// getIdentifier returns 0 for an unknown name, so a missing series falls back to series 1
		// and overwrites the field.
		if (studyArrayId == 0) {
			series = 1;
			strSeries = "series" + Integer.toString(series);
			studyArrayId = DTBApplication.resources.getIdentifier(strSeries,
					"array", DTBApplication.packageName);
		}
		// Name of the references array
		strSeriesReferences = strSeries + "References";

		// Load study name array
		studyNames = DTBApplication.resources.getStringArray(studyArrayId);

		// Load array of study titles
		String strSeriesTitles = strSeries + "_titles";
		resId = DTBApplication.resources.getIdentifier(strSeriesTitles,
				"array", DTBApplication.packageName);
		studyTitles = DTBApplication.resources.getStringArray(resId);

		// Load array of study references
		resId = DTBApplication.resources.getIdentifier(strSeriesReferences,
				"array", DTBApplication.packageName);
		studyReferences = DTBApplication.resources.getStringArray(resId);
	}

	private boolean openStudy(int seriesIn, int studyIn) {
		boolean result = false;
		ArrayList<StudySegment> firstSegments;
		// Cleared first, so a failed open leaves studyLoaded false while series and study keep
		// their old values.
		studyLoaded = false;

		player.notifyUnavailable();
		firstSegments = buildTasks(seriesIn, studyIn, 0);

		if (firstSegments != null) {
			studyLoaded = true;
			series = seriesIn;
			study = studyIn;
			// pendingStudy tracks the opened study so a following commitPendingStudy is a no-op.
			pendingStudy = studyIn;
			savePreferences(seriesIn, studyIn);
			ensureDownloaded(firstSegments.get(0));

			result = true;
		}
		return result;
	}

	private static String getAudioSource(int series) {
		String source = "";
		// Series 1 always uses audiosrc; higher series use audiosrcmulti unless it is empty.
		if (series > 1) {
			source = DTBApplication.resources.getString(R.string.audiosrcmulti);
		}
		if (source.equals("")) {
			source = DTBApplication.resources.getString(R.string.audiosrc);
		}
		return source;
	}

	private void savePreferences(int seriesIn, int studyIn) {
		SharedPreferences.Editor editor = DTBApplication.prefs.edit();
		editor.putInt("curSeries", seriesIn);
		editor.putInt("curStudy", studyIn);
		// Add a flag so we can show the read status of each study
		editor.putString(StudySegment.getCompleteKey(seriesIn, studyIn), "Y");
		editor.commit();
	}

	private int getArrayId(int series, int study) {
		int id;
		// Series 2, study 4 gives "series2_study4"; the id is 0 if no such array exists.
		String resNum = "series" + Integer.toString(series) + "_study"
				+ Integer.toString(study);
		id = DTBApplication.resources.getIdentifier(resNum, "array",
				DTBApplication.packageName);
		return id;
	}

	private void init() {
		this.loadPreferences(true);
	}

	private static String getTextSource() {
		return DTBApplication.resources.getString(R.string.textsrc);
	}

	private void processQueue() {
		if (listener != null) {
			// Reports done and total first; with 6 queued and 4 left it reports (2, 6).
			listener.onProgress(totalCount - queue.size(), totalCount);
		}
		if (queue.size() > 0) {
			StudySegment segment = queue.remove(0);
			if (segment.type == 1) {
				// Type 1 (text) goes to SaveTask, type 0 (audio) to the player.
				new SaveTask().execute(segment);
			} else if (segment.type == 0) {
				player.download(segment);
			}
		} else {
			// Done
			player.clearPendingIndex();
			// Resetting totalCount lets startDownload or downloadAll begin a new run.
			totalCount = 0;
		}
	}

	/**
	 * Pings the stats server
	 */
	private void reportUsage() {
		new StatsTask().execute();
	}

	public String getStudyText(Boolean cache) {
		File file;
		String text = "";
		String lang = DTBApplication.getLangCode();
		String filename = StudySegment.getFileName(series, study, 0, 1);
		// Every call reports usage, but StatsTask skips a key it has just sent.
		reportUsage();
		// Arabic texts are read from the bundled assets first
		if (lang.equals("ar") || lang.equals("ar_MA")) {
			// For the two listed Arabic codes, bundled assets are tried before the cache and the
			// network.
			text = DTBApplication.readAssetText(filename);
		}
		if (text.equals("")) {
			file = new File(DTBApplication.dtbDir, filename);
			if (file.exists()) {
				text = readFile(file);
			}
			fromFile = false;
		} else {
			fromFile = true;
		}
		// Segments are fetched one after another on the calling thread and concatenated in order.
		if (text.equals("")) {
			// Get the required segments & create task object
			ArrayList<StudySegment> requiredSegments = buildTasks(series,
					study, 1);
			// Fetch the text of each segment
			if (requiredSegments != null) {
				int size = requiredSegments.size();
				for (int i = 0; i < size; i++) {
					StudySegment segment = requiredSegments.get(i);
					String fileData = fetchText(segment);
					text += fileData;
				}
				if (text.length() > 0 && cache) {
					writeFile(filename, text, false);
				}
			}
		}
		if (text.equals("")) {
			// Empty text from every source gives the NotConnected message instead of "".
			text = DTBApplication.resources.getString(R.string.NotConnected);
		}
		return text;
	}

	// Section: public methods to be called from elsewhere

	@Override
	public void onProgress(int max, int current, int secs) {
		if (listener != null) {
			listener.onProgress(max, current, secs);
		}
	}

	@Override
	public void onProgress(int max) {
		if (listener != null) {
			listener.onProgress(max);
		}
		// Each call advances the bulk queue by one segment.
		processQueue();
	}

	@Override
	public void onProgress(int min, int max) {
		// Not implemented
	}

	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}

	public void resetStudy() {
		String[] seriesTitles = DTBApplication.resources
				.getStringArray(R.array.series_titles);
		if (series > seriesTitles.length) {
			series = 1;
		}
		// -1 never equals a valid pendingStudy, so the next commitPendingStudy always reloads.
		study = -1;
	}

	public void preloadStudy(int series, int study) {
		List<StudySegment> segments = new ArrayList<StudySegment>();
		// Deletes the cached file of each segment of that study, so later access fetches it again.
		addSegments(segments, series, study);
		if (segments != null) {
			int size = segments.size();
			for (int i = 0; i < size; i++) {
				DTBApplication.deleteDtbFile(segments.get(i).fileName);
			}
		}
	}

	public boolean setPendingStudy(int study) {
		// Accepts only 1 to the number of studies in the loaded series.
		if (study > 0 && study <= studyNames.length) {
			pendingStudy = study;
			return true;
		} else {
			return false;
		}
	}

	public File getStudyFile() {
		// The part-0 audio file, or null when it is not cached.
		File file = new File(DTBApplication.dtbDir,
				StudySegment.getFileName(series, study, 0, 0));
		if (file.exists()) {
			return file;
		} else {
			return null;
		}
	}

	public void startDownload(int series, int study) {
		// Ignored while a run is active, so runs never overlap.
		if (totalCount == 0) {
			player.setDownloadListener(this);
			queue = new ArrayList<StudySegment>();
			addSegments(queue, series, study);
			totalCount = queue.size();
			processQueue();
		}
	}

	public boolean setSeries(int seriesIn) {
		boolean result = false;
		// Saves the new series with study 1 and reloads its arrays without opening a study, so no
		// study is flagged complete. pendingStudy is left as it was.
		if (seriesIn != series) {
			// loadPreferences may reset series to 1 if the new series has no array.
			DTBApplication.prefs.edit().putInt("curSeries", seriesIn).putInt("curStudy", 1).commit();
			loadPreferences(false);
			study = -1;
			result = true;
		}
		return result;
	}

	public Boolean isShowingReferences() {
		return showReferences;
	}

	public String getReference() {
		// Requires study from 1 to the array length; with study -1 this index is out of range.
		return studyReferences[study - 1];
	}

	public String getTitle() {
		return studyTitles[study - 1];
	}

	public String getStudyName() {
		return studyNames[study - 1];
	}

	public ArrayList<String[]> getStudyList() {
		ArrayList<String[]> studyList = new ArrayList<String[]>();
		String[] item;
		int size = studyNames.length;
		for (int i = 0; i < size; i++) {
			item = new String[6];
			item[0] = studyTitles[i];
			item[1] = studyNames[i];
			// A reference "R" is shown as "(R)"; off or blank gives "".
			if (showReferences && !studyReferences[i].equals("")) {
				item[2] = "(" + studyReferences[i] + ")";
			} else {
				item[2] = "";
			}
			// Does it exist in the cache?
			String filename = StudySegment
					.getFileName(series, i + 1, 0, 1);
			// Index 3 marks a cached text file and index 4 a cached part-0 audio file.
			if (fileExists(filename)) {
				item[3] = "Y";
			} else {
				item[3] = "N";
			}
			filename = StudySegment.getFileName(series, i + 1, 0, 0);
			if (fileExists(filename)) {
				item[4] = "Y";
			} else {
				item[4] = "N";
			}
			// Completion flag saved by savePreferences, "N" if never opened.
			item[5] = DTBApplication.prefs.getString(
					StudySegment.getCompleteKey(series, i + 1), "N");
			studyList.add(item);
		}
		return studyList;
	}

	public boolean nextStudy() {
		// Returns false without change at the last study.
		if (study < studyNames.length) {
			return openStudy(series, study + 1);
		} else {
			return false;
		}
	}

	public boolean previousStudy() {
		// Returns false without change at study 1.
		if (study > 1) {
			return openStudy(series, study - 1);
		} else {
			return false;
		}
	}

	public void preloadAll() {

		// Clears the cache for every study of the current series.
		for (int i = 1; i <= studyNames.length; i++) {
			this.preloadStudy(series, i);
		}
	}

	public boolean commitPendingStudy() {
		Boolean ok = false;
		// Only switch if the pending study differs from the current one
		if (pendingStudy != study) {
			// study is -1 after resetStudy or setSeries, so the arrays and DbtClient labels are
			// reloaded first.
			if (study == -1) {
				loadSeries(series);
				if (dbtClient == null) {
					dbtClient = new DbtClient();
				}
				dbtClient.loadLabels();
			}
			study = pendingStudy;
			ArrayList<StudySegment> firstSegments = buildTasks(series, study, 0);
			if (firstSegments != null) {
				studyLoaded = true;
				savePreferences(series, study);
				ensureDownloaded(firstSegments.get(0));
				savePreferences(series, study);
				ok = true;
			}
		}
		return ok;
	}

	/**
	 * Queues every study of the current series as one run, so progress covers them all.
	 */
	public void downloadAll() {
		if (totalCount == 0) {
			player.setDownloadListener(this);
			queue = new ArrayList<StudySegment>();
			for (int i = 1; i <= studyNames.length; i++) {
				addSegments(queue, this.series, i);
			}
			totalCount = queue.size();
			processQueue();
		}
	}

	public void markAllIncomplete() {
		String key;
		SharedPreferences.Editor editor = DTBApplication.prefs.edit();
		// Only the preferences change; the series and study fields are left as they are.
		editor.putInt("curSeries", this.series);
		editor.putInt("curStudy", 1);
		for (int i = 1; i <= studyNames.length; i++) {
			key = StudySegment.getCompleteKey(this.series, i);
			editor.putString(key, "N");
		}
		editor.commit();
	}

	/**
	 * @return array list of required audio and text file names or null if they
	 *         aren't all available
	 */
	public ArrayList<String> getRequiredFiles() {
		// Names the text file and the audio file(s) for each study of the current series; if any
		// file is missing the whole result is null. For example, two non-FCBH studies give four
		// names.
		ArrayList<String> fileNames = new ArrayList<String>();
		String source = getAudioSource(this.series);
		for (int i = 1; i <= studyNames.length; i++) {
			if (source.equals("FCBH")) {
				// FCBH is special because the audio is in multiple parts
				int id = getArrayId(this.series, i);
				String[] result = DTBApplication.resources.getStringArray(id);
				// FCBH adds one audio name per array entry, numbered by its index.
				fileNames.add(StudySegment.getFileName(this.series, i, 0, 1));
				for (int j = 0; j < result.length; j++) {
					fileNames.add(StudySegment
							.getFileName(this.series, i, j, 0));
				}
			} else {
				fileNames.add(StudySegment.getFileName(this.series, i, 0, 1));
				fileNames.add(StudySegment.getFileName(this.series, i, 0, 0));
			}
		}
		// Check each file is there
		for (String name : fileNames) {
			if (!fileExists(name)) {
				fileNames = null;
				break;
			}
		}
		return fileNames;
	}

	public int getSeries() {
		return series;
	}

}
