/*
 * Holds the client's account info, fetched from the server with the auth token, and tells payment
 * and cashless code when it changes. loadClientInfo builds a lazy Single that fetches and then
 * passes the result through storeClientInfo. storeClientInfo caches it, refreshes the cashless
 * state, and recalculates the payment once if markReloadPending ran before it. refreshClientInfo
 * runs that Single on the io scheduler and completes bonusSubject on success. reloadClientInfo
 * does the same fetch and store on the calling thread.
 */
package ru.zenrenix.taxophone.provider.bonus;

import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;

import java.io.IOException;

import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.provider.bonus.api.ClientInfoLoader;
import ru.zenrenix.taxophone.provider.bonus.model.ClientInfo;
import ru.zenrenix.taxophone.provider.cashless.CashlessManager;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;

public class ClientInfoRepository {

	private static ClientInfoRepository instance;

	private ClientInfo clientInfo;
	/**
	 * One-shot flag: markReloadPending sets it, and the next storeClientInfo clears it after
	 * triggering one recalculation.
	 */
	private boolean reloadPending;
	private PublishSubject bonusSubject;
	private io.reactivex.disposables.CompositeDisposable disposables;

	public static ClientInfoRepository getInstance() {
		// The outer check skips the lock once the instance exists. The inner check stops two
		// threads that both saw null from each building an instance.
		if (instance == null) {
			synchronized (ClientInfoRepository.class) {
				if (instance == null) {
					instance = new ClientInfoRepository();
				}
			}
		}

		return instance;
	}

	public ClientInfoRepository() {
		bonusSubject = PublishSubject.create();
		disposables = new io.reactivex.disposables.CompositeDisposable();
	}

	/**
	 * Null is cached too, which clears the previous info without a cashless update. It is returned
	 * unchanged so the method can serve as a map step.
	 */
	private ClientInfo storeClientInfo(ClientInfo clientInfo) {
		this.clientInfo = clientInfo;
		if (clientInfo != null) {
			CashlessManager.getInstance().updateState();
			CashlessManager.getInstance().notifyStateChanged();
		}

		if (reloadPending) {
			reloadPending = false;
			//после загрузки обновить расчет
			PaymentManager.getInstance().getCalculator().recalculate();
		}

		return clientInfo;
	}

	public Single<ClientInfo> loadClientInfo() {
		ErrorLogger.getInstance().log(ClientInfoRepository.class, "LOADING", "I started");
		// Without a token the Single fails at once with an IOException and no request is made.
		if (!AuthManager.getInstance().hasAuthToken()) {
			return Single.error(new IOException());
		} else {
			// The token is read when loadClientInfo is called, but fromCallable defers the network
			// call until subscription.
			final String token = AuthManager.getInstance().getAuthToken();
			return
					Single.fromCallable(() -> ClientInfoLoader.fetchClientInfo(token))
							.map(this::storeClientInfo);
		}
	}

	public void refreshClientInfo() {
		// Both schedulers are io, so doOnSuccess and the callbacks run off the main thread.
		// Failures are only logged, and bonusSubject is not touched then.
		io.reactivex.disposables.Disposable disposable = getInstance().loadClientInfo()
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.schedulers.Schedulers.io())
				.doOnSuccess((Consumer<ClientInfo>) clientInfo -> {
					//если информация обновлена, отправляем сигнал об обновлении бонусов (без аргумента)
					bonusSubject.onComplete();
				})
				.subscribe((clientInfo) -> {

						},
						(error) -> ErrorLogger.getInstance().logError(error)
				);
		// Kept so disposeAll can cancel a refresh that is still running.
		disposables.add(disposable);
	}

	public void reloadClientInfo() throws IOException {
		// A blocking call on the caller's thread. There is no token check and no bonusSubject
		// signal.
		storeClientInfo(ClientInfoLoader.fetchClientInfo(AuthManager.getInstance().getAuthToken()));
	}

	public void markReloadPending() {
		reloadPending = true;
	}

	public PublishSubject getBonusSubject() {
		return bonusSubject;
	}

	public ClientInfo getClientInfo() {
		return clientInfo;
	}

	public boolean hasClientInfo() {
		// Cached info outlives a lost token, but this still reports false without one.
		return AuthManager.getInstance().hasAuthToken() && clientInfo != null;
	}

	public void disposeAll() {
		// clear disposes the current subscriptions but leaves the container usable for later
		// refreshes.
		disposables.clear();
	}

	public String getEmail() {
		ClientInfo clientInfo = getClientInfo();
		if (clientInfo == null) {
			return null;
		}
		return clientInfo.getEmail();
	}
}
