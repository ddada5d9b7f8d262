/*
 * Shows a preliminary fare for the order being built, or a message explaining why no fare can be
 * shown. onRefresh picks the state. Without an auth token it offers sign-in. Otherwise it shows an
 * estimating placeholder and starts an asynchronous estimate through OrderManager, whose result is
 * applied on the main thread. The estimated state checks the departure, arrival and intermediate
 * route points and then shows either the cost or an address-required message. Pending estimate
 * subscriptions are held in one CompositeDisposable that clearSubscriptions empties.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.constraint.Group;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.orderstate.OrderManager;
import ru.zenrenix.taxophone.provider.orderstate.model.address.Address;
import ru.zenrenix.taxophone.provider.order.request.PriceSurge;
import ru.zenrenix.taxophone.provider.orderstate.model.order.OrderSession;
import ru.zenrenix.taxophone.provider.orderstate.config.flags.FeatureFlags;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MenuPreliminaryCostView extends BaseView {
    private Group costGroup;
    /**
     * Collects every estimate subscription started by requestEstimate, so that clearSubscriptions
     * can cancel the ones still pending.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private TextView costLabel;
    private TextView costValue;
    private TextView finalStatus;
    private TextView label;
    private ViewGroup tipViewGroup;
    private ImageView tariffIncreasedImage;

    public MenuPreliminaryCostView(Context context) {
        super(context);
        initViews();
    }

    public MenuPreliminaryCostView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MenuPreliminaryCostView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public MenuPreliminaryCostView(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes
    ) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * priceSurge must be non-null, which its only caller guarantees. The message joins a shared
     * prefix string with the specific resource text. The label is left-aligned when the
     * tariff-increased icon sits beside it and centered when the icon is hidden.
     */
    private void showAddressRequiredMessage(int messageResId, PriceSurge priceSurge) {
        costGroup.setVisibility(View.GONE);
        costLabel.setVisibility(View.VISIBLE);
        Context context = getContext();
        String message =
                context.getString(R.string.fragment_menu_select_addresses_estimating_cost_need_address) +
                        context.getString(messageResId);
        costLabel.setText(message);
        tipViewGroup.setOnClickListener(null);
        if (priceSurge.isTariffIncreased()) {
            costLabel.setGravity(Gravity.START | Gravity.LEFT);
            tariffIncreasedImage.setVisibility(View.VISIBLE);
        } else {
            costLabel.setGravity(Gravity.CENTER);
            tariffIncreasedImage.setVisibility(View.GONE);
        }
    }

    /**
     * A null priceSurge leaves the icon's image and visibility exactly as they were.
     */
    private void updateTariffIncreasedImage(PriceSurge priceSurge) {
        if (priceSurge != null) {
            if (priceSurge.isTariffIncreased()) {
                Drawable tariffIncreasedImg =
                        ResourceUtils.getDrawable(R.drawable.icon_tariff_increased);
                tariffIncreasedImage.setImageDrawable(tariffIncreasedImg);
                tariffIncreasedImage.setVisibility(View.VISIBLE);
            } else {
                tariffIncreasedImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The cost value and the tariff icon start hidden and appear only once an estimate has been
     * applied.
     */
    private void initViews() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_preliminary_cost_view, this, true);
        costGroup = findViewById(R.id.preliminary_cost_view_group);
        costLabel = findViewById(R.id.preliminary_cost_label_text_view);
        costValue = findViewById(R.id.preliminary_cost_value_text_view);
        finalStatus = findViewById(R.id.preliminary_cost_final_status);
        label = findViewById(R.id.preliminary_cost_label);
        tipViewGroup = findViewById(R.id.tip_view_group);
        tariffIncreasedImage = findViewById(R.id.tariff_increased_img);
        costValue.setVisibility(View.GONE);
        tariffIncreasedImage.setVisibility(View.GONE);
    }

    /**
     * Uses the accent color for both texts when the tariff is increased and white otherwise. A
     * null priceSurge keeps the current colors.
     */
    private void updateCostTextColor(PriceSurge priceSurge) {
        if (priceSurge != null) {
            @ColorInt int functionalColor = priceSurge.isTariffIncreased()
                    ? android.support.v4.content.ContextCompat.getColor(getContext(), R.color.accent)
                    : android.support.v4.content.ContextCompat.getColor(getContext(), R.color.white);
            finalStatus.setTextColor(functionalColor);
            costValue.setTextColor(functionalColor);
        }
    }

    /**
     * In this state, a tap on the tip area opens the auth screen, and this listener stays until
     * another state replaces or clears it.
     */
    private void showAuthNeededState() {
        costGroup.setVisibility(View.GONE);
        tariffIncreasedImage.setVisibility(View.GONE);
        costLabel.setVisibility(View.VISIBLE);
        costLabel.setText(
                R.string.fragment_menu_select_addresses_estimating_cost_auth_needed);
        tipViewGroup.setOnClickListener(view -> AuthActivity.start(getContext()));
    }

    /**
     * The estimating text is shown only when cashless payment is enabled. Otherwise the whole area
     * stays blank until a result arrives.
     */
    private void showEstimatingState() {
        costGroup.setVisibility(View.GONE);
        tariffIncreasedImage.setVisibility(View.GONE);
        if (OrderManager.getInstance().isCashlessEnabled()) {
            costLabel.setVisibility(View.VISIBLE);
            costLabel.setText(
                    R.string.fragment_menu_select_addresses_estimating_cost);
        } else {
            costLabel.setVisibility(View.GONE);
        }
        costGroup.setOnClickListener(null);
    }

    /**
     * Builds the request on the io scheduler and delivers the result on the Android main thread,
     * so the view updates in the success callback run on the UI thread.
     */
    private void requestEstimate() {
        io.reactivex.disposables.Disposable disposable = OrderManager.getInstance()
                .buildEstimateRequest()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnError(error -> ErrorLogger.getInstance().logError(error))
                .subscribe(priceSurge -> {
                            // Drops null results and any result that arrives while the view is not
                            // ready.
                            if (priceSurge != null && isReady())
                                setPreliminaryCostViewGroupToEstimatedState(priceSurge);
                        },
                        error -> ErrorLogger.getInstance().logError(error)
                );
        disposables.add(disposable);
    }

    // Looks for an unresolved intermediate point followed by a resolved one.
    private boolean hasUnresolvedIntermediateStop() {
        // Starts from index 1, so the first point is never tested as the unresolved one. At the
        // last index, get(i + 1) throws and the exception is swallowed, so the last point is only
        // ever tested as the resolved follower. Example: [A, B unresolved, C resolved] returns
        // true at i = 1, while [A, B, C unresolved] returns false.
        List<Address> routePoints =
                Collections.unmodifiableList(OrderManager.getInstance().getSession().getRoutePoints());
        final int size = routePoints.size();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                try {
                    Address firstAddress = routePoints.get(i);
                    Address secondAddress = routePoints.get(i + 1);
                    if (firstAddress != null && firstAddress.isUnresolved() &&
                            secondAddress != null && !secondAddress.isUnresolved()) {
                        return true;
                    }
                } catch (IndexOutOfBoundsException ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Without cashless payment it only hides the label and updates the icon. With it, the first
     * matching check picks a message in this order: departure and arrival both unresolved,
     * departure only, arrival only, then an unresolved intermediate stop. When none match, the
     * cost is shown.
     */
    private void setPreliminaryCostViewGroupToEstimatedState(PriceSurge priceSurge) {
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isCashlessEnabled()) {
            boolean arrivalRequired = FeatureFlags.isArrivalRequiredEnabled();
            OrderSession session = orderManager.getSession();
            updateTariffIncreasedImage(priceSurge);
            updateCostTextColor(priceSurge);
            Address departureRoutePoint = orderManager.getDepartureRoutePoint();
            Address arrivalPoint = session.getArrival();
            boolean isDepartureAddressNotResolved =
                    departureRoutePoint == null || departureRoutePoint.isUnresolved();
            // The arrival address counts as missing only while the arrival-required feature flag
            // is on, so with the flag off a null arrival still allows a cost to be shown.
            boolean isArrivalAddressNotResolved = arrivalRequired &&
                    (arrivalPoint == null || arrivalPoint.isUnresolved());
            int messageResId;
            if (isDepartureAddressNotResolved && isArrivalAddressNotResolved) {
                messageResId = R.string.fragment_menu_select_addresses_estimating_cost_arrival;
            } else if (isDepartureAddressNotResolved) {
                messageResId =
                        R.string.fragment_menu_select_addresses_estimating_cost_departure;
            } else if (isArrivalAddressNotResolved) {
                messageResId =
                        R.string.fragment_menu_select_addresses_estimating_cost_departure_and_arrival;
            } else if (hasUnresolvedIntermediateStop()) {
                messageResId = R.string.fragment_menu_select_addresses_estimating_cost_stops;
            } else {
                costGroup.setVisibility(View.VISIBLE);
                costLabel.setVisibility(View.GONE);
                label.setText(orderManager.isAutoAcceptEnabled() ?
                        R.string.preliminary_cost_view_final_cost :
                        R.string.preliminary_cost_view_pre_cost
                );
                // The equals sign goes with the final-cost label and the approximately-equal sign
                // with the preliminary-cost label, both chosen by the same auto-accept flag.
                finalStatus.setText(orderManager.isAutoAcceptEnabled() ? "=" : "\u2248");
                // Uses the currency-symbol string from PaymentManager as the format pattern,
                // filled with the coefficient under the current locale.
                costValue.setText(String.format(
                        LocaleManager.getInstance().getCurrentLocale(),
                        PaymentManager.getInstance().getCurrencySymbol(),
                        priceSurge.getCoefficient()
                ));
                costGroup.setOnClickListener(null);
                return;
            }
            showAddressRequiredMessage(messageResId, priceSurge);
        } else {
            costLabel.setVisibility(View.GONE);
            updateTariffIncreasedImage(priceSurge);
        }
    }

    /**
     * CompositeDisposable.clear disposes the held subscriptions but keeps the container usable, so
     * later refreshes can add new requests.
     */
    public void clearSubscriptions() {
        if (disposables != null) disposables.clear();
    }

    @Override
    protected void onRefresh() {
        // Each refresh while authenticated starts a new estimate request, and earlier ones keep
        // running unless clearSubscriptions is called.
        if (!AuthManager.getInstance().hasAuthToken()) {
            if (isReady()) {
                showAuthNeededState();
            }
        } else {
            showEstimatingState();
            requestEstimate();
        }
    }

    /**
     * The showEstimatingState method and the fully estimated state both set the cost group's
     * listener to null. A listener set here on the group is lost after the next refresh, while the
     * one on costLabel remains.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        costGroup.setOnClickListener(clickListener);
        costLabel.setOnClickListener(clickListener);
    }
}
