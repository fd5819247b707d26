package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.model.UsageFeature;
import com.taldelin.cookn.core.util.Version;
import com.taldelin.cookn.sync.client.AccountManagementResult;
import com.taldelin.cookn.sync.model.CloudAccount;

/**
 * Contract for usage tracking and Cookn Club membership queries. The refresh flags decide whether
 * to ask the service again or use the cached membership info from the last refreshing call.
 */
public interface UsageMetricsService {
	
	/**
	 * Adds share event to any type of share!
	 */
	boolean trackShareEvent(String accountUuid, String shareType, String clientAccount);

	/**
	 * Queries whether the account is a Cookn Club premium member.
	 */
	boolean isCooknClubPremiumMember(CloudAccount aCloudAccount, boolean refresh);
	
	/**
	 * Get the current {@link AccountManagementResult} for the {@link CloudAccount}
	 */
	AccountManagementResult getCurrentMembership(CloudAccount cloudAccount, boolean refresh);
	
	/**
	 * Queries for account membership and returns true if they're a {@link UserGradeId#COOKNCLUB_STANDARD_PAID}, 
	 * {@link UserGradeId#COOKNCLUB_PREMIUM_PAID}, {@link UserGradeId#COOKNCLUB_PREMIUM_TRIAL2}, or 
	 * {@link UserGradeId#COOKNCLUB_PREMIUM_COMP}.
	 */
	boolean isCooknClubActiveMember(CloudAccount aCloudAccount, boolean refresh);

	/**
	 * Queries if the {@link CloudAccount} has an annual membership.
	 * 
	 * @param refresh -- true to refresh subscription info; false to use the info cached since 
	 * the last call with refresh.
	 * 
	 * @return true if the user has a Cookn Club Premium, annual subscription.
	 */
	boolean isAnnualCooknClubMember(CloudAccount cloudAccount, boolean refresh);
	
	/**
	 * Queries for account membership and returns true if they're a {@link UserGradeId#COOKNCLUB_STANDARD_PAID}
	 * or {@link UserGradeId#COOKNCLUB_PREMIUM_PAID}.
	 */
	boolean isCooknClubStandardOrPremiumMember(CloudAccount aCloudAccount, boolean refresh);
	
	/**
	 * Daily login and use event
	 */
  boolean logDailyUsage(CloudAccount cloudAccount, Version version, boolean cooksOpen, int recipeCount);

	/**
	 * Adds a login event if it hasn't been posted for the day yet. 
	 */
  boolean logCurrentUsage(CloudAccount cloudAccount, int recipeCount);
	

	/**
	 * Email feature based clientevent
	 */
	boolean sendEmail(String cloudAccountName);

	/**
	 * EmailShoppingList
	 */
	boolean sendShoppingListEmail(String cloudAccountName);

	/**
	 * Returns the boxed Integer, so the result may be null where a primitive could not; callers
	 * should not unbox it without a check.
	 */
	Integer getConsecutiveMonthsWithMembership(CloudAccount aCloudAccount);

	/**
	 * Returns the boxed Boolean, so it may be null; check before unboxing.
	 */
	Boolean isUsernameAvailable(String username);

	boolean updateUserName(CloudAccount account, String username);

	/**
	 * Returns a reference to the uploaded photo, as uploadImage on SyncService does.
	 */
	String uploadProfilePhoto(CloudAccount cloudAccount, String localUrl, byte[] bytes);

	boolean logFeatureUsage(CloudAccount cloudAccount, Version desktopVersion, UsageFeature feature);
	

	

}
