/*
 * Inflates an address field, a subtitle, an entrance field inside its own area, a progress bar and
 * a map button. User edits and IME Done actions become four Rx streams, which callers reach
 * through the getters. The show path raises the settingText flag around setText, so the text
 * watchers stay silent while code fills the fields. shownAddress ties a geocoded result to the
 * field text, so an untouched field is submitted with its full Address. The entrance area is
 * visible only for a departure point while OrderManager allows a call, and onRefresh checks that
 * rule again.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.subjects.PublishSubject;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.geocoding.model.Address;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.model.AddressDisplayType;

/**
 * Поля ввода адреса и подъезда над списком подсказок. Текст, введённый пользователем, уходит в
 * потоки; текст, выставленный кодом (showRoutePoint, showAddress), в потоки не попадает.
 */
public class EditAddressView extends BaseView {
    private EditText addressInput;
    private TextView subtitleView;
    private View entranceArea;
    private EditText entranceInput;
    private ProgressBar searchProgress;
    private View selectOnMapButton;

    /**
     * The title stream is a Flowable processor, so subscribers can apply backpressure to fast
     * typing; the other three are plain subjects. None of them replay, so only subscribers present
     * when an event happens receive it.
     */
    private final PublishProcessor<String> titleChanges = PublishProcessor.create();
    private final PublishSubject<Address> addressSubmits = PublishSubject.create();
    private final PublishSubject<String> entranceChanges = PublishSubject.create();
    private final PublishSubject<String> entranceSubmits = PublishSubject.create();

    /** The geocoded address last shown; submitted as is while the field keeps its name. */
    private Address shownAddress;
    private AddressDisplayType displayType;
    /**
     * True only inside show while code fills the fields; both watchers check it and drop those
     * changes.
     */
    private boolean settingText;

    public EditAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_edit_address_view, this, true);
        addressInput = findViewById(R.id.edit_address_input);
        subtitleView = findViewById(R.id.edit_address_subtitle);
        entranceArea = findViewById(R.id.edit_address_entrance_area);
        entranceInput = findViewById(R.id.edit_address_entrance_input);
        searchProgress = findViewById(R.id.edit_address_progress);
        selectOnMapButton = findViewById(R.id.edit_address_select_on_map);

        addressInput.addTextChangedListener(new InputWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (!settingText) titleChanges.onNext(s.toString());
            }
        });
        entranceInput.addTextChangedListener(new InputWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (!settingText) entranceChanges.onNext(s.toString());
            }
        });
        // On Done, if the trimmed text still equals the shown address's name, the geocoded Address
        // is sent as it is; otherwise a new Address is built from the text alone. For example,
        // with "Main St 5" shown and unchanged, shownAddress goes out; after editing to "Main St
        // 7", new Address("Main St 7") goes out.
        addressInput.setOnEditorActionListener((v, actionId, event) -> {
            // Any other IME action returns false so the framework applies its default handling.
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            String text = addressInput.getText().toString().trim();
            boolean unchanged = shownAddress != null && text.equals(shownAddress.getName());
            addressSubmits.onNext(unchanged ? shownAddress : new Address(text));
            return true;
        });
        entranceInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            // The entrance text is sent untrimmed, unlike the address text.
            entranceSubmits.onNext(entranceInput.getText().toString());
            return true;
        });
    }

    public Observable<String> getEntranceChangeObservable() {
        return entranceChanges;
    }

    public Observable<String> getEntranceSubmitObservable() {
        return entranceSubmits;
    }

    public Flowable<String> getAddressTitleObservable() {
        return titleChanges;
    }

    public Observable<Address> getAddressSubmitObservable() {
        return addressSubmits;
    }

    /**
     * Shows a route point; a null point leaves the fields empty.
     */
    public void showRoutePoint(ru.zenrenix.taxophone.provider.orderstate.model.address.Address point,
                               AddressDisplayType type) {
        // Clearing shownAddress means a later Done always builds a new Address from the typed
        // text.
        shownAddress = null;
        show(type, point != null ? point.getTitle() : null, point != null ? point.getDescription() : null,
                point != null ? point.getEntrance() : null);
    }

    public void showAddress(Address address, AddressDisplayType type) {
        shownAddress = address;
        // The entrance field is given its own current text, so choosing a new address keeps what
        // the user typed for the entrance.
        show(type, address.getName(), address.getDescription(), entranceInput.getText().toString());
    }

    private void show(AddressDisplayType type, String title, String subtitle, String entrance) {
        displayType = type;
        // Both setText calls sit inside the flag so neither watcher emits; a null title or
        // entrance empties its field.
        settingText = true;
        addressInput.setText(title);
        // Puts the cursor after the new text, ready for further typing.
        addressInput.setSelection(addressInput.length());
        entranceInput.setText(entrance);
        settingText = false;
        // The hint tells arrival apart from departure; any type other than ARRIVAL gets the
        // departure label.
        addressInput.setHint(type == AddressDisplayType.ARRIVAL
                ? R.string.arrival_address_label : R.string.departure_address_label);
        setSubtitle(subtitle);
        updateEntranceArea();
    }

    private void updateEntranceArea() {
        boolean entranceShown = displayType == AddressDisplayType.DEPARTURE
                && OrderManager.getInstance().isCallAllowed();
        entranceArea.setVisibility(entranceShown ? VISIBLE : GONE);
    }

    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
        // A null or empty subtitle hides the view so that it takes no space.
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
    }

    public void setAddressFocused(boolean focused) {
        setFocused(addressInput, focused);
    }

    public void setEntranceFocused(boolean focused) {
        setFocused(entranceInput, focused);
    }

    public void focusEntrance() {
        setEntranceFocused(true);
    }

    /**
     * Focusing also asks the input method to show the keyboard. SHOW_IMPLICIT lets the system
     * decline when the user did not ask for it explicitly. Unfocusing only clears focus and leaves
     * the keyboard as it is.
     */
    private void setFocused(EditText input, boolean focused) {
        if (!focused) {
            input.clearFocus();
            return;
        }
        input.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    public void clearInputFocus() {
        addressInput.clearFocus();
        entranceInput.clearFocus();
    }

    public boolean hasEntrance() {
        // An entrance made only of whitespace counts as no entrance.
        return !TextUtils.isEmpty(entranceInput.getText().toString().trim());
    }

    /**
     * @param inProgress      идёт поиск
     * @param mapButtonShown  показывать кнопку «указать на карте»
     */
    public void setSearchProgress(boolean inProgress, boolean mapButtonShown) {
        searchProgress.setVisibility(inProgress ? VISIBLE : GONE);
        // The progress bar and the map button are set independently, so both can be visible at
        // once.
        selectOnMapButton.setVisibility(mapButtonShown ? VISIBLE : GONE);
    }

    public void setListenerToSelectOnMapButton(View.OnClickListener listener) {
        selectOnMapButton.setOnClickListener(listener);
    }

    @Override
    protected void onRefresh() {
        updateEntranceArea();
    }

    private abstract static class InputWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
