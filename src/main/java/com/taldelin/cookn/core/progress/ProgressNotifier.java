package com.taldelin.cookn.core.progress;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A {@link ProgressNotifier} is an implementation of {@link IProgressMonitor} that provides support for
 * delegating work to child {@link IProgressMonitor} instances.
 * <p>
 * Using {@link #newChild(int)} the reporting resolution can be split among different conceptual
 * tasks. Internally the resolution mapping is handled automatically as child monitors are used.
 * </p>
 * <p>
 * A {@link ProgressNotifier} can be explicitly created using {@link #convert(IProgressMonitor, int)},
 * or new instances can be obtained from an existing parent {@link ProgressNotifier}.
 * </p>
 * <p>
 * It is possible to re-distribute the remaining work of a {@link ProgressNotifier} at any
 * point in time using {@link #setWorkRemaining(int)}.
 * </p>
 */
public class ProgressNotifier implements IProgressMonitor {

    /**
     * The default value of resolution points, used to scale between workspace-resolution and i.e. UI-resolution.
     */
    private static final int DEFAULT_RESOLUTION = 1000;

    /**
     * Conversion utility method.
     * @see #convert(IProgressMonitor, String, int)
     */
    public static ProgressNotifier convert(IProgressMonitor progressMonitor) {
        // The empty task name and zero total work mean children get no allowance until beginTask
        // or setWorkRemaining is called.
        return convert(progressMonitor, "", 0);
    }

    /**
     * Conversion utility method.
     * @see #convert(IProgressMonitor, String, int)
     */
    public static ProgressNotifier convert(IProgressMonitor progressMonitor, int totalWork) {
        return convert(progressMonitor, "", totalWork);
    }

    /**
     * Conversion utility method.
     * @see #convert(IProgressMonitor, String, int)
     */
    public static ProgressNotifier convert(IProgressMonitor progressMonitor, String taskName, int totalWork) {
        return convert(progressMonitor, taskName, totalWork, DEFAULT_RESOLUTION);
    }

    /**
     * Utility method to create a {@link ProgressNotifier} out of an existing {@link IProgressMonitor}.
     * <p>
     * If <code>progressMonitor</code> <b>is not</b> a {@link ProgressNotifier}, {@link IProgressMonitor#beginTask(String, int)}
     * is called on it with <code>taskName</code> and <code>resolution</code>, and a new root {@link ProgressNotifier} is
     * created. Otherwise, {@link #beginTask(String, int)} is called on the existing instance, which is returned.
     * </p>
     * <p>
     * Clients should call {@link #done()} for this monitor when they are done sending progress information.
     * </p>
     * @param progressMonitor can be null
     * @param taskName the task name to report. If this parameter is the same as the one
     *  reported the last time for the root monitor, it will not be set again.
     * @param totalWork the work available to children of the returned monitor.
     * @param resolution a strictly-positive resolution to be used for tick-granularity.
     * @return a new {@link ProgressNotifier}, or <code>progressMonitor</code> if this is a subclass of
     * {@link ProgressNotifier}, but guaranteed not null.
     */
    public static ProgressNotifier convert(IProgressMonitor progressMonitor, String taskName, int totalWork, int resolution) {
        // A null monitor is replaced with a no-op monitor, so the returned notifier is never null.
        if (progressMonitor == null) {
            progressMonitor = new NullProgressMonitor();
        }
        // An existing notifier is reused rather than wrapped, so the hierarchy keeps a single
        // root.
        if (progressMonitor instanceof ProgressNotifier) {
            ((ProgressNotifier) progressMonitor).beginTask(taskName, totalWork);
            return (ProgressNotifier) progressMonitor;
        }
        //regular monitor. Create a new hierarchy root
        progressMonitor.beginTask(taskName, resolution);
        // The new notifier owns all resolution points of the root, with totalWork available to its
        // children.
        return new ProgressNotifier(new RootInfo(progressMonitor), resolution, totalWork);
    }

    /**
     * Notification listener for progress monitor assigners.
     * 
     */
    public interface NotificationListener {
        /**
         * Callback reporting a progress monitor start.
         * @param pn the progress monitor started
         */
        void onCreate(ProgressNotifier pn);
        /**
         * Callback reporting a progress monitor end.
         * @param pn the progress monitor that just finished.
         */
        void onDone(ProgressNotifier pn);
    }

    /**
     * Container of the root {@link IProgressMonitor} that refers all the monitors
     * in the {@link ProgressNotifier} hierarchy.
     *
     */
    private final static class RootInfo {
        /**
         * Root monitor delegate.
         */
        private final IProgressMonitor root;

        /**
         * Whether this monitor has been done. <tt>false</tt> by default.
         * @see #done()
         * @see #isDone()
         */
        private boolean isDone = false;

        /**
         * Cache for last reported task name by delegate.
         */
        private String taskName = null;
        /**
         * Cache for last reported sub-task name by delegate.
         */
        private String subTaskName = null;

        /**
         * Create a simple monitor container.
         */
        public RootInfo(IProgressMonitor progressMonitor) {
            // Every notifier in one hierarchy shares this instance, so cancellation and names
            // apply to the whole tree.
            root = progressMonitor;
        }

        /**
         * @see IProgressMonitor#done()
         */
        public void done() {
            root.done();
            // The flag is set only after the delegate's done() has returned.
            isDone = true;
        }

        /**
         * Does not check for parents status.
         * @return <code>true</code> if {@link #done} has been called for this instance.
         */
        public boolean isDone() {
            return isDone;
        }

        /**
         * Invokes {@link IProgressMonitor#setCanceled(boolean)}.
         */
        public void setCanceled(boolean value) {
            root.setCanceled(value);
        }

        /**
         * Invokes {@link IProgressMonitor#setCanceled(boolean)} with <tt>true</tt>.
         */
        public void cancel() {
            root.setCanceled(true);
        }

        /**
         * Invokes {@link IProgressMonitor#isCanceled()}.
         */
        public boolean isCanceled() {
            return root.isCanceled();
        }

        /**
         * Invokes delegate method and only if the new value is different than the last reported one.
         * @see IProgressMonitor#setTaskName(String)
         */
        public void setTaskName(String taskName) {
            // Repeated names are not passed on, which avoids redundant updates of the UI.
            if (ProgressNotifier.isEqual(taskName, this.taskName)) {
                return;
            }
            this.taskName = taskName;
            root.setTaskName(taskName);
        }

        /**
         * Invokes delegate method and only if the new value is different than the last reported one.
         * @see IProgressMonitor#subTask(String)
         */
        public void setSubTaskName(String subTaskName) {
            // isEqual accepts nulls, so a null sub-task name is cached and compared like any other
            // value.
            if (ProgressNotifier.isEqual(this.subTaskName, subTaskName)) {
                return;
            }
            this.subTaskName = subTaskName;
            root.subTask(subTaskName);
        }

        /**
         * Invokes {@link IProgressMonitor#worked(int)}.
         */
        public void worked(int work) {
            root.worked(work);
        }
    }

    /**
     * The number of resolution points used (work) for the actual task.
     */
    private int usedForParent = 0;

    /**
     * The number of resolution points used (work) for all child tasks.
     * This field is used to determine what percentage of total work for this monitor must
     * be used for the next child.
     */
    private double usedForChildren = 0;

    /**
     * The total number of resolution points a user can report to this {@link ProgressNotifier}.
     */
    private int totalParent;

    /**
     * The total number of resolution points a user can report to this {@link ProgressNotifier}, for its children.
     */
    private int totalForChildren;

    /**
     * A reference to the last child that is cached in case {@link #cleanupCurrentChild()} is called.
     */
    private ProgressNotifier childProgressNotifier = null;   

    /**
     * The user notification listener that will be given new children.
     * <p>
     * Defaults to null.
     */
    private NotificationListener notificationListener = null;

    /**
     * The root monitor for all is the {@link IProgressMonitor} not-a-{@link ProgressNotifier} instance.
     */
    private final RootInfo root;

    /**
     * Internal constructor.
     */
    private ProgressNotifier(RootInfo rootInfo, int totalWork, int availableToChildren) {
        // A negative allotment is clamped to zero; a notifier with zero can report nothing.
        this.root = rootInfo;
        totalParent = (totalWork > 0) ? totalWork : 0;
        totalForChildren = availableToChildren;
    }

    /**
     * Sets a new notification listener. This monitor will call the listener when new children start
     * and when this monitor is done.
     * @see NotificationListener
     */
    public void setNotificationListener(NotificationListener notificationListener) {
        this.notificationListener = notificationListener;
    }

    /**
     * Sets a new total for the remaining work for this instance. This value also represents the allowance
     * for this instance to be delegated to its children.
     * <p>
     * The relative position of the new remaining work in the user-visible domain is maintained.
     * The total work allotted to this instance by the parent <b>is not</b> increased in any way.
     * </p>
     *
     * @param workRemaining the expected remaining work (ticks). If negative, zero will be used.
     * @return this
     */
    public ProgressNotifier setWorkRemaining(int workRemaining) {
        workRemaining = Math.max(0, workRemaining);
        // When work was already reported, the current visual position is kept. Example: with
        // totalParent 100, 10 of 20 child ticks used and usedForParent 50, remainForParent is 50,
        // and setWorkRemaining(40) gives usedForChildren 40*(1-50/50)=0 of 40 over the 50 points
        // left.
        if (totalForChildren > 0 && totalParent > usedForParent) {
            //merge currently request work
            double remainForParent = totalParent * (1 - usedForChildren /totalForChildren);  /* mapped 1:1 */
            usedForChildren = workRemaining * (1 - remainForParent / (totalParent - usedForParent));
        } else {
            usedForChildren = 0;
        }
        // Points already reported to the root are taken out of the total for good, so the total
        // never grows.
        totalParent -= usedForParent;

        usedForParent = 0;
        totalForChildren = workRemaining;
        return this;
    }

    /**
     * Maps <tt>ticks</tt> ticks relative to the total to the parent total, and returns how many ticks should be
     * sent to the parent.
     * @param ticks the number of positive ticks used
     * @return the total number of ticks mapped to the parent monitor
     */
    private int consume(double ticks) {
        // With no allotment or no declared work, nothing is mapped; this also guards the division
        // below.
        if (totalParent == 0 || totalForChildren == 0) {
            return 0;
        }
        usedForChildren += ticks;
        // The position is clamped to 0..totalForChildren, so over-reporting cannot exceed the
        // allotment.
        if (usedForChildren > totalForChildren) {
            usedForChildren = totalForChildren;
        } else if (usedForChildren < 0) {
            usedForChildren = 0;
        }
        // The position is truncated toward zero, and the fractional rest is carried in
        // usedForChildren. Example: 1000*1/3 gives 333.
        int parentPosition = (int) (totalParent * usedForChildren / totalForChildren);
        // Only the increase since the last report is returned, so the root never counts a point
        // twice.
        int delta = parentPosition - usedForParent;
        usedForParent = parentPosition;
        return delta;
    }

    /**
     * @see IProgressMonitor#isCanceled
     */
    @Override
    public boolean isCanceled() {
        return root.isCanceled();
    }

    /**
     * This method delegates to the root {@link IProgressMonitor}'s
     * {@link IProgressMonitor#setTaskName(String)}, if the name has changed.
     * @see IProgressMonitor#setTaskName(String)
     */
    @Override
    public void setTaskName(String taskName) {
        root.setTaskName(taskName);
    }

    /**
     * Defines the total work for {@link #newChild(int)} ({@link #setWorkRemaining(int)}) methods, and the work
     * reported to the root parent monitor logically.
     * @see IProgressMonitor#beginTask(String,int)
     */
    @Override
    public void beginTask(String name, int totalWork) {
        // A null name keeps the current task name.
        if (name != null) {
            root.setTaskName(name);
        }
        setWorkRemaining(totalWork);
    }

    /**
     * Must be called by clients to report that this task is finished. Already mapped work is not
     * mapped to parents again. Does not allow more resolution points to be allotted to new children.
     *
     * @see IProgressMonitor#done()
     */
    @Override
    public void done() {
        // The child is finished first so that its remaining points reach the root before this
        // notifier's remainder.
        cleanupCurrentChild();

        // Unreported points are flushed so that the allotment is fully consumed.
        int delta = totalParent - usedForParent;
        if (delta > 0) {
            root.worked(delta);
        }
        // All counters are reset, so later worked() calls and new children report nothing.
        totalParent = 0;
        usedForParent = 0;
        totalForChildren = 0;
        usedForChildren = 0;
        if (notificationListener != null) {
            notificationListener.onDone(this);
        }
    }

    /**
     * Returns whether the root monitor has been done.
     */
    public boolean isDone() {
        return root.isDone();
    }

    /**
     * Reports worked ticks for this monitor. The current child, if any, is done first, then the
     * ticks are mapped to resolution points and reported to the root monitor.
     *
     * @param usedForRemaining the units of work reported. Negative values are treated as 0,
     *  and 0 will produce no effect.
     */
    public void internalWorked(double usedForRemaining) {
        // Reporting work on the parent implicitly finishes the active child.
        cleanupCurrentChild();
        int delta = consume(usedForRemaining > 0?usedForRemaining:0);
        if (delta != 0) {
            root.worked(delta);
        }
    }

    /**
     * See {@link IProgressMonitor#subTask(String)}. Reports the sub-task name to the root monitor.
     */
    @Override
    public void subTask(String name) {
        root.setSubTaskName(name);
    }

    /**
     * Set the name of the sub-task for this monitor. This name does not affect either the total used for
     * this monitor (its remaining resolution points), nor the next allowance.
     * 
     * @param name sub task name.
     */
    public void setSubTaskName(String name) {
        root.setSubTaskName(name);
    }

    /**
     * See {@link IProgressMonitor#worked(int)}.
     * @see IProgressMonitor#worked(int)
     */
    @Override
    public void worked(int work) {
        internalWorked(work);
    }

    /**
     * @see IProgressMonitor#setCanceled(boolean)
     */
    @Override
    public void setCanceled(boolean value) {
        // Both cancel paths end in root.setCanceled; true goes through cancel().
        if (value) {
            cancel();
        } else {
            root.setCanceled(value);
        }
    }

    /**
     * Logic equivalent to <tt>root.setCanceled(true);</tt>
     * @see IProgressMonitor#setCanceled(boolean)
     */
    public void cancel() {
        root.cancel();
    }

    /**
     * This method creates a sub-task (a {@link ProgressNotifier} child of this task) blocked for <tt>totalWork</tt> points.
     * The sub-task will report units to the same root monitor as the parent.
     *  
     * @param totalWork the maximum number of work points that the new child will be allotted. It may get less, when
     * there is not enough work remaining for children. If a negative value is supplied, it will be
     * changed to 0.
     * @return a new {@link ProgressNotifier}. It is guaranteed not null.
     */
    public ProgressNotifier newChild(int totalWork) {
        // The child's request is capped at what is left for children, so the combined allotments
        // never exceed the total.
        double totalWorkDouble = (totalWork > 0)?totalWork:0;
        totalWorkDouble = Math.min(totalWorkDouble, totalForChildren - usedForChildren);

        // This must come after the cap is computed, but before consume, so that the previous
        // child's flush happens first.
        cleanupCurrentChild();

        /* Obtains a delta in ticks for this instance, according to the expected request. Then
         * maps it to ticks for the new child. */
        ProgressNotifier result = new ProgressNotifier(root, consume(totalWorkDouble), (int) totalWorkDouble);
        // Only the latest child is tracked; creating another child finishes this one.
        childProgressNotifier = result;

        if (notificationListener != null) {
            // Children inherit the listener, so the whole subtree is reported.
            result.setNotificationListener(notificationListener);
            notificationListener.onCreate(result);
        }
        return result;
    }

    /**
     * Marks the current child, if any, as done so that its remaining work is reported
     * before further work is done by this monitor.
     */
    private void cleanupCurrentChild() {
        if (childProgressNotifier == null) {
            return;
        }
        // The field is cleared before done() is called, so a re-entrant call cannot finish the
        // same child twice.
        ProgressNotifier child  = childProgressNotifier;
        childProgressNotifier = null;
        child.done();
    }

    /**
     * A null-safe equality test in which two nulls count as equal.
     */
    private static boolean isEqual(Object o1, Object o2) {
        if (o1 == null) {
            if (o2 == null) {
                return true;
            }
            return false;
        }

        if (o2 == null) {
            return false;
        }

        return o1.equals(o2);
    }
}
