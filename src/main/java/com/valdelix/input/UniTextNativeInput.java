/*
 * Keeps one text-input session between the Unity player and Android's keyboard, either as a
 * transparent overlay view backed by a shared editable or as an EditText hosted inside a
 * presenter-built view. Public static entry points find the instance through requireCurrent and
 * run their work through runInputTransaction, keyed by a positive session id. The active activity
 * can change at any time: current() notices a new Unity activity and rebinds on that activity's UI
 * thread once its decor view is attached. Outgoing native messages carry a session, revision and
 * authority envelope, and revisions stop the input when they would overflow.
 *
 * Bridges Android soft-keyboard input to Unity through UnityPlayer messages, using either a native
 * replica EditText hosted in an overlay container or a transparent session that edits a shared
 * editable. Native field changes run as operations; each operation collects events, and the events
 * are sent in order as messages whose fields are joined by U+001F. Draining stops at any event
 * that needs acknowledgement, so later operations wait in the queue behind it. Quiescing freezes
 * the input producer and ends with a barrier message. Window insets drive keyboard height and
 * phase reports, and hiding clears all session state and restores the window's soft input mode.
 *
 * Bridges Unity text input to the Android soft keyboard by hosting either a hidden 1x1
 * key-receiving view (transparent mode) or a visible replica EditText built by a pluggable
 * presenter (native mode) inside a FrameLayout on the current Activity. In native mode, local
 * edits and selection changes are queued as ReplicaOperations and sent to Unity. Unity's reconcile
 * calls then acknowledge them in revision order, apply the authoritative text and selection, and
 * replay any newer unacknowledged operations on top of it. Activity lifecycle callbacks mark a
 * pending rebind and freeze input when the hosting Activity is destroyed. The rebind tears the
 * views down against the old Activity, rebuilds them on the new one, runs deferred actions in
 * order and reopens the keyboard. Failures are reported to Unity as a single message whose fields
 * are separated by character 31.
 *
 * Bridges Unity's input calls to the Android input method. Static entry points look up the shared
 * instance through requireCurrent and wrap their work in Runnables for the Android main thread:
 * either runInputTransaction, which blocks the caller and rethrows any failure, or
 * runWhenActivityReady, which does not wait. Two modes share the same state: a transparent key
 * receiver whose text lives in sharedEditable, and a presented ReplicaEditText tracked by session,
 * epoch and revision counters. Native edits reach Unity as queued NativeFieldEvent records, and
 * keyboard state goes out as delimited UnitySendMessage strings. An active session must freeze its
 * producer and dispatch its quiesce barrier before it is released or replaced.
 *
 * Runs the keyboard side of a text-input bridge on Android: it attaches an invisible 1x1
 * key-receiver view or a presenter-built native field to a root container, then tracks the soft
 * keyboard and reports its height and phases outward. showTransparentInternal sets up a
 * transparent session, gives focus to a new KeyReceiverView and starts keyboard tracking. Keyboard
 * tracking uses the WindowInsetsAnimation callbacks on API 30 and later, and an invisible
 * PopupWindow probe on older versions. Both paths update keyboardVisible and keyboardHeight and
 * send an "OnKeyboardAreaChanged" message plus keyboard events. The failure paths log each cleanup
 * error, reset the shared state and report the fault.
 *
 * Keeps an Android EditText replica in step with a Unity text field through a single host instance
 * that holds the session, revision and input-policy state. updateNativeFieldInternal checks that a
 * request targets the active session at a revision no older than the current one. It then lets the
 * presenter redraw, reapplies semantics and layout, and commits the new policy fields only when
 * every step succeeds; on failure it rolls back to the stored policy. runWhenActivityReady posts
 * work to the UI thread and queues it while an activity rebind is pending. ReplicaOperation
 * records an IME operation and can replay it later, mapping absolute positions from the text it
 * was captured against onto the current text, while UniTextInputConnection turns surrounding-text
 * deletions into explicit replacement reports.
 *
 * Bridges Android IME calls into a stream of separator-delimited messages for a text engine
 * outside the platform widget. Each IME call lands on UniTextInputConnection, which first checks
 * canProduce, then usually lets BaseInputConnection update its own Editable, and then reports the
 * result with sendTransparentMessage, tagged with the connection's session id and epoch. The
 * static instance supplies shared state that every connection reads at call time: the context
 * version and a window offset that turns Editable indices into indices in the engine's text.
 * Composition state is read before each super call, because the super call can remove the
 * composing span.
 *
 * Keeps an Android EditText replica in step with a native text field driven by UniTextNativeInput.
 * IME calls reaching ReplicaInputConnection are packed into ReplicaOperation objects and handed to
 * the owner; the apply methods then edit the replica with suppressCallbacks raised and report the
 * outcome through sendNativeEdit, sendNativeSelection or the replica's composition methods.
 * ReplicaEditText holds the composition state and the configured semantic traits (input type,
 * read-only, password, copy and autofill policy), which applyInputTraits and setReadOnly
 * establish. validateSemantics throws if a presenter callback leaves any of them changed, and
 * begin/endPresenterMutationCapture bracket such callbacks and refuse to nest. Presenters plug in
 * through NativeFieldPresenter and receive a NativeFieldPresentation whose optional strings are
 * normalized to empty.
 *
 * Connects an Android text field and input method to an owning input controller. A hidden EditText
 * replica mirrors the field's state and turns its text, selection, composition, key and menu
 * events into calls on the owner. When no replica is active, a bare key receiver view serves input
 * methods through its own connection. The owner's fields are shared state that every callback
 * checks first, so events from a stale view or session are dropped or rejected. Edits made while
 * the owner has an activeNativeOperation are sent as native edits; other edits are recorded as raw
 * edits together with the state captured before them.
 *
 * Hosts an Android EditText inside a native surface built by a presenter, and keeps the field's
 * editing and keyboard state consistent. NativeFieldPresentation holds the presenter id,
 * placeholder, identifier and presenter data that a NativeFieldPresenter receives in create and
 * update. The built-in SystemNativeFieldPresenter wraps the field in a theme-coloured frame, adds
 * an optional return-key button drawn by ActionGlyph, and repositions the frame in layout.
 * ReplicaState snapshots a replica field's text, selection and composing spans so an Editable can
 * later be checked against them or restored to them. SoftKeyboardRequest keeps retrying the soft
 * keyboard only while its view is still the shared activeView.
 */
package com.valdelix.input;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Public static entry points check their arguments before they touch the single instance kept in
 * the instance field.
 *
 * Holds all keyboard, field and replay state for one input surface; the static instance is what
 * lifecycle callbacks and presenter registration consult.
 *
 * Bridges Unity text input to the Android IME, either through a hidden key receiver (transparent mode) or
 * through a visible native field presented by a {@link NativeFieldPresenter}.
 *
 * Holds the state of the one active input owner, reached through the static instance field.
 * Connections stamp their messages with this state and compare themselves against it.
 *
 * Shapes the host editor and asks the configured presenter to draw the field.
 */
public final class UniTextNativeInput {
 
    private static final String RECEIVER = "_UniTextNativeInput";
    private static final int KEYBOARD_SHOW_ATTEMPTS = 6;
    private static final long KEYBOARD_SHOW_RETRY_MS = 50L;
    /**
     * Used by animateDockedField as the fixed length of every docked-field move, whatever the
     * distance.
     */
    private static final long KEYBOARD_FALLBACK_DURATION_MS = 250L;
    /**
     * Shared by every docked-field animation, so each move starts fast and slows toward its target
     * bottom.
     */
    private static final Interpolator KEYBOARD_FALLBACK_INTERPOLATOR = new DecelerateInterpolator();
    /**
     * A ConcurrentHashMap, so presenters can be registered and looked up from different threads
     * without outside locking.
     * Registry of custom presenters keyed by normalized id; the id "system" is reserved for
     * SYSTEM_PRESENTER and can never be registered here.
     * Registry that resolvePresenter consults for every id except "system". It is a concurrent map
     * because showKeyboardNativeField resolves presenters on the calling thread, before any work
     * moves to the UI thread.
     */
    private static final Map<String, NativeFieldPresenter> NATIVE_FIELD_PRESENTERS = new ConcurrentHashMap<>();
    /**
     * Compared by identity in layoutPresentedField so that the built-in presenter skips mutation
     * capture and semantic re-enforcement.
     * Returned for the id "system" before the registry is checked, so a registered entry under
     * "system" is never reached.
     */
    private static final NativeFieldPresenter SYSTEM_PRESENTER = new SystemNativeFieldPresenter();

    /**
     * The ASCII unit separator; appendNativeEnvelope puts it between envelope fields, so field
     * values must not contain it.
     */
    private static final char SEP = (char) 0x1F;

    private static final int KBP_WILL_SHOW = 0, KBP_PROGRESS = 1, KBP_DID_SHOW = 2;
    private static final int KBP_WILL_HIDE = 3, KBP_DID_HIDE = 4, KBP_WILL_CHANGE = 5;
    private static final int KBE_LINEAR = 0, KBE_EASE_IN = 1, KBE_EASE_OUT = 2, KBE_EASE_IN_OUT = 3;
    private static final int COMPOSITION_PRESERVE = 0;
    private static final int COMPOSITION_COMMIT = 1;
    private static final int COMPOSITION_CANCEL = 2;
    private static final int NKC_RETURN = 25;
    private static final String TAG = "UniText";
    /**
     * Modifier bit flags, ORed together by mapModifiers; for example Ctrl+Shift gives 2 | 1 = 3.
     * The value is sent as the second field of OnKeyDown messages.
     */
    static final int TRANSPARENT_META_SHIFT = 1;
    static final int TRANSPARENT_META_CTRL = 2;
    static final int TRANSPARENT_META_ALT = 4;
    static final int TRANSPARENT_META_META = 8;
    
    /**
     * Read by current(), which returns null while this is unset, so callers must handle having no
     * service.
     * Set by initialize on its first successful call. emitTransparentMessage reads it directly
     * instead of taking an instance.
     * Read by the lifecycle callbacks and by presenter registration to find the live input object;
     * they do nothing while it is null.
     * sendTransparentMessage reads this field directly and returns false while it is null.
     * UniTextInputConnection.canProduce reads this static directly to reach the host's freeze
     * flag.
     * Read by every connection on each call. When it is null, selection messages fall back to
     * version 0 and offset 0, clause info is empty, and text replacement throws.
     */
    private static UniTextNativeInput instance;

    public static final int RETURN_KEY_DEFAULT = 0;
    public static final int RETURN_KEY_GO = 1;
    public static final int RETURN_KEY_SEARCH = 2;
    public static final int RETURN_KEY_SEND = 3;
    public static final int RETURN_KEY_NEXT = 4;
    public static final int RETURN_KEY_PREVIOUS = 5;
    public static final int RETURN_KEY_DONE = 6;
    public static final int RETURN_KEY_ENTER = 7;

    /**
     * Follows applyAutofillPolicy: negative leaves autofill to the system, zero turns it off, and
     * a positive value turns it on with a resolved hint.
     * -1 is the no-hint value, and hideInternal restores it.
     * -1 is the default autofill hint; it is passed unchanged to configureSemantics when a field
     * is rebuilt.
     * Starts at -1, which is outside the codes 1 to 13 that resolveAutofillHint accepts.
     * -1 is the starting value and is restored in terminateFailedActivityRebind, so it marks "no
     * hint" apart from any real hint index.
     */
    private int nativeAutofillHint = -1;

    /**
     * Volatile because current() compares it with Unity's current activity from the calling
     * thread, while rebinds write it on the UI thread.
     * Volatile so lifecycle callbacks read the current value. During rebind teardown it
     * temporarily points back at the destroyed source Activity, then at the new one.
     * Volatile because runInputTransaction reads it on the calling thread as a fallback target for
     * runOnUiThread.
     * volatile, as are activityRebindPending, keyboardVisible and keyboardHeight, so a read on
     * another thread sees the latest write without locking.
     * Read on the calling thread in runWhenActivityReady; when it is null,
     * UnityPlayer.currentActivity is used instead.
     * Marked volatile because SoftKeyboardRequest.run reads it on the main looper to get the input
     * method service, and a write from another thread must be visible there.
     */
    private volatile Activity activity;
    /**
     * The view meant to hold focus now; NativeFieldContext.performAction, KeyReceiverView focus
     * handling and connection creation all compare against it to ignore stale views.
     * The view that should receive the soft keyboard. A SoftKeyboardRequest stops as soon as its
     * own view is no longer this one, so changing this field cancels any pending retries.
     */
    private View activeView;
    /**
     * The current replica; replica callbacks check owner.nativeField == this before reporting
     * anything.
     */
    private ReplicaEditText nativeField;
    /**
     * When true, isCurrent is false for every connection, so finishComposingForQuiesce throws.
     */
    private boolean isNativeField;
    private View nativeFieldRoot;
    private NativeFieldPresenter nativeFieldPresenter;
    private NativeFieldPresentation nativeFieldPresentation;
    private NativeFieldContext nativeFieldContext;
    /**
     * Last connection made by KeyReceiverView.onCreateInputConnection; back-key handling finishes
     * its composition before reporting the key.
     */
    private UniTextInputConnection transparentInputConnection;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Held as Object and non-null only while the API 30 callback is installed, which makes it the
     * guard that stops startKeyboardListenerR from installing a second callback.
     */
    private Object insetsAnimationCallback;
    /**
     * Volatile so that reads on other threads see the latest inset-derived values.
     * Last known keyboard height; the rebuilt native field is anchored with this value right after
     * it is added.
     * Volatile because it is read when a field is shown, and that value becomes the field's bottom
     * offset and dockedFieldBottom.
     * Written outside this code and read when an update lays out the field; it is passed to
     * layoutPresentedField and then stored in dockedFieldBottom.
     */
    private volatile int keyboardHeight;
    private volatile boolean keyboardVisible;
    private boolean imeAnimationActive;
    private boolean preAnimationImeVisible;
    private View keyboardProbeView;
    private PopupWindow keyboardProbe;
 
    /**
     * Zero means no transparent session; abortInputInternal resets it to zero when it tears that
     * session down.
     */
    private int transparentSessionId;
    /**
     * This value, the session id and the connection reference must all match a connection's own
     * values for isCurrent to accept it.
     */
    private int transparentEpoch;

    /**
     * Raised while composition spans are being restored onto a rebuilt field; its previous value
     * is always put back in a finally block.
     */
    private boolean suppressNativeEvents;

    /**
     * An update must name this exact session, or it throws before touching anything.
     * Compared with NativeFieldContext.sessionId so a context from an earlier session is refused.
     */
    private int nativeSessionId;
 
    /**
     * Sent as the third envelope field after the session id and revision.
     * Highest authority revision accepted; a reconcile with a lower id is ignored, an equal one is
     * applied.
     * Lower bound for a replacement field of the same session: showNativeFieldInternal rejects a
     * smaller initialAuthorityRevision.
     * Updates may repeat the current revision but may never lower it.
     */
    private int authorityRevision;

    private int nativeProducerEpoch;
 
    private ValueAnimator dockedFieldAnimator;
    /**
     * The bottom last applied by anchorDockedField; animateDockedField always starts from it, so
     * it has to match the field's real position.
     * Docked bottom passed to the system presenter's layout; reset to zero on every rebind.
     */
    private int dockedFieldBottom;

    /**
     * Set by abortInputInternal before any teardown step, so nothing new is produced while state
     * is being cleared.
     * Set by quiesce and by activity rebind. While it is true, performNativeOperation refuses new
     * operations and returns false.
     * While frozen, local edits and selection changes are reverted to the frozen snapshot instead
     * of being recorded. The flag survives a rebind if it was set beforehand.
     * While true, canProduce on every UniTextInputConnection returns false.
     */
    private boolean inputProducerFrozen;
    /**
     * These native* fields hold the last committed policy: incoming values are compared against
     * them, and a failed update reapplies them.
     */
    private int nativeInputType;
    private int nativeImeOptions;
    private boolean nativeAcceptsNewlines;
    private boolean nativeWraps;
    private boolean nativePasswordMode;
    private boolean nativeReadOnly;
    private boolean nativeCopyAllowed;
    private int nativeReturnKey = RETURN_KEY_DEFAULT;
    /**
     * Filled only on first use by captureNativeMappingText; while it is non-null, later calls get
     * this snapshot and not the text passed to them.
     * Cleared by beforeTextChanged whenever the replica's text is about to change, and reset to
     * state.text by configureSemantics, so when non-null it holds the last configured text.
     */
    private String nativeMappingText;
    /**
     * Both revision counters only go up, and they end the input rather than wrap past
     * Integer.MAX_VALUE.
     */
    private int nativeRevision;
    private int transparentRevision;
    /**
     * Sent as the first field of selection and replacement messages, so the receiver can match
     * positions to the text version they refer to.
     */
    private int contextVersion;
    /**
     * Offset that setTextContextInternal subtracts from Unity's selection indices to turn them
     * into positions in sharedEditable.
     * Added to every Editable index before it is reported. For example, with a value of 100, an
     * Editable cursor at 3 is reported as 103.
     */
    private int contextWindowStart;

    /**
     * A copy of the native field's text and selection, taken by captureFrozenNativeState.
     */
    private String frozenNativeText;
    private int frozenNativeSelectionStart;
    /**
     * The frozen selection and text are reapplied by restoreFrozenNativeSelection and
     * restoreFrozenNativeState. resumeInputProducer clears the frozen text.
     */
    private int frozenNativeSelectionEnd;

    private FrameLayout rootContainer;
    /**
     * The overlay rectangle in Unity coordinates, kept until applyPendingRectIfPossible can place
     * a transparent overlay in an attached container.
     * Set by setInputFieldRectInternal together with the four pendingRect values, so a rectangle
     * that arrives early can be applied later.
     */
    private boolean hasPendingRect;
    private float pendingRectUnityX;
    private float pendingRectUnityY;
    private float pendingRectUnityW;
    private float pendingRectUnityH;
 
    /**
     * Declaration of the native surface drawn for one EditText.
     * Immutable description handed to presenters; the constructor turns every null string except
     * the presenter id into an empty string.
     */
    public static final class NativeFieldPresentation {

        /**
         * Passed through requireManagedPresenterId in the constructor; unlike the other three
         * strings, a null here is never replaced with an empty default.
         */
        private final String presenterId;

        /**
         * Never null: a null argument is stored as an empty string.
         * SystemNativeFieldPresenter.update passes it straight to setHint.
         */
        private final String placeholder;

        /**
         * Never null. An empty value makes SystemNativeFieldPresenter.update clear the field's tag
         * instead of tagging it with an empty string.
         */
        private final String identifier;

        /**
         * Never null; it is passed through to presenters unchanged, apart from null becoming an
         * empty string.
         */
        private final String presenterData;

        public String getPresenterId() {
            return this.presenterId;
        }

        public String getPlaceholder() {
            return this.placeholder;
        }

        public String getIdentifier() {
            return this.identifier;
        }

        public String getPresenterData() {
            return this.presenterData;
        }

        /**
         * Private, so instances can only be created by code inside the enclosing class.
         */
        private NativeFieldPresentation(final String presenterId,
                                        final String placeholder,
                                        final String identifier,
                                        final String presenterData) {
            // Validating here makes a malformed id throw on the calling thread, before
            // resolvePresenter runs or any UI work is scheduled.
            this.presenterId = requireManagedPresenterId(presenterId);
            this.placeholder = placeholder == null ? "" : placeholder;
            this.identifier = identifier == null ? "" : identifier;
            this.presenterData = presenterData == null ? "" : presenterData;
        }
    }
 
    private boolean softInputModeOverridden;
    private int savedAdjustMode;
 
    /**
     * Every entry carries a session id, so abortInputInternal can drop the actions of one session
     * without touching the others.
     * Actions queued for after a rebind, run in FIFO order once rebind state is cleared;
     * deferredActivitySessionId tracks the last nonzero session among them.
     * Actions held back during an Activity rebind; each is cancelled rather than dropped when the
     * rebind fails.
     * FIFO queue, filled on the UI thread only while activityRebindPending is set; each entry
     * keeps its session id and cancellation callback.
     */
    private final ArrayDeque<DeferredActivityAction> deferredActivityActions = new ArrayDeque<>();
    /**
     * The latest non-zero session id queued while a rebind was pending; deferred actions queued
     * with session 0 are tagged with it.
     */
    private int deferredActivitySessionId;
    /**
     * Kept from the first rebind step to the end of the rebind, so teardown can work against the
     * activity that owned the session.
     */
    private Activity rebindSourceActivity;
    private volatile boolean activityRebindPending;
    /**
     * These flags and the two captured before-rebind values below are consumed and all cleared at
     * the end of a successful rebind.
     */
    private boolean activityRebindFrozen;
    private int quiesceRequestId;
    private boolean quiesceBarrierDispatched;
    private View rebindWaitingDecor;
    private View.OnAttachStateChangeListener rebindAttachListener;
    private boolean producerFrozenBeforeRebind;
    private boolean keyboardVisibleBeforeRebind;
 
    private Application registeredApplication;

    /**
     * Operations waiting for the native field, cleared all at once when a native session is
     * aborted.
     * FIFO of operations whose events have not all been dispatched yet. The head operation is the
     * one currently being drained.
     * FIFO of unacknowledged local operations; the head is the base an acknowledgement applies to,
     * and everything after it is replayed over authoritative text.
     * Pending native operations. In native mode the queue must be empty before release.
     * Queued native edits, drained in FIFO order; terminateFailedActivityRebind empties it along
     * with the other session state.
     */
    private final ArrayDeque<ReplicaOperation> nativeOperations = new ArrayDeque<>();
    /**
     * Non-null only while an operation's apply is running. enqueueNativeEvent attaches events to
     * it, and performNativeOperation uses it to reject nesting.
     * Non-null only while one operation is being sent or replayed; replay throws if it finds one
     * already set, so operations never nest.
     * Non-null while an owner-started operation is being applied; replica callbacks then forward
     * changes through sendNativeEdit and sendNativeSelection instead of recording them as raw
     * edits.
     */
    private ReplicaOperation activeNativeOperation;
    /**
     * The dispatched event that is waiting for acknowledgement. While it is set, drainNativeEvents
     * sends nothing further.
     * At most one native event awaits Unity's acknowledgement; a matching reconcile consumes it.
     * Must be null, together with an empty nativeOperations, before a native session can pass
     * requireQuiescedRelease.
     */
    private NativeFieldEvent inFlightNativeEvent;
    private boolean replayingNativeOperations;

    /**
     * These buffers are reused across calls to avoid allocation, so two calls must never use them
     * at the same time.
     * A single buffer reused by every extractClauseInfo call. Each call clears it and returns a
     * String copy, so results do not alias one another.
     */
    private final StringBuilder clauseBuilder = new StringBuilder(256);
    /**
     * One buffer reused by every sendKeyboardEvent call, so that method must not run on two
     * threads at once.
     */
    private final StringBuilder msgBuilder = new StringBuilder(96);
    /**
     * Text buffer for transparent sessions. Quiesce checks its composing spans to decide whether a
     * composition is pending.
     * One editable handed to every transparent KeyReceiverView, so its content outlives the views
     * that rebinds recreate.
     * One editable reused by every transparent receiver view; it is cleared, never replaced, so a
     * renewed producer keeps the text already typed.
     */
    private final SpannableStringBuilder sharedEditable = new SpannableStringBuilder();
    private final int[] containerLocBuf = new int[2];
    /**
     * Reused by every layout pass so that insets are read without allocating.
     */
    private final Rect safeInsetsBuf = new Rect();

    /**
     * Native field presenters.
     * Builds and positions the view tree that hosts the native EditText. layoutPresentedField
     * requires the root to be a direct child of rootContainer that contains the field.
     * As createPresentedField enforces it, create must return a non-null root that has no parent
     * and contains the supplied EditText; update then runs at once, and destroy runs when setup
     * fails.
     */
    public interface NativeFieldPresenter {
        /** Creates one field surface. */
        View create(Activity activity,
                    EditText field,
                    NativeFieldContext context,
                    NativeFieldPresentation presentation);

        /**
         * Positions the field surface.
         * The four int bounds passed here are the safe insets from readSafeInsets, not view
         * coordinates.
         */
        void layout(View surface,
                    EditText field,
                    int left,
                    int top,
                    int right,
                    int bottomWhenHidden,
                    int bottomWhenVisible);

        /**
         * Refreshes the surface for live text, tag, and presenter metadata.
         * The returned view must still be a direct child of the root container and must still
         * contain the native field, or updateNativeFieldInternal throws and restores the previous
         * semantics.
         */
        void update(View surface,
                    EditText field,
                    NativeFieldContext context,
                    NativeFieldPresentation presentation);

        /** Releases presenter-owned state. */
        void destroy(View surface, EditText field);
    }

    /**
     * Session ids must be positive because zero means no session; abort runs its transaction with
     * false, where closeInput passes true.
     */
    public static void abortInput(int sessionId) {
        if (sessionId <= 0) {
            throw new IllegalArgumentException("sessionId must be positive.");
        }
        UniTextNativeInput self = requireCurrent();
        self.runInputTransaction(sessionId, false, () -> self.abortInputInternal(sessionId));
    }

    /**
     * A session that is no longer active only loses its queued deferred actions, and the deferred
     * session id is reset only when some were actually removed for it.
     */
    private void abortInputInternal(int sessionId) {
        boolean sessionActive = activeSessionId() == sessionId;
        // Runs before the active check, so queued actions are dropped even when the session itself
        // is still active.
        boolean removedDeferred = removeDeferredActivityActions(sessionId);
        if (!sessionActive) {
            if (removedDeferred && deferredActivitySessionId == sessionId)
                deferredActivitySessionId = 0;
            return;
        }
        // Tear down against the activity that owned the session while a rebind is still pending.
        Activity boundActivity = activity;
        if (activityRebindPending) {
            Activity sourceActivity = rebindSourceActivity;
            if (sourceActivity != null)
                activity = sourceActivity;
        }
        inputProducerFrozen = true;
        // Native teardown: zeroing the session id and emptying the queue, in-flight event and
        // active operation drops all pending work, and suppressing callbacks stops the
        // composing-span removal below from sending edits back out.
        if (isNativeField) {
            nativeSessionId = 0;
            inFlightNativeEvent = null;
            activeNativeOperation = null;
            replayingNativeOperations = false;
            suppressNativeEvents = true;
            nativeOperations.clear();
            if (nativeField != null) {
                nativeField.suppressCallbacks = true;
                BaseInputConnection.removeComposingSpans(nativeField.getText());
                nativeField.clearCompositionState();
            }
        } else {
            // Transparent teardown empties the shared editable and puts the caret back at 0, so
            // the next transparent session starts with an empty buffer.
            transparentSessionId = 0;
            transparentInputConnection = null;
            BaseInputConnection.removeComposingSpans(sharedEditable);
            sharedEditable.clear();
            sharedEditable.clearSpans();
            Selection.setSelection(sharedEditable, 0);
        }
        hideInternal();
        // Puts the rebind target back as the bound activity and clears the pre-rebind snapshot
        // flags.
        if (activityRebindPending) {
            activity = boundActivity;
            producerFrozenBeforeRebind = false;
            keyboardVisibleBeforeRebind = false;
        }
    }

    /**
     * Returns 0 whenever no view is active, whatever the stored ids hold, so a stale id can never
     * match.
     */
    private int activeSessionId() {
        if (activeView == null)
            return 0;
        return isNativeField ? nativeSessionId : transparentSessionId;
    }

    /**
     * Runs beginActivityRebind on the new activity's UI thread instead of the caller's thread.
     */
    private void adoptActivity(Activity newActivity) {
        newActivity.runOnUiThread(() -> beginActivityRebind(newActivity));
    }

    private int advanceNativeRevision() {
        // Checked before incrementing: from 0 the first revision is 1, and a call made at
        // Integer.MAX_VALUE ends the active input and throws rather than wrap to a negative value.
        if (nativeRevision == Integer.MAX_VALUE) {
            IllegalStateException error = new IllegalStateException("The native field revision space is exhausted.");
            terminateActiveInput(error);
            throw error;
        }
        return ++nativeRevision;
    }

    private int advanceTransparentRevision() {
        if (transparentRevision == Integer.MAX_VALUE) {
            IllegalStateException error = new IllegalStateException("The transparent input revision space is exhausted.");
            terminateActiveInput(error);
            throw error;
        }
        return ++transparentRevision;
    }

    /**
     * Does nothing unless a native field with a root and a presenter exists; the input connection
     * is restarted only when layoutPresentedField reports true.
     */
    private void anchorDockedField(int bottom) {
        if (!isNativeField)
            return;
        View root = nativeFieldRoot;
        if (root == null)
            return;
        NativeFieldPresenter presenter = nativeFieldPresenter;
        if (presenter == null)
            return;
        if (layoutPresentedField(presenter, root, nativeField, bottom))
            restartNativeFieldInput();
        // Recorded only after layout, so a call that returned early leaves the previous bottom in
        // place for the next animation.
        dockedFieldBottom = bottom;
    }

    /**
     * Moves from the last anchored bottom to targetBottom; each frame calls anchorDockedField,
     * which updates dockedFieldBottom, so an animation started mid-flight picks up at the last
     * frame drawn.
     */
    private void animateDockedField(int targetBottom) {
        if (!isNativeField || nativeFieldRoot == null)
            return;
        int startBottom = dockedFieldBottom;
        // Cancelled first, so an old animator's frames can no longer overwrite the positions of
        // the new one, nor carry the field on when the target is where it already stands.
        cancelDockedFieldAnimation();
        if (startBottom == targetBottom)
            return;
        dockedFieldAnimator = ValueAnimator.ofInt(startBottom, targetBottom);
        dockedFieldAnimator.setDuration(KEYBOARD_FALLBACK_DURATION_MS);
        dockedFieldAnimator.setInterpolator(KEYBOARD_FALLBACK_INTERPOLATOR);
        dockedFieldAnimator.addUpdateListener(
                animator -> anchorDockedField((Integer) animator.getAnimatedValue()));
        dockedFieldAnimator.start();
    }

    /**
     * Example: session 7, revision 12 and authority 3 are written as 7, 12 and 3 with SEP between
     * each pair.
     */
    private StringBuilder appendNativeEnvelope(StringBuilder builder, int revision) {
        builder.append(nativeSessionId);
        builder.append(SEP);
        builder.append(revision);
        builder.append(SEP);
        builder.append(authorityRevision);
        return builder;
    }

    private static void applyAutofillPolicy(EditText textInput, int hint) {
        // The autofill APIs used below exist only from Android O on, so older versions keep their
        // default behavior.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        if (hint < 0) {
            textInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_AUTO);
            textInput.setAutofillHints((String[]) null);
            return;
        }
        if (hint == 0) {
            textInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            textInput.setAutofillHints((String[]) null);
            return;
        }
        textInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        textInput.setAutofillHints(resolveAutofillHint(hint));
    }

    /**
     * Only a transparent overlay is positioned here; the native field is placed through its
     * presenter instead.
     */
    private void applyPendingRectIfPossible() {
        if (activeView == null || rootContainer == null)
            return;
        if (isNativeField || !hasPendingRect)
            return;
        FrameLayout.LayoutParams params = buildOverlayLayoutParams(pendingRectUnityX, pendingRectUnityY,
                pendingRectUnityW, pendingRectUnityH);
        if (params == null)
            return;
        ViewGroup.LayoutParams current = activeView.getLayoutParams();
        // Skips setLayoutParams when width, height, margins and gravity already match, which
        // avoids a needless relayout.
        if (current instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) current;
            if (frameParams.width == params.width && frameParams.height == params.height
                    && frameParams.leftMargin == params.leftMargin
                    && frameParams.topMargin == params.topMargin
                    && frameParams.gravity == params.gravity) {
                return;
            }
        }
        activeView.setLayoutParams(params);
    }

    /**
     * When a rebind is already pending, the source stays unchanged: after A to B and then B to C,
     * the source is still A.
     */
    private void beginActivityRebind(Activity candidate) {
        if (candidate == activity)
            return;

        if (!activityRebindPending)
            rebindSourceActivity = activity;
        activity = candidate;
        activityRebindPending = true;
        bindWhenWindowReady(candidate);
    }

    /**
     * A candidate that has already been replaced is ignored; otherwise input is frozen first, then
     * rebound now if the decor is attached, or once it attaches.
     */
    private void bindWhenWindowReady(Activity candidate) {
        if (candidate != activity)
            return;
        freezeForActivityRebind();
        View decor = candidate.getWindow().getDecorView();
        if (decor.isAttachedToWindow()) {
            clearRebindAttachListener();
            rebindActivity(candidate);
            return;
        }
        // Waiting on the same decor again does not add a second listener.
        if (decor == rebindWaitingDecor && rebindAttachListener != null)
            return;
        clearRebindAttachListener();
        rebindWaitingDecor = decor;
        rebindAttachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attached) {
                clearRebindAttachListener();
                // The check is made again on attach because a later rebind may have replaced this
                // candidate in the meantime.
                if (candidate == activity)
                    rebindActivity(candidate);
            }

            @Override
            public void onViewDetachedFromWindow(View detached) {
            }
        };
        decor.addOnAttachStateChangeListener(rebindAttachListener);
    }

    /**
     * Returns null until the container is attached, because screen locations are only meaningful
     * for attached views.
     */
    private FrameLayout.LayoutParams buildOverlayLayoutParams(float unityX, float unityY,
            float unityWidth, float unityHeight) {
        View container = rootContainer;
        if (container == null || !container.isAttachedToWindow())
            return null;
        // Width and height are at least 1, so a Unity size of 0.4 still gives a 1-pixel view.
        int width = Math.max(1, (int) unityWidth);
        int height = Math.max(1, (int) unityHeight);
        rootContainer.getLocationOnScreen(containerLocBuf);
        int left = UnityCoords.toScreenX(activity, unityX) - containerLocBuf[0];
        // Subtracting the height makes the converted Unity y the bottom edge of the view;
        // subtracting the container's screen origin turns screen pixels into container margins.
        int top = UnityCoords.toScreenY(activity, unityY) - height - containerLocBuf[1];
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        // Negative margins are clamped to 0. Example: screen x 300 with the container at x 100
        // gives a left margin of 200, and screen x 50 gives 0.
        params.leftMargin = Math.max(0, left);
        params.topMargin = Math.max(0, top);
        params.gravity = Gravity.START | Gravity.TOP;
        return params;
    }

    private void cancelDockedFieldAnimation() {
        ValueAnimator animator = dockedFieldAnimator;
        if (animator == null)
            return;
        animator.cancel();
        dockedFieldAnimator = null;
    }

    private void captureFrozenNativeState() {
        ReplicaEditText field = nativeField;
        if (field == null)
            return;
        frozenNativeText = field.getText().toString();
        frozenNativeSelectionStart = field.getSelectionStartSafe();
        frozenNativeSelectionEnd = field.getSelectionEndSafe();
    }

    /**
     * Whichever caller comes first fixes the text; later calls get that same snapshot while it is
     * non-null.
     */
    private String captureNativeMappingText(CharSequence source) {
        if (nativeMappingText == null)
            nativeMappingText = source.toString();
        return nativeMappingText;
    }

    private static int clamp(int value, int min, int max) {
        if (value < min)
            return min;
        if (value > max)
            return max;
        return value;
    }

    private void clearRebindAttachListener() {
        if (rebindWaitingDecor != null && rebindAttachListener != null) {
            rebindWaitingDecor.removeOnAttachStateChangeListener(rebindAttachListener);
        }
        rebindWaitingDecor = null;
        rebindAttachListener = null;
    }

    public static void closeInput(int sessionId) {
        if (sessionId <= 0) {
            throw new IllegalArgumentException("sessionId must be positive.");
        }
        UniTextNativeInput self = requireCurrent();
        // Unlike abort, closing a session that is not the active one is an error, and the release
        // must be quiesced before hiding.
        self.runInputTransaction(sessionId, true, () -> {
            if (self.activeSessionId() != sessionId) {
                throw new IllegalStateException("Close requires the exact active input session.");
            }
            self.requireQuiescedRelease();
            self.hideInternal();
        });
    }

    // Number of UTF-16 units spanned by up to `count` code points after `index`.
    private static int codePointUnitsAfter(CharSequence text, int index, int count) {
        // Example: with "a", then a surrogate pair, then "b", index 0 and count 2 move two code
        // points to index 3 and return 3; a negative count counts as 0, and a count larger than
        // what is left is capped.
        int start = clamp(index, 0, text.length());
        int available = Character.codePointCount(text, start, text.length());
        return Character.offsetByCodePoints(text, start, Math.min(Math.max(0, count), available)) - start;
    }

    // Number of UTF-16 units spanned by up to `count` code points before `index`.
    private static int codePointUnitsBefore(CharSequence text, int index, int count) {
        // The end of the range is clamped into the text, and the count is capped to the code
        // points before it, so offsetByCodePoints cannot step past the start.
        int end = clamp(index, 0, text.length());
        int available = Character.codePointCount(text, 0, end);
        return end - Character.offsetByCodePoints(text, end, -Math.min(Math.max(0, count), available));
    }

    /**
     * Searches the subtree depth-first, treating the root itself as a match.
     */
    private static boolean containsView(View root, View target) {
        if (root == target)
            return true;
        if (!(root instanceof ViewGroup))
            return false;
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (containsView(group.getChildAt(i), target))
                return true;
        }
        return false;
    }

    /**
     * Compares only UTF-16 units, so spans and styling are ignored.
     */
    private static boolean contentEquals(CharSequence first, CharSequence second) {
        int length = first.length();
        if (length != second.length())
            return false;
        for (int i = 0; i < length; i++) {
            if (first.charAt(i) != second.charAt(i))
                return false;
        }
        return true;
    }

    private View createPresentedField(NativeFieldPresenter presenter, NativeFieldContext context,
            NativeFieldPresentation presentation, ReplicaEditText textInput) {
        try {
            View root = null;
            ReplicaState state = new ReplicaState(textInput);
            boolean previousSuppress = textInput.suppressCallbacks;
            // Callbacks are silenced while the presenter builds and updates the view, so its edits
            // to the EditText send no input events.
            textInput.suppressCallbacks = true;
            try {
                textInput.beginPresenterMutationCapture(state);
                try {
                    root = presenter.create(activity, textInput, context, presentation);
                    if (root == null) {
                        throw new IllegalStateException("A native field presenter returned no view.");
                    }
                    if (!containsView(root, textInput)) {
                        throw new IllegalStateException("A native field presenter must retain the supplied EditText.");
                    }
                    if (root.getParent() != null) {
                        throw new IllegalStateException("A native field presenter returned an attached root view.");
                    }
                    presenter.update(root, textInput, context, presentation);
                } finally {
                    textInput.endPresenterMutationCapture(state);
                }
                // Checked again after capture ends because update may have moved the EditText or
                // attached the root.
                if (!containsView(root, textInput) || root.getParent() != null) {
                    throw new IllegalStateException("A native field presenter changed the presented view hierarchy.");
                }
                // On success, the typeface the presenter set is kept; on failure, the typeface
                // saved in state is reapplied.
                textInput.enforceSemantics(state, textInput.getTypeface());
            } catch (Throwable error) {
                try {
                    textInput.enforceSemantics(state, state.typeface);
                } catch (Throwable restoreError) {
                    Log.e(TAG, "Native field semantic restoration failed.", restoreError);
                }
                // On failure, the partly built root is detached and destroyed, and the EditText is
                // detached, so nothing stays parented before the error is rethrown.
                if (root != null) {
                    detachFromParent(root);
                    destroyPresentedField(presenter, root, textInput);
                }
                detachFromParent(textInput);
                throw propagate(error);
            } finally {
                // Restores the earlier value rather than false, so a caller that was already
                // suppressing callbacks keeps doing so.
                textInput.suppressCallbacks = previousSuppress;
            }
            return root;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Each lookup registers lifecycle callbacks and moves to Unity's current activity when it
     * differs from the bound one.
     */
    private static UniTextNativeInput current() {
        UniTextNativeInput inputService = instance;
        if (inputService == null)
            return null;
        Activity currentActivity = UnityPlayer.currentActivity;
        inputService.registerActivityLifecycle();
        if (currentActivity != null && currentActivity != inputService.activity)
            inputService.adoptActivity(currentActivity);
        return inputService;
    }

    /**
     * Cleanup errors are logged and swallowed, so a failing destroy cannot hide the error that led
     * to the cleanup.
     */
    private static void destroyPresentedField(NativeFieldPresenter presenter, View root,
            ReplicaEditText textInput) {
        if (presenter == null)
            return;
        try {
            presenter.destroy(root, textInput);
        } catch (Throwable error) {
            Log.e(TAG, "Native field presenter cleanup failed.", error);
        }
    }

    private static void detachFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * An action deferred for one session, with an optional cancellation callback.
     * A queued action paired with an optional cancellation, which runs only when the action is
     * removed for its session.
     */
    private static final class DeferredActivityAction {
        /**
         * The session this action belongs to; it is fixed at construction.
         */
        private final int sessionId;

        private final Runnable action;

        private final Runnable cancellation;

        /**
         * Runs the optional cancellation callback; a null callback makes this a no-op.
         */
        private void cancel() {
            if (this.cancellation != null) {
                this.cancellation.run();
            }
        }

        private DeferredActivityAction(final int sessionId,
                                       final Runnable action,
                                       final Runnable cancellation) {
            this.sessionId = sessionId;
            this.action = action;
            this.cancellation = cancellation;
        }
    }

    /**
     * The revision is assigned before formatting, so the message carries the same revision the
     * event keeps for acknowledgement. Each message is the envelope followed by U+001F-separated
     * fields, with text last. For example, an edit with start 3, length 2, selection 5..5 and text
     * "ab" appends 3, 2, 5, 5, ab after the envelope.
     */
    private void dispatchNativeEvent(NativeFieldEvent event) {
        event.revision = advanceNativeRevision();
        switch (event.kind) {
            case NativeFieldEvent.EDIT: {
                // edit
                StringBuilder builder = new StringBuilder(event.text.length() + 80);
                appendNativeEnvelope(builder, event.revision).append(SEP).append(event.start).append(SEP)
                        .append(event.length).append(SEP).append(event.selectionStart).append(SEP)
                        .append(event.selectionEnd).append(SEP).append(event.text);
                sendRequiredMessage("OnNativeFieldEdit", builder.toString());
                break;
            }
            case NativeFieldEvent.COMPOSITION: {
                // composition
                StringBuilder builder = new StringBuilder(event.text.length() + 80);
                appendNativeEnvelope(builder, event.revision).append(SEP).append(event.phase).append(SEP)
                        .append(event.start).append(SEP).append(event.length).append(SEP).append(event.cursor)
                        .append(SEP).append(event.text);
                sendRequiredMessage("OnNativeFieldComposition", builder.toString());
                break;
            }
            case NativeFieldEvent.SELECTION: {
                // selection
                StringBuilder builder = new StringBuilder(64);
                appendNativeEnvelope(builder, event.revision).append(SEP).append(event.selectionStart)
                        .append(SEP).append(event.selectionEnd);
                sendRequiredMessage("OnNativeFieldSelection", builder.toString());
                break;
            }
            case NativeFieldEvent.ACTION: {
                // editor action
                StringBuilder builder = new StringBuilder(event.text.length() + 48);
                appendNativeEnvelope(builder, event.revision).append(SEP).append(event.modifiers)
                        .append(SEP).append(event.text);
                sendRequiredMessage("OnNativeFieldAction", builder.toString());
                break;
            }
            // The barrier sends no message of its own. It reports quiescence with epoch 0 and the
            // current authorityRevision, then marks the barrier as sent.
            case NativeFieldEvent.BARRIER:
                // quiesce barrier
                emitQuiesced(nativeSessionId, 0, event.revision, authorityRevision, event.requestId);
                quiesceBarrierDispatched = true;
                break;
            default:
                // Any kind outside 0..4 is a programming error and aborts the drain.
                throw new IllegalStateException("Unknown native field event kind: " + event.kind);
        }
    }

    private void drainNativeEvents() {
        // Nothing is sent while an acknowledgement is pending or while operations are being
        // replayed.
        if (inFlightNativeEvent != null || replayingNativeOperations) {
            return;
        }
        while (!nativeOperations.isEmpty()) {
            ReplicaOperation operation = nativeOperations.peekFirst();
            NativeFieldEvent event = operation.events.pollFirst();
            // An operation whose events are exhausted is dropped, and the loop moves on to the
            // next one.
            if (event == null) {
                nativeOperations.removeFirst();
                continue;
            }
            dispatchNativeEvent(event);
            // Once an event needing acknowledgement is dispatched, the rest of its operation stays
            // at the head of the queue.
            if (event.requiresAcknowledgement()) {
                // Stop until the receiver acknowledges this event.
                inFlightNativeEvent = event;
                return;
            }
            // The head is removed as soon as its last event has been sent, so the next operation
            // is served in queue order.
            if (operation.events.isEmpty()) {
                nativeOperations.removeFirst();
            }
        }
    }

    /**
     * The payload is session, epoch, revision, authority and request id, in that order, each
     * separated by U+001F.
     */
    private static void emitQuiesced(int sessionId, int epoch, int revision, int authority, int requestId) {
        sendRequiredMessage("OnNativeInputQuiesced",
                sessionId + "\u001f" + epoch + "\u001f" + revision + "\u001f" + authority + "\u001f" + requestId);
    }

    /**
     * Only the exact transparent session and epoch may emit, and a native session is rejected.
     * Each message advances the transparent revision. A null payload becomes an empty final field.
     */
    private static void emitTransparentMessage(int sessionId, int epoch, String method, String payload) {
        UniTextNativeInput self = instance;
        if (self == null || self.isNativeField || self.transparentSessionId != sessionId
                || self.transparentEpoch != epoch) {
            throw new IllegalStateException("Transparent input emission requires an active session.");
        }
        int revision = self.advanceTransparentRevision();
        sendRequiredMessage(method,
                new StringBuilder().append(sessionId).append(SEP).append(epoch).append(SEP)
                .append(revision).append(SEP).append(payload == null ? "" : payload).toString());
    }

    private void enqueueNativeEvent(NativeFieldEvent event) {
        // While suppression is on, events are discarded rather than queued, so nothing about them
        // ever reaches Unity.
        if (suppressNativeEvents) {
            return;
        }
        ReplicaOperation operation = this.activeNativeOperation;
        // An event is only valid while an operation is running, so that the event is sent in that
        // operation's order.
        if (operation == null) {
            throw new IllegalStateException("A native field event has no owning operation.");
        }
        operation.events.addLast(event);
    }

    /**
     * The container is created once, as a full-screen FrameLayout added on top of the activity
     * content, and reused until hideInternal releases it.
     */
    private void ensureRootContainer() {
        if (rootContainer != null) {
            return;
        }
        rootContainer = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity.addContentView(rootContainer, params);
    }

    /**
     * Both ids must be positive. The transaction requires the exact active native session and a
     * successful requestFocus. The producer epoch is recorded only after the keyboard is shown and
     * the producer resumed, so a failure leaves the previous epoch in place.
     */
    public static void focusNativeField(int sessionId, int producerEpoch) {
        if (sessionId <= 0) {
            throw new IllegalArgumentException("sessionId must be positive.");
        }
        if (producerEpoch <= 0) {
            throw new IllegalArgumentException("producerEpoch must be positive.");
        }
        UniTextNativeInput self = requireCurrent();
        self.runInputTransaction(sessionId, true, new Runnable() {
            @Override
            public void run() {
                if (!self.isNativeField || self.nativeSessionId != sessionId || self.nativeField == null) {
                    throw new IllegalStateException("Focus requires the exact active native field session.");
                }
                if (!self.nativeField.requestFocus()) {
                    throw new IllegalStateException("The native field could not regain focus.");
                }
                self.showSoftInput(self.nativeField);
                self.resumeInputProducer();
                self.nativeProducerEpoch = producerEpoch;
            }
        });
    }

    /**
     * Repeated calls do nothing until the freeze is cleared. The producer-frozen and
     * keyboard-visible flags are remembered even when no view is active. With an active view, its
     * session id is deferred and native state is captured before input is frozen.
     */
    private void freezeForActivityRebind() {
        if (activityRebindFrozen) {
            return;
        }
        activityRebindFrozen = true;
        producerFrozenBeforeRebind = inputProducerFrozen;
        keyboardVisibleBeforeRebind = keyboardVisible;
        if (activeView == null) {
            return;
        }
        deferredActivitySessionId = activeSessionId();
        if (isNativeField) {
            captureFrozenNativeState();
        }
        inputProducerFrozen = true;
    }

    private int getScreenWidth() {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Ignored while an IME animation is running. A hidden IME reports height 0, and an unchanged
     * visibility-and-height pair sends nothing.
     */
    private void handleAppliedImeInsets(WindowInsets insets) {
        if (imeAnimationActive) {
            return;
        }
        boolean visible = insets.isVisible(WindowInsets.Type.ime());
        int bottom = visible ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
        if (visible == keyboardVisible && bottom == keyboardHeight) {
            return;
        }
        boolean wasVisible = keyboardVisible;
        keyboardVisible = visible;
        keyboardHeight = bottom;
        animateDockedField(bottom);
        // Phase and height go out as a keyboard event, then the area message. For example, visible
        // at 840 pixels sends "1", U+001F, "840".
        int phase = resolveKeyboardPhase(wasVisible, visible);
        int screenWidth = getScreenWidth();
        sendKeyboardEvent(phase, 0, 0, screenWidth, bottom, 0.0F, KBE_EASE_OUT, 0.0F, false);
        sendMessage("OnKeyboardAreaChanged",
                new StringBuilder().append(visible ? "1" : "0").append(SEP).append(bottom).toString());
        // Without an animation the begin/end phases are completed immediately.
        if (phase == KBP_WILL_SHOW) {
            sendKeyboardEvent(KBP_DID_SHOW, 0, 0, screenWidth, bottom, 0.0F, KBE_EASE_OUT, 0.0F, false);
        } else if (phase == KBP_WILL_HIDE) {
            sendKeyboardEvent(KBP_DID_HIDE, 0, 0, screenWidth, 0, 0.0F, KBE_EASE_OUT, 0.0F, false);
        }
    }

    private boolean hasOutstandingNativeOperation() {
        return inFlightNativeEvent != null || !nativeOperations.isEmpty();
    }

    /**
     * The listener and animation are stopped before any state is cleared. Then the keyboard is
     * hidden and focus is dropped from the active view.
     */
    private void hideInternal() {
        stopKeyboardListener();
        cancelDockedFieldAnimation();
        if (activeView != null) {
            hideSoftInput(activeView);
            activeView.clearFocus();
        }
        if (isNativeField) {
            // The presenter root is removed only if it is still a direct child of the container,
            // before the presenter destroys it.
            if (rootContainer != null && nativeFieldRoot != null) {
                ViewParent parent = nativeFieldRoot.getParent();
                if (parent == rootContainer) {
                    rootContainer.removeView(nativeFieldRoot);
                }
            }
            destroyPresentedField(nativeFieldPresenter, nativeFieldRoot, nativeField);
            detachFromParent(nativeField);
            nativeField = null;
            nativeFieldRoot = null;
            nativeFieldPresenter = null;
            nativeFieldContext = null;
            nativeFieldPresentation = null;
            nativeSessionId = 0;
            nativeProducerEpoch = 0;
            nativeRevision = 0;
            authorityRevision = 0;
            nativeInputType = 0;
            nativeImeOptions = 0;
            nativeAutofillHint = -1;
            nativeWraps = false;
            nativeAcceptsNewlines = false;
            nativeReturnKey = RETURN_KEY_DEFAULT;
            nativeReadOnly = false;
            nativeCopyAllowed = false;
            nativePasswordMode = false;
            // Clearing the in-flight event and the operation queue discards any events not yet
            // sent for the closed session.
            inFlightNativeEvent = null;
            activeNativeOperation = null;
            replayingNativeOperations = false;
            suppressNativeEvents = false;
            nativeOperations.clear();
        } else {
            // A transparent view is added straight to the container, so it is removed from there.
            if (activeView != null && rootContainer != null) {
                rootContainer.removeView(activeView);
            }
            transparentSessionId = 0;
            transparentEpoch = 0;
            transparentRevision = 0;
            transparentInputConnection = null;
        }
        activeView = null;
        inputProducerFrozen = false;
        quiesceRequestId = 0;
        quiesceBarrierDispatched = false;
        frozenNativeText = null;
        nativeMappingText = null;
        // The container can only be released after the session's views have been removed from it.
        releaseEmptyRootContainer();
        restoreSoftInputAdjust();
        isNativeField = false;
        hasPendingRect = false;
        dockedFieldBottom = 0;
        boolean wasVisible = keyboardVisible;
        keyboardVisible = false;
        keyboardHeight = 0;
        // Unity hears about the keyboard closing only if it was last reported as visible, and the
        // message uses a height of 0.
        if (wasVisible) {
            sendMessage("OnKeyboardAreaChanged", "0\u001f0");
        }
    }

    /**
     * The manager is looked up by its "input_method" service name. A null manager is skipped,
     * leaving the keyboard as it is.
     */
    private void hideSoftInput(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The first call needs UnityPlayer.currentActivity and creates the singleton bound to it.
     * Later calls only re-register the lifecycle hooks and call current().
     */
    public static void initialize() {
        UniTextNativeInput existing = instance;
        if (existing == null) {
            Activity currentActivity = UnityPlayer.currentActivity;
            if (currentActivity == null) {
                throw new IllegalStateException("Unity has no active Activity.");
            }
            instance = new UniTextNativeInput();
            instance.activity = currentActivity;
            instance.registerActivityLifecycle();
            return;
        }
        existing.registerActivityLifecycle();
        current();
    }

    /**
     * Returns false for the system presenter. For a custom presenter it returns what
     * enforceSemantics reports after comparing the field to a snapshot taken before layout.
     */
    private boolean layoutPresentedField(NativeFieldPresenter presenter, View root, ReplicaEditText field, int reason) {
        if (rootContainer == null || root.getParent() != rootContainer || !containsView(root, field)) {
            throw new IllegalStateException("A native field presenter has an invalid presented view hierarchy.");
        }
        if (presenter == SYSTEM_PRESENTER) {
            readSafeInsets(safeInsetsBuf);
            presenter.layout(root, field, safeInsetsBuf.left, safeInsetsBuf.top, safeInsetsBuf.right,
                    safeInsetsBuf.bottom, reason);
            return false;
        }
        // Custom presenters may mutate the field; capture and re-enforce its semantics afterwards.
        ReplicaState state = new ReplicaState(field, false);
        boolean previousSuppress = field.suppressCallbacks;
        field.suppressCallbacks = true;
        try {
            readSafeInsets(safeInsetsBuf);
            field.beginPresenterMutationCapture(state);
            try {
                presenter.layout(root, field, safeInsetsBuf.left, safeInsetsBuf.top, safeInsetsBuf.right,
                        safeInsetsBuf.bottom, reason);
            } finally {
                field.endPresenterMutationCapture(state);
            }
            // The presenter must leave the same hierarchy it was given, otherwise layout fails.
            if (root.getParent() != rootContainer || !containsView(root, field)) {
                throw new IllegalStateException("A native field presenter changed the presented view hierarchy.");
            }
            return field.enforceSemantics(state, field.getTypeface());
        } catch (Throwable e) {
            try {
                field.enforceSemantics(state, state.typeface);
            } catch (Throwable restoreFailure) {
                Log.e(TAG, "Native field semantic restoration failed.", restoreFailure);
            }
            throw propagate(e);
        } finally {
            field.suppressCallbacks = previousSuppress;
        }
    }

    /**
     * Maps linear to 0, accelerate to 1 and decelerate to 2. Any other interpolator, or null, maps
     * to 3.
     */
    private static int mapInterpolatorToEasing(Interpolator interpolator) {
        if (interpolator instanceof LinearInterpolator) {
            return KBE_LINEAR;
        }
        if (interpolator instanceof AccelerateInterpolator) {
            return KBE_EASE_IN;
        }
        if (interpolator instanceof DecelerateInterpolator) {
            return KBE_EASE_OUT;
        }
        return KBE_EASE_IN_OUT;
    }

    /**
     * Surrounding whitespace is trimmed, so " chat " becomes "chat". A null or blank id throws.
     */
    private static String normalizeRegisteredPresenterId(String presenterId) {
        if (presenterId == null) {
            throw new IllegalArgumentException("Native field presenter ids cannot be null.");
        }
        String trimmed = presenterId.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Native field presenter ids cannot be empty.");
        }
        return trimmed;
    }

    /**
     * Runs at most once until the mode is restored, and does nothing without an activity. For
     * example, mode 0x25 saves 0x20 and sets 0x35.
     */
    private void overrideSoftInputAdjust() {
        if (softInputModeOverridden) {
            return;
        }
        if (activity == null) {
            return;
        }
        int softInputMode = activity.getWindow().getAttributes().softInputMode;
        // Remember the adjust bits, keep the state bits and switch adjustment to "nothing".
        savedAdjustMode = softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
        activity.getWindow().setSoftInputMode(softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        softInputModeOverridden = true;
    }

    /**
     * Calls from a stale connection return false before the session is checked. A frozen producer
     * also returns false, and that operation is never queued.
     */
    private boolean performNativeOperation(ReplicaOperation operation, ReplicaInputConnection connection) {
        if (connection != null) {
            // Ignore calls from a stale connection.
            if (connection.editor != nativeField || connection != nativeField.inputConnection) {
                return false;
            }
        }
        if (!isNativeField || nativeField == null) {
            throw new IllegalStateException("A native field operation requires an active session.");
        }
        if (activeNativeOperation != null) {
            throw new IllegalStateException("Native field operations cannot be nested.");
        }
        if (inputProducerFrozen) {
            return false;
        }
        // When earlier events are still pending, the operation records its mapping and composition
        // bases from the field's current state.
        if (hasOutstandingNativeOperation()) {
            operation.captureMappingBase(this, nativeField);
            operation.captureCompositionBase(nativeField);
        }
        // The operation is queued before apply, so events raised during apply attach to it in
        // order. The active marker is cleared even if apply throws.
        nativeOperations.addLast(operation);
        activeNativeOperation = operation;
        try {
            operation.apply(this, connection == null ? nativeField.inputConnection : connection, false);
        } finally {
            activeNativeOperation = null;
        }
        // An operation that produced no events leaves the queue at once. It was just added at the
        // tail.
        if (operation.events.isEmpty()) {
            nativeOperations.removeLastOccurrence(operation);
        }
        drainNativeEvents();
        return operation.handled;
    }

    /**
     * Unlike performNativeOperation, this ignores inputProducerFrozen, which quiesceInputInternal
     * has just set. An operation left without events is not removed here, so drainNativeEvents
     * drops it.
     */
    private void performNativeQuiesce(int disposition, int requestId) {
        ReplicaOperation operation = new ReplicaOperation(ReplicaOperation.QUIESCE, disposition, requestId, null);
        if (hasOutstandingNativeOperation()) {
            operation.captureMappingBase(this, nativeField);
            operation.captureCompositionBase(nativeField);
        }
        nativeOperations.addLast(operation);
        activeNativeOperation = operation;
        try {
            operation.apply(this, nativeField.inputConnection, false);
        } finally {
            activeNativeOperation = null;
        }
        drainNativeEvents();
    }

    /**
     * Returns runtime exceptions as they are and throws Errors directly. Checked exceptions are
     * wrapped, so callers can write "throw propagate(e)".
     */
    private static RuntimeException propagate(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        return new IllegalStateException("Android input transaction failed.", e);
    }

    /**
     * Disposition must be 0, 1 or 2. In transparent sessions 1 commits a pending composition, 2
     * drops it, and 0 leaves it untouched.
     */
    public static void quiesceInput(int sessionId, int disposition, int requestId) {
        if (sessionId <= 0) {
            throw new IllegalArgumentException("sessionId must be positive.");
        }
        if (disposition < COMPOSITION_PRESERVE || disposition > COMPOSITION_CANCEL) {
            throw new IllegalArgumentException("Unknown composition disposition.");
        }
        if (requestId <= 0) {
            throw new IllegalArgumentException("requestId must be positive.");
        }
        UniTextNativeInput self = requireCurrent();
        self.runInputTransaction(sessionId, true, new Runnable() {
            @Override
            public void run() {
                self.quiesceInputInternal(sessionId, disposition, requestId);
            }
        });
    }

    private void quiesceInputInternal(int sessionId, int disposition, int requestId) {
        if (activeSessionId() != sessionId) {
            throw new IllegalStateException("Quiesce requires the exact active input session.");
        }
        // While frozen, repeating the same request id does nothing, but a different id throws.
        if (inputProducerFrozen) {
            if (quiesceRequestId != requestId) {
                throw new IllegalStateException("An input quiesce request is already active.");
            }
            return;
        }
        inputProducerFrozen = true;
        quiesceRequestId = requestId;
        quiesceBarrierDispatched = false;
        // For a native field the barrier is queued as an event and is sent only once all earlier
        // events have drained, which may mean waiting for acknowledgements.
        if (isNativeField) {
            captureFrozenNativeState();
            performNativeQuiesce(disposition, requestId);
            return;
        }
        // A composing span start of -1 means there is no pending composition.
        boolean composing = BaseInputConnection.getComposingSpanStart(sharedEditable) >= 0;
        if (composing && disposition == COMPOSITION_COMMIT) {
            // Commit the pending composition.
            UniTextInputConnection connection = transparentInputConnection;
            if (connection == null) {
                throw new IllegalStateException("A composing transparent session has no InputConnection.");
            }
            connection.finishComposingForQuiesce();
        } else if (composing && disposition == COMPOSITION_CANCEL) {
            // Drop the pending composition.
            BaseInputConnection.removeComposingSpans(sharedEditable);
            emitTransparentMessage(sessionId, transparentEpoch, "OnCompositionEnded", "");
        }
        // A transparent session has no queue, so the barrier goes out immediately with a fresh
        // revision and an authority value of 1.
        emitQuiesced(sessionId, transparentEpoch, advanceTransparentRevision(), 1, requestId);
        quiesceBarrierDispatched = true;
    }

    /**
     * The rectangle is always reset first and stays zero when there is no container or the view is
     * not attached to a window.
     */
    private void readSafeInsets(Rect rect) {
        rect.setEmpty();
        View root = rootContainer;
        if (root == null) {
            return;
        }
        int sdk = Build.VERSION.SDK_INT;
        WindowInsets windowInsets = root.getRootWindowInsets();
        if (windowInsets == null) {
            return;
        }
        // API 30 and later read the system bars and display cutout insets together.
        if (sdk >= Build.VERSION_CODES.R) {
            Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            rect.set(insets.left, insets.top, insets.right, insets.bottom);
            return;
        }
        rect.set(windowInsets.getStableInsetLeft(), windowInsets.getStableInsetTop(),
                windowInsets.getStableInsetRight(), windowInsets.getStableInsetBottom());
        // On API 28 and 29, each side is raised to the cutout's safe inset. For example, a stable
        // top of 63 and a cutout top of 80 give 80.
        if (sdk >= Build.VERSION_CODES.P && windowInsets.getDisplayCutout() != null) {
            rect.left = Math.max(rect.left, windowInsets.getDisplayCutout().getSafeInsetLeft());
            rect.top = Math.max(rect.top, windowInsets.getDisplayCutout().getSafeInsetTop());
            rect.right = Math.max(rect.right, windowInsets.getDisplayCutout().getSafeInsetRight());
            rect.bottom = Math.max(rect.bottom, windowInsets.getDisplayCutout().getSafeInsetBottom());
        }
    }

    // --- Activity Rebind ---

    private void rebindActivity(Activity newActivity) {
        // Ignores calls unless a rebind is pending and the target is still the adopted Activity.
        // The session and epoch are captured before the rebuild changes them, so a failed rebind
        // is reported against the session that was live.
        if (!activityRebindPending || newActivity != activity) return;
        int sessionId = activeSessionId();
        int epoch = isNativeField ? nativeProducerEpoch : transparentEpoch;
        try {
            rebindActivityInternal(newActivity);
        } catch (Throwable t) {
            terminateFailedActivityRebind(newActivity, sessionId, epoch, t);
        }
    }

    /**
     * Rebuilds the active field on a new Activity. It snapshots what the old views hold, tears
     * them down against the source Activity, clears per-window state and rebuilds the same mode.
     * Field configuration such as input type, return key and session ids stays in fields, so the
     * rebuild reuses it.
     */
    private void rebindActivityInternal(Activity newActivity) {
        freezeForActivityRebind();
        Activity oldActivity = rebindSourceActivity;
        boolean hadField = activeView != null;
        View oldActiveView = activeView;

        boolean wasNativeField = hadField && isNativeField;
        ReplicaEditText oldNativeField = nativeField;
        View oldNativeFieldRoot = nativeFieldRoot;
        NativeFieldPresenter oldPresenter = nativeFieldPresenter;
        ViewGroup oldRoot = rootContainer;

        // Save transparent state
        int transparentInputType = (!wasNativeField && oldActiveView instanceof KeyReceiverView)
                ? ((KeyReceiverView) oldActiveView).inputType
                : EditorInfo.TYPE_NULL;
        // Input type and IME options live on the transparent view that is about to be discarded,
        // so they are read now. TYPE_NULL and IME_NULL are placeholders used when there is no
        // transparent view.
        int transparentImeOptions = (!wasNativeField && oldActiveView instanceof KeyReceiverView)
                ? ((KeyReceiverView) oldActiveView).imeOptions
                : EditorInfo.IME_NULL;
        // Snapshots text, selection and composition from the old replica before it is detached;
        // only native fields get a snapshot.
        ReplicaState oldNativeState =
                wasNativeField && oldNativeField != null ? new ReplicaState(oldNativeField) : null;

        // Tear down the old views against the source Activity before switching to the new one
        if (oldActivity != null) activity = oldActivity;
        // These three run while activity points at the source Activity, so listener removal and
        // soft-input restoration act on the old window rather than the new one.
        stopKeyboardListener();
        cancelDockedFieldAnimation();
        restoreSoftInputAdjust();

        // The presenter root is removed from the old container before the presenter destroys it.
        // The field is then detached on its own in case the presenter placed it under another
        // parent.
        if (wasNativeField) {
            if (oldRoot != null && oldNativeFieldRoot != null
                    && oldNativeFieldRoot.getParent() == oldRoot) {
                oldRoot.removeView(oldNativeFieldRoot);
            }
            destroyPresentedField(oldPresenter, oldNativeFieldRoot, oldNativeField);
            detachFromParent(oldNativeField);
        } else if (oldActiveView != null && oldRoot != null
                && oldActiveView.getParent() == oldRoot) {
            oldRoot.removeView(oldActiveView);
        }
        detachFromParent(oldRoot);

        // All per-window references are dropped, so nothing from the old hierarchy is reused by
        // the rebuild below.
        activity = newActivity;
        rootContainer = null;
        activeView = null;
        nativeField = null;
        nativeFieldRoot = null;
        transparentInputConnection = null;
        layoutListener = null;
        keyboardProbe = null;
        keyboardProbeView = null;
        insetsAnimationCallback = null;
        preAnimationImeVisible = false;
        imeAnimationActive = false;
        dockedFieldAnimator = null;
        dockedFieldBottom = 0;
        softInputModeOverridden = false;
        UnityCoords.reset();

        // With no field before the rebind, nothing is rebuilt and only the flags and deferred
        // actions are handled.
        if (wasNativeField) rebindNativeField(oldNativeState);
        else if (hadField) rebindTransparentField(transparentInputType, transparentImeOptions);

        // The rebuilt view is remembered so the keyboard is reopened only if deferred actions
        // leave that same view active.
        View restoredField = activeView;
        boolean restoreKeyboard = keyboardVisibleBeforeRebind;
        boolean preserveFrozen = producerFrozenBeforeRebind;
        // A freeze that existed before the rebind is kept; otherwise the frozen text snapshot is
        // dropped so it cannot be restored later.
        inputProducerFrozen = preserveFrozen;
        if (!preserveFrozen) frozenNativeText = null;
        activityRebindPending = false;
        activityRebindFrozen = false;
        producerFrozenBeforeRebind = false;
        keyboardVisibleBeforeRebind = false;
        rebindSourceActivity = null;
        clearRebindAttachListener();
        // Deferred actions run after the pending flags are cleared, in queue order, so they
        // observe a completed rebind.
        while (!deferredActivityActions.isEmpty()) {
            deferredActivityActions.removeFirst().action.run();
        }
        deferredActivitySessionId = 0;

        // The keyboard is reopened only if it was visible before, the rebuilt view is still active
        // and input is not frozen.
        if (restoreKeyboard && restoredField != null && activeView == restoredField
                && !inputProducerFrozen) {
            showSoftInput(restoredField);
        }
    }

    /**
     * Builds a new replica in a themed context, seeds it with the snapshot, has the stored
     * presenter wrap it and attaches the result. The composition state is restored last. A throw
     * here propagates up to rebindActivity, which terminates the rebind.
     */
    private void rebindNativeField(ReplicaState oldNativeState) {
        if (nativeFieldPresenter == null || nativeFieldContext == null
                || nativeFieldPresentation == null) {
            throw new IllegalStateException(
                    "An active native field has incomplete presentation state.");
        }
        if (oldNativeState == null) {
            throw new IllegalStateException("An active native field has no replica state.");
        }
        overrideSoftInputAdjust();
        ReplicaEditText field = new ReplicaEditText(replicaContext(), this);
        field.suppressCallbacks = true;
        String text = oldNativeState.text;
        field.setText(text);
        // Selection is clamped to the seeded text; for example, a snapshot selection of 10..12 on
        // a 6-character text becomes 6..6.
        field.setSelection(clamp(oldNativeState.selectionStart, 0, text.length()),
                clamp(oldNativeState.selectionEnd, 0, text.length()));
        // The fresh field's own state is the baseline handed to configureSemantics, together with
        // its typeface.
        ReplicaState configuredState = new ReplicaState(field);
        field.configureSemantics(nativeInputType, nativeImeOptions, nativeWraps,
                nativeAcceptsNewlines, nativeReturnKey, nativeReadOnly, nativeCopyAllowed,
                nativePasswordMode, nativeAutofillHint, configuredState,
                configuredState.typeface);
        View root = createPresentedField(nativeFieldPresenter, nativeFieldContext,
                nativeFieldPresentation, field);
        // The root must be unattached because it is added directly to the new root container
        // below.
        if (root.getParent() != null) {
            throw new IllegalStateException("A native field presenter returned an attached root view.");
        }
        nativeField = field;
        nativeFieldRoot = root;
        activeView = field;
        ensureRootContainer();
        rootContainer.addView(root);
        anchorDockedField(keyboardHeight);

        // A composition cannot be carried by a read-only field, so read-only is lifted while the
        // composition is restored and reapplied afterwards.
        if (nativeReadOnly && oldNativeState.compositionActive) field.setReadOnly(false);
        // Creates the field's input connection eagerly, before the composing spans are put back
        // onto its text.
        field.onCreateInputConnection(new EditorInfo());
        boolean previouslySuppressed = suppressNativeEvents;
        suppressNativeEvents = true;
        try {
            // Spans and composition fields are copied first. Selection is applied last, clamped
            // against the field's current length.
            oldNativeState.restoreComposingSpans(field.getText());
            field.suppressCallbacks = true;
            field.compositionActive = oldNativeState.compositionActive;
            field.compositionStart = oldNativeState.compositionStart;
            field.compositionLength = oldNativeState.compositionLength;
            field.compositionText = oldNativeState.compositionText;
            field.setSelection(
                    clamp(oldNativeState.selectionStart, 0, field.length()),
                    clamp(oldNativeState.selectionEnd, 0, field.length()));
        } finally {
            suppressNativeEvents = previouslySuppressed;
        }
        field.setReadOnly(nativeReadOnly);
        // A read-only field keeps no input connection once restoration is done.
        if (nativeReadOnly) field.inputConnection = null;
        field.suppressCallbacks = false;
        // The restored text becomes the mapping baseline, so later edits are measured against what
        // Unity last saw.
        nativeMappingText = text;
        field.requestFocus();
        startKeyboardListener();
    }

    /**
     * Recreates the 1x1 receiver at the bottom-start corner with the preserved session, epoch and
     * shared editable, so Unity's transparent session continues unchanged.
     */
    private void rebindTransparentField(int inputType, int imeOptions) {
        overrideSoftInputAdjust();
        KeyReceiverView view = new KeyReceiverView(
                activity, this, transparentSessionId, transparentEpoch, inputType, imeOptions,
                sharedEditable);
        ensureRootContainer();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1, 1);
        lp.gravity = Gravity.BOTTOM | Gravity.START;
        rootContainer.addView(view, lp);
        activeView = view;
        // The pending rect is applied now and again on the next main-loop pass, after the
        // container has been attached and laid out.
        applyPendingRectIfPossible();
        rootContainer.post(new Runnable() {
            @Override public void run() { applyPendingRectIfPossible(); }
        });
        view.onCreateInputConnection(new EditorInfo());
        view.requestFocus();
        startKeyboardListener();
    }

    // --- Native field management ---

    public static void reconcileNativeField(int sessionId,
                                            final int markerRevision,
                                            final int authorityRevisionId,
                                            final String text,
                                            final int selStart, final int selEnd) {
        // Unity's entry point for an authoritative text and selection. The work runs inside
        // runInputTransaction for the given session.
        final UniTextNativeInput self = requireCurrent();
        self.runInputTransaction(sessionId, true, new Runnable() {
            @Override public void run() {
                self.reconcileNativeFieldInternal(sessionId, markerRevision,
                        authorityRevisionId, text, selStart, selEnd);
            }
        });
    }

    /**
     * Applies Unity's authority: first the acknowledgement checks, then the text and selection,
     * then replay of newer local operations and removal of the acknowledged head. A markerRevision
     * of -1 means a push with no acknowledgement.
     */
    private void reconcileNativeFieldInternal(int sessionId,
                                              int markerRevision,
                                              int authorityRevisionId,
                                              String text,
                                              int selStart, int selEnd) {
        if (markerRevision < -1) {
            throw new IllegalArgumentException(
                    "sourceNativeRevision must be -1 or a native revision.");
        }
        // Reconciles for another session, or with no native field, are dropped silently.
        if (!isNativeField || nativeSessionId != sessionId || nativeField == null) {
            return;
        }
        if (authorityRevisionId < authorityRevision) {
            return;
        }

        ReplicaOperation replayBase = null;
        NativeFieldEvent markerEvent = null;
        // Acknowledgement path. For example, with nativeRevision 5 and nothing pending, a marker
        // of 4 or 5 is a duplicate and ignored, while 6 throws.
        if (markerRevision >= 0) {
            NativeFieldEvent pending = inFlightNativeEvent;
            if (pending == null) {
                if (markerRevision <= nativeRevision) {
                    return;
                }
                throw new IllegalStateException("A native field acknowledgement has no pending event.");
            }
            // With a pending revision of 7, a marker of 6 is stale and ignored, while 8 arrived
            // out of order and throws.
            if (markerRevision != pending.revision) {
                if (markerRevision < pending.revision) {
                    return;
                }
                throw new IllegalStateException("Native field acknowledgements must be ordered.");
            }
            replayBase = nativeOperations.peekFirst();
            if (replayBase == null) {
                throw new IllegalStateException("A native field acknowledgement has no operation.");
            }
            markerEvent = pending;
            inFlightNativeEvent = null;
        } else if (inFlightNativeEvent != null) {
            replayBase = nativeOperations.peekFirst();
            if (replayBase == null) {
                throw new IllegalStateException(
                        "An authoritative reconcile has no operation.");
            }
            markerEvent = inFlightNativeEvent;
            inFlightNativeEvent = null;
        }
        authorityRevision = authorityRevisionId;
        // True when local operations were queued after the base, so the authoritative state is
        // missing them.
        boolean hasNewerOperations =
                replayBase != null && nativeOperations.size() > 1;
        // Event kind 1 in phase 0 keeps the current selection while newer operations are pending
        boolean compositionAcknowledged = markerEvent != null
                && markerEvent.kind == NativeFieldEvent.COMPOSITION
                && markerEvent.phase == 0;
        // Set when a composing span existed or the text differs; either case restarts input so the
        // keyboard drops stale state.
        boolean changed;
        nativeField.suppressCallbacks = true;
        try {
            if (text != null) {
                Editable editable = nativeField.getText();
                changed = BaseInputConnection.getComposingSpanStart(editable) >= 0;
                BaseInputConnection.removeComposingSpans(editable);
                nativeField.clearCompositionState();
                if (!contentEquals(editable, text)) {
                    nativeField.setText(text);
                    changed = true;
                }
                nativeMappingText = text;
            } else {
                changed = false;
            }
            // Without new text, selection is left alone if newer operations are pending or a
            // composition was just acknowledged. For example, a null text with two queued
            // operations keeps the newer local selection.
            if ((!hasNewerOperations && !compositionAcknowledged) || text != null) {
                int length = nativeField.length();
                nativeField.setSelection(clamp(selStart, 0, length),
                        clamp(selEnd, 0, length));
            }
        } finally {
            nativeField.suppressCallbacks = false;
        }
        // Replay happens only when the text was replaced, so the newer operations are rebased onto
        // it.
        if (text != null && replayBase != null && hasNewerOperations) {
            replayNativeOperationsAfter(replayBase);
        }
        // The base leaves the queue only once it has no events left, and it must still be the head
        // at that point.
        if (replayBase != null && replayBase.events.isEmpty()) {
            if (nativeOperations.peekFirst() != replayBase) {
                throw new IllegalStateException("Native field operation ordering was corrupted.");
            }
            nativeOperations.removeFirst();
        }
        // Keeps the frozen snapshot in step with the reconciled text so a later revert restores
        // it.
        if (inputProducerFrozen) {
            captureFrozenNativeState();
        }
        if (changed) restartNativeFieldInput();
        drainNativeEvents();
    }

    /**
     * Records a raw edit as operation kind 7, with the pre-edit text and selection kept for
     * replay, then sends it. When frozen, the field is reverted instead and nothing is queued.
     */
    private void recordAppliedRawEdit(int start, int end, String text, int selStart, int selEnd,
                                      String baseText, int baseSelStart, int baseSelEnd) {
        if (inputProducerFrozen) {
            restoreFrozenNativeState();
            return;
        }
        // Operation kind 7: raw edit
        ReplicaOperation op =
                new ReplicaOperation(ReplicaOperation.RAW_EDIT, start, end, text);
        op.baseText = baseText;
        op.baseSelectionStart = baseSelStart;
        op.baseSelectionEnd = baseSelEnd;
        nativeOperations.addLast(op);
        // Marked active only while sending; the finally block clears it even if sending throws.
        activeNativeOperation = op;
        try {
            sendNativeEdit(start, end, text, selStart, selEnd);
        } finally {
            activeNativeOperation = null;
        }
        drainNativeEvents();
    }

    /**
     * Records a selection change as operation kind 8. Base text is captured only when other
     * operations are outstanding, because only then can it differ from the mapping baseline.
     */
    private void recordAppliedSelection(int baseStart, int baseEnd, int selStart, int selEnd) {
        if (inputProducerFrozen) {
            restoreFrozenNativeSelection();
            return;
        }
        // Operation kind 8: selection change
        ReplicaOperation op =
                new ReplicaOperation(ReplicaOperation.APPLIED_SELECTION, selStart, selEnd, null);
        if (hasOutstandingNativeOperation()) {
            op.baseText = captureNativeMappingText(nativeField.getText());
        }
        op.baseSelectionStart = baseStart;
        op.baseSelectionEnd = baseEnd;
        nativeOperations.addLast(op);
        activeNativeOperation = op;
        try {
            sendNativeSelection(selStart, selEnd);
        } finally {
            activeNativeOperation = null;
        }
        drainNativeEvents();
    }

    /**
     * Synchronized, and registers callbacks once per Application; a different Application gets its
     * own registration.
     */
    private synchronized void registerActivityLifecycle() {
        Activity current = UnityPlayer.currentActivity;
        if (current == null) return;
        Application application = current.getApplication();
        if (application == registeredApplication) return;
        registeredApplication = application;
        application.registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity item, Bundle saved) {}
            @Override public void onActivityStarted(Activity item) {}
            // Adopts a resumed Activity only when Unity reports it as current and it differs from
            // the one in use.
            @Override public void onActivityResumed(Activity item) {
                UniTextNativeInput input = instance;
                if (input != null && UnityPlayer.currentActivity == item
                        && input.activity != item) {
                    input.adoptActivity(item);
                }
            }
            @Override public void onActivityPaused(Activity item) {}
            @Override public void onActivityStopped(Activity item) {}
            @Override public void onActivitySaveInstanceState(Activity item, Bundle state) {}

            // Only the adopted Activity starts a rebind, and only once. While one is pending, a
            // second destroy cannot overwrite the recorded source.
            @Override public void onActivityDestroyed(Activity item) {
                UniTextNativeInput input = instance;
                if (input != null && input.activity == item
                        && !input.activityRebindPending) {
                    input.rebindSourceActivity = item;
                    input.activityRebindPending = true;
                    input.freezeForActivityRebind();
                }
            }
        });
    }

    /**
     * Main thread only. The normalized id "system" is refused, the presenter of the active field
     * cannot be swapped, and a null presenter removes the entry.
     */
    public static void registerNativeFieldPresenter(String presenterId,
                                                    NativeFieldPresenter presenter) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(
                    "Native field presenter registration requires the Android main thread.");
        }
        String id = normalizeRegisteredPresenterId(presenterId);
        if ("system".equals(id)) {
            throw new IllegalArgumentException("The system native field presenter cannot be replaced.");
        }
        UniTextNativeInput current = instance;
        if (current != null && current.isNativeField && current.nativeFieldPresentation != null
                && id.equals(current.nativeFieldPresentation.presenterId)) {
            throw new IllegalStateException("An active native field presenter cannot be replaced.");
        }
        if (presenter == null) NATIVE_FIELD_PRESENTERS.remove(id);
        else NATIVE_FIELD_PRESENTERS.put(id, presenter);
    }

    /**
     * Relayout applies only to the system presenter, and only while root, field and container all
     * exist; it reuses the current docked bottom.
     */
    private void relayoutSystemPresenterForContent() {
        if (nativeFieldPresenter != SYSTEM_PRESENTER || nativeFieldRoot == null
                || nativeField == null || rootContainer == null) return;
        layoutPresentedField(nativeFieldPresenter, nativeFieldRoot, nativeField,
                dockedFieldBottom);
    }

    /**
     * Detaches and forgets the container once it holds no children; a non-empty one is kept.
     */
    private void releaseEmptyRootContainer() {
        if (rootContainer == null || rootContainer.getChildCount() != 0) return;
        detachFromParent(rootContainer);
        rootContainer = null;
    }

    /**
     * Cancels every action of the session and keeps the rest in their order. The tracked session
     * becomes the last nonzero id left, or the active session; for example, remaining ids 3, 0, 5
     * give 5.
     */
    private boolean removeDeferredActivityActions(int sessionId) {
        if (deferredActivityActions.isEmpty()) return false;
        boolean removed = false;
        ArrayDeque<DeferredActivityAction> remaining = new ArrayDeque<>();
        while (!deferredActivityActions.isEmpty()) {
            DeferredActivityAction action = deferredActivityActions.removeFirst();
            if (action.sessionId == sessionId) {
                action.cancel();
                removed = true;
            } else {
                remaining.addLast(action);
            }
        }
        deferredActivityActions.addAll(remaining);
        deferredActivitySessionId = activeSessionId();
        for (DeferredActivityAction action : deferredActivityActions) {
            if (action.sessionId != 0) deferredActivitySessionId = action.sessionId;
        }
        return removed;
    }

    /**
     * Collects the operations queued after the base, clears their events and reapplies each
     * through the current input connection with the replay flag set. If the base is not in the
     * queue, nothing is replayed.
     */
    private void replayNativeOperationsAfter(ReplicaOperation base) {
        ArrayList<ReplicaOperation> operations = new ArrayList<>();
        boolean found = false;
        for (ReplicaOperation operation : nativeOperations) {
            if (operation == base) {
                found = true;
                continue;
            }
            if (found) {
                operation.events.clear();
                operations.add(operation);
            }
        }
        if (operations.isEmpty()) return;
        ReplicaInputConnection expectedConnection = nativeField.inputConnection;
        replayingNativeOperations = true;
        try {
            for (ReplicaOperation operation : operations) {
                if (activeNativeOperation != null) {
                    throw new IllegalStateException("Native field replay cannot nest operations.");
                }
                activeNativeOperation = operation;
                try {
                    operation.apply(this, expectedConnection, true);
                } finally {
                    activeNativeOperation = null;
                }
            }
        } finally {
            replayingNativeOperations = false;
        }
    }

    // --- Helpers ---

    private Context replicaContext() {
        // Throws without an Activity. It uses the DayNight device theme on Android Q and later and
        // the Light theme below that.
        Activity owner = activity;
        if (owner == null) {
            throw new IllegalStateException("A replica context requires an attached Activity.");
        }
        return new ContextThemeWrapper(owner,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? android.R.style.Theme_DeviceDefault_DayNight
                        : android.R.style.Theme_DeviceDefault_Light);
    }

    /**
     * Owners of zero or less are not reported. The message is owner, edition, then the class name
     * with the message if non-empty, separated by character 31. A failure while reporting is
     * logged, not rethrown.
     */
    private static void reportInputFault(int owner, int edition, Throwable throwable) {
        if (owner <= 0) return;
        String detail = throwable.getClass().getName();
        if (throwable.getMessage() != null && !throwable.getMessage().isEmpty()) {
            detail += ": " + throwable.getMessage();
        }
        try {
            sendRequiredMessage("OnNativeInputFault",
                    owner + String.valueOf(SEP) + edition
                            + String.valueOf(SEP) + detail);
        } catch (Throwable reportingFailure) {
            Log.e(TAG, "Native input fault reporting failed.", reportingFailure);
        }
    }

    /**
     * Fails loudly instead of returning null, so every entry point that uses it throws
     * IllegalStateException when no instance exists.
     */
    private static UniTextNativeInput requireCurrent() {
        final UniTextNativeInput input = current();
        if (input == null) throw new IllegalStateException("UniText native input is not initialized.");
        return input;
    }

    /**
     * Rejects null, empty and padded ids instead of trimming them. For example, " system" throws
     * rather than quietly resolving to the built-in presenter.
     */
    private static String requireManagedPresenterId(String presenterId) {
        if (presenterId == null || presenterId.isEmpty() || !presenterId.equals(presenterId.trim()))
            throw new IllegalArgumentException(
                "Managed native field presenter ids must be nonempty and normalized.");
        return presenterId;
    }

    /**
     * Both flags must be set: a producer that is frozen but has not dispatched its barrier still
     * throws. Native mode also requires no in-flight event and no queued operations, while
     * transparent mode checks only the two flags.
     */
    private void requireQuiescedRelease() {
        if (!inputProducerFrozen || !quiesceBarrierDispatched)
            throw new IllegalStateException(
                "An active input session must quiesce before release.");

        if (isNativeField && (inFlightNativeEvent != null || !nativeOperations.isEmpty()))
            throw new IllegalStateException(
                "A native input session cannot release with pending intents.");
    }

    /**
     * Maps the integer codes 1 to 13 to autofill hint strings. Any other code, including 0 and -1,
     * throws instead of falling back to no hint.
     */
    private static String resolveAutofillHint(int autofillHint) {
        switch (autofillHint) {
            case 1: return "username";
            case 2: return "password";
            case 3: return "newPassword";
            case 4: return "smsOTPCode";
            case 5: return "emailAddress";
            case 6: return "phone";
            case 7: return "name";
            case 8: return "personGivenName";
            case 9: return "personFamilyName";
            case 10: return "postalAddress";
            case 11: return "postalCode";
            case 12: return "creditCardNumber";
            case 13: return "url";
            default: throw new IllegalArgumentException(
                "Unknown native autofill hint: " + autofillHint);
        }
    }

    /**
     * Equal flags give 5 whichever value they share. A keyboard that is present but not wanted
     * gives 0. One that is wanted but absent gives 3, e.g. wanted=true with present=false returns
     * 3.
     */
    private static int resolveKeyboardPhase(boolean keyboardWanted,
        boolean keyboardPresent) {
        if (keyboardWanted == keyboardPresent) return KBP_WILL_CHANGE;
        return keyboardPresent ? KBP_WILL_SHOW : KBP_WILL_HIDE;
    }

    /**
     * Only the codes 1, 2, 3 and 6 return true. Every other code, including 0, 4 and 5, returns
     * false.
     */
    public static boolean returnKeyCommits(int returnKey) {
        return returnKey == RETURN_KEY_GO
            || returnKey == RETURN_KEY_SEARCH
            || returnKey == RETURN_KEY_SEND
            || returnKey == RETURN_KEY_DONE;
    }

    /**
     * In showKeyboardNativeField an unknown id throws IllegalArgumentException on the calling
     * thread, before any transaction is scheduled.
     */
    private static NativeFieldPresenter resolvePresenter(String presenterId) {
        if ("system".equals(presenterId)) return SYSTEM_PRESENTER;

        final NativeFieldPresenter presenter =
            NATIVE_FIELD_PRESENTERS.get(presenterId);
        if (presenter != null) return presenter;

        throw new IllegalArgumentException(
            "Unknown native field presenter: " + presenterId);
    }

    /**
     * Does nothing without a native field. Otherwise it asks the IME to start a fresh connection
     * to the field, which drops any state the IME held for it.
     */
    private void restartNativeFieldInput() {
        if (nativeField == null) return;
        final InputMethodManager imm = (InputMethodManager)
            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.restartInput(nativeField);
    }

    /**
     * Restores only the selection and leaves the text as it is. Both ends are clamped to the
     * current length, e.g. a frozen 8..8 on a five-character text becomes 5..5. The finally block
     * clears suppressCallbacks even if setSelection throws.
     */
    private void restoreFrozenNativeSelection() {
        if (nativeField == null) return;
        nativeField.suppressCallbacks = true;

        try {
            final int length = nativeField.length();
            nativeField.setSelection(clamp(frozenNativeSelectionStart, 0, length),
                clamp(frozenNativeSelectionEnd, 0, length));
        } finally {
            nativeField.suppressCallbacks = false;
        }
    }

    /**
     * Needs both a field and frozen text, so it does nothing after resumeInputProducer has cleared
     * the text. setText runs only when the content differs. The selection is then clamped to the
     * length that results.
     */
    private void restoreFrozenNativeState() {
        if (nativeField == null || frozenNativeText == null) return;
        nativeField.suppressCallbacks = true;

        try {
            if (!contentEquals(nativeField.getText(), frozenNativeText))
                nativeField.setText(frozenNativeText);

            final int length = nativeField.length();
            nativeField.setSelection(clamp(frozenNativeSelectionStart, 0, length),
                clamp(frozenNativeSelectionEnd, 0, length));
        } finally {
            nativeField.suppressCallbacks = false;
        }
    }

    /**
     * Reapplies composing text while native events are suppressed, and restores the previous
     * suppression value afterwards, so a nested call keeps its caller's setting. The finally block
     * runs even on the early return.
     */
    private void restoreNativeComposition(ReplicaInputConnection connection,
        String text, int selectionStart) {
        final boolean previousSuppression = suppressNativeEvents;
        suppressNativeEvents = true;

        try {
            connection.applySetComposingText(text, 1);
            final Editable replica = nativeField.getText();
            // selectionStart is relative to the composition. Example: a composition at 4 with text
            // "abc" and selectionStart 2 puts the caret at 6, while selectionStart 9 is clamped to
            // min(length, 7). Without a composing span, the selection is left unchanged.
            final int compositionStart = BaseInputConnection.getComposingSpanStart(replica);

            if (compositionStart < 0) return;
            final int caret = clamp(selectionStart + compositionStart, compositionStart,
                Math.min(replica.length(), compositionStart + text.length()));
            connection.applySetSelection(caret, caret);
        } finally {
            suppressNativeEvents = previousSuppression;
        }
    }

    /**
     * Keeps the window's current state bits and puts back the adjust bits saved in
     * savedAdjustMode. If the Activity is gone, it only clears the flag so the override is not
     * restored twice.
     */
    private void restoreSoftInputAdjust() {
        if (!softInputModeOverridden) return;

        if (activity == null) {
            softInputModeOverridden = false;
            return;
        }

        final int mode = activity.getWindow().getAttributes().softInputMode
            & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE;
        activity.getWindow().setSoftInputMode(mode | savedAdjustMode);
        softInputModeOverridden = false;
    }

    /**
     * Resuming while frozen is allowed only after the barrier was dispatched. Calling it while not
     * frozen is allowed and simply resets the quiesce fields and the frozen text.
     */
    private void resumeInputProducer() {
        if (inputProducerFrozen && !quiesceBarrierDispatched)
            throw new IllegalStateException(
                "Input cannot resume before its quiesce barrier.");

        inputProducerFrozen = false;
        quiesceRequestId = 0;
        quiesceBarrierDispatched = false;
        frozenNativeText = null;
    }

    /**
     * Unchecked form of an undeclared failure, as propagate makes it.
     */
    private static RuntimeException rethrow(Throwable throwable) {
        return propagate(throwable);
    }

    /**
     * On the main thread the transaction runs inline, because blocking there to wait for itself
     * would deadlock. Inline UI work is refused while the Activity is rebinding. On any other
     * thread the caller blocks until the work has run or been aborted.
     */
    private void runInputTransaction(int significantSessionId, boolean androidUiWork,
        Runnable transaction) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (androidUiWork && activityRebindPending)
                throw new IllegalStateException(
                    "An input transaction cannot run on the Android main thread while the Activity is rebinding.");

            transaction.run();
            return;
        }

        final CountDownLatch completed = new CountDownLatch(1);
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        // Catches every Throwable, so the latch is always counted down and the waiting thread is
        // never stranded by a failing transaction.
        final Runnable shielded = new Runnable() {
            @Override public void run() {
                try {
                    transaction.run();
                } catch (Throwable error) {
                    failure.set(error);
                } finally {
                    completed.countDown();
                }
            }
        };

        // UI work waits for a ready Activity. The abort callback uses compareAndSet, so an earlier
        // failure from the transaction itself is never overwritten by the abort message.
        if (androidUiWork)
            runWhenActivityReady(significantSessionId, shielded, new Runnable() {
                @Override public void run() {
                    failure.compareAndSet(null, new IllegalStateException(
                        "The input transaction was aborted during Activity rebind."));
                    completed.countDown();
                }
            });
        else {
            // Prefers the bound Activity and falls back to UnityPlayer.currentActivity. If neither
            // exists, the caller gets an exception before anything is posted.
            Activity target = activity;
            if (target == null) target = UnityPlayer.currentActivity;
            if (target == null)
                throw new IllegalStateException("Unity has no active Activity.");

            target.runOnUiThread(shielded);
        }

        boolean interrupted = false;
        while (true) {
            try {
                completed.await();
                break;
            } catch (InterruptedException ignored) {
                // The Java-owned UI work must finish or fail before its caller leaves scope.
                interrupted = true;
            }
        }

        // The wait above swallowed interrupts, so the interrupt status is set again here for the
        // caller to see.
        if (interrupted)
            Thread.currentThread().interrupt();
        final Throwable transactionFailure = failure.get();
        // A failure captured on the UI thread is rethrown on the calling thread, which makes the
        // entry points fail synchronously.
        if (transactionFailure != null) throw propagate(transactionFailure);
    }

    /**
     * Overload with session 0 and no abort callback. Rectangle and context updates use it, and
     * their callers never wait.
     */
    private void runWhenActivityReady(Runnable runnable) {
        runWhenActivityReady(0, runnable, null);
    }

    /** Presents a native field for the given session and hands it input focus. */
    public static void showKeyboardNativeField(final int sessionId, final int producerEpoch,
        final int initialAuthorityRevision, final int inputTypeFlags, final int imeActionFlags,
        int returnKey, final boolean wraps, final boolean acceptsNewlines, final boolean readOnly,
        final boolean copyAllowed, final boolean passwordMode, final int autofillHint,
        final String initialText, final int selectionStart, final int selectionEnd,
        final String presenterId, final String placeholder, final String accessibilityLabel,
        final String presentationData) {
        // The presentation and presenter are resolved before requireCurrent and before any thread
        // switch, so bad ids fail right away on the caller's thread.
        final NativeFieldPresentation presentation = new NativeFieldPresentation(
            presenterId, placeholder, accessibilityLabel, presentationData);
        final NativeFieldPresenter presenter = resolvePresenter(presentation.getPresenterId());

        final UniTextNativeInput target = requireCurrent();
        final Runnable showTransaction = new Runnable() {
            @Override public void run() {
                target.showNativeFieldInternal(sessionId, producerEpoch, initialAuthorityRevision,
                    inputTypeFlags, imeActionFlags, returnKey, wraps, acceptsNewlines, readOnly,
                    copyAllowed, passwordMode, autofillHint, initialText, selectionStart,
                    selectionEnd, presenter, presentation);
            }
        };

        // Blocks until the field is shown with focus, or until showNativeFieldInternal throws.
        target.runInputTransaction(sessionId, true, showTransaction);
    }

    /**
     * Blocks the caller until showTransparentInternal has run on the UI thread, and rethrows
     * anything it throws.
     */
    public static void showKeyboardTransparent(final int significantSessionId, final int epoch,
        final int inputTypeFlags, int imeActionFlags, final boolean softwareAllowed) {
        final UniTextNativeInput target = requireCurrent();
        final Runnable showTransparentTransaction = new Runnable() {
            @Override public void run() {
                target.showTransparentInternal(significantSessionId, epoch, inputTypeFlags,
                    imeActionFlags, softwareAllowed);
            }
        };

        target.runInputTransaction(significantSessionId, true, showTransparentTransaction);
    }

    /** Records the field's rectangle in Unity coordinates and applies it once the Activity is ready. */
    public static void setInputFieldRect(final float unityX, final float unityY,
        final float unityW, final float unityH) {
        final UniTextNativeInput target = requireCurrent();
        final Runnable rectangleTransaction = new Runnable() {
            @Override public void run() {
                target.setInputFieldRectInternal(unityX, unityY, unityW, unityH);
            }
        };

        // Queued without waiting, so the caller never sees a failure from applying the rectangle.
        target.runWhenActivityReady(rectangleTransaction);
    }

    /**
     * Synchronises the transparent receiver's text/selection from Unity's context, or only the selection
     * when the text is unchanged. A different text is ignored while a composition is active, unless a
     * restart is forced.
     */
    public static void setTextContext(final int contextVersion, final String text,
        final int contextWindowStart, final int selStart, final int end,
        final boolean authoritative) {
        final UniTextNativeInput target = requireCurrent();
        final Runnable contextTransaction = new Runnable() {
            @Override public void run() {
                target.setTextContextInternal(contextVersion, text, contextWindowStart, selStart, end,
                    authoritative);
            }
        };

        // Queued without waiting, like the rectangle update, so context errors never reach the
        // Unity caller.
        target.runWhenActivityReady(contextTransaction);
    }

    /**
     * Sends nine fields joined by U+001F in a fixed order. Duration is multiplied by 1000 and
     * rounded (0.25 becomes 250), progress is multiplied by 10000 (0.5 becomes 5000), and animated
     * becomes 1 or 0.
     */
    private void sendKeyboardEvent(int phase, int sessionId, int epoch, int screenWidth, int visibleHeight,
        float duration, int curve, float progress, boolean animated) {
        final StringBuilder message = msgBuilder;
        message.setLength(0);
        sendMessage("OnKeyboardEvent", message.append(phase).append(SEP).append(sessionId)
            .append(SEP).append(epoch).append(SEP).append(screenWidth)
            .append(SEP).append(visibleHeight).append(SEP).append(Math.round(duration * 1000.0F))
            .append(SEP).append(curve).append(SEP).append(Math.round(progress * 10000.0F))
            .append(SEP).append(animated ? 1 : 0).toString());
    }

    /**
     * A failed delivery is logged and swallowed, and a null payload is sent as an empty string.
     */
    private static void sendMessage(String method, String payload) {
        try {
            UnityPlayer.UnitySendMessage(RECEIVER, method, payload != null ? payload : "");
        } catch (Exception error) {
            Log.w(TAG, "sendMessage failed: " + method, error);
        }
    }

    /**
     * Each helper builds a NativeFieldEvent with its own kind code: 3 for actions, 4 for barriers,
     * 1 for composition, 0 for edits and 2 for selection. A caret of -1 is passed wherever the
     * kind carries none.
     */
    private void sendNativeAction(String action, int modifiers) {
        final NativeFieldEvent event = new NativeFieldEvent(NativeFieldEvent.ACTION, 0, 0, 0, 0, 0, -1, action);
        event.modifiers = modifiers;
        enqueueNativeEvent(event);
    }

    private void sendNativeBarrier(int requestId) {
        enqueueNativeEvent(new NativeFieldEvent(NativeFieldEvent.BARRIER, 0, 0, 0, 0, 0, -1, null, requestId));
    }

    private void sendNativeComposition(int start, int replaceStart, int replaceEnd, String text, int caret) {
        enqueueNativeEvent(new NativeFieldEvent(NativeFieldEvent.COMPOSITION, start, replaceStart, replaceEnd, 0, 0, caret, text));
    }

    private void sendNativeEdit(int replaceStart, int replaceEnd, String text, int selStart, int selEnd) {
        enqueueNativeEvent(new NativeFieldEvent(NativeFieldEvent.EDIT, 0, replaceStart, replaceEnd, selStart, selEnd, -1, text));
    }

    private void sendNativeSelection(int selStart, int selEnd) {
        enqueueNativeEvent(new NativeFieldEvent(NativeFieldEvent.SELECTION, 0, 0, 0, selStart, selEnd, -1, null));
    }

    /** Like {@link #sendMessage} but lets a delivery failure reach the caller. */
    private static void sendRequiredMessage(String method, String payload) {
        UnityPlayer.UnitySendMessage(RECEIVER, method, payload != null ? payload : "");
    }

    /**
     * Drops messages from stale sessions. It emits only in transparent mode, when both session and
     * epoch match the current ones and the producer is not frozen. For example, a message from
     * epoch 3 after epoch 4 has started returns false.
     */
    private static boolean sendTransparentMessage(int sessionId, int epoch, String method, String payload) {
        final UniTextNativeInput self = instance;
        if (self == null || self.isNativeField || self.transparentSessionId != sessionId
            || self.transparentEpoch != epoch || self.inputProducerFrozen) return false;

        emitTransparentMessage(sessionId, epoch, method, payload);
        return true;
    }

    /**
     * Always keeps the latest rectangle, so one that arrives before a field exists is still
     * applied later by applyPendingRectIfPossible.
     */
    private void setInputFieldRectInternal(float unityX, float unityY, float unityW, float unityH) {
        pendingRectUnityX = unityX;
        pendingRectUnityY = unityY;
        pendingRectUnityW = unityW;
        pendingRectUnityH = unityH;
        hasPendingRect = true;
        applyPendingRectIfPossible();
    }

    private void setTextContextInternal(int version, String text, int windowStart, int selStart,
        int selEnd, boolean forceRestart) {
        // Context updates apply only to the transparent receiver. Native mode, or any other active
        // view, ignores them.
        if (isNativeField || !(activeView instanceof KeyReceiverView)) return;
        if (text == null) text = "";

        final SpannableStringBuilder editable = sharedEditable;
        final boolean unchanged = contentEquals(editable, text);
        // An active composition keeps its text until Unity forces a restart.
        if (!forceRestart && !unchanged && BaseInputConnection.getComposingSpanStart(editable) >= 0)
            return;

        contextVersion = version;
        contextWindowStart = windowStart;
        // Unity sends absolute indices. For example, with window start 100 and a ten-character
        // text, selStart 103 maps to 3 and selStart 90 is clamped to 0.
        final int start = clamp(selStart - windowStart, 0, text.length());
        final int end = clamp(selEnd - windowStart, 0, text.length());
        final InputMethodManager imm = (InputMethodManager)
            activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // When the text is unchanged, only the selection moves and the IME gets the current
        // composing span (-1 when there is none). This avoids a restart that would cancel the
        // composition. Changed text, or a forced restart, replaces the whole buffer and restarts
        // input.
        if (!forceRestart && unchanged) {
            Selection.setSelection(editable, start, end);
            if (imm != null)
                imm.updateSelection(activeView, start, end,
                    BaseInputConnection.getComposingSpanStart(editable),
                    BaseInputConnection.getComposingSpanEnd(editable));
            return;
        }

        editable.replace(0, editable.length(), text);
        Selection.setSelection(editable, start, end);
        if (imm != null) imm.restartInput(activeView);
    }

    /**
     * All three counters must be positive. A zero or negative value throws before anything is
     * created.
     */
    private void showNativeFieldInternal(int sessionId, int producerEpoch, int initialAuthorityRevision,
        int inputType, int imeOptions, int returnKey, boolean wraps, boolean acceptsNewlines,
        boolean readOnly, boolean copyAllowed, boolean passwordMode, int autofillHint,
        String initialText, int selectionStart, int selectionEnd, NativeFieldPresenter presenter,
        NativeFieldPresentation presentation) {
        if (sessionId <= 0)
            throw new IllegalArgumentException("sessionId must be positive.");
        if (producerEpoch <= 0)
            throw new IllegalArgumentException("producerEpoch must be positive.");
        if (initialAuthorityRevision <= 0)
            throw new IllegalArgumentException("initialAuthorityRevision must be positive.");

        final View previousView = activeView;
        // A quiesced field of the same session is replaced and keeps its native revision.
        final boolean replacing = previousView != null && isNativeField && nativeSessionId == sessionId
            && inputProducerFrozen && quiesceBarrierDispatched;
        // Any existing view must have passed the quiesce checks, and this is enforced before the
        // new field is built.
        if (previousView != null) requireQuiescedRelease();
        if (replacing && initialAuthorityRevision < authorityRevision)
            throw new IllegalStateException(
                "A replacement native field cannot move authority backwards.");
        final int revision = replacing ? nativeRevision : 0;

        final NativeFieldContext context = new NativeFieldContext(this, sessionId, wraps,
            acceptsNewlines, returnKey, readOnly, copyAllowed, passwordMode);
        final ReplicaEditText field = new ReplicaEditText(replicaContext(), this);
        // Stays set while the field is being set up and is cleared only after all state has been
        // assigned, so setup does not reach the field's change callbacks as input.
        field.suppressCallbacks = true;
        final String text = initialText != null ? initialText : "";
        // Each bound is checked independently against [0, length]. For example, text "abc" accepts
        // selections of 0 to 3.
        if (selectionStart < 0 || selectionEnd < 0 || selectionStart > text.length()
            || selectionEnd > text.length())
            throw new IllegalArgumentException(
                "The initial native field selection is outside its text.");

        field.setText(text);
        field.setSelection(selectionStart, selectionEnd);
        final ReplicaState state = new ReplicaState(field);
        field.configureSemantics(inputType, imeOptions, wraps, acceptsNewlines, returnKey, readOnly,
            copyAllowed, passwordMode, autofillHint, state, state.typeface);
        final View root = createPresentedField(presenter, context, presentation, field);
        // Read once, so the layout and dockedFieldBottom use the same value even if the volatile
        // field changes in the meantime.
        final int fieldBottom = keyboardHeight;
        ensureRootContainer();

        // If adding, laying out or focusing the root fails, everything is undone in reverse:
        // detach the root, destroy it through the presenter, detach the field and drop an empty
        // container. No session state has been assigned at that point, so the previous session
        // stays intact.
        try {
            rootContainer.addView(root);
            layoutPresentedField(presenter, root, field, fieldBottom);
            if (!field.requestFocus())
                throw new IllegalStateException("The native field could not receive focus.");
        } catch (Throwable error) {
            detachFromParent(root);
            destroyPresentedField(presenter, root, field);
            detachFromParent(field);
            releaseEmptyRootContainer();
            throw propagate(error);
        }

        // The previous input is hidden only after the new field has taken focus. The quiesce
        // fields and queues are then reset for the new session.
        hideInternal();
        isNativeField = true;
        nativeSessionId = sessionId;
        nativeProducerEpoch = producerEpoch;
        nativeRevision = revision;
        authorityRevision = initialAuthorityRevision;
        inFlightNativeEvent = null;
        activeNativeOperation = null;
        replayingNativeOperations = false;
        suppressNativeEvents = false;
        inputProducerFrozen = false;
        quiesceRequestId = 0;
        quiesceBarrierDispatched = false;
        frozenNativeText = null;
        // The initial text becomes the mapping baseline, so later native edits are measured
        // against the text Unity supplied.
        nativeMappingText = text;
        nativeOperations.clear();
        overrideSoftInputAdjust();
        nativeField = field;
        activeView = field;
        nativeFieldPresenter = presenter;
        nativeFieldContext = context;
        nativeFieldPresentation = presentation;
        nativeFieldRoot = root;
        nativeInputType = inputType;
        nativeImeOptions = imeOptions;
        nativeAutofillHint = autofillHint;
        nativeWraps = wraps;
        nativeAcceptsNewlines = acceptsNewlines;
        nativeReturnKey = returnKey;
        nativeReadOnly = readOnly;
        nativeCopyAllowed = copyAllowed;
        nativePasswordMode = passwordMode;
        dockedFieldBottom = fieldBottom;
        field.suppressCallbacks = false;
        startKeyboardListener();
        // Read-only fields keep focus but never request the soft keyboard.
        if (!readOnly) showSoftInput(field);
    }

    /**
     * Focuses the view first, then schedules a SoftKeyboardRequest with no delay.
     */
    private void showSoftInput(View view) {
        view.requestFocus();
        new SoftKeyboardRequest(view).schedule(0L);
    }

    /**
     * Starts a transparent session: it validates the ids, decides whether the previous producer is
     * being renewed, attaches a new receiver view, then records the session fields and focuses the
     * view. showKeyboard only chooses whether the soft input is asked to appear; the keyboard
     * listener is started either way.
     */
    private void showTransparentInternal(int sessionId, int producerEpoch, int inputType,
                                         int imeOptions, boolean showKeyboard) {
        // Zero is the reset value of the session and epoch fields, so both ids must be positive to
        // stay apart from "no session".
        if (sessionId <= 0) {
            throw new IllegalArgumentException("sessionId must be positive.");
        }
        if (producerEpoch <= 0) {
            throw new IllegalArgumentException("epoch must be positive.");
        }
        // A renewal needs all four things: the same session id, a transparent field (not a native
        // one), a frozen producer and a dispatched quiesce barrier. For example, a repeat call
        // with session 7 after a quiesce of session 7 keeps the text, while session 8 clears it.
        boolean renewedProducer = activeView != null
                && !isNativeField
                && transparentSessionId == sessionId
                && inputProducerFrozen
                && quiesceBarrierDispatched;
        // Any session still attached must finish its quiesced release before the new view replaces
        // it.
        if (activeView != null) {
            requireQuiescedRelease();
        }
        // Without a renewal the shared editable is emptied, its caret is put at 0 and the context
        // counters start again from zero.
        if (!renewedProducer) {
            sharedEditable.clear();
            sharedEditable.clearSpans();
            Selection.setSelection(sharedEditable, 0);
            contextVersion = 0;
            contextWindowStart = 0;
        }

        KeyReceiverView receiverView = new KeyReceiverView(
                activity, this, sessionId, producerEpoch, inputType, imeOptions, sharedEditable);
        ensureRootContainer();
        // The 1x1 size with bottom-start gravity keeps the receiver able to take focus and input
        // while it covers almost nothing.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1, 1);
        lp.gravity = Gravity.BOTTOM | Gravity.START;
        // The new view is attached before hideInternal runs. If either step throws, only the new
        // view and an empty root are removed and the error is rethrown; none of this method's own
        // field writes have happened yet.
        try {
            rootContainer.addView(receiverView, lp);
            hideInternal();
        } catch (Throwable failure) {
            detachFromParent(receiverView);
            releaseEmptyRootContainer();
            throw propagate(failure);
        }

        // These writes run only after the attach succeeded. They start the revision at 0 and clear
        // the frozen and quiesce state left by any earlier producer.
        isNativeField = false;
        transparentSessionId = sessionId;
        transparentEpoch = producerEpoch;
        transparentRevision = 0;
        transparentInputConnection = null;
        inputProducerFrozen = false;
        quiesceRequestId = 0;
        quiesceBarrierDispatched = false;

        // The soft-input adjust mode is overridden before activeView is set, and
        // terminateFailedActivityRebind later calls restoreSoftInputAdjust.
        overrideSoftInputAdjust();
        activeView = receiverView;
        // The pending rectangle is applied now and again from a posted Runnable, which runs after
        // the current call finishes and so gets a second chance once the new view is in place.
        applyPendingRectIfPossible();
        rootContainer.post(new Runnable() {
            @Override
            public void run() {
                applyPendingRectIfPossible();
            }
        });

        // Focus is requested before any soft input is shown so that the keyboard binds to this
        // receiver view.
        receiverView.requestFocus();
        startKeyboardListener();

        if (showKeyboard) {
            showSoftInput(receiverView);
        }
    }

    /**
     * API 30 (R) and later use inset animations; older versions fall back to the popup probe.
     */
    private void startKeyboardListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startKeyboardListenerR();
        } else {
            startKeyboardListenerLegacy();
        }
    }

    /**
     * Detects the keyboard on older versions by opening an invisible popup whose window resizes
     * with the IME, then watching how its visible frame shrinks.
     */
    private void startKeyboardListenerLegacy() {
        // A non-null probe means the listener is already running, so repeat calls do nothing.
        if (keyboardProbe != null) {
            return;
        }
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // 150 dp in pixels. At a density of 2.75 that is 412, so a frame change of 412 px or less
        // counts as "no keyboard".
        int keyboardThreshold = (int) (150 * dm.density);
        int screenWidth = dm.widthPixels;
        final View probeView = new View(activity);
        keyboardProbeView = probeView;
        // Zero width with full height lets the popup's visible frame follow the screen height
        // while covering no width.
        final PopupWindow probe = new PopupWindow(probeView, 0, ViewGroup.LayoutParams.MATCH_PARENT);
        // ADJUST_RESIZE makes the popup window shrink when the IME opens, and that shrink is what
        // the layout listener measures.
        probe.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // INPUT_METHOD_NEEDED lets the popup's window interact with the input method, so its
        // visible frame follows the keyboard.
        probe.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        probe.setBackgroundDrawable(new ColorDrawable(0));
        keyboardProbe = probe;

        // The keyboard height is how far the visible frame bottom dropped below the largest bottom seen.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private int maxBottom;
            private final Rect visibleFrame = new Rect();

            @Override
            public void onGlobalLayout() {
                probeView.getWindowVisibleDisplayFrame(visibleFrame);
                int displayBottom = visibleFrame.bottom;
                // maxBottom only grows, so it keeps the tallest frame seen with no keyboard. For
                // example, with maxBottom 2400 and a current bottom of 1500 the height is 900.
                if (displayBottom > maxBottom) {
                    maxBottom = displayBottom;
                }
                int currentHeight = maxBottom - displayBottom;
                // A drop at or below the threshold is reported as height 0, so small changes in
                // the frame are not treated as a keyboard.
                boolean currentlyVisible = currentHeight > keyboardThreshold;
                if (!currentlyVisible) {
                    currentHeight = 0;
                }
                // Events are sent only when visibility or height changes, so repeated layouts with
                // the same frame stay quiet.
                if (currentlyVisible != keyboardVisible || currentHeight != keyboardHeight) {
                    boolean wasVisible = keyboardVisible;
                    keyboardVisible = currentlyVisible;
                    keyboardHeight = currentHeight;
                    animateDockedField(currentHeight);
                    sendMessage("OnKeyboardAreaChanged", (currentlyVisible ? "1" : "0") + SEP + currentHeight);
                    int phase = resolveKeyboardPhase(wasVisible, currentlyVisible);
                    // This path has no animation, so duration and progress are 0, the easing code
                    // is 3 and the last flag is false.
                    sendKeyboardEvent(phase, 0, 0, screenWidth, currentHeight, 0f, KBE_EASE_IN_OUT, 0f, false);
                    // Since there is no animation, a phase 0 is followed at once by event 2 at the
                    // same height, and a phase 3 by event 4 at height 0, so every start also gets
                    // an end.
                    if (phase == KBP_WILL_SHOW) {
                        sendKeyboardEvent(KBP_DID_SHOW, 0, 0, screenWidth, currentHeight, 0f, KBE_EASE_IN_OUT, 0f, false);
                    } else if (phase == KBP_WILL_HIDE) {
                        sendKeyboardEvent(KBP_DID_HIDE, 0, 0, screenWidth, 0, 0f, KBE_EASE_IN_OUT, 0f, false);
                    }
                }
            }
        };
        probeView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Showing the popup is posted to the decor view, and the guard checks that this probe is
        // still the current one and that the decor has a window token.
        final View decor = activity.getWindow().getDecorView();
        decor.post(new Runnable() {
            @Override
            public void run() {
                // If the listener was stopped or restarted before this runs, keyboardProbe no
                // longer matches and the stale popup is never shown; a missing window token would
                // make showAtLocation fail.
                if (keyboardProbe == probe && decor.getWindowToken() != null) {
                    probe.showAtLocation(decor, Gravity.NO_GRAVITY, 0, 0);
                }
            }
        });
    }

    /**
     * Tracks the IME on API 30 and later through inset animation callbacks on the content view,
     * and also through applied insets on the root container when one exists.
     */
    private void startKeyboardListenerR() {
        if (insetsAnimationCallback != null) {
            return;
        }
        // Without the content view there is nothing to attach to; the method returns and leaves
        // insetsAnimationCallback null, so a later call tries again.
        final View contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (contentView == null) {
            return;
        }
        // DISPATCH_MODE_STOP keeps these animation callbacks from being dispatched to the content
        // view's children.
        WindowInsetsAnimation.Callback callback = new WindowInsetsAnimation.Callback(
                WindowInsetsAnimation.Callback.DISPATCH_MODE_STOP) {
            // onPrepare runs before the insets change, so the root insets still show the state
            // from before the animation; onStart compares against that saved state.
            @Override
            public void onPrepare(WindowInsetsAnimation animation) {
                if ((animation.getTypeMask() & WindowInsets.Type.ime()) == 0) {
                    return;
                }
                // The flag is set and any running docked-field animation is cancelled, so the
                // inset callbacks alone move the field during the IME animation.
                imeAnimationActive = true;
                UniTextNativeInput.this.cancelDockedFieldAnimation();
                WindowInsets insets = contentView.getRootWindowInsets();
                if (insets == null) {
                    preAnimationImeVisible = false;
                    return;
                }
                preAnimationImeVisible = insets.isVisible(WindowInsets.Type.ime());
            }

            // By onStart the root insets show the end state, so comparing them with the saved
            // pre-animation state gives the phase. The duration is converted to seconds, so 250 ms
            // becomes 0.25.
            @Override
            public WindowInsetsAnimation.Bounds onStart(WindowInsetsAnimation animation,
                                                        WindowInsetsAnimation.Bounds bounds) {
                if ((animation.getTypeMask() & WindowInsets.Type.ime()) == 0) {
                    return bounds;
                }
                WindowInsets insets = contentView.getRootWindowInsets();
                boolean visible = insets != null && insets.isVisible(WindowInsets.Type.ime());
                int height = insets != null
                        ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
                int phase = resolveKeyboardPhase(preAnimationImeVisible, visible);
                float duration = animation.getDurationMillis() / 1000f;
                int easing = mapInterpolatorToEasing(animation.getInterpolator());
                float progress = 0f;
                int screenWidth = UniTextNativeInput.this.getScreenWidth();
                sendKeyboardEvent(phase, 0, 0, screenWidth, height, duration, easing, progress, true);
                // When the phase is 0, visibility and the final height are published at the start
                // of the animation; in other cases the stored values change only in onEnd.
                if (phase == KBP_WILL_SHOW) {
                    keyboardVisible = true;
                    keyboardHeight = height;
                    sendMessage("OnKeyboardAreaChanged", "1" + SEP + height);
                }
                return bounds;
            }

            // Only the first running IME animation is used on each frame; it sends phase 1 with
            // the current inset height and interpolated fraction, and moves the docked field to
            // that height.
            @Override
            public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> runningAnimations) {
                for (WindowInsetsAnimation anim : runningAnimations) {
                    if ((anim.getTypeMask() & WindowInsets.Type.ime()) == 0) {
                        continue;
                    }
                    int height = insets.getInsets(WindowInsets.Type.ime()).bottom;
                    float progress = anim.getInterpolatedFraction();
                    float duration = anim.getDurationMillis() / 1000f;
                    int easing = mapInterpolatorToEasing(anim.getInterpolator());
                    int screenWidth = UniTextNativeInput.this.getScreenWidth();
                    sendKeyboardEvent(KBP_PROGRESS, 0, 0, screenWidth, height, duration, easing, progress, true);
                    anchorDockedField(height);
                    break;
                }
                return insets;
            }

            // Sends the end event (2 if the IME is now visible, 4 if not), stores the final state,
            // clears imeAnimationActive and sends the area message once more.
            @Override
            public void onEnd(WindowInsetsAnimation animation) {
                if ((animation.getTypeMask() & WindowInsets.Type.ime()) == 0) {
                    return;
                }
                WindowInsets insets = contentView.getRootWindowInsets();
                boolean visible = insets != null && insets.isVisible(WindowInsets.Type.ime());
                int height = insets != null
                        ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
                int endPhase = visible ? KBP_DID_SHOW : KBP_DID_HIDE;
                UniTextNativeInput.this.sendKeyboardEvent(endPhase, 0, 0, getScreenWidth(), height, 0f, KBE_EASE_IN_OUT, 0f, true);
                imeAnimationActive = false;
                keyboardVisible = visible;
                keyboardHeight = height;
                anchorDockedField(height);
                sendMessage("OnKeyboardAreaChanged", (visible ? "1" : "0") + SEP + height);
            }
        };
        contentView.setWindowInsetsAnimationCallback(callback);
        insetsAnimationCallback = callback;

        // The applied-insets listener is added only if the root container already exists;
        // showTransparentInternal creates it before starting the listener. requestApplyInsets asks
        // for a fresh inset pass so the listener gets the current state.
        if (rootContainer != null) {
            rootContainer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    handleAppliedImeInsets(insets);
                    return insets;
                }
            });
            rootContainer.requestApplyInsets();
        }
    }

    /**
     * On API 30 and later both stop routines run. The legacy one checks its own fields for null
     * first, so it is harmless when no probe was started.
     */
    private void stopKeyboardListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            stopKeyboardListenerR();
        }
        stopKeyboardListenerLegacy();
    }

    private void stopKeyboardListenerLegacy() {
        if (layoutListener != null && keyboardProbeView != null) {
            ViewTreeObserver vto = keyboardProbeView.getViewTreeObserver();
            // A ViewTreeObserver that is no longer alive throws on removal, so the listener is
            // removed only from a live observer; the field is cleared either way.
            if (vto.isAlive()) {
                vto.removeOnGlobalLayoutListener(layoutListener);
            }
        }
        layoutListener = null;
        if (keyboardProbe != null) {
            keyboardProbe.dismiss();
            keyboardProbe = null;
        }
        keyboardProbeView = null;
    }

    /**
     * The null check makes repeat calls do nothing. Removing the callback and the insets listener,
     * then clearing the field, lets startKeyboardListenerR install again later.
     */
    private void stopKeyboardListenerR() {
        if (insetsAnimationCallback == null) {
            return;
        }
        View contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (contentView != null) {
            contentView.setWindowInsetsAnimationCallback(null);
        }
        if (rootContainer != null) {
            rootContainer.setOnApplyWindowInsetsListener(null);
        }
        insetsAnimationCallback = null;
        imeAnimationActive = false;
    }

    /**
     * Session id and epoch are read before abortInputInternal runs, so the fault report names the
     * session being torn down. A failure during abort is logged and swallowed so the report is
     * always sent.
     */
    private void terminateActiveInput(Throwable failure) {
        int sessionId = activeSessionId();
        int epoch = isNativeField ? nativeProducerEpoch : transparentEpoch;
        Log.e(TAG, "Native input transport failed.", failure);
        try {
            abortInputInternal(sessionId);
        } catch (Throwable cleanupFailure) {
            Log.e(TAG, "Native input transport cleanup failed.", cleanupFailure);
        }
        reportInputFault(sessionId, epoch, failure);
    }

    /**
     * Tears everything down after a failed Activity rebind. Each cleanup step has its own
     * try/catch so one failure cannot skip the steps after it.
     */
    private void terminateFailedActivityRebind(Activity activity, int sessionId, int epoch, Throwable failure) {
        Log.e(TAG, "Native input Activity rebind failed.", failure);
        try {
            removeDeferredActivityActions(sessionId);
        } catch (Throwable cleanupFailure) {
            Log.e(TAG, "Deferred input transaction cleanup failed.", cleanupFailure);
        }
        try {
            hideInternal();
        } catch (Throwable cleanupFailure) {
            Log.e(TAG, "Native input teardown after Activity rebind failed.", cleanupFailure);
        }
        try {
            stopKeyboardListener();
        } catch (Throwable cleanupFailure) {
            Log.e(TAG, "Native input listener cleanup failed.", cleanupFailure);
        }
        try {
            cancelDockedFieldAnimation();
        } catch (Throwable cleanupFailure) {
            Log.e(TAG, "Native input animation cleanup failed.", cleanupFailure);
        }
        try {
            restoreSoftInputAdjust();
        } catch (Throwable cleanupFailure) {
            Log.e(TAG, "Native input window-state restoration failed.", cleanupFailure);
        }
        try {
            detachFromParent(rootContainer);
        } catch (Throwable cleanupFailure) {
            Log.e(TAG, "Native input root cleanup after Activity rebind failed.", cleanupFailure);
        }
        // Every session, native, transparent, keyboard and rebind field goes back to its starting
        // value, which leaves the object as if no input had ever been shown.
        rootContainer = null;
        activeView = null;
        nativeField = null;
        nativeFieldRoot = null;
        nativeFieldPresenter = null;
        nativeFieldContext = null;
        nativeFieldPresentation = null;
        nativeSessionId = 0;
        nativeProducerEpoch = 0;
        nativeRevision = 0;
        authorityRevision = 0;
        nativeInputType = 0;
        nativeImeOptions = 0;
        // -1 matches the field's starting value for nativeAutofillHint.
        nativeAutofillHint = -1;
        nativeWraps = false;
        nativeAcceptsNewlines = false;
        nativeReturnKey = RETURN_KEY_DEFAULT;
        nativeReadOnly = false;
        nativeCopyAllowed = false;
        nativePasswordMode = false;
        inFlightNativeEvent = null;
        activeNativeOperation = null;
        replayingNativeOperations = false;
        suppressNativeEvents = false;
        nativeOperations.clear();
        transparentSessionId = 0;
        transparentEpoch = 0;
        transparentRevision = 0;
        transparentInputConnection = null;
        try {
            sharedEditable.clear();
            sharedEditable.clearSpans();
            Selection.setSelection(sharedEditable, 0);
        } catch (Throwable cleanupFailure) {
            Log.e(TAG, "Transparent input state cleanup failed.", cleanupFailure);
        }
        inputProducerFrozen = false;
        quiesceRequestId = 0;
        quiesceBarrierDispatched = false;
        frozenNativeText = null;
        nativeMappingText = null;
        isNativeField = false;
        hasPendingRect = false;
        dockedFieldBottom = 0;
        keyboardVisible = false;
        keyboardHeight = 0;
        activityRebindPending = false;
        activityRebindFrozen = false;
        producerFrozenBeforeRebind = false;
        keyboardVisibleBeforeRebind = false;
        rebindSourceActivity = null;
        deferredActivitySessionId = 0;
        // Actions still queued after removeDeferredActivityActions are cancelled one by one and
        // not just dropped.
        while (!deferredActivityActions.isEmpty()) {
            deferredActivityActions.removeFirst().cancel();
        }
        clearRebindAttachListener();
        // The new Activity is stored only after all cleanup, and the fault is reported last, once
        // the state is already reset.
        this.activity = activity;
        reportInputFault(sessionId, epoch, failure);
    }

    /**
     * Static entry point that applies new settings to the native field of a session. It builds the
     * presentation and resolves the presenter before looking up the current instance, so an
     * invalid presenter id throws before any transaction starts.
     */
    public static void updateNativeField(int sessionId,
                                         int authorityRevision,
                                         int inputType,
                                         int imeOptions,
                                         int returnKey,
                                         boolean isMultiline,
                                         boolean acceptsNewlines,
                                         boolean isReadOnly,
                                         boolean allowCopy,
                                         boolean passwordMode,
                                         int autofillHint,
                                         String presenterId,
                                         String placeholder,
                                         String identifier,
                                         String presenterData) {
        // Null strings become empty, and the presenter id is checked in the
        // NativeFieldPresentation constructor.
        NativeFieldPresentation presentation =
                new NativeFieldPresentation(
                        presenterId,
                        placeholder,
                        identifier,
                        presenterData);
        NativeFieldPresenter presenter =
                resolvePresenter(presentation.presenterId);
        UniTextNativeInput owner = requireCurrent();
        // The parameters are effectively final, so the anonymous Runnable can capture them and
        // pass the values through unchanged when the transaction runs it.
        owner.runInputTransaction(sessionId, true, new Runnable() {
            @Override
            public void run() {
                owner.updateNativeFieldInternal(
                        sessionId,
                        authorityRevision,
                        inputType,
                        imeOptions,
                        returnKey,
                        isMultiline,
                        acceptsNewlines,
                        isReadOnly,
                        allowCopy,
                        passwordMode,
                        autofillHint,
                        presenter,
                        presentation);
            }
        });
    }

    /**
     * One change reported out of the replica, where kind is one of the five constants below. Every
     * kind except BARRIER requires acknowledgement. revision and modifiers are the only non-final
     * fields, so they can be assigned after construction.
     */
    private static final class NativeFieldEvent {
        private static final int EDIT = 0;
        private static final int COMPOSITION = 1;
        private static final int SELECTION = 2;
        private static final int ACTION = 3;
        private static final int BARRIER = 4;

        private final int kind;
        private final int phase;
        private final int start;
        private final int length;
        private final int selectionStart;
        private final int selectionEnd;
        private final int cursor;
        private final String text;
        private final int requestId;
        private int revision;
        private int modifiers;

        private boolean requiresAcknowledgement() {
            return kind != BARRIER;
        }

        private NativeFieldEvent(
                int kind,
                int phase,
                int start,
                int length,
                int selectionStart,
                int selectionEnd,
                int cursor,
                String text) {
            // Events built without a request id get requestId 0.
            this(
                    kind,
                    phase,
                    start,
                    length,
                    selectionStart,
                    selectionEnd,
                    cursor,
                    text,
                    0);
        }

        private NativeFieldEvent(
                int kind,
                int phase,
                int start,
                int length,
                int selectionStart,
                int selectionEnd,
                int cursor,
                String text,
                int requestId) {
            this.kind = kind;
            this.phase = phase;
            this.start = start;
            this.length = length;
            this.selectionStart = selectionStart;
            this.selectionEnd = selectionEnd;
            this.cursor = cursor;
            this.text = text == null ? "" : text;
            this.requestId = requestId;
        }
    }

    /**
     * Runs entirely on the caller's thread against the current replica. The order is validate, let
     * the presenter update under mutation capture, verify the view hierarchy, configure semantics,
     * lay out, then commit the stored fields and restart input if anything changed.
     */
    private void updateNativeFieldInternal(
            int sessionId,
            int revision,
            int inputType,
            int imeOptions,
            int returnKey,
            boolean wraps,
            boolean acceptsNewlines,
            boolean readOnly,
            boolean copyAllowed,
            boolean passwordMode,
            int autofillHint,
            NativeFieldPresenter presenter,
            NativeFieldPresentation presentationModel) {
        if (!isNativeField
                || nativeSessionId != sessionId
                || nativeField == null) {
            throw new IllegalStateException(
                    "Update requires the exact active native field session.");
        }
        // Equal revisions pass: with authorityRevision 5, revision 5 is accepted and revision 4
        // throws.
        if (revision < authorityRevision) {
            throw new IllegalStateException(
                    "A native field update cannot move authority backwards.");
        }
        // Compared by reference, so an equal but distinct presenter object is still rejected.
        if (presenter != nativeFieldPresenter) {
            throw new IllegalArgumentException(
                    "Changing a native field presenter requires replacement.");
        }

        // True only on the read-only to editable transition, never the reverse.
        boolean becameEditable = nativeReadOnly
                && !readOnly;
        // copyAllowed and autofillHint are left out of policyChanged. copyAllowed only forces a
        // new context, and autofillHint alone changes neither the context nor the restart
        // decision.
        boolean policyChanged =
                inputType != nativeInputType
                || imeOptions != nativeImeOptions
                || returnKey != nativeReturnKey
                || wraps != nativeWraps
                || acceptsNewlines != nativeAcceptsNewlines
                || readOnly != nativeReadOnly
                || passwordMode != nativePasswordMode;
        // The previous context object is reused unless one of the values it carries has changed.
        NativeFieldContext nextContext = policyChanged
                || copyAllowed != nativeCopyAllowed
                ? new NativeFieldContext(
                        this,
                        sessionId,
                        wraps,
                        acceptsNewlines,
                        returnKey,
                        readOnly,
                        copyAllowed,
                        passwordMode)
                : nativeFieldContext;
        // Taken before the presenter runs. It brackets the presenter's mutation capture and is the
        // restore point, including its typeface, if a later step fails.
        ReplicaState presentationSnapshot =
                new ReplicaState(nativeField);
        // Saved so the flag returns to the caller's value instead of being forced off, which keeps
        // nested callers consistent.
        boolean previousSuppression =
                nativeField.suppressCallbacks;
        boolean presentationChanged;
        boolean semanticsChanged;
        // Read once, so the layout and dockedFieldBottom use the same value even if the volatile
        // field changes in the meantime.
        final int fieldBottom = keyboardHeight;

        nativeField.suppressCallbacks = true;
        try {
            // The matching end call sits in a finally, so capture always closes even when the
            // presenter throws.
            nativeField.beginPresenterMutationCapture(
                    presentationSnapshot);
            try {
                presenter.update(
                        nativeFieldRoot,
                        nativeField,
                        nextContext,
                        presentationModel);
            } finally {
                nativeField.endPresenterMutationCapture(
                        presentationSnapshot);
            }
            // The presenter may restyle views but may not detach the root from rootContainer or
            // move the native field out of it.
            if (nativeFieldRoot.getParent() != rootContainer
                    || !containsView(
                    nativeFieldRoot,
                    nativeField)) {
                throw new IllegalStateException(
                        "A native field presenter changed the presented view hierarchy.");
            }
            // Uses the field's current typeface, so a typeface set by the presenter survives; the
            // rollback path uses the snapshot's typeface instead.
            semanticsChanged = nativeField.configureSemantics(
                    inputType,
                    imeOptions,
                    wraps,
                    acceptsNewlines,
                    returnKey,
                    readOnly,
                    copyAllowed,
                    passwordMode,
                    autofillHint,
                    presentationSnapshot,
                    nativeField.getTypeface());
            presentationChanged = layoutPresentedField(
                    presenter,
                    nativeFieldRoot,
                    nativeField,
                    fieldBottom);
        } catch (Throwable failure) {
            // The stored native* fields have not been overwritten yet, so reapplying them restores
            // the last committed semantics. A failure while restoring is only logged, and the
            // original failure is the one rethrown.
            try {
                nativeField.configureSemantics(
                        nativeInputType,
                        nativeImeOptions,
                        nativeWraps,
                        nativeAcceptsNewlines,
                        nativeReturnKey,
                        nativeReadOnly,
                        nativeCopyAllowed,
                        nativePasswordMode,
                        nativeAutofillHint,
                        presentationSnapshot,
                        presentationSnapshot.typeface);
            } catch (Throwable restoreFailure) {
                Log.e(
                        TAG,
                        "Native field semantic restoration failed.",
                        restoreFailure);
            }
            throw propagate(failure);
        } finally {
            // Runs on success and failure alike.
            nativeField.suppressCallbacks = previousSuppression;
        }

        // Committed only after every step above succeeded; a throw leaves all of these at their
        // previous values.
        nativeInputType = inputType;
        nativeImeOptions = imeOptions;
        nativeAutofillHint = autofillHint;
        nativeWraps = wraps;
        nativeAcceptsNewlines = acceptsNewlines;
        nativeReturnKey = returnKey;
        nativeReadOnly = readOnly;
        nativeCopyAllowed = copyAllowed;
        nativePasswordMode = passwordMode;
        nativeFieldContext = nextContext;
        authorityRevision = revision;
        nativeFieldPresentation = presentationModel;
        // Records the keyboard height that the layout used.
        dockedFieldBottom = fieldBottom;

        // A changed input policy, semantics or layout restarts the input
        // session; the keyboard is shown only when the field stops being
        // read-only.
        if (policyChanged
                || presentationChanged
                || semanticsChanged) {
            restartNativeFieldInput();
        }
        // Checked after any restart, so the keyboard request follows the reconfigured session.
        if (becameEditable) {
            showSoftInput(nativeField);
        }
    }

    private void runWhenActivityReady(
            int sessionId,
            Runnable action) {
        // Same as the three-argument form with no cancellation callback.
        runWhenActivityReady(sessionId, action, null);
    }

    /**
     * Callable from any thread. If no activity is available it throws at once on the caller's
     * thread instead of queuing.
     */
    private void runWhenActivityReady(
            int sessionId,
            Runnable action,
            Runnable cancellation) {
        Activity ready = activity != null
                ? activity
                : UnityPlayer.currentActivity;
        if (ready == null) {
            throw new IllegalStateException(
                    "Unity has no active Activity.");
        }
        ready.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The rebind check happens when the runnable runs on the UI thread, not when it is
                // posted, so a rebind that starts in between still defers the action.
                if (activityRebindPending) {
                    // Queue the action until the activity is bound again.
                    if (sessionId != 0) {
                        // Example: queuing session 7 and then session 0 tags both entries with 7,
                        // because session 0 inherits the latest non-zero id.
                        deferredActivitySessionId =
                                sessionId;
                    }
                    deferredActivityActions.addLast(
                            new DeferredActivityAction(
                                    sessionId == 0
                                            ? deferredActivitySessionId
                                            : sessionId,
                                    action,
                                    cancellation));
                } else {
                    // On this path the cancellation callback is never used.
                    action.run();
                }
            }
        });
    }

    /**
     * One recorded IME or internal operation, replayed on the UI thread by apply. What first,
     * second and text mean depends on kind. The base* fields snapshot the replica at record time,
     * and handled holds the outcome of the replay.
     */
    private static final class ReplicaOperation {
        private static final int SET_COMPOSING_TEXT = 0;
        private static final int SET_COMPOSING_REGION = 1;
        private static final int COMMIT_TEXT = 2;
        private static final int FINISH_COMPOSING = 3;
        private static final int DELETE_SURROUNDING = 4;
        private static final int SET_SELECTION = 5;
        private static final int ACTION = 6;
        private static final int RAW_EDIT = 7;
        private static final int APPLIED_SELECTION = 8;
        private static final int QUIESCE = 9;
        private static final int DELETE_SURROUNDING_CODE_POINTS = 10;

        private final int kind;
        private final int first;
        private final int second;
        private final String text;
        private final ArrayDeque<NativeFieldEvent> events =
                new ArrayDeque<>();
        private String baseText;
        private int baseSelectionStart;
        private int baseSelectionEnd;
        private String baseCompositionText;
        private int baseCompositionCursor;
        private boolean handled;

        /**
         * Does nothing unless a composition is active. The cursor is stored relative to the
         * composing start: for a span 4..9 and a selection end of 7, the text has length 5 and the
         * cursor is 3; a selection end of 12 clamps to 5.
         */
        private void captureCompositionBase(ReplicaEditText field) {
            if (!field.compositionActive) {
                return;
            }
            Editable text = field.getText();
            int start = BaseInputConnection.getComposingSpanStart(text);
            int end = BaseInputConnection.getComposingSpanEnd(text);
            // A missing span (-1 bounds) leaves baseCompositionText null, which later disables
            // composition restoration for this operation.
            if (start >= 0 && end >= start) {
                baseCompositionText = text.subSequence(start, end).toString();
                baseCompositionCursor = clamp(
                        field.getSelectionEndSafe() - start,
                        0,
                        baseCompositionText.length());
            }
        }

        /**
         * Only kinds with absolute positions record a text base; for the others baseText stays
         * null and mapPosition only clamps.
         */
        private void captureMappingBase(
                UniTextNativeInput host,
                ReplicaEditText field) {
            if (!needsPositionMapping()) {
                return;
            }
            baseText = host.captureNativeMappingText(field.getText());
            baseSelectionStart = field.getSelectionStartSafe();
            baseSelectionEnd = field.getSelectionEndSafe();
        }

        /**
         * These kinds carry absolute offsets in first and second, which go stale once the text
         * changes. The other kinds are relative to the selection or carry text only.
         */
        private boolean needsPositionMapping() {
            return kind == SET_COMPOSING_REGION
                    || kind == SET_SELECTION
                    || kind == RAW_EDIT
                    || kind == APPLIED_SELECTION;
        }

        /**
         * When restoreComposition is false, positions are used as given, and RAW_EDIT and
         * APPLIED_SELECTION are only marked handled. When it is true, a composition captured at
         * record time is recreated if the field lost it, and absolute positions are mapped onto
         * the current text.
         */
        private void apply(
                UniTextNativeInput host,
                ReplicaInputConnection connection,
                boolean restoreComposition) {
            ReplicaEditText field = host.nativeField;
            if (field == null) {
                throw new IllegalStateException(
                        "A native field operation has no active replica.");
            }
            if (kind == QUIESCE) {
                if (restoreComposition
                        && baseCompositionText != null
                        && !field.compositionActive) {
                    if (connection == null) {
                        throw new IllegalStateException(
                                "A queued quiesce has no InputConnection.");
                    }
                    host.restoreNativeComposition(
                            connection,
                            baseCompositionText,
                            baseCompositionCursor);
                }
                // first selects whether an active composition is committed
                // (1) or cancelled (2) before the barrier.
                if (first == COMPOSITION_COMMIT && field.compositionActive) {
                    field.commitActiveComposition();
                } else if (first == COMPOSITION_CANCEL && field.compositionActive) {
                    field.applyCompositionCancel();
                }
                // The barrier goes out only after the composition step, carrying second as its
                // argument.
                host.sendNativeBarrier(second);
                handled = true;
                return;
            }
            if (kind == ACTION) {
                if (restoreComposition
                        && baseCompositionText != null
                        && !field.compositionActive) {
                    if (connection == null) {
                        throw new IllegalStateException(
                                "A queued action has no InputConnection.");
                    }
                    host.restoreNativeComposition(
                            connection,
                            baseCompositionText,
                            baseCompositionCursor);
                }
                // text and first go straight to the field, so an action is never position-mapped.
                field.applyAction(text, first);
                handled = true;
                return;
            }
            if (kind == RAW_EDIT) {
                // Replay the edit directly on the replica, mapped onto its
                // current text.
                handled = true;
                // Without restoreComposition the raw edit counts as handled but does not touch the
                // replica at all.
                if (!restoreComposition) {
                    return;
                }
                int start = mapPosition(
                        baseText,
                        field.getText(),
                        first,
                        baseSelectionEnd,
                        field.getSelectionEndSafe());
                // second is a length here: the end comes from mapping first + second, not from
                // mapping second alone.
                int end = mapPosition(
                        baseText,
                        field.getText(),
                        first + second,
                        baseSelectionEnd,
                        field.getSelectionEndSafe());
                start = clamp(start, 0, field.length());
                // Clamping end to at least start keeps the replace range valid even if mapping
                // crosses the two ends.
                end = clamp(end, start, field.length());
                field.suppressCallbacks = true;
                try {
                    // Example with unchanged text: first 3, second 2 and text "xy" replace 3..5
                    // and leave the cursor at 5.
                    field.getText().replace(start, end, text);
                    field.setSelection(clamp(
                            start + text.length(),
                            0,
                            field.length()));
                } finally {
                    field.suppressCallbacks = false;
                }
                // Reported explicitly because the edit ran with callbacks suppressed; it sends the
                // mapped range, the inserted text and the resulting selection.
                host.sendNativeEdit(
                        start,
                        end - start,
                        text,
                        field.getSelectionStartSafe(),
                        field.getSelectionEndSafe());
                return;
            }
            if (kind == APPLIED_SELECTION) {
                handled = true;
                if (!restoreComposition) {
                    return;
                }
                int start = mapPosition(
                        baseText,
                        field.getText(),
                        first,
                        baseSelectionEnd,
                        field.getSelectionEndSafe());
                int end = mapPosition(
                        baseText,
                        field.getText(),
                        second,
                        baseSelectionEnd,
                        field.getSelectionEndSafe());
                field.suppressCallbacks = true;
                try {
                    // Each end is clamped on its own and their order is not enforced, so a
                    // reversed selection stays reversed.
                    field.setSelection(
                            clamp(start, 0, field.length()),
                            clamp(end, 0, field.length()));
                } finally {
                    field.suppressCallbacks = false;
                }
                host.sendNativeSelection(
                        field.getSelectionStartSafe(),
                        field.getSelectionEndSafe());
                return;
            }
            // From here on, every kind goes through the InputConnection.
            if (connection == null) {
                throw new IllegalStateException(
                        "A queued IME operation has no InputConnection.");
            }
            // Kinds that set a composition or commit text themselves skip the restore, because
            // they replace the composition anyway.
            if (restoreComposition
                    && baseCompositionText != null
                    && !field.compositionActive
                    && kind != SET_COMPOSING_TEXT
                    && kind != SET_COMPOSING_REGION
                    && kind != COMMIT_TEXT) {
                host.restoreNativeComposition(
                        connection,
                        baseCompositionText,
                        baseCompositionCursor);
            }
            switch (kind) {
                case SET_COMPOSING_TEXT:
                    handled = connection.applySetComposingText(
                            text,
                            first);
                    return;
                case SET_COMPOSING_REGION: {
                    int start = first;
                    int end = second;
                    // Only mapped on replay; a direct call uses the region exactly as the IME sent
                    // it.
                    if (restoreComposition) {
                        start = mapPosition(
                                baseText,
                                field.getText(),
                                first,
                                baseSelectionEnd,
                                field.getSelectionEndSafe());
                        end = mapPosition(
                                baseText,
                                field.getText(),
                                second,
                                baseSelectionEnd,
                                field.getSelectionEndSafe());
                    }
                    handled = connection.applySetComposingRegion(
                            start,
                            end);
                    return;
                }
                case COMMIT_TEXT:
                    handled = connection.applyCommitText(
                            text,
                            first);
                    return;
                case FINISH_COMPOSING:
                    handled = connection.applyFinishComposingText();
                    return;
                // The lengths before and after are relative to the selection, so they are not
                // mapped.
                case DELETE_SURROUNDING:
                    handled = connection.applyDeleteSurroundingText(
                            first,
                            second);
                    return;
                case DELETE_SURROUNDING_CODE_POINTS:
                    handled = connection
                            .applyDeleteSurroundingTextInCodePoints(
                                    first,
                                    second);
                    return;
                case SET_SELECTION: {
                    int start = first;
                    int end = second;
                    if (restoreComposition) {
                        start = mapPosition(
                                baseText,
                                field.getText(),
                                first,
                                baseSelectionEnd,
                                field.getSelectionEndSafe());
                        end = mapPosition(
                                baseText,
                                field.getText(),
                                second,
                                baseSelectionEnd,
                                field.getSelectionEndSafe());
                    }
                    handled = connection.applySetSelection(
                            start,
                            end);
                    return;
                }
                default:
                    throw new IllegalStateException(
                            "Unknown native field operation kind: "
                                    + kind);
            }
        }

        /**
         * Maps an offset in oldText to currentText by trimming their common prefix and suffix.
         * Example: in "hello world" to "hello brave world", the prefix is 6 and the suffix is 5;
         * position 2 stays 2, and position 8 becomes 17 - 3 = 14, the same 'r'.
         */
        private static int mapPosition(
                String oldText,
                CharSequence currentText,
                int position,
                int oldSelectionEnd,
                int currentSelectionEnd) {
            // With no captured base, the position can only be clamped to the current length.
            if (oldText == null) {
                return clamp(position, 0, currentText.length());
            }

            int oldLength = oldText.length();
            int currentLength = currentText.length();
            int boundedPosition = clamp(position, 0, oldLength);
            int common = Math.min(oldLength, currentLength);
            int prefix = 0;
            while (prefix < common
                    && oldText.charAt(prefix)
                    == currentText.charAt(prefix)) {
                ++prefix;
            }

            int suffix = 0;
            // The suffix is limited to common - prefix, so the prefix and suffix never overlap in
            // either string.
            while (suffix < common - prefix
                    && oldText.charAt(oldLength - suffix - 1)
                    == currentText.charAt(
                            currentLength - suffix - 1)) {
                ++suffix;
            }

            if (boundedPosition <= prefix) {
                return boundedPosition;
            }
            // Positions in the unchanged suffix keep their distance from the end of the text.
            if (boundedPosition >= oldLength - suffix) {
                return currentLength
                        - (oldLength - boundedPosition);
            }

            // Inside the changed middle, keep the position's offset from the
            // selection end, bounded by the unchanged prefix and suffix.
            return clamp(
                    currentSelectionEnd
                            + boundedPosition
                            - oldSelectionEnd,
                    prefix,
                    currentLength - suffix);
        }

        private ReplicaOperation(int kind, int first, int second, String text) {
            this.kind = kind;
            this.first = first;
            this.second = second;
            this.text = text == null ? "" : text;
        }
    }

    /**
     * A full-editor BaseInputConnection (super with true) tied to one session and epoch; deletion
     * results are reported to the host instead of being left implicit.
     * Mirrors IME edits into its own Editable and reports each edit as a message. Every public
     * override returns true without doing anything when canProduce fails, so a stale connection
     * still looks successful to the IME.
     */
    private static class UniTextInputConnection
            extends BaseInputConnection {
        /**
         * The buffer that all BaseInputConnection edits act on. Composing spans and selection are
         * read from it.
         */
        private final Editable editable;
        /**
         * Copied into every message this connection sends. isCurrent compares them with the
         * owner's values.
         */
        private final int sessionId;
        private final int epoch;

        UniTextInputConnection(
                View view,
                Editable editable,
                int sessionId,
                int epoch) {
            super(view, true);
            this.editable = editable;
            this.sessionId = sessionId;
            this.epoch = epoch;
        }

        /**
         * The static host is dereferenced only when isCurrent() returns true, because of
         * short-circuit evaluation.
         */
        private boolean canProduce() {
            UniTextNativeInput host = instance;
            return isCurrent()
                    && !host.inputProducerFrozen;
        }

        /**
         * Deletes only inside the composing span. Example: for a span 2..6 and a cursor at 4
         * moving backward, it deletes 3..4 and leaves the cursor at 3; a surrogate pair is removed
         * whole. At the span edge nothing is deleted, but the mutation is still reported and the
         * method returns true.
         */
        private boolean deleteHardwareComposition(
                Editable text,
                boolean backward) {
            int compositionStart =
                    BaseInputConnection.getComposingSpanStart(text);
            int compositionEnd =
                    BaseInputConnection.getComposingSpanEnd(text);
            // Clamping the selection into the span keeps any deletion from reaching text outside
            // the composition.
            int selectionStart = clamp(
                    Selection.getSelectionStart(text),
                    compositionStart,
                    compositionEnd);
            int selectionEnd = clamp(
                    Selection.getSelectionEnd(text),
                    compositionStart,
                    compositionEnd);
            int deleteStart = Math.min(selectionStart, selectionEnd);
            int deleteEnd = Math.max(selectionStart, selectionEnd);
            // A collapsed selection deletes one code point inside the
            // composition, before or after the cursor.
            if (deleteStart == deleteEnd && backward
                    && deleteStart > compositionStart) {
                deleteStart = Character.offsetByCodePoints(
                        text,
                        deleteStart,
                        -1);
            } else if (deleteStart == deleteEnd
                    && !backward
                    && deleteEnd < compositionEnd) {
                deleteEnd = Character.offsetByCodePoints(
                        text,
                        deleteEnd,
                        1);
            }
            if (deleteStart < deleteEnd) {
                text.delete(deleteStart, deleteEnd);
                Selection.setSelection(text, deleteStart);
            }
            reportCompositionMutation(text, true);
            return true;
        }

        /**
         * Predicts the range BaseInputConnection will delete, delegates to it, and then, unless a
         * composition mutation was reported, derives the replacement from the length change.
         * Example: "abcdef" with the cursor at 3 and before 2, after 1 gives range 1..4; the
         * length drops to 3, so replacementLength is 0 and it sends (1, 3, "").
         */
        private boolean deleteText(int before, int after) {
            Editable text = getEditable();
            // With no editable there is nothing to change, and the call still reports success.
            if (text == null) {
                return true;
            }
            int length = text.length();
            // Clamped and ordered with min and max below, so a reversed selection yields the same
            // range.
            int selectionStart = clamp(
                    Selection.getSelectionStart(text), 0, length);
            int selectionEnd = clamp(
                    Selection.getSelectionEnd(text), 0, length);
            int deleteStart =
                    Math.max(0, Math.min(selectionStart, selectionEnd) - before);
            int deleteEnd = Math.min(
                    length,
                    Math.max(selectionStart, selectionEnd) + after);
            int oldRangeLength = deleteEnd - deleteStart;
            // Sampled before delegating, because the delegate may end or change the composition.
            boolean compositionBefore = hasComposingSpan(text);

            boolean handled = super.deleteSurroundingText(before, after);
            // When the composition path reports the change, the range-based report below is
            // skipped to avoid a second report.
            if (reportCompositionMutation(text, compositionBefore)) {
                return handled;
            }

            // Assumes the text outside the old range is unchanged, so whatever length remains in
            // its place is the replacement.
            int replacementLength = text.length() - (length - oldRangeLength);
            int replacementStart = deleteStart;
            int replacementEnd = deleteStart + replacementLength;
            if (replacementLength < 0 || replacementEnd > text.length()) {
                throw new IllegalStateException(
                        "The IME mutated text outside its surrounding range.");
            }
            // Nothing is sent when the length is unchanged; for example, before and after both 0
            // delete nothing.
            if (replacementLength != oldRangeLength) {
                sendTextReplacement(
                        replacementStart,
                        oldRangeLength,
                        text.subSequence(replacementStart, replacementEnd)
                                .toString());
            }
            return handled;
        }

        @Override
        public Editable getEditable() {
            return editable;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // Returning true on refusal keeps the IME from retrying or falling back on its own.
            if (!canProduce()) {
                return true;
            }
            Editable editable = getEditable();
            // Composition and selection are captured before super.commitText, because the commit
            // replaces the composing span or the selection.
            boolean hadComposition = editable != null
                    && BaseInputConnection.getComposingSpanStart(editable) >= 0;
            int sourceLength = editable == null ? 0 : editable.length();
            int selectionStart = editable == null ? 0
                    : clamp(Selection.getSelectionStart(editable), 0, sourceLength);
            int selectionEnd = editable == null ? 0
                    : clamp(Selection.getSelectionEnd(editable), 0, sourceLength);
            // The newline is not written to the Editable. Key 25 is the Enter identifier from
            // mapKeyEvent, and 0 means no modifiers.
            if (!hadComposition && text != null && text.length() == 1 && text.charAt(0) == '\n') {
                // A bare newline is forwarded as an Enter key press.
                sendTransparentMessage(
                        sessionId,
                        epoch,
                        "OnKeyDown",
                        NKC_RETURN + "\u001f" + "0");
                return true;
            }
            super.commitText(text, newCursorPosition);
            String committed = text == null ? "" : text.toString();
            // Any commit that ends a composition is reported as text, even an empty one, so the
            // receiver replaces the composed run. An empty commit with no composition but a
            // selection is sent as a deletion instead. For example, selection 5..2 becomes a
            // replacement at 2 that removes 3 units and inserts nothing.
            if (hadComposition || !committed.isEmpty()) {
                sendTransparentMessage(sessionId, epoch, "OnTextInput", committed);
            } else if (selectionStart != selectionEnd) {
                sendTextReplacement(
                        Math.min(selectionStart, selectionEnd),
                        Math.abs(selectionEnd - selectionStart),
                        "");
            }
            // OnCompositionEnded is sent after the text, so the receiver sees the final text
            // before the composition closes.
            if (hadComposition) {
                sendTransparentMessage(sessionId, epoch, "OnCompositionEnded", "");
            }
            return true;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            if (!canProduce()) {
                return true;
            }
            Editable editable = getEditable();
            // A composition ends when there was a span before the super call and none after it. In
            // that case only OnCompositionEnded is sent, with no snapshot.
            boolean hadComposition = hasComposingSpan(editable);
            boolean result = super.setComposingText(text, newCursorPosition);
            if (!sendCompositionSnapshot(editable) && hadComposition) {
                sendTransparentMessage(sessionId, epoch, "OnCompositionEnded", "");
            }
            return result;
        }

        @Override
        public boolean setComposingRegion(int start, int end) {
            if (!canProduce()) {
                return true;
            }
            Editable editable = getEditable();
            // Captured before super.setComposingRegion, so that a region request which clears the
            // span can still be reported as an ended composition.
            boolean hadComposition = editable != null
                    && BaseInputConnection.getComposingSpanStart(editable) >= 0;
            boolean result = super.setComposingRegion(start, end);
            if (editable == null) {
                return result;
            }
            int compositionStart = BaseInputConnection.getComposingSpanStart(editable);
            int compositionEnd = BaseInputConnection.getComposingSpanEnd(editable);
            if (compositionStart < 0 || compositionEnd < 0) {
                if (hadComposition) {
                    sendTransparentMessage(sessionId, epoch, "OnCompositionEnded", "");
                }
                return result;
            }
            // The new composing range is reported as a selection in engine coordinates, followed
            // by a snapshot of its text and clauses.
            int windowStart = instance != null ? instance.contextWindowStart : 0;
            int contextVersion = instance != null ? instance.contextVersion : 0;
            sendTransparentMessage(
                    sessionId,
                    epoch,
                    "OnSelectionChanged",
                    contextVersion
                            + "\u001f"
                            + (compositionStart + windowStart)
                            + "\u001f"
                            + (compositionEnd + windowStart));
            sendCompositionSnapshot(editable);
            return result;
        }

        @Override
        public boolean finishComposingText() {
            if (!canProduce()) {
                return true;
            }
            Editable editable = getEditable();
            // The composed text is read and sent before super.finishComposingText, which removes
            // the span and with it the range.
            boolean hadComposition = false;
            if (editable != null) {
                int start = BaseInputConnection.getComposingSpanStart(editable);
                int end = BaseInputConnection.getComposingSpanEnd(editable);
                if (start >= 0 && end >= start) {
                    sendTransparentMessage(
                            sessionId,
                            epoch,
                            "OnTextInput",
                            editable.subSequence(start, end).toString());
                    hadComposition = true;
                }
            }
            boolean result = super.finishComposingText();
            if (hadComposition) {
                sendTransparentMessage(sessionId, epoch, "OnCompositionEnded", "");
            }
            return result;
        }

        /**
         * Commits any pending composition without the canProduce gate. Only the connection that
         * isCurrent accepts may call it; any other throws IllegalStateException. It sends through
         * emitTransparentMessage instead of sendTransparentMessage, in the same order as
         * finishComposingText, and ignores the result of the super call.
         */
        void finishComposingForQuiesce() {
            if (!isCurrent()) {
                throw new IllegalStateException(
                        "Composition commit requires the current InputConnection.");
            }
            Editable editable = getEditable();
            boolean hadComposition = false;
            if (editable != null) {
                int start = BaseInputConnection.getComposingSpanStart(editable);
                int end = BaseInputConnection.getComposingSpanEnd(editable);
                if (start >= 0 && end >= start) {
                    emitTransparentMessage(
                            sessionId,
                            epoch,
                            "OnTextInput",
                            editable.subSequence(start, end).toString());
                    hadComposition = true;
                }
            }
            super.finishComposingText();
            if (hadComposition) {
                emitTransparentMessage(sessionId, epoch, "OnCompositionEnded", "");
            }
        }

        /**
         * Returns false and sends nothing when there is no composing span. Otherwise it sends
         * text, clauses and cursor, with the cursor relative to the composition start. For
         * example, a composition at 4..7 with the cursor at 6 sends 2. A cursor before the
         * composition gives a negative value, which sendComposition clamps to 0.
         */
        private boolean sendCompositionSnapshot(Editable editable) {
            if (editable == null) {
                return false;
            }
            int start = BaseInputConnection.getComposingSpanStart(editable);
            int end = BaseInputConnection.getComposingSpanEnd(editable);
            if (start < 0 || end < 0) {
                return false;
            }
            CharSequence text = editable.subSequence(start, end);
            String clauseInfo = extractClauseInfo(text);
            int selection = Selection.getSelectionEnd(editable) - start;
            sendComposition(text.toString(), clauseInfo, selection);
            return true;
        }

        /**
         * Returns false without sending when nothing changed. Otherwise it reports either the
         * remaining composition or its end, and returns true.
         */
        private boolean reportCompositionMutation(Editable editable, boolean mutated) {
            if (!mutated) {
                return false;
            }
            if (!sendCompositionSnapshot(editable)) {
                sendTransparentMessage(sessionId, epoch, "OnCompositionEnded", "");
            }
            return true;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            if (!canProduce()) {
                return true;
            }
            Editable editable = getEditable();
            // The selection is clamped and put in order, so a reversed selection still gives a
            // proper range to delete around.
            int selectionStart = editable == null
                    ? 0
                    : clamp(Selection.getSelectionStart(editable), 0, editable.length());
            int selectionEnd = editable == null
                    ? 0
                    : clamp(Selection.getSelectionEnd(editable), 0, editable.length());
            int rangeStart = Math.min(selectionStart, selectionEnd);
            int rangeEnd = Math.max(selectionStart, selectionEnd);
            // The counts are widened where needed so a deletion never leaves half of a surrogate
            // pair. They are also capped at the text that exists on each side.
            beforeLength = scalarAlignedUnitsBefore(editable, rangeStart, beforeLength);
            afterLength = scalarAlignedUnitsAfter(editable, rangeEnd, afterLength);
            return deleteText(beforeLength, afterLength);
        }

        @Override
        public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
            if (!canProduce()) {
                return true;
            }
            Editable editable = getEditable();
            int selectionStart = editable == null
                    ? 0
                    : clamp(Selection.getSelectionStart(editable), 0, editable.length());
            int selectionEnd = editable == null
                    ? 0
                    : clamp(Selection.getSelectionEnd(editable), 0, editable.length());
            int rangeStart = Math.min(selectionStart, selectionEnd);
            int rangeEnd = Math.max(selectionStart, selectionEnd);
            // Code point counts are turned into UTF-16 unit counts first, so deleteText always
            // receives unit lengths. A null Editable makes both counts 0.
            beforeLength = editable == null
                    ? 0
                    : codePointUnitsBefore(editable, rangeStart, beforeLength);
            afterLength = editable == null
                    ? 0
                    : codePointUnitsAfter(editable, rangeEnd, afterLength);
            return deleteText(beforeLength, afterLength);
        }

        @Override
        public boolean performEditorAction(int actionCode) {
            if (!canProduce()) {
                return true;
            }
            // Any open composition is committed first, so its text arrives before the action
            // message.
            finishCompositionForAction();
            sendTransparentMessage(sessionId, epoch, "OnEditorAction", String.valueOf(actionCode));
            return true;
        }

        @Override
        public boolean performContextMenuAction(int actionId) {
            if (!canProduce()) {
                return true;
            }
            // Actions that ReplicaEditText recognises are sent to the engine and never touch the
            // Editable. All others run on the Editable, and the selection that results is reported
            // afterwards.
            String action = ReplicaEditText.contextAction(actionId);
            if (action != null) {
                finishCompositionForAction();
                sendTransparentMessage(sessionId, epoch, "OnTextAction", action);
                return true;
            }
            boolean result = super.performContextMenuAction(actionId);
            Editable editable = getEditable();
            if (actionId == android.R.id.selectAll && editable != null) {
                Selection.selectAll(editable);
                result = true;
            }
            int sourceLength = editable == null ? 0 : editable.length();
            int selectionStart = editable == null
                    ? 0
                    : clamp(Selection.getSelectionStart(editable), 0, sourceLength);
            int selectionEnd = editable == null
                    ? 0
                    : clamp(Selection.getSelectionEnd(editable), 0, sourceLength);
            // The selection reported is the one after the action. Select-all, which the base
            // connection leaves alone, selects the whole Editable and arrives as a plain selection
            // change.
            int windowStart = instance != null ? instance.contextWindowStart : 0;
            int contextVersion = instance != null ? instance.contextVersion : 0;
            sendTransparentMessage(
                    sessionId,
                    epoch,
                    "OnSelectionChanged",
                    contextVersion
                            + "\u001f"
                            + (selectionStart + windowStart)
                            + "\u001f"
                            + (selectionEnd + windowStart));
            return result;
        }

        @Override
        public boolean setSelection(int start, int end) {
            if (!canProduce()) {
                return true;
            }
            boolean result = super.setSelection(start, end);
            Editable editable = getEditable();
            // While a composition exists, the snapshot's cursor offset takes the place of a
            // selection message.
            if (sendCompositionSnapshot(editable)) {
                return result;
            }
            // The requested start and end are reported after clamping, not re-read from the
            // Editable, and are not reordered. A reversed request such as (8, 3) is sent as 8 then
            // 3.
            int sourceLength = editable == null ? 0 : editable.length();
            start = clamp(start, 0, sourceLength);
            end = clamp(end, 0, sourceLength);
            int windowStart = instance != null ? instance.contextWindowStart : 0;
            int contextVersion = instance != null ? instance.contextVersion : 0;
            sendTransparentMessage(
                    sessionId,
                    epoch,
                    "OnSelectionChanged",
                    contextVersion
                            + "\u001f"
                            + (start + windowStart)
                            + "\u001f"
                            + (end + windowStart));
            return result;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (!canProduce()) {
                return true;
            }
            // Key-up and other non-down actions are consumed silently, so every key produces at
            // most one message.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            Editable editable = getEditable();
            boolean hadComposition = hasComposingSpan(editable);
            // During a composition, Backspace and Forward Delete edit the composed text instead of
            // becoming OnKeyDown messages. The boolean is true for backward.
            if (hadComposition) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    return deleteHardwareComposition(editable, true);
                }
                if (event.getKeyCode() == KeyEvent.KEYCODE_FORWARD_DEL) {
                    return deleteHardwareComposition(editable, false);
                }
            }
            int key = mapKeyEvent(event);
            int modifiers = mapModifiers(event);
            // Shortcut lookup runs only when Ctrl or Meta is held. A recognised shortcut closes
            // the composition and is sent as a text action, never as a key.
            String shortcutAction = (modifiers & (TRANSPARENT_META_CTRL | TRANSPARENT_META_META)) != 0
                    ? ReplicaEditText.shortcutAction(event.getKeyCode(), event.isShiftPressed())
                    : null;
            if (shortcutAction != null) {
                finishCompositionForAction();
                sendTransparentMessage(sessionId, epoch, "OnTextAction", shortcutAction);
                return true;
            }
            // Mapped keys that are not printable, or any mapped key held with Ctrl or Meta, go out
            // as raw key codes. Unmapped keys (-1) always fall through to character input.
            if (key >= 0 && (!isPrintableKey(key)
                    || (modifiers & (TRANSPARENT_META_CTRL | TRANSPARENT_META_META)) != 0)) {
                sendTransparentMessage(
                        sessionId,
                        epoch,
                        "OnKeyDown",
                        key + "\u001f" + modifiers);
                return true;
            }
            int unicode = event.getUnicodeChar(event.getMetaState());
            // A zero result means there is no character. A set high bit marks a combining accent
            // (dead key) in KeyCharacterMap. Both are dropped.
            if (unicode != 0 && (unicode & 0x8000_0000) == 0) {
                String text = new String(Character.toChars(unicode));
                // Typing during a composition goes through commitText, so the composition is
                // closed and OnCompositionEnded follows the text.
                if (hadComposition) {
                    commitText(text, 1);
                } else {
                    sendTransparentMessage(sessionId, epoch, "OnTextInput", text);
                }
            }
            return true;
        }

        private void finishCompositionForAction() {
            if (hasComposingSpan(getEditable())) {
                finishComposingText();
            }
        }

        /**
         * Positions are offset by the window start, and removedUnits is a UTF-16 unit count. This
         * is the only message that fails loudly, with IllegalStateException, when no owner exists.
         */
        private void sendTextReplacement(int start, int removedUnits, String insertedText) {
            if (instance == null) {
                throw new IllegalStateException(
                        "Text replacement requires an active input owner.");
            }
            sendTransparentMessage(
                    sessionId,
                    epoch,
                    "OnTextReplacement",
                    instance.contextVersion
                            + "\u001f"
                            + (instance.contextWindowStart + start)
                            + "\u001f"
                            + removedUnits
                            + "\u001f"
                            + insertedText);
        }

        /**
         * Requires both span ends to be non-negative. The inline checks in commitText and
         * setComposingRegion test only the start.
         */
        private static boolean hasComposingSpan(Editable editable) {
            return editable != null
                    && BaseInputConnection.getComposingSpanStart(editable) >= 0
                    && BaseInputConnection.getComposingSpanEnd(editable) >= 0;
        }

        /**
         * True only when the owner exists, is not a native field, and holds this very connection
         * with the same session id and epoch.
         */
        private boolean isCurrent() {
            return instance != null
                    && !instance.isNativeField
                    && instance.transparentInputConnection == this
                    && instance.transparentSessionId == sessionId
                    && instance.transparentEpoch == epoch;
        }

        /**
         * The ranges 0–14 and 31–42 are exactly the identifiers mapKeyEvent gives to the letters
         * A–Z and the backslash. Identifiers 15–28 (arrows, Home, End, paging, deletes, Enter,
         * Tab, Back or Escape) count as non-printable.
         */
        private static boolean isPrintableKey(int key) {
            return key >= 0 && key <= 14
                    || key == 31
                    || key == 32
                    || key == 33
                    || key >= 34 && key <= 42;
        }

        // Maps Android key codes to transparent key identifiers; -1 for unmapped keys.
        static int mapKeyEvent(KeyEvent event) {
            return switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_A -> 0;
                case KeyEvent.KEYCODE_B -> 1;
                case KeyEvent.KEYCODE_C -> 2;
                case KeyEvent.KEYCODE_D -> 3;
                case KeyEvent.KEYCODE_E -> 4;
                case KeyEvent.KEYCODE_F -> 5;
                case KeyEvent.KEYCODE_G -> 34;
                case KeyEvent.KEYCODE_H -> 6;
                case KeyEvent.KEYCODE_I -> 31;
                case KeyEvent.KEYCODE_J -> 35;
                case KeyEvent.KEYCODE_K -> 7;
                case KeyEvent.KEYCODE_L -> 36;
                case KeyEvent.KEYCODE_M -> 37;
                case KeyEvent.KEYCODE_N -> 8;
                case KeyEvent.KEYCODE_O -> 38;
                case KeyEvent.KEYCODE_P -> 9;
                case KeyEvent.KEYCODE_Q -> 39;
                case KeyEvent.KEYCODE_R -> 40;
                case KeyEvent.KEYCODE_S -> 41;
                case KeyEvent.KEYCODE_T -> 10;
                case KeyEvent.KEYCODE_U -> 32;
                case KeyEvent.KEYCODE_V -> 11;
                case KeyEvent.KEYCODE_W -> 42;
                case KeyEvent.KEYCODE_X -> 12;
                case KeyEvent.KEYCODE_Y -> 13;
                case KeyEvent.KEYCODE_Z -> 14;
                case KeyEvent.KEYCODE_BACKSLASH -> 33;
                case KeyEvent.KEYCODE_ENTER -> NKC_RETURN;
                case KeyEvent.KEYCODE_NUMPAD_ENTER -> 26;
                case KeyEvent.KEYCODE_TAB -> 27;
                case KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> 28;
                case KeyEvent.KEYCODE_DEL -> 23;
                case KeyEvent.KEYCODE_DPAD_RIGHT -> 16;
                case KeyEvent.KEYCODE_DPAD_LEFT -> 15;
                case KeyEvent.KEYCODE_DPAD_DOWN -> 18;
                case KeyEvent.KEYCODE_DPAD_UP -> 17;
                case KeyEvent.KEYCODE_MOVE_HOME -> 19;
                case KeyEvent.KEYCODE_MOVE_END -> 20;
                case KeyEvent.KEYCODE_FORWARD_DEL -> 24;
                case KeyEvent.KEYCODE_PAGE_UP -> 21;
                case KeyEvent.KEYCODE_PAGE_DOWN -> 22;
                default -> -1;
            };
        }

        /**
         * Only Shift, Alt, Ctrl and Meta are carried over; other meta bits such as Caps Lock are
         * dropped.
         */
        private static int mapModifiers(KeyEvent event) {
            int state = event.getMetaState();
            int result = 0;
            if ((state & KeyEvent.META_SHIFT_ON) != 0) {
                result |= TRANSPARENT_META_SHIFT;
            }
            if ((state & KeyEvent.META_ALT_ON) != 0) {
                result |= TRANSPARENT_META_ALT;
            }
            if ((state & KeyEvent.META_CTRL_ON) != 0) {
                result |= TRANSPARENT_META_CTRL;
            }
            if ((state & KeyEvent.META_META_ON) != 0) {
                result |= TRANSPARENT_META_META;
            }
            return result;
        }

        /**
         * The count is first capped to the units before start, then grown by one if the cut would
         * land between a high and a low surrogate. For example, with "a" followed by a pair at
         * 1..2, start 3 and units 1 give a cut at 2, which splits the pair, so 2 is returned. The
         * extra unit still fits, because a cut above 0 has room to its left.
         */
        private static int scalarAlignedUnitsBefore(CharSequence text, int start, int units) {
            if (text == null) {
                return 0;
            }
            start = clamp(start, 0, text.length());
            units = Math.min(Math.max(0, units), start);
            int selectionStart = start - units;
            // Never split a surrogate pair at the new boundary.
            if (selectionStart > 0
                    && selectionStart < text.length()
                    && Character.isHighSurrogate(text.charAt(selectionStart - 1))
                    && Character.isLowSurrogate(text.charAt(selectionStart))) {
                units++;
            }
            return units;
        }

        /**
         * This is the mirror of the before case. For example, with "x" followed by a pair at 1..2,
         * end 0 and units 2 give a cut at 2, which splits the pair, so 3 is returned. The check
         * needs the cut below the length, so the extra unit always fits.
         */
        private static int scalarAlignedUnitsAfter(CharSequence text, int end, int units) {
            if (text == null) {
                return 0;
            }
            end = clamp(end, 0, text.length());
            units = Math.min(Math.max(0, units), text.length() - end);
            int selectionEnd = end + units;
            // Never split a surrogate pair at the new boundary.
            if (selectionEnd > 0
                    && selectionEnd < text.length()
                    && Character.isHighSurrogate(text.charAt(selectionEnd - 1))
                    && Character.isLowSurrogate(text.charAt(selectionEnd))) {
                units++;
            }
            return units;
        }

        /**
         * Message fields in order: the cursor clamped to [0, text length], the clause string, then
         * the raw text last, since only that field can be arbitrary text.
         */
        private void sendComposition(String rawText, String clauseInfo, int selection) {
            selection = clamp(selection, 0, rawText.length());
            String message = selection
                    + "\u001f"
                    + clauseInfo
                    + "\u001f"
                    + rawText;
            sendTransparentMessage(
                    sessionId,
                    epoch,
                    "OnCompositionChanged",
                    message);
        }

        // Encodes clauses as "start,end,active" entries separated by ';'.
        private String extractClauseInfo(CharSequence text) {
            // Offsets are relative to the given text, not to the Editable. Empty text with no
            // clauses gives an empty string.
            if (instance == null) {
                return "";
            }
            StringBuilder builder = instance.clauseBuilder;
            builder.setLength(0);
            // Plain text, or spanned text without underline or background spans, counts as one
            // inactive clause over the whole text.
            if (!(text instanceof Spanned spanned)) {
                if (text.length() > 0) {
                    builder.append(0).append(',').append(text.length()).append(',').append(0);
                }
                return builder.toString();
            }
            UnderlineSpan[] underlines = spanned.getSpans(0, text.length(), UnderlineSpan.class);
            BackgroundColorSpan[] highlights =
                    spanned.getSpans(0, text.length(), BackgroundColorSpan.class);
            if (underlines.length == 0 && highlights.length == 0) {
                if (text.length() > 0) {
                    builder.append(0).append(',').append(text.length()).append(',').append(0);
                }
                return builder.toString();
            }
            boolean first = true;
            // When underlines exist, they alone define the clauses. An underline is active if some
            // background span covers it entirely. For example, underlines 0..3 and 3..6 with a
            // background on 3..6 give "0,3,0;3,6,1". Entries follow the order that getSpans
            // returns.
            if (underlines.length > 0) {
                for (UnderlineSpan underline : underlines) {
                    int start = spanned.getSpanStart(underline);
                    int end = spanned.getSpanEnd(underline);
                    if (start >= end) {
                        continue;
                    }
                    boolean active = false;
                    for (BackgroundColorSpan highlight : highlights) {
                        int highlightStart = spanned.getSpanStart(highlight);
                        int highlightEnd = spanned.getSpanEnd(highlight);
                        if (highlightStart <= start && highlightEnd >= end) {
                            active = true;
                            break;
                        }
                    }
                    if (!first) {
                        builder.append(';');
                    }
                    builder.append(start).append(',').append(end).append(',').append(active ? 1 : 0);
                    first = false;
                }
            } else {
                // With no underlines, every non-empty background span becomes an active clause.
                for (BackgroundColorSpan highlight : highlights) {
                    int start = spanned.getSpanStart(highlight);
                    int end = spanned.getSpanEnd(highlight);
                    if (start >= end) {
                        continue;
                    }
                    if (!first) {
                        builder.append(';');
                    }
                    builder.append(start).append(',').append(end).append(',').append(1);
                    first = false;
                }
            }
            // If every span was empty and skipped, the fallback still reports the whole text as
            // one inactive clause.
            if (builder.length() == 0 && text.length() > 0) {
                builder.append(0).append(',').append(text.length()).append(',').append(0);
            }
            return builder.toString();
        }
    }

    /**
     * Routes IME calls through the owner as native operations; the apply methods perform them on the replica
     * while its own text callbacks are suppressed.
     */
    private static final class ReplicaInputConnection extends InputConnectionWrapper {
        /**
         * Source of the composition state, the selection and the owning UniTextNativeInput for
         * every call on this connection.
         */
        private final ReplicaEditText editor;

        ReplicaInputConnection(InputConnection connection, ReplicaEditText editor) {
            // Passing false makes the wrapper immutable, so setTarget cannot later swap the
            // wrapped connection.
            super(connection, false);
            this.editor = editor;
        }

        private void beginCompositionFromEditable() {
            // Returns early so a composition already underway keeps its recorded start and length.
            // Otherwise the range comes from the composing span, or from the selection when no
            // span exists: selection 5..2 gives start 2, length 3.
            if (editor.compositionActive) return;
            Editable text = editor.getText();
            int start = BaseInputConnection.getComposingSpanStart(text);
            int end = BaseInputConnection.getComposingSpanEnd(text);
            if (start >= 0 && end >= start) {
                editor.beginComposition(start, end - start);
            } else {
                editor.beginComposition(replacementStart(), replacementLength());
            }
        }

        private String currentCompositionText() {
            Editable text = editor.getText();
            int start = BaseInputConnection.getComposingSpanStart(text);
            int end = BaseInputConnection.getComposingSpanEnd(text);
            // An empty span (end == start) falls back to the cached compositionText, unlike the
            // replacement helpers, which accept an empty span as a zero-length range.
            return start >= 0 && end > start ? text.subSequence(start, end).toString() : editor.compositionText;
        }

        private int replacementLength() {
            Editable text = editor.getText();
            int start = BaseInputConnection.getComposingSpanStart(text);
            int end = BaseInputConnection.getComposingSpanEnd(text);
            if (start >= 0 && end >= start) return end - start;
            // Without a composing span the length is the selection width whichever end is larger;
            // it pairs with replacementStart, which takes the lower end.
            return Math.abs(editor.getSelectionEndSafe() - editor.getSelectionStartSafe());
        }

        private int replacementStart() {
            Editable text = editor.getText();
            int start = BaseInputConnection.getComposingSpanStart(text);
            int end = BaseInputConnection.getComposingSpanEnd(text);
            if (start >= 0 && end >= start) return start;
            return Math.min(editor.getSelectionStartSafe(), editor.getSelectionEndSafe());
        }

        boolean applyCommitText(CharSequence sequence, int newCursorPosition) {
            // The composition flag and replacement range are captured before super.commitText,
            // because committing replaces the span or selection and they would afterwards describe
            // the new text. Example: no composition, selection 2..4, commit "X" sends start 2,
            // length 2, text "X" and the selection read back after the edit.
            boolean composing = editor.compositionActive;
            int replacementStart = replacementStart();
            int replacementLength = replacementLength();
            // The finally clause lowers the flag even when the wrapped call throws, so suppression
            // never outlives this one edit.
            editor.suppressCallbacks = true;
            boolean accepted;
            try {
                accepted = super.commitText(sequence, newCursorPosition);
            } finally {
                editor.suppressCallbacks = false;
            }
            // A null sequence is reported as an empty string, in both the composition and the
            // plain edit paths.
            String committed = sequence == null ? "" : sequence.toString();
            if (composing) {
                editor.commitComposition(committed);
            } else {
                editor.owner.sendNativeEdit(
                        replacementStart,
                        replacementLength,
                        committed,
                        editor.getSelectionStartSafe(),
                        editor.getSelectionEndSafe());
            }
            return accepted;
        }

        boolean applyDeleteSurroundingText(int beforeLength, int afterLength) {
            // Outside a composition the delete passes straight through, without suppression and
            // without any report from this method. Inside one, the change goes out as a
            // composition update.
            if (!editor.compositionActive) return super.deleteSurroundingText(beforeLength, afterLength);
            editor.suppressCallbacks = true;
            boolean accepted;
            try {
                accepted = super.deleteSurroundingText(beforeLength, afterLength);
            } finally {
                editor.suppressCallbacks = false;
            }
            editor.sendCompositionUpdate();
            return accepted;
        }

        boolean applyDeleteSurroundingTextInCodePoints(int beforeCodePoints, int afterCodePoints) {
            Editable text = editor.getText();
            // Measured from the lower selection end for the text before and the upper end for the
            // text after. The results of codePointUnitsBefore and codePointUnitsAfter then go
            // through the char-unit path, so composition handling stays in one method.
            int start = Math.min(editor.getSelectionStartSafe(), editor.getSelectionEndSafe());
            int end = Math.max(editor.getSelectionStartSafe(), editor.getSelectionEndSafe());
            return applyDeleteSurroundingText(
                    codePointUnitsBefore(text, start, beforeCodePoints),
                    codePointUnitsAfter(text, end, afterCodePoints));
        }

        boolean applyFinishComposingText() {
            // Read before super.finishComposingText, which removes the composing span; afterwards
            // only the cached compositionText would remain.
            String pendingText = currentCompositionText();
            editor.suppressCallbacks = true;
            boolean accepted;
            try {
                accepted = super.finishComposingText();
            } finally {
                editor.suppressCallbacks = false;
            }
            // Commits only when the replica recorded a composition, so finishing with none active
            // just ends the span.
            if (editor.compositionActive) editor.commitComposition(pendingText);
            return accepted;
        }

        boolean applySetComposingRegion(int start, int end) {
            // Normalizes a reversed region before the span is placed, so setComposingRegion(7, 3)
            // begins a composition at 3 with length 4.
            editor.beginComposition(Math.min(start, end), Math.abs(end - start));
            editor.suppressCallbacks = true;
            boolean accepted;
            try {
                accepted = super.setComposingRegion(start, end);
            } finally {
                editor.suppressCallbacks = false;
            }
            editor.sendCompositionUpdate();
            return accepted;
        }

        boolean applySetComposingText(CharSequence sequence, int newCursorPosition) {
            // Starts a composition from the existing span or selection only if none is active, so
            // repeated composing updates keep the first start.
            beginCompositionFromEditable();
            editor.suppressCallbacks = true;
            boolean accepted;
            try {
                accepted = super.setComposingText(sequence, newCursorPosition);
            } finally {
                editor.suppressCallbacks = false;
            }
            editor.sendCompositionUpdate();
            return accepted;
        }

        boolean applySetSelection(int start, int end) {
            editor.suppressCallbacks = true;
            boolean accepted;
            try {
                accepted = super.setSelection(start, end);
            } finally {
                editor.suppressCallbacks = false;
            }
            // During a composition the change goes out as a composition update. Otherwise the
            // selection is read back after the edit instead of forwarding start and end, so the
            // owner gets what the editable actually holds.
            if (editor.compositionActive) {
                editor.sendCompositionUpdate();
            } else {
                editor.owner.sendNativeSelection(editor.getSelectionStartSafe(), editor.getSelectionEndSafe());
            }
            return accepted;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // Committed text that reportsCommittedReturn accepts becomes the return-key action and
            // is consumed without editing the text.
            if (editor.reportsCommittedReturn(text)) {
                editor.performAction(editor.returnKeyAction(), 0);
                return true;
            }
            // The operation carries its code, newCursorPosition, a zero and the text, and the
            // owner's boolean result is returned to the IME.
            return editor.owner.performNativeOperation(
                    new ReplicaOperation(
                            ReplicaOperation.COMMIT_TEXT,
                            newCursorPosition,
                            0,
                            text == null ? "" : text.toString()),
                    this);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // The before and after lengths travel as the operation's two integer arguments, with
            // no text.
            return editor.owner.performNativeOperation(
                    new ReplicaOperation(ReplicaOperation.DELETE_SURROUNDING, beforeLength, afterLength, null),
                    this);
        }

        @Override
        public boolean deleteSurroundingTextInCodePoints(int beforeCodePoints, int afterCodePoints) {
            return editor.owner.performNativeOperation(
                    new ReplicaOperation(
                            ReplicaOperation.DELETE_SURROUNDING_CODE_POINTS,
                            beforeCodePoints,
                            afterCodePoints,
                            null),
                    this);
        }

        @Override
        public boolean finishComposingText() {
            return editor.owner.performNativeOperation(
                    new ReplicaOperation(ReplicaOperation.FINISH_COMPOSING, 0, 0, null),
                    this);
        }

        @Override
        public boolean performContextMenuAction(int id) {
            String action = ReplicaEditText.contextAction(id);
            // Ids that contextAction does not name fall through to the wrapped connection. When
            // copying is disallowed, copy and cut are answered true without any action, so the IME
            // sees them as handled.
            if (action == null) return super.performContextMenuAction(id);
            if (!editor.copyAllowed && (id == android.R.id.copy || id == android.R.id.cut)) return true;
            editor.performAction(action);
            return true;
        }

        @Override
        public boolean performEditorAction(int actionCode) {
            // Every editor action code is consumed and turned into an action name by
            // mapEditorAction; the result is always true.
            editor.performAction(ReplicaEditText.mapEditorAction(actionCode));
            return true;
        }

        @Override
        public boolean setComposingRegion(int start, int end) {
            return editor.owner.performNativeOperation(
                    new ReplicaOperation(ReplicaOperation.SET_COMPOSING_REGION, start, end, null),
                    this);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            return editor.owner.performNativeOperation(
                    new ReplicaOperation(
                            ReplicaOperation.SET_COMPOSING_TEXT,
                            newCursorPosition,
                            0,
                            text == null ? "" : text.toString()),
                    this);
        }

        @Override
        public boolean setSelection(int start, int end) {
            return editor.owner.performNativeOperation(
                    new ReplicaOperation(ReplicaOperation.SET_SELECTION, start, end, null),
                    this);
        }
    }

    /**
     * Replica editor that watches its own text and editor actions, tracks the IME composition and
     * the configured traits, and filters copy and cut out of its selection toolbar.
     * Replica editor that keeps its traits, text, selection and composing spans in line with a
     * ReplicaState. It watches its own edits and reports them to the owner.
     */
    private static final class ReplicaEditText extends EditText implements TextWatcher, TextView.OnEditorActionListener {
        private static final String SYNTHESIZED_PASSWORD_HINT = "passwordAuto";
        /**
         * systemId yields 0 when the platform has no such id, and contextAction treats 0 as
         * absent.
         */
        private static final int PASTE_PLAIN_TEXT_ID = systemId("pasteAsPlainText");
        private static final int UNDO_ID = systemId("undo");
        private static final int REDO_ID = systemId("redo");
        /**
         * Shared empty array; configureSemantics installs it to strip every input filter, so no
         * filter can alter an edit.
         */
        private static final InputFilter[] NO_FILTERS = new InputFilter[0];
        private int changeLength;
        /**
         * Filled by beforeTextChanged and onTextChanged, and read by afterTextChanged for the edit
         * report.
         */
        private int changeStart;
        /**
         * compositionActive, compositionStart, compositionLength and compositionText describe the
         * composition being reported; validateSemantics requires a presenter callback to leave all
         * four unchanged.
         * Composition start and length are kept as first seen by beginComposition; compositionText
         * holds the text of the last update and is the fallback for a commit.
         */
        private boolean compositionActive;
        private int compositionLength;
        private int compositionStart;
        private ReplicaInputConnection inputConnection;
        /**
         * Non-null only between beginPresenterMutationCapture and endPresenterMutationCapture.
         * When set, beforeTextChanged passes it the pre-change text through captureText, even
         * while callbacks are suppressed.
         */
        private ReplicaState presenterMutationState;
        private int previousSelectionEnd;
        /**
         * Last clamped selection, kept so recordAppliedSelection gets both the old and the new
         * range.
         */
        private int previousSelectionStart;
        private int rawBeforeSelectionEnd;
        private int rawBeforeSelectionStart;
        /**
         * Snapshot taken before a raw edit; rawEditObserved proves beforeTextChanged ran for the
         * edit that afterTextChanged is about to record.
         */
        private String rawBeforeText;
        private boolean rawEditObserved;
        private boolean readOnly;
        private ActionMode selectionActionMode;
        /**
         * The semantic fields hold the configured traits that validateSemantics checks the live
         * view against.
         */
        private boolean semanticAcceptsNewlines;
        private int semanticAutofillHint;
        private boolean semanticCopyAllowed;
        private int semanticEffectiveInputType;
        private int semanticImeOptions;
        /**
         * Last configured semantics, kept so enforceSemantics can reapply them against fresh
         * state.
         */
        private int semanticInputType;
        private boolean semanticPasswordMode;
        private boolean semanticReadOnly;
        private int semanticReturnKey;
        private boolean semanticWraps;
        private boolean semanticsConfigured;
        /**
         * Raised only around platform edits in the apply methods; reportsReturnKey ignores Enter
         * while it is set.
         * Set during programmatic changes so the watcher, selection, editor-action and shortcut
         * paths don't report them to the owner as user input.
         */
        private boolean suppressCallbacks;
        private String changeText = "";
        private String compositionText = "";
        /**
         * Live copy policy read by applyCopyPolicy and performContextMenuAction; validateSemantics
         * requires it to equal semanticCopyAllowed.
         */
        private boolean copyAllowed = true;
        private final UniTextNativeInput owner;
        /**
         * The key listener the writable state restores; captured in the constructor and captured
         * again by applyInputTraits.
         */
        private KeyListener editableKeyListener;
        private final ActionMode.Callback selectionActionModeCallback;

        ReplicaEditText(Context context, UniTextNativeInput owner) {
            super(context, null, android.R.attr.editTextStyle);
            this.owner = owner;
            // Captured before any read-only switch clears the listener, so setReadOnly(false)
            // always has one to restore.
            editableKeyListener = getKeyListener();
            addTextChangedListener(this);
            setOnEditorActionListener(this);
            selectionActionModeCallback = new ActionMode.Callback() {
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Records the open mode in selectionActionMode. Copy and cut are stripped here
                    // and again on every prepare, so a menu rebuilt by the platform stays
                    // filtered.
                    selectionActionMode = mode;
                    applyCopyPolicy(menu);
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Cleared only when the destroyed mode is the recorded one, so a late destroy
                    // of an older mode keeps the newer reference.
                    if (selectionActionMode == mode) {
                        selectionActionMode = null;
                    }
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    applyCopyPolicy(menu);
                    return true;
                }
            };
            setCustomSelectionActionModeCallback(selectionActionModeCallback);
        }

        private void applyCopyPolicy(Menu menu) {
            if (copyAllowed) return;
            menu.removeItem(android.R.id.copy);
            menu.removeItem(android.R.id.cut);
        }

        private void applyInputTraits(int inputType, boolean wraps, boolean multiLine, boolean password) {
            // The saved listener is reinstalled before setInputType and read back afterwards,
            // since setInputType can replace the key listener. A null result means the field
            // cannot be written, and it is refused.
            setTextIsSelectable(false);
            KeyListener listener = editableKeyListener;
            if (listener != null) setKeyListener(listener);
            setInputType(inputType);
            setHorizontallyScrolling(!wraps);
            setMaxLines(multiLine ? Integer.MAX_VALUE : 1);
            editableKeyListener = getKeyListener();
            if (editableKeyListener == null) {
                throw new IllegalStateException("A writable native field has no KeyListener.");
            }
            // The transformation is set last, after setInputType and the line settings, so the one
            // chosen by expectedTransformation stays in place. The input type is then read back
            // from the view rather than taken from the argument, because that is the value
            // hasCanonicalInputType compares.
            setTransformationMethod(expectedTransformation(password, multiLine));
            semanticEffectiveInputType = getInputType();
        }

        /** Returns the autofill hints without the platform's synthesized password hint, or null when none remain. */
        private String[] assignedAutofillHints() {
            // Example: ["passwordAuto", "username"] yields ["username"], ["passwordAuto"] yields
            // null, and an array without that hint is returned as is.
            String[] hints = getAutofillHints();
            if (hints == null) return null;
            int kept = 0;
            for (String hint : hints) {
                if (!SYNTHESIZED_PASSWORD_HINT.equals(hint)) kept++;
            }
            if (kept == hints.length) return hints;
            if (kept == 0) return null;
            String[] result = new String[kept];
            int index = 0;
            for (String hint : hints) {
                if (!SYNTHESIZED_PASSWORD_HINT.equals(hint)) {
                    result[index] = hint;
                    index++;
                }
            }
            return result;
        }

        private void beginPresenterMutationCapture(ReplicaState presenterMutationState) {
            if (this.presenterMutationState != null) {
                throw new IllegalStateException("Native field presenter callbacks cannot nest.");
            }
            this.presenterMutationState = presenterMutationState;
        }

        private static String contextAction(int id) {
            if (id == android.R.id.copy) return "copy";
            if (id == android.R.id.cut) return "cut";
            if (id == android.R.id.paste) return "paste";
            // The != 0 guards keep an id the platform lacks from matching an id of 0.
            if (PASTE_PLAIN_TEXT_ID != 0 && id == PASTE_PLAIN_TEXT_ID) return "pastePlain";
            if (UNDO_ID != 0 && id == UNDO_ID) return "undo";
            if (REDO_ID != 0 && id == REDO_ID) return "redo";
            return null;
        }

        private static String describe(Object value) {
            return value == null ? "null" : value.getClass().getSimpleName();
        }

        private String describeAutofillState() {
            // The autofill getters exist only from API 26, so older versions get a fixed
            // description.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "importance=n/a, hints=n/a";
            return "importance=" + getImportantForAutofill() + ", hints=" + Arrays.toString(getAutofillHints());
        }

        private void endPresenterMutationCapture(ReplicaState state) {
            // Requires the same state object that was passed to begin, compared by identity, so
            // ends cannot be paired with the wrong begin.
            if (presenterMutationState != state) {
                throw new IllegalStateException("Native field presenter callback ordering was corrupted.");
            }
            presenterMutationState = null;
        }

        private static TransformationMethod expectedTransformation(boolean password, boolean multiLine) {
            // Password takes priority over line mode. A multi-line plain field uses no
            // transformation, and a single-line one displays newlines folded by
            // SingleLineTransformationMethod.
            if (password) return PasswordTransformationMethod.getInstance();
            return multiLine ? null : SingleLineTransformationMethod.getInstance();
        }

        private boolean hasCanonicalInputType(boolean expectReadOnly) {
            // Read-only mode expects input type 0; writable mode expects the effective type
            // recorded by applyInputTraits.
            return getInputType() == (expectReadOnly ? 0 : semanticEffectiveInputType);
        }

        private boolean hasCanonicalKeyListener(boolean expectReadOnly) {
            if (expectReadOnly) return getKeyListener() == null;
            // Compared by identity, so a listener rebuilt by the platform counts as diverged even
            // if it behaves the same.
            return editableKeyListener != null && getKeyListener() == editableKeyListener;
        }

        /** A negative hint means automatic autofill, zero means excluded, and positive values name one hint. */
        private boolean hasExpectedAutofillPolicy() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
            String[] hints = assignedAutofillHints();
            // Example: a hint of 3 passes only with importance YES and exactly one kept hint equal
            // to resolveAutofillHint(3). The synthesized password hint never counts, because
            // assignedAutofillHints strips it first.
            if (semanticAutofillHint < 0) {
                return getImportantForAutofill() == View.IMPORTANT_FOR_AUTOFILL_AUTO && hints == null;
            }
            if (semanticAutofillHint == 0) {
                return getImportantForAutofill() == View.IMPORTANT_FOR_AUTOFILL_NO && hints == null;
            }
            return getImportantForAutofill() == View.IMPORTANT_FOR_AUTOFILL_YES
                    && hints != null
                    && hints.length == 1
                    && resolveAutofillHint(semanticAutofillHint).equals(hints[0]);
        }

        private boolean hasExpectedTransformation(boolean password, boolean multiLine) {
            // Identity comparison works because both transformation classes return shared
            // instances from getInstance, and a multi-line plain field must have null.
            return getTransformationMethod() == expectedTransformation(password, multiLine);
        }

        private static boolean isSupportedAction(String action) {
            // Accepts every name produced by contextAction, mapEditorAction and shortcutAction,
            // plus "done" and "cancel".
            return "submit".equals(action) || "return".equals(action) || "done".equals(action)
                    || "next".equals(action) || "previous".equals(action) || "cancel".equals(action)
                    || "undo".equals(action) || "redo".equals(action) || "copy".equals(action)
                    || "cut".equals(action) || "paste".equals(action) || "pastePlain".equals(action);
        }

        private static String mapEditorAction(int actionCode) {
            // Only the unspecified and none codes become "return". Done, go, search, send and any
            // other code fall to the default and become "submit".
            switch (actionCode) {
                case EditorInfo.IME_ACTION_UNSPECIFIED:
                case EditorInfo.IME_ACTION_NONE:
                    return "return";
                case EditorInfo.IME_ACTION_NEXT:
                    return "next";
                case EditorInfo.IME_ACTION_PREVIOUS:
                    return "previous";
                default:
                    return "submit";
            }
        }

        /** Packs shift, ctrl, alt and meta into bits 1, 2, 4 and 8. */
        private static int mapModifiers(KeyEvent event) {
            // Example: Shift plus Alt gives 1 | 4 = 5; a null event yields 0.
            if (event == null) return 0;
            int modifiers = event.isShiftPressed() ? TRANSPARENT_META_SHIFT : 0;
            if (event.isCtrlPressed()) modifiers |= TRANSPARENT_META_CTRL;
            if (event.isAltPressed()) modifiers |= TRANSPARENT_META_ALT;
            if (event.isMetaPressed()) modifiers |= TRANSPARENT_META_META;
            return modifiers;
        }

        private boolean reportsReturnKey(int keyCode) {
            // Enter counts as a return key only with an owner, outside suppressed platform edits,
            // in a writable field, and while no composing span is present in the text.
            return (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                    && owner != null
                    && !suppressCallbacks
                    && !readOnly
                    && BaseInputConnection.getComposingSpanStart(getText()) < 0;
        }

        private void setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
            // Read-only drops the connection reference and the key listener but stays focusable
            // and selectable, with the soft keyboard no longer shown on focus.
            if (readOnly) {
                inputConnection = null;
                setKeyListener(null);
                setTextIsSelectable(true);
                setFocusable(true);
                setFocusableInTouchMode(true);
                setShowSoftInputOnFocus(false);
                return;
            }
            // setRawInputType restores the recorded type without reselecting the key listener or
            // transformation, so the values settled by applyInputTraits remain.
            setTextIsSelectable(false);
            setKeyListener(editableKeyListener);
            setRawInputType(semanticEffectiveInputType);
            setFocusable(true);
            setFocusableInTouchMode(true);
            setShowSoftInputOnFocus(true);
        }

        private static String shortcutAction(int keyCode, boolean shift) {
            // Only the key code and Shift are checked here. Shift turns V into "pastePlain" and Z
            // into "redo", and Y is "redo" either way.
            switch (keyCode) {
                case KeyEvent.KEYCODE_C:
                    return "copy";
                case KeyEvent.KEYCODE_V:
                    return shift ? "pastePlain" : "paste";
                case KeyEvent.KEYCODE_X:
                    return "cut";
                case KeyEvent.KEYCODE_Y:
                    return "redo";
                case KeyEvent.KEYCODE_Z:
                    return shift ? "redo" : "undo";
                default:
                    return null;
            }
        }

        private static int systemId(String name) {
            // getIdentifier returns 0 when the android package has no id by that name.
            return Resources.getSystem().getIdentifier(name, "id", "android");
        }

        /** Fails when a presenter callback left the replica in a state other than the configured one. */
        private void validateSemantics(ReplicaState state, ReplicaInputConnection connection) {
            // Input type, key listener, transformation and IME options must all match the
            // configured values; semanticReadOnly selects the read-only or editable expectation.
            if (!hasCanonicalInputType(semanticReadOnly)
                    || !hasCanonicalKeyListener(semanticReadOnly)
                    || !hasExpectedTransformation(semanticPasswordMode, isMultiLineControl())
                    || getImeOptions() != semanticImeOptions) {
                throw new IllegalStateException(String.format("Replica input traits diverged from the configured state: inputType=0x%08x expected=0x%08x, imeOptions=0x%08x expected=0x%08x, keyListener=%s, transformation=%s, readOnly=%b, password=%b, wraps=%b, newlines=%b, returnKey=%d",
                        getInputType(),
                        semanticReadOnly ? 0 : semanticEffectiveInputType,
                        getImeOptions(), semanticImeOptions,
                        describe(getKeyListener()), describe(getTransformationMethod()),
                        semanticReadOnly, semanticPasswordMode,
                        semanticWraps, semanticAcceptsNewlines,
                        semanticReturnKey));
            }
            // The soft keyboard must show exactly when the field is writable, and the field must
            // stay enabled, focusable and long-clickable in both modes.
            if (readOnly != semanticReadOnly || isTextSelectable() != semanticReadOnly
                    || getShowSoftInputOnFocus() == semanticReadOnly || !isEnabled() || !isFocusable()
                    || !isFocusableInTouchMode() || !isLongClickable()) {
                throw new IllegalStateException(String.format("Replica interaction policy diverged from the configured state: readOnly=%b expected=%b, selectable=%b, showSoftInputOnFocus=%b, enabled=%b, focusable=%b, focusableInTouchMode=%b, longClickable=%b",
                        readOnly, semanticReadOnly,
                        isTextSelectable(), getShowSoftInputOnFocus(),
                        isEnabled(), isFocusable(),
                        isFocusableInTouchMode(), isLongClickable()));
            }
            // Input filters must stay empty, and copy and autofill policy must match the
            // configured values.
            if (getFilters().length != 0 || copyAllowed != semanticCopyAllowed || !hasExpectedAutofillPolicy()) {
                throw new IllegalStateException(String.format("Replica behavior policy diverged from the configured state: filters=%d, copyAllowed=%b expected=%b, autofillHint=%d, %s",
                        getFilters().length, copyAllowed,
                        semanticCopyAllowed, semanticAutofillHint,
                        describeAutofillState()));
            }
            // Because && binds tighter than ||, the text is compared only when state.text is
            // non-null. Selection, composing spans, the four composition fields and the connection
            // identity are always compared.
            if (state.text != null && !TextUtils.equals(getText(), state.text)
                    || getSelectionStart() != state.selectionStart || getSelectionEnd() != state.selectionEnd
                    || !state.hasExactComposingSpans(getText()) || compositionActive != state.compositionActive
                    || compositionStart != state.compositionStart || compositionLength != state.compositionLength
                    || !TextUtils.equals(compositionText, state.compositionText) || inputConnection != connection) {
                throw new IllegalStateException("A native field presenter changed replica state.");
            }
        }

        /**
         * Applies only the traits and state that differ from the view's current ones and returns
         * true if anything changed. Callbacks stay suppressed throughout, and the finally block
         * restores the earlier flag, so a nested call keeps the outer caller's suppression.
         */
        boolean configureSemantics(
                int inputType,
                int imeOptions,
                boolean wraps,
                boolean acceptsNewlines,
                int returnKey,
                boolean readOnly,
                boolean copyAllowed,
                boolean passwordMode,
                int autofillHint,
                ReplicaState state,
                Typeface typeface) {
            boolean wasSuppressed = suppressCallbacks;
            suppressCallbacks = true;
            try {
                boolean changedInputType = !semanticsConfigured
                        || semanticInputType != inputType
                        || semanticWraps != wraps
                        || semanticAcceptsNewlines != acceptsNewlines
                        || semanticPasswordMode != passwordMode;
                // Only after the first configuration: true when the view's input type, key
                // listener or transformation has drifted from what the previous readOnly and
                // password settings require.
                boolean changedStructure = semanticsConfigured
                        && (!hasCanonicalInputType(semanticReadOnly)
                        || !hasCanonicalKeyListener(semanticReadOnly)
                        || !hasExpectedTransformation(
                        semanticPasswordMode, isMultiLineControl()));
                boolean changedOptions = !semanticsConfigured
                        || semanticImeOptions != imeOptions
                        || getImeOptions() != imeOptions;
                // A read-only view must be text-selectable and must not show the soft keyboard on
                // focus; an editable view needs the reverse. So getShowSoftInputOnFocus() ==
                // readOnly signals a mismatch.
                boolean changedView = !semanticsConfigured
                        || semanticReadOnly != readOnly
                        || this.readOnly != readOnly
                        || isTextSelectable() != readOnly
                        || getShowSoftInputOnFocus() == readOnly
                        || !isEnabled() || !isFocusable()
                        || !isFocusableInTouchMode() || !isLongClickable();
                boolean changedSemantics = changedInputType || changedStructure
                        || changedOptions || changedView;

                // Stored before anything is applied, so the isMultiLineControl calls below read
                // the new wraps and newline values.
                semanticInputType = inputType;
                semanticImeOptions = imeOptions;
                semanticAutofillHint = autofillHint;
                semanticWraps = wraps;
                semanticAcceptsNewlines = acceptsNewlines;
                semanticReturnKey = returnKey;
                semanticReadOnly = readOnly;
                semanticCopyAllowed = copyAllowed;
                semanticPasswordMode = passwordMode;
                semanticsConfigured = true;
                // A change of type or structure reapplies all input traits; otherwise only the
                // transformation is corrected if it drifted.
                if (changedInputType || changedStructure) {
                    applyInputTraits(inputType, wraps, isMultiLineControl(), passwordMode);
                } else if (!hasExpectedTransformation(
                        passwordMode, isMultiLineControl())) {
                    setTransformationMethod(expectedTransformation(
                            passwordMode, isMultiLineControl()));
                }
                if (getImeOptions() != imeOptions) setImeOptions(imeOptions);
                if (changedView || changedInputType || changedStructure) {
                    setReadOnly(readOnly);
                }
                // Enabled, focusable and long-clickable are forced on even for read-only fields,
                // so text can still be selected and copied.
                if (!isEnabled()) setEnabled(true);
                if (!isFocusable()) setFocusable(true);
                if (!isFocusableInTouchMode()) setFocusableInTouchMode(true);
                if (!isLongClickable()) setLongClickable(true);
                // Listeners are reinstalled on every call so editor actions reach this class and
                // no outside key listener intercepts keys first.
                setOnKeyListener(null);
                setOnEditorActionListener(this);
                setCustomSelectionActionModeCallback(selectionActionModeCallback);
                if (getFilters().length != 0) setFilters(NO_FILTERS);
                setCopyAllowed(copyAllowed);
                if (!hasExpectedAutofillPolicy()) {
                    applyAutofillPolicy(this, autofillHint);
                }
                // A null state.text leaves the current text untouched.
                boolean changedText = state.text != null
                        && !TextUtils.equals(getText(), state.text);
                if (changedText) setText(state.text);
                Editable editable = getText();
                // Checked after any setText, so spans are compared against the final editable.
                boolean changedSpans = !state.hasExactComposingSpans(editable);
                if (changedSpans) state.restoreComposingSpans(editable);
                compositionActive = state.compositionActive;
                compositionStart = state.compositionStart;
                compositionLength = state.compositionLength;
                compositionText = state.compositionText;

                // Selection is clamped to the text length; for example a state range of 3..9 over
                // five characters becomes 3..5.
                int length = editable.length();
                int selectionStart = clamp(state.selectionStart, 0, length);
                int selectionEnd = clamp(state.selectionEnd, 0, length);
                boolean changedSelection = getSelectionStart() != selectionStart
                        || getSelectionEnd() != selectionEnd;
                if (changedSelection) setSelection(selectionStart, selectionEnd);

                // Read-only fields never keep a connection, which matches onCreateInputConnection
                // returning null for them.
                ReplicaInputConnection restoredConnection = readOnly
                        ? null : state.inputConnection;
                boolean changedConnection = inputConnection != restoredConnection;
                inputConnection = restoredConnection;
                if (getTypeface() != typeface) setTypeface(typeface);
                // Updated only for the owner's current field, because beforeTextChanged cleared
                // the mapping text on any change.
                if (state.text != null && owner != null && owner.nativeField == this) {
                    owner.nativeMappingText = state.text;
                }
                validateSemantics(state, restoredConnection);
                return changedSemantics || changedText || changedSpans
                        || changedSelection || changedConnection;
            } finally {
                suppressCallbacks = wasSuppressed;
            }
        }

        /**
         * Reapplies the stored semantics with fresh state and typeface; throws if
         * configureSemantics never ran.
         */
        boolean enforceSemantics(ReplicaState state, Typeface typeface) {
            if (!semanticsConfigured) {
                throw new IllegalStateException("Native field semantics are not configured.");
            }
            return configureSemantics(semanticInputType, semanticImeOptions,
                    semanticWraps, semanticAcceptsNewlines, semanticReturnKey,
                    semanticReadOnly, semanticCopyAllowed, semanticPasswordMode,
                    semanticAutofillHint, state, typeface);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            // A read-only replica doesn't report itself as an editor, so no input method attaches
            // to it.
            return !readOnly && super.onCheckIsTextEditor();
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            if (readOnly) return null;
            InputConnection base = super.onCreateInputConnection(outAttrs);
            // The flag is added after super has filled outAttrs, so it is never overwritten. The
            // wrapped connection is remembered and passed along with later field actions.
            outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
            ReplicaInputConnection connection = base == null
                    ? null : new ReplicaInputConnection(base, this);
            inputConnection = connection;
            return connection;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Always returns true, consuming the action even when it is ignored.
            if (owner == null || suppressCallbacks) return true;
            // Key-triggered editor actions can arrive for both the press and the release; only the
            // down event is forwarded, so one press gives one action.
            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
            performAction(mapEditorAction(actionId), mapModifiers(event));
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // A key counted as return becomes the field's return action; onKeyUp consumes the
            // matching release, so default handling sees neither half.
            if (reportsReturnKey(keyCode)) {
                performAction(returnKeyAction(), mapModifiers(event));
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            if (reportsReturnKey(keyCode)) return true;
            return super.onKeyUp(keyCode, event);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Back sends "cancel" but still falls through to super, so the view's own back
            // handling runs as well.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && owner != null && !suppressCallbacks) {
                performAction("cancel");
            }
            return super.onKeyPreIme(keyCode, event);
        }

        @Override
        public boolean onKeyShortcut(int keyCode, KeyEvent event) {
            if (event.isCtrlPressed() || event.isMetaPressed()) {
                String action = shortcutAction(keyCode, event.isShiftPressed());
                if (action != null) {
                    // When copying is disallowed, copy and cut are consumed here and neither
                    // forwarded nor passed to super.
                    if (!copyAllowed && ("copy".equals(action) || "cut".equals(action))) {
                        return true;
                    }
                    if (owner != null && !suppressCallbacks) {
                        performAction(action);
                    }
                    return true;
                }
            }
            return super.onKeyShortcut(keyCode, event);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Records the change position. For a raw edit (not suppressed, no active operation),
            // also records the selection and, only when the owner has outstanding operations, the
            // mapping text.
            changeStart = start;
            changeLength = count;
            if (presenterMutationState != null) presenterMutationState.captureText(s);
            if (!suppressCallbacks && owner != null && owner.activeNativeOperation == null) {
                rawEditObserved = true;
                rawBeforeText = owner.hasOutstandingNativeOperation()
                        ? owner.captureNativeMappingText(s) : null;
                rawBeforeSelectionStart = getSelectionStartSafe();
                rawBeforeSelectionEnd = getSelectionEndSafe();
            }
            // Mapping text is invalidated before any change, suppressed or not.
            if (owner != null && owner.nativeField == this) {
                owner.nativeMappingText = null;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Overwrites with the final values. For example, replacing "ab" at index 2 with "xyz"
            // gives start 2, length 2 and text "xyz".
            changeStart = start;
            changeLength = before;
            changeText = count > 0 ? s.subSequence(start, start + count).toString() : "";
        }

        @Override
        public void afterTextChanged(Editable edit) {
            // Relayout runs even for suppressed programmatic changes, ahead of the early return.
            if (owner != null && owner.nativeField == this) {
                owner.relayoutSystemPresenterForContent();
            }
            if (suppressCallbacks || owner == null || owner.nativeField != this) return;
            int selectionStart = getSelectionStartSafe();
            int selectionEnd = getSelectionEndSafe();
            if (owner.activeNativeOperation != null) {
                owner.sendNativeEdit(changeStart, changeLength, changeText,
                        selectionStart, selectionEnd);
                return;
            }
            // A raw edit must have passed through beforeTextChanged first; otherwise there is no
            // before state to record.
            if (!rawEditObserved) {
                throw new IllegalStateException(
                        "An unowned native edit has no source state.");
            }
            owner.recordAppliedRawEdit(changeStart, changeLength, changeText,
                    selectionStart, selectionEnd, rawBeforeText,
                    rawBeforeSelectionStart, rawBeforeSelectionEnd);
            // Reset so the next raw edit has to be observed afresh.
            rawBeforeText = null;
            rawEditObserved = false;
        }

        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            super.onSelectionChanged(selStart, selEnd);
            // A selection of -1 (none) is clamped to 0.
            int start = Math.max(0, selStart);
            int end = Math.max(0, selEnd);
            int previousStart = previousSelectionStart;
            int previousEnd = previousSelectionEnd;
            // The baseline is updated before the early return, so a suppressed move still becomes
            // the "previous" range of the next reported one.
            previousSelectionStart = start;
            previousSelectionEnd = end;
            // Selection moves while a composition is active are not reported.
            if (suppressCallbacks || owner == null || owner.nativeField != this
                    || compositionActive) return;
            if (owner.activeNativeOperation != null) {
                owner.sendNativeSelection(start, end);
            } else {
                owner.recordAppliedSelection(previousStart, previousEnd, start, end);
            }
        }

        @Override
        public boolean onTextContextMenuItem(int id) {
            String action = contextAction(id);
            if (action == null) return super.onTextContextMenuItem(id);
            // Copy and cut menu items are swallowed when copying is disallowed; any other mapped
            // item goes to the owner as an action.
            if (!copyAllowed && (id == android.R.id.copy || id == android.R.id.cut)) return true;
            if (owner != null && !suppressCallbacks) {
                performAction(action);
            }
            return true;
        }

        void performAction(String action) {
            performAction(action, 0);
        }

        void performAction(String action, int modifiers) {
            // Ignored unless this is the owner's current field; the current input connection goes
            // with the operation.
            if (owner.nativeField != this) return;
            // Operation type 6 carries a field action.
            owner.performNativeOperation(new ReplicaOperation(ReplicaOperation.ACTION,
                    modifiers, 0, action), inputConnection);
        }

        boolean isMultiLineControl() {
            return semanticWraps || semanticAcceptsNewlines;
        }

        void setCopyAllowed(boolean allowed) {
            if (copyAllowed == allowed) return;
            copyAllowed = allowed;
            // Invalidating rebuilds the open selection menu so it reflects the new copy
            // permission.
            if (selectionActionMode != null) selectionActionMode.invalidate();
        }

        /**
         * True only for a commit of exactly one '\n' into an editable field with callbacks active
         * and no composing span present.
         */
        boolean reportsCommittedReturn(CharSequence text) {
            return text != null
                    && text.length() == 1
                    && text.charAt(0) == '\n'
                    && owner != null
                    && !suppressCallbacks
                    && !readOnly
                    && BaseInputConnection.getComposingSpanStart(getText()) < 0;
        }

        String returnKeyAction() {
            // Newline-accepting fields always report "return", whatever the return key kind;
            // otherwise committing kinds report "submit".
            if (semanticAcceptsNewlines) return "return";
            if (returnKeyCommits(semanticReturnKey)) return "submit";
            // Return key kinds 4 and 5 move to the next and previous field.
            if (semanticReturnKey == RETURN_KEY_NEXT) return "next";
            if (semanticReturnKey == RETURN_KEY_PREVIOUS) return "previous";
            return "return";
        }

        /**
         * Keeps the first start and length; later calls do nothing until clearCompositionState
         * runs.
         */
        void beginComposition(int start, int length) {
            if (compositionActive) return;
            compositionActive = true;
            compositionStart = Math.max(0, start);
            compositionLength = Math.max(0, length);
        }

        /**
         * Reads the composing span; a missing or inverted span cancels the composition. The cursor
         * is relative to the span: span 4..7 with selection end 6 gives 2, and selection end 9
         * clamps to 3.
         */
        void sendCompositionUpdate() {
            Editable edit = getText();
            int start = BaseInputConnection.getComposingSpanStart(edit);
            int end = BaseInputConnection.getComposingSpanEnd(edit);
            if (start < 0 || end < start) {
                cancelComposition();
                return;
            }
            if (!compositionActive) beginComposition(start, end - start);
            String text = edit.subSequence(start, end).toString();
            compositionText = text;
            int cursor = clamp(getSelectionEndSafe() - start, 0, text.length());
            // Composition state 0 is an update.
            owner.sendNativeComposition(
                    0, compositionStart, compositionLength, text, cursor);
        }

        /**
         * Takes the span's text, or the last compositionText if the span is gone. Spans are then
         * removed with callbacks suppressed, so the removal isn't reported as an edit.
         */
        void commitActiveComposition() {
            if (!compositionActive) return;
            Editable edit = getText();
            int start = BaseInputConnection.getComposingSpanStart(edit);
            int end = BaseInputConnection.getComposingSpanEnd(edit);
            String text = start >= 0 && end >= start
                    ? edit.subSequence(start, end).toString() : compositionText;
            suppressCallbacks = true;
            try {
                BaseInputConnection.removeComposingSpans(edit);
            } finally {
                suppressCallbacks = false;
            }
            commitComposition(text);
        }

        /**
         * State is cleared first. The edit then replaces the range captured at begin with the
         * final text, and the commit message follows it.
         */
        void commitComposition(String text) {
            if (!compositionActive) return;
            int start = compositionStart;
            int length = compositionLength;
            clearCompositionState();
            owner.sendNativeEdit(start, length, text, getSelectionStartSafe(), getSelectionEndSafe());
            // Composition state 1 is a commit.
            owner.sendNativeComposition(1, start, length, "", -1);
        }

        void cancelComposition() {
            if (!compositionActive) return;
            int start = compositionStart;
            int length = compositionLength;
            clearCompositionState();
            // Composition state 2 is a cancel.
            owner.sendNativeComposition(2, start, length, "", -1);
        }

        /**
         * Removes composing spans without reporting the change, then sends a cancel if a
         * composition was active.
         */
        void applyCompositionCancel() {
            suppressCallbacks = true;
            try {
                BaseInputConnection.removeComposingSpans(getText());
            } finally {
                suppressCallbacks = false;
            }
            cancelComposition();
        }

        void clearCompositionState() {
            compositionActive = false;
            compositionStart = 0;
            compositionLength = 0;
            compositionText = "";
        }

        /**
         * Clamps -1 (no selection) to 0.
         */
        int getSelectionStartSafe() {
            return Math.max(0, getSelectionStart());
        }

        int getSelectionEndSafe() {
            return Math.max(0, getSelectionEnd());
        }

        /**
         * Any open composition is committed first, so the action applies to final text. The native
         * field input is restarted afterward, except while operations are being replayed.
         */
        void applyAction(String action, int modifiers) {
            boolean composed = compositionActive;
            if (composed) commitActiveComposition();
            owner.sendNativeAction(action, modifiers);
            if (composed && !owner.replayingNativeOperations) {
                owner.restartNativeFieldInput();
            }
        }
    }

    /**
     * Immutable snapshot of one session's field traits, through which outside code can drive field
     * actions only while that exact session is still current.
     */
    public static final class NativeFieldContext {
        private final UniTextNativeInput owner;
        private final int sessionId;
        private final boolean wraps;
        private final boolean acceptsNewlines;
        private final int returnKey;
        private final boolean readOnly;
        private final boolean copyAllowed;
        private final boolean passwordMode;

        private NativeFieldContext(UniTextNativeInput owner, int sessionId, boolean wraps,
                                   boolean acceptsNewlines, int returnKey, boolean readOnly, boolean copyAllowed,
                                   boolean passwordMode) {
            this.owner = owner;
            this.sessionId = sessionId;
            this.wraps = wraps;
            this.acceptsNewlines = acceptsNewlines;
            this.returnKey = returnKey;
            this.readOnly = readOnly;
            this.copyAllowed = copyAllowed;
            this.passwordMode = passwordMode;
        }

        public boolean doesWrap() { return wraps; }
        public boolean acceptsNewlines() { return acceptsNewlines; }
        public int getReturnKey() { return returnKey; }
        public boolean isReadOnly() { return readOnly; }
        public boolean isCopyAllowed() { return copyAllowed; }
        public boolean isPasswordMode() { return passwordMode; }
        /**
         * True when either flag is set, so a wrapping field that rejects newlines still counts as
         * multi-line.
         */
        public boolean isMultiLine() { return wraps || acceptsNewlines; }

        /**
         * Checks run in a fixed order: main thread, then a live and current session, then an
         * unfrozen producer, then a supported action. Each failure throws instead of dropping the
         * action silently.
         */
        public void performAction(String action) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("Native field actions require the Android main thread.");
            }
            // A context keeps its own sessionId, so once a new session starts,
            // owner.nativeSessionId differs and the owner's context is replaced, and calls through
            // the old context fail here.
            if (!owner.isNativeField || owner.nativeSessionId != sessionId
                    || owner.nativeFieldContext != this || owner.nativeField == null
                    || owner.activeView != owner.nativeField) {
                throw new IllegalStateException("The native field session is no longer active.");
            }
            if (owner.inputProducerFrozen) {
                throw new IllegalStateException(
                        "The native field session is not accepting input.");
            }
            if (!ReplicaEditText.isSupportedAction(action)) {
                throw new IllegalArgumentException(
                        "Unknown native field action: " + action);
            }
            owner.nativeField.performAction(action);
        }
    }

    /**
     * Plain focusable view that acts as a text editor for one session and epoch. It hands input
     * methods a connection over a shared Editable.
     */
    private static class KeyReceiverView extends View {
        private final UniTextNativeInput owner;
        private final int sessionId;
        private final int epoch;
        private final int inputType;
        private final int imeOptions;
        private final Editable editable;

        KeyReceiverView(Context context, UniTextNativeInput owner, int sessionId, int epoch,
                        int inputType, int imeOptions, Editable editable) {
            super(context);
            this.owner = owner;
            this.sessionId = sessionId;
            this.epoch = epoch;
            this.inputType = inputType;
            this.imeOptions = imeOptions;
            this.editable = editable;
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            return true;
        }

        @Override
        protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
            // When the active view loses focus, a refocus is posted and checked again when it
            // runs, because activeView may have changed in between.
            if (!gainFocus && owner.activeView == this) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (owner.activeView == KeyReceiverView.this) requestFocus();
                    }
                });
            }
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // Only the active view gets a connection; outAttrs comes from the stored type and
            // options, and the Editable's selection is clamped to 0 when none is set.
            if (owner.activeView != this) return null;
            outAttrs.inputType = inputType;
            outAttrs.imeOptions = imeOptions | EditorInfo.IME_FLAG_NO_FULLSCREEN;
            outAttrs.actionLabel = null;
            outAttrs.initialSelStart = Math.max(0, Selection.getSelectionStart(editable));
            outAttrs.initialSelEnd = Math.max(0, Selection.getSelectionEnd(editable));
            UniTextInputConnection connection = new UniTextInputConnection(this, editable, sessionId, epoch);
            // Stored on the owner so back-key handling can finish this connection's composition.
            owner.transparentInputConnection = connection;
            return connection;
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // On back press, any composition is finished before the key is reported, and super
            // still handles the key.
            if (owner.activeView == this && keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (owner.transparentInputConnection != null) {
                    owner.transparentInputConnection.finishCompositionForAction();
                }
                // Message fields are separated by the unit separator character.
                sendTransparentMessage(sessionId, epoch, "OnKeyDown",
                        UniTextInputConnection.mapKeyEvent(event) + String.valueOf(SEP) + "0");
            }
            return super.onKeyPreIme(keyCode, event);
        }
    }

    /** Snapshot of a replica field's text, selection and composition state. */
    private static final class ReplicaState {
        /**
         * A shared empty array used when there are no composing spans, so snapshots without
         * composition allocate nothing.
         */
        private static final Object[] NO_SPANS = new Object[0];

        /**
         * Shared by the start, end and flag arrays in the no-composition case; all three then
         * point at the same zero-length array.
         */
        private static final int[] NO_SPAN_VALUES = new int[0];

        /**
         * Not final: when the snapshot is taken with storeText false this stays null until
         * captureText fills it.
         */
        private String text;

        private final int selectionStart;
        private final int selectionEnd;
        private final boolean compositionActive;
        private final int compositionStart;
        private final int compositionLength;
        private final String compositionText;
        private final ReplicaInputConnection inputConnection;
        private final Typeface typeface;

        /**
         * Parallel to composingStarts, composingEnds and composingFlags: index i in each array
         * describes the same span object, as captured when the snapshot was taken.
         */
        private final Object[] composingSpans;

        private final int[] composingStarts;

        private final int[] composingEnds;

        private final int[] composingFlags;

        /**
         * Fills in the text only once. After the first capture, or if the constructor already
         * stored the text, later calls leave it unchanged.
         */
        private void captureText(final CharSequence sourceText) {
            if (this.text == null) {
                this.text = sourceText.toString();
            }
        }

        /**
         * Reports true only when the Editable carries exactly the snapshot's composing spans, each
         * at its recorded start, end and flags. Any extra composing span, missing span or moved
         * span makes it false.
         */
        private boolean hasExactComposingSpans(final Editable editable) {
            // With an empty snapshot, the Editable matches only if it has no composing span at
            // all.
            if (this.composingSpans.length == 0) {
                return BaseInputConnection.getComposingSpanStart(editable) < 0;
            }

            final Object[] currentSpans = editable.getSpans(0, editable.length(), Object.class);
            int composingCount = 0;
            for (final Object current : currentSpans) {
                if ((editable.getSpanFlags(current) & Spanned.SPAN_COMPOSING) != 0) {
                    composingCount++;
                }
            }
            // A count mismatch is rejected before the per-span check, because the loop below only
            // visits snapshotted spans and would miss composing spans added since.
            if (composingCount != this.composingSpans.length) {
                return false;
            }
            for (int index = 0; index < this.composingSpans.length; index++) {
                final Object source = this.composingSpans[index];
                // If a recorded span was removed from the Editable, getSpanStart returns -1. That
                // never equals a recorded start, so the method returns false.
                if (editable.getSpanStart(source) != this.composingStarts[index]
                        || editable.getSpanEnd(source) != this.composingEnds[index]
                        || editable.getSpanFlags(source) != this.composingFlags[index]) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Replaces every composing span in the Editable with the recorded ones, reusing the same
         * span objects and flags.
         */
        private void restoreComposingSpans(final Editable editable) {
            BaseInputConnection.removeComposingSpans(editable);
            final int length = editable.length();
            for (int index = 0; index < this.composingSpans.length; index++) {
                // The text may have become shorter since the snapshot. The start is bounded by
                // 0..length, and the end by start..length, so the end's lower bound follows the
                // start as restored.
                final int start = clamp(this.composingStarts[index], 0, length);
                final int end = clamp(this.composingEnds[index], start, length);
                editable.setSpan(
                        this.composingSpans[index],
                        start,
                        end,
                        this.composingFlags[index]);
            }
        }

        /**
         * Stores the text immediately; the two-argument form lets a caller defer that through
         * captureText.
         */
        private ReplicaState(final ReplicaEditText field) {
            this(field, true);
        }

        private ReplicaState(final ReplicaEditText field,
                             final boolean storeText) {
            final Editable editable = field.getText();
            if (storeText) {
                this.text = editable.toString();
            }
            this.selectionStart = field.getSelectionStart();
            this.selectionEnd = field.getSelectionEnd();
            // Taking a snapshot needs a real cursor. A field that reports -1 for either end fails
            // here instead of storing unusable offsets.
            if (this.selectionStart < 0 || this.selectionEnd < 0) {
                throw new IllegalStateException(
                        "A native field replica has no selection.");
            }
            this.compositionActive = field.compositionActive;
            this.compositionStart = field.compositionStart;
            this.compositionLength = field.compositionLength;
            this.compositionText = field.compositionText;
            this.inputConnection = field.inputConnection;
            this.typeface = field.getTypeface();

            // Spans are scanned only when a composition is flagged or the Editable still holds a
            // composing span; otherwise the shared empty arrays are used.
            if (!this.compositionActive
                    && BaseInputConnection.getComposingSpanStart(editable) < 0) {
                this.composingSpans = NO_SPANS;
                this.composingStarts = NO_SPAN_VALUES;
                this.composingEnds = NO_SPAN_VALUES;
                this.composingFlags = NO_SPAN_VALUES;
                return;
            }

            final Object[] currentSpans = editable.getSpans(0, editable.length(), Object.class);
            final ArrayList<Object> spanSnapshot = new ArrayList<>();
            for (final Object current : currentSpans) {
                // Only spans whose flags include SPAN_COMPOSING are kept, which is the same test
                // hasExactComposingSpans uses when it counts them.
                if ((editable.getSpanFlags(current) & Spanned.SPAN_COMPOSING) != 0) {
                    spanSnapshot.add(current);
                }
            }
            final int spanCount = spanSnapshot.size();
            // Sizing the array to spanCount up front makes toArray fill it in place, so index i
            // lines up with the offsets recorded below.
            this.composingSpans = spanSnapshot.toArray(new Object[spanCount]);
            this.composingStarts = new int[spanCount];
            this.composingEnds = new int[spanCount];
            this.composingFlags = new int[spanCount];
            for (int index = 0; index < spanCount; index++) {
                final Object current = this.composingSpans[index];
                this.composingStarts[index] = editable.getSpanStart(current);
                this.composingEnds[index] = editable.getSpanEnd(current);
                this.composingFlags[index] = editable.getSpanFlags(current);
            }
        }
    }

    /**
     * Asks the input method to show the soft keyboard for the active view,
     * retrying a limited number of times until the view is ready and the
     * keyboard is shown.
     */
    private final class SoftKeyboardRequest extends ResultReceiver implements Runnable {
        /**
         * Counts calls to schedule, including those from onReceiveResult, so every retry path
         * shares a single budget.
         */
        private int attempts;
        private final View view;

        SoftKeyboardRequest(final View view) {
            // Results are delivered through a main-looper Handler, so onReceiveResult runs on the
            // UI thread, like the posted run calls.
            super(new Handler(Looper.getMainLooper()));
            this.view = view;
        }

        @Override
        protected void onReceiveResult(final int resultCode, final Bundle resultData) {
            // Any result that does not report the keyboard as shown, for example RESULT_HIDDEN,
            // counts as a failed attempt and schedules a retry.
            if (resultCode != InputMethodManager.RESULT_SHOWN
                    && resultCode != InputMethodManager.RESULT_UNCHANGED_SHOWN) {
                schedule(KEYBOARD_SHOW_RETRY_MS);
            }
        }

        @Override
        public void run() {
            // Stops silently once another view has become activeView, so an outdated request never
            // steals focus.
            if (this.view != UniTextNativeInput.this.activeView) {
                return;
            }
            // showSoftInput needs a focused view in a focused window. Until the view is attached,
            // laid out and has window focus, the request waits and tries again.
            if (this.view.isAttachedToWindow() && this.view.isLaidOut() && this.view.hasWindowFocus()) {
                // Focus is requested before asking the input method, so the keyboard is shown for
                // this view.
                this.view.requestFocus();
                final InputMethodManager inputMethodManager = (InputMethodManager)
                        UniTextNativeInput.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager == null) {
                    return;
                }
                // Passing this as the ResultReceiver sends the input method's outcome to
                // onReceiveResult. A false return means the request was not accepted, so it is
                // retried at once.
                if (!inputMethodManager.showSoftInput(this.view, 0, this)) {
                    schedule(KEYBOARD_SHOW_RETRY_MS);
                }
                return;
            }
            schedule(KEYBOARD_SHOW_RETRY_MS);
        }

        void schedule(final long delayMillis) {
            // The increment happens before the check, so calls one to six post a retry and the
            // seventh and later do nothing. That allows at most six retries, about 300 ms at 50 ms
            // each.
            if (++this.attempts > KEYBOARD_SHOW_ATTEMPTS) {
                return;
            }
            this.view.postDelayed(this, delayMillis);
        }
    }

    /**
     * Stroked icon drawn on a native field's action button.
     */
    private static final class ActionGlyph extends Drawable {
        /**
         * Shape codes picked by createActionButton and used in buildPath; any other value makes
         * buildPath throw.
         */
        static final int ARROW_UP = 0;
        static final int ARROW_FORWARD = 1;
        static final int SEARCH = 2;
        static final int CHECK = 3;
        static final int CHEVRON_DOWN = 4;
        static final int CHEVRON_UP = 5;

        /**
         * Intrinsic size and stroke in dp, converted with the display density. At density 2.0 the
         * box is 48 px and the stroke 4 px.
         */
        private static final float BOX_DP = 24f;
        private static final float STROKE_DP = 2f;

        private final int shape;
        private final int box;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final boolean mirrored;

        ActionGlyph(final Context context, final int shape) {
            this.shape = shape;
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            this.box = Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    BOX_DP,
                    metrics));
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeCap(Paint.Cap.ROUND);
            this.paint.setStrokeJoin(Paint.Join.ROUND);
            this.paint.setStrokeWidth(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    STROKE_DP,
                    metrics));
            this.paint.setColor(resolveAccent(context));
            // Only the forward arrow is mirrored in right-to-left layouts; the other shapes stay
            // as drawn.
            this.mirrored = shape == ARROW_FORWARD
                    && context.getResources().getConfiguration().getLayoutDirection()
                    == View.LAYOUT_DIRECTION_RTL;
        }

        @Override
        public int getIntrinsicWidth() {
            return this.box;
        }

        @Override
        public int getIntrinsicHeight() {
            return this.box;
        }

        /**
         * Uses the theme's colorAccent. A resource reference is looked up as a color, a direct
         * value is used as-is, and a theme without the attribute throws.
         */
        private static int resolveAccent(final Context context) {
            final TypedValue value = new TypedValue();
            if (!context.getTheme().resolveAttribute(
                    android.R.attr.colorAccent,
                    value,
                    true)) {
                throw new IllegalStateException("The device theme has no colorAccent.");
            }
            if (value.resourceId != 0) {
                return context.getResources().getColor(value.resourceId);
            }
            return value.data;
        }

        @Override
        public void draw(final Canvas canvas) {
            final Rect bounds = getBounds();
            // The glyph is drawn in the largest square that fits the bounds. With 60x48 bounds,
            // size is 48 and the square is shifted 6 px right to centre it.
            final float size = Math.min(bounds.width(), bounds.height());
            if (size <= 0f) {
                return;
            }
            // The path is rebuilt on each draw, because its coordinates depend on the current
            // bounds.
            buildPath(size);
            final int restore = canvas.save();
            canvas.translate(
                    bounds.left + (bounds.width() - size) / 2f,
                    bounds.top + (bounds.height() - size) / 2f);
            if (this.mirrored) {
                // Translating by size before scaling x by -1 keeps the flipped drawing inside the
                // same square.
                canvas.translate(size, 0f);
                canvas.scale(-1f, 1f);
            }
            canvas.drawPath(this.path, this.paint);
            canvas.restoreToCount(restore);
        }

        /**
         * Coordinates are fractions of the square's side. For ARROW_UP at size 48, the shaft goes
         * from (24, 40.32) to (24, 8.64).
         */
        private void buildPath(final float size) {
            this.path.reset();
            switch (this.shape) {
                case ARROW_UP:
                    move(size, 0.50f, 0.84f);
                    line(size, 0.50f, 0.18f);
                    move(size, 0.24f, 0.44f);
                    line(size, 0.50f, 0.18f);
                    line(size, 0.76f, 0.44f);
                    break;
                case ARROW_FORWARD:
                    move(size, 0.16f, 0.50f);
                    line(size, 0.82f, 0.50f);
                    move(size, 0.56f, 0.24f);
                    line(size, 0.82f, 0.50f);
                    line(size, 0.56f, 0.76f);
                    break;
                case SEARCH:
                    // Lens circle centred at 44% with a 24% radius; its right-lower edge sits near
                    // 0.61, so the handle starting at 0.62 joins it.
                    this.path.addCircle(size * 0.44f, size * 0.44f, size * 0.24f, Path.Direction.CW);
                    move(size, 0.62f, 0.62f);
                    line(size, 0.84f, 0.84f);
                    break;
                case CHECK:
                    move(size, 0.18f, 0.52f);
                    line(size, 0.42f, 0.76f);
                    line(size, 0.82f, 0.26f);
                    break;
                case CHEVRON_DOWN:
                    move(size, 0.24f, 0.40f);
                    line(size, 0.50f, 0.66f);
                    line(size, 0.76f, 0.40f);
                    break;
                case CHEVRON_UP:
                    move(size, 0.24f, 0.60f);
                    line(size, 0.50f, 0.34f);
                    line(size, 0.76f, 0.60f);
                    break;
                default:
                    throw new IllegalStateException("Unknown action glyph: " + this.shape);
            }
        }

        private void move(final float size, final float x, final float y) {
            this.path.moveTo(size * x, size * y);
        }

        private void line(final float size, final float x, final float y) {
            this.path.lineTo(size * x, size * y);
        }

        @Override
        public void setAlpha(final int alpha) {
            this.paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(final ColorFilter colorFilter) {
            this.paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because only the strokes cover pixels and the rest of the
            // bounds stays transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Default presenter: hosts the EditText on a themed surface, with an
     * action button for multi-line fields that have a return key action.
     */
    private static final class SystemNativeFieldPresenter implements NativeFieldPresenter {
        /**
         * Padding around the surface, and the minimum touch size of the action button, both in dp.
         */
        private static final float SURFACE_INSET_DP = 8f;
        private static final float ACTION_SIZE_DP = 48f;

        @Override
        public View create(final Activity activity,
                           final EditText field,
                           final NativeFieldContext context,
                           final NativeFieldPresentation presentation) {
            // Views are built from the field's own context, so theme lookups match the field's
            // theme rather than the activity's.
            final Context themedContext = field.getContext();
            final FrameLayout surface = new FrameLayout(themedContext);
            final TypedValue backgroundValue = new TypedValue();
            if (!themedContext.getTheme().resolveAttribute(
                    android.R.attr.colorBackground,
                    backgroundValue,
                    true)) {
                throw new IllegalStateException("The device theme has no colorBackground.");
            }
            // A resource reference is set as a background resource, and an inline colour is set as
            // a colour. Any other kind of value throws, as does a theme without colorBackground.
            if (backgroundValue.resourceId != 0) {
                surface.setBackgroundResource(backgroundValue.resourceId);
            } else if (backgroundValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && backgroundValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                surface.setBackgroundColor(backgroundValue.data);
            } else {
                throw new IllegalStateException("The device colorBackground is not drawable.");
            }
            final int inset = Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    SURFACE_INSET_DP,
                    themedContext.getResources().getDisplayMetrics()));
            surface.setPadding(inset, inset, inset, inset);
            final FrameLayout.LayoutParams fillParameters = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only fields that accept newlines get a button. Such fields cannot use the return key
            // to fire an action, so the button takes that role.
            final ImageButton action = context.acceptsNewlines()
                    ? createActionButton(themedContext, context)
                    : null;
            if (action == null) {
                // Android's addView throws if the field already has a parent, so the field must be
                // detached before create is called.
                surface.addView(field, fillParameters);
                return surface;
            }
            final LinearLayout editorRow = new LinearLayout(themedContext);
            editorRow.setOrientation(LinearLayout.HORIZONTAL);
            // Bottom gravity keeps the button beside the last line as a multi-line field grows
            // taller.
            editorRow.setGravity(Gravity.BOTTOM);
            // A zero width with weight 1 gives the field all of the row's width that the button
            // does not use.
            editorRow.addView(field, new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f));
            editorRow.addView(action, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            surface.addView(editorRow, fillParameters);
            return surface;
        }

        /** Returns null when the field's return key has no action button. */
        private static ImageButton createActionButton(
                final Context context,
                final NativeFieldContext fieldContext) {
            final int glyph;
            final String description;
            final String action;
            // Return key codes as reported by NativeFieldContext.getReturnKey().
            switch (fieldContext.getReturnKey()) {
                case RETURN_KEY_GO:
                    glyph = ActionGlyph.ARROW_FORWARD;
                    description = "Go";
                    action = "submit";
                    break;
                case RETURN_KEY_SEARCH:
                    glyph = ActionGlyph.SEARCH;
                    description = "Search";
                    action = "submit";
                    break;
                case RETURN_KEY_SEND:
                    glyph = ActionGlyph.ARROW_UP;
                    description = "Send";
                    action = "submit";
                    break;
                case RETURN_KEY_NEXT:
                    glyph = ActionGlyph.CHEVRON_DOWN;
                    description = "Next field";
                    action = "next";
                    break;
                case RETURN_KEY_PREVIOUS:
                    glyph = ActionGlyph.CHEVRON_UP;
                    description = "Previous field";
                    action = "previous";
                    break;
                case RETURN_KEY_DONE:
                    glyph = ActionGlyph.CHECK;
                    description = "Done";
                    action = "submit";
                    break;
                default:
                    return null;
            }
            final ImageButton button = new ImageButton(
                    context,
                    null,
                    android.R.attr.borderlessButtonStyle);
            // The glyph measures 24 dp and the button at least 48 dp; CENTER scale type with zero
            // padding keeps the icon at its intrinsic size in the middle.
            button.setImageDrawable(new ActionGlyph(context, glyph));
            button.setScaleType(ImageView.ScaleType.CENTER);
            final int size = Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    ACTION_SIZE_DP,
                    context.getResources().getDisplayMetrics()));
            button.setMinimumWidth(size);
            button.setMinimumHeight(size);
            button.setPadding(0, 0, 0, 0);
            button.setContentDescription(description);
            // The ActionTag lets layout, update and findActionButton find the button and read its
            // action later without holding a reference to it.
            button.setTag(new ActionTag(action));
            bindAction(button, fieldContext, action);
            return button;
        }

        @Override
        public void layout(final View surface,
                           final EditText field,
                           final int left,
                           final int top,
                           final int right,
                           final int bottomWhenHidden,
                           final int bottomWhenVisible) {
            final View action = findActionButton(surface);
            if (action != null) {
                // Submit buttons are enabled only while the field has text. Next and previous
                // buttons stay enabled even when it is empty.
                final boolean hasText = field.length() > 0;
                final boolean enabled = !"submit".equals(((ActionTag) action.getTag()).action)
                        || hasText;
                // setEnabled is called only when the state actually changes, so an unchanged
                // layout pass leaves the button as it is.
                if (action.isEnabled() != enabled) {
                    action.setEnabled(enabled);
                }
            }
            // Existing FrameLayout parameters are reused and any other kind is replaced. In both
            // cases width, height and gravity are forced below, so the surface always spans the
            // width and sits at the bottom.
            final FrameLayout.LayoutParams parameters =
                    surface.getLayoutParams() instanceof FrameLayout.LayoutParams
                            ? (FrameLayout.LayoutParams) surface.getLayoutParams()
                            : new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.BOTTOM);
            parameters.width = ViewGroup.LayoutParams.MATCH_PARENT;
            parameters.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            parameters.gravity = Gravity.BOTTOM;
            parameters.leftMargin = left;
            parameters.rightMargin = right;
            // The larger of the two bottoms wins. For example, 0 when hidden and 800 when visible
            // gives a margin of 800, which keeps the surface clear of whichever is taller.
            parameters.bottomMargin = Math.max(bottomWhenVisible, bottomWhenHidden);
            surface.setLayoutParams(parameters);
        }

        @Override
        public void update(final View surface,
                           final EditText field,
                           final NativeFieldContext context,
                           final NativeFieldPresentation presentation) {
            field.setHint(presentation.getPlaceholder());
            // The tag is either a String or null, never an ActionTag, so findActionButton does not
            // mistake the field for the button.
            field.setTag(presentation.getIdentifier().isEmpty() ? null : presentation.getIdentifier());
            final View action = findActionButton(surface);
            if (action != null) {
                // Rebinding replaces the click listener, so a click reaches the latest context
                // instead of the one captured in create.
                bindAction(action, context, ((ActionTag) action.getTag()).action);
            }
        }

        /**
         * Nothing to release: this presenter keeps no state outside the views it created.
         */
        @Override
        public void destroy(final View surface, final EditText field) {
        }

        /**
         * The listener captures the context and action, so it must be rebound whenever the context
         * changes; update does this.
         */
        private static void bindAction(final View view,
                                       final NativeFieldContext context,
                                       final String action) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View clicked) {
                    context.performAction(action);
                }
            });
        }

        /**
         * A depth-first search that checks the view's own tag before its children and returns the
         * first view tagged with an ActionTag, or null.
         */
        private static View findActionButton(final View view) {
            if (view.getTag() instanceof ActionTag) {
                return view;
            }
            if (!(view instanceof ViewGroup)) {
                return null;
            }
            final ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                final View found = findActionButton(group.getChildAt(index));
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        /**
         * A private type, so no tag set outside this presenter can pass the instanceof check in
         * findActionButton.
         */
        private static final class ActionTag {
            private final String action;

            private ActionTag(final String action) {
                this.action = action;
            }
        }
    }
}
