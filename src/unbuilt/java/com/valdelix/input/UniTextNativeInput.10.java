/*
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

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.util.ArrayList;

/**
 * Shapes the host editor and asks the configured presenter to draw the field.
 */
public final class UniTextNativeInput {

    /**
     * The view that should receive the soft keyboard. A SoftKeyboardRequest stops as soon as its
     * own view is no longer this one, so changing this field cancels any pending retries.
     */
    private View activeView;
    /**
     * Marked volatile because SoftKeyboardRequest.run reads it on the main looper to get the input
     * method service, and a write from another thread must be visible there.
     */
    private volatile Activity activity;

    /** Declaration of the native surface drawn for one EditText. */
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
            this.presenterId = requireManagedPresenterId(presenterId);
            this.placeholder = placeholder == null ? "" : placeholder;
            this.identifier = identifier == null ? "" : identifier;
            this.presenterData = presenterData == null ? "" : presenterData;
        }
    }

    /**
     * Native field presenters.
     */
    public interface NativeFieldPresenter {
        /** Creates one field surface. */
        View create(Activity activity,
                    EditText field,
                    NativeFieldContext context,
                    NativeFieldPresentation presentation);

        /** Positions the field surface. */
        void layout(View surface,
                    EditText field,
                    int left,
                    int top,
                    int right,
                    int bottomWhenHidden,
                    int bottomWhenVisible);

        /** Refreshes the surface for live text, tag, and presenter metadata. */
        void update(View surface,
                    EditText field,
                    NativeFieldContext context,
                    NativeFieldPresentation presentation);

        /** Releases presenter-owned state. */
        void destroy(View surface, EditText field);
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
     * An action deferred for one session, with an optional cancellation callback.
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
                schedule(50L);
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
                    schedule(50L);
                }
                return;
            }
            schedule(50L);
        }

        void schedule(final long delayMillis) {
            // The increment happens before the check, so calls one to six post a retry and the
            // seventh and later do nothing. That allows at most six retries, about 300 ms at 50 ms
            // each.
            if (++this.attempts > 6) {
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
            final Context packageContext = field.getContext();
            final FrameLayout surface = new FrameLayout(packageContext);
            final TypedValue backgroundValue = new TypedValue();
            if (!packageContext.getTheme().resolveAttribute(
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
                    packageContext.getResources().getDisplayMetrics()));
            surface.setPadding(inset, inset, inset, inset);
            final FrameLayout.LayoutParams fillParameters = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only fields that accept newlines get a button. Such fields cannot use the return key
            // to fire an action, so the button takes that role.
            final ImageButton action = context.acceptsNewlines()
                    ? createActionButton(packageContext, context)
                    : null;
            if (action == null) {
                // Android's addView throws if the field already has a parent, so the field must be
                // detached before create is called.
                surface.addView(field, fillParameters);
                return surface;
            }
            final LinearLayout editorRow = new LinearLayout(packageContext);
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
                case 1:
                    glyph = ActionGlyph.ARROW_FORWARD;
                    description = "Go";
                    action = "submit";
                    break;
                case 2:
                    glyph = ActionGlyph.SEARCH;
                    description = "Search";
                    action = "submit";
                    break;
                case 3:
                    glyph = ActionGlyph.ARROW_UP;
                    description = "Send";
                    action = "submit";
                    break;
                case 4:
                    glyph = ActionGlyph.CHEVRON_DOWN;
                    description = "Next field";
                    action = "next";
                    break;
                case 5:
                    glyph = ActionGlyph.CHEVRON_UP;
                    description = "Previous field";
                    action = "previous";
                    break;
                case 6:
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
