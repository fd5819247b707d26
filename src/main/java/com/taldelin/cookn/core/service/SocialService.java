package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.json.JsonObject;
import com.taldelin.cookn.sync.model.CloudAccount;

import java.util.Map;

/**
 * The common services for the application regarding the web-based sharing on social
 * networks.
 *
 */
public interface SocialService 
{
	/**
	 * Return the URL for the cloud social application associated with the
	 * current client application.
	 * 
	 * @return cloud social reporting application URL
	 */
	public String getSocialAppUrl();
	
	/**
	 * Return the most popular search terms used in application internet searches.
	 * 
	 * @param top the number of search terms to return (total could be more)
	 * @return popular search term counts
	 */
	public Map<String, Integer> getInternetSearchTerms(int top);
	
	/**
	 * Determine if the user has viewed the Pinterest wizard, thereby verifying that the need
	 * for registration, etc. was properly cleared.
	 * @param account cloud account
	 * @return boolean indiciating if the current user has seen the Pinterest wizard.
	 */
	public boolean hasUserSeenPinterestWizard(CloudAccount account);
	
	/**
	 * Indicate that the user has viewed the Pinterest wizard, thereby verifying that the need
	 * for registration, etc. was properly cleared.
	 * @param account cloud account
	 * @param seen the value for the 'seen' indicator
	 */	
	public void userSeenPinterestWizard(CloudAccount account, boolean seen);	
	
	/**
	 * Determine if the Pinterest API has been enabled in the application.
	 * 
	 * @return indication that the Pinterest service is valid and available
	 */
	public boolean isPinterestEnabled();
	
	/**
	 * Retrieve Pinterest authentication token associated with the current user account.
	 * 
	 * @param account cloud account
	 * @return Pinterest authorization token associated with the account
	 */
	public String getPinterestAuthenticationToken(CloudAccount account);
	
	/**
	 * Persist the Pinterest authentication token associated with the current user.
	 * 
	 * @param account cloud account
	 * @param token the Pinterest authentication token
	 * @return boolean indication that the set preference operation succeeded
	 */
	public boolean setPinterestAuthenticationToken(CloudAccount account, String token);
	
	/**
	 * Obtain the cloud-issued session id to be used when invoking the website for the 
	 * purpose of posting a pin to Pinterest.
	 * 
	 * @param account cloud account
	 * @return cloud session id appropriate for the provided user account
	 */
	public String getAppSessionId(CloudAccount account);
	
	/**
	 * Get the URL to access the current user's friends when seeking to share content via
	 * social networking.
	 * 
	 * @param targetUrl the URL to be appended to the call to go to social
	 * @return URL for calling cloud social apps (if there is one)
	 */	
	public String getMyFriendsSessionUrl(String targetUrl);
	
	/**
	 * Order a Cookbook added to the shelf.
	 * 
	 * @param order the Cookbook order, constructed on the client
	 * @return boolean indication that order succeeded
	 */
	public boolean orderCookbookPrint(JsonObject order);	
	
	/**
	 * Order the One-Flow Cookbook.
	 * 
	 * @param orderMeta the order details
	 * @return the One-Flow order reference string
	 */
	public String orderOneFlowCookbookPrint(JsonObject orderMeta);	
	
	/**
	 * Send an email for any purpose.
	 * 
	 * @param toAddress the recipient email address
	 * @param subject the subject message
	 * @param body the body message text of the email
	 * @return boolean indication that email was successfully submitted
	 */
	public boolean sendEmail(String toAddress, String subject, String body);
	
}
