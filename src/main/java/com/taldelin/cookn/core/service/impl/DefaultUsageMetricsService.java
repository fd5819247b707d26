/*
 * Sends share-event, membership, usage, email, user-name and profile-photo requests to a remote
 * HTTP service with the Jersey 1 client, and turns the JSON replies into result objects. Setters
 * inject relative endpoint paths, and the UrlProvider turns each one into a full URL every time
 * its getter runs, so the provider must be set before any request method is called. Most request
 * methods share one loop: take a fresh RetrySupport, build a new Client carrying USER_AGENT_FILTER
 * for each attempt, send, deserialize, and go round again on a retryable error key or an allowed
 * exception. The methods differ in what a failure becomes: trackShareEvent and the membership
 * methods swallow exceptions, and the usage-logging, email and updateUserName methods wrap them in
 * RemoteClientException. The other sync-result methods return null on an exception but throw on a
 * non-OK key. logCurrentUsage uses default retry settings, and logFeatureUsage makes a single
 * attempt that never throws.
 */
package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.model.UsageFeature;
import com.taldelin.cookn.core.service.UsageMetricsService;
import com.taldelin.cookn.core.support.PlatformSupport;
import com.taldelin.cookn.core.support.StringSupport;
import com.taldelin.cookn.core.util.UrlProvider;
import com.taldelin.cookn.core.util.Version;
import com.taldelin.cookn.sync.client.AccountManagementResult;
import com.taldelin.cookn.sync.client.AccountServiceResponseKey;
import com.taldelin.cookn.sync.client.RemoteClientException;
import com.taldelin.cookn.sync.client.RestParam;
import com.taldelin.cookn.sync.client.RetrySupport;
import com.taldelin.cookn.sync.client.SyncServiceResponseKey;
import com.taldelin.cookn.sync.client.SyncUploadResult;
import com.taldelin.cookn.sync.json.AccountManagementResultDeserializer;
import com.taldelin.cookn.sync.json.SyncUploadResultDeserializer;
import com.taldelin.cookn.sync.model.CloudAccount;
import com.google.gson.JsonObject;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.api.representation.Form;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.jersey.multipart.FormDataMultiPart;

import java.io.ByteArrayInputStream;
import java.text.MessageFormat;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Holds only configuration: the provider, the path fragments and the retry template. Each request
 * method keeps its result, key and retry counter in locals, so concurrent calls share nothing but
 * these fields.
 */
public class DefaultUsageMetricsService implements UsageMetricsService {
    /**
     * Every URL getter dereferences this field, so a request method called before setUrlProvider
     * fails with a NullPointerException when it resolves its URL.
     */
    private UrlProvider urlProvider;
    /**
     * Unlike most fragments here, this one is resolved with getFullServiceUrl and not the V3
     * variant.
     */
    private String shareEventCreationUrl;
    /**
     * Stored once but resolved two ways. getMembershipStatusUrl uses the plain base for the
     * boolean membership checks, and getV3MembershipStatusUrl uses the V3 base for
     * getCurrentMembership.
     */
    private String membershipStatusUrl;
    /**
     * This and the remaining path fields are relative fragments that their getters resolve against
     * the V3 base when called, so a change made through a setter applies to the next request.
     */
    private String usageUrl;
    private String currentUsageUrl;
    /**
     * Template for the retry loops. No loop increments it directly: each one works on the new
     * instance that getRetrySupport() builds from it. logCurrentUsage and logFeatureUsage never
     * read it.
     */
    private RetrySupport retrySupport;
    private String emailUrl;
    private String consecutiveMembershipUrl;
    private String checkUserNameUrl;
    private String updateUserNameUrl;
    private String avatarUploadUrl;
    private String shoppingListEmailUrl;
    private String usageFeatureUrl;

    private final Logger LOG = Logger.getLogger("UsageMetricsService");

    /**
     * Must be called before any request method, because the URL getters have no fallback when the
     * provider is absent.
     */
    public void setUrlProvider(UrlProvider urlProvider) {
        this.urlProvider = urlProvider;
    }

    public UrlProvider getUrlProvider() {
        return urlProvider;
    }

    /**
     * Sets the share event creation URL.
     *
     * @param shareEventCreationUrl
     */
    public void setShareEventCreationUrl(String shareEventCreationUrl) {
        this.shareEventCreationUrl = shareEventCreationUrl;
    }

    /**
     * Returns the full share event creation URL.
     *
     * @return The URL.
     */
    public String getShareEventCreationUrl() {
        // Resolution happens on each call, not once at configuration time, so the provider's
        // current base URL is always the one that is used.
        return urlProvider.getFullServiceUrl(shareEventCreationUrl);
    }

    /**
     * Returns the overall membership check URL.
     *
     * @return The URL.
     */
    public String getMembershipStatusUrl() {
        return urlProvider.getFullServiceUrl(membershipStatusUrl);
    }

    /**
     * Returns the v3 membership check URL.
     *
     * @return The URL.
     */
    public String getV3MembershipStatusUrl() {
        // Same stored fragment as getMembershipStatusUrl, but joined to the V3 service base, so
        // the two getters return different full URLs for one setting.
        return urlProvider.getFullServiceV3Url(membershipStatusUrl);
    }

    /**
     * Sets the overall membership check URL.
     *
     * @param membershipStatusUrl The membership status URL to set.
     */
    public void setMembershipStatusUrl(String membershipStatusUrl) {
        this.membershipStatusUrl = membershipStatusUrl;
    }

    /**
     * Returns the full daily usage URL.
     *
     * @return The URL.
     */
    public String getUsageUrl() {
        return urlProvider.getFullServiceV3Url(usageUrl);
    }

    /**
     * Sets the usage URL for daily usage.
     *
     * @param usageUrl
     */
    public void setUsageUrl(String usageUrl) {
        this.usageUrl = usageUrl;
    }

    /**
     * Returns the full current usage URL.
     *
     * @return The URL.
     */
    public String getCurrentUsageUrl() {
        return urlProvider.getFullServiceV3Url(currentUsageUrl);
    }

    /**
     * Sets the usage URL for current usage.
     *
     * @param currentUsageUrl
     */
    public void setCurrentUsageUrl(String currentUsageUrl) {
        this.currentUsageUrl = currentUsageUrl;
    }


    /**
     * Returns the configured retry support.
     *
     * @return The support.
     */
    public RetrySupport getRetrySupport() {
        // Builds a new RetrySupport from the configured template on every call. The request loops
        // call init() on it and increment tries on that new object, so the template field itself
        // never counts attempts.
        return new RetrySupport(retrySupport);
    }

    /**
     * Sets the configured retry support.
     *
     * @param retrySupport
     */
    public void setRetrySupport(RetrySupport retrySupport) {
        this.retrySupport = retrySupport;
    }

    /**
     * Returns the full email URL.
     *
     * @return The URL
     */
    public String getEmailUrl() {
        return urlProvider.getFullServiceV3Url(emailUrl);
    }

    /**
     * Sets the portion of the endpoint for sending email.
     *
     * @param emailUrl
     */
    public void setEmailUrl(String emailUrl) {
        this.emailUrl = emailUrl;
    }

    /**
     * Resolved against the V3 base on each call; within this class only sendShoppingListEmail
     * reads it.
     */
    public String getShoppingListEmailUrl() {
        return urlProvider.getFullServiceV3Url(shoppingListEmailUrl);
    }

    public void setShoppingListEmailUrl(String shoppingListEmailUrl) {
        this.shoppingListEmailUrl = shoppingListEmailUrl;
    }

    /**
     * Returns the consecutive membership months URL
     *
     * @return The URL.
     */
    public String getConsecutiveMembershipUrl() {
        return urlProvider.getFullServiceV3Url(consecutiveMembershipUrl);
    }

    /**
     * Sets the months consecutive membership GET URL
     *
     * @param consecutiveMembershipUrl
     */
    public void setConsecutiveMembershipUrl(String consecutiveMembershipUrl) {
        this.consecutiveMembershipUrl = consecutiveMembershipUrl;
    }

    /**
     * Resolved against the V3 base; isUsernameAvailable sends its query to this URL.
     */
    public String getCheckUserNameUrl() {
        return urlProvider.getFullServiceV3Url(checkUserNameUrl);
    }

    public void setCheckUserNameUrl(String checkUserNameUrl) {
        this.checkUserNameUrl = checkUserNameUrl;
    }

    /**
     * Resolved against the V3 base; updateUserName posts its form here.
     */
    public String getUpdateUserNameUrl() {
        return urlProvider.getFullServiceV3Url(updateUserNameUrl);
    }

    public void setUpdateUserNameUrl(String updateUserNameUrl) {
        this.updateUserNameUrl = updateUserNameUrl;
    }

    /**
     * Resolved against the V3 base; uploadProfilePhoto posts its multipart body here.
     */
    public String getAvatarUploadUrl() {
        return urlProvider.getFullServiceV3Url(avatarUploadUrl);
    }

    public void setAvatarUploadUrl(String avatarUploadUrl) {
        this.avatarUploadUrl = avatarUploadUrl;
    }

    /**
     * Resolved against the V3 base; logFeatureUsage is the only caller in this class, and it makes
     * a single attempt.
     */
    public String getUsageFeatureUrl() {
        return urlProvider.getFullServiceV3Url(usageFeatureUrl);
    }

    public void setUsageFeatureUrl(String usageFeatureUrl) {
        this.usageFeatureUrl = usageFeatureUrl;
    }

    /**
     * Posts a URL-encoded form and returns true only when a reply arrives whose response key is
     * not an error. Exhausted retries, a non-retryable error key and every exception all leave the
     * result false, because the outer catch discards whatever the loop rethrows.
     */
    @Override
    public boolean trackShareEvent(String accountId, String friendEmailAddress, String trackingCode) {

        boolean status = false;
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        // The URL is resolved before the try block, so a failure in the provider reaches the
        // caller instead of being swallowed like the request errors below.
        String url = getShareEventCreationUrl();
        // Make an initial attempt, plus configured number of retries.
        try {
            // canRetry() is checked before every pass, including the first, so the configuration
            // alone decides how many attempts are made.
            RetrySupport cfg = getRetrySupport().init();
            while (cfg.canRetry()) {
                try {
                    // The count is raised, and the pause taken, before the request is sent. When a
                    // catch block asks canRetry(), the count already includes the attempt that
                    // just failed.
                    cfg.incrementTryCountAndPause();
                    // A new client is built per attempt, and because filters belong to a client
                    // instance, the User-Agent filter has to be added to each one.
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    Form form = new Form();
                    // The account id is the only optional field; the friend address and tracking
                    // code are added to the form unconditionally.
                    if (accountId != null) {
                        form.add(RestParam.ACCOUNT_ID.value(), accountId);
                    }
                    form.add(RestParam.FRIEND_EMAIL_ADDRESS.value(), friendEmailAddress);
                    form.add(RestParam.TRACKING_CODE.value(), trackingCode);
                    // Asking for String.class makes Jersey throw UniformInterfaceException for a
                    // status of 300 or above, so such replies go to the first catch and are never
                    // deserialized.
                    String resultJson = r.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE)
                            .accept(MediaType.APPLICATION_JSON_TYPE).post(String.class, form);
                    // The reply body is parsed into an AccountManagementResult. A parse failure
                    // throws, lands in the generic catch, and is retried like a network error.
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    // Set the response key.
                    key = result.responseKey();
                    // Check for error.
                    if (key.isError()) {
                        // Determine whether or not this error is retryable.
                        if (key.isRetryable()) {
                            // Retry after pause.
                            continue;
                        } else {
                            // No retry.
                            break;
                        }
                    }
                    // No retry required.
                    status = true;
                    // Reached only when the key is not an error, which is the single path that
                    // sets status to true.
                    break;
                } catch (UniformInterfaceException uie) {
                    // See if the error is retryable.
                    if (isRetryable(uie)) {
                        // If can't retry, rethrow. Otherwise, loop and pause.
                        if (!cfg.canRetry()) {
                            // Even this rethrow ends in the outer catch, which ignores it, so the
                            // caller still just sees false.
                            throw uie;
                        }
                    } else {
                        // Rethrow error.
                        throw uie;
                    }
                } catch (Exception e) {
                    // If can't retry, rethrow. Otherwise, loop and pause.
                    if (!cfg.canRetry()) {
                        // Covers everything but UniformInterfaceException, such as
                        // ClientHandlerException for connection failures, parse errors, or a null
                        // argument. It is retried while tries remain and rethrown to the outer
                        // catch after the last one.
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            // Ignored.
        }
        // Stays false unless some attempt received a non-error key. For example, a retryable error
        // key on the final allowed attempt exits the loop through the while condition with status
        // still false.
        return status;
    }

    /**
     * Decides whether an HTTP failure may be retried. With no response at all the answer is yes,
     * and so it is when no status constant is available. Otherwise it switches on the status
     * family. JAX-RS defines six families, and five are listed in the switch, so only REDIRECTION
     * reaches default and returns false.
     */
    private boolean isRetryable(UniformInterfaceException uie) {
        ClientResponse cr = uie.getResponse();
        if (cr == null) {
            // A timeout will not result in a ClientResponse being instantiated.
            return true;
        } else {
            // getClientResponseStatus() can be null when the code has no ClientResponse.Status
            // constant; that case skips the switch and falls through to the final true.
            if (cr.getClientResponseStatus() != null) {
                ClientResponse.Status status = cr.getClientResponseStatus();
                Response.Status.Family family = status.getFamily();
                // Examples: 503 is SERVER_ERROR and 404 is CLIENT_ERROR, so both return true,
                // while 302 is REDIRECTION and returns false, which makes the caller rethrow at
                // once.
                switch (family) {
                    case INFORMATIONAL:
                    case SUCCESSFUL:
                    case CLIENT_ERROR:
                    case SERVER_ERROR:
                    case OTHER:
                        // If the status code is one of these, allow a retry.
                        return true;
                    default:
                        return false;
                }

            }
            // Reached only when the response exists but has no status constant; such replies are
            // treated as retryable.
            return true;
        }
    }

    /**
     * Sends a GET with account id, device id, trial flag and platform as query parameters, and
     * returns isPremiumMembership() from the first non-error reply. A non-retryable error key,
     * exhausted retries or any exception give false.
     */
    @Override
    public boolean isCooknClubPremiumMember(CloudAccount cloudAccount, boolean isTrialVersion) {
        boolean status = false;
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getMembershipStatusUrl();
        // Make an initial attempt, plus configured number of retries.
        try {
            RetrySupport cfg = getRetrySupport().init();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
                    // cloudAccount is first dereferenced inside the inner try. A null account
                    // therefore throws NullPointerException into the generic catch on every
                    // attempt until tries run out, and the outer catch then turns it into false.
                    params.add(RestParam.ACCOUNT_ID.value(), cloudAccount.getAccountId());
                    params.add(RestParam.DEVICE_ID.value(), cloudAccount.getDeviceId());
                    // The trial flag goes out as the single letters t or f on the membership
                    // endpoints, whereas logDailyUsage sends the words true and false.
                    params.add(RestParam.TRIAL.value(), isTrialVersion ? "t" : "f");
                    params.add(RestParam.PLATFORM.value(), PlatformSupport.osName());
                    // The Accept header asks for JSON. Any status of 300 or above is thrown as
                    // UniformInterfaceException and goes through isRetryable.
                    String resultJson = r.queryParams(params).accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    // Set the response key.
                    key = result.responseKey();
                    // Check for error.
                    if (key.isError()) {
                        // Determine whether or not this error is retryable.
                        if (key.isRetryable()) {
                            // Retry after pause.
                            continue;
                        } else {
                            // No retry.
                            break;
                        }
                    }
                    // Read only after the key has been checked for an error, so an error reply
                    // never reports premium membership.
                    status = result.isPremiumMembership();
                    // No retry required.
                    break;

                } catch (UniformInterfaceException uie) {
                    // See if the error is retryable.
                    if (isRetryable(uie)) {
                        // If can't retry, rethrow. Otherwise, loop and pause.
                        if (!cfg.canRetry()) {
                            throw uie;
                        }
                    } else {
                        // Rethrow error.
                        throw uie;
                    }
                } catch (Exception e) {
                    // If can't retry, rethrow. Otherwise, loop and pause.
                    if (!cfg.canRetry()) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            // Ignored.
        }
        return status;
    }

    /**
     * Sends the same GET as the boolean checks, but to the V3 URL, and returns the deserialized
     * result itself, so the caller must inspect its response key. It is null only if no attempt
     * deserialized a reply; exceptions are swallowed.
     */
    @Override
    public AccountManagementResult getCurrentMembership(CloudAccount cloudAccount,
                                                        boolean isTrialVersion) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        // Uses the V3 resolution of the shared membership fragment, unlike the boolean checks
        // below.
        String url = getV3MembershipStatusUrl();
        // Make an initial attempt, plus configured number of retries.
        try {
            RetrySupport cfg = getRetrySupport().init();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
                    params.add(RestParam.ACCOUNT_ID.value(), cloudAccount.getAccountId());
                    params.add(RestParam.DEVICE_ID.value(), cloudAccount.getDeviceId());
                    params.add(RestParam.TRIAL.value(), isTrialVersion ? "t" : "f");
                    params.add(RestParam.PLATFORM.value(), PlatformSupport.osName());
                    // Get result string
                    String resultJson = r.queryParams(params)
                            .accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    // A non-retryable error key breaks out with that error result. So does a
                    // retryable one once canRetry() turns false, so a non-null return may still
                    // carry an error key.
                    if (key.isError() && key.isRetryable()) {
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException uie) {
                    // See if the error is retryable.
                    if (isRetryable(uie)) {
                        // If can't retry, rethrow. Otherwise, loop and pause.
                        if (!cfg.canRetry()) {
                            throw uie;
                        }
                    } else {
                        // Rethrow error.
                        throw uie;
                    }
                } catch (Exception e) {
                    // If can't retry, rethrow. Otherwise, loop and pause.
                    if (!cfg.canRetry()) {
                        throw e;
                    }
                }
            }

        } catch (Exception e) {
            // Ignored.
        }

        // If an attempt deserialized a retryable error and a later attempt threw, result still
        // holds the earlier reply, so the return reflects the last successful parse.
        return result;
    }

    /**
     * Same request and retry handling as isCooknClubPremiumMember; only the flag read from the
     * reply differs, here isActiveMembershipPlan().
     */
    @Override
    public boolean isCooknClubActiveMember(CloudAccount cloudAccount, boolean isTrialVersion) {
        boolean status = false;
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getMembershipStatusUrl();
        // Make an initial attempt, plus configured number of retries.
        try {
            RetrySupport cfg = getRetrySupport().init();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
                    params.add(RestParam.ACCOUNT_ID.value(), cloudAccount.getAccountId());
                    params.add(RestParam.DEVICE_ID.value(), cloudAccount.getDeviceId());
                    params.add(RestParam.TRIAL.value(), isTrialVersion ? "t" : "f");
                    params.add(RestParam.PLATFORM.value(), PlatformSupport.osName());
                    String resultJson = r.queryParams(params).accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    // Set the response key.
                    key = result.responseKey();
                    // Check for error.
                    if (key.isError()) {
                        // Determine whether or not this error is retryable.
                        if (key.isRetryable()) {
                            // Retry after pause.
                            continue;
                        } else {
                            // No retry.
                            break;
                        }
                    }
                    // Set only on a non-error reply, so every error path keeps the false default.
                    status = result.isActiveMembershipPlan();
                    // No retry required.
                    break;

                } catch (UniformInterfaceException uie) {
                    // See if the error is retryable.
                    if (isRetryable(uie)) {
                        // If can't retry, rethrow. Otherwise, loop and pause.
                        if (!cfg.canRetry()) {
                            throw uie;
                        }
                    } else {
                        // Rethrow error.
                        throw uie;
                    }
                } catch (Exception e) {
                    // If can't retry, rethrow. Otherwise, loop and pause.
                    if (!cfg.canRetry()) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            // Ignored.
        }
        return status;
    }

    /**
     * Sends the same membership GET and then tests the plan type. The result is true only for an
     * exact, case-sensitive match of one of the three annual plan names. A null plan type or any
     * other string, lower-case forms included, gives false, as do all failure paths.
     */
    @Override
    public boolean isAnnualCooknClubMember(CloudAccount cloudAccount,
                                           boolean isTrialVersion) {
        boolean status = false;
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getMembershipStatusUrl();
        // Make an initial attempt, plus configured number of retries.
        try {
            // Each call starts from a new RetrySupport built from the template, so one check's
            // attempts never count against another's.
            RetrySupport cfg = getRetrySupport().init();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
                    params.add(RestParam.ACCOUNT_ID.value(), cloudAccount.getAccountId());
                    params.add(RestParam.DEVICE_ID.value(), cloudAccount.getDeviceId());
                    params.add(RestParam.TRIAL.value(), isTrialVersion ? "t" : "f");
                    params.add(RestParam.PLATFORM.value(), PlatformSupport.osName());
                    String resultJson = r.queryParams(params).accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    // Set the response key.
                    key = result.responseKey();
                    // Check for error.
                    if (key.isError()) {
                        // Determine whether or not this error is retryable.
                        if (key.isRetryable()) {
                            // Retry after pause.
                            continue;
                        } else {
                            // No retry.
                            break;
                        }
                    }
                    // Check if plan type is yearly
                    status = (result.getPlanType() != null && (result.getPlanType().equals("BASIC_ANNUAL") || result.getPlanType().equals("STANDARD_ANNUAL") || result.getPlanType().equals("PREMIUM_ANNUAL")));
                    // No retry required.
                    break;

                } catch (UniformInterfaceException uie) {
                    // See if the error is retryable.
                    if (isRetryable(uie)) {
                        // If can't retry, rethrow. Otherwise, loop and pause.
                        if (!cfg.canRetry()) {
                            throw uie;
                        }
                    } else {
                        // Rethrow error.
                        throw uie;
                    }
                } catch (Exception e) {
                    // If can't retry, rethrow. Otherwise, loop and pause.
                    if (!cfg.canRetry()) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            // Ignored.
        }
        return status;
    }

    /**
     * Sends the same membership GET and returns true when the reply marks the account as either
     * premium or standard.
     */
    @Override
    public boolean isCooknClubStandardOrPremiumMember(
            CloudAccount cloudAccount, boolean isTrialVersion) {
        boolean status = false;
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getMembershipStatusUrl();
        // Make an initial attempt, plus configured number of retries.
        try {
            RetrySupport cfg = getRetrySupport().init();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
                    params.add(RestParam.ACCOUNT_ID.value(), cloudAccount.getAccountId());
                    params.add(RestParam.DEVICE_ID.value(), cloudAccount.getDeviceId());
                    params.add(RestParam.TRIAL.value(), isTrialVersion ? "t" : "f");
                    params.add(RestParam.PLATFORM.value(), PlatformSupport.osName());
                    String resultJson = r.queryParams(params).accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    // Set the response key.
                    key = result.responseKey();
                    // Check for error.
                    if (key.isError()) {
                        // Determine whether or not this error is retryable.
                        if (key.isRetryable()) {
                            // Retry after pause.
                            continue;
                        } else {
                            // No retry.
                            break;
                        }
                    }
                    // Either flag alone is enough; a reply with both false, or any error reply,
                    // leaves status false.
                    status = result.isPremiumMembership() || result.isStandardMembership();
                    // No retry required.
                    break;

                } catch (UniformInterfaceException uie) {
                    // See if the error is retryable.
                    if (isRetryable(uie)) {
                        // If can't retry, rethrow. Otherwise, loop and pause.
                        if (!cfg.canRetry()) {
                            throw uie;
                        }
                    } else {
                        // Rethrow error.
                        throw uie;
                    }
                } catch (Exception e) {
                    // If can't retry, rethrow. Otherwise, loop and pause.
                    if (!cfg.canRetry()) {
                        throw e;
                    }
                }
            }

        } catch (Exception e) {
            // Ignored.
        }
        return status;
    }


    /**
     * POSTs a JSON body with account id, platform, major version, trial flag and time-zone offset.
     * Once retries are used up, exceptions are wrapped in RemoteClientException. Otherwise the
     * method returns true only when the last parsed reply's key is exactly OK.
     */
    @Override
    public boolean logDailyUsage(CloudAccount cloudAccount, Version appVersion, boolean isTrial, int millisecondsFromGmt) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getUsageUrl();
        // Make an initial attempt, plus configured number of retries.
        try {
            // Uses the configured retry template, while logCurrentUsage just below uses defaults.
            RetrySupport cfg = getRetrySupport().init();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty(RestParam.ACCOUNT_ID.value(), cloudAccount
                            .getAccountId());
                    jsonObject.addProperty(RestParam.PLATFORM.value(), PlatformSupport.osName());
                    // Only the major part of the version is sent, as a string: a version whose
                    // major number is 12 goes out as "12", whatever its minor parts.
                    jsonObject.addProperty(RestParam.VERSION.value(), String.valueOf(appVersion.getMajor()));
                    // Sent as the words true and false, not the t or f used by the membership
                    // queries.
                    jsonObject.addProperty(RestParam.TRIAL.value(), isTrial == true ? "true" : "false");
                    // Added as a JSON number. A zone seven hours behind GMT would be passed as
                    // -25200000, since 7 × 3600 × 1000 = 25,200,000.
                    jsonObject.addProperty(RestParam.TIME_ZONE.value(), millisecondsFromGmt);
                    // Printed before each attempt, so a retried call writes this line once per
                    // try.
                    System.out.println(MessageFormat.format("Calling logDailyUsage at {0}", millisecondsFromGmt));
                    // The entity carries the JSON text and the type() call sets Content-Type, so
                    // the server receives a JSON POST whose reply is read as a string.
                    String resultJson = r.entity(jsonObject.toString(), MediaType.APPLICATION_JSON_TYPE).type(MediaType.APPLICATION_JSON_TYPE)
                            .accept(MediaType.APPLICATION_JSON_TYPE).post(String.class);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    // A non-retryable error ends the loop with that result; the check after the
                    // loop then turns it into false rather than an exception.
                    if (key.isError() && key.isRetryable()) {
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException uie) {
                    // See if the error is retryable.
                    if (isRetryable(uie)) {
                        // If can't retry, rethrow. Otherwise, loop and pause.
                        if (!cfg.canRetry()) {
                            throw uie;
                        }
                    } else {
                        // Rethrow error.
                        throw uie;
                    }
                } catch (Exception e) {
                    // If can't retry, rethrow. Otherwise, loop and pause.
                    if (!cfg.canRetry()) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            // Wrap and rethrow
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to log usage.");
        }
        // result is null when no attempt produced a parseable reply without throwing. In practice
        // the loop ends that way only when it never ran, because a final exception is rethrown and
        // wrapped above.
        if (result == null || result.responseKey() != AccountServiceResponseKey.OK) {
            return false;
        }
        return true;
    }

    /**
     * Same pattern as logDailyUsage, with only the account id and the time-zone offset in the
     * body. It ignores the configured retry template and builds one from the library defaults
     * instead.
     */
    @Override
    public boolean logCurrentUsage(CloudAccount cloudAccount, int millisecondsFromGmt) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getCurrentUsageUrl();
        // Uses the default retry settings rather than the configured ones.
        try {
            // Setting a different RetrySupport through setRetrySupport has no effect on this
            // method, because the defaults are built here on every call.
            RetrySupport cfg = RetrySupport.Builder.withDefaults().build();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty(RestParam.ACCOUNT_ID.value(), cloudAccount
                            .getAccountId());
                    // The offset is the only value besides the account id; platform, version and
                    // trial state are not sent to this endpoint.
                    jsonObject.addProperty(RestParam.TIME_ZONE.value(), millisecondsFromGmt);
                    String resultJson = r.entity(jsonObject.toString(), MediaType.APPLICATION_JSON_TYPE).type(MediaType.APPLICATION_JSON_TYPE)
                            .accept(MediaType.APPLICATION_JSON_TYPE).post(String.class);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException uie) {
                    // See if the error is retryable.
                    if (isRetryable(uie)) {
                        // If can't retry, rethrow. Otherwise, loop and pause.
                        if (!cfg.canRetry()) {
                            throw uie;
                        }
                    } else {
                        // Rethrow error.
                        throw uie;
                    }
                } catch (Exception e) {
                    // If can't retry, rethrow. Otherwise, loop and pause.
                    if (!cfg.canRetry()) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            // Wrap and rethrow
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to log usage.");
        }
        // Any key other than OK, including a non-retryable error, yields false. Exceptions were
        // already wrapped and thrown by the outer catch.
        if (result == null || result.responseKey() != AccountServiceResponseKey.OK) {
            return false;
        }
        return true;
    }

    /**
     * Forwards the caller's JSON text unchanged as the POST body, so the caller must build a
     * payload the endpoint accepts. It returns true on an OK key, false on any other key, and
     * throws RemoteClientException once exceptions exhaust the retries.
     */
    @Override
    public boolean sendEmail(String json) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getEmailUrl();
        // Make an initial attempt, plus configured number of retries.
        try {
            RetrySupport cfg = getRetrySupport().init();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    // The body string is not inspected here; a malformed payload shows up only as
                    // an error key or an HTTP failure from the server.
                    String resultJson = r.entity(json, MediaType.APPLICATION_JSON_TYPE)
                            .type(MediaType.APPLICATION_JSON_TYPE)
                            .accept(MediaType.APPLICATION_JSON_TYPE).post(String.class);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException uie) {
                    // See if the error is retryable.
                    if (isRetryable(uie)) {
                        // If can't retry, rethrow. Otherwise, loop and pause.
                        if (!cfg.canRetry()) {
                            throw uie;
                        }
                    } else {
                        // Rethrow error.
                        throw uie;
                    }
                } catch (Exception e) {
                    // If can't retry, rethrow. Otherwise, loop and pause.
                    if (!cfg.canRetry()) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            // Wrap and rethrow
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to send email.");
        }
        if (result == null || result.responseKey() != AccountServiceResponseKey.OK) {
            return false;
        }
        return true;
    }

    /**
     * Identical to sendEmail except for the target URL, and it wraps failures with the same
     * message text.
     */
    @Override
    public boolean sendShoppingListEmail(String json) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getShoppingListEmailUrl();
        // Make an initial attempt, plus configured number of retries.
        try {
            RetrySupport cfg = getRetrySupport().init();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    // The caller's JSON is posted as is, with JSON declared for both the request
                    // and the expected reply.
                    String resultJson = r.entity(json, MediaType.APPLICATION_JSON_TYPE)
                            .type(MediaType.APPLICATION_JSON_TYPE)
                            .accept(MediaType.APPLICATION_JSON_TYPE).post(String.class);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException uie) {
                    // See if the error is retryable.
                    if (isRetryable(uie)) {
                        // If can't retry, rethrow. Otherwise, loop and pause.
                        if (!cfg.canRetry()) {
                            throw uie;
                        }
                    } else {
                        // Rethrow error.
                        throw uie;
                    }
                } catch (Exception e) {
                    // If can't retry, rethrow. Otherwise, loop and pause.
                    if (!cfg.canRetry()) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            // Wrap and rethrow
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to send email.");
        }
        if (result == null || result.responseKey() != AccountServiceResponseKey.OK) {
            return false;
        }
        return true;
    }

    /**
     * Sends a GET with the account id and parses the reply as a SyncUploadResult. An exception
     * after the last try makes it return null, while a non-OK key throws RemoteClientException
     * built from the reply's key, message and parameters.
     */
    @Override
    public Integer getConsecutiveMonthsWithMembership(CloudAccount cloudAccount) {
        SyncUploadResult result = null;
        SyncServiceResponseKey key = null;
        String url = getConsecutiveMembershipUrl();
        // Make an initial attempt, plus configured number of retries.
        try {
            RetrySupport cfg = getRetrySupport().init();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
                    params.add(RestParam.ACCOUNT_ID.value(), cloudAccount.getAccountId());
                    String resultJson = r.queryParams(params).accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
                    // Parsed with the sync deserializer, not the account one, so key is a
                    // SyncServiceResponseKey and the OK comparison below uses that enum.
                    result = new SyncUploadResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException uie) {
                    // See if the error is retryable.
                    if (isRetryable(uie)) {
                        // If can't retry, rethrow. Otherwise, loop and pause.
                        if (!cfg.canRetry()) {
                            throw uie;
                        }
                    } else {
                        // Rethrow error.
                        throw uie;
                    }
                } catch (Exception e) {
                    // If can't retry, rethrow. Otherwise, loop and pause.
                    if (!cfg.canRetry()) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            // Unlike the wrapping methods, a request failure becomes null here, which the caller
            // cannot tell apart from a reply that carried no value.
            return null;
        }
        // Reached after the loop ends normally. A retryable error key left over from the last
        // allowed attempt, or a non-retryable one, both throw here with the server's message
        // details.
        if (SyncServiceResponseKey.OK != key) {
            throw new RemoteClientException(result.key(),
                    result.defaultMessage(), result.messageParameters());
        }
        // The payload must be an Integer for the cast to succeed; an absent payload returns null.
        return result.getResult() != null ? (Integer) result.getResult() : null;
    }

    /**
     * Sends a GET with only the user name as a query parameter and returns the payload as a
     * Boolean. It returns null on a request failure or an absent payload, and throws
     * RemoteClientException on a non-OK key.
     */
    @Override
    public Boolean isUsernameAvailable(String username) {
        SyncUploadResult result = null;
        SyncServiceResponseKey key = null;
        String url = getCheckUserNameUrl();
        // Make an initial attempt, plus configured number of retries.
        try {
            RetrySupport cfg = getRetrySupport().init();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
                    params.add(RestParam.USER_NAME.value(), username);
                    // No Accept type is set on this request, unlike the other GETs here; the reply
                    // is still read as a string and parsed as JSON.
                    String resultJson = r.queryParams(params).get(String.class);
                    result = new SyncUploadResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException uie) {
                    // See if the error is retryable.
                    if (isRetryable(uie)) {
                        // If can't retry, rethrow. Otherwise, loop and pause.
                        if (!cfg.canRetry()) {
                            throw uie;
                        }
                    } else {
                        // Rethrow error.
                        throw uie;
                    }
                } catch (Exception e) {
                    // If can't retry, rethrow. Otherwise, loop and pause.
                    if (!cfg.canRetry()) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        if (SyncServiceResponseKey.OK != key) {
            // The thrown exception carries the server's key, default message and parameters, so
            // callers can show the server's reason for the error.
            throw new RemoteClientException(result.key(),
                    result.defaultMessage(), result.messageParameters());
        }
        // Cast to Boolean, so the reply's payload must deserialize to that type.
        return result.getResult() != null ? (Boolean) result.getResult() : null;
    }

    /**
     * POSTs a URL-encoded form with the account id and the new user name. It returns true or
     * throws: a request failure after the last try is wrapped, and a non-OK key raises
     * RemoteClientException from the reply's details.
     */
    @Override
    public boolean updateUserName(CloudAccount cloudAccount, String username) {
        SyncUploadResult result = null;
        SyncServiceResponseKey key = null;
        String url = getUpdateUserNameUrl();
        // Make an initial attempt, plus configured number of retries.
        try {
            RetrySupport cfg = getRetrySupport().init();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    Form form = new Form();
                    // cloudAccount is dereferenced inside the loop, so a null account is retried
                    // through the generic catch and ends up wrapped in RemoteClientException.
                    form.add(RestParam.ACCOUNT_ID.value(), cloudAccount.getAccountId());
                    form.add(RestParam.USER_NAME.value(), username);
                    String resultJson = r.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(
                            MediaType.APPLICATION_JSON_TYPE).post(String.class, form);
                    result = new SyncUploadResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException uie) {
                    // See if the error is retryable.
                    if (isRetryable(uie)) {
                        // If can't retry, rethrow. Otherwise, loop and pause.
                        if (!cfg.canRetry()) {
                            throw uie;
                        }
                    } else {
                        // Rethrow error.
                        throw uie;
                    }
                } catch (Exception e) {
                    // If can't retry, rethrow. Otherwise, loop and pause.
                    if (!cfg.canRetry()) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            // Wrap and rethrow
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to update uesrname.");
        }
        // A retryable error still present after the final attempt also throws here, so false is
        // never returned.
        if (SyncServiceResponseKey.OK != key) {
            throw new RemoteClientException(result.key(),
                    result.defaultMessage(), result.messageParameters());
        }
        return true;
    }

    /**
     * Uploads the photo bytes as a multipart form with the account id and content type, and
     * returns the reply's payload as a string. It returns null on a request failure or an empty
     * payload, and throws RemoteClientException on a non-OK key.
     */
    @Override
    public String uploadProfilePhoto(CloudAccount cloudAccount, String contentType, byte[] data) {
        SyncUploadResult result = null;
        SyncServiceResponseKey key = null;
        String url = getAvatarUploadUrl();
        // Make an initial attempt, plus configured number of retries.
        try {
            RetrySupport cfg = getRetrySupport().init();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    // The multipart form is rebuilt inside the loop because its content part wraps
                    // a stream that sending consumes; a fresh ByteArrayInputStream on each attempt
                    // starts again at byte 0.
                    FormDataMultiPart form = new FormDataMultiPart();
                    form.field(RestParam.ACCOUNT_ID.value(), cloudAccount.getAccountId());
                    form.field(RestParam.CONTENT_TYPE.value(), contentType);
                    // The bytes are sent as an octet-stream part, while the declared contentType
                    // travels as a separate text field. A null data array throws here, is retried,
                    // and finally yields null.
                    form.field(RestParam.CONTENT.value(), new ByteArrayInputStream(data), MediaType.APPLICATION_OCTET_STREAM_TYPE);
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    // The request type is given as the literal multipart/form-data string, and
                    // Jersey's multipart support writes the boundary and parts.
                    String json = r.type("multipart/form-data").accept(MediaType.APPLICATION_JSON_TYPE).post(String.class, form);
                    result = new SyncUploadResultDeserializer().deserialize(json);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException uie) {
                    // See if the error is retryable.
                    if (isRetryable(uie)) {
                        // If can't retry, rethrow. Otherwise, loop and pause.
                        if (!cfg.canRetry()) {
                            throw uie;
                        }
                    } else {
                        // Rethrow error.
                        throw uie;
                    }
                } catch (Exception e) {
                    // If can't retry, rethrow. Otherwise, loop and pause.
                    if (!cfg.canRetry()) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        // Any key other than OK throws here, so the code after this check runs only for an OK
        // reply.
        if (SyncServiceResponseKey.OK != key) {
            throw new RemoteClientException(result.key(),
                    result.defaultMessage(), result.messageParameters());
        }
        SyncServiceResponseKey responseKey = result.responseKey();
        if (responseKey == SyncServiceResponseKey.OK) {
            // toString() turns whatever the payload deserialized to into the returned text; a
            // missing payload gives null.
            return result.getResult() != null ? result.getResult()
                    .toString() : null;
        }
        return null;
    }

    /**
     * Makes a single POST with no retry loop and reports feature use with full version text and
     * the feature's value. cloudAccount may be null, in which case the account id is omitted. It
     * returns true only on an OK key, and every Throwable is printed and turned into false, so it
     * never throws.
     */
    @Override
    public boolean logFeatureUsage(CloudAccount cloudAccount, Version appVersion, UsageFeature feature) {
        String url = getUsageFeatureUrl();
        // Single attempt, no retries.
        try {

            Client c = Client.create();
            c.addFilter(USER_AGENT_FILTER);
            WebResource r = c.resource(url);
            JsonObject jsonObject = new JsonObject();
            if (cloudAccount != null) {
                // The account id is optional here, and the field names use the ACCOUNT_ID_FULL,
                // PLATFORM_FULL and VERSION_FULL constants rather than the ones the other usage
                // calls use.
                jsonObject.addProperty(RestParam.ACCOUNT_ID_FULL.value(), cloudAccount.getAccountId());
            }
            jsonObject.addProperty(RestParam.PLATFORM_FULL.value(), PlatformSupport.osName());
            // The complete version string is sent, unlike logDailyUsage, which sends only the
            // major number.
            jsonObject.addProperty(RestParam.VERSION_FULL.value(), appVersion.toString());
            jsonObject.addProperty(RestParam.FEATURE_NAME.value(), feature.value());
            // The JSON text is passed as the post entity with JSON declared as its type. A status
            // of 300 or above throws and is caught below.
            String resultJson = r.type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE).post(String.class, jsonObject.toString());
            AccountManagementResult result = new AccountManagementResultDeserializer().deserialize(resultJson);
            // Any key other than OK, error or not, is reported as false.
            if (result.responseKey() != AccountServiceResponseKey.OK) {
                return false;
            }
            return true;
        } catch (Throwable t) {
            // A null or empty message prints as empty brackets, so the output line always has the
            // same shape.
            String errMsg = StringSupport.isEmpty(t.getLocalizedMessage()) ? "" : t.getLocalizedMessage();
            System.out.printf("Error logging feature usage [%s]\n", errMsg);
            return false;
        }
    }

    /**
     * One static, field-free filter shared by every client that the request methods create. Each
     * method adds it to its new Client so every request carries the application's User-Agent
     * header.
     */
    private static final ClientFilter USER_AGENT_FILTER = new ClientFilter() {
        public ClientResponse handle(ClientRequest request) throws ClientHandlerException {
            // The header is added to the outgoing request before it is handed on, so it is present
            // on the wire for every method's calls.
            request.getHeaders().add("User-Agent", PlatformSupport.COOKN_DESKTOP_USER_AGENT);
            // Passing the request to the next handler is what actually sends it; returning without
            // this call would leave the request unsent.
            return getNext().handle(request);
        }
    };
}
