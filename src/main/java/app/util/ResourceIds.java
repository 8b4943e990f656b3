/*
 * Holds Android string resource ids and numeric language codes in static fields that are not
 * final. Any code can reassign them. TextUtil's static initializer reads resId0 and resId16
 * through resId21, resolving each through BaseWriter.stringOrDefault with an empty default.
 */
package app.util;

public final class ResourceIds
{
	/**
	 * Each value is a generated R.string constant, so an id is only valid for this build's
	 * resources. The suffix is only an index and says nothing about the string's content.
	 */
	public static int resId0 = R.string.group_name_special;
	public static int resId1 = R.string.pref_title;
	public static int resId2 = R.string.pref_warning_no_history;
	public static int resId3 = R.string.pref_summary_cached_count;
	public static int resId4 = R.string.pref_title_clear_all_logs;
	public static int resId5 = R.string.pref_title_clear_logs;
	public static int resId6 = R.string.pref_summary_clear_logs;
	public static int resId7 = R.string.pref_summary_clear_unread;
	public static int resId8 = R.string.pref_title_sort_order;
	public static int resId9 = R.string.pref_title_home_page;
	public static int resId10 = R.string.pref_title_default_alarm_presence;
	public static int resId11 = R.string.pref_title_new_lines_device;
	public static int resId12 = R.string.pref_title_new_lines_group;
	public static int resId13 = R.string.pref_title_shared;
	public static int resId14 = R.string.pref_title_language_chinese;
	public static int resId15 = R.string.pref_title_language_english;
	public static int resId16 = R.string.pref_visibilities;
	public static int resId17 = R.string.time_all;
	public static int resId18 = R.string.time_hour;
	public static int resId19 = R.string.time_week;
	public static int resId20 = R.string.time_month;
	public static int resId21 = R.string.time_year;

	/** Language name ids; AppLanguage accepts them but does not store them. */
	public static int languageAuto = 0;
	/**
	 * The codes run consecutively from 0 for languageAuto to 14, one per name, with no gaps or
	 * duplicates. Any code keyed by these numbers would see new meanings if they were renumbered.
	 */
	public static int languageSimplifiedChinese = 1;
	public static int languageTraditionalChinese = 2;
	public static int languageEnglish = 3;
	public static int languageKorean = 4;
	public static int languagePortugal = 5;
	public static int languageJapanese = 6;
	public static int languageGerman = 7;
	public static int languageItalian = 8;
	public static int languageFrance = 9;
	public static int languageSpanish = 10;
	public static int languageRussia = 11;
	public static int languageNederlands = 12;
	public static int languageNorway = 13;
	public static int languageVietnam = 14;
	
}
