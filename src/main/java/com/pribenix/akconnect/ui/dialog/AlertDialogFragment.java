/*
 * Shows a dialog with one of three bodies (a plain message, a single-line input box or a tappable
 * option list) and up to three buttons. The newInstance builders put the button captions into the
 * fragment arguments. The caller then sets the body with setContent, plus setListener and
 * setUserData, before the views are built. onCreate reads the captions and, after re-creation,
 * restores the body fields from the saved state. onViewCreated builds the body through setupViews,
 * wires the buttons and applies the enabled-button bitmask. Clicks on items and buttons, and the
 * keyboard Done action, go to the AlertActionListener; when it is absent or returns false, the
 * dialog dismisses itself.
 */
package com.pribenix.akconnect.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pribenix.akconnect.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The fragment is its own listener for the input box (text changes and editor actions) and for
 * clicks on the buttons, list items and clear button, so every such event comes back into this
 * class.
 */
public class AlertDialogFragment extends BaseDialogFragment implements TextWatcher, View.OnClickListener,
                                                                       TextView.OnEditorActionListener {
    // Style for alert dialog.
    public enum AlertStyle implements Parcelable {
        PLAIN_TEXT,         // Plain message only.
        INPUT_BOX,          // Single line input box.
        OPTION_LIST;        // Option list.

        /**
         * Reads back the constant name written by writeToParcel; valueOf throws
         * IllegalArgumentException for a name that matches no constant.
         */
        public static final Creator<AlertStyle> CREATOR = new Creator<AlertStyle>() {
            @Override
            public AlertStyle createFromParcel(Parcel in) {
                return AlertStyle.valueOf(in.readString());
            }

            @Override
            public AlertStyle[] newArray(int size) {
                return new AlertStyle[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the name rather than the ordinal, so the CREATOR above must read the value
            // back with valueOf.
            dest.writeString(name());
        }
    }

    /**
     * Callback interface for list item and button clicks.
     */
    public interface AlertActionListener {
        // Callback for item click in option list.
        boolean onItemClick(AlertDialogFragment dialog, int position);
        // Callback for button click
        boolean onButtonClick(AlertDialogFragment dialog,
                              BaseDialogFragment.ButtonType which);
    }

    // Bundle keys
    private final String styleKey = "AlertStyle";
    /**
     * These keys are used only for saved instance state; the button captions travel in the
     * arguments under separate literal keys.
     */
    private final String messageKey = "AlertMessage";
    private final String inputTextKey = "InputText";
    private final String inputHintKey = "InputHint";
    private final String optionListKey = "OptionList";
    private final String userDataKey = "UserData";
    private final String enabledButtonsKey = "EnabledButtons";

    // Current style
    protected AlertStyle style = AlertStyle.PLAIN_TEXT;
    // Plain text message
    protected String message = null;
    // Contents of input box
    protected String inputText = null;
    // Hint for input box
    protected String inputHint = null;
    // Items for option list.
    protected ArrayList<String> options = null;
    // User data
    protected Object userData = null;
    // Buttons.
    protected String positiveText = null;
    protected String negativeText = null;
    protected String neutralText = null;
    // Enabled button flags: 1 = positive, 2 = negative, 4 = neutral.
    protected int enabledButtons = 7;
    // View components for input box
    protected EditText inputBox = null;
    /**
     * The clear button and underline are looked up only for INPUT_BOX and stay null for other
     * styles, which is why every use of them checks for null.
     */
    protected ImageButton clearButton = null;
    /**
     * Enabled when the box holds text, disabled when it is empty, both at setup and on each text
     * change.
     */
    protected View inputLine = null;

    // Buttons and listener
    protected Button positiveButton = null;
    /**
     * Assigned in onViewCreated, so a bitmask change made before the views exist only updates
     * enabledButtons and takes effect when onViewCreated calls updateButtons.
     */
    protected Button negativeButton = null;
    protected Button neutralButton = null;
    /**
     * Not written to the saved state. After re-creation it stays null until setListener is called
     * again, and every click then takes the default path of dismissing.
     */
    protected AlertActionListener listener = null;

    /*** Builders ************************************************************/
    /**
     * Creates instance of dialog with positive button only.
     * @param positiveButtonText text of positive button
     */
    public static AlertDialogFragment newInstance(String positiveButtonText) {
        // A null negative caption makes onViewCreated hide the negative button and its divider.
        return newInstance(positiveButtonText, null);
    }

    /**
     * Creates instance of dialog with positive and negative button.
     * @param positiveButtonText text of positive button
     * @param negativeButtonText text of negative button
     */
    public static AlertDialogFragment newInstance(String positiveButtonText,
                                                  String negativeButtonText) {
        // A null neutral caption hides the neutral button and its divider in the same way.
        return newInstance(positiveButtonText, negativeButtonText, null);
    }

    /**
     * Creates instance of dialog with positive, negative and neutral button.
     * @param positiveButtonText text of positive button
     * @param negativeButtonText text of negative button
     * @param neutralButtonText text of neutral button
     */
    public static AlertDialogFragment newInstance(String positiveButtonText,
                                                  String negativeButtonText,
                                                  String neutralButtonText) {
        // Only the positive caption is required; null negative or neutral captions are accepted
        // and mean those buttons are hidden.
        if (positiveButtonText == null)
            throw new IllegalArgumentException("positiveButtonText is null!!");

        AlertDialogFragment dialog = new AlertDialogFragment();
        Bundle args = new Bundle();
        // The keys here must match the literal keys read back in onCreate. The arguments bundle is
        // kept across re-creation, so the captions do not need saving.
        args.putString("ArgPositiveButton", positiveButtonText);
        args.putString("ArgNegativeButton", negativeButtonText);
        args.putString("ArgNeutralButton", neutralButtonText);
        dialog.setArguments(args);
        return dialog;
    }
    /*************************************************************************/

    /**
     * Setup layout component
     * @param layout root layout
     */
    private void setupViews(View layout) {
        // Set by the INPUT_BOX and OPTION_LIST branches. When neither runs, the plain-text block
        // at the end handles the dialog. Each branch shows its own section, hides the other two,
        // and skips any section the layout lacks.
        boolean visible = false;
        View plainView = layout.findViewById(R.id.plain_text_view);
        View inputView = layout.findViewById(R.id.input_box_view);
        View optionView = layout.findViewById(R.id.option_list_view);

        if (style == AlertStyle.INPUT_BOX) {
            visible = true;
            // Input box
            if (inputView != null) { inputView.setVisibility(View.VISIBLE); }

            if (plainView != null) { plainView.setVisibility(View.GONE); }
            if (optionView != null) { optionView.setVisibility(View.GONE); }

            inputBox = (EditText)layout.findViewById(R.id.input_view);
            if (inputBox != null) {
                inputBox.setHint(inputHint);
                if (inputText != null && !inputText.isEmpty()) {
                    inputBox.append(inputText);
                }
                // The listeners are added after the initial text is appended, so that append does
                // not reach onTextChanged; the clear button state is set directly below instead.
                inputBox.addTextChangedListener(this);
                inputBox.setOnEditorActionListener(this);
            }

            clearButton = (ImageButton)layout.findViewById(R.id.input_clear_button);

            inputLine = layout.findViewById(R.id.input_line);

            // This initial check does not trim, so a starting text of spaces shows the clear
            // button. onTextChanged trims, so the same spaces typed later hide it.
            if (inputText != null && !inputText.isEmpty()) {
                if (clearButton != null) { clearButton.setVisibility(View.VISIBLE); }
                if (inputLine != null) { inputLine.setEnabled(true); }
            } else {
                if (clearButton != null) { clearButton.setVisibility(View.GONE); }
                if (inputLine != null) { inputLine.setEnabled(false); }
            }
            if (clearButton != null) {
                clearButton.setOnClickListener(this);
            }
        } else if (style == AlertStyle.OPTION_LIST) {
            visible = true;
            // Option list
            if (optionView != null) { optionView.setVisibility(View.VISIBLE); }

            if (plainView != null) { plainView.setVisibility(View.GONE); }
            if (inputView != null) { inputView.setVisibility(View.GONE); }

            // With no options set, the container is left empty and only the buttons remain.
            if (options != null) {
                ViewGroup listView = (ViewGroup)layout
                        .findViewById(R.id.option_list_container);
                LayoutInflater inflater = LayoutInflater.from(getContext());
                // Add items into list.
                for (int i = 0; i < options.size(); i++) {
                    String opt = options.get(i);
                    // Inflated without attaching so the container supplies the layout params; the
                    // view is then added explicitly below.
                    View item = inflater.inflate(R.layout.alert_dialog_list_item,
                                                 listView, false);
                    if (item != null) {
                        TextView txtView = (TextView)item
                                .findViewById(R.id.item_title_view);
                        if (txtView != null) {
                            txtView.setText(opt);
                        }
                        View divider = item.findViewById(R.id.divider_view);
                        if (divider != null) {
                            // Hides the divider on the last item only. For example, with 3
                            // options, items 0 and 1 show a divider and item 2 does not.
                            divider.setVisibility((i == (options.size() - 1)) ? View.GONE
                                                                              : View.VISIBLE);
                        }
                        // Add tag for click event.
                        item.setTag(i);
                        // onClick recognises an item only by the view id alert_dialog_list_item,
                        // so the root of the item layout must carry that id. The Integer tag set
                        // just above is the position passed to onItemClick.
                        item.setOnClickListener(this);
                        // Add item view into list.
                        listView.addView(item);
                    }
                }
            }
        }
        if (!visible) {
            // Text only alert
            if (plainView != null) { plainView.setVisibility(View.VISIBLE); }

            if (inputView != null) { inputView.setVisibility(View.GONE); }
            if (optionView != null) { optionView.setVisibility(View.GONE); }

            TextView messageView = (TextView)layout.findViewById(R.id.message_view);
            if (messageView != null) {
                // A null message leaves the text view empty.
                messageView.setText(message);
            }
        }
    }

    /**
     * Updates enabled state of visible buttons.
     */
    private void updateButtons() {
        // Only visible buttons are touched, so hidden negative or neutral buttons keep their
        // state. For example, enabledButtons 5 (1|4) enables positive and neutral and disables
        // negative.
        if ((positiveButton != null) && (positiveButton.getVisibility() == View.VISIBLE)) {
            positiveButton.setEnabled((enabledButtons
                                       & 1) != 0);
        }
        if ((negativeButton != null) && (negativeButton.getVisibility() == View.VISIBLE)) {
            negativeButton.setEnabled((enabledButtons
                                       & 2) != 0);
        }
        if ((neutralButton != null) && (neutralButton.getVisibility() == View.VISIBLE)) {
            neutralButton.setEnabled((enabledButtons
                                      & 4) != 0);
        }
    }

    /**
     * Get user data.
     */
    public Object getUserData() {
        return userData;
    }

    /**
     * Sets the button to be enabled(disabled).
     * @param flag button flag
     * @param enabled enabled/disabled
     */
    public void setEnabledFlag(int flag, boolean enabled) {
        // Works on a copy and sets or clears the bits. The XOR runs only when the bit is already
        // set, so for a single-bit flag it clears it: 7 with flag 2 disabled gives 5. The buttons
        // are refreshed only when the value changes.
        int flags = enabledButtons;
        if (enabled) {
            flags |= flag;
        } else if ((flags & flag) != 0) {
            flags ^= flag;
        }
        if (enabledButtons != flags) {
            enabledButtons = flags;
            updateButtons();
        }
    }

    /**
     * Sets user data
     * @param data user data
     */
    public void setUserData(@NonNull Parcelable data) {
        // Typed as Parcelable so onSaveInstanceState can store it and onCreate can restore it.
        userData = data;
    }

    /**
     * Sets a listener to be invoked when list item or button is clicked.
     * @param onItemClickListener item click listener
     */
    public void setListener(AlertActionListener onItemClickListener) {
        listener = onItemClickListener;
    }

    /*** Content configuration methods *****************************************/

    /**
     * Configure content of alert dialog.
     * <table>
     *    <tr><td>Style</td><td>Params</td></tr>
     *    <tr><td>PLAIN_TEXT</td><td>Message</td></tr>
     *    <tr><td>INPUT_BOX</td><td>Hint[,Text]</td></tr>
     *    <tr><td>OPTION_LIST</td><td>[Option...]</td></tr>
     * </table>
     * @param alertStyle current alert style
     * @param params content parameters
     */
    public void setContent(AlertStyle alertStyle, String... params) {
        // Because params are varargs, setContent(style) passes an empty array rather than null:
        // the style changes but the earlier content fields are kept.
        if (alertStyle == null || params == null) return;

        // Only fields change here; setupViews reads them once, so the call must come before the
        // view is created to show up.
        style = alertStyle;
        if (params.length > 0) {
            // INPUT_BOX takes params[0] as the hint and an optional params[1] as the text; with
            // one param, an earlier text is kept. OPTION_LIST copies every param, in order, as an
            // item. PLAIN_TEXT uses params[0] and ignores the rest.
            if (style == AlertStyle.INPUT_BOX) {
                // Configure input box
                if (params.length > 0) {
                    // Hint
                    inputHint = params[0];
                    if (params.length > 1) {
                        // Text
                        inputText = params[1];
                    }
                }
            } else if (style == AlertStyle.OPTION_LIST) {
                // Configure option list
                options = new ArrayList<String>(Arrays.asList(params));
            } else {
                // Configure plain text only alert
                message = params[0];
            }
        }
    }

    /*** Methods for Input box *************************************************/

    /**
     * Gets contents of input box.
     * @return user input
     */
    public String getInputText() {
        // Returns null when there is no input box, as in the other styles or before the views
        // exist. Otherwise it returns the live text, trimmed.
        String text = null;

        if (inputBox != null) {
            text = inputBox.getText().toString();
        }

        return ((text != null) ? text.trim() : null);
    }

    /**
     * Gets hint of input box.
     * @return returns hint
     */
    public String getInputHint() {
        return inputHint;
    }

    /*************************************************************************/

    @Override
    protected int getDialogWidth() {
        // The width is a fixed dimension and the height wraps the content; the gravity stays the
        // base class's center.
        return getResources().getDimensionPixelSize(R.dimen.dialog_width);
    }

    @Override
    protected int getDialogHeight() {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /*** Implementation of Activity/Fragment lifecycle methods *****************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alert_dialog, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after the base class has applied the size, and only asks for the keyboard to be
        // shown for the input style.
        if (style == AlertStyle.INPUT_BOX) {
            // Show input method when the dialog appears for input style.
            Dialog dialog = getDialog();
            if (dialog != null) {
                Window window = dialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
                    window.setAttributes(lp);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The captions are read on every creation, including after re-creation, since they come
        // from the arguments rather than the saved state.
        Bundle args = getArguments();
        if (args != null) {
            // Get button captions.
            positiveText = args.getString("ArgPositiveButton");
            negativeText = args.getString("ArgNegativeButton");
            neutralText = args.getString("ArgNeutralButton");
        }

        // Saved values overwrite anything set through setContent. userData comes back null when it
        // was not Parcelable at save time.
        if (savedInstanceState != null) {
            // Restore alert config from previous state.
            style = savedInstanceState.getParcelable(styleKey);
            message = savedInstanceState.getString(messageKey);
            inputText = savedInstanceState.getString(inputTextKey);
            inputHint = savedInstanceState.getString(inputHintKey);
            options = savedInstanceState.getStringArrayList(optionListKey);
            enabledButtons = savedInstanceState.getInt(enabledButtonsKey);
            userData = savedInstanceState.getParcelable(userDataKey);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The body is built first. updateButtons runs last, after the negative and neutral buttons
        // have been shown or hidden, so it skips the hidden ones.
        setupViews(view);

        // No branch hides the positive button, and its text is replaced only when a caption was
        // given.
        positiveButton = (Button)view.findViewById(R.id.positive_button);
        if (positiveButton != null) {
            if (positiveText != null) {
                positiveButton.setText(positiveText);
            }
            // onClick's default branch reads this ButtonType tag to tell onButtonClick which
            // button was pressed.
            positiveButton.setTag(ButtonType.POSITIVE_BUTTON);
            positiveButton.setOnClickListener(this);
        }
        negativeButton = (Button)view.findViewById(R.id.negative_button);
        if (negativeButton != null) {
            View divider = view.findViewById(R.id.negative_button_line);
            if (negativeText != null) {
                negativeButton.setText(negativeText);
                negativeButton.setVisibility(View.VISIBLE);
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
            } else {
                negativeButton.setVisibility(View.GONE);
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            }
            negativeButton.setTag(ButtonType.NEGATIVE_BUTTON);
            negativeButton.setOnClickListener(this);
        }
        neutralButton = (Button)view.findViewById(R.id.neutral_button);
        if (neutralButton != null) {
            View divider = view.findViewById(R.id.neutral_button_line);
            if (neutralText != null) {
                neutralButton.setText(neutralText);
                neutralButton.setVisibility(View.VISIBLE);
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
            } else {
                neutralButton.setVisibility(View.GONE);
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            }
            neutralButton.setTag(ButtonType.NEUTRAL_BUTTON);
            neutralButton.setOnClickListener(this);
        }
        updateButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(styleKey, style);
        outState.putString(messageKey, message);
        // Saves the live trimmed text, so it is null for styles without an input box, and the
        // restored dialog starts from what the user had typed.
        outState.putString(inputTextKey, getInputText());
        outState.putString(inputHintKey, getInputHint());
        outState.putStringArrayList(optionListKey, options);
        outState.putInt(enabledButtonsKey, enabledButtons);
        // Only a Parcelable can go into the Bundle; any other value is dropped and comes back as
        // null.
        if (userData instanceof Parcelable) {
            outState.putParcelable(userDataKey, (Parcelable)userData);
        }
    }

    /********** TextWatcher interface methods *******************/

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Trims before checking, so text of only spaces counts as empty: the clear button is
        // hidden and the underline disabled.
        boolean notEmpty = false;
        String text = (s != null ? s.toString() : null);
        if (text != null) {
            text = text.trim();
        }
        notEmpty = (text != null && text.length() > 0);

        if (notEmpty) {
            if (clearButton != null) { clearButton.setVisibility(View.VISIBLE); }
            if (inputLine != null) { inputLine.setEnabled(true); }
        } else {
            if (clearButton != null) { clearButton.setVisibility(View.GONE); }
            if (inputLine != null) { inputLine.setEnabled(false); }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Do nothing
    }

    /*************************************************************/

    @Override
    public void onClick(View v) {
        // Events are routed by view id: list items, the clear button, and everything else, which
        // is treated as a dialog button.
        boolean handled = false;
        final int id = v.getId();
        switch (id) {
            case R.id.alert_dialog_list_item:
                // Notify item click to listener, if defined.
                if (listener != null) {
                    // The item's tag is the Integer position set in setupViews.
                    Integer tag = (Integer)v.getTag();
                    if (tag != null) {
                        handled = listener.onItemClick(AlertDialogFragment.this, tag);
                    }
                }
                // An item click dismisses the dialog unless the listener returns true.
                if (!handled) {
                    dismiss();
                }
                break;
            // Setting empty text fires onTextChanged, which hides the clear button; the dialog
            // stays open.
            case R.id.input_clear_button:
                if (inputBox != null) {
                    // Clear input box contents
                    inputBox.setText("");
                }
                break;
            // The instanceof check keeps a view without a ButtonType tag from reaching
            // onButtonClick; such a click still dismisses.
            default:
                // Notify button click to listener.
                if (listener != null) {
                    Object tag = v.getTag();
                    ButtonType button = null;
                    if (tag != null && tag instanceof ButtonType)
                        button = (ButtonType)tag;
                    if (button != null) {
                        handled = listener.onButtonClick(AlertDialogFragment.this, button);
                    }
                }
                // Before dismissing, the keyboard is hidden only for the positive button.
                if (!handled) {
                    // If not handled by listener, then dismiss dialog, by default.
                    if (id == R.id.positive_button) {
                        // Hide the keyboard
                        hideKeyboard();
                    }
                    dismiss();
                }
                break;
        }
    }

    /**
     * Implementation of onEditorAction method of TextView.OnEditorActionListener
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        // Only the Done action is handled, and it returns true; other actions return false so the
        // editor keeps its default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Notify input to application.
            if (positiveButton != null && positiveButton.isEnabled()) {
                boolean consumed = false;
                if (listener != null) {
                    consumed = listener.onButtonClick(AlertDialogFragment.this,
                                                      ButtonType.POSITIVE_BUTTON);
                }
                if (!consumed) {
                    // If not handled by listener, then dismiss dialog, by default.
                    // Hide the keyboard
                    hideKeyboard();
                    dismiss();
                }
            }
            result = true;
        }
        return result;
    }
}
