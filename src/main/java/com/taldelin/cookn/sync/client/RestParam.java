/*
 * Maps each request parameter to the fixed name used for it on the wire, which callers read
 * through value() rather than the constant's own name. Most names are short abbreviations; a few
 * are spelled out.
 */
package com.taldelin.cookn.sync.client;

/**
 * <p>
 * Enumeration of common parameters used for communication between clients and Cookn servers.
 * </p>
 *
 */
public enum RestParam {

	EMAIL("eml"),
	TOKEN("tkn"),
	ACCOUNT_ID("aid"),
	DEVICE_ID("did"),
	DEVICE_TYPE("dtyp"),
	DEVICE_DESC("ddsc"),
	SESSION_ID("sid"),
	PASSWORD_HASH("shp"),
	BATCH_NUMBER("bnr"),
	CONTENT("cnt"),
	MEDIA_TYPE("metyp"),
	MEDIA_CONTENT_TYPE("mectyp"),
	MEDIA_UUID("meuuid"),
	MEDIA_FILENAME("fnm"),
	MODEL_UUID("mouuid"),
	MODEL_CONTENT_TYPE("moctyp"),
	PARTNER_ID("pid"),
	PARTNER_VERSION_NUMBER("pvn"),

	RESET_LAST_SYNC_TIMESTAMP("rlst"),

	/**
	 * FIRST_NAME and MEDIA_FILENAME both carry "fnm", so a name read back from a request cannot
	 * tell them apart.
	 */
	FIRST_NAME("fnm"),
	MIDDLE_NAME("mnm"),
	LAST_NAME("lnm"),
	RSD("rsd"),

	FRIEND_EMAIL_ADDRESS("fea"),
	FRIEND_INVITATION_MESSAGE("fim"),

	PRODUCT_NAME("pnm"),
	PLATFORM("pfm"),
	TRACKING_CODE("tkc"),
	PRODUCT_AMT("pmt"),

	TRIAL("trl"),

	VERSION("ver"),
	TIME_ZONE("timeZoneOffsetMillis"),

	NUMBER_OF_WEEKS("nwk"),

	CONTENT_TYPE("ctyp"),

	USER_NAME("unm"),
	AVATAR_URL("avu"),

	PINTEREST_WIZARD_SEEN( "pinterestWizardSeen" ),
	PINTEREST_ACCESS_TOKEN( "pinterestAccessToken" ),

	/**
	 * These spelled-out names sit alongside the short ACCOUNT_ID, PLATFORM and VERSION names,
	 * giving each of those concepts two wire names.
	 */
	ACCOUNT_ID_FULL("accountId"),
	PLATFORM_FULL("platform"),
	VERSION_FULL("version"),

	FEATURE_NAME( "featureName" ),

	PHONE_NUMBER( "phn" );


	// ======================================================================


	private final String value;


	private RestParam( final String value ) {
		this.value = value;
	}


	/**
	 * Returns the wire name, which differs from name(); for example TOKEN gives "tkn".
	 */
	public String value() {
		return this.value;
	}

}
