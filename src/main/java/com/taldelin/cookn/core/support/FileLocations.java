/*
 * Works out, once when the class is first loaded, the folder paths, file names and web addresses
 * the rest of the application reads as static fields. Many names are plain constants. The static
 * block builds the rest in a fixed order: workspace path, install path, backup folder, update site
 * and content base, then every derived folder path, template name, File object and update address.
 * The workspace and install roots come from the Eclipse platform locations, or from system
 * properties in test mode. Each later value is built from earlier ones, so moving a step can leave
 * a field null. On macOS, loading the class also creates folders on disk.
 */
package com.taldelin.cookn.core.support;

import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.util.Version;
import com.taldelin.cookn.sync.model.CloudAccount;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.ui.PlatformUI;

/**
 * Holds only static members and cannot be instantiated. Every non-constant value is frozen when
 * the static block finishes, except the two non-final fields, and changing those later does not
 * update anything derived from them.
 */
public final class FileLocations {

	public static final String PARTNERS_URL_PART = "partners/";
	public static final String CTERMS_URL = "http://www.vendor.example/searchterms.php";
	public static final String CDATES_URL = "http://www.vendor.example/searchdates.php";
	public static final String UPGRADE_COOKN_OFFER_URL = "http://www.vendor.example/cookn-browser-upgrade12.html?CID=";
	public static final String UPGRADE_COOKN_LITE_URL = "http://www.vendor.example/cookn-browser-upgrade12.html";
	public static final String UPGRADE_COOKN_URL = "http://vendor.example/cookn-upgrade.php";
	public static final String BREVILLE_BRANDING_URL = "http://www.brandpartner.example/";

	/**
	 * Private so that no caller can create an instance.
	 */
	private FileLocations() {
	}
	
	/**
	 * Evaluated once at class load, so the platform check is not repeated later. Any system that
	 * is not macOS gets the Windows fonts folder.
	 */
	public static final String FONT_LOCATION = PlatformSupport.isMac() ? "/Library/Fonts" : "C:\\Windows\\Fonts";
	
	public static final String DATA_FOLDER_NAME = "data";
	public static final String MEDIA_FOLDER_NAME = "media";
	public static final String CONTENT_FOLDER_NAME = "startpage";
	
	public static final String WORKSPACE_PARENT_FOLDER_NAME = "Cook'n10";
	public static final String WORKSPACE_FOLDER_NAME = "Workspace";
	public static final String BACKUP_FOLDER_NAME = "Cook'n Backups";
	public static final String RECIPE_ARCHIVE_FOLDER_NAME = "Recipe Archive";
	public static final String DOWNLOAD_FOLDER_NAME = "Download";
	public static final String HTML_FILES_FOLDER_NAME = "HTML_files";
	public static final String TEMP_FOLDER_NAME = "temp";
	public static final String SYNC_FOLDER_NAME = "sync";
	public static final String SYNC_CACHE_FOLDER_NAME = "cache";
	public static final String WEB_RESOURCES_FOLDER_NAME = "web-resources";
	public static final String THEME_FOLDER_NAME = "themes";
	public static final String PINTEREST_RSS_FOLDER_NAME = "pin_rss";
	public static final String FEED_RSS_FOLDER_NAME = "feed_rss";
	/**
	 * A relative path with the platform separator, for example "themes/preview" on macOS, to be
	 * appended to some base folder.
	 */
	public static final String PREVIEW_FOLDER_NAME = THEME_FOLDER_NAME + File.separator + "preview";
	
	public static final String EXTENSION_PLUGIN_ID = "com.taldelin.cookn.extension";
	public static final String CORE_PLUGIN_ID = "com.taldelin.cookn.core";
	public static final String FOP_PLUGIN_ID = "com.taldelin.cookn.fop";
	public static final String HELP_PLUGIN_ID = "com.taldelin.cookn.help";
	public static final String LIB_COMMON_PLUGIN_ID = "com.taldelin.cookn.lib.common";
	public static final String LIB_DATASTORE_PLUGIN_ID = "com.taldelin.cookn.lib.datastore";
	public static final String LIB_HTMLUNIT_PLUGIN_ID = "com.taldelin.cookn.lib.htmlunit";
	public static final String LIB_HTTP_PLUGIN_ID = "com.taldelin.cookn.lib.http";
	public static final String LIB_IMAGE_PLUGIN_ID = "com.taldelin.cookn.lib.image";
	public static final String LIB_JSON_PLUGIN_ID = "com.taldelin.cookn.lib.json";
	public static final String LIB_MEDIA_PLUGIN_ID = "com.taldelin.cookn.lib.media";
	public static final String LIB_MISC_PLUGIN_ID = "com.taldelin.cookn.lib.misc";
	public static final String LIB_ORM_PLUGIN_ID = "com.taldelin.cookn.lib.orm";
	public static final String LIB_PRINT_PLUGIN_ID = "com.taldelin.cookn.lib.print";
	public static final String LIB_REST_PLUGIN_ID = "com.taldelin.cookn.lib.rest";
	public static final String LIB_SOCIAL_PLUGIN_ID = "com.taldelin.cookn.lib.social";
	public static final String LIB_SPRING_PLUGIN_ID = "com.taldelin.cookn.lib.spring";
	public static final String LIB_XML_PLUGIN_ID = "com.taldelin.cookn.lib.xml";
	public static final String OCR_PLUGIN_ID = "com.taldelin.cookn.ocr";
	public static final String PINTEREST_PLUGIN_ID = "com.taldelin.cookn.pinterest";
	public static final String UI_PLUGIN_ID = "com.taldelin.cookn.ui";
	public static final String WORD_PLUGIN_ID = "com.taldelin.cookn.word";
	public static final String PDF4ECLIPSE_PLUGIN_ID = "de.vonloesch.pdf4eclipse";
	public static final String JODA_MONEY_PLUGIN_ID = "org.joda.money";
	public static final String JPEDAL_PLUGIN_ID = "org.jpedal.pdf";
	public static final String XULRUNNER_32_PLUGIN_ID = "com.taldelin.cookn.xulrunner.win32.x86";
	public static final String XULRUNNER_64_PLUGIN_ID = "com.taldelin.cookn.xulrunner.win32.x86.64";
	public static final String LIB_PAYMENT_PLUGIN_ID = "com.taldelin.cookn.lib.payment";
	public static final String PAYMENT_PLUGIN_ID = "com.taldelin.cookn.payment";
	public static final String JEEEYUL_PLUGIN_ID = "net.jeeeyul.eclipse.themes";
	public static final String JEEEYUL_UI_PLUGIN_ID = "net.jeeeyul.eclipse.themes.ui";
	
	/**
	 * Starts with a separator so it can be appended straight onto a folder path that does not end
	 * in one.
	 */
	public static final String WIN_BACKUP_INI = File.separator + "Cook'n_backup.ini";
	public static final String COOKN_INI = "Cook'n.ini";
	public static final String BACKUP_COOKN_INI = "Cook'n_backup.ini";
	
	/**
	 * Absolute workspace folder, always ending in the platform separator. The other
	 * workspace-relative paths below are made by plain string concatenation onto it.
	 */
	public static final String WORKSPACE_FOLDER_PATH;
	/**
	 * Same text as WORKSPACE_FOLDER_PATH with every backslash turned into a forward slash, for
	 * places that need URL-style separators.
	 */
	public static final String WORKSPACE_FOLDER_PATH_FORWARDSLASH;
	/**
	 * The workspace's parent folder plus a separator. The download, HTML-files and recipe-archive
	 * folders sit here, beside the workspace rather than inside it.
	 */
	public static final String WORKSPACE_PARENT_FOLDER_PATH;
	/**
	 * Not final, so it can be reassigned after load, but BACKUP_FOLDER_FILE keeps the value set
	 * during class initialisation.
	 */
	public static String BACKUP_FOLDER_PATH;
	public static final String INSTALLATION_FOLDER_PATH;
	public static final String USER_DOCUMENTS_FOLDER_PATH;
	/**
	 * Not final. The update addresses UPDATE_PROPERTIES_URL through PLUGINS_URL are concatenated
	 * from it once, so reassigning it later does not change them.
	 */
	public static String UPDATE_SITE_URL;
	public static final String SAMPLER_FILENAME;
	public static final String COOKN_CONTENT_BASE_URL;
	
	public static final String DATA_FOLDER_PATH;
	public static final String MEDIA_FOLDER_PATH;
	public static final String TEMP_FOLDER_PATH;
	public static final String SYNC_FOLDER_PATH;
	public static final String SYNC_CACHE_FOLDER_PATH;
	public static final String CONTENT_FOLDER_PATH;
	public static final String WEB_RESORCES_PATH;
	public static final String FEED_RSS_FOLDER_PATH;
	public static final String DOWNLOAD_FOLDER_PATH;
	public static final String HTML_FILES_FOLDER_PATH;
	public static final String PINTEREST_RSS_FOLDER_PATH;
	public static final String RECIPE_ARCHIVE_FOLDER_PATH;
	public static final String MEMORIZED_CAPTURE_PHOTOS_DIR = "MemorizedCapturePhotos";
	/**
	 * Built from MEMORIZED_CAPTURE_PHOTOS_DIR with a trailing slash, so callers can append a file
	 * name directly.
	 */
	public static final String MEMORIZED_CAPTURE_PHOTOS_PATH = "http://www.vendor.example/" + MEMORIZED_CAPTURE_PHOTOS_DIR + '/';

	/**
	 * The template names left without an initialiser here are chosen in the static block by
	 * product version or platform. The ones with literals are the same for every version.
	 */
	public static final String CATEGORY_TEMPLATE_FILENAME;
	public static final String CATEGORIES_TEMPLATE_FILENAME;
	public static final String SMART_FOLDERS_TEMPLATE_FILENAME = "smart-folders-12.0.0.ftl";
	public static final String SMART_FOLDER_TEMPLATE_FILENAME = "smart-folder-13.0.0.ftl";
	public static final String SHOPPING_LISTS_TEMPLATE_FILENAME = "shopping-lists-13.0.0.ftl";
	public static final String LIBRARY_TEMPLATE_FILENAME;
	public static final String STARTPAGE_TRIAL_TEMPLATE_FILENAME;
	public static final String STARTPAGE_EXTERNAL_V13_TEMPLATE_FILENAME;
	public static final String STARTPAGE_INTERNAL_V13_TEMPLATE_FILENAME;
	public static final String STARTPAGE_EXTERNAL_TEMPLATE_FILENAME;
	public static final String STARTPAGE_INTERNAL_TEMPLATE_FILENAME;
	public static final String STARTPAGE_TEMPLATE_FILENAME;
	public static final String STARTPAGE_TEST_DRIVE_TEMPLATE_FILENAME = "startpage-test-drive-12.5.5.ftl";
	public static final String SEARCH_RESULTS_TEMPLATE_FILENAME;
	public static final String MENUS_TEMPLATE_FILENAME;
	public static final String MENU_TEMPLATE_FILENAME = "menu-12.0.1.ftl";
	public static final String WHATS_NEW_TEMPLATE_FILENAME;
	public static final String SUPPORT_TEMPLATE_FILENAME = "support.ftl";
	public static final String NEWSLETTER_ARTICLE_TEMPLATE_FILENAME = "newsletter-article.ftl";
	public static final String CHAPTER_TEMPLATE_FILENAME = "chapter-13.0.0.ftl";
	public static final String RECIPE_TEMPLATE_FILENAME = "recipe.ftl";
	public static final String HTML_EXPORT_TEMPLATE_FILENAME = "recipe-export.ftl";
	public static final String SHOPPING_LIST_TEMPLATE_FILENAME = "shop-list.ftl";
	public static final String NUTRITION_FACT_TEMPLATE_FILENAME = "nutrition.ftl";
	public static final String NUTRITION_FACT_MENU_TEMPLATE_FILENAME = "nutrition-menu.ftl";
	public static final String REVIEW_LIBRARY_TEMPLATE_FILENAME = "review-library.ftl";
	public static final String MYGOFER_SHOPPING_LIST_TEMPLATE_FILENAME = "mygofer-shop-list.ftl";
	public static final String GPDB_SHOPPING_LIST_TEMPLATE_FILENAME = "gpdb-shop-list.ftl";
	public static final String GPDB_SHOPPING_CART_TEMPLATE_FILENAME = "submit-to-gpdb.ftl";
	public static final String INTERNET_SEARCH_TEMPLATE_FILENAME = "cookn_cloud_search.ftl";
	public static final String SELECT_UI_THEME_TEMPLATE_FILENAME = "select-ui-theme.ftl";
	public static final String SELECT_UI_THEME_X3_TEMPLATE_FILENAME = "select-ui-theme-13.ftl";
	public static final String SERVELT_ERROR_HTML_FILENAME = "were_sorry.html";
	public static final String KITCHEN_VIEW_HTML_FILENAME = "kitchen-view.html";
	public static final String STARTPAGE_FEED_FILENAME = "feeds.json";
	public static final String STARTPAGE_CACHE_FILENAME = "cache.properties";
	
	public static final String CUSAGE = "cusage";
	public static final String CTERMS = "cterms";
	
	public static final String FRIENDS_INVITE_MAIL_MESSAGE_TEMPLATE_FILENAME = "email_recipe_template.html";
	public static final String FRIENDS_INVITE_WITH_CLOUD_ACCOUNT_MAIL_MESSAGE_TEMPLATE_FILENAME = "email_to_cloud_account_recipe_template.html";
	
	public static final String SAMPLER_FILENAME_MAC = "sampler";
	public static final String LITE_FILENAME = "lite.settings";
	public static final String VERSION11 = "version11";
	
	public static final String COOKN_CLOUD_LOGIN_PHP_ACTION = "https://www.vendor.example/cookn-cloud/login.php?action=login&email=";

	public static final String BRANDING_FILENAME = "branding.properties";

	public static final String R_APP_FILENAME = "rappname";
	public static final String R_DATE_FILENAME = "rdate";
	public static final String R_OLDINFO_FILENAME = "oldinfo";
	public static final String MDATE_FILENAME = "mdate";
	public static final String THEMES_DATE_PATH = "resources/themedates.txt";
	public static final String THEMES_EXCLUSION_PATH = "resources/theme_exclusions.txt";
	public static final String INSTALL_DATE_FILE = ".metadata/install-date";
	public static final String TEST_DRIVE_FILE = ".metadata/test-drive";
	public static final String PREVIEW_FILENAME = "preview.jpg";
	public static final String PREVIEW_LG_FILENAME = "previewlg.jpg";
	public static final String DEFAULT_THEME_NAME = "The Default Cook'n Theme";
	
	public static final String FILE_ASSOCIATION_FLAG_PLAT;
	public static final String RESTART_FLAG = "restart"; 
	public static final String TOOLBAR_REFRESH_FILENAME = "refreshflag0";
	public static final String PPREVIEW_FILENAME = "ppreviewflag";
	public static final String DATA_FILENAME = "dataflag";
	public static final String UPGRADE_ME_FILENAME = "upgrademe";
	public static final String DEBUGFLAG_FILENAME = "debug";
	public static final String ZEROFLAG_FILENAME = "zeroflag";
	public static final String EMPTY_ING_FLAG_FILENAME = "emptyingflag";
	public static final String COOKBOOK_IMG_SCAN_FILENAME = "bookimgflag";
	public static final String FOOD_DUPLICATE_FILENAME = "duplicatefoodflag";
	/**
	 * Assigned in the static block, where both platform branches produce the same name.
	 */
	public static final String OCR_FILENAME;
	public static final String COUNT_FILENAME = "cstat";
	public static final String NO_NAME_BRAND_FLAG_FILENAME = "emptybrflag";
	public static final String NO_NAME_UNIT_FLAG_FILENAME = "emptyutflag";
	public static final String INVALID_UNIT_FLAG_FILENAME = "ivuflag";
	public static final String CLEAN_PLUGINS_FLAG_FILENAME = "cleanup-plugins";
	public static final String INVALID_CONVERSION_UNIT_FLAG_FILENAME = "ivcuflag";
	public static final String WIPE_CLOUD_FILENAME = "wipecl";
	public static final String INVALID_BRAND_FILENAME = "ivbflag";
	public static final String CLOUND_INVITE_FILENAME = "cloudinviteflag";
	public static final String RANK_FILENAME = "rank";
	public static final String RVIEW_WIDTH_FILENAME = "bvm";
	public static final String MVIEW_WIDTH_FILENAME = "mvm";
	public static final String NEW_RECIPE_TEMPLATE_FILENAME = "rtemplate";
	public static final String FEATURES_FILENAME = "features";
	public static final String UPDATE_PROGRESS_FILENAME = "display_update_progress";
	public static final String RESEND_INFO_FILENAME = "resend_register";
	public static final String FIXITFELIX_FLAG_FILENAME = "fixitfelix";
	public static final String LIMITED_PERIOD_TRIAL_FLAG_FILENAME = "trial";
	public static final String EMAIL_LOG_FLAG_FILENAME = "log_email";
	public static final String CLEAN_GARBAGE_THEMES_FLAG_FILENAME = "clean_garbage_themes";
	public static final String CLEAN_FOP_FLAG_FILENAME = "clean_fop";
	public static final String DELETE_XSL_FLAG_FILENAME = "delete_xsl";
	/**
	 * Set per platform in the static block: an executable name on Windows and a shell script name
	 * elsewhere.
	 */
	public static final String LUNA_SCRIPT_FILENAME;
	public static final String RENAME_COOKNUPDATE_EXE = "RenameCooknUpdate.exe";
	public static final String RENAME_COOKN = "RenameCookn.exe";
	public static final String DELETE_OXYGEN_SCRIPT_FLAG_FILENAME = "oxygen_script";
	public static final String RESTORE_FLAG_FILENAME = "restore_ckn";
	public static final String CTERMS_FLAG = "cterms";
	public static final String MAX_HEAP_FLAG = "mheap";
	public static final String SHARED_RECIPE_FLAG = "srecipe";
	public static final String CHOW_FEED_REMOVE_FLAG = "rchow_";
	public static final String GOURMET_FEED_REMOVE_FLAG = "rgourmet_";
	public static final String EPICURIOUS_FEED_REMOVE_FLAG = "repicurious_";
	public static final String PILLSBURY_FEED_EDIT_FLAG = "epillsbury_";
	public static final String DO_NOT_BACKUP_COOKN_FLAG = "do-not-backup-cookn";
	public static final String VERSION_12_FLAG = "version12";
	public static final String VERSION_13_FLAG = "version13";
	public static final String VERSION_14_FLAG = "version14";
	public static final String VIDEO_FEED_FLAG_FILENAME = "videoFeed";
	public static final String TOH_ICO_FLAG_FILENAME = "toh_ico";
	public static final String LFLB_FILENAME = "lflb";
	public static final String CLEAR_LIVE_FEEDS_FLAG = "clf";
	public static final String BUZZ_VIDEO_LIVE_FEEDS_FLAG = "bzz";
	public static final String THEME_RESTORE_FLAG = "themeR";
	public static final String GRAPE_SORBET_FLAG_RESET = "gr_so_reset";
	public static final String COOKN_X3_RESET = "cookn_x3_reset";
	public static final String LOCK_DELETE_FLAG = "delete_lock";
	public static final String XUL_PREF_FLAG = "xul_pref";
	public static final String RECIPELIST_FLAG = "recipelist";
	public static final String PUBLISH_UPDATE_FLAG = "publish_update";
	public static final String CLEAR_CACHE_FLAG = "clear_cache";
	public static final String PREF_WORKING = "pref.working";
	public static final String PREF_BOARDS_ADD = "pref.boards.add";
	public static final String CLOUD_FORCE_LOGIN = "cloud_force_login";
	public static final String DEAFULT_HEADER_FONT = "default_title_size";
	public static final String CLEAR_ICO_CACHE = "clear_ico_cache";
	public static final String CLEARED_FEEDS = "cleared_feeds";
	public static final String EMPTY_FEEDS_FIRST_TIME_FLAG = "empty_feeds_first_time";
	public static final String STYLED_TEXT_THEME_FIX = "styled_text_theme_fix";

	
	public static final String KINDLE_PLUGIN_FILENAME = "plugin.kindle";
	public static final String LIVINGCOOKBOOK_PLUGIN_FILENAME = "plugin.livingcookbook";
	public static final String BIGOVEN_PLUGIN_FILENAME = "plugin.bigoven";
	public static final String MASTERCOOK_PLUGIN_FILENAME = "plugin.mastercook";
	public static final String RHODES_PLUGIN_FILENAME = "plugin.rhodes";
	public static final String VOLUME_WEIGHT_PLUGIN_FILENAME = "plugin.volume-weight";
	public static final String IMPERIAL_METRIC_FILENAME = "plugin.imperial-metric";
	public static final String MY_GOFER_FILENAME = "mygofer.plugin";
	public static final String GPDB_FILENAME = "gpdb.plugin";
	
	
	public static final String PPREVIEW_INI_FILENAME = "PPreview.ini";
	public static final String BACKUP_PROPERTIES_FILENAME = "backup.properties";
	public static final String TRIAL_PROPERTIES_FILENAME = "trial.properties";
	public static final String THEME_VERSION_PROPERTIES_FILENAME = "themesversion.properties";
	public static final String PINTEREST_PROPERTIES_FILENAME = "pinterest.properties";
	public static final String DATASTORE_MIGRATION_PROPERTIES_FILENAME = "migration.properties";
	public static final String GRAPE_SORBET_THEME_FILE_NAME = "grape_sorbet.epf";
	public static final String COOKN_X3_THEME_FILE_NAME = "cookn_x3.epf";

	public static final String INDEX_SQL_FILENAME = "index.sql";
	public static final String UPGRADE_IMPORT_SQL_FILENAME = "upgradeImport.sql";
	public static final String UPGRADE_EXPORT_SQL_FILENAME = "upgradeExport.sql";
	public static final String UPGRADE_MEDIA_SQL_FILENAME = "upgradeMedia.sql";
	public static final String SHUTDOWN_SQL_FILENAME = "shutdown.sql";
	public static final String C8_DDL_SQL_FILENAME = "c8_ddl.sql";
	public static final String DVO_DICTIONARY_FILENAME = "DVODict.txt";
	public static final String DVODB_SCRIPT_FILENAME = "dvodb.script";
	public static final String DVODB_PROPERTIES_FILENAME = "dvodb.properties";
	public static final String DVODB_DATA_FILENAME = "dvodb.data";
	public static final String DVODB_BACKUP_FILENAME = "dvodb.backup";
	public static final String DVODB_LOG_FILENAME = "dvodb.log";
	/**
	 * On Windows the log path is relative, under ".metadata". Elsewhere it starts with a
	 * separator, so it is meant to be appended to a folder path that has none.
	 */
	public static final String UPGRADE_LOG_FILE;
	public static final String UPGRADE_ERR_LOG_FILE;

	public static final String SEARCH_TERMS_TEMP_FILENAME = "search-terms-temp.txt";
	public static final String SEARCH_TERMS_FILENAME = "search-terms.txt";
	
	/**
	 * Full start-page template path inside the content folder. It is fixed at load time even
	 * though getStartPageTemplateFile can be called again later.
	 */
	public static final String STARTPAGE_TEMPLATE_FILEPATH;
	public static final String SEARCH_RESULTS_TEMPLATE_FILEPATH;
	
	/**
	 * File views of the computed folder paths. They are built after every path string is final, so
	 * they reflect the values set during class initialisation only.
	 */
	public static final File WORKSPACE_FOLDER_FILE;
	public static final File INSTALLATION_FOLDER_FILE;
	public static final File DATA_FOLDER_FILE;
	public static final File MEDIA_FOLDER_FILE;
	public static final File TEMP_FOLDER_FILE;
	public static final File SYNC_FOLDER_FILE;
	public static final File SYNC_CACHE_FOLDER_FILE;
	public static final File CONTENT_FOLDER_FILE;
	public static final File BACKUP_FOLDER_FILE;
	public static final File PINTEREST_RSS_FOLDER_FILE;
	public static final File FEED_RSS_FOLDER_FILE;

	public static final String OPEN_FEED_URL = "http://www.vendor.example/RecipeFeedItem.html?d=";
	
	public static final String CB_BOOKLIST_URL = "http://vendor.example/metadata/booklist.txt";
	public static final String CB_PRODUCT_METADATA_URL = "http://vendor.example/metadata/products.json";

	/**
	 * Each of these update addresses is UPDATE_SITE_URL plus a file or folder name. macOS gets its
	 * own "-mac" or "mac" variant.
	 */
	public static final String UPDATE_PROPERTIES_URL;
	public static final String UPDATE_ZIP_URL;
	public static final String CONFIG_URL;
	public static final String FEATURES_URL;
	public static final String PLUGINS_URL;
	public static final String PHP_THEMES_NAME = "http://vendor.example/themes/theme_names.php";
	public static final String PHP_THEME_FILES = "http://vendor.example/themes/theme_files.php?";
	public static final String LUNA_UPDATE_BASE_URL;
	public static final String OXYGEN_UPDATE_BASE_URL;

	public static final String CAPTURE_PLUGIN_URL = "http://www.vendor.example/capture-plugin-info.php";
	
	/**
	 * Local staging paths for downloaded updates under the workspace. The local file names are the
	 * same on every platform, while the remote names differ on macOS.
	 */
	public static final String UPDATE_FOLDER_PATH;
	public static final String UPDATE_ZIP_FILE_PATH;
	public static final String UPDATE_PROPERTIES_FILE_PATH;
	public static final String CONFIG_FILE_PATH;
	public static final String FEATURES_FILE_PATH;
	public static final String FEATURES_FOLDER_PATH;
	public static final String FEATURES_NEW_PATH;
	
	public static final String NUCLEAR_FILE = "nuclear";
	public static final String RECOVERY_MODE = "recovery-mode";
	public static final String DVO_HOME = "public_html";	
	public static final String ZEN_PRINT = "ZenPrint";
	public static final String FTP_PASSWORD = "<FTP_PASSWORD>";
	public static final String FTP_USERNAME = "<FTP_USERNAME>";
	public static final String FTP_HOST = "ftp.appupdate.example";
	public static final String KEY_PINTEREST_BOARDS = "pinterest_boards";
	public static final String KEY_PINTEREST_ALL_BOARDS = "pinterest_all_boards";
	public static final String PINIT_AUTH_TOKEN = "pinit_auth_token";
	public static final String DISPLAY_CHAPTERS_COOKBOOKS_AS_LIST = "display_chapters_books_as_list";
	public static final String CHAPTER_LIST_TEMPLATE = "chapter.ftl";
	public static final String CHAPTER_GALLERY_TEMPLATE = "chapter-13.0.0.ftl";
	public static final String COOKBOOK_LIST_TEMPLATE = "cookbook.ftl";
	public static final String COOKBOOK_GALLERY_TEMPLATE = "cookbook-13.0.0.ftl";


	
	static {
		// May be an empty string if the platform has no instance location. new File("") then
		// resolves to the current working directory when made absolute.
		String workspacePath = calculateWorkspacePath();
		
		// wsFile is built from the raw path. A trailing separator does not change what getParent
		// and getName return, so the parent of "C:\a\Workspace\" is "C:\a".
		File wsFile = new File(workspacePath);
		String path = wsFile.getAbsolutePath();
		
		// Guarantees one trailing separator, so children can be added with plain concatenation,
		// for example path + "data" + separator.
		if(!path.endsWith(File.separator)){
			path = path + File.separator;
		}
		WORKSPACE_FOLDER_PATH = path;
		
		WORKSPACE_PARENT_FOLDER_PATH = wsFile.getParent() + File.separator;
		File wsParentFile = new File(WORKSPACE_PARENT_FOLDER_PATH);
		// The regex "\\\\" in source is a pattern matching one literal backslash. Example:
		// "C:\Users\a\Workspace\" becomes "C:/Users/a/Workspace/". On macOS the path has no
		// backslashes and stays as it is.
		Pattern pattern = Pattern.compile("\\\\");		
		Matcher matcher = pattern.matcher(path);		
		WORKSPACE_FOLDER_PATH_FORWARDSLASH = matcher.replaceAll("/");
		

		
		// The install root gets the same treatment as the workspace: made absolute, then given a
		// trailing separator.
		path = calculateInstallPath();
		
		File installFile = new File(path);
		path = installFile.getAbsolutePath();
		
		if(!path.endsWith(File.separator)){
			path = path + File.separator;
		}
		
		INSTALLATION_FOLDER_PATH = path;
		
		// On macOS, backups always live in the user's Documents folder, whatever the workspace
		// location.
		if(PlatformSupport.isMac()) {
			// mkdir makes only the last folder level. If Documents is missing, it is created here
			// before the backup folder beneath it.
			String dir = System.getProperty("user.home") + File.separator + "Documents";
			File documents = new File(dir);
			if(!documents.exists()) {
				documents.mkdir();
			}
			
			// Unlike the other branch, no trailing separator is appended to this path.
			FileLocations.BACKUP_FOLDER_PATH  = dir + File.separator + FileLocations.BACKUP_FOLDER_NAME;
			
			documents = new File(FileLocations.BACKUP_FOLDER_PATH);
			if(!documents.exists()) {
				documents.mkdir();
			}
		} else {
			// Keep backups outside the workspace folder
			if (wsFile.getName().equalsIgnoreCase("Workspace")){
				File bakFile = new File(wsParentFile.getParentFile(), "Cook'n Backups");
				path = bakFile.getAbsolutePath();
			}
			else {
				File bakFile = new File(wsFile.getParentFile(), "Cook'n Backups");
				path = bakFile.getAbsolutePath();
			}
			
			if(!path.endsWith(File.separator)){
				path = path + File.separator;
			}
			
			FileLocations.BACKUP_FOLDER_PATH = path;
		}
		
		USER_DOCUMENTS_FOLDER_PATH = System.getProperty("user.home") + File.separator + "Documents";

    	// Must be assigned before the update-site choice below. The membership checks read
    	// SAMPLER_FILENAME, which would still be null if this line came later.
    	SAMPLER_FILENAME = PlatformSupport.isWin() ? "sampler" : "browser";

    	// The first matching branch wins, so the order of the version tests decides the address
    	// when more than one holds. Example: on version 12, not Oxygen, not in test drive, with a
    	// 64-bit JVM on Windows, the address ends in "Cookn12Update/Luna/WIN/64bit/".
    	if (Version.isPhotonVersion()) {
    		FileLocations.UPDATE_SITE_URL = "https://www.appupdate.example/" + (PlatformSupport.is32BitJvm() ? "Cookn13Update/32bit/photon/" : "Cookn13Update/64bit/photon/");
    	} else if (Version.isVersion13()) {
    		FileLocations.UPDATE_SITE_URL = "https://www.appupdate.example/" + (PlatformSupport.is32BitJvm() ? "Cookn13Update/32bit/" : "Cookn13Update/64bit/");
    	} else if (Version.isOxygenVersion()) {
        	// Membership is checked only on this branch and on the version 11 branch. Each check
        	// goes through the service factory during class loading, and any failure counts as
        	// "not a member". Because of ||, the long-term check runs only when the annual check
        	// returns false.
        	FileLocations.UPDATE_SITE_URL = isAnnualCooknClubMember() || isLongTermCooknClubMember() ? 
        			"https://www.appupdate.example/" + (PlatformSupport.is32BitJvm() ? "Cookn13Update/32bit/" : "Cookn13Update/64bit/") :    			
       			"https://www.appupdate.example/Cookn12Update/Oxygen/" + (PlatformSupport.isWin() ? (PlatformSupport.is32BitJvm() ? "WIN/32bit/" : "WIN/64bit/") : (PlatformSupport.is32BitJvm() ? "MAC/32bit/" : "MAC/64bit/"));    		
    	} else if (ApplicationSupport.TEST_DRIVE_MODE && Version.isVersion12()) {
    		// Test-drive installs on version 12 are sent to the older update folder instead of the
    		// version 12 one.
    		FileLocations.UPDATE_SITE_URL = "https://www.appupdate.example/Cookn11Update/" + (PlatformSupport.isWin() ? (PlatformSupport.is32BitJvm() ? "WIN/32bit/" : "Luna/WIN/64bit/") : (PlatformSupport.is32BitJvm() ? "MAC/32bit/" : "MAC/64bit/"));    		
    	} else if (Version.isVersion12()) {
    		FileLocations.UPDATE_SITE_URL = "https://www.appupdate.example/Cookn12Update/" + (PlatformSupport.isWin() ? (PlatformSupport.is32BitJvm() ? "WIN/32bit/" : "Luna/WIN/64bit/") : (PlatformSupport.is32BitJvm() ? "MAC/32bit/" : "MAC/64bit/"));
    	} else if (Version.isVersion11()){
    		FileLocations.UPDATE_SITE_URL = "https://www.appupdate.example/" + (isCooknClubMember() ? "Cookn12Update/" : "Cookn11Update/") + (PlatformSupport.isWin() ? (PlatformSupport.is32BitJvm() ? "WIN/32bit/" : "Luna/WIN/64bit/") : (PlatformSupport.is32BitJvm() ? "MAC/32bit/" : "MAC/64bit/"));
    	} else {
    		FileLocations.UPDATE_SITE_URL = "https://www.appupdate.example/Cookn10Update/Luna/";
    	}
    	
    	// The content base follows the same version precedence as the update site: 13, then 12,
    	// then 11, otherwise 10.
    	COOKN_CONTENT_BASE_URL = "http://www.vendor.example/" + (Version.isVersion13() ? "cookn13-content/" : (Version.isVersion12() ? "cookn12-content/" : (Version.isVersion11() ? "cookn11-content/" : "cookn10-content/")));
    	
    	
		// Workspace-relative folders, each ending in a separator. Media is nested inside data, and
		// sync cache inside sync.
		DATA_FOLDER_PATH = WORKSPACE_FOLDER_PATH + DATA_FOLDER_NAME + File.separator;
		MEDIA_FOLDER_PATH = DATA_FOLDER_PATH + MEDIA_FOLDER_NAME + File.separator;
		TEMP_FOLDER_PATH = WORKSPACE_FOLDER_PATH + TEMP_FOLDER_NAME +  File.separator;
		SYNC_FOLDER_PATH = WORKSPACE_FOLDER_PATH + SYNC_FOLDER_NAME + File.separator;
		SYNC_CACHE_FOLDER_PATH = SYNC_FOLDER_PATH + SYNC_CACHE_FOLDER_NAME + File.separator;
		CONTENT_FOLDER_PATH = WORKSPACE_FOLDER_PATH + CONTENT_FOLDER_NAME + File.separator;
		WEB_RESORCES_PATH = WORKSPACE_FOLDER_PATH + WEB_RESOURCES_FOLDER_NAME + File.separator;
		FEED_RSS_FOLDER_PATH = WORKSPACE_FOLDER_PATH + FEED_RSS_FOLDER_NAME + File.separator;
		DOWNLOAD_FOLDER_PATH = WORKSPACE_PARENT_FOLDER_PATH + DOWNLOAD_FOLDER_NAME +  File.separator;
		HTML_FILES_FOLDER_PATH = WORKSPACE_PARENT_FOLDER_PATH + HTML_FILES_FOLDER_NAME +  File.separator;
		PINTEREST_RSS_FOLDER_PATH = WORKSPACE_FOLDER_PATH + PINTEREST_RSS_FOLDER_NAME + File.separator;
		RECIPE_ARCHIVE_FOLDER_PATH = WORKSPACE_PARENT_FOLDER_PATH + RECIPE_ARCHIVE_FOLDER_NAME + File.separator;
		
		// On version 11 and later, per the shown checks, the newer template names are used,
		// otherwise the 10.x names. The library template has an extra tier for version 12.
		CATEGORY_TEMPLATE_FILENAME = Version.isVersion11() ? "categroy-13.0.0.ftl" : "category-10.6.3.ftl";
		CATEGORIES_TEMPLATE_FILENAME = Version.isVersion11() ? "categories-11.0.1.ftl" : "categories-10.6.3.ftl";
		LIBRARY_TEMPLATE_FILENAME = Version.isVersion12() ? "library-13.0.1.ftl" : (Version.isVersion11() ? "library-12.3.0.ftl" : "library-10.6.3.ftl");
		STARTPAGE_TRIAL_TEMPLATE_FILENAME = Version.isVersion11() ? "startpage-trial-12.7.4.ftl" : "startpage-trial-10.6.3.ftl";
		// Windows and macOS have separate start-page templates. Any system that is not Windows
		// gets the macOS name.
		STARTPAGE_EXTERNAL_V13_TEMPLATE_FILENAME = PlatformSupport.isWin() ? "startpage-win-external-13.0.1.ftl" : "startpage-mac-external-13.0.1.ftl";
		STARTPAGE_INTERNAL_V13_TEMPLATE_FILENAME = PlatformSupport.isWin() ? "startpage-win-13.0.1.ftl" : "startpage-mac-13.0.1.ftl";
		// The external start page uses the version 13 name only on version 13. Otherwise it falls
		// back to the 12.7.6 platform variant.
		STARTPAGE_EXTERNAL_TEMPLATE_FILENAME =  Version.isVersion13() ? 
				STARTPAGE_EXTERNAL_V13_TEMPLATE_FILENAME : 
					(PlatformSupport.isWin() ? "startpage-win-external-12.7.6.ftl" : "startpage-mac-external-12.7.6.ftl");
		STARTPAGE_INTERNAL_TEMPLATE_FILENAME = PlatformSupport.isWin() ? "startpage-win-12.7.6.ftl" : "startpage-mac-12.7.6.ftl";
		// getStartPageTemplateFile reads the two internal start-page names set just above. It must
		// run after them, or it would return null during initialisation.
		STARTPAGE_TEMPLATE_FILENAME = getStartPageTemplateFile();
		SEARCH_RESULTS_TEMPLATE_FILENAME = Version.isVersion11() ? "search-results-11.0.1.ftl" : "search-results-10.0.10.ftl";
		MENUS_TEMPLATE_FILENAME = Version.isVersion11() ? "menus-11.0.1.ftl" : "menus-10.6.3.ftl";
		WHATS_NEW_TEMPLATE_FILENAME = Version.isVersion11() ? "whats-new-11.0.1.ftl" : "whats-new-10.6.3.ftl";
		
		FILE_ASSOCIATION_FLAG_PLAT =  PlatformSupport.isWin() ? "file_association_win" : "file_association_mac";
		OCR_FILENAME = PlatformSupport.isMac() ? "ocrflag" : "ocrflag";
		LUNA_SCRIPT_FILENAME = PlatformSupport.isWin() ? "CooknUpdate.exe" : "update.sh";
		
		UPGRADE_LOG_FILE = PlatformSupport.isWin() ? ".metadata" + File.separator + "upgrade.log" : 
			File.separator + "upgrade.log";
		UPGRADE_ERR_LOG_FILE = PlatformSupport.isWin() ? ".metadata" + File.separator + "err1.log" : 
			File.separator + "err1.log";
		
		// Combines the content folder with the chosen template names. Both names must already be
		// set by this point.
		STARTPAGE_TEMPLATE_FILEPATH = CONTENT_FOLDER_PATH + STARTPAGE_TEMPLATE_FILENAME;
		SEARCH_RESULTS_TEMPLATE_FILEPATH = CONTENT_FOLDER_PATH + SEARCH_RESULTS_TEMPLATE_FILENAME;
		
		WORKSPACE_FOLDER_FILE = new File(WORKSPACE_FOLDER_PATH);
		INSTALLATION_FOLDER_FILE = new File(INSTALLATION_FOLDER_PATH);
		DATA_FOLDER_FILE = new File(DATA_FOLDER_PATH);
		MEDIA_FOLDER_FILE = new File(MEDIA_FOLDER_PATH);
		TEMP_FOLDER_FILE = new File(TEMP_FOLDER_PATH);
		SYNC_FOLDER_FILE = new File(SYNC_FOLDER_PATH);
		SYNC_CACHE_FOLDER_FILE = new File(SYNC_CACHE_FOLDER_PATH);
		CONTENT_FOLDER_FILE = new File(CONTENT_FOLDER_PATH);
		// Uses whatever BACKUP_FOLDER_PATH held at this moment. A later reassignment of that field
		// does not change this File.
		BACKUP_FOLDER_FILE = new File(BACKUP_FOLDER_PATH);
		PINTEREST_RSS_FOLDER_FILE = new File(PINTEREST_RSS_FOLDER_PATH);
		FEED_RSS_FOLDER_FILE = new File(FEED_RSS_FOLDER_PATH);

		// All five addresses build on the UPDATE_SITE_URL chosen above, so they share its version
		// and bitness folder.
		UPDATE_PROPERTIES_URL = UPDATE_SITE_URL + "update.properties";
		UPDATE_ZIP_URL = UPDATE_SITE_URL + (PlatformSupport.isMac() ? "updatemac.zip" : "update.zip");
		CONFIG_URL = UPDATE_SITE_URL + (PlatformSupport.isMac() ? "config-mac.zip" : "config.zip");
		FEATURES_URL = UPDATE_SITE_URL + (PlatformSupport.isMac() ? "features-mac.zip" : "features.zip");
		PLUGINS_URL = UPDATE_SITE_URL + (PlatformSupport.isMac() ? "plugins-mac/" : "plugins/");
		// These two bases use the architecture check, not the JVM-bitness check used for
		// UPDATE_SITE_URL. A 32-bit JVM on a 64-bit system can therefore get different bitness
		// folders in the two families of addresses.
		LUNA_UPDATE_BASE_URL = "https://www.vendor.example/CooknLunaUpdate/"
				+ (PlatformSupport.isWin() ? "WIN" : "MAC")
				+ "/" + (PlatformSupport.is32BitArc() ? "32bit" : "64bit") + "/";
		OXYGEN_UPDATE_BASE_URL = "https://www.vendor.example/CooknOxygenUpdate/"
				+ (PlatformSupport.isWin() ? "WIN" : "MAC")
				+ "/" + (PlatformSupport.is32BitArc() ? "32bit" : "64bit") + "/";
	
		UPDATE_FOLDER_PATH = WORKSPACE_FOLDER_PATH + "update" + File.separator;
		UPDATE_ZIP_FILE_PATH = UPDATE_FOLDER_PATH + "update.zip";
		UPDATE_PROPERTIES_FILE_PATH = UPDATE_FOLDER_PATH + "update.properties";
		CONFIG_FILE_PATH = UPDATE_FOLDER_PATH + "config.zip";
		FEATURES_FILE_PATH = UPDATE_FOLDER_PATH + "features.zip";
		// The features folders sit in the install root, not the workspace, and have no trailing
		// separator.
		FEATURES_FOLDER_PATH = INSTALLATION_FOLDER_PATH +  "features";
		FEATURES_NEW_PATH = INSTALLATION_FOLDER_PATH +  "features.new";

	}

	/**
	 * Returns the raw workspace path: from the Eclipse instance location normally, or from the
	 * "cookn_workspace_path" system property in test mode. In test mode the default is a folder
	 * under the user's Documents. It returns "" when no instance location or URL is available, and
	 * the static block then resolves that against the working directory.
	 */
	private static String calculateWorkspacePath() {
		String path = "";
		
		if(!PlatformSupport.isTestMode()) {			
			Location l = Platform.getInstanceLocation();
			if (l != null && l.getURL() != null) {
				// getPath gives only the path part of the location URL, with no scheme.
				path = l.getURL().getPath();
			}
		} else {
			String userHome = System.getProperty("user.home");
			userHome =  userHome + "/Documents/Cook'n11/workspace/";
			path = System.getProperty("cookn_workspace_path", userHome);
			// Only a trailing quote triggers this, but replace then removes every quote. Example:
			// "\"D:\\ws\"" becomes D:\ws, and the next step adds the separator.
			if(path.endsWith("\"")) {
				path = path.replace("\"", "");
			}
			// Either slash counts as a trailing separator, so a forward-slash path on Windows is
			// not given a second one.
			if(!path.endsWith("\\") && !path.endsWith("/") && !path.endsWith(File.separator)){
				path = path + File.separator;
			}
		}
		
		return path;
		
	}
	
	/**
	 * Same as calculateWorkspacePath, but for the install location. In test mode it reads the
	 * "cookn_install_path" property, with a default folder under the user's local application
	 * data.
	 */
	private static String calculateInstallPath() {
		String path = "";
		if(!PlatformSupport.isTestMode()) {			
			Location l = Platform.getInstallLocation();
			if (l != null && l.getURL() != null) {
				path = l.getURL().getPath();
			}
		} else {
			String userHome = System.getProperty("user.home");
			userHome =  userHome + "/AppData/Local/DVO/Cook'n11App";
			path = System.getProperty("cookn_install_path", userHome);
			if(path.endsWith("\"")) {
				path = path.replace("\"", "");
			}
			if(!path.endsWith("\\") && !path.endsWith("/") && !path.endsWith(File.separator)){
				path = path + File.separator;
			}
		}
		
		return path;
	}

	/**
	 * Reports club membership for the active cloud account, passing along whether the sampler
	 * marker file exists in the workspace. It returns false when there is no active account or
	 * when any exception is thrown, so an unavailable service never stops class loading.
	 */
	private static boolean isCooknClubMember() {
		try {
		    CloudAccount activeAccount = ServiceFactory.getInstance().getSyncService().findActiveCloudAccount();
			if(activeAccount == null) {
				return false;
			} else {		    
			    File samplerFile = FileSupport.getWorkspaceFile(SAMPLER_FILENAME);
			    return ServiceFactory.getInstance().getUsageMetricsService().isCooknClubActiveMember(activeAccount, samplerFile.exists());
			}
		} catch (Exception e) {
			return false;
		}
	}
	   
	/**
	 * Same pattern as isCooknClubMember, but asks the usage-metrics service about annual
	 * membership.
	 */
	private static boolean isAnnualCooknClubMember() {
		try {
		    CloudAccount activeAccount = ServiceFactory.getInstance().getSyncService().findActiveCloudAccount();
			if(activeAccount == null) {
				return false;
			} else {		    
			    File samplerFile = FileSupport.getWorkspaceFile(SAMPLER_FILENAME);
			    return ServiceFactory.getInstance().getUsageMetricsService().isAnnualCooknClubMember(activeAccount, samplerFile.exists());
			}
		} catch (Exception e) {
			return false;
		}
	}
	   
	/**
	 * True only when the service reports at least six consecutive months of membership. Example: 5
	 * gives false and 6 gives true. A null count, no active account or any exception also gives
	 * false.
	 */
	private static boolean isLongTermCooknClubMember() {
		try {
		    CloudAccount activeAccount = ServiceFactory.getInstance().getSyncService().findActiveCloudAccount();
			if(activeAccount == null) {
				return false;
			} else {		    
				Integer value = ServiceFactory.getInstance().getUsageMetricsService().getConsecutiveMonthsWithMembership(activeAccount);
				if(value != null && value.intValue() >= 6){
					return true;
				}
				
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Reads the "OpenFeedsExternal" preference from the workbench store, so it needs the UI plugin
	 * to be available. It is false whenever isVersion12 is false. When it applies, both "true" and
	 * "plugin" count as external, and an unset preference does not.
	 */
	public static boolean isExternal() {
		if(!Version.isVersion12()) return false;
		
		IPreferenceStore store = PlatformUI.getPreferenceStore();
		String value = store.getString("OpenFeedsExternal");
		
		if(value != null && value.equals("true") ||
				value != null && value.equals("plugin")) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Chooses the internal start-page template by version: the version 13 name first, then the
	 * 12.7.6 platform name, then the 11.9.1 platform name, otherwise a single 10.6.3 name. The
	 * static block calls it after the internal name fields are set, and the result is stored in
	 * STARTPAGE_TEMPLATE_FILENAME.
	 */
	public static String getStartPageTemplateFile() {
		if(Version.isVersion13()) {
			return STARTPAGE_INTERNAL_V13_TEMPLATE_FILENAME;
		}
		return Version.isVersion12() ? STARTPAGE_INTERNAL_TEMPLATE_FILENAME : 
				(Version.isVersion11() ? PlatformSupport.isWin() ? 
						"startpage-win-11.9.1.ftl" : "startpage-mac-11.9.1.ftl" : "startpage-10.6.3.ftl");
	}
}
