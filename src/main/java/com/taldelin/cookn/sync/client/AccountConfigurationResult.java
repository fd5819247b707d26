/*
 * Holds the settings a client reads from an account service response. These cover account and
 * device ids and timestamps, the minimum client version for each platform, and a batch size for
 * each entity type, plus a response key and message parameters that let it act as a Message.
 * Instances are made only through the nested Builder, which creates one lazily on the first setter
 * call, fills it field by field and hands it off in build(). Batch sizes start from field
 * initializer defaults, so a response that omits one still yields a number. key() and
 * defaultMessage() dereference the response key, so it must be set before they are called.
 */
package com.taldelin.cookn.sync.client;

import com.taldelin.cookn.core.Message;
import com.taldelin.cookn.core.Messages;
import com.taldelin.cookn.core.model.Model;
import com.taldelin.cookn.sync.model.ModelBuilder;

import java.util.Arrays;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class AccountConfigurationResult implements Model, Message {

  /**
   * One Builder can be reused: after build() or reset() the next setter call starts a fresh
   * instance, so values from an earlier build never carry into the next one.
   */
  public static class Builder implements ModelBuilder<AccountConfigurationResult> {

    /**
     * The instance being filled; null until the first setter or build() call, and null again after
     * build() or reset().
     */
    private AccountConfigurationResult value;

    public Builder() {}

    @Override
    public AccountConfigurationResult build() {
      // Calling init() here means build() with no setters called still returns an instance that
      // carries only the default batch sizes, never null.
      init();
      AccountConfigurationResult newValue = value;
      // Clearing the reference detaches the returned object, so later setter calls on this builder
      // cannot change it.
      value = null;
      return newValue;
    }

    @Override
    public void reset() {
      // Drops the pending instance without returning it, so every value set since the last build
      // is lost.
      value = null;
    }

    public Builder key(String string) {
      // init() returns this builder, so the chained .value reaches the instance it has just made
      // sure exists.
      init().value.key = AccountServiceResponseKey.fromString(string);
      return this;
    }

    public Builder messageParameters(String[] messageParameters) {
      // Stores the caller's array itself, so later writes the caller makes to that array show in
      // the result; messageParameter() below replaces the array with a copy instead of writing
      // into it.
      init().value.messageParameters = messageParameters;
      return this;
    }

    public Builder messageParameter(String messageParameter) {
      init();
      // Appends one parameter. The first call makes a one-element array, and each later call
      // copies into an array one longer and puts the new value last, so messageParameter("a") then
      // messageParameter("b") leaves ["a", "b"].
      if(value.messageParameters == null) {
        value.messageParameters = new String[] { messageParameter };
      }
      else {
        String[] messageParameters = Arrays.copyOf(value.messageParameters, value.messageParameters.length + 1);
        messageParameters[messageParameters.length - 1] = messageParameter;
        value.messageParameters = messageParameters;
      }
      return this;
    }

    public Builder accountId(String string) {
      init().value.accountId = string;
      return this;
    }

    public Builder accountDateCreated(Long aLong) {
      init().value.accountDateCreated = aLong;
      return this;
    }

    public Builder accountDateActivated(Long aLong) {
      init().value.accountDateActivated = aLong;
      return this;
    }

    public Builder accountDateInitialized(Long aLong) {
      init().value.accountDateInitialized = aLong;
      return this;
    }

    public Builder deviceId(String string) {
      init().value.deviceId = string;
      return this;
    }

    public Builder deviceDateRegistered(Long aLong) {
      init().value.deviceDateRegistered = aLong;
      return this;
    }

    public Builder deviceLastSyncTimestamp(Long aLong) {
      init().value.deviceLastSyncTimestamp = aLong;
      return this;
    }

    public Builder cooknCloudVersion(Integer cooknCloudVersion) {
      init().value.cooknCloudVersion = cooknCloudVersion;
      return this;
    }

    public Builder requiredAndroidVersion(String requiredAndroidVersion) {
      init().value.requiredAndroidVersion = requiredAndroidVersion;
      return this;
    }

    public Builder requiredDesktopVersion(String requiredDesktopVersion) {
      init().value.requiredDesktopVersion = requiredDesktopVersion;
      return this;
    }

    // shares the requiredDesktopVersion field
    public Builder requiredDesktopV10Version(String requiredDesktopVersion) {
      // Whichever of requiredDesktopVersion() and requiredDesktopV10Version() is called last
      // decides the value that both getRequiredDesktopVersion() and getRequiredDesktopV10Version()
      // return.
      init().value.requiredDesktopVersion = requiredDesktopVersion;
      return this;
    }

    public Builder requiredDesktopV11Version(String requiredDesktopVersion) {
      init().value.requiredDesktopV11Version = requiredDesktopVersion;
      return this;
    }

    public Builder requiredIosVersion(String requiredIosVersion) {
      init().value.requiredIosVersion = requiredIosVersion;
      return this;
    }

    public Builder brandBatchSize(Integer brandBatchSize) {
      // Passing null replaces the default of 200 with null, and getBrandBatchSize() then returns
      // null; leave the setter uncalled to keep the default. The other Integer batch-size setters
      // behave the same way.
      init().value.brandBatchSize = brandBatchSize;
      return this;
    }

    public Builder categoryBatchSize(Integer categoryBatchSize) {
      init().value.categoryBatchSize = categoryBatchSize;
      return this;
    }

    /**
     * Takes a primitive int, unlike the other batch-size setters, so it cannot set the field to
     * null; the value is autoboxed into the Integer field.
     */
    public Builder chapterBatchSize(int chapterBatchSize) {
      init().value.chapterBatchSize = chapterBatchSize;
      return this;
    }

    public Builder cookbookBatchSize(Integer cookbookBatchSize) {
      init().value.cookbookBatchSize = cookbookBatchSize;
      return this;
    }

    public Builder deletionBatchSize(Integer deletionBatchSize) {
      init().value.deletionBatchSize = deletionBatchSize;
      return this;
    }

    public Builder foodBatchSize(Integer foodBatchSize) {
      init().value.foodBatchSize = foodBatchSize;
      return this;
    }

    public Builder groupBatchSize(Integer groupBatchSize) {
      init().value.groupBatchSize = groupBatchSize;
      return this;
    }

    public Builder labelBatchSize(Integer labelBatchSize) {
      init().value.labelBatchSize = labelBatchSize;
      return this;
    }

    public Builder mediaBatchSize(Integer mediaBatchSize) {
      init().value.mediaBatchSize = mediaBatchSize;
      return this;
    }

    public Builder menuBatchSize(Integer menuBatchSize) {
      init().value.menuBatchSize = menuBatchSize;
      return this;
    }

    public Builder recipeBatchSize(Integer recipeBatchSize) {
      init().value.recipeBatchSize = recipeBatchSize;
      return this;
    }

    public Builder shoppingBatchSize(Integer shoppingBatchSize) {
      init().value.shoppingBatchSize = shoppingBatchSize;
      return this;
    }

    public Builder themeBatchSize(Integer themeBatchSize) {
      init().value.themeBatchSize = themeBatchSize;
      return this;
    }

    public Builder unitBatchSize(Integer unitBatchSize) {
      init().value.unitBatchSize = unitBatchSize;
      return this;
    }

    public Builder themeListBatchSize(Integer themeListBatchSize) {
      init().value.themeListBatchSize = themeListBatchSize;
      return this;
    }

    public Builder pinterestBoardListBatchSize(Integer pinterestBoardListBatchSize) {
      init().value.pinterestBoardListBatchSize = pinterestBoardListBatchSize;
      return this;
    }

    public Builder capturedRecipeBatchSize(Integer capturedRecipeBatchSize) {
      init().value.capturedRecipeBatchSize = capturedRecipeBatchSize;
      return this;
    }

    /**
     * Lazily creates the target instance; every setter and build() go through here, so whichever
     * of them runs first triggers the private constructor.
     */
    private Builder init() {
      if(value == null) {
        value = new AccountConfigurationResult();
      }
      return this;
    }

  }

  /**
   * Typed response key; key() and defaultMessage() call into it, so they throw
   * NullPointerException while it is null.
   */
  private AccountServiceResponseKey key;
  private String[] messageParameters;

  private String accountId;
  private Long accountDateCreated;
  private Long accountDateActivated;
  private Long accountDateInitialized;
  private String deviceId;
  private Long deviceDateRegistered;
  private Long deviceLastSyncTimestamp;

  private Integer cooknCloudVersion;
  private String requiredAndroidVersion;
  private String requiredDesktopVersion;
  private String requiredDesktopV11Version;
  private String requiredIosVersion;
  /**
   * These defaults apply whenever the builder's matching setter is not called; for example a
   * builder given only recipeBatchSize(100) yields getRecipeBatchSize() 100 and
   * getBrandBatchSize() 200.
   */
  private Integer brandBatchSize = 200;
  private Integer categoryBatchSize = 500;
  private Integer chapterBatchSize = 200;
  private Integer cookbookBatchSize = 50;
  private Integer deletionBatchSize = 500;
  private Integer foodBatchSize = 300;
  private Integer groupBatchSize = 300;
  private Integer labelBatchSize = 500;
  private Integer mediaBatchSize = 300;
  private Integer menuBatchSize = 200;
  private Integer recipeBatchSize = 200;
  private Integer shoppingBatchSize = 50;
  private Integer themeBatchSize = 500;
  private Integer unitBatchSize = 500;
  private Integer themeListBatchSize = 50;
  private Integer pinterestBoardListBatchSize = 50;
  private Integer capturedRecipeBatchSize = 200;

  /**
   * Private so that the nested Builder is the only way to create an instance.
   */
  private AccountConfigurationResult() {}

  public Integer getCooknCloudVersion() {
    return cooknCloudVersion;
  }

  public String getRequiredDesktopVersion() {
    return requiredDesktopVersion;
  }

  // shares the requiredDesktopVersion field
  public String getRequiredDesktopV10Version() {
    return requiredDesktopVersion;
  }

  public String getRequiredDesktopV11Version() {
    return requiredDesktopV11Version;
  }

  public String getRequiredIosVersion() {
    return requiredIosVersion;
  }

  public String getRequiredAndroidVersion() {
    return requiredAndroidVersion;
  }

  public String getAccountId() {
    return accountId;
  }

  public Long getAccountDateCreated() {
    return accountDateCreated;
  }

  public Long getAccountDateActivated() {
    return accountDateActivated;
  }

  public Long getAccountDateInitialized() {
    return accountDateInitialized;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public Long getDeviceDateRegistered() {
    return deviceDateRegistered;
  }

  public Long getDeviceLastSyncTimestamp() {
    return deviceLastSyncTimestamp;
  }

  public Integer getBrandBatchSize() {
    return brandBatchSize;
  }

  public Integer getCategoryBatchSize() {
    return categoryBatchSize;
  }

  public Integer getChapterBatchSize() {
    return chapterBatchSize;
  }

  public Integer getCookbookBatchSize() {
    return cookbookBatchSize;
  }

  public Integer getDeletionBatchSize() {
    return deletionBatchSize;
  }

  public Integer getFoodBatchSize() {
    return foodBatchSize;
  }

  public Integer getGroupBatchSize() {
    return groupBatchSize;
  }

  public Integer getLabelBatchSize() {
    return labelBatchSize;
  }

  public Integer getMediaBatchSize() {
    return mediaBatchSize;
  }

  public Integer getMenuBatchSize() {
    return menuBatchSize;
  }

  public Integer getRecipeBatchSize() {
    return recipeBatchSize;
  }

  public Integer getShoppingBatchSize() {
    return shoppingBatchSize;
  }

  public Integer getThemeBatchSize() {
    return themeBatchSize;
  }

  public Integer getUnitBatchSize() {
    return unitBatchSize;
  }

  public Integer getThemeListBatchSize() {
    return themeListBatchSize;
  }

  public Integer getPinterestBoardListBatchSize() {
    return pinterestBoardListBatchSize;
  }

  public Integer getCapturedRecipeBatchSize() {
    return capturedRecipeBatchSize;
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
      .append("cooknCloudVersion", cooknCloudVersion)
      .append("requiredAndroidVersion", requiredAndroidVersion)
      .append("requiredDesktopVersion", requiredDesktopVersion)
      .append("requiredIosVersion", requiredIosVersion)
      .append("accountId", accountId)
      .append("accountDateCreated", accountDateCreated)
      .append("accountDateActivated", accountDateActivated)
      .append("accountDateInitialized", accountDateInitialized)
      .append("deviceId", deviceId)
      .append("deviceDateRegistered", deviceDateRegistered)
      .append("deviceLastSyncTimestamp", deviceLastSyncTimestamp)
      .append("brandBatchSize", brandBatchSize)
      .append("categoryBatchSize", categoryBatchSize)
      .append("chapterBatchSize", chapterBatchSize)
      .append("cookbookBatchSize", cookbookBatchSize)
      .append("deletionBatchSize", deletionBatchSize)
      .append("foodBatchSize", foodBatchSize)
      .append("groupBatchSize", groupBatchSize)
      .append("labelBatchSize", labelBatchSize)
      .append("mediaBatchSize", mediaBatchSize)
      .append("menuBatchSize", menuBatchSize)
      .append("recipeBatchSize", recipeBatchSize)
      .append("shoppingBatchSize", shoppingBatchSize)
      .append("themeBatchSize", themeBatchSize)
      .append("unitBatchSize", unitBatchSize)
      .toString();
  }

}
