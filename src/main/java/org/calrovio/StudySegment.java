/*
 * Holds one downloadable piece of a study: series, study, type (0 audio, 1 text), part and a
 * passage parsed from a "book chapter start end" label, plus the display label and cache file name
 * derived from them. The static helpers getFileName and getCompleteKey also build cache file names
 * and completion preference keys for StudyManager.
 */
package org.calrovio;

/**
 * A class to track information about a segment of a study
 */
class StudySegment {
	public String book;
	public String chapter;
	public String startVerse;
	public String endVerse;
	public int part;
	public int series;
	public int study;
	public String label;
	public int type;
	public String fileName;

	public StudySegment(int series, int study, String label, int type, int part) {
		String book = "";
		String chapter = "";
		String startVerse = "";
		String endVerse = "";
		// A non-empty label must have at least four space-separated tokens, or indexing throws; an
		// empty label leaves the passage fields "".
		if (!label.equals("")) {
			String[] parts = label.split(" ");
			book = parts[0];
			chapter = parts[1];
			startVerse = parts[2];
			endVerse = parts[3];
		}
		this.init(series, study, book, chapter, type, part, startVerse, endVerse);
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public static String getCompleteKey(int series, int study) {
		// Series 2, study 5 gives "series2_study5_ln_" plus the current language and "_complete".
		return "series" + Integer.toString(series) + "_study"
				+ Integer.toString(study) + "_ln_"
				+ DTBApplication.getCurrentLang() + "_complete";
	}

	public static String getFileName(int series, int study, int part, int type) {
		// Series 1, study 3, part 2 audio gives "1s3-2-" plus the language code and ".mp3"; text
		// ignores part and always uses "-0-".
		String part1 = Integer.toString(series) + "s" + Integer.toString(study)
				+ "-";
		String part2;
		if (type == 0) {
			part2 = Integer.toString(part);
		} else {
			part2 = "0";
		}
		String itemName;
		// Text for language code ar_MA shares the "-ar" file name, so both Arabic codes use one
		// text file.
		if (DTBApplication.getLangCode().equals("ar_MA") && type == 1) {
			itemName = part1 + part2 + "-ar";
		} else {
			itemName = part1 + part2 + "-" + DTBApplication.getLangCode();
		}
		if (type == 0) {
			itemName += ".mp3";
		} else {
			itemName += ".txt";
		}
		return itemName;
	}

	private void init(int series, int study, String book, String chapter,
			int type, int part, String startVerse, String endVerse) {
		this.series = series;
		this.study = study;
		this.book = book;
		this.chapter = chapter;
		this.type = type;
		this.part = part;
		this.startVerse = startVerse;
		this.endVerse = endVerse;
		// A verse of "0" shows only the chapter; otherwise "3 1 8" after the book gives "3:1-8".
		// setLabel may replace this later.
		if (startVerse.equals("0") || endVerse.equals("0")) {
			this.label = this.chapter;
		} else {
			this.label = this.chapter + ":" + this.startVerse + "-"
					+ this.endVerse;
		}
		this.fileName = StudySegment.getFileName(series, study, part, type);
	}
}
