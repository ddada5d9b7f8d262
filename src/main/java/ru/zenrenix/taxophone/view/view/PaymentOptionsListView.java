/*
 * Shows the payment choices as a list of rows inside a container inflated at construction, and
 * turns each row tap into a change on PaymentManager's calculator before repainting the rows from
 * that calculator's state. onViewReady rebuilds the fixed rows. For the card area it either shows
 * one progress row and subscribes to the matching subject while an add (isCalculating) or delete
 * (isSending) is running, or fills card rows straight from the cached card list. Adding a card
 * goes through addCard, an optional agreement dialog and the listener; deleting goes through
 * CardDeleteDialog and onCardDeleteConfirmed. The Rx subscriptions started here are held in one
 * CompositeDisposable that is cleared on detach.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.provider.analytics.StatisticsFacade;
import ru.zenrenix.taxophone.provider.bonus.ClientInfoRepository;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment.model.Card;
import ru.zenrenix.taxophone.provider.payment.model.CardData;
import ru.zenrenix.taxophone.provider.payment.model.OrderPayment;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.view.dialogs.CardAgreementDialog;
import ru.zenrenix.taxophone.view.dialogs.CardDeleteDialog;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.state.PaymentViewState;

/**
 * Row list for choosing payment. The bonus, cashless, cash and add-card rows are built once per
 * onViewReady. The saved-card rows are rebuilt from PaymentManager's cached list whenever an add or
 * delete finishes. setViewState and setListener must both be called before onViewReady, because
 * viewState and listener are used without null checks.
 */
public class PaymentOptionsListView extends BaseView implements CardDeleteDialog.CardDeleteListener {
    /**
     * Screen mode: MAIN_SCREEN makes the bonus row clickable and styled, while FINISH_ORDER_SCREEN
     * hides the bonus row and can hand a selection straight to onFinishOrderOptionSelected.
     */
    private PaymentViewState viewState;

    private LinearLayout cardsContainer;
    private PaymentOptionView bonusCard;
    private PaymentOptionView cashlessCard;
    private PaymentOptionView cashCard;
    /**
     * Placeholder row with a progress indicator, shown while a card add or delete is in flight;
     * removeCardViews takes it out together with the card rows.
     */
    private PaymentOptionView updatingCard;
    /**
     * Card rows kept in the same order as cards, so bindCardViews can pair them by index; emptied
     * by removeCardViews.
     */
    private List<PaymentOptionView> cardViews = new ArrayList<>();
    /**
     * Card whose remove icon was tapped last, held until CardDeleteDialog calls back
     * onCardDeleteConfirmed.
     */
    private Card selectedCard;
    /**
     * Holds the subscriptions this view starts; clear() in onDetachedFromWindow disposes them but
     * keeps the container usable if the view becomes ready again.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Snapshot of PaymentManager's card list taken by reloadCards; replaced, not merged, on each
     * reload.
     */
    private List<Card> cards = new ArrayList<>();

    /**
     * Payment key read at construction and compared on detach to report whether the payment choice
     * changed.
     */
    private String initialCardKey;
    private PaymentOptionsListener listener;
    /**
     * Guard flag for reloadCards: a call made while a rebuild is in progress returns without
     * effect.
     */
    private boolean isRefreshing;

    public PaymentOptionsListView(Context context) {
        super(context);
        init();
    }

    public PaymentOptionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PaymentOptionsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PaymentOptionsListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Builds one card row tied to the given card through its lambdas. A tap selects the card by id
     * in the calculator, and the remove icon stores the card in selectedCard and opens
     * CardDeleteDialog with this view as listener. The host context must be a FragmentActivity or
     * the cast throws. Icons and check state are not set here; bindCardViews sets them once all
     * rows exist.
     */
    private void addCardView(Card card) {
        PaymentOptionView view = new PaymentOptionView(getContext());
        view.setClickListener(v -> {
            PaymentManager.getInstance().getCalculator().selectCard(card.getId());
            onOptionSelected();
        });
        view.setRemoveCardClickListener(v -> {
            selectedCard = card;

            CardDeleteDialog dialog = new CardDeleteDialog();
            dialog.setListener(this);
            dialog.show(((android.support.v4.app.FragmentActivity)getContext()).getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
        });
        view.setTitle(card.getTitle());
        // Every card row shows the same commission text from PaymentManager.
        view.setComment(getContext().getString(R.string.select_payment_options_card_commission, PaymentManager.getInstance().getCardCommission()));
        view.setRemoveCardImageVisibility(true);

        cardViews.add(view);
        cardsContainer.addView(view);
    }

    /**
     * Runs from every constructor: inflates the layout into this view, keeps the inner container
     * that all rows are added to, and records the starting payment key and a statistics event
     * before any row exists.
     */
    private void init() {
        cardsContainer = LayoutInflater.from(getContext()).inflate(R.layout.layout_payment_options_list_view, this, true)
                .findViewById(R.id.payment_options_list_layout);
        initialCardKey = PaymentManager.getInstance().getCalculator().getPaymentKey();
        StatisticsFacade.getInstance().reportQueueEntered();
    }

    /**
     * Cash row; a tap selects cash in the calculator and goes through onOptionSelected like the
     * other choices.
     */
    private void addCashView() {
        cashCard = new PaymentOptionView(getContext());
        cashCard.setTitle(R.string.select_payment_options_cash);
        cashCard.setClickListener(v -> {
            PaymentManager.getInstance().getCalculator().selectCash();
            onOptionSelected();
        });

        cardsContainer.addView(cashCard);
        cashCard.setRemoveCardImageVisibility(false);
    }

    /**
     * Waits for the end of a card add. A value (the success flag) goes to showAddCardResult and an
     * error to showAddCardError, and both rebuild the card rows. Results are observed on the main
     * thread because they change views.
     */
    private void getAddingCardUpdates() {
        io.reactivex.disposables.Disposable disposable = PaymentManager.getInstance().getCalculationSubject()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((isSuccess) -> showAddCardResult(isSuccess), this::showAddCardError);
        disposables.add(disposable);
    }

    /**
     * The bonus row only gets a click listener on MAIN_SCREEN. A tap toggles bonus in the
     * calculator and repaints just this row, without onOptionSelected, so the listener is not
     * notified.
     */
    private void addBonusView() {
        bonusCard = new PaymentOptionView(getContext());
        bonusCard.setTitle(R.string.select_payment_options_bonus);

        if (viewState.equals(PaymentViewState.MAIN_SCREEN)) {
            bonusCard.setClickListener(v -> {
                PaymentManager.getInstance().getCalculator().toggleBonus();
                updateBonusView();
            });
        }

        cardsContainer.addView(bonusCard);
        bonusCard.setRemoveCardImageVisibility(false);
    }

    /**
     * Cashless row; a tap selects cashless in the calculator and then runs onOptionSelected.
     */
    private void addCashlessView() {
        cashlessCard = new PaymentOptionView(getContext());
        cashlessCard.setTitle(getContext().getString(R.string.select_payment_options_cashless, ""));
        cashlessCard.setClickListener(v -> {
            PaymentManager.getInstance().getCalculator().selectCashless();
            onOptionSelected();
        });

        cardsContainer.addView(cashlessCard);
        cashlessCard.setRemoveCardImageVisibility(false);
    }

    /**
     * Waits for the end of a card delete on PaymentManager's send subject: each value runs
     * onCardDeleted and an error runs showDeleteCardError, and both rebuild the card rows.
     */
    private void getDeletingCardUpdates() {
        io.reactivex.disposables.Disposable disposable = PaymentManager.getInstance().getSendSubject()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((result) -> onCardDeleted(), this::showDeleteCardError);
        disposables.add(disposable);
    }

    private void addAddCardView() {
        // Uses the same isCardsEnabled check as updateCardsState, so the add-card row and the card
        // rows are shown or hidden together.
        if (PaymentManager.getInstance().isCardsEnabled()) {
            PaymentOptionView view = new PaymentOptionView(getContext());
            view.setIcon(ResourceUtils.getDrawable(R.drawable.icon_bank_card_active));
            view.setTitle(R.string.select_payment_options_add_card);
            view.setActiveTitle(true);
            view.setCheckIcon(ResourceUtils.getDrawable(R.drawable.icon_plus_button_active));
            view.setClickListener(v -> {
                // A limit of zero means no limit. With a limit of 5 and 5 saved cards, for
                // example, 5 >= 5 holds, so the tap shows the limit toast and goes no further.
                int maxCardCount = PaymentManager.getInstance().getMaxCardCount();
                if (maxCardCount != 0 && PaymentManager.getInstance().getCardCount() >= maxCardCount) {
                    Toast.makeText(getContext(), R.string.activity_add_card_limit, Toast.LENGTH_SHORT).show();
                } else {
                    onAddCardClick();
                }
            });

            view.setRemoveCardImageVisibility(false);
            cardsContainer.addView(view);
        }
    }

    /**
     * Adding a card needs an auth token; without one the tap only shows a toast.
     */
    private void onAddCardClick() {
        if(!AuthManager.getInstance().hasAuthToken()) {
            Toast.makeText(getContext(), R.string.auth_required, Toast.LENGTH_SHORT).show();
        } else {
            addCard();
        }
    }

    /**
     * Decides what the card area shows when the view becomes ready. A pending add (isCalculating)
     * is checked before a pending delete (isSending), and either one shows the progress row and
     * subscribes for its result. With neither pending, rows are built at once. When cards are
     * disabled, nothing is added.
     */
    private void updateCardsState() {
        if (PaymentManager.getInstance().isCardsEnabled()) {
            if (PaymentManager.getInstance().isCalculating()) {
                showUpdatingCards();
                getAddingCardUpdates();
            } else if (PaymentManager.getInstance().isSending()) {
                showUpdatingCards();
                getDeletingCardUpdates();
            } else {
                reloadCards();
            }
        }
    }

    /**
     * Replaces all card rows with a single progress row; removeCardViews also removes an earlier
     * progress row, so repeated calls leave one.
     */
    private void showUpdatingCards() {
        removeCardViews();

        updatingCard = new PaymentOptionView(getContext());
        updatingCard.setIcon(R.drawable.icon_bank_card_inactive);
        updatingCard.setTitle(R.string.select_payment_options_updating_cards);
        updatingCard.setActiveTitle(false);
        updatingCard.setCardProgress(true);
        updatingCard.setRemoveCardImageVisibility(false);

        cardsContainer.addView(updatingCard);
    }

    private void removeCardViews() {
        cardsContainer.removeView(updatingCard);
        for (View view : cardViews) {
            cardsContainer.removeView(view);
        }
        cardViews.clear();
    }

    /**
     * Rebuilds the card rows from PaymentManager.getCards. It drops the old rows and the progress
     * row, adds one row per card in list order at the end of the container, then binds icons and
     * selection.
     */
    private void reloadCards() {
        if (isRefreshing)
            return;
        isRefreshing = true;

        cards = PaymentManager.getInstance().getCards();

        removeCardViews();
        for (Card card : cards) {
            addCardView(card);
        }

        bindCardViews();
        isRefreshing = false;
    }

    /**
     * Repaints the three fixed rows from the calculator; card rows are painted separately by
     * bindCardViews.
     */
    private void refreshPaymentOptions() {
        updateBonusView();
        updateCashlessView();
        updateCashView();
    }

    /**
     * The row is visible only when isAutoCrewSearchEnabled is true. On MAIN_SCREEN its icons,
     * title and amount highlight follow isBonusPayment. On FINISH_ORDER_SCREEN it is hidden even
     * then. In any other state it stays visible with its icons untouched.
     */
    private void updateBonusView() {
        boolean isAutoCrewCard = PaymentManager.getInstance().isAutoCrewSearchEnabled();

        bonusCard.setVisibility(isAutoCrewCard ? VISIBLE : GONE);
        if (isAutoCrewCard) {
            if (viewState.equals(PaymentViewState.MAIN_SCREEN)) {
                boolean isSelected = PaymentManager.getInstance().getCalculator().isBonusPayment();

                bonusCard.setIcon(isSelected
                        ? ResourceUtils.getDrawable(R.drawable.icon_bonus_active)
                        : android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_bonus_inactive));

                bonusCard.setCheckIcon(isSelected
                        ? ResourceUtils.getDrawable(R.drawable.icon_chek_active)
                        : android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_chek_inactive));

                bonusCard.setActiveTitle(isSelected);
                bonusCard.setActiveAmount(isSelected);
            } else if (viewState.equals(PaymentViewState.FINISH_ORDER_SCREEN)) {
                bonusCard.setVisibility(GONE);
            }
        }
    }

    private void updateCashlessView() {
        boolean orderAllowed = PaymentManager.getInstance().isCashlessEnabled();
        boolean isCashlessSelected = PaymentManager.getInstance().getCalculator().isCashless();
        // The row counts as selected for either plain cashless or account payment.
        boolean isSelected = isCashlessSelected || PaymentManager.getInstance().getCalculator().isAccountPayment();

        // Visibility depends on isCashlessEnabled, not on the selection state.
        cashlessCard.setVisibility(orderAllowed ? VISIBLE : GONE);
        cashlessCard.setIcon(isSelected
                ? ResourceUtils.getDrawable(R.drawable.icon_beznal_active)
                : android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_beznal_inactive));

        cashlessCard.setActiveTitle(isSelected);
        cashlessCard.setCheckIcon(isSelected
                ? ResourceUtils.getDrawable(R.drawable.icon_radio_button_active)
                : android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive));
    }

    /**
     * The cash row stays visible in every state; only its icon, title highlight and radio icon
     * follow isCashPayment.
     */
    private void updateCashView() {
        boolean isSelected = PaymentManager.getInstance().getCalculator().isCashPayment();

        cashCard.setIcon(isSelected
                ? ResourceUtils.getDrawable(R.drawable.icon_cash_active)
                : android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_cash_inactive));

        cashCard.setActiveTitle(isSelected);
        cashCard.setCheckIcon(isSelected
                ? ResourceUtils.getDrawable(R.drawable.icon_radio_button_active)
                : android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive));
    }

    /**
     * Pairs cards and cardViews by index, relying on reloadCards having added one row per card in
     * the same order. It returns early when either list is empty, for example while only the
     * progress row is shown.
     */
    private void bindCardViews() {
        if (cards.size() == 0 ||
                cardViews.size() == 0) {
            return;
        }

        for (int i = 0; i < cards.size(); i++) {
            Card card = cards.get(i);
            PaymentOptionView cardView = cardViews.get(i);
            bindCardView(card, cardView);
        }
    }

    /**
     * Picks the icon by card brand (Visa, Mastercard, otherwise generic) and by whether the
     * calculator has this card id selected. The title highlight and radio icon are set to match.
     */
    private void bindCardView(Card card, PaymentOptionView cardView) {
        boolean isActive = PaymentManager.getInstance().getCalculator().isCardSelected(card.getId());

        Drawable imageDrawable;

        if (card.isVisa()) {
            imageDrawable = isActive
                    ? ResourceUtils.getDrawable(R.drawable.icon_bank_card_visa_active)
                    : android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_bank_card_visa_inactive);
        } else if (card.isMasterCard()) {
            imageDrawable = isActive
                    ? ResourceUtils.getDrawable(R.drawable.icon_bank_card_mc_active)
                    : android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_bank_card_mc_inactive);
        } else {
            imageDrawable = isActive
                    ? ResourceUtils.getDrawable(R.drawable.icon_bank_card_active)
                    : android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_bank_card_inactive);
        }

        cardView.setIcon(imageDrawable);
        cardView.setActiveTitle(isActive);
        cardView.setCheckIcon(isActive
                ? ResourceUtils.getDrawable(R.drawable.icon_radio_button_active)
                : android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive));
    }

    /**
     * After a delete, the rows are rebuilt and the choice is set to cash, whatever was selected
     * before. onOptionSelected then repaints and notifies the listener.
     */
    private void onCardDeleted() {
        reloadCards();

        // select cash option
        PaymentManager.getInstance().getCalculator().selectCash();
        onOptionSelected();

        Toast.makeText(getContext(), R.string.activity_delete_card_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows progress on the bonus row while client info loads off the main thread. On success the
     * row's amount shows PaymentManager's tariff name when client info is present.
     */
    private void loadBonusAmount() {
        bonusCard.setBonusProgress(true);

        io.reactivex.disposables.Disposable disposable = ClientInfoRepository
                .getInstance()
                .loadClientInfo()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((clientAccount) -> {
                    bonusCard.setBonusProgress(false);
                    // The amount is set to an empty string when there is no client info. On error
                    // the progress is hidden and the error logged.
                    String bonusAmount = ClientInfoRepository.getInstance().hasClientInfo()
                            ? PaymentManager.getInstance().getTariffName()
                            : "";
                    bonusCard.setAmount(bonusAmount);
                }, (throwable) -> {
                    bonusCard.setBonusProgress(false);
                    ErrorLogger.getInstance().logError(throwable);
                });
        disposables.add(disposable);
    }

    /**
     * Common end of every selection, and the order matters. An invalid payment type is reset
     * first. Then, on FINISH_ORDER_SCREEN with a payment form or crew search allowed, the choice
     * is handed to the host through onFinishOrderOptionSelected and no rows are repainted.
     * Otherwise all rows are repainted. onOptionsUpdated is called in both cases.
     */
    private void onOptionSelected() {
        OrderPayment order = PaymentManager.getInstance().getCalculator();
        boolean isAutoCrewSelected = PaymentManager.getInstance().isCrewSearchAllowed();

        if (!order.isPaymentTypeValid()) {
            order.resetPaymentType();
        }

        if (viewState.equals(PaymentViewState.FINISH_ORDER_SCREEN)
                && (PaymentManager.getInstance().isPaymentForm() || isAutoCrewSelected)
            ) {
            listener.onFinishOrderOptionSelected();
        } else {
            refreshPaymentOptions();
            bindCardViews();
        }

        listener.onOptionsUpdated();
    }

    /**
     * Starts a card add through PaymentManager and branches on the type of the result. On error
     * the agreement dialog is still shown and the error is logged.
     */
    private void addCard() {
        CardData card = new CardData("", "", "", "");
        io.reactivex.disposables.Disposable disposable = PaymentManager
                .getInstance()
                .addCard(card)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((result) -> {
                        // A CardData result goes through the agreement dialog first, but only when
                        // isAgreementRequired is set. A Card means the card is
                        // already added.
                        if (result instanceof CardData) {
                            if (PaymentManager.getInstance().isAgreementRequired()) {
                                showCardAgreementDialog();
                            } else {
                                listener.onAddCardConfirmed();
                            }
                        } else if (result instanceof Card) {
                            onCardAdded();
                        }
                }, (throwable) -> {
                    showCardAgreementDialog();
                    ErrorLogger.getInstance().logError(throwable);
                });
        disposables.add(disposable);
    }

    /**
     * Rebuilds the card rows whatever the outcome; the success toast appears only when the flag is
     * true.
     */
    private void showAddCardResult(boolean isSuccess) {
        reloadCards();

        if (isSuccess)
            Toast.makeText(getContext(), R.string.activity_add_card_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Scrolls only when the container's direct parent is a ScrollView; fullScroll runs 500 ms
     * later through postDelayed on that ScrollView.
     */
    private void scrollToBottom() {
        if (cardsContainer.getParent() instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) cardsContainer.getParent();
            scrollView.postDelayed(() -> {
                scrollView.fullScroll(FOCUS_DOWN);
            }, 500);
        }
    }

    /**
     * Rebuilds the rows so the progress row is replaced, then shows an error toast and logs the
     * throwable.
     */
    private void showAddCardError(Throwable th) {
        reloadCards();
        Toast.makeText(getContext(), R.string.activity_add_card_error, Toast.LENGTH_SHORT).show();
        ErrorLogger.getInstance().logError(th);
    }

    private void showDeleteCardError(Throwable th) {
        reloadCards();
        Toast.makeText(getContext(), R.string.activity_delete_card_error, Toast.LENGTH_SHORT).show();
        ErrorLogger.getInstance().logError(th);
    }

    /**
     * Confirming the agreement passes the add on to the host through onAddCardConfirmed; the
     * context must be a FragmentActivity for the cast.
     */
    private void showCardAgreementDialog() {
        CardAgreementDialog dialog = new CardAgreementDialog();
        dialog.setListener(() -> listener.onAddCardConfirmed());
        dialog.show(((android.support.v4.app.FragmentActivity)getContext()).getSupportFragmentManager(), null);
    }

    /**
     * Called by CardDeleteDialog. It deletes selectedCard, shows the progress row, and subscribes
     * for the delete result, which later rebuilds the rows.
     */
    @Override
    public void onCardDeleteConfirmed() {
        PaymentManager.getInstance().deleteCard(selectedCard);
        showUpdatingCards();
        getDeletingCardUpdates();
    }

    /**
     * Public entry once a card has been added: starts PaymentManager's calculation, shows the
     * progress row, waits on the calculation subject, then scrolls to the bottom where card rows
     * are appended.
     */
    public void onCardAdded() {
        PaymentManager.getInstance().startCalculation();
        showUpdatingCards();
        getAddingCardUpdates();
        scrollToBottom();
    }

    /**
     * Reports whether the payment key now differs from the one recorded in init. It then clears
     * subscriptions so no pending result touches this view after detach.
     */
    @Override
    protected void onDetachedFromWindow() {
        String cardKey = PaymentManager.getInstance().getCalculator().getPaymentKey();
        boolean isSameKey = cardKey.equals(initialCardKey);
        StatisticsFacade.getInstance().reportShiftToggle(!isSameKey);

        disposables.clear();
        super.onDetachedFromWindow();
    }

    /**
     * Rebuilds from scratch: removeAllViews drops rows from any earlier call. The fixed rows are
     * added in display order (bonus, cashless, cash, add card) so card rows land after them. The
     * fixed rows are painted only after updateCardsState.
     */
    @Override
    protected void onViewReady() {
        cardsContainer.removeAllViews();

        addBonusView();
        addCashlessView();
        addCashView();
        addAddCardView();

        updateCardsState();
        refreshPaymentOptions();

        loadBonusAmount();
    }

    public void setListener(PaymentOptionsListener listener) {
        this.listener = listener;
    }

    public void setViewState(PaymentViewState viewState) {
        this.viewState = viewState;
    }

    /**
     * Host callbacks: onOptionsUpdated after each selection through onOptionSelected,
     * onFinishOrderOptionSelected when a finish-screen choice completes the step, and
     * onAddCardConfirmed when the card add should go on.
     */
    public interface PaymentOptionsListener {
        void onOptionsUpdated();
        void onFinishOrderOptionSelected();
        void onAddCardConfirmed();
    }
}
