package media.player;

import android.util.Pair;

import source.ShuffleOrder;
import util.ObjectUtil;

/**
 * Presents several child timelines as one. Windows and periods are numbered consecutively across
 * children, and uids are Pair(child uid, uid in child).
 */
public abstract class ConcatenatedTimeline extends Timeline {

    private final int childCount;
    private final boolean isAtomic;
    private final ShuffleOrder shuffleOrder;

    public ConcatenatedTimeline(boolean isAtomic, ShuffleOrder shuffleOrder) {
        this.isAtomic = isAtomic;
        this.shuffleOrder = shuffleOrder;
        // The child count comes from the shuffle order, so it must have exactly one entry per
        // child.
        this.childCount = shuffleOrder.getLength();
    }

    /**
     * Returns the child uid from the concatenated uid.
     *
     * @param concatenatedUid The uid characterizing the child timeline and the child uid.
     * @return The child uid.
     */
    public static Object getChildUidFromConcatenatedUid(Object concatenatedUid) {
        // Throws ClassCastException for anything that is not a Pair.
        return ((Pair<?, ?>) concatenatedUid).first;
    }

    /**
     * Returns the uid within the child timeline from the concatenated uid.
     *
     * @param concatenatedUid The uid characterizing the child timeline and the child uid.
     * @return The uid within the child timeline.
     */
    public static Object getChildTimelineUidFromConcatenatedUid(Object concatenatedUid) {
        return ((Pair<?, ?>) concatenatedUid).second;
    }

    /**
     * Returns the concatenated uid.
     *
     * @param childUid The child uid.
     * @param childTimelineUid The uid within the child timeline.
     * @return The concatenated uid.
     */
    public static Object createConcatenatedUid(Object childUid, Object childTimelineUid) {
        return Pair.create(childUid, childTimelineUid);
    }

    /**
     * Returns the next child index in traversal order, or -1 if there is none.
     */
    private int getNextChildIndex(int childIndex, boolean shuffleModeEnabled) {
        // Without shuffle, children run in index order and the last has no next. With shuffle, -1
        // comes from the end of the shuffle order.
        return shuffleModeEnabled
                ? shuffleOrder.getNextIndex(childIndex)
                : childIndex < childCount - 1 ? childIndex + 1 : -1;
    }

    /**
     * Returns the previous child index in traversal order, or -1 if there is none.
     */
    private int getPreviousChildIndex(int childIndex, boolean shuffleModeEnabled) {
        return shuffleModeEnabled
                ? shuffleOrder.getPreviousIndex(childIndex)
                : (childIndex > 0 ? childIndex - 1 : -1);
    }

    @Override
    public int getFirstWindowIndex(boolean shuffleModeEnabled) {
        if (childCount == 0) {
            return -1;
        }
        // Atomic concatenations ignore shuffle, so children and their windows keep index order.
        if (isAtomic) {
            shuffleModeEnabled = false;
        }
        int firstWindowChildIndex =
                shuffleModeEnabled ? shuffleOrder.getFirstIndex() : 0;
        // Empty children have no windows and are skipped. If every child is empty there is no
        // first window.
        while (getTimelineByChildIndex(firstWindowChildIndex).isEmpty()) {
            int nextChildIndex =
                    getNextChildIndex(firstWindowChildIndex, shuffleModeEnabled);
            if (nextChildIndex == -1) {
                return -1;
            }
            firstWindowChildIndex = nextChildIndex;
        }
        // The child's first window plus the windows before it. With children of 3 and 2 windows,
        // child 1 starts at 3 + 0 = 3.
        return getFirstWindowIndexByChildIndex(firstWindowChildIndex)
                + getTimelineByChildIndex(firstWindowChildIndex).getFirstWindowIndex(shuffleModeEnabled);
    }

    @Override
    public final int getIndexOfPeriod(Object uid) {
        // Uids not built by createConcatenatedUid are reported as not found rather than failing
        // the cast.
        if (!(uid instanceof Pair)) {
            return -1;
        }
        Object childUid = getChildUidFromConcatenatedUid(uid);
        Object childPeriodUid = getChildTimelineUidFromConcatenatedUid(uid);
        int childIndex = getChildIndexByChildUid(childUid);
        if (childIndex == -1) {
            return -1;
        }
        int periodIndexInChild = getTimelineByChildIndex(childIndex)
                .getIndexOfPeriod(childPeriodUid);
        // The child's first period is added as an offset. If child 1 starts at period 4 and the
        // period is index 2 inside it, the result is 6.
        return periodIndexInChild == -1
                ? -1
                : getFirstPeriodIndexByChildIndex(childIndex) + periodIndexInChild;
    }

    @Override
    public int getLastWindowIndex(boolean shuffleModeEnabled) {
        if (childCount == 0) {
            return -1;
        }
        if (isAtomic) {
            shuffleModeEnabled = false;
        }
        int lastWindowChildIndex =
                shuffleModeEnabled ? shuffleOrder.getLastIndex() : childCount - 1;
        while (getTimelineByChildIndex(lastWindowChildIndex).isEmpty()) {
            int previousChildIndex =
                    getPreviousChildIndex(lastWindowChildIndex, shuffleModeEnabled);
            if (previousChildIndex == -1) {
                return -1;
            }
            lastWindowChildIndex = previousChildIndex;
        }
        return getFirstWindowIndexByChildIndex(lastWindowChildIndex)
                + getTimelineByChildIndex(lastWindowChildIndex).getLastWindowIndex(shuffleModeEnabled);
    }

    // Repeat modes: 0 = off, 1 = one, 2 = all.
    @Override
    public int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        // Find next window within current child. Don't allow wrapping within the child.
        if (isAtomic) {
            // Adapt repeat mode for atomic concatenations: ONE becomes ALL.
            repeatMode = (repeatMode == 1) ? 2 : repeatMode;
            // Shuffle is dropped as well, so inside an atomic concatenation traversal is purely by
            // index.
            shuffleModeEnabled = false;
        }
        int childIndex = getChildIndexByWindowIndex(windowIndex);
        int firstWindowInChildIndex = getFirstWindowIndexByChildIndex(childIndex);
        // The index is made local to the child. Window 4 in a child starting at 3 is local 1. ALL
        // is passed as off so the child cannot wrap.
        int nextWindowIndexInChild = getTimelineByChildIndex(childIndex).getNextWindowIndex(
                windowIndex - firstWindowInChildIndex,
                repeatMode == 2 ? 0 : repeatMode, shuffleModeEnabled);
        if (nextWindowIndexInChild != -1) {
            return firstWindowInChildIndex + nextWindowIndexInChild;
        }
        // Next window must be within the next timeline without wrapping.
        int nextChildIndex = getNextChildIndex(childIndex, shuffleModeEnabled);
        // Empty children between this one and the target are skipped.
        while (nextChildIndex != -1 && getTimelineByChildIndex(nextChildIndex).isEmpty()) {
            nextChildIndex = getNextChildIndex(nextChildIndex, shuffleModeEnabled);
        }
        // The next non-empty child is entered at its own first window in the current shuffle mode.
        if (nextChildIndex != -1) {
            return getFirstWindowIndexByChildIndex(nextChildIndex)
                    + getTimelineByChildIndex(nextChildIndex).getFirstWindowIndex(shuffleModeEnabled);
        }
        // We did not find another non-empty nested timeline, but we might wrap around and find
        // a non-empty timeline again at the beginning.
        return repeatMode == 2 ? getFirstWindowIndex(shuffleModeEnabled)
                : -1;
    }

    @Override
    public int getPreviousWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        // Find previous window within current child. Don't allow wrapping within the child.
        if (isAtomic) {
            // Adapt repeat mode for atomic concatenations: ONE becomes ALL.
            repeatMode = (repeatMode == 1) ? 2 : repeatMode;
            shuffleModeEnabled = false;
        }
        int childIndex = getChildIndexByWindowIndex(windowIndex);
        int firstWindowInChildIndex = getFirstWindowIndexByChildIndex(childIndex);
        // Local index, the same as for next. ALL is passed as off so the child cannot wrap
        // backwards.
        int previousWindowIndexInChild =
                getTimelineByChildIndex(childIndex).getPreviousWindowIndex(windowIndex - firstWindowInChildIndex,
                        repeatMode == 2 ? 0 : repeatMode, shuffleModeEnabled);
        if (previousWindowIndexInChild != -1) {
            return firstWindowInChildIndex + previousWindowIndexInChild;
        }
        // Previous window must be within the previous timeline without wrapping.
        int previousChildIndex = getPreviousChildIndex(childIndex, shuffleModeEnabled);
        while (previousChildIndex != -1
                && getTimelineByChildIndex(previousChildIndex).isEmpty()) {
            previousChildIndex = getPreviousChildIndex(previousChildIndex, shuffleModeEnabled);
        }
        // The previous non-empty child is entered at its last window.
        if (previousChildIndex != -1) {
            return getFirstWindowIndexByChildIndex(previousChildIndex)
                    + getTimelineByChildIndex(previousChildIndex).getLastWindowIndex(shuffleModeEnabled);
        }
        // We did not find another non-empty nested timeline, but we might wrap around and find
        // a non-empty timeline again at the end.
        return repeatMode == 2 ? getLastWindowIndex(shuffleModeEnabled)
                : -1;
    }

    @Override
    public final Period getPeriod(int periodIndex, Period period, boolean setIds) {
        int childIndex = getChildIndexByPeriodIndex(periodIndex);
        int firstPeriodInChildIndex = getFirstPeriodIndexByChildIndex(childIndex);
        int firstWindowInChildIndex = getFirstWindowIndexByChildIndex(childIndex);
        getTimelineByChildIndex(childIndex).getPeriod(
                periodIndex - firstPeriodInChildIndex, period, setIds);
        // The child reports windowIndex relative to itself. It is shifted into the concatenated
        // numbering.
        period.windowIndex += firstWindowInChildIndex;
        if (setIds) {
            // When ids are requested, the child must supply a non-null period uid to pair with its
            // own uid.
            period.uid = createConcatenatedUid(
                    getUidOfChild(childIndex), ObjectUtil.ensureNonNull(period.uid));
        }
        return period;
    }

    @Override
    public final Period getPeriodByUid(Object periodUid, Period period) {
        // periodUid must be a Pair from createConcatenatedUid for a known child. Unlike
        // getIndexOfPeriod, nothing checks this first.
        Object childUid = getChildUidFromConcatenatedUid(periodUid);
        Object periodUidInChild = getChildTimelineUidFromConcatenatedUid(periodUid);
        int childIndex = getChildIndexByChildUid(childUid);
        int firstWindowInChildIndex = getFirstWindowIndexByChildIndex(childIndex);
        getTimelineByChildIndex(childIndex).getPeriodByUid(periodUidInChild, period);
        period.windowIndex += firstWindowInChildIndex;
        // The caller's concatenated uid replaces the child's inner uid on the returned period.
        period.uid = periodUid;
        return period;
    }

    @Override
    public final Object getUidOfPeriod(int periodIndex) {
        int childIndex = getChildIndexByPeriodIndex(periodIndex);
        int firstPeriodInChildIndex = getFirstPeriodIndexByChildIndex(childIndex);
        Object periodUidInChild =
                getTimelineByChildIndex(childIndex).getUidOfPeriod(periodIndex - firstPeriodInChildIndex);
        return createConcatenatedUid(getUidOfChild(childIndex), periodUidInChild);
    }

    @Override
    public final Window2 getWindow(int windowIndex, Window2 window, long defaultPositionProjectionUs) {
        int childIndex = getChildIndexByWindowIndex(windowIndex);
        int firstPeriodInChildIndex = getFirstPeriodIndexByChildIndex(childIndex);
        int firstWindowInChildIndex = getFirstWindowIndexByChildIndex(childIndex);
        getTimelineByChildIndex(childIndex).getWindow(
                windowIndex - firstWindowInChildIndex, window, defaultPositionProjectionUs);
        Object childUid = getUidOfChild(childIndex);
        // A child window with PLACEHOLDER_UID takes the bare child uid. Any other window uid is
        // paired with the child uid.
        Object newUid =
                Window2.PLACEHOLDER_UID.equals(window.uid) ? childUid : createConcatenatedUid(childUid, window.uid);
        window.uid = newUid;
        // Period bounds are shifted like window indices. Child periods 0..1 in a child starting at
        // period 5 become 5..6.
        window.firstPeriodIndex += firstPeriodInChildIndex;
        window.lastPeriodIndex += firstPeriodInChildIndex;
        return window;
    }

    /**
     * Child indices run from 0 to childCount - 1. getChildIndexByChildUid returns -1 for an
     * unknown uid, as getIndexOfPeriod relies on.
     */
    protected abstract Object getUidOfChild(int childIndex);

    protected abstract int getFirstWindowIndexByChildIndex(int childIndex);

    protected abstract int getFirstPeriodIndexByChildIndex(int childIndex);

    protected abstract Timeline getTimelineByChildIndex(int childIndex);

    protected abstract int getChildIndexByChildUid(Object childUid);

    protected abstract int getChildIndexByPeriodIndex(int periodIndex);

    protected abstract int getChildIndexByWindowIndex(int windowIndex);
}
