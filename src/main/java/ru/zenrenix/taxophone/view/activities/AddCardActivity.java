/*
 * Adds a payment card in one of the two modes PaymentManager reports. In application mode,
 * CardFormFragment reports number, expiry, CVC and holder through listener callbacks into fields,
 * and the footer button submits them with addCard. The result then finishes the screen when it is
 * a Card, shows a WebFragment when web confirmation is needed, or opens CardAuthDialog, whose SMS
 * code goes to confirmCard. In webform mode, addCard is called at once with empty card data and
 * the returned address is shown in a WebFragment. cardData holds the latest request or response
 * and is shared by submit, confirm and back handling. Success is reported to the caller with
 * RESULT_OK.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment.model.Card;
import ru.zenrenix.taxophone.provider.payment.model.CardData;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.view.fragments.CardFormFragment;
import ru.zenrenix.taxophone.view.fragments.WebFragment;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.types.TopBarBackground;

public class AddCardActivity extends BaseActivity implements CardAuthDialog.CardAuthDialogListener, CardFormFragment.CardFormListener, WebFragment.WebFragmentListener {
    private CardFormFragment cardFormFragment;
    private WebFragment agreementFragment;
    private FooterButtonView addCardButton;

    private String cardNumber;
    private String cardExpiry;
    private String cardCvc;
    private String cardHolder;

    private CardData cardData;

    private CompositeDisposable disposables = new CompositeDisposable();

    public static void start(Activity activity) {
        // Started for a result under request code 421, so the caller gets RESULT_OK back when
        // finishWithSuccess runs.
        activity.startActivityForResult(new Intent(activity, AddCardActivity.class), 421);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_card);
        setupTopBar();
        setupFooter();

        restoreCardState();
    }

    @Override
    protected void onDestroy() {
        // Null-guarded even though the field is initialised at declaration.
        if (disposables != null) {
            disposables.clear();
        }

        super.onDestroy();
    }

    @Override
    public void onPageError() {
        showErrorAndFinish();
    }

    @Override
    public void onPageLoaded() {
        hideProgress();
    }

    @Override
    public void onBackPressed() {
        // In webform mode, or while a returned CardData still needs web confirmation, back counts
        // as success and finishes with RESULT_OK. Otherwise, in application mode, back behaves
        // normally. When neither mode applies, the press is ignored.
        if (PaymentManager.getInstance().isWebformMode() || cardData != null && cardData.needsWebConfirmation()) {
            finishWithSuccess();
        } else if (PaymentManager.getInstance().isApplicationMode()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCardNumberChanged(String cardNumber) {
        // Form callbacks keep these four fields current as the user types, and submitCard reads
        // them.
        this.cardNumber = cardNumber;
    }

    @Override
    public void onCardExpiryChanged(String cardExpiry) {
        this.cardExpiry = cardExpiry;
    }

    @Override
    public void onCardCvcChanged(String cardCvc) {
        this.cardCvc = cardCvc;
    }

    @Override
    public void onCardHolderChanged(String cardHolder) {
        this.cardHolder = cardHolder;
    }

    @Override
    public void onSmsCodeEntered(String smsCode) {
        authorizeCard(smsCode);
    }

    /**
     * Resubmits the current field values, which builds a new CardData and sends a fresh addCard.
     */
    @Override
    public void onRetry() {
        submitCard();
    }

    /**
     * Cancelling the SMS dialog leaves the form as it is; showAuthDialog already re-enabled it.
     */
    @Override
    public void onCancel() {

    }

    /**
     * Confirms the CardData returned by addCard, not the one built from the form. Any error logs
     * the failure and closes the screen without a result.
     */
    private void authorizeCard(String smsCode) {
        Disposable disposable = PaymentManager.getInstance()
                .confirmCard(cardData, smsCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> finishWithSuccess(), throwable -> {
                    ErrorLogger.getInstance().logError(throwable);
                    showErrorAndFinish();
                });

        disposables.add(disposable);
    }

    private void updateButtonText() {
        if (addCardButton != null) {
            addCardButton.setText(R.string.fragment_add_card_button_text);
        }
    }

    private void setupTopBar() {
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setClickListener(v -> onBackPressed());
        topBar.setButtonsVisibility(true, false);
        topBar.setShouldShowTitle(false);
        topBar.setBackgroundType(TopBarBackground.SECONDARY_ACCENT);
    }

    private void setupFooter() {
        addCardButton = findViewById(R.id.add_card_button);
        updateButtonText();
        addCardButton.setClickListener(v -> submitCard());
    }

    private void restoreCardState() {
        if (PaymentManager.getInstance().isWebformMode()) {
            loadCardData();
        }

        if (PaymentManager.getInstance().isApplicationMode()) {
            showCardForm();
        }

    }

    private void loadCardData() {
        // In this mode there are no form values, so the request carries four empty strings.
        cardData = new CardData("", "", "", "");
        Disposable disposable = PaymentManager.getInstance()
                .addCard(cardData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    // Only a CardData result is handled; any other result leaves the progress view
                    // in place.
                    if (r instanceof CardData) {
                        PaymentManager.getInstance().setDestinationAddress(((CardData)r).getAddress());
                        showCardData((CardData) r);
                    }
                }, throwable -> {
                    ErrorLogger.getInstance().logError(throwable);
                    showErrorAndFinish();
                });

        disposables.add(disposable);
    }

    private void showCardData(CardData cardData) {
        PaymentManager.getInstance().setDestinationAddress(cardData.getAddress());

        addCardButton.setVisibility(View.GONE);

        // The WebFragment is created once and reused on later calls.
        if (agreementFragment == null) {
            agreementFragment = new WebFragment();
            agreementFragment.setListener(this);
        }

        // The fragment is replaced only while isActive() reports true; otherwise it is prepared
        // but not shown.
        if (isActive()) {
            replaceFragment(R.id.add_card_container, agreementFragment);
        }
    }

    private void showCardForm() {
        hideProgress();
        addCardButton.setVisibility(View.VISIBLE);

        if (cardFormFragment == null) {
            cardFormFragment = new CardFormFragment();
            cardFormFragment.setListener(this);
        }
        replaceFragment(R.id.add_card_container, cardFormFragment);
    }

    private void submitCard() {
        // If any one of the four values is empty, only a warning is shown and nothing is sent.
        if (TextUtils.isEmpty(cardNumber) || TextUtils.isEmpty(cardExpiry) || TextUtils.isEmpty(cardCvc) || TextUtils.isEmpty(cardHolder)) {
            Toast.makeText(this, R.string.activity_add_card_need_to_fill_warning, Toast.LENGTH_LONG).show();
        } else {
            // Disables input and puts the button into progress before the request starts; the
            // error path reverses this.
            setContentShown(false);

            // Replaces any earlier cardData. A CardData response then replaces it again, so
            // confirmCard and onBackPressed see the server's copy.
            cardData = new CardData(cardNumber, cardExpiry, cardCvc, cardHolder);

            Disposable disposable = PaymentManager.getInstance()
                    .addCard(cardData)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(r -> {
                        // Card means the card is added with no confirmation. A
                        // CardData that needs neither web nor SMS confirmation leads to no branch
                        // here, so the form stays disabled.
                        if (r instanceof Card) {
                            finishWithSuccess();
                        } else if (r instanceof CardData) {

                            cardData = (CardData) r;

                            if (cardData.needsWebConfirmation()) {
                                showCardData(cardData);
                            } else if (cardData.needsSmsConfirmation()) {
                                showAuthDialog();
                            }
                        }
                    }, throwable -> {
                        ErrorLogger.getInstance().logError(throwable);
                        setContentShown(true);
                        Toast.makeText(AddCardActivity.this, R.string.activity_add_card_error, Toast.LENGTH_LONG).show();
                    });

            disposables.add(disposable);
        }
    }

    private void showAuthDialog() {
        // Re-enables the form before the dialog opens, so a cancelled or failed dialog leaves it
        // editable.
        setContentShown(true);

        CardAuthDialog cardAuthDialog = new CardAuthDialog();
        cardAuthDialog.setListener(this);
        cardAuthDialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
    }

    /**
     * true enables input and stops the button's progress; false does the opposite. In webform mode
     * cardFormFragment is null, so only the button changes.
     */
    private void setContentShown(boolean showContent) {
        if (cardFormFragment != null) {
            cardFormFragment.setInputEnabled(showContent);
        }

        addCardButton.setInProgress(!showContent);
    }


    private void hideProgress() {
        findViewById(R.id.add_card_progress).setVisibility(View.GONE);
    }

    /**
     * Used when loading or confirmation fails. A failed submit instead shows the toast and keeps
     * the form open.
     */
    private void showErrorAndFinish() {
        Toast.makeText(this, R.string.activity_add_card_error, Toast.LENGTH_LONG).show();
        finish();
    }

    private void finishWithSuccess() {
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
