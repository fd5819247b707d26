/*
 * Carries the state of one sync run for the current thread: account, lease, sync type, direction
 * and kind, retry settings, configuration, work in progress, and a stack of progress notifiers.
 * initialize builds the context and binds it to the thread; code on that thread reads it with get,
 * another thread adopts it with reHome, and reset unbinds it. A listener keeps the notifier stack
 * in step as nested notifiers are created and finished, so getProgressNotifier returns the
 * innermost one.
 */
package com.taldelin.cookn.sync.model;

import com.taldelin.cookn.core.progress.ProgressNotifier;
import com.taldelin.cookn.core.service.SyncLease;
import com.taldelin.cookn.core.sync.SyncDirection;
import com.taldelin.cookn.core.sync.SyncKind;
import com.taldelin.cookn.core.sync.SyncType;
import com.taldelin.cookn.core.util.Timespan;
import com.taldelin.cookn.sync.client.CloudAccountConfiguration;
import com.taldelin.cookn.sync.client.RetrySupport;

import java.util.LinkedList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class SyncContext {

   /**
    * Holds one context per thread; a thread that did not call initialize gets null from get until
    * reHome binds a context to it.
    */
   private static final ThreadLocal<SyncContext> CONTEXT = new ThreadLocal<SyncContext>();

   private CloudAccount account;
   private LinkedList<ProgressNotifier> notifiers;
   private SyncLease lease;
   private CloudAccountConfiguration syncConfig;
   private RetrySupport restClientConfig;
   private SyncWork syncWork;
   private SyncType syncType;
   private SyncDirection syncDirection;
   private SyncKind syncKind;
   /**
    * Starts at creation time, so isTouchRequired counts from then until the first markAsTouched.
    */
   private long lastPing = System.currentTimeMillis();

   public static SyncContext initialize(CloudAccount account, SyncLease lease, IProgressMonitor monitor,
         SyncType syncType, SyncDirection syncDirection, SyncKind syncKind) {

      // Unbinds any earlier context first, so the thread holds no stale context while the new one
      // is being built.
      CONTEXT.remove();

      SyncContext context = new SyncContext();
      context.account = account;
      context.lease = lease;
      context.syncKind = syncKind;
      context.syncType = syncType;
      context.syncDirection = syncDirection;
      // Each context gets its own RetrySupport with default settings.
      context.restClientConfig = RetrySupport.Builder.withDefaults().build();

      ProgressNotifier subNotifier = null;
      // A null monitor is replaced by a NullProgressMonitor, so the stack starts with a notifier
      // of 100 units either way.
      if (monitor == null) {
         subNotifier = ProgressNotifier.convert(new NullProgressMonitor(), 100);
      } else {
         subNotifier = ProgressNotifier.convert(monitor, 100);
      }

      // Keeps the context's notifier stack in step with nested notifiers.
      subNotifier.setNotificationListener(new PNNL(context));

      context.getNotifiers().push(subNotifier);
      CONTEXT.set(context);
      return context;
   }

   public static void reset() {
      CONTEXT.remove();
   }

   public static SyncContext get() {
      return CONTEXT.get();
   }

   // Binds this context to the current thread.
   public void reHome() {
      CONTEXT.set(this);
   }

   // Binds this context to the current thread and replaces its lease.
   public void reHome(SyncLease lease) {
      CONTEXT.set(this);
      this.lease = lease;
   }

   private SyncContext() {
   }

   public void markAsTouched() {
      this.lastPing = System.currentTimeMillis();
   }

   /**
    * True once lastPing falls outside Timespan.SIX_MINUTES, that is, when the last markAsTouched,
    * or creation, was longer ago than that span.
    */
   public boolean isTouchRequired() {
      if (Timespan.SIX_MINUTES.isTimestampWithin(lastPing)) {
         return false;
      }

      return true;
   }

   public CloudAccount getAccount() {
      return account;
   }

   public SyncLease getLease() {
      return lease;
   }

   /**
    * Returns the top of the stack: the most recently created notifier that is not yet done.
    */
   public ProgressNotifier getProgressNotifier() {
      return getNotifiers().peek();
   }

   public SyncKind getSyncKind() {
      return syncKind;
   }

   public SyncType getSyncType() {
      return syncType;
   }

   public SyncDirection getSyncDirection() {
      return syncDirection;
   }


   public RetrySupport getRestClientConfiguration() {
      return restClientConfig;
   }

   /**
    * Returns RetrySupport.Builder.clone of the context's settings instead of the shared instance.
    */
   public RetrySupport cloneRestClientConfiguration() {
      return RetrySupport.Builder.clone(restClientConfig);
   }

   public CloudAccountConfiguration getSyncConfiguration() {
      return syncConfig;
   }

   public void setSyncConfiguration(CloudAccountConfiguration syncConfig) {
      this.syncConfig = syncConfig;
   }

   public SyncWork getSyncWork() {
      return syncWork;
   }

   public void setSyncWork(SyncWork syncWork) {
      this.syncWork = syncWork;
   }

   private LinkedList<ProgressNotifier> getNotifiers() {
      if (notifiers == null) {
         notifiers = new LinkedList<ProgressNotifier>();
      }

      return notifiers;
   }

   private static class PNNL implements ProgressNotifier.NotificationListener {

      SyncContext context;

      public PNNL(SyncContext context) {
         this.context = context;
      }

      /**
       * Pushes a new notifier only if it is not already on the stack, so a repeated create event
       * leaves a single entry.
       */
      @Override
      public void onCreate(ProgressNotifier progressNotifier) {
         LinkedList<ProgressNotifier> notifiers = context.getNotifiers();
         if (!notifiers.contains(progressNotifier)) {
            notifiers.push(progressNotifier);
         }
      }

      /**
       * Pops only when the finished notifier is on top and is not the last entry. The root
       * notifier pushed by initialize therefore stays, and a notifier that finishes out of order
       * stays where it is.
       */
      @Override
      public void onDone(ProgressNotifier progressNotifier) {
         LinkedList<ProgressNotifier> notifiers = context.getNotifiers();
         if (notifiers.size() > 1 && notifiers.contains(progressNotifier)) {
            ProgressNotifier tip = notifiers.peek();
            if (tip != null && tip.equals(progressNotifier)) {
               notifiers.pop();
            }
         }
      }
   }
}
