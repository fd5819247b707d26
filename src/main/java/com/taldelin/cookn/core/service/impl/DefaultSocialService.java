/*
 * Client for the cloud's social endpoints, built on Jersey and Gson. Each public method builds
 * query parameters, a form or a JSON text and passes it to call(), which sends a GET or POST and
 * hands back the raw JSON reply. result() then turns that reply into an AccountManagementResult,
 * and the method reads one field from it. The only state is the configured endpoint paths, which
 * urlProvider turns into full URLs on every access, so the URL provider and the paths must be set
 * before any request. getMyFriendsSessionUrl only builds a URL and sends nothing.
 */
package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.json.JsonObject;
import com.taldelin.cookn.core.service.SocialService;
import com.taldelin.cookn.core.support.PlatformSupport;
import com.taldelin.cookn.core.util.UrlProvider;
import com.taldelin.cookn.sync.client.AccountManagementResult;
import com.taldelin.cookn.sync.client.RestParam;
import com.taldelin.cookn.sync.json.AccountManagementResultDeserializer;
import com.taldelin.cookn.sync.model.CloudAccount;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.api.representation.Form;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;

/**
 * Social services of the cloud: search term statistics, the Pinterest wizard flag and token kept
 * per account, the app session id for the website, print orders and the e-mail relay. Every call
 * is a single request; a failure is logged and reported as false or null.
 */
public class DefaultSocialService implements SocialService {
    /**
     * Query parameter of the number of search terms wanted.
     */
    private static final String TOP = "top";

    /**
     * Query parameter of the page the friends page goes on to.
     */
    private static final String TARGET_URL = "url";

    /**
     * Used by every URL getter, so calling any service method before this is set throws
     * NullPointerException.
     */
    private UrlProvider urlProvider;
    /**
     * Each path field keeps the unresolved value; getFullServiceV3Url is applied on each read, so
     * a change in the provider takes effect on the next request.
     */
    private String socialAppUrl;
    private String myFriendsUrl;
    private String searchTermsUrl;
    private String pinterestEnabledUrl;
    private String pinterestWizardSeenUrl;
    private String pinterestAccessTokenUrl;
    private String appSessionIdUrl;
    private String printOrderUrl;
    private String oneFlowPrintOrderUrl;
    private String emailUrl;

    private final Logger LOG = Logger.getLogger("SocialService");

    public void setUrlProvider(UrlProvider urlProvider) {
        this.urlProvider = urlProvider;
    }

    public UrlProvider getUrlProvider() {
        return urlProvider;
    }

    /**
     * Returns the full URL of the cloud social application.
     *
     * @return The URL.
     */
    @Override
    public String getSocialAppUrl() {
        return urlProvider.getFullServiceV3Url(socialAppUrl);
    }

    public void setSocialAppUrl(String socialAppUrl) {
        this.socialAppUrl = socialAppUrl;
    }

    public String getMyFriendsUrl() {
        return urlProvider.getFullServiceV3Url(myFriendsUrl);
    }

    public void setMyFriendsUrl(String myFriendsUrl) {
        this.myFriendsUrl = myFriendsUrl;
    }

    public String getSearchTermsUrl() {
        return urlProvider.getFullServiceV3Url(searchTermsUrl);
    }

    public void setSearchTermsUrl(String searchTermsUrl) {
        this.searchTermsUrl = searchTermsUrl;
    }

    public String getPinterestEnabledUrl() {
        return urlProvider.getFullServiceV3Url(pinterestEnabledUrl);
    }

    public void setPinterestEnabledUrl(String pinterestEnabledUrl) {
        this.pinterestEnabledUrl = pinterestEnabledUrl;
    }

    /**
     * Returns the full URL of the wizard flag: read with GET, set with POST.
     *
     * @return The URL.
     */
    public String getPinterestWizardSeenUrl() {
        return urlProvider.getFullServiceV3Url(pinterestWizardSeenUrl);
    }

    public void setPinterestWizardSeenUrl(String pinterestWizardSeenUrl) {
        this.pinterestWizardSeenUrl = pinterestWizardSeenUrl;
    }

    /**
     * Returns the full URL of the Pinterest token: read with GET, set with POST.
     *
     * @return The URL.
     */
    public String getPinterestAccessTokenUrl() {
        return urlProvider.getFullServiceV3Url(pinterestAccessTokenUrl);
    }

    public void setPinterestAccessTokenUrl(String pinterestAccessTokenUrl) {
        this.pinterestAccessTokenUrl = pinterestAccessTokenUrl;
    }

    public String getAppSessionIdUrl() {
        return urlProvider.getFullServiceV3Url(appSessionIdUrl);
    }

    public void setAppSessionIdUrl(String appSessionIdUrl) {
        this.appSessionIdUrl = appSessionIdUrl;
    }

    public String getPrintOrderUrl() {
        return urlProvider.getFullServiceV3Url(printOrderUrl);
    }

    public void setPrintOrderUrl(String printOrderUrl) {
        this.printOrderUrl = printOrderUrl;
    }

    public String getOneFlowPrintOrderUrl() {
        return urlProvider.getFullServiceV3Url(oneFlowPrintOrderUrl);
    }

    public void setOneFlowPrintOrderUrl(String oneFlowPrintOrderUrl) {
        this.oneFlowPrintOrderUrl = oneFlowPrintOrderUrl;
    }

    public String getEmailUrl() {
        return urlProvider.getFullServiceV3Url(emailUrl);
    }

    public void setEmailUrl(String emailUrl) {
        this.emailUrl = emailUrl;
    }

    @Override
    public Map<String, Integer> getInternetSearchTerms(int top) {
        // LinkedHashMap keeps entries in the order they are read from the reply's object; an empty
        // map comes back when the request fails.
        Map<String, Integer> terms = new LinkedHashMap<String, Integer>();
        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        // Sent as decimal text, so top 10 becomes top=10; the value is not range-checked here.
        params.add(TOP, String.valueOf(top));
        String json = call(getSearchTermsUrl(), params, null);
        if (json != null) {
            // The terms come in the order of their counts, most used first.
            JsonElement result = JsonParser.parseString(json).getAsJsonObject().get("result");
            for (Map.Entry<String, JsonElement> e : result.getAsJsonObject().entrySet()) {
                // getAsInt throws if a count is not numeric.
                terms.put(e.getKey(), e.getValue().getAsInt());
            }
        }
        return terms;
    }

    @Override
    public boolean hasUserSeenPinterestWizard(CloudAccount account) {
        // The reply is parsed twice: once inside call for the error check, then here for the flag.
        AccountManagementResult result = result(call(getPinterestWizardSeenUrl(), accountParams(account), null));
        // A failed request reads as "not seen".
        return result != null && result.isPinterestWizardSeen();
    }

    @Override
    public void userSeenPinterestWizard(CloudAccount account, boolean seen) {
        Form form = new Form();
        form.add(RestParam.ACCOUNT_ID.value(), account.getAccountId());
        // The flag is sent as the text "true" or "false".
        form.add(RestParam.PINTEREST_WIZARD_SEEN.value(), Boolean.toString(seen));
        // The reply is discarded, so a failure here is only logged, never reported to the caller.
        call(getPinterestWizardSeenUrl(), null, form);
    }

    @Override
    public boolean isPinterestEnabled() {
        AccountManagementResult result = result(call(getPinterestEnabledUrl(), null, null));
        // Any failure makes Pinterest look disabled.
        return result != null && result.isEnabled();
    }

    @Override
    public String getPinterestAuthenticationToken(CloudAccount account) {
        AccountManagementResult result = result(call(getPinterestAccessTokenUrl(), accountParams(account), null));
        // Null both when the request fails and when the reply carries no token.
        return result != null ? result.getPinterestAccessToken() : null;
    }

    @Override
    public boolean setPinterestAuthenticationToken(CloudAccount account, String token) {
        Form form = new Form();
        form.add(RestParam.ACCOUNT_ID.value(), account.getAccountId());
        form.add(RestParam.PINTEREST_ACCESS_TOKEN.value(), token);
        // True only when the request went through and the reply had no error key.
        return call(getPinterestAccessTokenUrl(), null, form) != null;
    }

    /**
     * Asks the cloud for the account's current session, or a new one, signed in with the
     * account's device and password hash.
     */
    @Override
    public String getAppSessionId(CloudAccount account) {
        // accountParams returns a new map, so adding the device and hash here does not touch other
        // requests.
        MultivaluedMap<String, String> params = accountParams(account);
        params.add(RestParam.DEVICE_ID.value(), account.getDeviceId());
        params.add(RestParam.PASSWORD_HASH.value(), account.getPasswordSaltedHash());
        AccountManagementResult result = result(call(getAppSessionIdUrl(), params, null));
        return result != null ? result.getSessionId() : null;
    }

    @Override
    public String getMyFriendsSessionUrl(String targetUrl) {
        // No request is made; the target is appended as the "url" query parameter, encoded by
        // UriBuilder where needed.
        return UriBuilder.fromUri(getMyFriendsUrl()).queryParam(TARGET_URL, targetUrl).build().toString();
    }

    @Override
    public boolean orderCookbookPrint(JsonObject order) {
        // The order is sent as a String, so call posts it as application/json.
        return call(getPrintOrderUrl(), null, order.toString()) != null;
    }

    /**
     * The order reference comes back as the id of the reply.
     */
    @Override
    public String orderOneFlowCookbookPrint(JsonObject orderMeta) {
        // The reply's id field is read as the order reference.
        AccountManagementResult result = result(call(getOneFlowPrintOrderUrl(), null, orderMeta.toString()));
        return result != null ? result.getId() : null;
    }

    @Override
    public boolean sendEmail(String toAddress, String subject, String body) {
        JsonObject email = new JsonObject();
        email.put("to", toAddress);
        email.put("subject", subject);
        email.put("body", body);
        // Success means only that the relay answered without an error key.
        return call(getEmailUrl(), null, email.toString()) != null;
    }

    /**
     * A fresh mutable map each time, so callers may add more parameters to it.
     */
    private MultivaluedMap<String, String> accountParams(CloudAccount account) {
        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        params.add(RestParam.ACCOUNT_ID.value(), account.getAccountId());
        return params;
    }

    private AccountManagementResult result(String json) {
        // Null passes straight through, so callers need only test the result for null.
        return json != null ? new AccountManagementResultDeserializer().deserialize(json) : null;
    }

    /**
     * Sends one request: a GET with the query parameters when there is no entity, else a POST of
     * the form or the JSON text given. Returns the reply, or null when the request failed or the
     * reply carries an error key.
     */
    private String call(String url, MultivaluedMap<String, String> params, Object entity) {
        try {
            // A new Client is made for each request, and the shared filter is added to it each
            // time.
            Client c = Client.create();
            c.addFilter(USER_AGENT_FILTER);
            WebResource r = c.resource(url);
            if (params != null) {
                r = r.queryParams(params);
            }
            // JSON is asked for on both GET and POST.
            WebResource.Builder request = r.accept(MediaType.APPLICATION_JSON_TYPE);
            String json;
            if (entity == null) {
                // Jersey throws for a reply status of 300 or above; the catch below turns that
                // into null.
                json = request.get(String.class);
            } else {
                // The content type follows the entity: a Form goes as form-urlencoded, anything
                // else, such as JSON text, as application/json.
                json = request.type(entity instanceof Form ? MediaType.APPLICATION_FORM_URLENCODED_TYPE
                        : MediaType.APPLICATION_JSON_TYPE).post(String.class, entity);
            }
            // Every reply must parse as an AccountManagementResult, even for print and e-mail
            // calls; a reply that does not parse throws and ends as null.
            AccountManagementResult result = new AccountManagementResultDeserializer().deserialize(json);
            // An error key is treated like a transport failure, so callers cannot tell the two
            // apart.
            if (result.responseKey().isError()) {
                LOG.warn(MessageFormat.format("{0} answered {1}", url, result.key()));
                return null;
            }
            return json;
        } catch (Exception e) {
            // Catches connection, HTTP status and parse errors alike.
            LOG.warn(MessageFormat.format("{0} failed: {1}", url, e.getLocalizedMessage()));
            return null;
        }
    }

    /**
     * Stateless, so one static instance serves every Client; it adds the desktop User-Agent header
     * to each request.
     */
    private static final ClientFilter USER_AGENT_FILTER = new ClientFilter() {
        public ClientResponse handle(ClientRequest request) throws ClientHandlerException {
            request.getHeaders().add("User-Agent", PlatformSupport.COOKN_DESKTOP_USER_AGENT);
            // Passes the request on down the client's handler chain.
            return getNext().handle(request);
        }
    };
}
