/*
 * Makes synchronous calls to the ZenreNixApi auth endpoints and turns each HTTP response into a
 * result code or a boolean. Phone numbers are stripped to digits and plus before sending. When a
 * registration or code request returns code 0, the token, phone and name are saved through
 * AuthPrefs and the AuthManager subject completes. Server code 117 is raised as
 * SessionExpiredException by both parsers. These methods block, so AuthManager runs them inside
 * Single.fromCallable.
 */
package ru.zenrenix.taxophone.provider.auth.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthManager;
import ru.zenrenix.taxophone.provider.auth.data.store.AuthPrefs;
import ru.zenrenix.taxophone.provider.auth.data.store.AuthValidator;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.startup.AppInitializer;

public class AuthApi {

    /**
     * Keeps only digits and plus, e.g. "+7 (912) 345-67-89" becomes "+79123456789".
     */
    private String digitsOnly(String phone) {
        return phone.replaceAll("[^0-9+]", "");
    }

    public Boolean checkPhone(String phone) {
        String token = AuthManager.getInstance().getAuthToken();
        String infoClient = AppInitializer.getInstance().getBuildInfo();

        Response<JsonObject> response = ZenreNixApi.getInstance().checkPhone(token, infoClient, digitsOnly(phone));
        return isSuccess(response);
    }

    public Boolean checkCode(String phone, String checkCode) {
        Response<JsonObject> response = ZenreNixApi.getInstance().checkCode(checkCode, digitsOnly(phone));
        return isSuccess(response);
    }

    public Integer registerUser(String phone, String name, String firstName, String lastName, boolean agreement) {
        String infoClient = AppInitializer.getInstance().getBuildInfo();

        Response<JsonObject> response =
                ZenreNixApi.getInstance().registerUser(infoClient, digitsOnly(phone), firstName, lastName, agreement);
        // deleteToken is false, so a failed registration keeps any stored token.
        return parseAuthResult(response, phone, name, false);
    }


    public Integer requestAuthCode(String phone, String name, String reason, boolean needSave) {
        String infoClient = AppInitializer.getInstance().getBuildInfo();
        String fastAuthDisabled = String.valueOf(AuthValidator.isFastAuthVerifyDisabled());

        Response<JsonObject> response =
                ZenreNixApi.getInstance().sendAuthCode(infoClient, digitsOnly(phone), name, fastAuthDisabled, reason,
                        needSave);
        // deleteToken is true, so a nonzero answer clears the stored token.
        return parseAuthResult(response, phone, name, true);
    }

    // Any failure to get a usable response is reported as code 100 (network error)
    private Integer parseAuthResult (Response<JsonObject> response, String phone, String name, boolean deleteToken)
            throws AuthSession.SessionExpiredException
    {
        if (response != null && response.isSuccessful()) {
            JsonObject responseBody = response.body();
            try {
                if (responseBody != null) {
                    int code = responseBody.get("code").getAsInt();

                    // The 117 check comes before anything is stored, so an expired session writes
                    // nothing and leaves by exception instead of returning a code.
                    throwIfSessionExpired(code);

                    if (code == 0) {
                        // The token comes from data.auth_token. The phone is stored as passed in,
                        // not stripped. Prefs are written before the subject completes, so
                        // observers already see the new token.
                        AuthPrefs.setAuthToken(responseBody.get("data").getAsJsonObject().get("auth_token").getAsString());
                        AuthPrefs.setPhoneNumber(phone);
                        AuthPrefs.setUserName(name);
                        AuthManager.getInstance().signalAuthSubject();
                    } else {
                        if (deleteToken) {
                            AuthPrefs.setAuthToken("");
                        }
                    }

                    return code;
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }

        return 100;
    }

    private Boolean isSuccess(Response<JsonObject> response) throws AuthSession.SessionExpiredException {
        boolean success = false;

        // Works like parseAuthResult but stores nothing. It returns false for a null or
        // unsuccessful response, a null body, a parse error or any nonzero code.
        if (response != null && response.isSuccessful()) {
            JsonObject responseBody = response.body();
            try {
                if (responseBody != null) {
                    int code = responseBody.get("code").getAsInt();

                    throwIfSessionExpired(code);
                    success = code == 0;
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }

        return success;
    }

    private void throwIfSessionExpired(int code) throws AuthSession.SessionExpiredException {
        if (code == 117) throw new AuthSession.SessionExpiredException();
    }
}
