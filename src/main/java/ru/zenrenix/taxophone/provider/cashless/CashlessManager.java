package ru.zenrenix.taxophone.provider.cashless;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import io.reactivex.Single;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.provider.bonus.ClientInfoRepository;
import ru.zenrenix.taxophone.provider.bonus.model.ClientInfo;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;

/**
 * Безналичная оплата, программа лояльности и введённый реферальный или промокод. Флаги клиента
 * берутся из последней загруженной ClientInfo (updateState), код проверяет сервер такси.
 */
public class CashlessManager {

    private static final String TYPE_REFERRAL = "referral";
    private static final String TYPE_PROMO = "promo";

    interface Service {
        @FormUrlEncoded
        @POST("api/referral/check_code")
        Call<JsonObject> checkCode(@Field("token") String token, @Field("code") String code);
    }

    private static CashlessManager instance;

    private boolean cashlessEnabled;
    private boolean loyaltyProgram;
    private String ownReferralCode;
    private String usedCode;
    private boolean referralCodeUsed;

    private String enteredCode;
    private String codeType;
    private String codeValue;
    private String token;

    public static synchronized CashlessManager getInstance() {
        if (instance == null) {
            instance = new CashlessManager();
        }
        return instance;
    }

    /**
     * Forgets the client's flags and the entered code (logout, expired session).
     */
    public synchronized void reset() {
        cashlessEnabled = false;
        loyaltyProgram = false;
        ownReferralCode = null;
        usedCode = null;
        referralCodeUsed = false;
        enteredCode = null;
        codeType = null;
        codeValue = null;
        token = null;
    }

    /**
     * Takes the flags of the client info just loaded.
     */
    public synchronized void updateState() {
        ClientInfo info = ClientInfoRepository.getInstance().getClientInfo();
        if (info == null) {
            return;
        }
        cashlessEnabled = info.isUseCashless();
        loyaltyProgram = info.isUseBonus();
        ownReferralCode = info.getReferralCode();
        usedCode = info.getInviteReferralCode();
        referralCodeUsed = info.isInviteReferralCodeUsed();
    }

    /**
     * Nothing subscribes to the change: callers read the flags directly.
     */
    public void notifyStateChanged() {
    }

    public boolean isCashlessEnabled() {
        return cashlessEnabled;
    }

    public boolean hasLoyaltyProgram() {
        return loyaltyProgram;
    }

    /**
     * The client has already joined through someone's referral code.
     */
    public boolean isRefereeModeEnabled() {
        return referralCodeUsed;
    }

    /**
     * The client has an own code to share.
     */
    public boolean isReferrerModeEnabled() {
        return !TextUtils.isEmpty(ownReferralCode);
    }

    public boolean isReferralEnabled() {
        return hasLoyaltyProgram() && isReferrerModeEnabled();
    }

    public String getToken() {
        return token;
    }

    public boolean isCodeUnchecked() {
        return !TextUtils.isEmpty(enteredCode) && codeType == null;
    }

    public String getEnteredCode() {
        return enteredCode;
    }

    public boolean isPromoCodeApplied() {
        return TYPE_PROMO.equals(codeType);
    }

    public String getPromoCode() {
        return isPromoCodeApplied() ? enteredCode : null;
    }

    public boolean hasReferralCode() {
        return TYPE_REFERRAL.equals(codeType);
    }

    public boolean isReferralCodeUsed() {
        return referralCodeUsed;
    }

    public String getUsedCode() {
        return usedCode;
    }

    public String getReferralValue() {
        return codeValue;
    }

    public String getHintText() {
        return PaymentManager.getInstance().getPromoHint();
    }

    /**
     * Checks the code on the taxi server and keeps the answer. Emits "referral", "promo" or
     * "unknown"; fails with IOException when the server gives no usable answer.
     */
    public Single<String> verifyCode(String code) {
        return Single.fromCallable(() -> {
            synchronized (this) {
                enteredCode = code;
                codeType = null;
                codeValue = null;
                token = null;
            }
            JsonObject data = ZenreNixApi.data(ZenreNixApi.getInstance().create(Service.class)
                    .checkCode(AuthManager.getInstance().getAuthToken(), code)).getAsJsonObject();
            String type = data.get("type").getAsString();
            synchronized (this) {
                codeType = type;
                codeValue = data.has("value") ? data.get("value").getAsString() : null;
                token = data.has("token") ? data.get("token").getAsString() : null;
            }
            return type;
        });
    }
}
