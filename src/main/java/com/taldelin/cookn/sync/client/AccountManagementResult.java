/*
 * Carries the fields an account service response can hold for a user, a device and a membership
 * plan, along with a response key, a free-text message and message parameters that let it act as a
 * Message. Values are set only through the nested Builder, which lazily creates one instance,
 * fills it and detaches it in build(). Several getters turn raw or missing values into simpler
 * ones: isActive() parses the stored string, and isEnabled() and isPinterestWizardSeen() return
 * false for an unset flag. key() and defaultMessage() dereference the response key, so it must be
 * set before they are called.
 */
package com.taldelin.cookn.sync.client;

import com.taldelin.cookn.core.Message;
import com.taldelin.cookn.core.Messages;
import com.taldelin.cookn.core.model.Model;
import com.taldelin.cookn.sync.model.ModelBuilder;

import java.util.Arrays;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class AccountManagementResult implements Model, Message {

  /**
   * Reusable: after build() or reset() the next setter call starts a new instance, so values never
   * leak from one built result into the next.
   */
  public static class Builder implements ModelBuilder<AccountManagementResult> {

    private AccountManagementResult value;

    public Builder() {}

    @Override
    public AccountManagementResult build() {
      init();
      // The local variable shadows the field, so this.value is cleared after it is read; the
      // returned object is then no longer reachable from this builder.
      AccountManagementResult value = this.value;
      this.value = null;
      return value;
    }

    @Override
    public void reset() {
      // Discards the pending instance and everything set on it without returning it.
      value = null;
    }

    public Builder messageKey(AccountServiceResponseKey key) {
      // messageKey() and key() both write the same field and the last one called wins; key() first
      // converts its string through AccountServiceResponseKey.fromString.
      init().value.key = key;
      return this;
    }

    public Builder key(String string) {
      init().value.key = AccountServiceResponseKey.fromString(string);
      return this;
    }

    public Builder message(String message) {
      // Free-text message kept apart from the key: getMessage() returns it as given, while
      // normalizedMessage() builds its text from the key instead.
      init().value.message = message;
      return this;
    }

    public Builder messageParameters(String[] messageParameters) {
      // The String[] is stored in the Object[] field through array covariance, and the caller's
      // array itself is kept rather than a copy.
      init().value.messageParameters = messageParameters;
      return this;
    }

    public Builder messageParameter(String messageParameter) {
      init();
      // Appends one parameter: the first call makes a one-element array, and each later call
      // copies into an array one longer with the new value last, so appending "a" then "b" gives
      // ["a", "b"].
      if(value.messageParameters == null) {
        value.messageParameters = new Object[] { messageParameter };
      }
      else {
        // Arrays.copyOf keeps the runtime type of the existing array, so after
        // messageParameters(String[]) the grown copy is still a String[], which accepts the String
        // appended here.
        Object[] messageParameters = Arrays.copyOf(value.messageParameters, value.messageParameters.length + 1);
        messageParameters[messageParameters.length - 1] = messageParameter;
        value.messageParameters = messageParameters;
      }
      return this;
    }

    public Builder id(String string) {
      init().value.id = string;
      return this;
    }

    public Builder salt(String string) {
      init().value.salt = string;
      return this;
    }

    public Builder token(String string) {
      init().value.token = string;
      return this;
    }

    public Builder active(String string) {
      init().value.active = string;
      return this;
    }

    public Builder timeoutMilliseconds(Long aLong) {
      init().value.timeoutMilliseconds = aLong;
      return this;
    }

    public Builder available(Boolean aBoolean) {
      // Null is stored as FALSE, so isAvailable() returns null only when this setter was never
      // called.
      init().value.isAvailable = aBoolean == null ? Boolean.FALSE : aBoolean;
      return this;
    }

    public Builder firstName(String string) {
      init().value.firstName = string;
      return this;
    }

    public Builder middleName(String string) {
      init().value.middleName = string;
      return this;
    }

    public Builder lastName(String string) {
      init().value.lastName = string;
      return this;
    }

    public Builder phoneNumber(String string) {
      init().value.phoneNumber = string;
      return this;
    }

    public Builder userName(String string) {
      init().value.userName = string;
      return this;
    }

    public Builder location(String string) {
      init().value.location = string;
      return this;
    }

    public Builder emailAddress(String string) {
      init().value.emailAddress = string;
      return this;
    }

    public Builder creditCount(Integer integer) {
      init().value.creditCount = integer;
      return this;
    }

    public Builder activeMembershipPlan(Boolean aBoolean) {
      init().value.activeMembershipPlan = aBoolean;
      return this;
    }

    public Builder cooknClubMember(Boolean aBoolean) {
      init().value.cooknClubMember = aBoolean;
      return this;
    }

    public Builder trial(Boolean aBoolean) {
      init().value.trial = aBoolean;
      return this;
    }

    public Builder premiumMembership(Boolean premiumMembership) {
      init().value.premiumMembership = premiumMembership;
      return this;
    }

    public Builder basicMembership(Boolean basicMembership) {
      init().value.basicMembership = basicMembership;
      return this;
    }

    public Builder standardMembership(Boolean standardMembership) {
      init().value.standardMembership = standardMembership;
      return this;
    }

    public Builder premiumTrial(Boolean premiumTrial) {
      init().value.premiumTrial = premiumTrial;
      return this;
    }

    public Builder deviceId(String deviceId) {
      init().value.deviceId = deviceId;
      return this;
    }

    public Builder accountId(String accountId) {
      init().value.accountId = accountId;
      return this;
    }

    public Builder deviceType(String string) {
      init().value.deviceType = string;
      return this;
    }

    public Builder deviceDescription(String string) {
      init().value.deviceDescription = string;
      return this;
    }

    public Builder deviceIpAddress(String string) {
      init().value.deviceIpAddress = string;
      return this;
    }

    public Builder dateRegistered(Long aLong) {
      init().value.dateRegistered = aLong;
      return this;
    }

    public Builder lastSyncTimestamp(Long aLong) {
      init().value.lastSyncTimestamp = aLong;
      return this;
    }

    public Builder planType(String string) {
      init().value.planType = string;
      return this;
    }

    public Builder formerSubscriber(boolean formerSubscriber) {
      // Takes a primitive because the field is primitive; the field reads false when this setter
      // is never called, unlike the Boolean flags, which stay null.
      init().value.formerSubscriber = formerSubscriber;
      return this;
    }

    public Builder planDurationMonths(Integer planDurationMonths) {
      init().value.planDurationMonths = planDurationMonths;
      return this;
    }

    public Builder avatarUrl(String avatarUrl) {
      init().value.avatarUrl = avatarUrl;
      return this;
    }

    public Builder enabled(boolean enabled) {
      // Autoboxed into a Boolean field, so if this is never called the field stays null and
      // isEnabled() returns false.
      init().value.enabled = enabled;
      return this;
    }

    public Builder pinterestWizardSeen(boolean wizardSeen) {
      // Same as enabled: if this is never called, isPinterestWizardSeen() returns false.
      init().value.pinterestWizardSeen = wizardSeen;
      return this;
    }

    public Builder pinterestAccessToken(String pinterestAccessToken) {
      init().value.pinterestAccessToken = pinterestAccessToken;
      return this;
    }

    public Builder sessionId(String sessionId) {
      init().value.sessionId = sessionId;
      return this;
    }


    /**
     * Lazily creates the target instance; every setter and build() go through here, so the first
     * of them triggers the private constructor.
     */
    private Builder init() {
      if(value == null) {
        value = new AccountManagementResult();
      }
      return this;
    }

  }

  /**
   * Typed response key; key() and defaultMessage() call into it, so they throw
   * NullPointerException while it is null.
   */
  private AccountServiceResponseKey key;
  /**
   * Object[] rather than String[], so it can hold whatever array messageParameters() was given.
   */
  private Object[] messageParameters;
  private String message;
  private String id;
  private String salt;
  private String token;
  /**
   * Kept as the raw string from the response; getActive() returns it unchanged and isActive()
   * parses it.
   */
  private String active;
  private Long timeoutMilliseconds;
  private Boolean isAvailable;
  private String firstName;
  private String middleName;
  private String lastName;
  private String phoneNumber;
  private String userName;
  private String location;
  private String emailAddress;
  private Integer creditCount;
  private Boolean activeMembershipPlan;
  private Boolean cooknClubMember;
  private Boolean trial;
  private Boolean premiumMembership;
  private Boolean premiumTrial;
  private Boolean basicMembership;
  private Boolean standardMembership;
  private String deviceId;
  private String accountId;
  private String deviceType;
  private String deviceDescription;
  private String deviceIpAddress;
  private Long dateRegistered;
  private Long lastSyncTimestamp;
  private String planType;
  /**
   * Primitive, so it defaults to false and can never be null.
   */
  private boolean formerSubscriber;
  private Integer planDurationMonths;
  private String avatarUrl;
  private Boolean enabled;
  private Boolean pinterestWizardSeen;
  private String pinterestAccessToken;
  private String sessionId;

  /**
   * Private so that the nested Builder is the only way to create an instance.
   */
  private AccountManagementResult() {}

  public String getId() {
    return id;
  }

  public String getSalt() {
    return salt;
  }

  public String getToken() {
    return token;
  }

  public String getActive() {
    return active;
  }

  public Boolean isActive() {
    // Null when active was never set; otherwise Boolean.parseBoolean gives true only for "true" in
    // any letter case, so "TRUE" yields true and "yes" or "1" yield false.
    return active == null ? null : Boolean.parseBoolean(active);
  }

  public Long getTimeoutMilliseconds() {
    return timeoutMilliseconds;
  }

  /**
   * Returns null only if available() was never called, since that setter turns a null argument
   * into FALSE.
   */
  public Boolean isAvailable() {
    return isAvailable;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getMiddleName() {
    return middleName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public String getUserName() {
    return userName;
  }

  public String getLocation() {
    return location;
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public Integer getCreditCount() {
    return creditCount;
  }

  /**
   * Like the other Boolean flag getters here, returns null when the matching setter was never
   * called or was given null.
   */
  public Boolean isActiveMembershipPlan() {
    return activeMembershipPlan;
  }

  public Boolean isCooknClubMember() {
    return cooknClubMember;
  }

  public Boolean isTrial() {
    return trial;
  }

  public Boolean isPremiumMembership() {
    return premiumMembership;
  }

  public Boolean isBasicMembership() {
    return basicMembership;
  }

  public Boolean isStandardMembership() {
    return standardMembership;
  }

  public Boolean isPremiumTrial() {
    return premiumTrial;
  }

  public String getAccountId() {
    return accountId;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getDeviceType() {
    return deviceType;
  }

  public String getDeviceDescription() {
    return deviceDescription;
  }

  public String getDeviceIpAddress() {
    return deviceIpAddress;
  }

  public String getPlanType() {
    return planType;
  }

  public Long getDateRegistered() {
    return dateRegistered;
  }

  public Long getLastSyncTimestamp() {
    return lastSyncTimestamp;
  }

  public boolean isFormerSubscriber() {
    return formerSubscriber;
  }

  public Integer getPlanDurationMonths() {
    return planDurationMonths;
  }

  public String getAvatarUrl() {
    return avatarUrl;
  }

  public boolean isEnabled() {
    // Returns false if enabled was never set.
    return enabled != null && enabled;
  }

  public boolean isPinterestWizardSeen() {
    // Returns false both when the flag is false and when it was never set.
    return pinterestWizardSeen != null && pinterestWizardSeen;
  }

  public String getPinterestAccessToken() {
    return pinterestAccessToken;
  }

  public String getSessionId() {
    return sessionId;
  }

  /**
   * Returns the typed key, while key() below returns its string form through key.key().
   */
  public AccountServiceResponseKey responseKey() {
    return key;
  }

  @Override
  public String key() {
    return key.key();
  }

  @Override
  public Object[] messageParameters() {
    // Returns the stored array itself, or null when no parameter was ever set.
    return messageParameters;
  }

  public String getMessage() {
    // Returns the text given to the builder's message(), which the Message methods do not use.
    return message;
  }

  @Override
  public String defaultMessage() {
    return key.defaultMessage();
  }

  @Override
  public String normalizedMessage(Object[] messageParameters) {
    // Formats with the parameters passed in and ignores the stored ones; the no-argument form
    // below uses the stored array instead.
    return Messages.get(key, messageParameters);
  }

  @Override
  public String normalizedMessage() {
    return Messages.get(key, messageParameters);
  }

  @Override
  public String toString() {
    // SHORT_PREFIX_STYLE starts the output with the class's short name rather than its fully
    // qualified name.
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
      .append("key", key)
      .append("messageParameters", messageParameters)
      .append("id", id)
      .append("salt", salt)
      .append("token", token)
      .append("active", active)
      .append("timeoutMilliseconds", timeoutMilliseconds)
      .append("available", isAvailable)
      .append("firstName", firstName)
      .append("middleName", middleName)
      .append("lastName", lastName)
      .append("phoneNumber", phoneNumber)
      .append("userName", userName)
      .append("location", location)
      .append("emailAddress", emailAddress)
      .append("creditCount", creditCount)
      .append("activeMembershipPlan", activeMembershipPlan)
      .append("cooknClubMember", cooknClubMember)
      .append("deviceId", deviceId)
      .append("accountId", accountId)
      .append("deviceType", deviceType)
      .append("deviceDescription", deviceDescription)
      .append("deviceIpAddress", deviceIpAddress)
      .append("dateRegistered", dateRegistered)
      .append("lastSyncTimestamp", lastSyncTimestamp)
      .append("planType", planType)
      .append("enabled", enabled)
      .append("pinterestWizardSeen", pinterestWizardSeen)
      .append("sessionId", sessionId)
      .toString();
  }

}
