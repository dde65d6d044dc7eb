/*
 * Builds and shows the app's modal dialogs: a confirm box, single and multi choice lists, a text
 * input box and the User-Agent editor built on that input box. Choice lists go into an overlay
 * inside a host view when `hostView` or the settings dialog root is attached; otherwise they get
 * their own `Dialog` window. The overlay's views and focus bookkeeping live in static fields.
 * `attachChoiceOverlay` fills them, `clearChoiceOverlay` empties them, and in between
 * `onChoiceKey` moves the highlight through `focusOption`. Shared helpers clamp panel widths, set
 * paddings and text sizes, and mark checked rows.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.core.AppSession;
import app.plugin.DimenUtil;
import app.util.AppHelper;
import com.galnotor.live.UiSettings;
import com.galnotor.live.MainTask;
import com.galnotor.live.user.CompatUtils;
import com.tencent.wemeet.tv.R;
import locale.Localizer;

public abstract class DialogManager {
	/**
	 * Shared task handed to choice rows and buttons as their dismiss step when the choice is shown
	 * as an overlay, where there is no `Dialog` to dismiss.
	 */
	public static final MainTask NOOP = new MainTask(10);

	// State of the single choice overlay attached inside a host view.
	public static Dialog currentDialog;
	/**
	 * `modalRoot` and `modalParent` are set together by `attachChoiceOverlay` and nulled together
	 * by `clearChoiceOverlay`. `onChoiceKey` treats a null or detached `modalRoot` as "no overlay
	 * showing".
	 */
	public static View modalRoot;
	public static ViewGroup modalParent;
	public static ViewGroup modalPanel;
	/**
	 * Focused view of the host at the moment the overlay was attached, refocused later by a posted
	 * task after the overlay is removed.
	 */
	public static View savedFocus;
	/**
	 * Descendant focusability of `modalPanel` before the overlay forced it to block descendants.
	 * It is only meaningful while `modalPanel` is non-null.
	 */
	public static int savedFocusability;
	/**
	 * Preferred overlay host. It is used only while it has a window token, i.e. while it is
	 * attached to a window; otherwise the settings dialog root or a new dialog is used.
	 */
	public static ViewGroup hostView;
	/**
	 * Set only on the overlay path, together with `closeButton`. The children of `optionList` are
	 * the rows that `selectedIndex` counts through before the button slot.
	 */
	public static LinearLayout optionList;
	/**
	 * Holds the close button for single choice. For multi choice with an apply step it holds the
	 * apply button instead, so Enter on the last slot applies.
	 */
	public static View closeButton;
	/**
	 * Ranges over the option rows plus one slot for the close button (the apply button in a
	 * multi-choice with an apply step). An index equal to the option count means that button.
	 */
	public static int selectedIndex;

	/**
	 * Applies the shared choice-layout spacing to an overlay root or a dialog root. It does
	 * nothing when `root` is null, and each part is skipped if its id is absent.
	 */
	public static void styleChoiceDialog(Activity activity, View root) {
		if (root == null) return;
		TextView title = (TextView) root.findViewById(R.id.choice_title);
		View panel = root.findViewById(R.id.choice_scroll);
		View footer = root.findViewById(R.id.choice_footer);
		// The padding goes on the title's container rather than the title, so the header strip
		// around it grows.
		if (title != null && title.getParent() instanceof View) {
			DimenUtil.setPaddingDp((View) title.getParent(), 20, 14, 20, 14);
		}
		DimenUtil.setTextSp(title, 16);
		if (panel != null) DimenUtil.setPaddingDp(panel, 16, 12, 16, 8);
		if (footer != null) DimenUtil.setPaddingDp(footer, 20, 12, 20, 16);
		// Both footer buttons get 28 dp side padding here, wider than the 20 dp used by the
		// confirm and input dialogs.
		styleButton(activity, (TextView) root.findViewById(R.id.choice_close), 28);
		styleButton(activity, (TextView) root.findViewById(R.id.choice_apply), 28);
		DimenUtil.setMarginsDp(root.findViewById(R.id.choice_close), 0, 0, 12);
	}

	/**
	 * The window fills the screen in both directions. The focus flags are cleared so the window can
	 * take key focus and input. Failures are ignored and the dialog is still shown.
	 */
	public static void makeFullscreen(Dialog dialog) {
		Window w = dialog.getWindow();
		// A dialog without a window is left as it is; the flags below are never touched.
		if (w == null) return;
		w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		try {
			w.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} catch (Throwable e) {
		}
	}

	/**
	 * Uses the window's decor view as the search root, so `panelId` is looked up in the whole
	 * window. It falls back to a 560 dp cap.
	 */
	public static void sizeDialogPanel(Activity activity, Dialog dialog, int panelId) {
		Window window = dialog.getWindow();
		View content = window != null ? window.getDecorView() : null;
		sizePanelWidth(activity, content, panelId, 560);
	}

	/**
	 * Gives the panel 24 dp side margins and a width capped at `defaultMaxDp`. It does nothing if
	 * the activity, the root or the panel is missing.
	 */
	public static void sizePanelWidth(Activity activity, View root, int panelId, int defaultMaxDp) {
		if (root == null || activity == null) return;
		View panel = root.findViewById(panelId);
		if (panel == null) return;
		ViewGroup.LayoutParams screenLp = panel.getLayoutParams();
		// Margins are only set when the panel's parent uses margin-capable layout params; the
		// width below is set in either case.
		if (screenLp instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) screenLp;
			int sidePad = DimenUtil.scaleDp(activity, 24);
			mlp.leftMargin = sidePad;
			mlp.rightMargin = sidePad;
			panel.setLayoutParams(mlp);
		}
		int maxW = DimenUtil.scaleDp(activity, defaultMaxDp);
		int gap = DimenUtil.scaleDp(activity, 24);
		// Refreshes the metrics first, so `screenWidth` reflects the current orientation when the
		// width is computed from it below.
		DimenUtil.refreshMetrics(activity);
		// The width is the smaller of the cap and the screen minus 24 dp on each side, and never
		// negative. Example: if `maxW` is 1120 px, `gap` is 48 px and the screen is 1000 px wide,
		// the width is min(1120, 904) = 904.
		int width = Math.min(maxW, Math.max(0, DimenUtil.screenWidth - gap * 2));
		ViewGroup.LayoutParams lp = panel.getLayoutParams();
		if (lp != null) { lp.width = width; panel.setLayoutParams(lp); }
	}

	/**
	 * Only runs for a `ScrollView`. It collects the footer (only when `footerId` is non-zero) and
	 * a header view, then hands them to `DialogHeightAdjuster` with the scroll view.
	 */
	public static void scheduleScrollFade(Dialog dialog, int scrollId, int footerId) {
		View sv = dialog.findViewById(scrollId);
		if (!(sv instanceof ScrollView)) return;
		View footer = footerId != 0 ? dialog.findViewById(footerId) : null;
		View title = dialog.findViewById(R.id.confirm_title);
		View reserve = null;
		// The header to reserve is the confirm title's container. Failing that, it is the first
		// child of the scroll view's parent.
		if (title != null && title.getParent() instanceof View) {
			reserve = (View) title.getParent();
		} else if (sv != null && sv.getParent() instanceof ViewGroup) {
			ViewGroup container = (ViewGroup) sv.getParent();
			if (container.getChildCount() > 0) reserve = container.getChildAt(0);
		}
		DialogHeightAdjuster run = new DialogHeightAdjuster(dialog, sv, 0.42f, footer, reserve);
		// Runs once on the next frame and again after 60 ms, giving the layout a second chance to
		// settle before the adjustment.
		sv.post(run);
		sv.postDelayed(run, 60);
	}

	/**
	 * Common footer button look: 15 sp text, at least 120 by 48 dp, 10 dp vertical padding and the
	 * given side padding in dp.
	 */
	public static void styleButton(Activity activity, TextView button, int sidePadding) {
		if (button == null || activity == null) return;
		DimenUtil.setTextSp(button, 15);
		button.setMinWidth(DimenUtil.scaleDp(activity, 120));
		button.setMinHeight(DimenUtil.scaleDp(activity, 48));
		DimenUtil.setPaddingDp(button, sidePadding, 10, sidePadding, 10);
	}

	/**
	 * Marks an option row as checked by putting a check icon at its start. Unchecked rows lose the
	 * icon and its padding.
	 */
	public static void styleOptionCheck(Activity activity, TextView row, boolean checked) {
		if (row == null || activity == null) return;
		// The row is never left in the selected state; the option look comes from its background
		// and focus state.
		row.setSelected(false);
		if (checked) {
			// `mutate()` gives this row its own drawable state, so setting bounds here does not
			// change other rows sharing the resource.
			Drawable bg = row.getResources().getDrawable(R.drawable.ic_option_check).mutate();
			int size = DimenUtil.scaleDp(activity, 16);
			int minSize = DimenUtil.scaleDp(activity, 14);
			// The icon is 16 dp, but never smaller than the scaled 14 dp.
			if (size < minSize) size = minSize;
			bg.setBounds(0, 0, size, size);
			// `setCompoundDrawables` uses the bounds already on the drawable, which is why
			// `setBounds` must come first.
			row.setCompoundDrawables(bg, null, null, null);
			row.setCompoundDrawablePadding(DimenUtil.scaleDp(activity, 8));
		} else {
			row.setCompoundDrawables(null, null, null, null);
			row.setCompoundDrawablePadding(0);
		}
		row.refreshDrawableState();
	}

	/**
	 * Falls back to the non-TV layout if reading the configuration throws. DimenUtil.refreshMetrics runs
	 * in either case.
	 */
	public static void syncDisplayMode(Activity activity) {
		if (activity == null) return;
		try {
			// Landscape turns the TV layout on and portrait turns it off.
			DimenUtil.setTvLayout(!UiSettings.isPortrait(activity.getResources().getConfiguration()));
		} catch (Throwable t) {
			DimenUtil.setTvLayout(false);
		}
		DimenUtil.refreshMetrics(activity);
	}

	/**
	 * Shows a title, message and one or two buttons. It returns the shown dialog, or null when the
	 * activity is null or finishing. `autoDismiss` only controls whether Back may cancel it;
	 * touching outside never does. `matchParent` makes the panel fill the height instead of
	 * wrapping its content.
	 */
	public static Dialog showConfirmDialog(Activity activity, String title, String message,
			String positive, VoidAction positiveAction, String negative,
			VoidAction negativeAction, boolean autoDismiss, boolean matchParent) {
		if (activity == null || activity.isFinishing()) return null;
		Dialog dialog = new Dialog(activity, R.style.ModalTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_confirm);
		dialog.setCancelable(autoDismiss);
		dialog.setCanceledOnTouchOutside(false);
		// The window is made fullscreen and the display mode synced before views are scaled and
		// measured below.
		makeFullscreen(dialog);
		syncDisplayMode(activity);

		View content = dialog.findViewById(android.R.id.content);
		DimenUtil.scaleView(content);

		// First width clamp, done before the dialog is shown; it is repeated after `show()`.
		sizeDialogPanel(activity, dialog, R.id.confirm_panel);
		TextView titleView = (TextView) dialog.findViewById(R.id.confirm_title);
		TextView bodyView = (TextView) dialog.findViewById(R.id.confirm_body);
		TextView positiveView = (TextView) dialog.findViewById(R.id.confirm_positive);
		TextView negativeView = (TextView) dialog.findViewById(R.id.confirm_negative);
		View scroll = dialog.findViewById(R.id.confirm_scroll);
		View footer = dialog.findViewById(R.id.confirm_footer);
		if (titleView != null && titleView.getParent() instanceof View) {
			DimenUtil.setPaddingDp((View) titleView.getParent(), 20, 14, 20, 14);
		}
		DimenUtil.setTextSp(titleView, 16);
		DimenUtil.setTextSp(bodyView, 15);
		if (scroll != null) DimenUtil.setPaddingDp(scroll, 20, 16, 20, 8);
		if (footer != null) DimenUtil.setPaddingDp(footer, 20, 12, 20, 16);
		styleButton(activity, negativeView, 20);
		styleButton(activity, positiveView, 20);
		DimenUtil.setMarginsDp(negativeView, 0, 0, 12);

		// The four views are looked up again after styling; the texts and listeners below use
		// these references.
		titleView = (TextView) dialog.findViewById(R.id.confirm_title);
		bodyView = (TextView) dialog.findViewById(R.id.confirm_body);
		positiveView = (TextView) dialog.findViewById(R.id.confirm_positive);
		negativeView = (TextView) dialog.findViewById(R.id.confirm_negative);

		if (titleView != null) {
			titleView.setText(title != null ? title : "");
		}
		if (bodyView != null) {
			bodyView.setText(message != null ? message : "");
			// An empty or null message hides the body entirely rather than leaving a blank line.
			bodyView.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
		}
		if (positiveView != null) {
			// A null `positive` falls back to the localized "common.ok" text.
			positiveView.setText(positive != null ? positive : Localizer.getString("common.ok", "OK", "\u786e\u5b9a"));
			positiveView.setOnClickListener(new DismissClickListener(dialog, positiveAction, 1));
		}
		if (negativeView != null) {
			// With no negative text the second button is hidden and gets no listener, so the
			// dialog has a single button.
			if (negative == null || negative.length() == 0) {
				negativeView.setVisibility(View.GONE);
			} else {
				negativeView.setVisibility(View.VISIBLE);
				negativeView.setText(negative);
				negativeView.setOnClickListener(new DismissClickListener(dialog, negativeAction, 2));
			}
		}

		// When both buttons show, each gets width 0 and weight 1 so they split the row evenly.
		if (negativeView != null && positiveView != null && negativeView.getVisibility() == View.VISIBLE) {
			if (negativeView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) negativeView.getLayoutParams();
				lp.width = 0;
				lp.weight = 1.0f;
				negativeView.setLayoutParams(lp);
			}
			if (positiveView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) positiveView.getLayoutParams();
				lp.width = 0;
				lp.weight = 1.0f;
				positiveView.setLayoutParams(lp);
			}
		}

		// The key listener receives `autoDismiss` and `negativeAction`, so hardware keys are
		// handled with the same cancel rules and callback.
		dialog.setOnKeyListener(new DialogKeyListener(autoDismiss, dialog, negativeAction));
		scroll = dialog.findViewById(R.id.confirm_scroll);
		// D-pad down from the message moves to the positive button.
		if (scroll != null && positiveView != null) {
			scroll.setNextFocusDownId(R.id.confirm_positive);
		}
		if (positiveView != null) {
			positiveView.setClickable(true);
			positiveView.setFocusable(true);
			positiveView.setFocusableInTouchMode(true);
			// With two buttons, left and right both jump to the other button, so focus stays
			// between them. Up goes back to the message.
			if (negativeView != null && negativeView.getVisibility() == View.VISIBLE) {
				positiveView.setNextFocusLeftId(R.id.confirm_negative);
				positiveView.setNextFocusRightId(R.id.confirm_negative);
				negativeView.setNextFocusLeftId(R.id.confirm_positive);
				negativeView.setNextFocusRightId(R.id.confirm_positive);
				negativeView.setNextFocusUpId(R.id.confirm_scroll);
			}
			positiveView.setNextFocusUpId(R.id.confirm_scroll);
		}
		if (negativeView != null) {
			negativeView.setClickable(true);
			negativeView.setFocusable(true);
			negativeView.setFocusableInTouchMode(true);
		}
		// The same first-focus task runs on show and is also posted at 0, 80 and 250 ms, so focus
		// lands on the positive button even if the window takes focus late.
		UiTask focusFirst = new UiTask(positiveView, dialog, 27, 0);
		dialog.setOnShowListener(new RunOnShow(focusFirst));
		if (positiveView != null) {
			positiveView.post(focusFirst);
			positiveView.postDelayed(focusFirst, 80);
			positiveView.postDelayed(focusFirst, 250);
		}
		dialog.show();

		// Panel layout is redone after `show()`, once the dialog's views are attached to the
		// window.
		View panel = dialog.findViewById(R.id.confirm_panel);
		View scrollRef = dialog.findViewById(R.id.confirm_scroll);
		if (panel != null) {
			int sideMargin = DimenUtil.scaleDp(activity, 24);
			int verticalMargin = DimenUtil.scaleDp(activity, 36);
			// The panel height is `MATCH_PARENT` or `WRAP_CONTENT` depending on `matchParent`,
			// with 36 dp top and bottom margins.
			int panelHeight = matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
			ViewGroup.LayoutParams lp = panel.getLayoutParams();
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
				mlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				mlp.height = panelHeight;
				mlp.leftMargin = sideMargin;
				mlp.rightMargin = sideMargin;
				mlp.topMargin = verticalMargin;
				mlp.bottomMargin = verticalMargin;
				panel.setLayoutParams(mlp);
			}
			// This replaces the MATCH_PARENT width set above with the clamped width and resets the
			// side margins to 24 dp.
			sizeDialogPanel(activity, dialog, R.id.confirm_panel);
			// Height and vertical margins are written again after the width clamp, so all four
			// sides end up set.
			ViewGroup.LayoutParams finalLp = panel.getLayoutParams();
			if (finalLp instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mfp = (ViewGroup.MarginLayoutParams) finalLp;
				mfp.height = panelHeight;
				mfp.topMargin = verticalMargin;
				mfp.bottomMargin = verticalMargin;
				panel.setLayoutParams(mfp);
			}
			if (scrollRef != null && scrollRef.getLayoutParams() instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) scrollRef.getLayoutParams();
				lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
				// For full height, the scroll area takes the leftover space (height 0, weight 1);
				// otherwise it wraps its text.
				if (matchParent) {
					lp2.height = 0;
					lp2.weight = 1.0f;
				} else {
					lp2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					lp2.weight = 0.0f;
				}
				scrollRef.setLayoutParams(lp2);
			}
		}

		// The height adjustment is only scheduled for wrapped dialogs; a full-height panel already
		// has its size.
		if (!matchParent) scheduleScrollFade(dialog, R.id.confirm_scroll, R.id.confirm_footer);
		return dialog;
	}

	/**
	 * Shows a single-choice list with `selected` pre-marked. It returns the `Dialog`, or null in
	 * three cases: inputs are bad, the activity is gone, or the list went into an overlay. When
	 * `hasApply` is set, the row listener receives it together with `applyAction`.
	 */
	public static Dialog showChoiceDialog(Activity activity, String title,
			CharSequence[] options, int selected, boolean hasApply, ItemSelectCallback applyAction) {
		if (activity == null || activity.isFinishing()) return null;
		if (options == null || options.length == 0) return null;

		syncDisplayMode(activity);
		// Prefer an attached host (or the open settings dialog) over a separate dialog window.
		ViewGroup host = null;
		// A host is only used while it is attached. Otherwise the settings dialog's root is used
		// if that dialog is showing; failing both, a separate dialog is built.
		if (hostView != null && hostView.getWindowToken() != null) {
			host = hostView;
		} else if (AppHelper.settingsDialog != null && AppHelper.settingsDialog.isShowing()) {
			View r = AppHelper.settingsDialog.findViewById(R.id.settings_root);
			if (r instanceof ViewGroup) host = (ViewGroup) r;
		}
		Dialog dialog = null;
		Runnable dismiss;
		View root;
		if (host != null) {
			root = attachChoiceOverlay(activity, host);
			// In an overlay there is no dialog to dismiss, so rows and the close button get `NOOP`
			// as their dismiss step.
			dismiss = NOOP;
		} else {
			dialog = new Dialog(activity, R.style.ModalTheme);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_choice);
			View content = dialog.findViewById(android.R.id.content);
			DimenUtil.scaleView(content);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			makeFullscreen(dialog);
			root = dialog.findViewById(R.id.choice_root);
			dismiss = new DismissRunnable(dialog, 0);
		}
		// Choice panels are capped at 480 dp, narrower than the 560 dp confirm and input panels.
		sizePanelWidth(activity, root, R.id.choice_panel, 480);
		styleChoiceDialog(activity, root);
		TextView dialogTitle = (TextView) root.findViewById(R.id.choice_title);
		LinearLayout list = (LinearLayout) root.findViewById(R.id.choice_list);
		TextView cancel = (TextView) root.findViewById(R.id.choice_close);
		TextView apply = (TextView) root.findViewById(R.id.choice_apply);

		// Single choice never shows the apply button; picking a row goes through the row listener.
		if (apply != null) {
			apply.setVisibility(View.GONE);
		}
		if (dialogTitle != null) {
			dialogTitle.setText(title != null ? title : "");
		}
		if (cancel != null) {
			cancel.setText(Localizer.getString("settings.close", "Close", "\u5173\u95ed"));
			// No explicit left or right focus target is set.
			cancel.setNextFocusLeftId(View.NO_ID);
			cancel.setNextFocusRightId(View.NO_ID);
			cancel.setOnClickListener(new RunnableClickListener(1, dismiss));
		}

		// Each row gets 16 dp side and 12 dp vertical padding, a 48 dp minimum height, and 8 dp
		// spacing from the row above.
		TextView selectedView = null;
		int px16 = DimenUtil.scaleDp(activity, 16);
		int py12 = DimenUtil.scaleDp(activity, 12);
		int gap = DimenUtil.scaleDp(activity, 8);
		if (list != null) {
			for (int i = 0; i < options.length; i++) {
				TextView item = new TextView(root.getContext());
				item.setText(options[i]);
				item.setTextColor(AppSession.getColorCompat(activity, R.color.text));
				DimenUtil.setTextSp(item, 15);
				item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
				item.setBackgroundResource(R.drawable.sel_tv_option);
				item.setFocusable(true);
				item.setFocusableInTouchMode(true);
				item.setClickable(true);
				if (Build.VERSION.SDK_INT >= 26) CompatUtils.prepareOption(item);
				item.setPadding(px16, py12, px16, py12);
				item.setMinHeight(DimenUtil.scaleDp(activity, 48));
				// Only the row at index `selected` gets the check mark. A `selected` outside
				// 0..length-1 marks none.
				boolean itemInitial = i == selected;
				styleOptionCheck(activity, item, itemInitial);
				// -1 and -2 are `MATCH_PARENT` and `WRAP_CONTENT`: full-width rows with their own
				// height.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
				if (i > 0) lp.topMargin = gap;
				list.addView(item, lp);
				final int index = i;
				item.setOnClickListener(new OptionSelectListener(hasApply,
						activity, list, index, applyAction, dismiss));
				// `selectedView` ends up as the row at `selected`, or row 0 when `selected` is out
				// of range.
				if (itemInitial || selectedView == null) {
					selectedView = item;
				}
			}
		}

		if (dialog != null) {
			dialog.setOnKeyListener(new BackDismissListener(dialog, 0));
			dialog.setOnShowListener(new ChoiceShowListener(root, selectedView, cancel, 0));
			// `currentDialog` is only updated when a real dialog is shown; the overlay path leaves
			// it untouched.
			currentDialog = dialog;
			dialog.setOnDismissListener(new DismissListener(dialog, 2));
			dialog.show();
		}

		View panel = root.findViewById(R.id.choice_scroll);
		if (panel instanceof ScrollView) {
			ScrollView sv = (ScrollView) panel;
			sv.setVerticalScrollBarEnabled(true);
			sv.setScrollbarFadingEnabled(false);
		}
		// Overlay path: the initial index is the position of `selectedView` among the list's
		// children, so `focusOption` starts on the pre-selected row.
		if (dialog == null) {
			int initIdx = 0;
			if (list != null && selectedView != null) {
				for (int i = 0; i < list.getChildCount(); i++) {
					if (list.getChildAt(i) == selectedView) { initIdx = i; break; }
				}
			}
			optionList = list;
			closeButton = cancel;
			// The list and close button must be stored before `focusOption`, because it counts
			// slots from these fields.
			focusOption(initIdx);
		} else {
			// Dialog path: focus is placed with real view focus rather than the index-based
			// highlight.
			setupChoiceFocus(root, selectedView, cancel);
		}
		setupChoiceScroll(activity, root, selectedView, cancel);
		// Callers get null whenever the choice was shown as an overlay.
		return dialog;
	}

	/**
	 * Shows a text field with optional message and buttons; nothing is returned. `applyAction` is
	 * wrapped in an `app.tasks.UiTask` together with the field and the dialog. That is a different
	 * class from the unqualified `UiTask` used elsewhere here.
	 */
	public static void showInputDialog(Activity activity, String title, String message,
			String hint, String defaultValue, int inputType, String positive,
			TextInputCallback applyAction, String negative) {
		// A null or finishing activity shows nothing.
		if (activity == null || activity.isFinishing()) return;

		Dialog dialog = new Dialog(activity, R.style.ModalTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_input);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		makeFullscreen(dialog);
		syncDisplayMode(activity);
		View content = dialog.findViewById(android.R.id.content);
		DimenUtil.scaleView(content);
		sizeDialogPanel(activity, dialog, R.id.input_panel);
		TextView titleView = (TextView) dialog.findViewById(R.id.input_title);
		TextView bodyView = (TextView) dialog.findViewById(R.id.input_body);
		EditText editText = (EditText) dialog.findViewById(R.id.input_edit);
		View fieldRow = dialog.findViewById(R.id.input_field_row);
		View footer = dialog.findViewById(R.id.input_footer);
		if (titleView != null && titleView.getParent() instanceof View) {
			DimenUtil.setPaddingDp((View) titleView.getParent(), 20, 14, 20, 14);
		}
		if (bodyView != null && bodyView.getParent() instanceof View) {
			DimenUtil.setPaddingDp((View) bodyView.getParent(), 20, 16, 20, 8);
		}
		DimenUtil.setTextSp(titleView, 16);
		DimenUtil.setTextSp(bodyView, 14);
		DimenUtil.setTextSp(editText, 15);
		if (fieldRow != null) {
			fieldRow.setMinimumHeight(DimenUtil.scaleDp(activity, 56));
			DimenUtil.setPaddingDp(fieldRow, 14, 10, 14, 10);
			DimenUtil.setMarginsDp(fieldRow, 0, 12, 0);
		}
		if (footer != null) DimenUtil.setPaddingDp(footer, 20, 12, 20, 16);
		styleButton(activity, (TextView) dialog.findViewById(R.id.input_negative), 20);
		styleButton(activity, (TextView) dialog.findViewById(R.id.input_positive), 20);
		DimenUtil.setMarginsDp(dialog.findViewById(R.id.input_negative), 0, 0, 12);
		// Keep the window focusable and able to take the soft keyboard.
		try {
			Window w = dialog.getWindow();
			if (w != null) {
				w.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		} catch (Throwable t) {
		}
		// Views are looked up again after styling, as in the confirm dialog.
		titleView = (TextView) dialog.findViewById(R.id.input_title);
		bodyView = (TextView) dialog.findViewById(R.id.input_body);
		editText = (EditText) dialog.findViewById(R.id.input_edit);
		TextView positiveView = (TextView) dialog.findViewById(R.id.input_positive);
		TextView negativeView = (TextView) dialog.findViewById(R.id.input_negative);
		if (titleView != null) {
			titleView.setText(title != null ? title : "");
		}
		if (bodyView != null) {
			bodyView.setText(message != null ? message : "");
			bodyView.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
		}
		// Multiline is decided by `TYPE_TEXT_FLAG_MULTI_LINE` in `inputType`, not by the layout.
		boolean multiline = (inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
		if (editText != null) {
			// An `inputType` of 0 keeps the field's input type from the layout.
			if (inputType != 0) editText.setInputType(inputType);
			if (multiline) {
				editText.setSingleLine(false);
				editText.setLines(7);
				editText.setScrollbarFadingEnabled(false);
				editText.setHorizontallyScrolling(false);
				editText.setGravity(Gravity.TOP | Gravity.START);
				// `IME_FLAG_NO_ENTER_ACTION` keeps Enter as a new line instead of an editor
				// action, so a multiline field shows 7 lines and is not submitted from the
				// keyboard.
				editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
			}
			editText.setHint(hint != null ? hint : "");
			// A null or empty default leaves the field empty, with only the hint showing.
			if (defaultValue != null && defaultValue.length() > 0) {
				// Place the cursor at the end of the prefilled text.
				editText.setText(defaultValue);
				editText.setSelection(editText.getText().length());
			}
		}
		final app.tasks.UiTask apply = new app.tasks.UiTask(editText, dialog, applyAction, 8);
		if (positiveView != null) {
			positiveView.setText(positive != null ? positive : Localizer.getString("common.ok", "OK", "\u786e\u5b9a"));
			// The positive button runs the apply task; it is not given a dismiss listener here.
			positiveView.setOnClickListener(new RunnableClickListener(3, apply));
		}
		if (negativeView != null) {
			// With no negative text the cancel button is hidden; otherwise its listener gets no
			// callback.
			if (negative == null || negative.length() == 0) {
				negativeView.setVisibility(View.GONE);
			} else {
				negativeView.setText(negative);
				negativeView.setOnClickListener(new DismissClickListener(dialog, null, 0));
			}
		}
		// The editor action handler is attached only to single-line fields, where the keyboard's
		// action key may trigger the apply task.
		if (editText != null && !multiline) {
			editText.setOnEditorActionListener(new EditorActionHandler(apply, 2));
		}
		dialog.setOnKeyListener(new BackKeyListener(dialog));
		dialog.show();
		// Focus is requested after `show()` so the field is attached. A deferred task is then
		// posted on the field.
		if (editText != null) {
			editText.requestFocus();
			editText.post(new DeferredAction(editText, 11));
		}
	}

	/**
	 * Shows a list where several rows may be checked, or one if `exclusive`. With `instantApply`
	 * there is no OK button, and the row listeners get the flag and `applyAction`. Otherwise the
	 * OK button passes the shared `checked` array to `applyAction`.
	 */
	public static void showMultiChoiceDialog(Activity activity, String title,
			CharSequence[] options, boolean[] initial, boolean exclusive, boolean instantApply,
			SelectionListener applyAction) {
		if (activity == null || activity.isFinishing()) return;
		// Only an empty list is rejected here.
		if (options.length == 0) return;

		final boolean[] checked = new boolean[options.length];
		// `initial` may differ in length from `options`. Extra entries are ignored and missing
		// ones stay false. Example: 4 options with `initial` {true, false} gives {true, false,
		// false, false}.
		int copied = Math.min(initial.length, checked.length);
		for (int i = 0; i < copied; i++) {
			checked[i] = initial[i];
		}

		syncDisplayMode(activity);
		// Host selection works exactly as in `showChoiceDialog`.
		ViewGroup host = null;
		if (hostView != null && hostView.getWindowToken() != null) {
			host = hostView;
		} else if (AppHelper.settingsDialog != null && AppHelper.settingsDialog.isShowing()) {
			View r = AppHelper.settingsDialog.findViewById(R.id.settings_root);
			if (r instanceof ViewGroup) host = (ViewGroup) r;
		}
		Dialog dialog = null;
		Runnable dismiss;
		View root;
		if (host != null) {
			root = attachChoiceOverlay(activity, host);
			dismiss = NOOP;
		} else {
			dialog = new Dialog(activity, R.style.ModalTheme);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_choice);
			View content = dialog.findViewById(android.R.id.content);
			DimenUtil.scaleView(content);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			makeFullscreen(dialog);
			root = dialog.findViewById(R.id.choice_root);
			// Overlay and dialog paths pick their dismiss step the same way as single choice.
			dismiss = new DismissRunnable(dialog, 1);
		}
		sizePanelWidth(activity, root, R.id.choice_panel, 480);
		styleChoiceDialog(activity, root);
		TextView dialogTitle = (TextView) root.findViewById(R.id.choice_title);
		LinearLayout list = (LinearLayout) root.findViewById(R.id.choice_list);
		TextView cancel = (TextView) root.findViewById(R.id.choice_close);
		TextView apply = (TextView) root.findViewById(R.id.choice_apply);

		if (dialogTitle != null) {
			dialogTitle.setText(title != null ? title : "");
		}
		if (cancel != null) {
			cancel.setText(Localizer.getString("settings.close", "Close", "\u5173\u95ed"));
			cancel.setNextFocusLeftId(View.NO_ID);
			cancel.setNextFocusRightId(View.NO_ID);
			cancel.setOnClickListener(new RunnableClickListener(2, dismiss));
		}
		if (apply != null) {
			// OK is shown only when changes wait for confirmation; its listener shares the same
			// `checked` array as the rows.
			if (instantApply) {
				apply.setVisibility(View.GONE);
			} else {
				apply.setVisibility(View.VISIBLE);
				apply.setText(Localizer.getString("settings.ok", "OK", "\u786e\u5b9a"));
				apply.setOnClickListener(new ChoiceClickListener(dismiss, applyAction, checked));
			}
		}

		TextView selectedView = null;
		int px16 = DimenUtil.scaleDp(activity, 16);
		int py12 = DimenUtil.scaleDp(activity, 12);
		int gap = DimenUtil.scaleDp(activity, 8);
		if (list != null) {
			// `focusPlaced` makes the first checked row win. Row 0 is taken as a fallback until a
			// checked row is found. Example: {false, true, true} gives row 1.
			boolean focusPlaced = false;
			for (int i = 0; i < options.length; i++) {
				TextView item = new TextView(root.getContext());
				item.setText(options[i]);
				item.setTextColor(AppSession.getColorCompat(activity, R.color.text));
				DimenUtil.setTextSp(item, 15);
				item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
				item.setBackgroundResource(R.drawable.sel_tv_option);
				item.setFocusable(true);
				item.setFocusableInTouchMode(true);
				item.setClickable(true);
				if (Build.VERSION.SDK_INT >= 26) CompatUtils.prepareOption(item);
				item.setPadding(px16, py12, px16, py12);
				item.setMinHeight(DimenUtil.scaleDp(activity, 48));
				// Each row's check mark comes from the copied `checked` array, which the row
				// listeners also receive.
				styleOptionCheck(activity, item, checked[i]);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
				if (i > 0) lp.topMargin = gap;
				list.addView(item, lp);
				final int index = i;
				item.setOnClickListener(new MultiChoiceClickListener(exclusive, index,
						checked, list, activity, instantApply, applyAction));
				if (checked[i] && !focusPlaced) {
					selectedView = item;
					focusPlaced = true;
				} else if (selectedView == null) {
					selectedView = item;
				}
			}
		}

		// The button slot after the rows is Close when changes apply instantly or no apply view
		// exists, and the OK button otherwise.
		final TextView firstFocusOrder = (instantApply || apply == null) ? cancel : apply;
		if (dialog != null) {
			dialog.setOnKeyListener(new BackDismissListener(dialog, 1));
			// The show listener gets that same button as its fallback focus target.
			dialog.setOnShowListener(new ChoiceShowListener(root, selectedView, firstFocusOrder, 1));
			currentDialog = dialog;
			dialog.setOnDismissListener(new DismissListener(dialog, 2));
			dialog.show();
		}

		View panel = root.findViewById(R.id.choice_scroll);
		if (panel instanceof ScrollView) {
			ScrollView sv = (ScrollView) panel;
			sv.setVerticalScrollBarEnabled(true);
			sv.setScrollbarFadingEnabled(false);
		}
		if (dialog == null) {
			int initIdx = 0;
			if (list != null && selectedView != null) {
				for (int i = 0; i < list.getChildCount(); i++) {
					if (list.getChildAt(i) == selectedView) { initIdx = i; break; }
				}
			}
			optionList = list;
			// The slot after the options is the apply button when there is an apply step.
			closeButton = firstFocusOrder;
			focusOption(initIdx);
		} else {
			// Dialog path: real focus goes to the first checked row, or to the button when there
			// are no rows.
			setupChoiceFocus(root, selectedView, firstFocusOrder);
		}
		setupChoiceScroll(activity, root, selectedView, firstFocusOrder);
	}

	/**
	 * Posts a `LayoutRunnable` with 240 and the chosen row and button onto the scroll view, so it
	 * runs after the current layout pass.
	 */
	public static void setupChoiceScroll(Activity activity, View root, TextView selectedView, TextView firstFocusOrder) {
		if (activity == null) return;
		final View sv = root.findViewById(R.id.choice_scroll);
		// Nothing is scheduled when the layout has no `ScrollView` under `choice_scroll`.
		if (!(sv instanceof ScrollView)) return;
		sv.post(new LayoutRunnable(activity, 240, sv, root, selectedView, firstFocusOrder));
	}

	/**
	 * Used for dialog-hosted choices. It makes the containers unfocusable and places focus on
	 * `selectedView`, or on the button when there is no row.
	 */
	public static void setupChoiceFocus(View root, View selectedView, View firstFocusOrder) {
		View first = selectedView != null ? selectedView : firstFocusOrder;
		if (first == null || root == null) {
			return;
		}
		// Containers do not take focus themselves; it goes to the options and buttons.
		ScrollView panel = (ScrollView) root.findViewById(R.id.choice_scroll);
		if (panel != null) {
			panel.setFocusable(false);
			panel.setFocusableInTouchMode(false);
			panel.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		}
		View pane = root.findViewById(R.id.choice_panel);
		if (pane instanceof ViewGroup) {
			pane.setFocusable(false);
			((ViewGroup) pane).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		}
		if (root instanceof ViewGroup) {
			root.setFocusable(false);
			((ViewGroup) root).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		}
		// The extra focus setup on the buttons and the default-focus hint is applied only on API
		// 26 and up.
		if (Build.VERSION.SDK_INT >= 26) {
			View close = root.findViewById(R.id.choice_close);
			View apply = root.findViewById(R.id.choice_apply);
			if (close != null) {
				CompatUtils.prepareButton(close);
			}
			if (apply != null) {
				CompatUtils.prepareButton(apply);
			}
			CompatUtils.setDefaultFocus(first);
		}
		// The focus task runs once right away, then again on the next frame, at 50 ms and at 160
		// ms, to survive late window focus.
		UiTask focusFirst = new UiTask(root, first, 26, 0);
		focusFirst.run();
		first.post(focusFirst);
		first.postDelayed(focusFirst, 50);
		first.postDelayed(focusFirst, 160);
	}

	/**
	 * Moves the overlay highlight to `index`. Slots 0..rows-1 are the option rows, and one more
	 * slot exists when the button is visible. Out-of-range values are clamped.
	 */
	public static void focusOption(int index) {
		// Example: 3 rows and a visible button give 4 slots. Index -1 becomes 0 and index 5
		// becomes 3, the button. With the button hidden, index 3 becomes 2.
		int count = (optionList != null ? optionList.getChildCount() : 0)
				+ (closeButton != null && closeButton.getVisibility() == View.VISIBLE ? 1 : 0);
		if (count <= 0) return;
		// Zero slots return before `selectedIndex` changes.
		if (index < 0) index = 0;
		if (index >= count) index = count - 1;
		selectedIndex = index;
		int opts = optionList != null ? optionList.getChildCount() : 0;
		for (int i = 0; i < opts; i++) {
			View row = optionList.getChildAt(i);
			if (row == null) continue;
			// Only the chosen row gets the focus background; every other row is reset to the
			// normal selector, so exactly one row looks highlighted.
			row.setBackgroundResource(i == index ? R.drawable.bg_tv_option_focus : R.drawable.sel_tv_option);
			if (i == index) {
				try { row.requestFocus(); } catch (Throwable t) {}
			}
		}
		// Indexes past the options select the close button.
		boolean closeFocused = index >= opts && closeButton != null;
		if (closeButton != null) {
			closeButton.setBackgroundResource(closeFocused ? R.drawable.bg_tv_option_focus
					: R.drawable.sel_login_btn);
			if (closeFocused) {
				try { closeButton.requestFocus(); } catch (Throwable t) {}
			}
		}
		// Scrolls only when a row is chosen and the list's direct parent is a `ScrollView`,
		// bringing the row's top edge into view.
		if (index < opts && optionList != null) {
			View row = optionList.getChildAt(index);
			View sv = optionList.getParent() instanceof View ? (View) optionList.getParent() : null;
			if (sv instanceof ScrollView && row != null) {
				((ScrollView) sv).scrollTo(0, Math.max(0, row.getTop()));
			}
		}
	}

	/**
	 * Places a choice layout inside `host` as a full-size child and returns its root. Keys for it
	 * must then be routed through `onChoiceKey`.
	 */
	public static View attachChoiceOverlay(Activity activity, ViewGroup host) {
		// Any overlay already present is removed first, so only one overlay is attached at a time.
		clearChoiceOverlay();
		// Remember and clear the host's focus; it is handed back in clearChoiceOverlay.
		savedFocus = host.findFocus();
		if (savedFocus != null) {
			try { savedFocus.clearFocus(); } catch (Throwable t) {}
		}
		View tabLayout = host.findViewById(R.id.modal_panel);
		if (tabLayout instanceof ViewGroup) {
			modalPanel = (ViewGroup) tabLayout;
			// Block focus in the panel underneath while the overlay shows; restored in
			// clearChoiceOverlay.
			savedFocusability = modalPanel.getDescendantFocusability();
			modalPanel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}
		// Full-size overlay added as a child of the host.
		View root = LayoutInflater.from(activity).inflate(R.layout.dialog_choice, host, false);
		DimenUtil.scaleView(root);
		// `FrameLayout` params with `MATCH_PARENT` both ways make the overlay cover the host.
		root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// A clickable root takes touches itself, so taps on the overlay do not reach the views
		// beneath it.
		root.setClickable(true);
		root.setFocusable(false);
		root.setFocusableInTouchMode(false);
		if (root instanceof ViewGroup) {
			((ViewGroup) root).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		}
		// The host and the root are recorded as the live overlay after it is added.
		host.addView(root);
		modalRoot = root;
		modalParent = host;
		return root;
	}

	/**
	 * Removes the current overlay and restores the host's focus. When no overlay is present every
	 * step is skipped, so it can be called freely.
	 */
	public static void clearChoiceOverlay() {
		View root = modalRoot;
		ViewGroup parent = modalParent;
		View savedFocus = DialogManager.savedFocus;
		ViewGroup modalPanel = DialogManager.modalPanel;
		int savedDesc = DialogManager.savedFocusability;
		// The statics are copied to locals and cleared before any view work, so the overlay state
		// is reset even if a step below throws.
		modalRoot = null;
		modalParent = null;
		DialogManager.savedFocus = null;
		DialogManager.modalPanel = null;
		optionList = null;
		closeButton = null;
		selectedIndex = 0;
		// A removal failure is ignored; the state is already cleared.
		if (root != null && parent != null) {
			try { parent.removeView(root); } catch (Throwable t) {}
		}
		// Restore the modal panel's focusability.
		if (modalPanel != null) {
			try { modalPanel.setDescendantFocusability(savedDesc); } catch (Throwable t) {}
		}
		// Hand focus back to the previously focused view, deferred.
		if (savedFocus != null) {
			// Refocus is posted rather than done immediately, letting the view removal finish
			// first.
			savedFocus.post(new DeferredAction(savedFocus, 12));
		}
	}

	/**
	 * Key handler for an attached overlay. It returns false only when no overlay is attached or
	 * the event is null. Otherwise every key is consumed, including key-up events and unhandled
	 * codes.
	 */
	public static boolean onChoiceKey(KeyEvent event) {
		if (modalRoot == null || modalRoot.getParent() == null || event == null) return false;
		// Only key-down acts, so one press moves the highlight one step.
		if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
		int key = event.getKeyCode();
		// Back and Menu close the overlay without pressing any button.
		if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_MENU) {
			clearChoiceOverlay();
			return true;
		}
		// Up and down step `selectedIndex`. `focusOption` clamps it, so moving past either end
		// stays on the first or last slot.
		if (key == KeyEvent.KEYCODE_DPAD_UP) {
			focusOption(selectedIndex - 1);
			return true;
		}
		if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
			focusOption(selectedIndex + 1);
			return true;
		}
		if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
			// Options are stacked vertically; left/right is consumed.
			return true;
		}
		if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
				|| key == KeyEvent.KEYCODE_NUMPAD_ENTER) {
			// Enter on a row clicks that row. On the button slot it clicks the stored button, and
			// with no button it simply closes the overlay.
			int total = optionList != null ? optionList.getChildCount() : 0;
			// Any index past the option rows is the button slot (close, or apply), so Enter there
			// presses it; either one closes the overlay.
			if (selectedIndex < total && optionList != null) {
				View v = optionList.getChildAt(selectedIndex);
				if (v != null) v.performClick();
			} else if (closeButton != null) {
				closeButton.performClick();
			} else {
				clearChoiceOverlay();
			}
			return true;
		}
		// Any other key is swallowed so it cannot reach the host's views under the overlay.
		return true;
	}

	/**
	 * Returns the global User-Agent, or the localized built-in label when it is empty, followed by
	 * the domain rule count if there are any rules.
	 */
	public static String getUserAgentSummary() {
		UiSettings.loadUserAgent();
		String global = UiSettings.globalUserAgent;
		// An empty globalUserAgent is shown as the built-in label.
		if (global.isEmpty()) {
			global = Localizer.getString("settings.uaBuiltin", "Built-in", "\u5185\u7f6e");
		}
		UiSettings.loadUserAgent();
		// `hostRules` holds two entries per rule, so the count is half its length. Example: 6
		// entries give "+3 domain rules" after the global value.
		int n = UiSettings.hostRules.length / 2;
		return n == 0 ? global
				: global + " " + Localizer.getFormattedString("settings.uaRules", "+%d domain rules",
						"+%d \u6761\u57df\u540d\u89c4\u5219", Integer.valueOf(n));
	}

	/**
	 * Opens a multiline input dialog prefilled with the stored User-Agent text. The save button
	 * passes `CallbackAdapter` with `activity` and `onSaved`.
	 */
	public static void showUserAgentDialog(Activity activity, Runnable onSaved) {
		String title = Localizer.getString("settings.uaTitle", "User-Agent", "User-Agent");
		String hint = Localizer.getString("settings.uaHint",
				"One per line. A line without \"domain=\" is the global UA (empty = built-in). "
						+ "\"example.com=UA\" applies to that domain and its subdomains. "
						+ "A source's own UA still takes priority.",
				"\u4e00\u884c\u4e00\u6761\u3002\u4e0d\u5e26\u300c\u57df\u540d=\u300d\u7684\u884c\u662f\u5168\u5c40 UA\uff08\u7559\u7a7a\u7528\u5185\u7f6e\uff09\uff1b\u300cexample.com=UA\u300d\u53ea\u4f5c\u7528\u4e8e\u8be5\u57df\u540d\u53ca\u5b50\u57df\u540d\u3002\u7247\u6e90\u81ea\u5e26 UA \u65f6\u4ee5\u7247\u6e90\u4e3a\u51c6\u3002");
		// Settings are loaded first, so `userAgentText` is current when the dialog is prefilled.
		UiSettings.loadUserAgent();
		// The variable named `hint` is passed as the dialog message (the format help). The literal
		// sample is passed as the field hint.
		showInputDialog(activity,
				title,
				hint,
				"Mozilla/5.0 \u2026\nexample.com=MyUA/1.0",
				UiSettings.userAgentText,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
				Localizer.getString("common.save", "Save", "\u4fdd\u5b58"),
				new CallbackAdapter(activity, onSaved, 7, 0),
				Localizer.getString("common.cancel", "Cancel", "\u53d6\u6d88"));
	}
}
