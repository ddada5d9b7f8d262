/*
 * Runs the status panel for a taxi order as a state machine. setCurrentViewState records the new
 * and previous state and clears the one-shot "shown" flags. updateView then shows the view group
 * for that state, starts any RxJava request the state needs and notifies the Listener. Requests
 * run on the io scheduler and deliver on the main thread, and their results call
 * setCurrentViewState and updateView again, so control loops through these two methods.
 * subscribeOrderStatus turns server order-state strings into view states. Payment dialogs are
 * raised from updateView; their requests go to subscriptions, while order requests and the status
 * stream go to crewSubscriptions.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.os.Handler;
import android.support.transition.TransitionManager;
import android.support.transition.Fade;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cost.CostRepository;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.address.Address;
import ru.zenrenix.taxophone.provider.orderstate.model.address.BaseAddress;
import ru.zenrenix.taxophone.provider.orderstate.model.order.CurrentOrder;
import ru.zenrenix.taxophone.provider.orderstate.model.order.OrderSession;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment.model.Payment;
import ru.zenrenix.taxophone.provider.payment.model.OrderPayment;
import ru.zenrenix.taxophone.provider.analytics.StatisticsFacade;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import ru.zenrenix.taxophone.view.activities.base.DialogQueueActivity;
import ru.zenrenix.taxophone.view.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.view.dialogs.ConfigurableDialog;
import ru.zenrenix.taxophone.view.dialogs.MessageDialog;
import ru.zenrenix.taxophone.view.dialogs.PaymentTypeChangedDialog;
import ru.zenrenix.taxophone.view.dialogs.StateConfirmDialog;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.state.SelectCrewViewState;

/**
 * Also acts as the CardAuthDialog listener, so a code entered in that dialog comes back through
 * onSmsCodeEntered.
 */
public class SelectCrewStatusView
		extends BaseView
		implements CardAuthDialog.CardAuthDialogListener {

	/**
	 * Callbacks fired as the order moves between states; the host decides what to do next. They
	 * are called from updateView, from Rx observers that deliver on the main thread, from delayed
	 * Handler posts, and from dialog or click listeners.
	 */
	public interface Listener {
		void onCrewAvailable();

		/**
		 * Fired 2000 ms after CREW_UNAVAILABLE is first drawn, through notifyListenerDelayed.
		 */
		void onAutoSearchTimeout();

		/**
		 * Fired at most once until arrivalNotified is reset, from
		 * AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS or CREW_IS_ON_THE_WAY, whichever is drawn
		 * first.
		 */
		void onCrewAssigned();

		/**
		 * Unlike onCrewAssigned, this fires on every render of the awaiting state, so repeated
		 * "crew_assigned" emissions call it repeatedly.
		 */
		void onAwaitingArrival();

		/**
		 * Fired for CREW_ARRIVED_TO_DEPARTURE_ADDRESS and also for IN_QUEUE.
		 */
		void onCrewArrived();

		void onCrewOnTheWay();

		void onOrderCalculationCompleted();

		void onPayTypeDefined();

		void onTripCompleted();

		/**
		 * onCheckingStarted and onCheckingFinished bracket each createOrder request;
		 * onCheckingFinished fires on the success path and the error path alike.
		 */
		void onCheckingStarted();

		void onCheckingFinished();

		void onOrderRestored();

		void onAutoSearchOrdersRequested();

		void onAccelerationRequested();

		/**
		 * Fired when the dialog shown for ORDER_ABORTED is dismissed, not when the user cancels.
		 */
		void onOrderCancelledByUser();

		void onOrderCanceled();

		/**
		 * Fired when either create-order error dialog is dismissed, generic or data error.
		 */
		void onCreateOrderErrorDismissed();

		void onAutoSearchUpdated();

		void onAutoSearchCanceled();

		void onCheckingAvailabilityStarted();

		void onCheckingAvailabilityCanceled();
	}

	/**
	 * updateView switches five groups: checking, unavailable, available, driving and auto-search.
	 * Each branch sets at most one of them VISIBLE.
	 */
	private ViewGroup checkingAvailabilityGroup;
	private TextView checkingAvailabilityText;
	private ViewGroup unavailableStatusGroup;
	/**
	 * The three cancel buttons do not act directly; each opens a StateConfirmDialog, and only a
	 * confirmation moves the view into the matching cancel state.
	 */
	private FooterButtonView checkingCancelButton;
	private ViewGroup drivingStatusGroup;
	private TextView carNumberText;
	private TextView timeToArriveLabel;
	private TextView timeToArriveText;
	private TextView onTheWayLabel;
	private FooterButtonView drivingCancelButton;
	private TextView unavailableStatusText;
	private ViewGroup autoSearchGroup;
	private TextView departureAddressTitle;
	private TextView departureAddressSubtitle;
	private TextView optionalPriorTime;
	private LinearLayout arrivalInfoLayout;
	private TextView arrivalAddressTitle;
	private TextView arrivalAddressSubtitle;
	private ViewGroup availableStatusGroup;
	private FooterButtonView clientIsComingButton;
	private FooterButtonView autoSearchCancelButton;
	private FooterButtonView autoSearchOrdersButton;
	private FooterButtonView accelerationButton;
	/**
	 * May be null. Most call sites check it, but startCrewAvailabilityCheck and
	 * checkAutoSearchAvailability call it unguarded, so a listener must be set before the checking
	 * and auto-search states are drawn.
	 */
	private Listener listener;

	/**
	 * Kept so that showPaymentTypeDialog, resetOrderDialogs and CREW_IS_ON_THE_WAY can close the
	 * cancel offer once it no longer applies.
	 */
	private PaymentTypeChangedDialog cancelOrderDialog;
	/**
	 * Kept so that showCancelOrderDialog and resetOrderDialogs can close the hold-confirmation
	 * dialog.
	 */
	private ConfigurableDialog waitDialog;
	/**
	 * Both flags are set once the dialog is shown and never cleared in this class, so each dialog
	 * appears at most once for a view instance.
	 */
	private boolean cancelDialogShown;
	private boolean paymentTypeDialogShown;

	/**
	 * subscriptions holds the payment requests and is cleared by resetOrderDialogs.
	 * crewSubscriptions holds the order requests and is only ever cleared.
	 */
	private CompositeDisposable subscriptions = new CompositeDisposable();
	/**
	 * The live order-status stream. While it is not disposed, subscribeOrderStatus will not start
	 * another. It is also added to crewSubscriptions, so clearSubscriptions stops it too.
	 */
	private Disposable crewAvailabilityDisposable;
	private CompositeDisposable crewSubscriptions = new CompositeDisposable();
	/**
	 * Null until the first setCurrentViewState; updateView hides every group in that case.
	 */
	private SelectCrewViewState currentViewState;
	/**
	 * Guards AUTO_SEARCH and CREW_UNAVAILABLE so that repeated updateView calls do not redo their
	 * side effects. setCurrentViewState resets both, so the next entry into either state runs
	 * again.
	 */
	private boolean autoSearchShown;
	private boolean crewUnavailableShown;
	/**
	 * Makes the awaiting state detour through CREW_AVAILABLE_AND_ASSIGNED only once;
	 * CREW_AVAILABLE resets it.
	 */
	private boolean assignedNotified;
	/**
	 * Limits onCrewAssigned to one call; NEW and CREW_UNAVAILABLE reset it so a newly assigned
	 * crew is announced again.
	 */
	private boolean arrivalNotified;
	/**
	 * Mirrors whether the order id is stored through markIAmComing; showClientIsComingButton reads
	 * it to hide the button once the client has confirmed.
	 */
	private boolean clientIsComing;
	/**
	 * True while startExistingOrderAvailabilityCheck waits for its result; updateView draws
	 * nothing until then.
	 */
	private boolean checkingInProgress;
	/**
	 * Read by NEW to tell whether a crew had already been assigned before the order went back to
	 * searching.
	 */
	private SelectCrewViewState previousViewState;

	/**
	 * Inflates the layout and binds all views at once. initAccelerationButton and
	 * initAutoSearchOrdersButton read OrderManager here, so with no current order a session must
	 * already exist, and their visibility reflects that moment only.
	 */
	public SelectCrewStatusView(Context context) {
		super(context);
		initViews();
	}

	/**
	 * Shown whenever a cancelOrder request fails; the state and panel stay as they were.
	 */
	private void showUnableToCancelDialog() {
		final MessageDialog dialog = new MessageDialog();
		dialog.setTitle(getContext().getString(R.string.dialog_about_unable_to_cancel_order_title));
		dialog.setMessage(getContext().getString(R.string.dialog_about_unable_to_cancel_order_msg));
		dialog.setButtonText(getContext().getString(R.string.app_ok));

		DialogQueueActivity activity = (DialogQueueActivity) getContext();
		dialog.show(activity.getSupportFragmentManager(), null, activity);
	}

	/**
	 * Uses the cancel reason from the current order. When there is no order or the reason is
	 * empty, a default message is used instead.
	 */
	private void showOrderCancelledDialog() {
		final MessageDialog dialog = new MessageDialog();
		dialog.setTitle(getContext().getString(R.string.finish_order_cancelled_warning_title));

		CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();
		String message = currentOrder != null ? currentOrder.getCancelReason() : "";
		message = TextUtils.isEmpty(message) ? getContext().getString(R.string.finish_order_cancelled_warning_msg) : message;
		dialog.setMessage(message);
		dialog.setButtonText(getContext().getString(R.string.app_ok));

		dialog.setDismissListener(() -> {
			if (listener != null) {
				listener.onOrderCancelledByUser();
			}
		});

		DialogQueueActivity activity = (DialogQueueActivity) getContext();
		dialog.show(activity.getSupportFragmentManager(), null, activity);
	}

	/**
	 * Raised from NEW when the previous state had a crew assigned or arriving.
	 */
	private void showCrewDeclinedDialog() {
		final MessageDialog dialog = new MessageDialog();
		dialog.setTitle(getContext().getString(R.string.dialog_alert_title));
		dialog.setMessage(getContext().getString(R.string.order_state_crew_declined));
		dialog.setButtonText(getContext().getString(R.string.app_ok));

		DialogQueueActivity activity = (DialogQueueActivity) getContext();
		dialog.show(activity.getSupportFragmentManager(), null, activity);
	}

	/**
	 * Disposes the status stream if it is still live. Afterwards isDisposed reports true, so a
	 * later subscribeOrderStatus call starts a new stream.
	 */
	private void cancelCrewAvailabilityRequest() {
		if (crewAvailabilityDisposable != null && !crewAvailabilityDisposable.isDisposed()) {
			crewAvailabilityDisposable.dispose();
		}
	}

	/**
	 * Lays out the "order accepted" label and the cost beside it. For cashless payment the label
	 * wraps its text, is aligned to the start and has zero vertical margins, and the price sign
	 * and value are shown. Otherwise the cost is hidden and the label fills the width and is
	 * centred; it gets the positive margin above and below for an immediate order and zero for a
	 * preorder. The label text is the preorder title with the order number, or the fixed accepted
	 * message.
	 */
	private void updateOrderAcceptedView() {

		CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();

		if (currentOrder == null) {
			return;
		}

		OrderManager manager = OrderManager.getInstance();
		TextView orderAccepted = findViewById(R.id.order_accepted);
		orderAccepted.setVisibility(VISIBLE);
		// The same params object is changed in both branches and passed back with setLayoutParams,
		// so width and gravity take effect.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) orderAccepted.getLayoutParams();

		View orderInfoLayout = findViewById(R.id.order_info_layout);

		orderInfoLayout.setVisibility(VISIBLE);

		TextView preliminaryCostFinalStatus = findViewById(R.id.preliminary_cost_final_status);
		TextView preliminaryCostValueTextView = findViewById(R.id.preliminary_cost_value_text_view);

		if (OrderManager.getInstance().isCashlessEnabled()) {
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			orderAccepted.setLayoutParams(params);
			orderAccepted.setGravity(Gravity.START);

			preliminaryCostValueTextView.setVisibility(VISIBLE);

			preliminaryCostFinalStatus.setVisibility(VISIBLE);
			// "=" marks a price fixed by auto-accept; the approximate sign marks an estimate.
			preliminaryCostFinalStatus.setText(manager.isAutoAcceptEnabled() ? "=" : "\u2248");

			preliminaryCostValueTextView.setText(getCostSumText());

			setVerticalMargins(params, 0);
		} else {
			preliminaryCostValueTextView.setVisibility(GONE);
			preliminaryCostFinalStatus.setVisibility(GONE);

			params.width = ViewGroup.LayoutParams.MATCH_PARENT;

			if (!currentOrder.isPreorder()) {
				setVerticalMargins(params, (int) getResources().getDimension(R.dimen.select_crew_activity_positive_margin));
			} else {
				setVerticalMargins(params, 0);
			}

			orderAccepted.setLayoutParams(params);
			orderAccepted.setGravity(Gravity.CENTER);
		}

		if (currentOrder.isPreorder()) {
			orderAccepted.setText(getCostTitleText());
		} else {
			orderAccepted.setText(R.string.order_accepted_mess);
		}
	}

	/**
	 * The main listener restores the original payment type and resends the distribution through
	 * cancelOrderConfirmed. The cancel-order listener moves to ORDER_CANCELED, but only if the
	 * order already has a final status. The dialog cannot be dismissed by back or outside taps, so
	 * one of the two must be chosen.
	 */
	private void showCancelOrderDialog() {
		// Закрыть диалог с подтверждением, если он открыт
		dismissWaitDialog();

		// Создать и показать новый диалог с опциями
		cancelOrderDialog = new PaymentTypeChangedDialog();
		cancelOrderDialog.setListener(() -> {
			cancelOrderConfirmed();
		});
		cancelOrderDialog.setCancelOrderListener(() -> {
			setOrderCanceledState();
		});
		cancelOrderDialog.setCancelable(false);
		DialogQueueActivity activity = (DialogQueueActivity) getContext();
		cancelOrderDialog.show(activity.getSupportFragmentManager(), null, activity);
	}

	/**
	 * The wait dialog's only button calls confirmHoldPayment. Like the cancel offer, it cannot be
	 * dismissed without that button.
	 */
	private void showPaymentTypeDialog() {

		// Закрытть диалог согласия отмены заказа, если он открыт
		dismissCancelDialog();

		waitDialog = new ConfigurableDialog();
		waitDialog.setTitle(R.string.select_crew_status_view_payment_type_changed_title);
		waitDialog.setMessage(R.string.select_crew_status_view_hold_confirm_wait);
		waitDialog.setButtonText(R.string.select_crew_status_view_hold_confirm_wait_ok_button);
		waitDialog.setListener(() -> {
			confirmHoldPayment();
		});
		waitDialog.setCancelable(false);
		DialogQueueActivity activity = (DialogQueueActivity) getContext();
		waitDialog.show(activity.getSupportFragmentManager(), null, activity);
	}

	/**
	 * Fetches the order's payment and hands it to handlePaymentRequest, which may open card or web
	 * authorisation. It does nothing when payment authorisation is disabled or there is no current
	 * order. Errors go to showPaymentError.
	 */
	private void confirmHoldPayment() {

		PaymentManager paymentManager = PaymentManager.getInstance();

		if (!paymentManager.getCalculator().isPaymentAuthEnabled()) {
			return;
		}

		CurrentOrder order = OrderManager.getInstance().getCurrentOrder();

		if (order == null) {
			return;
		}

		Disposable disposable = paymentManager.fetchOrderPayment(order)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						crewInfo -> handlePaymentRequest(crewInfo),
						error -> showPaymentError(error)
				);
		// Kept in subscriptions, so resetOrderDialogs drops a fetch still in flight once the order
		// reaches calculation, pay type or abort.
		subscriptions.add(disposable);
	}

	/**
	 * Without a final status the choice is ignored and the view keeps its state.
	 */
	private void setOrderCanceledState() {
		if (OrderManager.getInstance().isFinalStatus()) {
			setCurrentViewState(SelectCrewViewState.ORDER_CANCELED);
			updateView();
		}
	}

	/**
	 * Undoes the pending change in the calculator: the change is cleared, the original pay type is
	 * restored and the cancel cost is set to 0. Only then is the distribution resent.
	 */
	private void cancelOrderConfirmed() {
		PaymentManager paymentManager = PaymentManager.getInstance();

		paymentManager.getCalculator().clearPayTypeChange();
		paymentManager.getCalculator().setPayType(paymentManager.getCalculator().getOriginalPayType());
		paymentManager.getCalculator().setCancelCost(0d);

		requestCancelOrder();
	}

	/**
	 * Resends the distribution with false. Success needs no action here; a failure is only logged,
	 * with no dialog and no state change.
	 */
	private void requestCancelOrder() {
		Disposable disposable = PaymentManager.getInstance().resendDistribution(false)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						() -> {
						},
						error -> {
							ErrorLogger.getInstance().logError(error);
						}
				);

		subscriptions.add(disposable);
	}


	/**
	 * clear() drops the running payment requests but keeps the container usable for later ones.
	 */
	private void resetOrderDialogs() {
		// The dialogs are closed first, so their buttons cannot start a new payment request once
		// the pending ones are cleared.
		dismissCancelDialog();

		dismissWaitDialog();

		if (subscriptions != null && !subscriptions.isDisposed()) {
			subscriptions.clear();
		}
	}

	private void dismissCancelDialog() {
		// The isShowing check skips a dialog that was never shown or is already gone.
		if (cancelOrderDialog != null && cancelOrderDialog.isShowing()) {
			cancelOrderDialog.dismiss();
		}
	}

	private void dismissWaitDialog() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
	}

	/**
	 * The button appears only if the client has not already confirmed. The fade transition on the
	 * parent animates the change.
	 */
	private void showClientIsComingButton() {
		final ViewGroup transitionsContainer = (ViewGroup) clientIsComingButton.getParent();

		if (!clientIsComing) {
			TransitionManager.beginDelayedTransition(transitionsContainer, new Fade());
			clientIsComingButton.setVisibility(VISIBLE);
		}
	}

	/**
	 * Unlike showing, hiding is unconditional and always fades out.
	 */
	private void hideClientIsComingButton() {
		final ViewGroup transitionsContainer = (ViewGroup) clientIsComingButton.getParent();
		TransitionManager.beginDelayedTransition(transitionsContainer, new Fade());
		clientIsComingButton.setVisibility(GONE);
	}

	/**
	 * On success completeOrder hides the button and stores the order id, so a restored view knows
	 * the client already confirmed. A failure is only logged and the button stays, allowing
	 * another try.
	 */
	private void confirmClientIsComing() {
		Disposable subscription = OrderManager.getInstance().completeOrder()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						() -> {
							hideClientIsComingButton();
							markIAmComing();
						},
						ex -> ErrorLogger.getInstance().logError(ex)
				);
		crewSubscriptions.add(subscription);
	}

	/**
	 * Removes the stored flag for the current order. With no order, or an id of 0 or less, it
	 * returns without touching clientIsComing.
	 */
	private void markIAmNotComing() {

		CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();
		if (currentOrder == null) {
			return;
		}

		long id = currentOrder.getId();
		if (id <= 0) {
			return;
		}

		// The id is stored as its decimal string, for example 1234 becomes "1234"; markIAmComing
		// and getIAmComingStatus use the same key form.
		OrderManager.getInstance().removeOrderId("" + id);
		clientIsComing = false;
	}

	/**
	 * Stores the order id and sets clientIsComing. An id of 0 or less is treated as no order, and
	 * nothing is stored.
	 */
	private void markIAmComing() {

		CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();
		if (currentOrder == null) {
			return;
		}

		long id = currentOrder.getId();

		if (id <= 0) {
			return;
		}

		OrderManager.getInstance().saveOrderId("" + id);
		clientIsComing = true;
	}

	private void initAutoSearchCancelButton() {
		autoSearchCancelButton = findViewById(R.id.auto_search_cancel_button);
		autoSearchCancelButton.setTextSize(R.dimen.primary_text_size);
		autoSearchCancelButton.setTextColor(R.color.primary_text_color);

		autoSearchCancelButton.setBackgroundColor(ResourcesCompat.getColor(getResources(), android.R.color.white, getContext().getTheme()));

		// A confirmed click moves to AUTO_SEARCH_CANCELED, whose updateView branch sends
		// cancelOrder.
		autoSearchCancelButton.setClickListener(view -> {
			showStateConfirmDialog(SelectCrewViewState.AUTO_SEARCH_CANCELED);
		});
	}

	/**
	 * This is the only button whose text is set here; the others get their text on each updateView
	 * in setButtonTexts.
	 */
	private void initClientIsComingButton() {
		clientIsComingButton = findViewById(R.id.client_is_coming_button);
		clientIsComingButton.setTextSize(R.dimen.primary_text_size);
		clientIsComingButton.setText(R.string.select_crew_status_view_client_is_coming);
		clientIsComingButton.setBackgroundColor(ResourcesCompat.getColor(getResources(), android.R.color.white, getContext().getTheme()));
		clientIsComingButton.setTextColor(R.color.primary_text_color);

		clientIsComingButton.setOnClickListener(view -> {
			confirmClientIsComing();
		});
	}

	/**
	 * Visible only when CostRepository reports acceleration available and the order is not a
	 * preorder. The preorder flag comes from the current order, or from the session when there is
	 * no order. It is evaluated once, at construction.
	 */
	private void initAccelerationButton() {
		accelerationButton = findViewById(R.id.acceleration_button);
		accelerationButton.setTextSize(R.dimen.primary_text_size);
		accelerationButton.setBackgroundColor(ResourcesCompat.getColor(getResources(), android.R.color.white, getContext().getTheme()));
		accelerationButton.setTextColor(R.color.primary_text_color);
		accelerationButton.setOnClickListener(view -> {
			if (listener != null) {
				listener.onAccelerationRequested();
			}
		});

		CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();
		OrderSession orderSession = OrderManager.getInstance().getSession();
		boolean preorder = currentOrder != null ? currentOrder.isPreorder() : orderSession.isPreorder();
		boolean visible = CostRepository.getInstance().isAccelerationAvailable() && !preorder;

		accelerationButton.setVisibility(visible ? VISIBLE : GONE);
	}

	private void initCheckingCancelButton() {
		checkingCancelButton = findViewById(R.id.checking_availability_cancel_button);
		checkingCancelButton.setTextSize(R.dimen.primary_text_size);
		checkingCancelButton.setTextColor(R.color.primary_text_color);

		checkingCancelButton.setBackgroundColor(ResourcesCompat.getColor(getResources(), android.R.color.white, getContext().getTheme()));

		// A confirmed click moves to CHECKING_CREW_AVAILABILITY_CANCELED.
		checkingCancelButton.setClickListener(view -> showStateConfirmDialog(SelectCrewViewState.CHECKING_CREW_AVAILABILITY_CANCELED));
	}

	/**
	 * The Handler binds to the looper of the calling thread. The listener is read when the post
	 * runs, not when it is scheduled.
	 */
	private void notifyListenerDelayed(int delay) {
		new Handler().postDelayed(() -> {
			if (listener != null) {
				listener.onAutoSearchTimeout();
			}
		}, delay);
	}

	/**
	 * Used by CREW_AVAILABLE_AND_ASSIGNED to return to the awaiting state 1500 ms later, drawing
	 * it with a full updateView.
	 */
	private void setStateDelayed(int delay, SelectCrewViewState viewState) {
		new Handler().postDelayed(() -> {
			setCurrentViewState(viewState);
			updateView();
		}, delay);
	}

	/**
	 * Sets the top and bottom margins to the value and left and right to 0.
	 */
	private void setVerticalMargins(RelativeLayout.LayoutParams params, int margin) {
		params.setMargins(0, margin, 0, margin);
	}

	/**
	 * Visible only for a preorder on a night tariff; otherwise GONE. The preorder flag is worked
	 * out as in initAccelerationButton.
	 */
	private void initAutoSearchOrdersButton() {
		autoSearchOrdersButton = findViewById(R.id.auto_search_orders_button);
		autoSearchOrdersButton.setTextSize(R.dimen.primary_text_size);
		autoSearchOrdersButton.setTextColor(R.color.primary_text_color);

		autoSearchOrdersButton.setBackgroundColor(ResourcesCompat.getColor(getResources(), android.R.color.white, getContext().getTheme()));

		autoSearchOrdersButton.setClickListener(view -> {
			if (listener != null) {
				listener.onAutoSearchOrdersRequested();
			}
		});

		CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();
		OrderSession orderSession = OrderManager.getInstance().getSession();
		boolean preorder = currentOrder != null ? currentOrder.isPreorder() : orderSession.isPreorder();

		autoSearchOrdersButton.setVisibility(OrderManager.getInstance().isNightTariff() && preorder ? VISIBLE : GONE);

	}

	private void initDrivingCancelButton() {
		drivingCancelButton = findViewById(R.id.driving_status_cancel_button);
		drivingCancelButton.setTextSize(R.dimen.primary_text_size);
		drivingCancelButton.setTextColor(R.color.primary_text_color);

		drivingCancelButton.setBackgroundColor(ResourcesCompat.getColor(getResources(), android.R.color.white, getContext().getTheme()));

		// A confirmed click moves to ORDER_CANCELED, whose branch performs the cancellation.
		drivingCancelButton.setClickListener(view -> showStateConfirmDialog(SelectCrewViewState.ORDER_CANCELED));
	}

	/**
	 * Shows the arrival address from the session. A non-empty title shows title and description.
	 * With no title but both coordinates non-zero, only the title becomes the coordinates-only
	 * label and visibility is left as it was. Otherwise the block is GONE. For example, latitude
	 * 55.7 with longitude 0 falls through to GONE.
	 */
	private void updateArrivalAddressFromCrew() {
		OrderSession orderSession = OrderManager.getInstance().getSession();

		if (orderSession == null) {
			// A missing session uses INVISIBLE, which keeps the block's space, where the other
			// empty cases use GONE.
			arrivalInfoLayout.setVisibility(INVISIBLE);
			return;
		}

		Address arrivalRoutePoint = orderSession.getArrival();
		if (arrivalRoutePoint != null && !TextUtils.isEmpty(arrivalRoutePoint.getTitle())) {
			arrivalInfoLayout.setVisibility(VISIBLE);
			arrivalAddressTitle.setText(arrivalRoutePoint.getTitle());
			arrivalAddressSubtitle.setText(arrivalRoutePoint.getDescription());
		} else if (arrivalRoutePoint != null && arrivalRoutePoint.getLatitude() != 0 && arrivalRoutePoint.getLongitude() != 0) {
			arrivalAddressTitle.setText(R.string.address_view_only_coordinates);
		} else {
			arrivalInfoLayout.setVisibility(GONE);
		}
	}

	/**
	 * Works like updateArrivalAddressFromCrew but reads the current order's address name. The
	 * subtitle is cleared because there is no description here. A missing order hides the block
	 * with GONE.
	 */
	private void updateArrivalAddressFromOrder() {
		CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();
		if (currentOrder == null) {
			arrivalInfoLayout.setVisibility(GONE);
			return;
		}

		BaseAddress arrivalRoutePoint = currentOrder.getArrival();
		if (arrivalRoutePoint != null && !TextUtils.isEmpty(arrivalRoutePoint.getName())) {
			arrivalInfoLayout.setVisibility(VISIBLE);
			arrivalAddressTitle.setText(arrivalRoutePoint.getName());
			arrivalAddressSubtitle.setText("");
		} else if (arrivalRoutePoint != null && arrivalRoutePoint.getLatitude() != 0 && arrivalRoutePoint.getLongitude() != 0) {
			arrivalAddressTitle.setText(R.string.address_view_only_coordinates);
		} else {
			arrivalInfoLayout.setVisibility(GONE);
		}
	}


	/**
	 * Acts only when the payment needs authorisation and names a non-empty auth type. "amount"
	 * opens the card dialog with this view as listener. "web_form" needs non-empty auth data,
	 * stores it with setTariffCode and starts PaymentAuthActivity. Any other type, or a context
	 * that is not a DialogQueueActivity, is ignored.
	 */
	private void handlePaymentRequest(Payment crewInfo) {
		if (crewInfo == null) {
			return;
		}

		String paymentType = crewInfo.getAuthType();
		if (paymentType == null || TextUtils.isEmpty(paymentType) || !crewInfo.isAuthRequired()) {
			return;
		}

		if (getContext() instanceof DialogQueueActivity) {
			DialogQueueActivity activity = (DialogQueueActivity) getContext();

			if (paymentType.equals("amount")) {
				CardAuthDialog cardAuthDialog = new CardAuthDialog();
				cardAuthDialog.setListener(this);
				cardAuthDialog.setCancelable(false);
				cardAuthDialog.show(activity.getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG", activity);
			} else if (paymentType.equals("web_form")) {
				if (crewInfo.getAuthData() == null || TextUtils.isEmpty(crewInfo.getAuthData())) {
					return;
				}

				PaymentManager.getInstance().setTariffCode(crewInfo.getAuthData());

				PaymentAuthActivity.start(activity);
			}
		}
	}

	/**
	 * The state is applied only on confirmation; if the dialog is closed any other way, the
	 * current state stays.
	 */
	private void showStateConfirmDialog(final SelectCrewViewState viewState) {
		StateConfirmDialog dialog = new StateConfirmDialog();
		dialog.setConfirmListener(() -> {
			setCurrentViewState(viewState);
			updateView();
		});
		DialogQueueActivity activity = (DialogQueueActivity) getContext();
		dialog.show(activity.getSupportFragmentManager(), null, activity);
	}

	/**
	 * The value from getCurrencySymbol is used as the format pattern and the price as its
	 * argument, formatted in the current app locale. So that value has to contain a placeholder
	 * that fits the price.
	 */
	private String getCostSumText() {
		return String.format(
				LocaleManager.getInstance().getCurrentLocale(),
				PaymentManager.getInstance().getCurrencySymbol(),
				PaymentManager.getInstance().getCalculator().getPrice()
		);
	}


	/**
	 * Returns an empty string when there is no current order.
	 */
	private String getCostTitleText() {
		CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();

		if (currentOrder == null) {
			return "";
		}

		return String.format(getContext().getString(R.string.pre_order_accepted_mess), currentOrder.getOrderNumber());
	}

	/**
	 * Reads back what markIAmComing stored. Returns false with no order or with an id of 0 or
	 * less.
	 */
	private boolean getIAmComingStatus() {

		CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();
		if (currentOrder == null) {
			return false;
		}

		long id = currentOrder.getId();
		if (id <= 0) {
			return false;
		}

		return OrderManager.getInstance().isOrderIdSaved("" + id);
	}

	/**
	 * Logs the error, shows a long toast and tells PaymentManager about the failure. It passes the
	 * current order's id, or 0 when there is no order.
	 */
	private void showPaymentError(Throwable error) {
		ErrorLogger.getInstance().logError(error);
		Toast.makeText(getContext(), R.string.activity_finish_order_payment_error, Toast.LENGTH_LONG).show();

		CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();

		if (currentOrder != null) {
			PaymentManager.getInstance().onPaymentError(currentOrder.getId());
		} else {
			PaymentManager.getInstance().onPaymentError(0);
		}
	}

	private void initViews() {
		// attachToRoot is true, so the layout's children become children of this view and the
		// findViewById calls below can find them. Inflation must therefore come first.
		LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_status_view, this, true);

		checkingAvailabilityGroup = findViewById(R.id.checking_availability_view_group);
		checkingAvailabilityText = findViewById(R.id.checking_availability_text_view);

		unavailableStatusGroup = findViewById(R.id.unavailable_status_view_group);

		availableStatusGroup = findViewById(R.id.available_status_view_group);
		ImageView imageView = findViewById(R.id.available_status_view_group_img);
		imageView.setImageDrawable(ResourceUtils.getDrawable(R.drawable.icon_completion));
		drivingStatusGroup = findViewById(R.id.driving_status_view_group);
		carNumberText = findViewById(R.id.driving_status_car_number_text_view);
		timeToArriveLabel = findViewById(R.id.driving_status_time_to_arrive_label_text_view);
		timeToArriveText = findViewById(R.id.driving_status_time_to_arrive_text_view);
		onTheWayLabel = findViewById(R.id.driving_status_on_the_way_label_text_view);

		unavailableStatusText = findViewById(R.id.unavailable_status_text_view);


		autoSearchGroup = findViewById(R.id.auto_search_view_group);
		departureAddressTitle = findViewById(R.id.auto_search_departure_address_title);
		departureAddressSubtitle = findViewById(R.id.auto_search_departure_address_subtitle);
		optionalPriorTime = findViewById(R.id.auto_search_optional_prior_time);
		arrivalAddressTitle = findViewById(R.id.auto_search_arrival_address_title);
		arrivalAddressSubtitle = findViewById(R.id.auto_search_arrival_address_subtitle);
		arrivalInfoLayout = findViewById(R.id.arrival_info_layout);

		// The buttons are set up last; the last two also read order state to set their visibility.
		initDrivingCancelButton();
		initCheckingCancelButton();
		initAutoSearchCancelButton();
		initClientIsComingButton();
		initAutoSearchOrdersButton();
		initAccelerationButton();
	}

	/**
	 * Runs on every updateView before the state branch. CREW_AVAILABLE and RESTORE_EXISTING_ORDER
	 * then overwrite the checking text, and that later write is what shows.
	 */
	private void setCheckingTexts() {
		if (checkingAvailabilityText != null) {
			checkingAvailabilityText.setText(R.string.available_crews_status_checking_availability);
		}

		if (unavailableStatusText != null) {
			unavailableStatusText.setText(R.string.available_crews_status_unavailable_status);
		}

		if (timeToArriveLabel != null) {
			timeToArriveLabel.setText(R.string.available_crews_status_elapsed_time);
		}
	}

	/**
	 * The null checks cover calls before the buttons are bound; after initViews all five are set.
	 */
	private void setButtonTexts() {
		if (checkingCancelButton != null) {
			checkingCancelButton.setText(R.string.available_crews_status_cancel_checking);
		}

		if (drivingCancelButton != null) {
			drivingCancelButton.setText(R.string.cancel_order);
		}

		if (autoSearchCancelButton != null) {
			autoSearchCancelButton.setText(R.string.cancel_order);
		}

		if (autoSearchOrdersButton != null) {
			autoSearchOrdersButton.setText(R.string.to_orders);
		}

		if (accelerationButton != null) {
			accelerationButton.setText(R.string.select_crew_status_view_client_acceleration);
		}
	}

	/**
	 * Creates the order and maps the result. Success gives CREW_AVAILABLE, and an unavailable or
	 * missing crew gives CREW_UNAVAILABLE. A data error shows the data dialog, and anything else
	 * the generic dialog. The two error paths return before updateView, so the state is unchanged.
	 * The listener must be non-null, since it is called without a check.
	 */
	private void startCrewAvailabilityCheck() {
		listener.onCheckingStarted();
		Disposable disposable = OrderManager.getInstance().createOrder()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(result -> {
							listener.onCheckingFinished();
							if (result.isSuccess()) {
								setCurrentViewState(SelectCrewViewState.CREW_AVAILABLE);
							} else if (result.isCrewUnavailable() || result.isCrewNotFound()) {
								setCurrentViewState(SelectCrewViewState.CREW_UNAVAILABLE);
							} else if (result.hasDataError()) {
								showCreateOrderDataError();
								// No redraw here, since the state has not changed.
								return;
							} else {
								showCreateOrderError();
								return;
							}
							updateView();
						},
						error -> {
							listener.onCheckingFinished();
							ErrorLogger.getInstance().logError(error);
							showCreateOrderError();
						});
		crewSubscriptions.add(disposable);
	}

	/**
	 * Checks availability for an order that already exists. checkingInProgress stops updateView
	 * from drawing until the answer arrives, and it is cleared first in both outcomes so the
	 * following updateView can run.
	 */
	private void startExistingOrderAvailabilityCheck() {
		checkingInProgress = true;
		Disposable disposable = OrderManager.getInstance().fetchAvailability()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						available -> {
							checkingInProgress = false;

							// A null answer counts as a failure and shows the generic error. true
							// gives CREW_AVAILABLE and false gives CREW_UNAVAILABLE.
							if (available == null) {
								showCreateOrderError();
							} else {
								setCurrentViewState(available ? SelectCrewViewState.CREW_AVAILABLE : SelectCrewViewState.CREW_UNAVAILABLE);
								updateView();
							}
						},
						error -> {
							ErrorLogger.getInstance().logError(error);
							checkingInProgress = false;
							showCreateOrderError();
						}
				);
		crewSubscriptions.add(disposable);
	}

	/**
	 * Creates the order for auto-search and, on success, starts the status stream that drives
	 * later states. The data dialog appears only when there is a data error and the crew is not
	 * marked unavailable. For example, isCrewUnavailable true together with hasDataError true
	 * still shows the generic dialog.
	 */
	private void checkAutoSearchAvailability() {
		listener.onCheckingStarted();
		Disposable disposable = OrderManager.getInstance().createOrder()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						result -> {
							listener.onCheckingFinished();
							if (result.isSuccess()) {
								subscribeOrderStatus();
							} else if (result.isCrewUnavailable() || !result.hasDataError()) {
								showCreateOrderError();
							} else {
								showCreateOrderDataError();
							}
						},
						error -> {
							listener.onCheckingFinished();
							ErrorLogger.getInstance().logError(error);
							showCreateOrderError();
						}
				);

		crewSubscriptions.add(disposable);
	}

	/**
	 * Used for an existing order in auto-search. Only a non-null true starts the status stream;
	 * null, false or an error show the generic dialog.
	 */
	private void checkAutoSearchCrewAvailability() {
		Disposable disposable = OrderManager.getInstance().fetchAvailability()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						available -> {
							if (available != null && available) {
								subscribeOrderStatus();
							} else {
								showCreateOrderError();
							}
						},
						error -> {
							ErrorLogger.getInstance().logError(error);
							showCreateOrderError();
						}
				);
		crewSubscriptions.add(disposable);
	}

	/**
	 * Subscribes once to the current-order stream and maps each server state string to a view
	 * state. Emissions with no order or no state are ignored, and so are unknown strings. An error
	 * is only logged. RxJava marks a lambda subscriber disposed once it terminates, so after an
	 * error a later call subscribes again.
	 */
	private void subscribeOrderStatus() {
		if (crewAvailabilityDisposable != null && !crewAvailabilityDisposable.isDisposed()) {
			return;
		}

		crewAvailabilityDisposable = OrderManager.getInstance().fetchCurrentOrder()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						currentOrder -> {
							if (currentOrder != null && (currentOrder.getState() != null)) {
								// Logs the state held before this emission is applied.
								ErrorLogger.getInstance().log(getClass(), getCurrentViewState().name());
								switch (currentOrder.getState()) {
									case "new":
										setCurrentViewState(SelectCrewViewState.NEW);
										updateView();
										break;
									case "in_queue":
										setCurrentViewState(SelectCrewViewState.IN_QUEUE);
										updateView();
										break;
									// CREW_AVAILABLE's branch calls subscribeOrderStatus again;
									// that call returns at once because this stream is still live.
									case "waiting_confirm":
										setCurrentViewState(SelectCrewViewState.CREW_AVAILABLE);
										updateView();
										break;
									// Applied on every emission, so the time to arrive and
									// onAwaitingArrival are refreshed each time the server repeats
									// this state.
									case "crew_assigned":
										setCurrentViewState(SelectCrewViewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
										updateView();
										break;
									case "crew_at_place":
										setCurrentViewState(SelectCrewViewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS);
										updateView();
										break;
									case "client_inside":
										setCurrentViewState(SelectCrewViewState.CREW_IS_ON_THE_WAY);
										updateView();
										break;
									// These states are applied only when they change. Their
									// branches stop the stream, reset dialogs or notify the
									// listener, and that must not repeat on every emission.
									case "calc_completed":
										if (!currentViewState.equals(SelectCrewViewState.ORDER_CALCULATION_COMPLETED)) {
											setCurrentViewState(SelectCrewViewState.ORDER_CALCULATION_COMPLETED);
											updateView();
										}
										break;
									case "pay_type_defined":
										if (!currentViewState.equals(SelectCrewViewState.PAY_TYPE_DEFINED)) {
											setCurrentViewState(SelectCrewViewState.PAY_TYPE_DEFINED);
											updateView();
										}
										break;
									case "finished":
										if (!currentViewState.equals(SelectCrewViewState.TRIP_COMPLETED)) {
											setCurrentViewState(SelectCrewViewState.TRIP_COMPLETED);
											updateView();
										}
										break;
									case "aborted":
										if (!currentViewState.equals(SelectCrewViewState.ORDER_ABORTED)) {
											setCurrentViewState(SelectCrewViewState.ORDER_ABORTED);
											updateView();
										}
										break;
									// A refusal goes to CREW_UNAVAILABLE. If that branch re-ran on
									// every emission, the delayed timeout notice would be posted
									// again each time.
									case "driver_refused":
										if (!currentViewState.equals(SelectCrewViewState.CREW_UNAVAILABLE)) {
											setCurrentViewState(SelectCrewViewState.CREW_UNAVAILABLE);
											updateView();
										}
										break;
									default:
										break;
								}
							}
						},
						error -> {
							ErrorLogger.getInstance().logError(error);
						}
				);
		crewSubscriptions.add(crewAvailabilityDisposable);
	}

	/**
	 * Shown for create or availability failures other than data errors. Dismissing it hands
	 * control back to the listener.
	 */
	private void showCreateOrderError() {
		final MessageDialog dialog = new MessageDialog();
		dialog.setTitle(getContext().getString(R.string.available_crews_status_create_order_error_title));
		dialog.setMessage(getContext().getString(R.string.available_crews_status_create_order_error_message));
		dialog.setButtonText(getContext().getString(R.string.app_ok));
		dialog.setDismissListener(() -> {
			if (listener != null) {
				listener.onCreateOrderErrorDismissed();
			}
		});
		DialogQueueActivity activity = (DialogQueueActivity) getContext();
		dialog.show(activity.getSupportFragmentManager(), null, activity);
	}

	/**
	 * Shown only when createOrder reports a data error.
	 */
	private void showCreateOrderDataError() {
		final MessageDialog dialog = new MessageDialog();
		dialog.setTitle(getContext().getString(R.string.available_crews_status_create_order_error_title));
		dialog.setMessage(getContext().getString(R.string.available_crews_status_create_order_data_error_message));
		dialog.setButtonText(getContext().getString(R.string.app_ok));
		dialog.setDismissListener(() -> {
			if (listener != null) {
				listener.onCreateOrderErrorDismissed();
			}
		});
		DialogQueueActivity activity = (DialogQueueActivity) getContext();
		dialog.show(activity.getSupportFragmentManager(), null, activity);
	}

	/**
	 * Called on every updateView and also usable from outside. A cancel offer takes precedence
	 * over a pay-type change. Each dialog appears only while the payment is neither confirmed nor
	 * rejected, and only once per view because of its flag.
	 */
	public void showPaymentDialogIfNeeded() {

		CurrentOrder order = OrderManager.getInstance().getCurrentOrder();

		if (order == null || order.getState() == null) {
			return;
		}

		OrderPayment calculator = PaymentManager.getInstance().getCalculator();

		if (calculator.isCancelOrderOffered()) {
			if (!cancelDialogShown && !order.isPaymentConfirmed() && !order.isPaymentRejected()) {
				cancelDialogShown = true;
				showCancelOrderDialog();
			}
		} else if (calculator.isPayTypeChanged()) {
			if (!paymentTypeDialogShown && !order.isPaymentConfirmed() && !order.isPaymentRejected()) {
				paymentTypeDialogShown = true;
				showPaymentTypeDialog();
			}
		}
	}

	/**
	 * Clears only crewSubscriptions, which hold the order requests and the status stream. Payment
	 * requests in subscriptions keep running. clear leaves the container usable for later
	 * requests.
	 */
	public void clearSubscriptions() {
		if (crewSubscriptions != null) {
			crewSubscriptions.clear();
		}
	}

	/**
	 * Sends the authorisation only when it is enabled, a type is given, an order exists and
	 * getSavedPaymentId yields a non-empty value for the order id. A successful result is not used;
	 * failures go to showPaymentError.
	 */
	@Override
	public void onSmsCodeEntered(String paymentType) {

		PaymentManager paymentManager = PaymentManager.getInstance();

		if (!paymentManager.getCalculator().isPaymentAuthEnabled()) {
			return;
		}

		if (paymentType == null || TextUtils.isEmpty(paymentType)) {
			return;
		}

		CurrentOrder order = OrderManager.getInstance().getCurrentOrder();

		if (order == null) {
			return;
		}

		String paymentId = paymentManager.getSavedPaymentId(order.getId());

		if (paymentId == null || TextUtils.isEmpty(paymentId)) {
			return;
		}

		Disposable disposable = paymentManager.authorizePayment(paymentId, paymentType)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						crewInfo -> {
						},
						error -> showPaymentError(error)
				);
		// Kept in subscriptions, so resetOrderDialogs drops an authorisation still in flight.
		subscriptions.add(disposable);
	}

	/**
	 * Cancelling the card dialog needs no action here; the order and view state stay as they are.
	 */
	@Override
	public void onCancel() {

	}

	/**
	 * Null until setCurrentViewState is first called.
	 */
	public SelectCrewViewState getCurrentViewState() {
		return currentViewState;
	}

	/**
	 * Draws the current state and runs its side effects: requests, listener calls and delayed
	 * posts. Calling it again for the same state repeats them, except in AUTO_SEARCH and
	 * CREW_UNAVAILABLE, which have shown-flags. The order of steps is fixed: guard, texts, payment
	 * dialogs, then the state branch, so branch-specific texts overwrite the defaults.
	 */
	public void updateView() {

		// Пока идёт проверка доступности экипажа для существующего заказа, состояние не отрисовывается
		if (checkingInProgress) {
			return;
		}

		clientIsComingButton.setOnClickListener(view -> confirmClientIsComing());

		setButtonTexts();
		setCheckingTexts();
		// Payment dialogs are checked on every render, whatever the state.
		showPaymentDialogIfNeeded();

		if (currentViewState == null) {
			checkingAvailabilityGroup.setVisibility(GONE);
			unavailableStatusGroup.setVisibility(GONE);
			availableStatusGroup.setVisibility(GONE);
			drivingStatusGroup.setVisibility(GONE);
			autoSearchGroup.setVisibility(GONE);
		} else if (currentViewState.equals(SelectCrewViewState.AUTO_SEARCH)) {
			if (!autoSearchShown) {
				checkingAvailabilityGroup.setVisibility(GONE);
				unavailableStatusGroup.setVisibility(GONE);
				availableStatusGroup.setVisibility(GONE);
				drivingStatusGroup.setVisibility(GONE);
				autoSearchGroup.setVisibility(VISIBLE);
				clientIsComingButton.setVisibility(GONE);

				Address departureRoutePoint = OrderManager.getInstance().getDepartureRoutePoint();
				if (departureRoutePoint != null) {
					departureAddressTitle.setText(departureRoutePoint.getTitle());
					departureAddressSubtitle.setText(departureRoutePoint.getDescription());
				}

				if (OrderManager.getInstance().getSession() != null) {
					OrderManager.getInstance().getSession().setAutoSearch(true);
					checkAutoSearchAvailability();
				}

				CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();

				if (currentOrder != null && currentOrder.isPreorder() && !TextUtils.isEmpty(currentOrder.getPriorTime())) {
					// The stored prior time is parsed and reformatted, then the time-zone note is
					// added in parentheses.
					String prepareTime = DateUtils.formatDate(DateUtils.parseDate(currentOrder.getPriorTime())) + " (" + getContext().getString(R.string.taxi_time_zone_msg) + ")";
					optionalPriorTime.setText(prepareTime);
					optionalPriorTime.setVisibility(VISIBLE);
				} else {
					optionalPriorTime.setVisibility(GONE);
				}

				if (listener != null) {
					listener.onAutoSearchUpdated();
				}
				updateOrderAcceptedView();
				// A new auto-search order takes its arrival from the session the user filled in.
				updateArrivalAddressFromCrew();
				autoSearchShown = true;

				return;
			}
		} else if (currentViewState.equals(SelectCrewViewState.AUTO_SEARCH_FOR_EXISTING_ORDER)) {
			checkingAvailabilityGroup.setVisibility(GONE);
			unavailableStatusGroup.setVisibility(GONE);
			availableStatusGroup.setVisibility(GONE);
			drivingStatusGroup.setVisibility(GONE);
			autoSearchGroup.setVisibility(VISIBLE);
			clientIsComingButton.setVisibility(GONE);

			Address departureRoutePoint = OrderManager.getInstance().getDepartureRoutePoint();
			if (departureRoutePoint != null) {
				departureAddressTitle.setText(departureRoutePoint.getTitle());
				departureAddressSubtitle.setText(departureRoutePoint.getDescription());
			}

			if (OrderManager.getInstance().getSession() != null) {
				OrderManager.getInstance().getSession().setAutoSearch(true);
				checkAutoSearchCrewAvailability();
			}

			CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();

			if (currentOrder != null && currentOrder.isPreorder() && !TextUtils.isEmpty(currentOrder.getPriorTime())) {
				String prepareTime = DateUtils.formatDate(DateUtils.parseDate(currentOrder.getPriorTime())) + " (" + getContext().getString(R.string.taxi_time_zone_msg) + ")";
				optionalPriorTime.setText(prepareTime);
				optionalPriorTime.setVisibility(VISIBLE);
				updateArrivalAddressFromOrder();
			} else {
				optionalPriorTime.setVisibility(GONE);
			}

			if (listener != null) {
				listener.onAutoSearchUpdated();
			}
		} else if (currentViewState.equals(SelectCrewViewState.NEW)) {
			checkingAvailabilityGroup.setVisibility(GONE);
			unavailableStatusGroup.setVisibility(GONE);
			availableStatusGroup.setVisibility(GONE);
			drivingStatusGroup.setVisibility(GONE);
			autoSearchGroup.setVisibility(VISIBLE);
			clientIsComingButton.setVisibility(GONE);
			arrivalNotified = false;

			if (previousViewState != null && (previousViewState.equals(SelectCrewViewState.CREW_AVAILABLE_AND_ASSIGNED)
					|| previousViewState.equals(SelectCrewViewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)
					|| previousViewState.equals(SelectCrewViewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS))) {
				showCrewDeclinedDialog();
			}

			// A missing session or order address counts as coordinates 0, which makes the exact
			// match below fail.
			Address requestAddress = OrderManager.getInstance().getSession() != null ? OrderManager.getInstance().getSession().getDeparture() : null;

			float requestLatitude = (float) (requestAddress != null ? requestAddress.getLatitude() : 0);
			float requestLongitude = (float) (requestAddress != null ? requestAddress.getLongitude() : 0);

			CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();

			BaseAddress currentAddress = currentOrder != null ? currentOrder.getDeparture() : null;

			float currentLatitude = (float) (currentAddress != null ? currentAddress.getLatitude() : 0);
			float currentLongitude = (float) (currentAddress != null ? currentAddress.getLongitude() : 0);

			String currentAddressText = currentAddress != null ? currentAddress.getFullAddress() : "";

			// The session's title and description are used when its coordinates are non-zero and
			// match the order's exactly after the cast to float. Otherwise the order's full
			// address is used, or the coordinates-only label when that address is empty but the
			// order's coordinates are non-zero. If neither applies, the title is left unchanged.
			if (currentAddress != null && requestAddress != null && requestLatitude != 0 && requestLongitude != 0
					&& currentLatitude == requestLatitude && currentLongitude == requestLongitude) {

				departureAddressTitle.setText(requestAddress.getTitle());
				departureAddressSubtitle.setText(requestAddress.getDescription());

				updateArrivalAddressFromCrew();
			} else {
				if (!TextUtils.isEmpty(currentAddressText)) {
					departureAddressTitle.setText(currentAddressText);
					updateArrivalAddressFromOrder();
				} else if (TextUtils.isEmpty(currentAddressText) && currentLatitude != 0 && currentLongitude != 0) {
					departureAddressTitle.setText(R.string.address_view_only_coordinates);
				}
			}


			if (currentOrder != null && currentOrder.isPreorder() && !TextUtils.isEmpty(currentOrder.getPriorTime())) {
				String prepareTime = DateUtils.formatDate(DateUtils.parseDate(currentOrder.getPriorTime())) + " (" + getContext().getString(R.string.taxi_time_zone_msg) + ")";
				optionalPriorTime.setText(prepareTime);
				optionalPriorTime.setVisibility(VISIBLE);
			} else {
				optionalPriorTime.setVisibility(GONE);
			}

			if (listener != null) {
				listener.onAutoSearchUpdated();
			}
			updateOrderAcceptedView();

		} else if (currentViewState.equals(SelectCrewViewState.AUTO_SEARCH_CANCELED)) {
			checkingAvailabilityGroup.setVisibility(GONE);
			unavailableStatusGroup.setVisibility(GONE);
			availableStatusGroup.setVisibility(GONE);
			drivingStatusGroup.setVisibility(GONE);
			autoSearchGroup.setVisibility(VISIBLE);
			clientIsComingButton.setVisibility(GONE);

			Disposable disposable = OrderManager.getInstance().cancelOrder()
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
							() -> {

								cancelCrewAvailabilityRequest();

								if (listener != null) {
									listener.onAutoSearchCanceled();
								}

							},
							error -> {
								showUnableToCancelDialog();
								ErrorLogger.getInstance().logError(error);
							}
					);

			crewSubscriptions.add(disposable);
		} else if (currentViewState.equals(SelectCrewViewState.CHECKING_CREW_AVAILABILITY)) {
			checkingAvailabilityGroup.setVisibility(VISIBLE);
			unavailableStatusGroup.setVisibility(GONE);
			availableStatusGroup.setVisibility(GONE);
			drivingStatusGroup.setVisibility(GONE);
			autoSearchGroup.setVisibility(GONE);
			clientIsComingButton.setVisibility(GONE);

			if (OrderManager.getInstance().getSession() != null) {
				OrderManager.getInstance().getSession().setAutoSearch(false);
			}

			startCrewAvailabilityCheck();

			if (listener != null) {
				listener.onCheckingAvailabilityStarted();
			}
		} else if (currentViewState.equals(SelectCrewViewState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER)) {
			checkingAvailabilityGroup.setVisibility(VISIBLE);
			unavailableStatusGroup.setVisibility(GONE);
			availableStatusGroup.setVisibility(GONE);
			drivingStatusGroup.setVisibility(GONE);
			autoSearchGroup.setVisibility(GONE);
			clientIsComingButton.setVisibility(GONE);

			if (OrderManager.getInstance().getSession() != null) {
				OrderManager.getInstance().getSession().setAutoSearch(false);
			}

			startExistingOrderAvailabilityCheck();

			if (listener != null) {
				listener.onCheckingAvailabilityStarted();
			}
		} else if (currentViewState.equals(SelectCrewViewState.CHECKING_CREW_AVAILABILITY_CANCELED)) {
			checkingAvailabilityGroup.setVisibility(VISIBLE);
			unavailableStatusGroup.setVisibility(GONE);
			availableStatusGroup.setVisibility(GONE);
			drivingStatusGroup.setVisibility(GONE);
			autoSearchGroup.setVisibility(GONE);
			clientIsComingButton.setVisibility(GONE);

			Disposable disposable = OrderManager.getInstance().cancelOrder()
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
							() -> {
								cancelCrewAvailabilityRequest();

								if (listener != null) {
									listener.onCheckingAvailabilityCanceled();
								}
							},
							error -> {
								showUnableToCancelDialog();
								ErrorLogger.getInstance().logError(error);
							}
					);
			crewSubscriptions.add(disposable);

		} else if (currentViewState.equals(SelectCrewViewState.CREW_UNAVAILABLE)) {
			if (!crewUnavailableShown) {
				checkingAvailabilityGroup.setVisibility(GONE);
				unavailableStatusGroup.setVisibility(VISIBLE);
				availableStatusGroup.setVisibility(GONE);
				drivingStatusGroup.setVisibility(GONE);
				autoSearchGroup.setVisibility(GONE);
				clientIsComingButton.setVisibility(GONE);
				arrivalNotified = false;

				notifyListenerDelayed(2000);
				crewUnavailableShown = true;
			} else {
				return;
			}
		} else if (currentViewState.equals(SelectCrewViewState.CREW_AVAILABLE)) {
			checkingAvailabilityGroup.setVisibility(VISIBLE);
			unavailableStatusGroup.setVisibility(GONE);
			availableStatusGroup.setVisibility(GONE);
			drivingStatusGroup.setVisibility(GONE);
			autoSearchGroup.setVisibility(GONE);
			checkingAvailabilityText.setText(R.string.available_crews_status_checking_availability);
			clientIsComingButton.setVisibility(GONE);
			assignedNotified = false;

			subscribeOrderStatus();

			if (listener != null) {
				listener.onCrewAvailable();
			}
		} else if (currentViewState.equals(SelectCrewViewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)) {
			checkingAvailabilityGroup.setVisibility(GONE);
			unavailableStatusGroup.setVisibility(GONE);
			availableStatusGroup.setVisibility(GONE);
			drivingStatusGroup.setVisibility(VISIBLE);
			autoSearchGroup.setVisibility(GONE);
			clientIsComingButton.setVisibility(GONE);

			onTheWayLabel.setVisibility(GONE);
			timeToArriveLabel.setVisibility(VISIBLE);
			timeToArriveText.setVisibility(VISIBLE);
			drivingCancelButton.setVisibility(VISIBLE);

			if (listener != null && !arrivalNotified) {
				arrivalNotified = true;
				listener.onCrewAssigned();
			}

			if (listener != null) {
				listener.onAwaitingArrival();
			}

			CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();
			if (currentOrder != null && currentOrder.getCrew() != null && getContext() != null) {
				ru.zenrenix.taxophone.provider.crew.model.CrewInfo crew = currentOrder.getCrew();
				carNumberText.setText(crew.getCarNumber());
				timeToArriveText.setText(currentOrder.getTimeToArrive());
			}

			// Unless the price is fixed, the first visit switches to CREW_AVAILABLE_AND_ASSIGNED.
			// That state shows the available panel and returns here after 1500 ms with
			// assignedNotified still true, so the detour happens once. With a fixed price the
			// detour is skipped.
			if (!assignedNotified && !OrderManager.getInstance().isFixedPrice()) {
				assignedNotified = true;
				setCurrentViewState(SelectCrewViewState.CREW_AVAILABLE_AND_ASSIGNED);
				updateView();
			}

		} else if (currentViewState.equals(SelectCrewViewState.CREW_AVAILABLE_AND_ASSIGNED)) {
			checkingAvailabilityGroup.setVisibility(GONE);
			unavailableStatusGroup.setVisibility(GONE);
			availableStatusGroup.setVisibility(VISIBLE);
			drivingStatusGroup.setVisibility(GONE);
			autoSearchGroup.setVisibility(GONE);
			clientIsComingButton.setVisibility(GONE);
			setStateDelayed(1500, SelectCrewViewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
		} else if (currentViewState.equals(SelectCrewViewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)) {
			checkingAvailabilityGroup.setVisibility(GONE);
			unavailableStatusGroup.setVisibility(GONE);
			availableStatusGroup.setVisibility(GONE);
			drivingStatusGroup.setVisibility(VISIBLE);
			autoSearchGroup.setVisibility(GONE);
			showClientIsComingButton();

			onTheWayLabel.setVisibility(VISIBLE);
			timeToArriveLabel.setVisibility(GONE);
			timeToArriveText.setVisibility(GONE);
			drivingCancelButton.setVisibility(VISIBLE);

			onTheWayLabel.setText(R.string.available_crews_status_crew_arrived_to_departure_address);

			CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();
			if (currentOrder != null && currentOrder.getCrew() != null) {
				ru.zenrenix.taxophone.provider.crew.model.CrewInfo crew = currentOrder.getCrew();
				carNumberText.setText(crew.getCarNumber());
			}
			if (listener != null) {
				listener.onCrewArrived();
			}
		} else if (currentViewState.equals(SelectCrewViewState.CREW_IS_ON_THE_WAY)) {
			checkingAvailabilityGroup.setVisibility(GONE);
			unavailableStatusGroup.setVisibility(GONE);
			availableStatusGroup.setVisibility(GONE);
			drivingStatusGroup.setVisibility(VISIBLE);
			autoSearchGroup.setVisibility(GONE);
			clientIsComingButton.setVisibility(GONE);

			onTheWayLabel.setVisibility(VISIBLE);
			timeToArriveLabel.setVisibility(GONE);
			timeToArriveText.setVisibility(GONE);
			drivingCancelButton.setVisibility(GONE);

			onTheWayLabel.setText(R.string.available_crews_status_on_the_way);

			CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();
			if (currentOrder != null && currentOrder.getCrew() != null && getContext() != null) {
				ru.zenrenix.taxophone.provider.crew.model.CrewInfo crew = currentOrder.getCrew();
				carNumberText.setText(crew.getCarNumber());
			}

			if (listener != null) {
				listener.onCrewOnTheWay();
			}

			if (cancelOrderDialog != null && cancelOrderDialog.isShowing()) {
				cancelOrderDialog.dismiss();
			}

			if (listener != null && !arrivalNotified) {
				arrivalNotified = true;
				listener.onCrewAssigned();
			}

		} else if (currentViewState.equals(SelectCrewViewState.ORDER_CALCULATION_COMPLETED)) {
			checkingAvailabilityGroup.setVisibility(GONE);
			unavailableStatusGroup.setVisibility(GONE);
			availableStatusGroup.setVisibility(GONE);
			drivingStatusGroup.setVisibility(VISIBLE);
			autoSearchGroup.setVisibility(GONE);
			clientIsComingButton.setVisibility(GONE);

			cancelCrewAvailabilityRequest();

			markIAmNotComing();
			resetOrderDialogs();

			if (listener != null) {
				listener.onOrderCalculationCompleted();
			}
		} else if (currentViewState.equals(SelectCrewViewState.PAY_TYPE_DEFINED)) {
			checkingAvailabilityGroup.setVisibility(GONE);
			unavailableStatusGroup.setVisibility(GONE);
			availableStatusGroup.setVisibility(GONE);
			drivingStatusGroup.setVisibility(VISIBLE);
			autoSearchGroup.setVisibility(GONE);
			clientIsComingButton.setVisibility(GONE);

			cancelCrewAvailabilityRequest();

			if (listener != null) {
				listener.onPayTypeDefined();
			}

			resetOrderDialogs();

		} else if (currentViewState.equals(SelectCrewViewState.TRIP_COMPLETED)) {
			checkingAvailabilityGroup.setVisibility(GONE);
			unavailableStatusGroup.setVisibility(GONE);
			availableStatusGroup.setVisibility(GONE);
			drivingStatusGroup.setVisibility(VISIBLE);
			autoSearchGroup.setVisibility(GONE);
			clientIsComingButton.setVisibility(GONE);

			cancelCrewAvailabilityRequest();

			if (listener != null) {
				listener.onTripCompleted();
			}

		} else if (currentViewState.equals(SelectCrewViewState.ORDER_ABORTED)) {
			checkingAvailabilityGroup.setVisibility(GONE);
			unavailableStatusGroup.setVisibility(GONE);
			availableStatusGroup.setVisibility(GONE);
			drivingStatusGroup.setVisibility(GONE);
			autoSearchGroup.setVisibility(GONE);
			clientIsComingButton.setVisibility(GONE);

			showOrderCancelledDialog();

			StatisticsFacade.getInstance().reportDriverLocation();

			cancelCrewAvailabilityRequest();

			markIAmNotComing();
			resetOrderDialogs();

		} else if (currentViewState.equals(SelectCrewViewState.ORDER_CANCELED)) {
			Disposable subscription = OrderManager.getInstance().cancelOrder()
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(() -> {
								checkingAvailabilityGroup.setVisibility(GONE);
								unavailableStatusGroup.setVisibility(GONE);
								availableStatusGroup.setVisibility(GONE);
								drivingStatusGroup.setVisibility(VISIBLE);
								autoSearchGroup.setVisibility(GONE);
								clientIsComingButton.setVisibility(GONE);

								markIAmNotComing();

								StatisticsFacade.getInstance().reportOrderStateUpdate();
								cancelCrewAvailabilityRequest();

								if (listener != null) {
									listener.onOrderCanceled();
								}
							},
							error -> {
								showUnableToCancelDialog();
								ErrorLogger.getInstance().logError(error);
							});
			crewSubscriptions.add(subscription);
		} else if (currentViewState.equals(SelectCrewViewState.RESTORE_EXISTING_ORDER)) {
			checkingAvailabilityGroup.setVisibility(VISIBLE);
			unavailableStatusGroup.setVisibility(GONE);
			availableStatusGroup.setVisibility(GONE);
			drivingStatusGroup.setVisibility(GONE);
			autoSearchGroup.setVisibility(GONE);
			checkingAvailabilityText.setText(R.string.available_crews_status_restoring_order_state);
			clientIsComingButton.setVisibility(GONE);

			clientIsComing = getIAmComingStatus();

			subscribeOrderStatus();

			if (listener != null) {
				listener.onOrderRestored();
			}
		} else if (currentViewState.equals(SelectCrewViewState.IN_QUEUE)) {
			checkingAvailabilityGroup.setVisibility(GONE);
			unavailableStatusGroup.setVisibility(GONE);
			availableStatusGroup.setVisibility(GONE);
			drivingStatusGroup.setVisibility(VISIBLE);
			autoSearchGroup.setVisibility(GONE);
			clientIsComingButton.setVisibility(GONE);

			onTheWayLabel.setVisibility(VISIBLE);
			timeToArriveLabel.setVisibility(GONE);
			timeToArriveText.setVisibility(GONE);
			drivingCancelButton.setVisibility(VISIBLE);

			onTheWayLabel.setText(R.string.order_in_queue);

			if (listener != null) {
				listener.onCrewArrived();
			}

			CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();
			if (currentOrder != null && currentOrder.getCrew() != null) {
				ru.zenrenix.taxophone.provider.crew.model.CrewInfo crew = currentOrder.getCrew();
				carNumberText.setText(crew.getCarNumber());
			}
		}
	}

	/**
	 * Records the state but does not draw it; callers pair it with updateView. Resetting the
	 * shown-flags means that setting the same state again re-runs the guarded branches. For
	 * example, setting CREW_UNAVAILABLE twice posts the timeout notice twice, which is why
	 * subscribeOrderStatus checks the state before switching on guarded states.
	 */
	public void setCurrentViewState(SelectCrewViewState viewState) {
		previousViewState = currentViewState;
		currentViewState = viewState;
		autoSearchShown = false;
		crewUnavailableShown = false;
	}

	/**
	 * Replaces any earlier listener; null is allowed, but the checking flows call it without a
	 * check.
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}
}
