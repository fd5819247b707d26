package com.taldelin.cookn.sync.client;

import com.taldelin.cookn.sync.model.CloudAccount;
import com.taldelin.cookn.sync.model.SyncContext;

/**
 * Client operations for account, session, device and credit calls against the cloud account
 * service. Most return an AccountManagementResult rather than throwing.
 */
public interface CloudAccountMgmtClient {
	
	/*
	 * Account management (CRUD) and login
	 */
	public AccountManagementResult createAccount(String email, String plainTextPassword, String firstName, String middleName, String lastName, String phoneNumber);
	
	/**
	 * This overload takes an avatar URL; the one below leaves it out.
	 */
	public AccountManagementResult updateAccount(String email, String hexPassword, String firstName, String middleName, String lastName, String avatarUrl, String phoneNumber);

	public AccountManagementResult updateAccount(String email, String hexPassword, String firstName, String middleName, String lastName, String phoneNumber);
	
	public AccountManagementResult isAccountComplete(String accountId);
	
	public AccountManagementResult login(String accountId, String password);
	
	/*
	 * Cloud account configuration
	 */
	public CloudAccountConfiguration requestConfiguration();
	
	/**
	 * Three overloads that fetch the CloudAccountConfiguration, with no argument, from a sync
	 * context, or from an account.
	 */
	public CloudAccountConfiguration requestConfiguration(SyncContext syncContext);
	
	public CloudAccountConfiguration requestConfiguration(CloudAccount account);

	/*
	 * Session management
	 */
	public AccountManagementResult createSession(String accountId, String passwordSaltedHash, String deviceId, Boolean resetLastSyncTimestamp);
	
	/**
	 * A session needs to have its timestamp "touched" from time to time if it
	 * will be used to perform some process for an extended period of time (i.e. one spawning extensive down/up
	 * syncing). A session touch call basically "renews" the timestamp on the session.
	 * @param accountId
	 * @param sessionId
	 * @return AccountManagementResult
	 */
	public AccountManagementResult touchSession(String accountId, String sessionId);

	/**
	 * Both close and abort take the id of the session being ended as the last argument.
	 */
	public AccountManagementResult closeSession(String accountId, String passwordSaltedHash, String deviceId, String sessionId);
	
	public AccountManagementResult abortSession(String accountId, String passwordSaltedHash, String deviceId, String sessionId);
	
	public AccountManagementResult requestInfo(String email, String passwordPlainText);

	public AccountManagementResult activationEmailResend(String emailAddress);
	
	public AccountManagementResult pwordChangeEmailSend(String emailAddress);
	
	public AccountManagementResult isAccountActive(String emailAddress);
    
	public AccountManagementResult getCloudAccountName(CloudAccount account);

	/**
	 * Short form of registerDevice; the long form takes an explicit device ID, type and
	 * description.
	 */
	public AccountManagementResult registerDevice(String accountId, String password);
	
	public AccountManagementResult registerDevice(String accountId, String password, String deviceId, String deviceType, String deviceDescription);

	public AccountManagementResult resetLastSyncTimestamp(CloudAccount cloudAccount);

	/**
	 * These three methods supply the device identity used when registering.
	 */
	String getUniqueDeviceId(String accountId);
	
	String getDeviceType();
	
	String getDeviceDescription();

	public AccountManagementResult getCookbookCredits(String userProfile);
	
	/*
	 * Redemption for cookbook credits
	 */
	public AccountManagementResult redeemCookbookCredits(String deviceId, String password, String xmeCode);
	
	public AccountManagementResult redeemThemeCredits(String deviceId, String code);
	
	public AccountManagementResult updateEmail(String accountId, String password, String cloudEmail);
	
	public AccountManagementResult memberCookbookPurchase(String accountId, String password, String cookbookId, double xmeAmount);
	
	public AccountManagementResult deviceExists(String accountId, String deviceId);

	public SyncUploadResult getEmailLastVerifyDate(CloudAccount cloudAccount);

	public SyncUploadResult updateEmailLastVerifyDate(CloudAccount cloudAccount);
	
	public boolean hasBeenPromptedForPhoneNumber(CloudAccount cloudAccount);
	
	public boolean setHasBeenPromptedForPhoneNumber(CloudAccount cloudAccount, boolean hasBeenPrompted);

	public String getPhoneNumber(CloudAccount cloudAccount);
	
}
