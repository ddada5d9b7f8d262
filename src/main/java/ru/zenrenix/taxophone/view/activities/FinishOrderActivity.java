/*
 * Runs the end of a ride. It shows a map and one of three content views (order form, summary or
 * receipt), and it takes the user through paying for the current order. The first order update
 * picks the starting view and may resume a payment already under way. Later updates refresh the
 * views and may show the hold notice, the receipt, the referral screen or the cancel dialog. Card
 * payments go from startPayment to handleCrewInfo, which opens card authorization or finishes
 * through processPayment. Other payment types call processPayment or payWithTip directly. Every
 * subscription shares one CompositeDisposable, and every payment path shares one non-cancelable
 * progress dialog.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.StatisticsFacade;
import ru.zenrenix.taxophone.provider.bonus.ClientInfoRepository;
import ru.zenrenix.taxophone.provider.cashless.CashlessManager;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment.model.Payment;
import ru.zenrenix.taxophone.provider.payment.model.OrderPayment;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.order.CurrentOrder;
import ru.zenrenix.taxophone.provider.push_provider.PushManager;
import ru.zenrenix.taxophone.provider.startup.AppInitializer;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.dialogs.CancelOrderDialog;
import ru.zenrenix.taxophone.view.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.view.dialogs.ConfigurableDialog;
import ru.zenrenix.taxophone.view.view.OrderFormView;
import ru.zenrenix.taxophone.view.view.ReceiptView;
import ru.zenrenix.taxophone.view.view.SummaryView;
import ru.zenrenix.taxophone.view.view.map.factory.MapViewFactory;
import ru.zenrenix.taxophone.view.view.map.BaseMapView;

public class FinishOrderActivity extends BaseActivity
    implements CardAuthDialog.CardAuthDialogListener, OrderFormView.OrderFormListener,
               SummaryView.SummaryListener, ReceiptView.ReceiptListener {

  /**
   * Run after a successful distribution request; requestDistribution calls execute on the main
   * thread.
   */
  interface PaymentCallback {
    void execute();
  }

  /**
   * Holds every subscription the screen starts; clear in onDestroy and onOrderFinished disposes
   * them all, so no pending result reaches the views afterwards.
   */
  private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

  /**
   * Built once in onCreate and non-cancelable, so it stays up until a success, error or state path
   * dismisses it.
   */
  private ProgressDialog progressDialog;

  private BaseMapView mapFragment;
  private OrderFormView orderFragment;
  private SummaryView summaryFragment;
  private ReceiptView receiptFragment;

  /**
   * Set by the first order update, so the starting view, the cost refresh and the payment resume
   * happen once per screen.
   */
  private boolean initialized;
  /**
   * Never reset, so the order form is refreshed on at most one update for the life of the screen.
   */
  private boolean contentShown;
  /**
   * Keeps one payment from opening card authorization twice; onPayRequested clears it before a new
   * card request.
   */
  private boolean cardAuthShown;
  /**
   * True after startPayment sends a new card request. It is cleared on each resume and read by
   * shouldOpenPayment.
   */
  private boolean paymentStarted;
  /**
   * Keeps the cancel dialog to one showing, since later updates still report the cancelled order.
   */
  private boolean cancelDialogShown;
  private boolean referralShown;
  /**
   * Starts true. The hold notice's button sets it false and the failure dialog's button sets it
   * true again, and showPaymentFailureDialog only shows while it is false.
   */
  private boolean holdConfirmed = true;
  /**
   * Set once a hold is pending, so the hold notice and summary switch happen once.
   * showPaymentFailureDialog needs it true.
   */
  private boolean waitingForPayment;

  /**
   * Payment id taken from the auth response or the saved payment; submitCardToken and
   * confirmOrderPayment both need it set first.
   */
  private String orderId;
  /**
   * Latest card request; handleCrewInfo disposes it once the payment reaches a final state.
   */
  private io.reactivex.disposables.Disposable paymentDisposable;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The layout must be set first, because the map goes into one of its containers.
    setContentView(R.layout.activity_finish_order);

    createProgressDialog();
    initMapFragment();

    observeOrder();

    // A pending news item opens the news detail screen on top of this one.
    if (PushManager.getInstance().hasPendingNews()) {
      NewsActivity.startWithDetail(this);
    }
  }

  @Override
  protected void onDestroy() {
    // Subscriptions are disposed before the dialog and map are torn down, so a late result cannot
    // touch them.
    clearDisposables();
    progressDialog.dismiss();

    mapFragment.clearSubscriptions();
    mapFragment = null;
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Reset on every resume, including the return from the auth screen; after that only a
    // calculated price lets shouldOpenPayment pass, until startPayment sets it again.
    paymentStarted = false;
    redirectIfStateEmpty();
  }

  private void createProgressDialog() {
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.activity_finish_order_payment_progress));
    progressDialog.setCancelable(false);
  }

  private void initMapFragment() {
    mapFragment = new MapViewFactory().create(this, null);
    showView(R.id.finish_order_map_view_container, mapFragment);
  }

  /**
   * Resumes a payment left in progress when the screen opens. Nothing happens while ordering or
   * crew search is available. A completed calculation or a pending order resends the distribution
   * under the progress dialog. A payment that is already processing only shows the dialog and
   * waits for later updates to dismiss it.
   */
  private void handleOrderState() {
    PaymentManager paymentManager = PaymentManager.getInstance();

    if (paymentManager.isOrderingAvailable() || paymentManager.isCrewSearchAllowed()) {
      return;
    }

    if (paymentManager.isCalcCompleted() || paymentManager.isOrderPending()) {
      progressDialog.show();
      processPayment();
    } else if (paymentManager.isPaymentProcessing()) {
      progressDialog.show();
    }
  }

  /**
   * Picks the first content view: the receipt when ordering is available and crew search is not,
   * the order form for a payment form or allowed crew search, and the summary otherwise. Example:
   * ordering available with crew search allowed falls to the second branch and shows the order
   * form.
   */
  private void showInitialFragment() {
    PaymentManager paymentManager = PaymentManager.getInstance();

    boolean crewSearchAllowed = paymentManager.isCrewSearchAllowed();

    if (paymentManager.isOrderingAvailable() && !crewSearchAllowed) {
      showReceiptFragment();
    } else if (paymentManager.isPaymentForm() || crewSearchAllowed) {
      showOrderFragment();
    } else {
      showSummaryFragment();
    }
  }

  private void observeOrder() {
    // Each emission runs handleCurrentOrder, then checkOrderState; shouldOpenPayment then gates
    // the crew fetch, whose result goes to handleCrewInfo. A failed fetch goes to showPaymentError
    // and the order updates go on.
    io.reactivex.disposables.Disposable orderDisposable =
        OrderManager.getInstance()
            .fetchCurrentOrder()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .map(this::handleCurrentOrder)
            .map(this::checkOrderState)
            .filter(this::shouldOpenPayment)
            .observeOn(io.reactivex.schedulers.Schedulers.io())
            .flatMapMaybe(order -> PaymentManager.getInstance().fetchOrderPayment(order).toMaybe()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnError(this::showPaymentError)
                .onErrorComplete())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::handleCrewInfo, this::showPaymentError);

    // Stored so that onDestroy and onOrderFinished stop the order stream.
    disposables.add(orderDisposable);
  }

  /**
   * Lets an order through to the payment fetch when a price is calculated and price calculation is
   * available, or when a card payment was started since the last resume. Example: a cash order
   * with no calculation returns false, and the stream skips the fetch.
   */
  private boolean shouldOpenPayment(CurrentOrder order) {
    PaymentManager paymentManager = PaymentManager.getInstance();

    boolean priceCalc = paymentManager.isPriceCalcAvailable();
    boolean priceCalcState = paymentManager.getCalculator().isCalculated();

    boolean cardPayment = paymentManager.getCalculator().isCardPayment();

    return (priceCalcState && priceCalc) || (cardPayment && paymentStarted);
  }

  /**
   * Checks the payment result on every update unless a hold is pending. A paid order shows the
   * receipt, and a declined one only hides the progress dialog. The order is passed on unchanged.
   */
  private CurrentOrder checkOrderState(CurrentOrder order) {
    OrderPayment orderInfo = PaymentManager.getInstance().getCalculator();

    if (orderInfo.isPaid() && !orderInfo.isHoldPending()) {
      showReceiptFragment();
    } else if (orderInfo.isDeclined() && !orderInfo.isHoldPending()) {
      progressDialog.dismiss();
    }

    return order;
  }

  /**
   * Runs on the main thread for each order update. A newly pending hold shows the notice and the
   * summary, resets the bonus and returns early, so the finished, closed and cancelled checks are
   * skipped for that update.
   */
  private CurrentOrder handleCurrentOrder(CurrentOrder order) {
    if (!initialized) {
      initialized = true;

      // The cost request starts before the view is chosen; its result arrives later and only
      // changes the calculator.
      refreshOrderCost();
      showInitialFragment();
      handleOrderState();
    }

    updateFragments();

    boolean holdPending = PaymentManager.getInstance().getCalculator().isHoldPending();
    if (holdPending && !waitingForPayment) {
      showHoldConfirmDialog();
      // Set after showHoldConfirmDialog, because that method returns without showing anything once
      // this is true.
      waitingForPayment = true;
      showSummaryFragment();
      resetOrderBonus();

      return order;
    }

    // Both finished and closed lead to the receipt; showReceiptFragment does nothing if a receipt
    // is already attached.
    if (order.isFinished() || order.isClosed()) {
      showReceiptFragment();
    }

    // Each update of a closed order starts a new client info load. Only a successful load tries
    // the referral, and errors are only logged.
    if (order.isClosed()) {
      io.reactivex.disposables.Disposable d =
          ClientInfoRepository.getInstance()
              .loadClientInfo()
              .subscribeOn(io.reactivex.schedulers.Schedulers.io())
              .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
              .subscribe(clientInfo -> showReferralIfEnabled(), e -> ErrorLogger.getInstance().logError(e));
      disposables.add(d);
    }

    if (order.isCancelled() && !cancelDialogShown) {
      cancelDialogShown = true;

      CancelOrderDialog dialog = new CancelOrderDialog();
      String cancelReason = order.getCancelReason();

      // Without a reason the dialog keeps its own text.
      if (!TextUtils.isEmpty(cancelReason)) {
        dialog.setReason(cancelReason);
      }

      // The dialog's button ends the order through onOrderFinished.
      dialog.setListener(this::onOrderFinished);
      dialog.setCancelable(false);
      dialog.show(getSupportFragmentManager(), "cancel_order_notification_dialog");
    }

    return order;
  }

  /**
   * Builds a new form on each call and keeps it in orderFragment, which updateFragments checks for
   * attachment.
   */
  private void showOrderFragment() {
    orderFragment = new OrderFormView(this);
    orderFragment.setListener(this);

    showView(R.id.finish_order_content_container, orderFragment);
  }

  /**
   * Builds a new summary on each call; this is also the view that onActivityResult reloads.
   */
  private void showSummaryFragment() {
    summaryFragment = new SummaryView(this);
    summaryFragment.setListener(this);

    showView(R.id.finish_order_content_container, summaryFragment);
  }

  private void showReceiptFragment() {
    // Skips rebuilding when a receipt view exists and is attached to the window, so the dismiss and
    // referral below run only when a new receipt is built.
    if (receiptFragment != null && ViewCompat.isAttachedToWindow(receiptFragment)) {
      return;
    }

    receiptFragment = new ReceiptView(this);
    receiptFragment.setListener(this);

    showView(R.id.finish_order_content_container, receiptFragment);

    progressDialog.dismiss();

    showReferralIfEnabled();
  }

  private void showReferralIfEnabled() {
    // Once per screen: the receipt and every update of a closed order come here.
    if (CashlessManager.getInstance().isReferralEnabled() && !referralShown) {
      referralShown = true;
      StatisticsFacade.getInstance().reportScreenOpened();
      ReferralCodeSharingActivity.start(this);
    }
  }

  /**
   * Refreshes only views still attached to the window, since the fields keep earlier views after
   * another one is shown. The form is refreshed once; the summary and receipt are refreshed on
   * every update.
   */
  private void updateFragments() {
    if (orderFragment != null && ViewCompat.isAttachedToWindow(orderFragment)) {
      if (!contentShown) {
        contentShown = true;
        orderFragment.refresh();
      }
    }

    if (summaryFragment != null && ViewCompat.isAttachedToWindow(summaryFragment)) {
      summaryFragment.refresh();
    }

    if (receiptFragment != null && ViewCompat.isAttachedToWindow(receiptFragment)) {
      receiptFragment.refresh();
    }
  }

  /**
   * Shared failure end for payment calls: it hides progress, logs the error, shows a toast and
   * reports the error for the current order.
   */
  private void showPaymentError(Throwable e) {
    progressDialog.dismiss();

    ErrorLogger.getInstance().logError(e);
    Toast.makeText(this, R.string.activity_finish_order_payment_error, Toast.LENGTH_LONG).show();

    resetOrderBonus();
  }

  /**
   * For card payments, asks for the card cost of the current price and stores a non-empty amount
   * as the new cost; failures are only logged.
   */
  private void refreshOrderCost() {
    PaymentManager paymentManager = PaymentManager.getInstance();

    if (!paymentManager.getCalculator().isCardPayment()) {
      return;
    }

    // The request is skipped when the card id is empty.
    String cardId = paymentManager.getCalculator().getCardId();

    if (TextUtils.isEmpty(cardId)) {
      return;
    }

    io.reactivex.disposables.Disposable d =
        paymentManager
            .fetchCardCost(cardId, paymentManager.getCalculator().getPrice())
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                crewInfo -> {
                  // An empty amount keeps the old cost, and applyCrewPrice also ignores amounts
                  // that do not parse.
                  if (crewInfo != null && !TextUtils.isEmpty(crewInfo.getAmount())) {
                    applyCrewPrice(crewInfo);
                  }
                },
                e -> ErrorLogger.getInstance().logError(e));

    disposables.add(d);
  }

  /**
   * Always hides progress, and shows the one-button notice only when no hold wait is under way.
   * Pressing it sets holdConfirmed to false, which lets a later failure dialog show.
   */
  private void showHoldConfirmDialog() {
    if (progressDialog.isShowing()) {
      progressDialog.dismiss();
    }

    if (waitingForPayment) {
      return;
    }

    ConfigurableDialog dialog = new ConfigurableDialog();

    dialog.setTitle(R.string.select_crew_status_view_payment_type_changed_title);
    dialog.setMessage(R.string.finish_order_activity_hold_confirm_wait);
    dialog.setButtonText(R.string.app_ok);
    dialog.setCancelable(false);
    dialog.setListener(() -> holdConfirmed = false);
    dialog.show(getSupportFragmentManager(), null, this);
  }

  /**
   * Shows the failure notice only during a hold wait, after the hold notice was acknowledged. Its
   * button sets holdConfirmed back to true, so a further failure shows nothing until the flag is
   * cleared again.
   */
  private void showPaymentFailureDialog() {
    if (progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    if (!waitingForPayment) {
      return;
    }
    if (holdConfirmed) {
      return;
    }

    ConfigurableDialog dialog = new ConfigurableDialog();

    dialog.setTitle(R.string.finish_order_activity_payment_failure_title);
    dialog.setMessage(R.string.finish_order_activity_payment_failure);
    dialog.setButtonText(R.string.available_crews_status_cancel_order_dialog_negative_button);
    dialog.setCancelable(false);
    dialog.setListener(() -> holdConfirmed = true);
    dialog.show(getSupportFragmentManager(), null, this);
  }

  /**
   * clear disposes every member but leaves the container open for new subscriptions.
   */
  private void clearDisposables() {
    disposables.clear();
  }

  /**
   * Sends the amount split with the last flag false, unlike payWithTip, which passes true. On
   * success the callback decides what follows; on failure the dialog is hidden and a distribution
   * error is shown.
   */
  private void requestDistribution(
      double cashAmount, double creditCardAmount, double discount, double tip, PaymentCallback callback) {
    progressDialog.show();

    io.reactivex.disposables.Disposable d =
        PaymentManager.getInstance()
            .distribute(cashAmount, creditCardAmount, discount, tip, false)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                callback::execute,
                e -> {
                      progressDialog.dismiss();
                      ErrorLogger.getInstance().logError(e);
                      Toast.makeText(this, R.string.activity_finish_order_distribution_error,
                              Toast.LENGTH_LONG)
                              .show();
                    });

    disposables.add(d);
  }

  /**
   * Cash, account and bonus payments pay at once. Otherwise the split pays at once only when the
   * cash part equals the calculated price; a card order with a different split first sends the
   * distribution and then starts the card payment. Example: with a calculated price of 500, cash
   * 500 pays directly, and cash 200 on a card order goes through requestDistribution. A non-card
   * order with a mismatched split does nothing.
   */
  @Override
  public void onAmountSelected(double cash, double creditCard, double discount, double tips) {
    if (PaymentManager.getInstance().getCalculator().isCashPayment()
        || PaymentManager.getInstance().getCalculator().isAccountPayment()
        || PaymentManager.getInstance().getCalculator().isBonusPayment()) {
      progressDialog.show();
      payWithTip(cash, creditCard, discount, tips);

      return;
    }

    if (PaymentManager.getInstance().getCalculatedPrice() == cash) {
      progressDialog.show();
      payWithTip(cash, creditCard, discount, tips);
    } else if (PaymentManager.getInstance().getCalculator().isCardPayment()) {
      requestDistribution(cash, creditCard, discount, tips, this::startPayment);
    }
  }

  /**
   * Sends the changed split without paying, then hides progress and shows a fresh summary.
   */
  @Override
  public void onAmountChanged(double cashAmount, double creditCardAmount, double discount, double tips) {
    requestDistribution(
        cashAmount, creditCardAmount, discount, tips,
        () -> {
          progressDialog.dismiss();
          showSummaryFragment();
    });
  }

  @Override
  public void onSmsCodeEntered(String token) {
    // The code entered in CardAuthDialog is sent with the orderId set by handleCrewAction.
    submitCardToken(token);
  }

  private void submitCardToken(String token) {
    io.reactivex.disposables.Disposable d =
        PaymentManager.getInstance()
            .authorizePayment(orderId, token)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::handleCrewInfo, this::showPaymentError);

    disposables.add(d);
  }

  @Override
  public void onBackToOrder() {
    showOrderFragment();
  }

  /**
   * Same distribution as requestDistribution but with the last flag true. Success goes to
   * onPaymentSuccess and failure to showPaymentError.
   */
  private void payWithTip(double cash, double creditCard, double discount, double tip) {
    io.reactivex.disposables.Disposable d =
        PaymentManager.getInstance()
            .distribute(cash, creditCard, discount, tip, true)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::onPaymentSuccess, this::showPaymentError);

    disposables.add(d);
  }

  /**
   * Non-card types and prepay resend the stored distribution. A card payment clears cardAuthShown
   * so the new request can open authorization again. Other payment types do nothing.
   */
  @Override
  public void onPayRequested() {
    PaymentManager paymentManager = PaymentManager.getInstance();
    if (paymentManager.getCalculator().isCashPayment()
        || paymentManager.getCalculator().isAccountPayment()
        || paymentManager.getCalculator().isBonusPayment()
        || paymentManager.getCalculator().isPrepay()) {
      progressDialog.show();
      processPayment();
    } else if (paymentManager.getCalculator().isCardPayment()) {
      cardAuthShown = false;
      startPayment();
    }
  }

  /**
   * Resends the stored distribution with the flag true; called from handleOrderState,
   * onPayRequested and handleCrewInfo once the card is authorized.
   */
  private void processPayment() {
    io.reactivex.disposables.Disposable d =
        PaymentManager.getInstance()
            .resendDistribution(true)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::onPaymentSuccess, this::showPaymentError);

    disposables.add(d);
  }

  /**
   * Shows the receipt, which may also open the referral screen, then shows a success toast,
   * reports the order to onPaymentError and sends statistics events.
   */
  private void onPaymentSuccess() {
    progressDialog.dismiss();
    showReceiptFragment();

    Toast.makeText(this, R.string.activity_finish_order_payment_success, Toast.LENGTH_LONG).show();

    resetOrderBonus();
    StatisticsFacade.getInstance().reportSearchState();
    StatisticsFacade.getInstance().reportOfferReceived();
  }

  /**
   * Starts or resumes a card payment. Without a card id it only shows an error. If a payment id
   * was saved for the current order (id 0 when there is no order), it checks that payment's status
   * instead of creating a new one. Otherwise it requests the price, or the hold amount while a
   * hold is pending. Example: price 500 with a pending hold of 600 requests 600.
   */
  private void startPayment() {
    String token = PaymentManager.getInstance().getCalculator().getCardId();
    if (TextUtils.isEmpty(token)) {
      Toast.makeText(this, R.string.activity_finish_order_payment_error, Toast.LENGTH_LONG).show();

      return;
    }

    progressDialog.show();

    CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();
    long orderIntId = currentOrder != null ? currentOrder.getId() : 0;

    String orderId = PaymentManager.getInstance().getSavedPaymentId(orderIntId);
    if (!TextUtils.isEmpty(orderId)) {
      this.orderId = orderId;
      confirmOrderPayment();

      return;
    }

    double priceToPay = PaymentManager.getInstance().getCalculator().getPrice();

    if (PaymentManager.getInstance().getCalculator().isHoldPending()) {
      priceToPay = PaymentManager.getInstance().getCalculator().getHoldAmount();
    }

    paymentDisposable =
        PaymentManager.getInstance()
            .requestPayment(token, priceToPay)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::handleCrewInfo, this::showPaymentError);

    disposables.add(paymentDisposable);

    // Set only for a new request, not on the saved-id path, and read by shouldOpenPayment.
    paymentStarted = true;
  }

  /**
   * Stops only the latest card request; other subscriptions keep running.
   */
  private void cancelPaymentRequest() {
    if (paymentDisposable != null && !paymentDisposable.isDisposed()) {
      paymentDisposable.dispose();
    }
  }

  /**
   * Used when payment fails or no payment info arrives: it returns to the summary and may show the
   * failure dialog.
   */
  private void showFinishState() {
    showSummaryFragment();
    showPaymentFailureDialog();
  }

  /**
   * Shared handler for payment answers from the order stream, the card request, token submission
   * and status checks. A null answer ends in the finish state. The first answer that needs auth
   * opens authorization and keeps the request alive. An authorized answer with no pending hold
   * resends the distribution, and a failed one shows the finish state; both stop the request. Any
   * other answer returns and leaves the request running.
   */
  private void handleCrewInfo(Payment crewInfo) {
    if (crewInfo == null) {
      showFinishState();
      cancelPaymentRequest();

      return;
    }

    OrderPayment orderInfo = PaymentManager.getInstance().getCalculator();

    if (crewInfo.isAuthRequired() && !cardAuthShown) {
      cardAuthShown = true;
      handleCrewAction(crewInfo);
      // The payment request stays active while the card is being authorized
      return;
    } else if (crewInfo.isAuthorized() && !orderInfo.isHoldPending()) {
      processPayment();
    } else if (crewInfo.isFailed()) {
      showFinishState();
    } else {
      return;
    }

    cancelPaymentRequest();
  }

  /**
   * Parses the amount and sets it as the calculator cost; a non-numeric or null amount is caught
   * and leaves the cost unchanged. Example: "350.5" sets the cost to 350.5.
   */
  private void applyCrewPrice(Payment crewInfo) {
    try {
      double price = Double.parseDouble(crewInfo.getAmount());

      PaymentManager.getInstance().getCalculator().setCost(price);
    } catch (NumberFormatException | NullPointerException ignored) { }
  }

  /**
   * Checks the status of the payment held in orderId and routes the answer through handleCrewInfo.
   * Used for a saved payment id and after the result with code 525.
   */
  private void confirmOrderPayment() {
    io.reactivex.disposables.Disposable d =
        PaymentManager.getInstance()
            .fetchPaymentStatus(orderId)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::handleCrewInfo, this::showPaymentError);

    disposables.add(d);
  }

  /**
   * Stores the payment id for later calls and opens the auth step for its type. "amount" opens the
   * code dialog. "web_form" passes the auth data to setTariffCode and opens PaymentAuthActivity.
   * Any other type opens nothing.
   */
  private void handleCrewAction(Payment crewInfo) {
    orderId = crewInfo.getId();
    String authType = crewInfo.getAuthType();

    if ("amount".equals(authType)) {
      CardAuthDialog dialog = new CardAuthDialog();
      dialog.setListener(this);
      dialog.setCancelable(false);
      dialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
    } else if ("web_form".equals(authType)) {
      PaymentManager.getInstance()
          .setTariffCode(crewInfo.getAuthData());

      PaymentAuthActivity.start(this);
    }
  }

  @Override
  public void onOrderFinished() {
    StatisticsFacade.getInstance().reportOrderFinished();

    // Pending subscriptions are cleared before the app state is reset; the start screen loads the
    // selected service again and opens the main screen.
    clearDisposables();
    AppInitializer.getInstance().reset();
    InitialActivity.start(this);
    finish();
  }

  /**
   * Calls onPaymentError with the current order id, or 0 when no order is loaded; used after
   * errors, after success and when a hold appears.
   */
  private void resetOrderBonus() {
    CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();
    long orderIntId = currentOrder != null ? currentOrder.getId() : 0;

    PaymentManager.getInstance()
        .onPaymentError(orderIntId);
  }

  @Override
  public void onProgressHidden() {
    progressDialog.dismiss();
  }

  @Override
  public void onAddCardRequested() {
    AddCardActivity.start(this);
  }

  /**
   * A result with code 525 and RESULT_OK checks the payment status again. Code 421 with RESULT_OK
   * reloads the summary if one was built. The two checks are independent, and any other result is
   * ignored.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == 525 && resultCode == RESULT_OK) {
      confirmOrderPayment();
    }

    if (requestCode == 421
        && resultCode == RESULT_OK) {
      if (summaryFragment != null) {
        summaryFragment.reload();
      }
    }
  }

  /**
   * The screen reads no extras from the intent.
   */
  public static void start(Context context) {
    context.startActivity(new Intent(context, FinishOrderActivity.class));
  }

  // Back sends the app to the home screen instead of leaving the order
  @Override
  public void onBackPressed() {
    Intent startMain = new Intent(Intent.ACTION_MAIN);
    startMain.addCategory(Intent.CATEGORY_HOME);
    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(startMain);
  }
}
