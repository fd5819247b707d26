/*
 * Holds a cloud sync account: identity and name fields, password and salt, auto-sync and default
 * flags, device registration, the last sync time, and a session with an id, a creation time and a
 * time to live. Instances come from the nested Builder, since the constructor is protected, and
 * are then changed in place through setters, most of which return the account for chaining. The
 * password is kept as plain text; SecuritySupport turns it into hex or a salted hash on demand,
 * and turns hex input back into text. The session methods open, refresh, clear and test the
 * session against the system clock in milliseconds.
 */
package com.taldelin.cookn.sync.model;

import com.taldelin.cookn.core.sync.SecuritySupport;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CloudAccount {

   private Long id;

   private String accountId;

   private String emailAddress;

   private String firstName;

   private String middleName;

   private String lastName;

   /**
    * Stored as plain text; the hex and salted-hash forms are computed from it on each call and are
    * never stored.
    */
   private String password;

   private String salt;

   private Boolean autoSync;
   private Boolean currentDefault;

   private Long dateCreated;

   private String deviceId;
   private String deviceType;
   private String deviceDescription;
   private Boolean originatingDevice;

   private Long dateRegistered;

   private Long lastSyncTimestamp;

   private String sessionId;
   private Long sessionCreationDate;
   /**
    * Held in milliseconds; it is set only by newSession and is compared with elapsed clock time in
    * hasActiveSession.
    */
   private Long sessionTimeToLive;

   private String phoneNumber;

   /**
    * Fills one CloudAccount at a time. Each setter and build first calls init, so the builder can
    * be reused after build or reset, both of which drop the current instance.
    */
   public static class Builder implements ModelBuilder<CloudAccount> {

      private CloudAccount value = new CloudAccount();

      public Builder() {
      }

      /**
       * Copies the listed source fields one by one into the builder's own fresh instance, so later
       * builder calls leave the source untouched; the email address is copied as it stands,
       * without lowercasing.
       */
      public Builder(CloudAccount source) {
         init();
         value.id = source.id;
         value.accountId = source.accountId;
         value.emailAddress = source.emailAddress;
         value.firstName = source.firstName;
         value.middleName = source.middleName;
         value.lastName = source.lastName;
         value.password = source.password;
         value.salt = source.salt;
         value.autoSync = source.autoSync;
         value.currentDefault = source.currentDefault;
         value.dateCreated = source.dateCreated;
         value.deviceId = source.deviceId;
         value.deviceType = source.deviceType;
         value.deviceDescription = source.deviceDescription;
         value.originatingDevice = source.originatingDevice;
         value.dateRegistered = source.dateRegistered;
         value.lastSyncTimestamp = source.lastSyncTimestamp;
         value.sessionId = source.sessionId;
         value.sessionCreationDate = source.sessionCreationDate;
         value.phoneNumber = source.phoneNumber;
      }

      /**
       * Hands over the current instance and clears the field, so the next call starts a new
       * account instead of changing the one returned; calling build with no setter calls before it
       * returns an empty account.
       */
      @Override
      public CloudAccount build() {
         init();
         CloudAccount result = value;
         value = null;
         return result;
      }

      /**
       * Discards the instance being built; the next setter call or build creates a new one through
       * init.
       */
      @Override
      public void reset() {
         this.value = null;
      }

      public Builder id(Long id) {
         init().value.id = id;
         return this;
      }

      public Builder accountId(String accountId) {
         init().value.accountId = accountId;
         return this;
      }

      /**
       * Lowercases using the default locale, so an address given with capitals is stored all
       * lowercase; setEmailAddress on the account itself stores its argument unchanged.
       */
      public Builder emailAddress(String emailAddress) {
         init().value.emailAddress = emailAddress == null ? null : emailAddress.toLowerCase();
         return this;
      }

      public Builder firstName(String firstName) {
         init().value.firstName = firstName;
         return this;
      }

      public Builder middleName(String middleName) {
         init().value.middleName = middleName;
         return this;
      }

      public Builder lastName(String lastName) {
         init().value.lastName = lastName;
         return this;
      }

      public Builder password(String password) {
         init().value.password = password;
         return this;
      }

      /**
       * Decodes the hex string into the plain-text password via SecuritySupport before storing it.
       */
      public Builder passwordHex(String passwordHex) {
         init().value.password = SecuritySupport.hexDecodeValue(passwordHex);
         return this;
      }

      public Builder salt(String salt) {
         init().value.salt = salt;
         return this;
      }

      public Builder autoSync(Boolean autoSync) {
         init().value.autoSync = autoSync;
         return this;
      }

      public Builder currentDefault(Boolean currentDefault) {
         init().value.currentDefault = currentDefault;
         return this;
      }

      public Builder dateCreated(Long dateCreated) {
         init().value.dateCreated = dateCreated;
         return this;
      }

      public Builder deviceId(String deviceId) {
         init().value.deviceId = deviceId;
         return this;
      }

      public Builder deviceType(String deviceType) {
         init().value.deviceType = deviceType;
         return this;
      }

      public Builder deviceDescription(String deviceDescription) {
         init().value.deviceDescription = deviceDescription;
         return this;
      }

      public Builder originatingDevice(Boolean originatingDevice) {
         init().value.originatingDevice = originatingDevice;
         return this;
      }

      public Builder dateRegistered(Long dateRegistered) {
         init().value.dateRegistered = dateRegistered;
         return this;
      }

      public Builder lastSyncTimestamp(Long lastSyncTimestamp) {
         init().value.lastSyncTimestamp = lastSyncTimestamp;
         return this;
      }

      public Builder sessionId(String sessionId) {
         init().value.sessionId = sessionId;
         return this;
      }

      public Builder sessionCreationDate(Long sessionCreationDate) {
         init().value.sessionCreationDate = sessionCreationDate;
         return this;
      }

      /**
       * Creates the instance lazily once build or reset has nulled it, and returns the builder so
       * setters can chain init().value.
       */
      private Builder init() {
         if (value == null) {
            value = new CloudAccount();
         }

         return this;
      }
   }

   /**
    * Protected, so code outside the package and its subclasses gets accounts from the Builder.
    */
   protected CloudAccount() {
   }

   public Long getId() {
      return id;
   }

   public CloudAccount setId(Long id) {
      this.id = id;
      return this;
   }

   public String getAccountId() {
      return accountId;
   }

   public CloudAccount setAccountId(String accountId) {
      this.accountId = accountId;
      return this;
   }

   public String getEmailAddress() {
      return emailAddress;
   }

   public CloudAccount setEmailAddress(String emailAddress) {
      this.emailAddress = emailAddress;
      return this;
   }

   public String getFirstName() {
      return firstName;
   }

   public void setFirstName(String firstName) {
      this.firstName = firstName;
   }

   public String getMiddleName() {
      return middleName;
   }

   public void setMiddleName(String middleName) {
      this.middleName = middleName;
   }

   public String getLastName() {
      return lastName;
   }

   public void setLastName(String lastName) {
      this.lastName = lastName;
   }

   public CloudAccount setPasswordPlainText(String passwordPlainText) {
      this.password = passwordPlainText;
      return this;
   }

   public CloudAccount setPasswordHex(String passwordHex) {
      this.password = SecuritySupport.hexDecodeValue(passwordHex);
      return this;
   }

   public String getPasswordPlainText() {
      return password;
   }

   /**
    * Computed from the plain-text password on each call; it is the encoding counterpart of
    * setPasswordHex.
    */
   public String getPasswordHex() {
      return SecuritySupport.hexEncodeValue(password);
   }

   /**
    * Recomputed on each call from the plain-text password and the current salt via
    * SecuritySupport.
    */
   public String getPasswordSaltedHash() {
      return SecuritySupport.buildValueSaltedHash(getPasswordPlainText(), salt);
   }

   public String getSalt() {
      return salt;
   }

   public CloudAccount setSalt(String salt) {
      this.salt = salt;
      return this;
   }

   /**
    * A null flag reads as false, so an unset flag behaves as off; isCurrentDefault does the same,
    * while isOriginatingDevice returns null when its flag is unset.
    */
   public Boolean isAutoSync() {
      return autoSync == null ? Boolean.FALSE : autoSync;
   }

   public CloudAccount setAutoSync(Boolean autoSync) {
      this.autoSync = autoSync;
      return this;
   }

   public Boolean isCurrentDefault() {
      return currentDefault == null ? Boolean.FALSE : currentDefault;
   }

   public CloudAccount setCurrentDefault(Boolean currentDefault) {
      this.currentDefault = currentDefault;
      return this;
   }

   public Long getDateCreated() {
      return dateCreated;
   }

   public CloudAccount setDateCreated(Long dateCreated) {
      this.dateCreated = dateCreated;
      return this;
   }

   public String getDeviceId() {
      return deviceId;
   }

   public CloudAccount setDeviceId(String deviceId) {
      this.deviceId = deviceId;
      return this;
   }

   public String getDeviceType() {
      return deviceType;
   }

   public CloudAccount setDeviceType(String deviceType) {
      this.deviceType = deviceType;
      return this;
   }

   public String getDeviceDescription() {
      return deviceDescription;
   }

   public CloudAccount setDeviceDescription(String deviceDescription) {
      this.deviceDescription = deviceDescription;
      return this;
   }

   public Boolean isOriginatingDevice() {
      return originatingDevice;
   }

   public CloudAccount setOriginatingDevice(Boolean originatingDevice) {
      this.originatingDevice = originatingDevice;
      return this;
   }

   public Long getDateRegistered() {
      return dateRegistered;
   }

   public CloudAccount setDateRegistered(Long dateRegistered) {
      this.dateRegistered = dateRegistered;
      return this;
   }

   public Long getLastSyncTimestamp() {
      return lastSyncTimestamp;
   }

   public CloudAccount setLastSyncTimestamp(Long lastSyncTimestamp) {
      this.lastSyncTimestamp = lastSyncTimestamp;
      return this;
   }

   public String getSessionId() {
      return sessionId;
   }

   public CloudAccount setSessionId(String sessionId) {
      this.sessionId = sessionId;
      return this;
   }

   public Long getSessionCreationDate() {
      return sessionCreationDate;
   }

   public CloudAccount setSessionCreationDate(Long sessionCreationDate) {
      this.sessionCreationDate = sessionCreationDate;
      return this;
   }

   /**
    * Drops the id and the creation time but keeps sessionTimeToLive; with sessionId null, both
    * hasActiveSession and hasSessionData return false.
    */
   public CloudAccount clearSession() {
      sessionCreationDate = null;
      sessionId = null;
      return this;
   }

   /**
    * Replaces the id, creation time and time to live together; when resetLastSyncTimestamp is
    * true, the last sync time is also set to null.
    */
   public CloudAccount newSession(String sessionId, Long timeToLive, Long creationTimestamp,
         boolean resetLastSyncTimestamp) {

      this.sessionId = sessionId;
      sessionCreationDate = creationTimestamp;
      sessionTimeToLive = timeToLive;

      if (resetLastSyncTimestamp) {
         updateLastSyncTime(null);
      }

      return this;
   }

   /**
    * Moves the creation time to now, which restarts the window that hasActiveSession measures
    * against sessionTimeToLive.
    */
   public CloudAccount touchSession() {
      sessionCreationDate = System.currentTimeMillis();
      return this;
   }

   /**
    * Stamps the current clock time; the Long overload stores any value given, null included.
    */
   public CloudAccount updateLastSyncTime() {
      lastSyncTimestamp = System.currentTimeMillis();
      return this;
   }

   public CloudAccount updateLastSyncTime(Long timestamp) {
      lastSyncTimestamp = timestamp;
      return this;
   }

   /**
    * A session is active when an id and a time to live are present and less than the TTL has
    * passed since creation. For example, created at 1000 with a TTL of 500, a check at 1400 gives
    * 400 < 500, so true; a check at 1500 gives 500, which is not less, so false.
    */
   public boolean hasActiveSession() {
      if (sessionId != null && sessionTimeToLive != null) {
         if (System.currentTimeMillis() - sessionCreationDate < sessionTimeToLive) {
            return true;
         }
      }
      return false;
   }

   /**
    * True whenever an id is held, whether or not the session has expired, unlike hasActiveSession.
    */
   public boolean hasSessionData() {
      if (sessionId != null) {
         return true;
      }
      return false;
   }


   public String getPhoneNumber() {
      return phoneNumber;
   }

   public void setPhoneNumber(String phoneNumber) {
      this.phoneNumber = phoneNumber;
   }

   /**
    * Masks a set password as **** and prints null when none is set; the three name fields and
    * sessionTimeToLive are left out of the output.
    */
   @Override
   public String toString() {
      return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)//
            .append("id", id)//
            .append("accountId", accountId)//
            .append("emailAddress", emailAddress)//
            .append("password", password == null ? null : "****")//
            .append("salt", salt)//
            .append("autoSync", autoSync)//
            .append("currentDefault", currentDefault)//
            .append("dateCreated", dateCreated)//
            .append("deviceId", deviceId)//
            .append("deviceType", deviceType)//
            .append("deviceDescription", deviceDescription)//
            .append("originatingDevice", originatingDevice)//
            .append("dateRegistered", dateRegistered)//
            .append("lastSyncTimestamp", lastSyncTimestamp)//
            .append("sessionId", sessionId)//
            .append("sessionCreationDate", sessionCreationDate)//
            .append("phoneNumber", phoneNumber)//
            .toString();
   }
}
