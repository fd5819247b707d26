/*
 * Client for a remote account-management REST service. It is configured with a UrlProvider plus
 * one relative path per endpoint, and each path becomes a full URL only when its request runs.
 * Most operations follow one pattern: a fresh RetrySupport bounds a loop in which each attempt
 * creates a Jersey client with the shared User-Agent filter, sends a form POST or a query-string
 * GET, and deserializes the JSON reply into a result whose response key decides whether to try
 * again. Exceptions are retried while tries remain and are then wrapped in RemoteClientException,
 * though a few methods turn an unknown host into a NO_INTERNET_CONNECTION result instead. Device
 * registration fills in a hashed hardware id, a device type and a description when the caller
 * gives none, and the two phone-prompt calls send a single unretried request that returns a
 * boolean instead of throwing.
 */
package com.taldelin.cookn.sync.client;

import com.taldelin.cookn.core.Message;
import com.taldelin.cookn.core.json.JsonObject;
import com.taldelin.cookn.core.service.UpdateEmailErrorKey;
import com.taldelin.cookn.core.support.PlatformSupport;
import com.taldelin.cookn.core.sync.DeviceType;
import com.taldelin.cookn.core.sync.SecuritySupport;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.core.util.Timespan;
import com.taldelin.cookn.core.util.UrlProvider;
import com.taldelin.cookn.core.util.Version;
import com.taldelin.cookn.sync.json.AccountConfigurationResultDeserializer;
import com.taldelin.cookn.sync.json.AccountManagementResultDeserializer;
import com.taldelin.cookn.sync.json.SyncUploadResultDeserializer;
import com.taldelin.cookn.sync.model.CloudAccount;
import com.taldelin.cookn.sync.model.SyncContext;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.api.representation.Form;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.UUID;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

public class DesktopCloudAccountMgmtClient implements CloudAccountMgmtClient {

    /**
     * An instance logger under a fixed category name rather than the class name. Most request
     * methods write each raw JSON reply to it at info level before deserializing, so response
     * bodies, including any account data they carry, end up in the log.
     */
    private final Logger LOG = Logger.getLogger("AcctMgmtClient");

    /**
     * Resolves every endpoint path below. Each URL getter dereferences it on every call, so it
     * must be set before any request method runs; otherwise the first request fails with a
     * NullPointerException, which the retry loop then treats like any other failure.
     */
    private UrlProvider urlProvider;
    /**
     * Each path field holds the unresolved value given to its setter. It is combined with the
     * provider only inside its getter, so resolution happens per request rather than once at
     * configuration time.
     */
    private String registerDeviceUrl;
    private String createAccountUrl;
    private String updateAccountUrl;
    private String isAccountCompleteUrl;
    private String requestInfoUrl;
    private String requestConfigInfoUrl;
    private String requestVersionsUrl;
    private String resendActivationEmailUrl;
    private String sendChangePwordEmailUrl;
    private String isActiveUrl;
    private String loginUrl;
    /**
     * The four session paths, like the reset-timestamp path, have private getters. They can be
     * configured from outside but are resolved only by the session methods in this class.
     */
    private String createSessionUrl;
    private String touchSessionUrl;
    private String closeSessionUrl;
    private String abortSessionUrl;
    private String resetLastSyncTimestampUrl;
    private String accountNameUrl;
    private String cookbookCreditUrl;
    private String redeemCookbookCreditUrl;
    private String redeemThemeCreditUrl;
    private String updateEmailUrl;
    private String memberCookbookPurchaseUrl;
    private String deviceExistsUrl;
    /**
     * These two paths, and the create-account path, are resolved through getFullServiceV3Url
     * rather than getFullServiceUrl.
     */
    private String emailLastVerifyDateUrl;
    private String phoneRequestSeenUrl;

    public void setUrlProvider(UrlProvider urlProvider) {
        this.urlProvider = urlProvider;
    }

    public UrlProvider getUrlProvider() {
        return urlProvider;
    }

    public void setAbortSessionUrl(String abortSessionUrl) {
        this.abortSessionUrl = abortSessionUrl;
    }

    /**
     * Private, so only abortSession builds this URL. The stored path is handed to the provider's
     * standard service resolver each time the method runs.
     */
    private String getAbortSessionUrl() {
        return urlProvider.getFullServiceUrl(abortSessionUrl);
    }

    public void setCloseSessionUrl(String closeSessionUrl) {
        this.closeSessionUrl = closeSessionUrl;
    }

    private String getCloseSessionUrl() {
        return urlProvider.getFullServiceUrl(closeSessionUrl);
    }

    public void setCreateSessionUrl(String createSessionUrl) {
        this.createSessionUrl = createSessionUrl;
    }

    private String getCreateSessionUrl() {
        return urlProvider.getFullServiceUrl(createSessionUrl);
    }

    public void setTouchSessionUrl(String touchSessionUrl) {
        this.touchSessionUrl = touchSessionUrl;
    }

    private String getTouchSessionUrl() {
        return urlProvider.getFullServiceUrl(touchSessionUrl);
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    /**
     * Public getters like this one expose the resolved URL to other code. login calls it once per
     * invocation, before its retry loop starts.
     */
    public String getLoginUrl() {
        return urlProvider.getFullServiceUrl(loginUrl);
    }

    public void setRegisterDeviceUrl(String registerDeviceUrl) {
        this.registerDeviceUrl = registerDeviceUrl;
    }

    public String getRegisterDeviceUrl() {
        return urlProvider.getFullServiceUrl(registerDeviceUrl);
    }

    public void setCreateAccountUrl(String createAccountUrl) {
        this.createAccountUrl = createAccountUrl;
    }

    /**
     * Unlike most getters here, this resolves through getFullServiceV3Url. Account creation
     * therefore goes to whatever the provider maps V3 paths to, while updateAccount resolves its
     * own path through getFullServiceUrl.
     */
    public String getCreateAccountUrl() {
        return urlProvider.getFullServiceV3Url(createAccountUrl);
    }

    public void setUpdateAccountUrl(String updateAccountUrl) {
        this.updateAccountUrl = updateAccountUrl;
    }

    public String getUpdateAccountUrl() {
        return urlProvider.getFullServiceUrl(updateAccountUrl);
    }

    public String getIsAccountCompleteUrl() {
        return urlProvider.getFullServiceUrl(isAccountCompleteUrl);
    }

    public void setIsAccountCompleteUrl(String isAccountCompleteUrl) {
        this.isAccountCompleteUrl = isAccountCompleteUrl;
    }

    public void setRequestInfoUrl(String requestInfoUrl) {
        this.requestInfoUrl = requestInfoUrl;
    }

    public String getRequestInfoUrl() {
        return urlProvider.getFullServiceUrl(requestInfoUrl);
    }

    public void setRequestConfigInfoUrl(String requestConfigInfoUrl) {
        this.requestConfigInfoUrl = requestConfigInfoUrl;
    }

    public String getRequestConfigInfoUrl() {
        return urlProvider.getFullServiceUrl(requestConfigInfoUrl);
    }

    public void setRequestVersionsUrl(String requestVersionsUrl) {
        this.requestVersionsUrl = requestVersionsUrl;
    }

    public String getRequestVersionsUrl() {
        return urlProvider.getFullServiceUrl(requestVersionsUrl);
    }

    public void setResendActivationEmailUrl(String resendActivationEmailUrl) {
        this.resendActivationEmailUrl = resendActivationEmailUrl;
    }

    public String getResendActivationEmailUrl() {
        return urlProvider.getFullServiceUrl(resendActivationEmailUrl);
    }

    public void setSendChangePwordEmailUrl(String sendChangePwordEmailUrl) {
        this.sendChangePwordEmailUrl = sendChangePwordEmailUrl;
    }

    public String getSendChangePwordEmailUrl() {
        return urlProvider.getFullServiceUrl(sendChangePwordEmailUrl);
    }

    public void setIsActiveUrl(String isActiveUrl) {
        this.isActiveUrl = isActiveUrl;
    }

    public String getIsActiveUrl() {
        return urlProvider.getFullServiceUrl(isActiveUrl);
    }

    public void setResetLastSyncTimestampUrl(String resetLastSyncTimestampUrl) {
        this.resetLastSyncTimestampUrl = resetLastSyncTimestampUrl;
    }

    /**
     * Private like the session getters; only resetLastSyncTimestamp uses it.
     */
    private String getResetLastSyncTimestampUrl() {
        return urlProvider.getFullServiceUrl(resetLastSyncTimestampUrl);
    }

    public String getAccountNameUrl() {
        return urlProvider.getFullServiceUrl(accountNameUrl);
    }

    public void setAccountNameUrl(String accountNameUrl) {
        this.accountNameUrl = accountNameUrl;
    }

    public String getCookbookCreditUrl() {
        return urlProvider.getFullServiceUrl(cookbookCreditUrl);
    }

    public void setCookbookCreditUrl(String cookbookCreditUrl) {
        this.cookbookCreditUrl = cookbookCreditUrl;
    }

    public String getRedeemCookbookCreditUrl() {
        return urlProvider.getFullServiceUrl(redeemCookbookCreditUrl);
    }

    public void setRedeemCookbookCreditUrl(String redeemCookbookCreditUrl) {
        this.redeemCookbookCreditUrl = redeemCookbookCreditUrl;
    }

    public String getRedeemThemeCreditUrl() {
        return urlProvider.getFullServiceUrl(redeemThemeCreditUrl);
    }

    public void setRedeemThemeCreditUrl(String redeemThemeCreditUrl) {
        this.redeemThemeCreditUrl = redeemThemeCreditUrl;
    }

    public String getUpdateEmailUrl() {
        return urlProvider.getFullServiceUrl(updateEmailUrl);
    }

    public void setUpdateEmailUrl(String updateEmailUrl) {
        this.updateEmailUrl = updateEmailUrl;
    }

    public String getMemberCookbookPurchaseUrl() {
        return urlProvider.getFullServiceUrl(memberCookbookPurchaseUrl);
    }

    public void setMemberCookbookPurchaseUrl(String memberCookbookPurchaseUrl) {
        this.memberCookbookPurchaseUrl = memberCookbookPurchaseUrl;
    }

    public String getDeviceExistsUrl() {
        return urlProvider.getFullServiceUrl(deviceExistsUrl);
    }

    public void setDeviceExistsUrl(String deviceExistsUrl) {
        this.deviceExistsUrl = deviceExistsUrl;
    }

    /**
     * Resolved through the V3 variant. The same URL serves both the GET in getEmailLastVerifyDate
     * and the JSON POST in updateEmailLastVerifyDate, which differ only in HTTP method and body.
     */
    public String getEmailLastVerifyDateUrl() {
        return urlProvider.getFullServiceV3Url(emailLastVerifyDateUrl);
    }

    public void setEmailLastVerifyDateUrl(String emailLastVerifyDateUrl) {
        this.emailLastVerifyDateUrl = emailLastVerifyDateUrl;
    }

    /**
     * Also V3, and shared by the read and the write of the phone-prompt flag. The GET sends the
     * account id as a query parameter; the POST sends it in a JSON body together with the flag.
     */
    public String getPhoneRequestSeenUrl() {
        return urlProvider.getFullServiceV3Url(phoneRequestSeenUrl);
    }

    public void setPhoneRequestSeenUrl(String phoneRequestSeenUrl) {
        this.phoneRequestSeenUrl = phoneRequestSeenUrl;
    }

    /**
     * Registers a new account by posting a form with the hex-encoded password, the name parts, the
     * phone and the platform. Unlike every other method here, HTTP 400 and 409 replies end the
     * loop at once, and their error body is parsed as the result. Validation and conflict outcomes
     * therefore reach the caller as a result object to inspect, not as a retry or an exception.
     */
    @Override
    // TODO Account retries should be managed by a configuration file that is
    // distinct from the environment specific config files
    public AccountManagementResult createAccount(String email,
                                                 String plainTextPassword,
                                                 String firstName,
                                                 String middleName,
                                                 String lastName,
                                                 String phoneNumber) {
        // result and key outlive each attempt. If the loop runs out after a retryable error key,
        // the last deserialized result, error and all, is what the method returns.
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        // Resolved once, before the loop. Every attempt and every retry log line uses this same
        // URL string.
        String url = getCreateAccountUrl();
        try {
            // A new RetrySupport per call, so the attempt count starts over on each invocation.
            // getDefaultRetrySupport supplies its limits.
            RetrySupport cfg = getDefaultRetrySupport();
            // canRetry is checked before every attempt, including after each continue. Once it is
            // false the loop exits normally and the method returns whatever the last completed
            // attempt stored.
            while (cfg.canRetry()) {
                try {
                    // Counting happens before the request is built. An attempt that throws
                    // therefore still uses up one try, and any pause RetrySupport applies falls
                    // here, ahead of the request rather than after the failure.
                    cfg.incrementTryCountAndPause();
                    // A fresh Jersey client per attempt. The static filter is attached each time
                    // so every request carries the desktop User-Agent header.
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    // SecuritySupport hex-encodes the plain-text password before it is placed in
                    // the TOKEN field; the plain text itself is not put in the form.
                    String hexPassword = SecuritySupport.hexEncodeValue(plainTextPassword);
                    Form form = new Form();
                    // The RSD value here comes from Version.isVersion12(), whereas both
                    // updateAccount overloads send a fixed true.
                    form.add(RestParam.RSD.value(), Version.isVersion12());
                    form.add(RestParam.EMAIL.value(), email);
                    form.add(RestParam.TOKEN.value(), hexPassword);
                    form.add(RestParam.FIRST_NAME.value(), firstName);
                    form.add(RestParam.MIDDLE_NAME.value(), middleName);
                    form.add(RestParam.LAST_NAME.value(), lastName);
                    form.add(RestParam.PHONE_NUMBER.value(), phoneNumber);
                    // The platform is the OS name reported by PlatformSupport. getCookbookCredits
                    // and memberCookbookPurchase send the same value.
                    form.add(RestParam.PLATFORM.value(), PlatformSupport.osName());
                    // Jersey's post with a String.class response returns the body for a 2xx status
                    // and throws UniformInterfaceException for 300 and above. That is how every
                    // non-success HTTP reply reaches the first catch below.
                    String resultJson = r.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
                            .post(String.class, form);
                    LOG.info(resultJson);
                    // A new deserializer per attempt turns the JSON into an
                    // AccountManagementResult, and its responseKey drives the retry decision that
                    // follows.
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    // Only an error key that also reports itself retryable causes another attempt.
                    // Any other key, success or non-retryable error, ends the loop and is returned
                    // unchanged for the caller to interpret.
                    if (key.isError() && key.isRetryable()) {
                        // The pause value is read here only for the log message. This branch
                        // itself does not sleep; it just goes back to the loop condition.
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    // 400 and 409 are taken as final answers. The error body becomes the result
                    // and the loop ends without consulting isRetryable, which would otherwise
                    // report these client errors as retryable.
                    if (e.getResponse().getStatus() == 400 || e.getResponse().getStatus() == 409) {
                        // getEntity reads the body the server sent along with the error status.
                        // The same deserializer as the success path parses it, so the result's key
                        // carries the server's error code.
                        String resultJson = e.getResponse().getEntity(String.class);
                        result = new AccountManagementResultDeserializer().deserialize(resultJson);
                        key = result.responseKey();
                        break;
                    }
                    // canRetry is checked here as well as in the while condition. Because of this,
                    // a failure on the last allowed attempt is rethrown instead of leaving the
                    // loop quietly with a null or stale result.
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    // Rethrown out of the loop to the outer handler, which logs it and wraps it in
                    // RemoteClientException.
                    throw e;
                } catch (Exception e) {
                    // Any other exception is retried while tries remain. That includes
                    // ClientHandlerException from connection problems and anything the
                    // deserializer throws on a malformed body.
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            // Every failure that escapes the loop is logged with its stack trace and rewrapped.
            // Callers therefore see only RemoteClientException with a fixed message, with the
            // original kept as its cause.
            LOG.error("Exception in CloudAccountManagementClient.createAccount", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to create a new account.");
        }
        return result;
    }

    /**
     * Updates profile fields, including an avatar URL. The password argument must already be
     * hex-encoded, unlike createAccount, which encodes it itself. 400 and 409 are not
     * special-cased here, so they go through isRetryable, are retried as client errors, and end as
     * a RemoteClientException once tries run out.
     */
    @Override
    public AccountManagementResult updateAccount(String email,
                                                 String hexPassword,
                                                 String firstName,
                                                 String middleName,
                                                 String lastName,
                                                 String avatarUrl,
                                                 String phoneNumber) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getUpdateAccountUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    Form form = new Form();
                    // RSD is always sent as true on updates, whatever Version reports.
                    form.add(RestParam.RSD.value(), true);
                    form.add(RestParam.EMAIL.value(), email);
                    form.add(RestParam.TOKEN.value(), hexPassword);
                    form.add(RestParam.FIRST_NAME.value(), firstName);
                    form.add(RestParam.MIDDLE_NAME.value(), middleName);
                    form.add(RestParam.LAST_NAME.value(), lastName);
                    form.add(RestParam.PHONE_NUMBER.value(), phoneNumber);
                    // The avatar field is the only one that distinguishes this overload from the
                    // six-argument one below.
                    form.add(RestParam.AVATAR_URL.value(), avatarUrl);
                    String resultJson = r.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
                            .post(String.class, form);
                    LOG.info(resultJson);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            LOG.error("Exception in CloudAccountManagementClient.createAccount", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to create a new account.");
        }
        return result;
    }

    /**
     * Sends the same form as the seven-argument overload but leaves out the avatar key entirely,
     * so no avatar parameter reaches the server, not even an empty one.
     */
    @Override
    public AccountManagementResult updateAccount(String email,
                                                 String hexPassword,
                                                 String firstName,
                                                 String middleName,
                                                 String lastName,
                                                 String phoneNumber) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getUpdateAccountUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    Form form = new Form();
                    form.add(RestParam.RSD.value(), true);
                    form.add(RestParam.EMAIL.value(), email);
                    form.add(RestParam.TOKEN.value(), hexPassword);
                    form.add(RestParam.FIRST_NAME.value(), firstName);
                    form.add(RestParam.MIDDLE_NAME.value(), middleName);
                    form.add(RestParam.LAST_NAME.value(), lastName);
                    form.add(RestParam.PHONE_NUMBER.value(), phoneNumber);
                    String resultJson = r.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
                            .post(String.class, form);
                    LOG.info(resultJson);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            LOG.error("Exception in CloudAccountManagementClient.createAccount", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to create a new account.");
        }
        return result;
    }

    /**
     * Asks whether an account is complete, sending the account id as a GET query parameter.
     * Connection failures inside the loop are retried like any exception. Only after tries run out
     * does the rethrown ClientHandlerException reach the outer handler, where an
     * UnknownHostException cause becomes a NO_INTERNET_CONNECTION result instead of an exception.
     */
    @Override
    public AccountManagementResult isAccountComplete(String accountId) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getIsAccountCompleteUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
                    params.add(RestParam.ACCOUNT_ID.value(), accountId);
                    // queryParams appends the map to the URL. With get(String.class), non-2xx
                    // replies throw UniformInterfaceException exactly as post does.
                    String resultJson = r.queryParams(params).accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
                    LOG.info(resultJson);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (ClientHandlerException e) {
            LOG.error("Exception in CloudAccountManagementClient.requestInfo", e);
            // An unresolvable host name is taken to mean the machine is offline. The returned
            // result is built with only its message key given, so callers should branch on the key
            // before reading other fields.
            if (e.getCause() != null && e.getCause() instanceof UnknownHostException) {
                return new AccountManagementResult.Builder()
                        .messageKey(AccountServiceResponseKey.NO_INTERNET_CONNECTION)
                        .build();
            }
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to process the login request.");
        } catch (Exception e) {
            LOG.error("Exception in CloudAccountManagementClient.login", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to process the login request.");
        }
        return result;
    }

    /**
     * Authenticates with the account id and the salted password hash, both sent as query
     * parameters on a GET. Offline handling matches isAccountComplete: after the last try, an
     * UnknownHostException cause yields a NO_INTERNET_CONNECTION result, and other handler
     * failures become a RemoteClientException.
     */
    @Override
    public AccountManagementResult login(String accountId, String passwordSaltedHash) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getLoginUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
                    params.add(RestParam.ACCOUNT_ID.value(), accountId);
                    // The hash is passed through exactly as received; this method applies no
                    // encoding to it.
                    params.add(RestParam.PASSWORD_HASH.value(), passwordSaltedHash);
                    String resultJson = r.queryParams(params).accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
                    LOG.info(resultJson);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (ClientHandlerException e) {
            LOG.error("Exception in CloudAccountManagementClient.requestInfo", e);
            if (e.getCause() != null && e.getCause() instanceof UnknownHostException) {
                return new AccountManagementResult.Builder()
                        .messageKey(AccountServiceResponseKey.NO_INTERNET_CONNECTION)
                        .build();
            }
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to process the login request.");
        } catch (Exception e) {
            LOG.error("Exception in CloudAccountManagementClient.login", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to process the login request.");
        }
        return result;
    }

    /**
     * Fetches service-wide version requirements without identifying an account, using the versions
     * endpoint rather than the config-info one. Any final key other than ACCOUNT_VALUE_PROVIDED is
     * thrown as a RemoteClientException built from the result's key, default message and
     * parameters. That includes a retryable error still present after the last try.
     */
    @Override
    public CloudAccountConfiguration requestConfiguration() {
        AccountConfigurationResult result = null;
        AccountServiceResponseKey key = null;
        String url = getRequestVersionsUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    // A bare GET with no parameters; only the Accept header and the filter's
                    // User-Agent header accompany it.
                    String resultJson = r.accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
                    LOG.info(resultJson);
                    result = new AccountConfigurationResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            LOG.error("Exception in CloudAccountManagementClient.requestConfiguration", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to provide account configuration information.");
        }
        // This runs after the loop, so it checks the key from the final attempt only, regardless
        // of how many retries preceded it.
        if (AccountServiceResponseKey.ACCOUNT_VALUE_PROVIDED != key) {
            throw new RemoteClientException(result.key(), result.defaultMessage(), result.messageParameters());
        }
        // Only the version fields are copied. Account, device and batch-size values are left to
        // whatever the builder supplies by default.
        return new CloudAccountConfiguration.Builder()
                .cooknCloudVersion(result.getCooknCloudVersion())
                .requiredAndroidVersion(result.getRequiredAndroidVersion())
                .requiredDesktopVersion(result.getRequiredDesktopVersion())
                .requiredDesktopV10Version(result.getRequiredDesktopV10Version())
                .requiredDesktopV11Version(result.getRequiredDesktopV11Version())
                .requiredIosVersion(result.getRequiredIosVersion())
                .build();
    }

    /**
     * Chooses between the anonymous lookup and the account-scoped one. Without an account, the
     * service-wide versions are returned. With one, the context's own retry configuration replaces
     * the ten-second default used by the single-account overload.
     */
    @Override
    public CloudAccountConfiguration requestConfiguration(SyncContext context) {
        if (context.getAccount() == null) {
            return requestConfiguration();
        }
        return requestConfiguration(context.getAccount(), context.getRestClientConfiguration());
    }

    /**
     * Account-scoped lookup using RetrySupport's library defaults, except for a ten-second initial
     * wait. That is longer than the two seconds in getDefaultRetrySupport.
     */
    @Override
    public CloudAccountConfiguration requestConfiguration(CloudAccount account) {
        RetrySupport config = RetrySupport.Builder.withDefaults()
                .initialWait(Timespan.TEN_SECONDS)
                .build();
        return requestConfiguration(account, config);
    }

    /**
     * Shared implementation behind both account-scoped entry points. After the loop,
     * ACCOUNT_NOT_FOUND_FOR_ID becomes AccountNotFoundException, any other non-success key becomes
     * a RemoteClientException carrying the whole result, and success builds a full configuration
     * including every batch size.
     */
    private CloudAccountConfiguration requestConfiguration(CloudAccount account, RetrySupport cfg) {
        AccountConfigurationResult result = null;
        AccountServiceResponseKey key = null;
        // The config-info endpoint, unlike the versions endpoint used by the anonymous overload.
        String url = getRequestConfigInfoUrl();
        try {
            // The RetrySupport here comes from the caller and may have been used before, so init
            // is called on it before the first attempt. The fresh instances built elsewhere skip
            // this call.
            cfg.init();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
                    // Both ids are read from the account on every attempt. A null account throws
                    // NullPointerException inside the loop, which is retried and then wrapped.
                    params.add(RestParam.ACCOUNT_ID.value(), account.getAccountId());
                    params.add(RestParam.DEVICE_ID.value(), account.getDeviceId());
                    String resultJson = r.queryParams(params).accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
                    LOG.info(resultJson);
                    result = new AccountConfigurationResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            LOG.error("Exception in CloudAccountManagementClient.requestConfiguration", e);
            // An exception that already implements Message is rewrapped through the Message
            // constructor. Any other exception gets the generic configuration-failure text with
            // the exception as cause.
            if (Message.class.isAssignableFrom(e.getClass())) {
                throw new RemoteClientException((Message) e);
            }
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to provide account configuration information.");
        }
        // Tested before the generic non-success check, so a missing account surfaces as its own
        // exception type that callers can catch separately from other service errors.
        if (AccountServiceResponseKey.ACCOUNT_NOT_FOUND_FOR_ID == key) {
            throw new AccountNotFoundException(result);
        }
        if (AccountServiceResponseKey.ACCOUNT_VALUE_PROVIDED != key) {
            throw new RemoteClientException(result);
        }
        // Copies account, device, version and per-model batch-size fields from the result. The
        // PINTEREST_BOARD_LIST size goes through the generic batchSize setter keyed by
        // SyncModelType instead of a dedicated method.
        return new CloudAccountConfiguration.Builder()
                .accountId(result.getAccountId())
                .accountDateCreated(result.getAccountDateCreated())
                .accountDateActivated(result.getAccountDateActivated())
                .accountDateInitialized(result.getAccountDateInitialized())
                .deviceId(result.getDeviceId())
                .deviceDateRegistered(result.getDeviceDateRegistered())
                .deviceLastSyncTimestamp(result.getDeviceLastSyncTimestamp())
                .cooknCloudVersion(result.getCooknCloudVersion())
                .requiredAndroidVersion(result.getRequiredAndroidVersion())
                .requiredDesktopVersion(result.getRequiredDesktopVersion())
                .requiredDesktopV10Version(result.getRequiredDesktopV10Version())
                .requiredDesktopV11Version(result.getRequiredDesktopV11Version())
                .requiredIosVersion(result.getRequiredIosVersion())
                .brandBatchSize(result.getBrandBatchSize())
                .categoryBatchSize(result.getCategoryBatchSize())
                .chapterBatchSize(result.getChapterBatchSize())
                .cookbookBatchSize(result.getCookbookBatchSize())
                .deletionBatchSize(result.getDeletionBatchSize())
                .foodBatchSize(result.getFoodBatchSize())
                .groupBatchSize(result.getGroupBatchSize())
                .labelBatchSize(result.getLabelBatchSize())
                .mediaBatchSize(result.getMediaBatchSize())
                .menuBatchSize(result.getMenuBatchSize())
                .recipeBatchSize(result.getRecipeBatchSize())
                .shoppingBatchSize(result.getShoppingBatchSize())
                .themeBatchSize(result.getThemeBatchSize())
                .unitBatchSize(result.getUnitBatchSize())
                .themeListBatchSize(result.getThemeListBatchSize())
                .capturedRecipeBatchSize(result.getCapturedRecipeBatchSize())
                .batchSize(SyncModelType.PINTEREST_BOARD_LIST, result.getPinterestBoardListBatchSize())
                .build();
    }

    /**
     * Opens a sync session by posting the account id, the device id, the salted hash and a flag
     * asking the server to reset this device's last sync timestamp.
     */
    @Override
    public AccountManagementResult createSession(String accountId, String passwordSaltedHash, String deviceId, Boolean resetLastSyncTimestamp) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getCreateSessionUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    Form form = new Form();
                    form.add(RestParam.ACCOUNT_ID.value(), accountId);
                    form.add(RestParam.DEVICE_ID.value(), deviceId);
                    form.add(RestParam.PASSWORD_HASH.value(), passwordSaltedHash);
                    // The flag is a boxed Boolean turned to text with toString. A null argument
                    // therefore throws NullPointerException inside the loop, is retried like any
                    // failure, and finally arrives wrapped in RemoteClientException.
                    form.add(RestParam.RESET_LAST_SYNC_TIMESTAMP.value(), resetLastSyncTimestamp.toString());
                    String resultJson = r.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
                            .post(String.class, form);
                    LOG.info(resultJson);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            LOG.error("Exception in CloudAccountManagementClient.createSession", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to create a new session.");
        }
        return result;
    }

    /**
     * Keeps an existing session alive by posting only the account and session ids. No password
     * hash or device id is sent, so it relies on the session id alone.
     */
    @Override
    public AccountManagementResult touchSession(String accountId, String sessionId) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getTouchSessionUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    Form form = new Form();
                    form.add(RestParam.ACCOUNT_ID.value(), accountId);
                    form.add(RestParam.SESSION_ID.value(), sessionId);
                    String resultJson = r.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
                            .post(String.class, form);
                    LOG.info(resultJson);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            LOG.error("Exception in CloudAccountManagementClient.touchSession", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to touch the existing session.");
        }
        return result;
    }

    /**
     * Ends a session normally. It sends the same four fields as abortSession and differs only in
     * the target URL and the error text.
     */
    @Override
    public AccountManagementResult closeSession(String accountId, String passwordSaltedHash, String deviceId, String sessionId) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getCloseSessionUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    Form form = new Form();
                    form.add(RestParam.ACCOUNT_ID.value(), accountId);
                    form.add(RestParam.DEVICE_ID.value(), deviceId);
                    form.add(RestParam.SESSION_ID.value(), sessionId);
                    form.add(RestParam.PASSWORD_HASH.value(), passwordSaltedHash);
                    String resultJson = r.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
                            .post(String.class, form);
                    LOG.info(resultJson);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    // The key is rebuilt from the result's string key with fromString instead of
                    // being taken from responseKey. abortSession, requestInfo and both
                    // email-sending methods use the same form.
                    key = AccountServiceResponseKey.fromString(result.key());
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            LOG.error("CloudAccountManagementClient.closeSession: Exception trying to abort an existing session", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to abort the current session.");
        }
        return result;
    }

    /**
     * Cancels a session through the abort endpoint. The request fields, key handling and retry
     * behaviour mirror closeSession.
     */
    @Override
    public AccountManagementResult abortSession(String accountId, String passwordSaltedHash, String deviceId, String sessionId) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getAbortSessionUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    Form form = new Form();
                    form.add(RestParam.ACCOUNT_ID.value(), accountId);
                    form.add(RestParam.DEVICE_ID.value(), deviceId);
                    form.add(RestParam.SESSION_ID.value(), sessionId);
                    form.add(RestParam.PASSWORD_HASH.value(), passwordSaltedHash);
                    String resultJson = r.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
                            .post(String.class, form);
                    LOG.info(resultJson);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    // As in closeSession, the key comes from fromString on the result's string
                    // key.
                    key = AccountServiceResponseKey.fromString(result.key());
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            LOG.error("CloudAccountManagementClient.closeSession: Exception trying to close an existing session", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to close the current session.");
        }
        return result;
    }

    /**
     * Decides whether an HTTP error reply may be retried. A missing response counts as retryable.
     * When Jersey can map the status to its Status enum, only the redirection family is refused:
     * for example, 503 falls in SERVER_ERROR and returns true, while 301 falls in REDIRECTION and
     * returns false.
     */
    private boolean isRetryable(UniformInterfaceException e) {
        ClientResponse response = e.getResponse();
        // A UniformInterfaceException without a response object is treated as retryable rather
        // than final.
        if (response == null) {
            return true;
        }
        // getClientResponseStatus returns null for status codes missing from Jersey's Status enum.
        // Such codes skip the switch and reach the int overload below.
        if (response.getClientResponseStatus() != null) {
            ClientResponse.Status status = response.getClientResponseStatus();
            Response.Status.Family family = status.getFamily();
            // Everything except redirects is retried
            switch (family) {
                case INFORMATIONAL:
                case SUCCESSFUL:
                case CLIENT_ERROR:
                case SERVER_ERROR:
                case OTHER:
                    return true;
                // REDIRECTION is the one Family constant not named in the cases above, so it alone
                // lands here.
                default:
                    return false;
            }
        }
        // Reached only for a status code that Jersey's enum does not list.
        return isRetryable(response.getStatus());
    }

    /**
     * Returns true for any status code, so every unmapped code is retried.
     */
    private boolean isRetryable(int status) {
        return true;
    }

    /**
     * Retrieves account details by email and password, both sent as GET query parameters. The
     * password is hex-encoded here, and the email passes through urlEncode first. Offline handling
     * matches login: an UnknownHostException cause after the last try yields a
     * NO_INTERNET_CONNECTION result.
     */
    @Override
    public AccountManagementResult requestInfo(String email, String passwordPlainText) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getRequestInfoUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    // Encoding is redone on each attempt; the result is the same each time for the
                    // same input.
                    String passwordHex = SecuritySupport.hexEncodeValue(passwordPlainText);
                    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
                    // urlEncode returns null for a null or empty email, so in that case the
                    // parameter is added with a null value.
                    params.add(RestParam.EMAIL.value(), urlEncode(email));
                    params.add(RestParam.TOKEN.value(), passwordHex);
                    String resultJson = r.queryParams(params).accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
                    LOG.info(resultJson);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = AccountServiceResponseKey.fromString(result.key());
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (ClientHandlerException e) {
            LOG.error("Exception in CloudAccountManagementClient.requestInfo", e);
            if (e.getCause() != null && e.getCause() instanceof UnknownHostException) {
                return new AccountManagementResult.Builder()
                        .messageKey(AccountServiceResponseKey.NO_INTERNET_CONNECTION)
                        .build();
            }
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to provide account information.");
        } catch (Exception e) {
            LOG.error("Exception in CloudAccountManagementClient.requestInfo", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to provide account information.");
        }
        return result;
    }

    /**
     * Asks the service to resend the activation email for an address. Only the URL-encoded email
     * is sent, and every failure ends as RemoteClientException.
     */
    @Override
    public AccountManagementResult activationEmailResend(String email) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getResendActivationEmailUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
                    // The email passes through urlEncode, so, for example, a plus sign in the
                    // address is sent as %2B.
                    params.add(RestParam.EMAIL.value(), urlEncode(email));
                    String resultJson = r.queryParams(params).accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
                    LOG.info(resultJson);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = AccountServiceResponseKey.fromString(result.key());
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            LOG.error("Exception in CloudAccountManagementClient.activationEmailResend", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to resend the account activation email.");
        }
        return result;
    }

    /**
     * Asks the service to send a password-change email. It has the same shape as
     * activationEmailResend but targets the change-password endpoint.
     */
    @Override
    public AccountManagementResult pwordChangeEmailSend(String email) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getSendChangePwordEmailUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
                    params.add(RestParam.EMAIL.value(), urlEncode(email));
                    String resultJson = r.queryParams(params).accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
                    LOG.info(resultJson);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = AccountServiceResponseKey.fromString(result.key());
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            LOG.error("Exception in CloudAccountManagementClient.pwordChangeEmailSend", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to send a password change email.");
        }
        return result;
    }

    /**
     * Reports whether the account for an address is active. The key is taken from responseKey, and
     * every failure ends as RemoteClientException.
     */
    @Override
    public AccountManagementResult isAccountActive(String emailAddress) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getIsActiveUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
                    // The address is added as given, without going through urlEncode as the two
                    // email-sending methods do.
                    params.add(RestParam.EMAIL.value(), emailAddress);
                    String resultJson = r.queryParams(params).accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
                    LOG.info(resultJson);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            LOG.error("Exception in CloudAccountManagementClient.isActiveCheck", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to report account activation status.");
        }
        return result;
    }

    /**
     * Looks up the account's name by its id alone. No password or device id is sent, and every
     * failure ends as RemoteClientException.
     */
    @Override
    public AccountManagementResult getCloudAccountName(CloudAccount account) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getAccountNameUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
                    // The account object must be non-null; its id is read on each attempt.
                    params.add(RestParam.ACCOUNT_ID.value(), account.getAccountId());
                    String resultJson = r.queryParams(params).accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
                    LOG.info(resultJson);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            LOG.error("Exception in CloudAccountManagementClient.getCloudAccountName", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to get account name.");
        }
        return result;
    }

    /**
     * Registers this machine using the identity it derives for itself: the hashed hardware id, the
     * platform device type and the generated description.
     */
    @Override
    public AccountManagementResult registerDevice(String accountId, String saltedPasswordHash) {
        return registerDevice(accountId, saltedPasswordHash, getUniqueDeviceId(accountId), getDeviceType(), getDeviceDescription());
    }

    /**
     * Any of the three device values that is null or empty is replaced by the value this machine
     * would derive, so a caller can override just one of them. For example, a deviceId of "abc"
     * with null type and description sends "abc" with DESKTOP_WIN or DESKTOP_OSX and the generated
     * description.
     */
    @Override
    public AccountManagementResult registerDevice(String accountId, String saltedPasswordHash, String deviceId, String deviceType, String deviceDescription) {
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = getUniqueDeviceId(accountId);
        }
        if (deviceType == null || deviceType.isEmpty()) {
            deviceType = getDeviceType();
        }
        if (deviceDescription == null || deviceDescription.isEmpty()) {
            deviceDescription = getDeviceDescription();
        }
        // Every device value is non-empty by this point, since each one was either given or
        // derived.
        return registerDeviceInternal(accountId, saltedPasswordHash, deviceId, deviceType, deviceDescription);
    }

    /**
     * Asks the server to clear the device's last sync time. It authenticates with the id, salted
     * hash and device id held by the CloudAccount, and a failure is reported as the service being
     * unavailable.
     */
    @Override
    public AccountManagementResult resetLastSyncTimestamp(CloudAccount account) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getResetLastSyncTimestampUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    Form form = new Form();
                    // All three values come from the account object, so the caller must have a
                    // registered device id stored on it.
                    form.add(RestParam.ACCOUNT_ID.value(), account.getAccountId());
                    form.add(RestParam.PASSWORD_HASH.value(), account.getPasswordSaltedHash());
                    form.add(RestParam.DEVICE_ID.value(), account.getDeviceId());
                    String resultJson = r.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
                            .post(String.class, form);
                    LOG.info(resultJson);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            LOG.error("Exception in CloudAccountManagementClient.resetLastSyncTimestamp", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service is currently unavailable.");
        }
        return result;
    }

    /**
     * Create a secure hash on the desktops MAC address to be used as a
     * 'desktop-guid' identifier this installation of Cook'n on
     * the desktop; a random UUID is hashed when no MAC address is found
     * 
     * @return
     * The 'desktop-guid'
     */
    @Override
    // TODO Utility
    public String getUniqueDeviceId(String accountId) {
        // Holds the first acceptable hardware address as lowercase hex from commons-codec, and
        // stays null until one qualifies.
        String mac = null;
        byte[] macBytes = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Interfaces are visited in the order the platform returns them, and the first
            // qualifying one wins. Adding, removing or reordering adapters can therefore change
            // the resulting id.
            for (NetworkInterface nif : Collections.list(interfaces)) {
                macBytes = nif.getHardwareAddress();
                // Only 6-byte or 8-byte addresses qualify. Interfaces that return null or an
                // address of another length are skipped.
                if (macBytes != null && (macBytes.length == 6 || macBytes.length == 8)) {
                    String hex = Hex.encodeHexString(macBytes);
                    // Both accepted lengths give at least twelve hex characters, six bytes giving
                    // 12 and eight giving 16, so substring(0, 12) always stays in range. An
                    // address whose first six bytes are all zero is passed over.
                    if (!"000000000000".equals(hex.substring(0, 12))) {
                        mac = hex;
                        break;
                    }
                }
            }
        } catch (SocketException e) {
            // A socket error while listing interfaces is treated the same as finding no usable
            // address.
            mac = null;
        }
        if (mac == null) {
            // The fallback is a fresh random UUID string. On a machine without a usable address,
            // each call returns a different id, so callers needing a stable id must store the
            // first one they get.
            mac = UUID.randomUUID().toString();
        }
        String combined = mac;
        // shaHex gives the SHA-1 digest as 40 lowercase hex characters. The MAC path and the UUID
        // path therefore produce ids of the same length and alphabet.
        String shaHex = DigestUtils.shaHex(combined);
        return shaHex;
    }

    @Override
    public String getDeviceType() {
        // Any platform that PlatformSupport does not report as Windows is reported as DESKTOP_OSX.
        // The enum constant's name is what gets sent.
        return PlatformSupport.isWin() ? DeviceType.DESKTOP_WIN.name() : DeviceType.DESKTOP_OSX.name();
    }

    /**
     * Built anew on every call from the running version and live PlatformSupport values. It
     * includes the local user name and is sent as DEVICE_DESC when the caller gives no
     * description.
     */
    @Override
    public String getDeviceDescription() {
        // Cook'n <version>; os=<os>; os-arch=<os-arch>; os-version=<os-version>; java-version=<java-version>; user-lang=<user-lang>; user-name=<user-name>
        Version version = Version.getCurrentVersion();
        return new StringBuilder("Cook'n ").append(version.toString()).append("; ")
                .append("os=").append(PlatformSupport.osName()).append("; ")
                .append("os-arch=").append(PlatformSupport.osArchitecture()).append("; ")
                .append("os-version=").append(PlatformSupport.osVersion()).append("; ")
                .append("java-version=").append(PlatformSupport.javaVersion()).append("; ")
                .append("user-lang=").append(PlatformSupport.userLocaleShort()).append("; ")
                .append("user-name=").append(PlatformSupport.userName())
                .toString();
    }

    /**
     * Posts the resolved device fields together with the account id and salted hash. It is reached
     * only through the five-argument registerDevice, which has already replaced any null or empty
     * device value.
     */
    private AccountManagementResult registerDeviceInternal(String accountId, String saltedPasswordHash, String deviceId, String deviceType, String deviceDescription) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        // The register-device path is resolved with the standard service prefix, not the V3 one.
        String url = getRegisterDeviceUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    Form form = new Form();
                    form.add(RestParam.ACCOUNT_ID.value(), accountId);
                    form.add(RestParam.PASSWORD_HASH.value(), saltedPasswordHash);
                    form.add(RestParam.DEVICE_ID.value(), deviceId);
                    form.add(RestParam.DEVICE_TYPE.value(), deviceType);
                    form.add(RestParam.DEVICE_DESC.value(), deviceDescription);
                    String resultJson = r.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
                            .post(String.class, form);
                    LOG.info(resultJson);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            LOG.error("Exception in CloudAccountManagementClient.registerDeviceInternal", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service was unable to register this device with your account.");
        }
        return result;
    }

    private String urlEncode(String value) {
        // Null or empty input returns null rather than an empty string, so callers add a null
        // parameter value in that case.
        if (value == null || value.isEmpty()) {
            return null;
        }
        String encoded = value;
        try {
            encoded = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this fallback to the unencoded value is
            // not expected to run.
            encoded = value;
        }
        return encoded;
    }

    /**
     * Builds a new RetrySupport on each call with maxRetries 5, maxDoublings 4 and a two-second
     * initial wait. Every retried request method except the account-scoped configuration lookup
     * starts from it, so tries are counted per invocation and never shared between calls.
     */
    private RetrySupport getDefaultRetrySupport() {
        return new RetrySupport.Builder()
                .maxRetries(5)
                .maxDoublings(4)
                .initialWait(Timespan.TWO_SECONDS)
                .build();
    }

    /**
     * One filter instance shared by every client created in this class; it holds no state, so
     * attaching it to many clients at once is harmless.
     */
    private static final ClientFilter USER_AGENT_FILTER = new ClientFilter() {

        @Override
        public ClientResponse handle(ClientRequest cr) throws ClientHandlerException {
            // Adds the User-Agent header to the outgoing request. It then passes the request to
            // the next handler in Jersey's chain, which actually sends it; without that call no
            // request would go out.
            cr.getHeaders().add("User-Agent", PlatformSupport.COOKN_DESKTOP_USER_AGENT);
            return getNext().handle(cr);
        }
    };

    /**
     * Reads the account's cookbook credits for this platform with a GET. Its
     * ClientHandlerException handler maps an UnknownHostException cause to a
     * NO_INTERNET_CONNECTION result, as login does.
     */
    @Override
    public AccountManagementResult getCookbookCredits(String accountId) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getCookbookCreditUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
                    params.add(RestParam.ACCOUNT_ID.value(), accountId);
                    // The platform name goes alongside the account id as a second query parameter.
                    params.add(RestParam.PLATFORM.value(), PlatformSupport.osName());
                    String resultJson = r.queryParams(params).accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
                    LOG.info(resultJson);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (ClientHandlerException e) {
            LOG.error("Exception in CloudAccountManagementClient.getCookbookCredits", e);
            if (e.getCause() != null && e.getCause() instanceof UnknownHostException) {
                return new AccountManagementResult.Builder()
                        .messageKey(AccountServiceResponseKey.NO_INTERNET_CONNECTION)
                        .build();
            }
        } catch (Exception e) {
            LOG.error("Exception in CloudAccountManagementClient.getCookbookCredits", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to get Cookbook Credits.");
        }
        return result;
    }

    /**
     * Redeems a cookbook credit for a product by posting the account id, the product id and the
     * product name. Every failure ends as RemoteClientException.
     */
    @Override
    public AccountManagementResult redeemCookbookCredits(String accountId, String productId, String productName) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getRedeemCookbookCreditUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    Form form = new Form();
                    form.add(RestParam.ACCOUNT_ID.value(), accountId);
                    // The productId argument is sent under the PARTNER_ID parameter; there is no
                    // separate product-id field in this form.
                    form.add(RestParam.PARTNER_ID.value(), productId);
                    form.add(RestParam.PRODUCT_NAME.value(), productName);
                    String resultJson = r.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.APPLICATION_JSON_TYPE).post(String.class, form);
                    LOG.info(resultJson);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            LOG.error("Exception in CloudAccountManagementClient.updateCookbookCredits", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to update cookbook credits.");
        }
        return result;
    }
    
    /**
     * Redeems a theme credit. The theme name travels in the PRODUCT_NAME field, and no partner id
     * is sent.
     */
    @Override
    public AccountManagementResult redeemThemeCredits(String accountId, String themeName) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getRedeemThemeCreditUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    Form form = new Form();
                    form.add(RestParam.ACCOUNT_ID.value(), accountId);
                    form.add(RestParam.PRODUCT_NAME.value(), themeName);
                    String resultJson = r.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.APPLICATION_JSON_TYPE).post(String.class, form);
                    LOG.info(resultJson);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            LOG.error("Exception in CloudAccountManagementClient.updateThemeCredits", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to update theme credits.");
        }
        return result;
    }

    /**
     * Changes the account's email, authenticating with the salted hash. When a 400 or 409 body
     * holds a key, that key names an UpdateEmailErrorKey whose default message is thrown to the
     * caller as a RemoteClientException, and the outer handler passes it on unwrapped.
     */
    @Override
    public AccountManagementResult updateEmail(String accountId, String passwordSaltedHash, String newEmailId) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getUpdateEmailUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    Form form = new Form();
                    form.add(RestParam.ACCOUNT_ID.value(), accountId);
                    form.add(RestParam.PASSWORD_HASH.value(), passwordSaltedHash);
                    // The new address is sent as given, with no urlEncode step, since it travels
                    // in a form body rather than a query string.
                    form.add(RestParam.EMAIL.value(), newEmailId);
                    String resultJson = r.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.APPLICATION_JSON_TYPE).post(String.class, form);
                    LOG.info(resultJson);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    int responseCode = e.getResponse().getStatus();
                    // Checked before isRetryable, so conflict and validation errors stop the loop
                    // instead of being retried as client errors.
                    if (responseCode == 409 || responseCode == 400) {
                        String responseMessage = e.getResponse().getEntity(String.class);
                        JsonObject obj = new JsonObject(responseMessage);
                        // A 400 or 409 body without a key gets no special treatment and falls
                        // through to the ordinary retry check.
                        if (obj.has("key")) {
                            // Thrown from inside a catch block, so the sibling catch below does
                            // not intercept it. valueOf throws IllegalArgumentException for a key
                            // the enum does not define, which reaches the outer generic handler
                            // and is wrapped with the update-email message.
                            throw new RemoteClientException(UpdateEmailErrorKey.valueOf(obj.getAsString("key")).defaultMessage());
                        }
                    }
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
                catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (RemoteClientException e) {
            // Passed on as is so the specific email error message is not replaced by the generic
            // one. This catch has to stay ahead of the Exception catch to take effect.
            throw e;
        } catch (Exception e) {
            LOG.error("Exception in CloudAccountManagementClient.updateEmail", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to update email.");
        }
        return result;
    }

    /**
     * Records a member cookbook purchase. The account id, product id (as PARTNER_ID), product name
     * and price go in the form body, while the platform goes in the query string of the same POST.
     */
    @Override
    public AccountManagementResult memberCookbookPurchase(String accountId, String productId,
            String productName, double price) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getMemberCookbookPurchaseUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    Form form = new Form();
                    form.add(RestParam.ACCOUNT_ID.value(), accountId);
                    form.add(RestParam.PARTNER_ID.value(), productId);
                    form.add(RestParam.PRODUCT_NAME.value(), productName);
                    // The price is a double that the form converts to its decimal text, so 4.99 is
                    // sent as 4.99.
                    form.add(RestParam.PRODUCT_AMT.value(), price);
                    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
                    params.add(RestParam.PLATFORM.value(), PlatformSupport.osName());
                    // queryParams puts the platform on the URL while the form supplies the body,
                    // so the one request carries both.
                    String resultJson = r.queryParams(params).type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.APPLICATION_JSON_TYPE).post(String.class, form);
                    LOG.info(resultJson);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            LOG.error("Exception in CloudAccountManagementClient.memberCookbookPurchase", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to call member cookbook purchase.");
        }
        return result;
    }
    
    /**
     * Checks whether a device id is registered to an account, sending both ids as GET query
     * parameters. Offline handling matches login: an UnknownHostException cause yields a
     * NO_INTERNET_CONNECTION result.
     */
    @Override
    public AccountManagementResult deviceExists(String accountId, String deviceId) {
        AccountManagementResult result = null;
        AccountServiceResponseKey key = null;
        String url = getDeviceExistsUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
                    params.add(RestParam.ACCOUNT_ID.value(), accountId);
                    params.add(RestParam.DEVICE_ID.value(), deviceId);
                    String resultJson = r.queryParams(params).accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
                    LOG.info(resultJson);
                    result = new AccountManagementResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (ClientHandlerException e) {
            LOG.error("Exception in CloudAccountManagementClient.deviceExists", e);
            if (e.getCause() != null && e.getCause() instanceof UnknownHostException) {
                return new AccountManagementResult.Builder()
                        .messageKey(AccountServiceResponseKey.NO_INTERNET_CONNECTION)
                        .build();
            }
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to check if device exists.");
        } catch (Exception e) {
            LOG.error("Exception in CloudAccountManagementClient.deviceExists", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to check if device exists.");
        }
        return result;
    }

	/**
	 * Reads the last verification date of the account's email, using the sync service's result and
	 * key types. An exception escaping the loop is returned as a SyncUploadResult wrapping it
	 * rather than thrown. A loop that completes with any final key other than OK throws
	 * RemoteClientException instead.
	 */
	@Override
	public SyncUploadResult getEmailLastVerifyDate(CloudAccount account) {
		SyncUploadResult result = null;
        SyncServiceResponseKey key = null;
        String url = getEmailLastVerifyDateUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
					params.add(RestParam.ACCOUNT_ID.value(), account.getAccountId());
                    // Unlike most methods here, the raw reply is not written to the log.
                    String resultJson = r.queryParams(params).accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
                    // SyncUploadResultDeserializer is used, so the keys compared below are
                    // SyncServiceResponseKey values, not account-service ones.
                    result = new SyncUploadResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.getEmailLastVerifyDate", e);
            // Failures are reported through the return value here; callers must check the result
            // rather than rely on an exception.
            return new SyncUploadResult(e);
        }
        // Also fires when the final attempt still held a retryable error key after tries ran out.
        if (SyncServiceResponseKey.OK != key) {
            throw new RemoteClientException(result.key(), result.defaultMessage(), result.messageParameters());
        }
        return result;
	}

	/**
	 * Posts the account id as a JSON body to the same endpoint the getter reads. Failures come
	 * back as a SyncUploadResult wrapping the exception. Unlike the getter, no key check follows,
	 * so error keys reach the caller inside the returned result.
	 */
	@Override
	public SyncUploadResult updateEmailLastVerifyDate(CloudAccount account) {
		SyncUploadResult result = null;
        SyncServiceResponseKey key = null;
        String url = getEmailLastVerifyDateUrl();
        try {
            RetrySupport cfg = getDefaultRetrySupport();
            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();
                    Client c = Client.create();
                    c.addFilter(USER_AGENT_FILTER);
                    WebResource r = c.resource(url);
                    JsonObject jsonObject = new JsonObject();
					jsonObject.put(RestParam.ACCOUNT_ID.value(), account.getAccountId());
                    // The body is JSON text, not a form, and the account id is the only field.
                    String resultJson = r.type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE).post(String.class, jsonObject.toString());
                    result = new SyncUploadResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(), key.key(), url));
                        continue;
                    }
                    break;
                } catch (UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                } catch (Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e.getClass().getSimpleName(), e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.updateEmailLastVerifyDate", e);
            return new SyncUploadResult(e);
        }
        // Returned whether or not the key is OK.
        return result;
	}
	
	/**
	 * Reads the phone-prompt flag with a single GET, without retry and without the User-Agent
	 * filter. Every uncertain outcome counts as already prompted: an empty body, a missing flag
	 * and any Throwable all give true. Errors go to standard output and a stack trace rather than
	 * the logger.
	 */
	@Override
	public boolean hasBeenPromptedForPhoneNumber(CloudAccount account) {

		try {
			String url = getPhoneRequestSeenUrl();

			// TODO Refactor all throughout the code base to reuse the client
			Client c = Client.create();
			// A plain client, so this request carries no User-Agent header from the shared filter.
			WebResource r = c.resource(url);
			MultivaluedMap<String, String> params = new MultivaluedMapImpl();
			params.add(RestParam.ACCOUNT_ID.value(), account.getAccountId());
			String resultJson = r.queryParams(params).accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
			LOG.info(resultJson);

			// A null or empty body is read as true.
			if (resultJson == null || resultJson.isEmpty()) {
				return true;
			}

			JsonObject responseJO = new JsonObject(resultJson);
			// The flag sits inside the reply's result object. A reply that cannot be read this way
			// throws, and the catch below turns that into true.
			JsonObject resultJO = responseJO.optionalJsonObject("result");

			// Defaults to true when the flag is absent from the result object.
			boolean phoneNumberRequestSeen = resultJO.optionalBoolean("phoneNumberRequestSeen", true);
			return phoneNumberRequestSeen;

		} catch (Throwable e) {
			// Any Throwable, errors included, is caught, printed and answered with true.
			System.out.printf("Error occurred getting phone-request-seen boolean flag from cloud [%s]\n", e.getMessage());
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * Posts the account id and the flag as JSON in one unretried request, again without the
	 * User-Agent filter. It returns true only when the parsed key is OK; an empty body, any
	 * Throwable or any other key gives false.
	 */
	@Override
	public boolean setHasBeenPromptedForPhoneNumber(CloudAccount account, boolean prompted) {
		AccountManagementResult result = null;

		try {

			String url = getPhoneRequestSeenUrl();

			// TODO Refactor all throughout the code base to reuse the client
			Client c = Client.create();
			WebResource r = c.resource(url);

			JsonObject jsonObject = new JsonObject();
			// These field names are literal strings rather than RestParam values, unlike the
			// email-verify POST.
			jsonObject.put("accountId", account.getAccountId());
			jsonObject.put("phoneNumberRequestSeen", prompted);

			String resultJson = r.type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
					.post(String.class, jsonObject.toString());

			LOG.info(resultJson);

			// An empty reply means the update is reported as not applied.
			if (resultJson == null || resultJson.isEmpty()) {
				return false;
			}
			result = new AccountManagementResultDeserializer().deserialize(resultJson);

		} catch (Throwable e) {
			System.out.printf("Error occurred getting phone-request-seen boolean flag from cloud [%s]\n", e.getMessage());
			e.printStackTrace();
		}

		// result stays null only when a Throwable interrupted the request or the parsing.
		if (result == null) {
			return false;
		}

		AccountServiceResponseKey responseKey = result.responseKey();
		// Only the OK key counts as success; every other key, retryable or not, returns false.
		if (responseKey == AccountServiceResponseKey.OK) {
			return true;
		}
		return false;

	}

	/**
	 * Reuses requestInfo with the account's email and plain-text password, so it inherits that
	 * method's retries, encoding and offline handling. A RemoteClientException from requestInfo
	 * propagates to the caller.
	 */
	@Override
	public String getPhoneNumber(CloudAccount account) {
        String email = account.getEmailAddress();
        String passwordPlainText = account.getPasswordPlainText();
		AccountManagementResult accountManagementResultWithPhoneNumber = requestInfo(email, passwordPlainText);
		// A NO_INTERNET_CONNECTION result is not null, so its phone-number getter is still read
		// and returns whatever that result holds.
		if (accountManagementResultWithPhoneNumber != null) {
			return accountManagementResultWithPhoneNumber.getPhoneNumber();
		}
		return null;

	}

}
