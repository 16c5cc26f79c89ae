package com.dorlevia.adt.mcp.internal;

import com.dorlevia.adt.mcp.tools.EditorAccess;
import com.sap.adt.tools.core.urimapping.AdtUriMappingServiceFactory;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorExtension;
import org.eclipse.ui.texteditor.ITextEditorExtension2;

/**
 * The {@link EditorAccess} implementation against the running Eclipse workbench.
 *
 * <p>A part listener on every workbench window tracks the last activated ABAP editor and the
 * activation order of ABAP editors. Every access runs on the UI thread via {@code asyncExec} and
 * answers over a {@link CompletableFuture} that the caller waits on with a deadline.</p>
 */
public final class WorkbenchEditorAccess implements EditorAccess {

    /** The ADT problem marker type. */
    static final String ABAP_PROBLEM_MARKER = "com.sap.adt.tools.core.abapProblem"; //$NON-NLS-1$

    /** The column attribute ADT sets on its problem markers. */
    static final String COLUMN_ATTRIBUTE = "com.sap.adt.tools.core.column"; //$NON-NLS-1$

    /** The deadline for waiting on the UI thread. */
    static final int TIMEOUT_SECONDS = 10;

    /**
     * How long {@code apply} keeps retrying while the editor does not accept the change, measured
     * on the wall clock from the moment the change is scheduled.
     */
    static final int APPLY_WINDOW_MILLIS = 8_000;

    /** The wait between retries of the apply, until the editor accepts inputs. */
    static final int RETRY_DELAY_MILLIS = 200;

    /** The deadline for the open-editor list. */
    static final int OPEN_EDITORS_TIMEOUT_SECONDS = 3;

    /** The timeout message of the UI-thread reads. */
    private static final String UI_BUSY_MESSAGE = "Eclipse did not answer within " + TIMEOUT_SECONDS //$NON-NLS-1$
            + " seconds. The UI thread is busy (for example a dialog or a long job). The tool read" //$NON-NLS-1$
            + " nothing and wrote nothing."; //$NON-NLS-1$

    /**
     * The last activated ABAP editor. The weak reference lets the part go when the workbench has
     * closed it.
     */
    volatile WeakReference<IEditorPart> lastEditor = new WeakReference<>(null);

    /**
     * The activation order of the ABAP editors: for every part that was active, the running
     * activation number. When the same file is open in several editors, {@code editorOf} picks the
     * most recently activated one. The weak keys let entries of closed parts leave with the part.
     */
    final Map<IEditorPart, Long> editorActivation = new WeakHashMap<>();

    /** The activation counter. Touched only on the UI thread. */
    long activationCounter;

    /**
     * The part listener on every workbench window. It tracks the active ABAP editor, clears the
     * reference on close and counts the activation number.
     */
    final IPartListener2 partListener = new IPartListener2() {

        @Override
        public void partActivated(final IWorkbenchPartReference partRef) {
            final IWorkbenchPart part = partRef.getPart(false);
            // getPart(false) does not restore a part. Parts without an ADT-mapped file leave both
            // the reference and the activation map unchanged.
            if (part instanceof IEditorPart ep && adtUriOf(fileOf(ep)) != null) {
                // Listener callbacks run on the UI thread, like every other access to
                // editorActivation and activationCounter. That is why the WeakHashMap and the
                // counter need no lock.
                lastEditor = new WeakReference<>(ep);
                // Only ABAP editors enter the activation map.
                editorActivation.put(ep, ++activationCounter);
            }
        }

        @Override
        public void partClosed(final IWorkbenchPartReference partRef) {
            final IWorkbenchPart part = partRef.getPart(false);
            // Identity comparison. The activation map entry of the closed part stays until the
            // part is collected.
            if (part != null && part == lastEditor.get()) {
                lastEditor = new WeakReference<>(null);
            }
        }
    };

    /**
     * The window listener. It registers the part listener on windows that open later and removes
     * it from closed ones.
     */
    private final IWindowListener windowListener = new IWindowListener() {
        @Override
        public void windowOpened(final IWorkbenchWindow window) {
            window.getPartService().addPartListener(partListener);
        }

        @Override
        public void windowClosed(final IWorkbenchWindow window) {
            window.getPartService().removePartListener(partListener);
        }

        @Override
        public void windowActivated(final IWorkbenchWindow window) { /* nothing to register */
        }

        @Override
        public void windowDeactivated(final IWorkbenchWindow window) { /* nothing to register */
        }
    };

    /**
     * Creates the access. The listeners are registered on the UI thread when the workbench runs;
     * from another thread the registration is scheduled asynchronously.
     */
    public static WorkbenchEditorAccess create() {
        final WorkbenchEditorAccess access = new WorkbenchEditorAccess();
        // Without a running workbench nothing is registered, and the reads refuse in runOnUi.
        if (PlatformUI.isWorkbenchRunning()) {
            final Display display = PlatformUI.getWorkbench().getDisplay();
            final Runnable setup = access::registerListeners;
            // From the UI thread the listeners are in place on return. Otherwise activations
            // before the scheduled run are missed, and findCurrentEditor falls back to the
            // workbench's active editor.
            if (Display.getCurrent() == display) {
                setup.run();
            } else {
                display.asyncExec(setup);
            }
        }
        return access;
    }

    /**
     * Sets up the tracking: window listener first (windows that open later), then the part
     * listener on every existing window, then the active editors of the windows.
     */
    private void registerListeners() {
        final IWorkbench workbench = PlatformUI.getWorkbench();
        workbench.addWindowListener(windowListener);
        for (final IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
            window.getPartService().addPartListener(partListener);
        }
        final IWorkbenchWindow active = workbench.getActiveWorkbenchWindow();
        // Non-active windows get their numbers first, in the order of getWorkbenchWindows.
        for (final IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
            if (window != active) {
                trackActiveEditor(window);
            }
        }
        // The active window comes last so that its editor gets the highest activation number.
        if (active != null) {
            trackActiveEditor(active);
        }
    }

    /** Records the active editor of a workbench window in the activation order. */
    private void trackActiveEditor(final IWorkbenchWindow window) {
        final IWorkbenchPage page = window.getActivePage();
        final IEditorPart editor = page == null ? null : page.getActiveEditor();
        if (editor != null && adtUriOf(fileOf(editor)) != null) {
            editorActivation.put(editor, ++activationCounter);
        }
    }

    @Override
    public EditorState activeEditor() {
        return runOnUi(TIMEOUT_SECONDS, UI_BUSY_MESSAGE, overdue -> {
            final IEditorPart editor = findCurrentEditor();
            if (editor == null) {
                throw new Refusal("No ABAP editor is open in Eclipse. The tool read nothing."); //$NON-NLS-1$
            }
            return toState(editor);
        });
    }

    @Override
    public EditorState editorOf(final String project, final Predicate<String> matches) {
        return runOnUi(TIMEOUT_SECONDS, UI_BUSY_MESSAGE, overdue -> {
            // Of all matching editors, the most recently activated one wins.
            IEditorReference best = null;
            IEditorPart intended = null;
            // Starting at -1 lets the first match win even with activation number 0.
            long bestActivation = -1;
            for (final IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
                for (final IWorkbenchPage page : window.getPages()) {
                    for (final IEditorReference ref : page.getEditorReferences()) {
                        // Peek without restoring the editor; unrestored references give their input.
                        final IEditorPart peeked = ref.getEditor(false);
                        IFile peekedFile;
                        if (peeked != null) {
                            peekedFile = fileOf(peeked);
                        } else {
                            try {
                                // getEditorInput can throw for a reference whose input cannot be
                                // restored. Such an editor is skipped.
                                peekedFile = fileOfInput(ref.getEditorInput());
                            } catch (final Exception ignored) { // NOSONAR an unreadable input is skipped
                                peekedFile = null;
                            }
                        }
                        // Project names compare case-sensitively. The predicate receives the ADT
                        // URI, which is null for a file without ADT mapping.
                        if (peekedFile != null && peekedFile.getProject().getName().equals(project)
                                && matches.test(adtUriOf(peekedFile))) {
                            final Long pushed = peeked == null ? null : editorActivation.get(peeked);
                            final long pushedAt = pushed == null ? 0 : pushed;
                            // Unrestored references and parts that were never activated count as
                            // 0. With the strict comparison, ties keep the first match in window,
                            // page and tab order.
                            if (best == null || pushedAt > bestActivation) {
                                best = ref;
                                intended = peeked;
                                bestActivation = pushedAt;
                            }
                        }
                    }
                }
            }
            if (best == null) {
                return null;
            }
            // A reference that was not restored yet is restored now.
            final IEditorPart editor = intended != null ? intended : best.getEditor(true);
            // getEditor(true) returns null when the part fails to restore.
            if (editor == null) {
                throw new Refusal("Eclipse could not restore the editor of " + best.getTitle() //$NON-NLS-1$
                        + ". The tool wrote nothing."); //$NON-NLS-1$
            }
            return toState(editor);
        });
    }

    @Override
    public List<EditorProblem> problems(final EditorState state) {
        return runOnUi(TIMEOUT_SECONDS, UI_BUSY_MESSAGE, overdue -> {
            final IEditorPart editor = findEditorById(state.key);
            if (editor == null) {
                throw new Refusal("The editor of the call is closed. The tool read nothing."); //$NON-NLS-1$
            }
            final IFile file = fileOf(editor);
            if (file == null) {
                return List.of();
            }
            // The editor's URI becomes its page, so markers of every include of a class count. A
            // null page URI yields an empty list.
            final String pageUri = toPageUri(state.pageUri);
            final List<EditorProblem> found = new ArrayList<>();
            try {
                // Markers come from the whole project at infinite depth and are filtered to the
                // page below.
                for (final IMarker marker : file.getProject().findMarkers(ABAP_PROBLEM_MARKER, true,
                        IResource.DEPTH_INFINITE)) {
                    final String pageOfResource = adtUriOf(marker.getResource());
                    // Defaults for missing attributes: severity 0; line, offset and column -1; an
                    // empty message.
                    if (pageOfResource != null && pageUri != null && isWithin(pageOfResource, pageUri)) {
                        found.add(new EditorProblem(pageOfResource, marker.getType(),
                                marker.getAttribute(IMarker.SEVERITY, 0), marker.getAttribute(IMarker.LINE_NUMBER, -1),
                                marker.getAttribute(IMarker.CHAR_START, -1),
                                marker.getAttribute(COLUMN_ATTRIBUTE, -1),
                                marker.getAttribute(IMarker.MESSAGE, ""))); //$NON-NLS-1$
                    }
                }
            } catch (final CoreException e) {
                throw new Refusal("Eclipse could not read the problem markers: " + e.getMessage() //$NON-NLS-1$
                        + " The tool read nothing."); //$NON-NLS-1$
            }
            return found;
        });
    }

    @Override
    public List<OpenEditor> openEditors() {
        // This list has its own shorter deadline of 3 seconds.
        return runOnUi(OPEN_EDITORS_TIMEOUT_SECONDS,
                "Eclipse did not answer the editor check within " + OPEN_EDITORS_TIMEOUT_SECONDS //$NON-NLS-1$
                        + " seconds.", //$NON-NLS-1$
                overdue -> {
                    final List<OpenEditor> found = new ArrayList<>();
                    for (final IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
                        for (final IWorkbenchPage page : window.getPages()) {
                            for (final IEditorReference ref : page.getEditorReferences()) {
                                // Peek without restoring the editor; unrestored references give their input.
                                IFile file;
                                final IEditorPart resolved = ref.getEditor(false);
                                if (resolved != null) {
                                    file = fileOf(resolved);
                                } else {
                                    try {
                                        file = fileOfInput(ref.getEditorInput());
                                    } catch (final Exception ignored) { // NOSONAR an unreadable input is skipped
                                        file = null;
                                    }
                                }
                                if (file == null) {
                                    continue;
                                }
                                // Files without ADT mapping are listed with a null URI. Editors
                                // without a workspace file were skipped above.
                                found.add(new OpenEditor(file.getProject().getName(), adtUriOf(file),
                                        ref.isDirty(), ref.getTitle()));
                            }
                        }
                    }
                    return found;
                });
    }

    @Override
    public ApplyOutcome apply(final EditorState state, final Function<String, EditPlan> change) {
        final Display display = PlatformUI.getWorkbench().getDisplay();
        final CompletableFuture<ApplyOutcome> outcome = new CompletableFuture<>();
        final AtomicBoolean overdue = new AtomicBoolean();
        // The wall-clock budget of the retries is set here, before the change is scheduled.
        final long deadlineInstant = System.currentTimeMillis() + APPLY_WINDOW_MILLIS;
        // The write does not go through runOnUi because its retries chain over timerExec and all
        // complete the same outcome future. The overdue flag is shared with every retry.
        display.asyncExec(() -> applyEdit(state, change, outcome, overdue, deadlineInstant, display, true));
        try {
            return outcome.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (final TimeoutException e) {
            // Mark the call as overdue so that a later attempt on the UI thread writes nothing. When
            // the UI thread has already claimed the write, its outcome is awaited instead.
            if (!overdue.compareAndSet(false, true)) {
                return awaitClaimed(outcome);
            }
            throw new Refusal("Eclipse did not answer within " + TIMEOUT_SECONDS //$NON-NLS-1$
                    + " seconds. The UI thread is busy (for example a dialog or a long job). The tool wrote" //$NON-NLS-1$
                    + " nothing."); //$NON-NLS-1$
        } catch (final InterruptedException e) {
            overdue.set(true);
            Thread.currentThread().interrupt();
            throw new Refusal("The call was interrupted. The tool wrote nothing."); //$NON-NLS-1$
        } catch (final ExecutionException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof Refusal refusal) {
                throw refusal;
            }
            throw new Refusal("The editor change failed: " + cause + ". The tool wrote nothing."); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /** Waits for the outcome of a write the UI thread has claimed. */
    private static ApplyOutcome awaitClaimed(final CompletableFuture<ApplyOutcome> outcome) {
        try {
            return outcome.join();
        } catch (final CompletionException e) {
            if (e.getCause() instanceof Refusal refusal) {
                throw refusal;
            }
            throw e;
        }
    }

    /**
     * One attempt of the write access on the UI thread: find the editor, plan on the current text,
     * make sure the editor accepts the change (retrying until the deadline), plan again and write.
     */
    private void applyEdit(final EditorState state, final Function<String, EditPlan> change,
            final CompletableFuture<ApplyOutcome> outcome, final AtomicBoolean overdue,
            final long deadlineInstant, final Display display, final boolean contradicted) {
        // A retry scheduled through timerExec can still run after the caller gave up or after the
        // outcome was set. This guard keeps such a late run from reading or writing the editor.
        if (overdue.get() || outcome.isDone()) {
            return; // the call left due to the deadline — touch nothing anymore
        }
        try {
            final IEditorPart active = findEditorById(state.key);
            final ITextEditor editor = active == null ? null : asTextEditor(active);
            if (editor == null || !sameUri(adtUriOf(fileOf(editor)), state.pageUri)) {
                outcome.complete(new ApplyOutcome(ApplyOutcome.Status.OTHER_EDITOR,
                        "The editor of the call is closed, or its active tab changed after the read." //$NON-NLS-1$
                                + " The tool wrote nothing.", null)); //$NON-NLS-1$
                return;
            }
            final IDocument document = getDocument(editor);
            if (document == null) {
                outcome.complete(new ApplyOutcome(ApplyOutcome.Status.OTHER_EDITOR,
                        "The editor has no document. The tool wrote nothing.", null)); //$NON-NLS-1$
                return;
            }
            final String checked = document.get();
            // This first plan only finds out whether anything would change. A refusal or an empty
            // plan ends the call before the editor input is validated.
            EditPlan plan = change.apply(checked);
            if (plan.refusal != null) {
                outcome.complete(new ApplyOutcome(ApplyOutcome.Status.REFUSED, plan.refusal, null));
                return;
            }
            if (plan.edits.isEmpty()) {
                outcome.complete(new ApplyOutcome(ApplyOutcome.Status.UNCHANGED, null, checked));
                return;
            }
            // The first attempt always validates the input state; retries skip the validation while
            // the editor input is still read-only.
            boolean writable = true;
            // The first run (contradicted is true) always calls validateEditorInputState. Retries
            // validate again only once isReadOnly turns false, so an editor that is still
            // read-only is polled every 200 ms without repeating the validation.
            if (editor instanceof ITextEditorExtension2 support) {
                if (!contradicted && isReadOnly(editor)) {
                    writable = false;
                } else {
                    writable = support.validateEditorInputState();
                }
            }
            if (!writable) {
                // Retries run every RETRY_DELAY_MILLIS until the wall-clock deadline set in apply.
                // With 8000 and 200 that is up to about 40 attempts, and the window ends before
                // the caller's 10-second wait does.
                if (System.currentTimeMillis() < deadlineInstant) {
                    display.timerExec(RETRY_DELAY_MILLIS,
                            () -> applyEdit(state, change, outcome, overdue, deadlineInstant, display, false));
                    return;
                }
                // The message states 8 seconds literally and must follow APPLY_WINDOW_MILLIS when
                // that changes.
                outcome.complete(new ApplyOutcome(ApplyOutcome.Status.NOT_MODIFIABLE,
                        "The editor of " + state.title + " did not accept the change within 8 seconds." //$NON-NLS-1$ //$NON-NLS-2$
                                + " Eclipse did not lock the object in that time, or the server refused" //$NON-NLS-1$
                                + " the lock and the editor is read-only. The tool wrote nothing.", //$NON-NLS-1$
                        null));
                return;
            }
            // The validation above can take time, and the caller may have timed out meanwhile. The
            // flag is claimed here, so a caller that times out afterwards waits for this outcome.
            if (!overdue.compareAndSet(false, true)) {
                return; // the deadline has struck while the editor was becoming modifiable — touch nothing
            }
            // Plan again: validating the input state may have changed the document.
            plan = change.apply(document.get());
            if (plan.refusal != null) {
                outcome.complete(new ApplyOutcome(ApplyOutcome.Status.REFUSED, plan.refusal, null));
                return;
            }
            // An empty second plan reports UNCHANGED with the current text, even when the first
            // plan had edits.
            if (plan.edits.isEmpty()) {
                outcome.complete(new ApplyOutcome(ApplyOutcome.Status.UNCHANGED, null, document.get()));
                return;
            }

            final MultiTextEdit edit = new MultiTextEdit();
            for (final Edit e : plan.edits) {
                // addChild throws a RuntimeException when edits overlap. That ends as a Refusal
                // before the document is touched.
                edit.addChild(new ReplaceEdit(e.offset, e.length, e.text));
            }
            // The list is non-empty here, since the empty case returned above. The last edit in
            // list order places the caret, not the one with the highest offset.
            final Edit last = plan.edits.get(plan.edits.size() - 1);

            final IRewriteTarget rewrite = editor.getAdapter(IRewriteTarget.class);
            if (rewrite != null) {
                // Begin and end are paired through the finally below, so a failing apply still
                // closes the compound change.
                rewrite.beginCompoundChange(); // one undo for the whole edit
            }
            try {
                edit.apply(document);
            } finally {
                if (rewrite != null) {
                    rewrite.endCompoundChange();
                }
            }

            // Place the caret behind the last edit, shifted by the size changes of the edits before it.
            int shift = 0;
            // Only edits in front of the last one move it. Example: an edit at offset 10, length
            // 2, text "abcde" adds 3; a last edit at offset 20, length 0, text "xy" then puts the
            // caret at 20 + 3 + 2 = 25.
            for (final Edit e : plan.edits) {
                if (e.offset < last.offset) {
                    shift += e.text.length() - e.length;
                }
            }
            // The caret is clamped to the document length.
            final int caret = Math.min(last.offset + shift + last.text.length(), document.getLength());
            editor.selectAndReveal(caret, 0);

            outcome.complete(new ApplyOutcome(ApplyOutcome.Status.WRITTEN, null, document.get()));
        } catch (final Refusal e) {
            outcome.completeExceptionally(e);
        } catch (final BadLocationException | RuntimeException e) {
            outcome.completeExceptionally(new Refusal(
                    "The editor change failed: " + e.getMessage() + ". The tool wrote nothing.")); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /** Whether the editor itself judges its input read-only (ITextEditorExtension). */
    private static boolean isReadOnly(final ITextEditor editor) {
        return editor instanceof ITextEditorExtension ext && ext.isEditorInputReadOnly();
    }

    /** The currently active editor: the tracked part, else the active editor of the workbench. */
    private IEditorPart findCurrentEditor() {
        final IEditorPart registered = lastEditor.get();
        // The weak reference may still hold a part that is closed but not yet collected. The part
        // must therefore also be found among the open references.
        if (registered != null && registered.getSite() != null && isOpenInWorkbench(registered)) {
            return registered;
        }
        // This fallback returns the active editor without the ADT check. With no active window it
        // takes the first window.
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
            window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
        }
        if (window == null || window.getActivePage() == null) {
            return null;
        }
        return window.getActivePage().getActiveEditor();
    }

    /** Whether the part is open in any window. */
    private static boolean isOpenInWorkbench(final IEditorPart part) {
        for (final IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
            for (final IWorkbenchPage page : window.getPages()) {
                for (final IEditorReference ref : page.getEditorReferences()) {
                    if (ref.getEditor(false) == part) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Searches an open editor by the identity hash passed out in {@link EditorState#key}. */
    private IEditorPart findEditorById(final String id) {
        for (final IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
            for (final IWorkbenchPage page : window.getPages()) {
                for (final IEditorReference ref : page.getEditorReferences()) {
                    final IEditorPart editor = ref.getEditor(false);
                    // The id is the hex identity hash from editorId. Only restored parts are
                    // compared, and the first match in window, page and tab order is returned.
                    if (editor != null && editorId(editor).equals(id)) {
                        return editor;
                    }
                }
            }
        }
        return null;
    }

    private static String editorId(final IEditorPart editor) {
        return Integer.toHexString(System.identityHashCode(editor));
    }

    /**
     * Reads the state of an editor: always its identity; document and selection only when a text
     * editor is reachable.
     */
    private static EditorState toState(final IEditorPart editor) {
        final ITextEditor text = asTextEditor(editor);
        // The selected text page of a multi-page editor can have its own input. The outer editor's
        // file is the fallback when that page yields none.
        IFile file = text != null ? fileOf(text) : fileOf(editor);
        if (file == null) {
            file = fileOf(editor);
        }
        final String project = file == null ? null : file.getProject().getName();
        final String pageUri = adtUriOf(file);
        final String title = editor.getTitle();
        if (text == null) {
            // No text editor: the state carries no source and is not editable.
            return new EditorState(editorId(editor), project, pageUri, title, "", null, editor.isDirty(), 0, 0, //$NON-NLS-1$
                    -1, false);
        }
        final IDocument document = getDocument(text);
        final String source = document == null ? "" : document.get(); //$NON-NLS-1$
        int start = 0;
        int length = 0;
        // A missing selection provider counts as a cursor at the start.
        final ISelection selection = text.getSelectionProvider() == null ? null
                : text.getSelectionProvider().getSelection();
        if (selection instanceof ITextSelection textSelection) {
            start = textSelection.getOffset();
            length = textSelection.getLength();
        }
        final int caret = resolveCaretOffset(text, start);
        // The document's own line delimiter.
        final String rawLine = document == null ? null : TextUtilities.getDefaultLineDelimiter(document);
        return new EditorState(editorId(editor), project, pageUri, title, source, rawLine,
                editor.isDirty(), start, length, caret, true);
    }

    /**
     * The caret offset from the widget caret, mapped to the model where the viewer supports it, or
     * the selection start when the widget caret is not available.
     */
    private static int resolveCaretOffset(final ITextEditor text, final int selectionStart) {
        if (!(text.getAdapter(ITextOperationTarget.class) instanceof final ITextViewer viewer)) {
            return selectionStart;
        }
        final StyledText widget = viewer.getTextWidget();
        if (widget == null || widget.isDisposed()) {
            return selectionStart;
        }
        final int widgetOffset = widget.getCaretOffset();
        if (viewer instanceof ITextViewerExtension5 ext5) {
            // Widget offsets count only visible text, so with folded regions they differ from
            // document offsets.
            final int modelOffset = ext5.widgetOffset2ModelOffset(widgetOffset);
            return modelOffset >= 0 ? modelOffset : selectionStart; // NOSONAR -1 means not mappable
        }
        // Without the extension, widget and model offsets are taken as equal.
        return widgetOffset;
    }

    /**
     * The TextEditor of a part — at a multi-page editor via the selected page; that page is a
     * TextEditor itself or adaptable to one.
     */
    static ITextEditor asTextEditor(final IEditorPart part) {
        if (part instanceof MultiPageEditorPart multi) {
            // Only the selected page is examined. On a non-text tab the result is null, and
            // applyEdit then reports OTHER_EDITOR.
            final Object page = multi.getSelectedPage();
            if (page instanceof ITextEditor textEditor) {
                return textEditor;
            }
            if (page instanceof IEditorPart nested) {
                return nested.getAdapter(ITextEditor.class);
            }
            return null;
        }
        if (part instanceof ITextEditor textEditor) {
            return textEditor;
        }
        return part.getAdapter(ITextEditor.class);
    }

    /** The document via the document provider and the editor input. */
    private static IDocument getDocument(final ITextEditor editor) {
        final IDocumentProvider provider = editor.getDocumentProvider();
        return provider == null ? null : provider.getDocument(editor.getEditorInput());
    }

    /** The workspace file of an editor from its input. */
    static IFile fileOf(final IEditorPart editor) {
        return editor == null ? null : fileOfInput(editor.getEditorInput());
    }

    /** The workspace file of an editor input — via the file or resource adapter. */
    private static IFile fileOfInput(final IEditorInput input) {
        if (input == null) {
            return null;
        }
        // The IFile adapter is tried first, then IResource. A resource that is not a file, such as
        // a folder, gives null.
        IFile file = input.getAdapter(IFile.class);
        if (file == null) {
            final IResource resource = input.getAdapter(IResource.class);
            file = resource instanceof IFile found ? found : null;
        }
        return file;
    }

    /** The ADT URI of a resource — null without an ADT mapping. */
    static String adtUriOf(final IResource resource) {
        if (resource == null) {
            return null;
        }
        try {
            // Any runtime failure of the mapping service counts as no mapping. Null is what marks
            // a resource as non-ABAP throughout this class.
            final URI adtUri = AdtUriMappingServiceFactory.createUriMappingService().getAdtUri(resource);
            return adtUri == null ? null : adtUri.toString();
        } catch (final RuntimeException e) {
            // A resource without ADT mapping yields null.
            return null;
        }
    }

    /** Case-insensitive comparison of two URIs; null never matches. */
    private static boolean sameUri(final String fileUri, final String expectedUri) {
        return fileUri != null && expectedUri != null && fileUri.equalsIgnoreCase(expectedUri);
    }

    /**
     * The page path of a URI, lower-cased: without query, cut at the first {@code /source/}
     * segment, for class URIs also at an earlier {@code /includes/} segment. A URI without such a
     * segment stays whole.
     */
    static String toPageUri(final String fileUri) {
        if (fileUri == null) {
            return null;
        }
        String withoutQuery = fileUri;
        final int query = withoutQuery.indexOf('?');
        if (query >= 0) {
            withoutQuery = withoutQuery.substring(0, query);
        }
        final String lower = withoutQuery.toLowerCase(Locale.ROOT);
        // Example: "/sap/bc/adt/programs/programs/zp/source/main?version=x" becomes
        // "/sap/bc/adt/programs/programs/zp".
        int marker = lower.indexOf("/source/"); //$NON-NLS-1$
        // Classes share the page with their include subobjects.
        if (lower.startsWith("/sap/bc/adt/oo/")) { //$NON-NLS-1$
            // Example: "/sap/bc/adt/oo/classes/zcl_a/includes/testclasses" becomes
            // "/sap/bc/adt/oo/classes/zcl_a". The prefix test needs a path-only URI.
            final int include = lower.indexOf("/includes/"); //$NON-NLS-1$
            if (include >= 0 && (marker < 0 || include < marker)) {
                marker = include;
            }
        }
        // The index found in the lower-cased string cuts the original. The result is lower-cased
        // again, so callers always compare lower-case paths.
        return (marker >= 0 ? withoutQuery.substring(0, marker) : withoutQuery)
                .toLowerCase(Locale.ROOT);
    }

    /** Whether a path lies inside a page path (equality, sub-path or query). */
    private static boolean isWithin(final String pageUri, final String pageUri2) {
        final String candidate = pageUri.toLowerCase(Locale.ROOT);
        // The second argument is expected lower-case, as toPageUri returns it. The "/" and "?"
        // forms keep "/zp" from matching "/zp2".
        return candidate.equals(pageUri2) || candidate.startsWith(pageUri2 + "/") || candidate.startsWith(pageUri2 + "?");
    }

    /**
     * Runs the function on the UI thread and waits for the answer with a deadline.
     *
     * <p>The function receives the overdue flag of the call, which is set as soon as the deadline
     * has struck; a job that had not started by then does not run. Called on the UI thread itself,
     * the function runs directly.</p>
     */
    private static <T> T runOnUi(final int deadlineSeconds, final String timeoutMessage,
            final Function<AtomicBoolean, T> function) {
        if (!PlatformUI.isWorkbenchRunning()) {
            throw new Refusal("The Eclipse workbench does not run. The tool read nothing and wrote nothing."); //$NON-NLS-1$
        }
        final Display display = PlatformUI.getWorkbench().getDisplay();
        final AtomicBoolean overdue = new AtomicBoolean();
        // On the UI thread, scheduling and then waiting would block the thread that has to run the
        // job. The function therefore runs directly, without a deadline.
        if (Display.getCurrent() == display) {
            return function.apply(overdue);
        }
        final CompletableFuture<T> future = new CompletableFuture<>();
        display.asyncExec(() -> {
            // The flag is set when the wait ended first. A job that had not started by then runs
            // nothing, and the abandoned future has no reader.
            if (overdue.get()) {
                future.cancel(false); // the caller already gave up
                return;
            }
            try {
                // Every throwable, errors included, goes to the future, so the waiting thread
                // learns of it at once instead of at the deadline.
                future.complete(function.apply(overdue));
            } catch (final Throwable t) {
                future.completeExceptionally(t);
            }
        });
        try {
            return future.get(deadlineSeconds, TimeUnit.SECONDS);
        } catch (final TimeoutException e) {
            // A function that is already running receives this same flag and can check it.
            overdue.set(true);
            throw new Refusal(timeoutMessage);
        } catch (final InterruptedException e) {
            overdue.set(true);
            Thread.currentThread().interrupt();
            throw new Refusal("The call was interrupted."); //$NON-NLS-1$
        } catch (final ExecutionException e) {
            final Throwable cause = e.getCause();
            // A Refusal raised on the UI side reaches the caller with its own message.
            if (cause instanceof Refusal refusal) {
                throw refusal;
            }
            throw new Refusal("The editor access failed: " + cause); //$NON-NLS-1$
        }
    }

}
