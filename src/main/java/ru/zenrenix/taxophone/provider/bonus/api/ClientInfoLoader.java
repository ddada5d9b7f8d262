/*
 * Requests client info with the given token and maps the reply's data object onto ClientInfo
 * through Gson. A reply is accepted only if it is non-null, HTTP-successful and has a body whose
 * code field is 0. Every other outcome ends in an IOException.
 */
package ru.zenrenix.taxophone.provider.bonus.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Modifier;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.bonus.model.ClientInfo;

public class ClientInfoLoader {

	public static ClientInfo fetchClientInfo(String token) throws JsonParseException, IllegalStateException, IOException {
		Response<JsonObject> response = ZenreNixApi.getInstance().getClientInfo(token);
		if (response != null && response.isSuccessful()) {
			JsonObject responseObject = response.body();
			if (responseObject == null) {
				throw new IOException();
			}

			JsonElement codeElement = responseObject.get("code");
			if (codeElement.getAsInt() == 0) {
				JsonObject clientInfoObject = responseObject.get("data").getAsJsonObject();
				// Final, transient and static fields are skipped. Only ordinary instance fields
				// are filled, using their @SerializedName keys.
				Gson gson = new GsonBuilder()
						.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
						.create();
				return gson.fromJson(clientInfoObject, ClientInfo.class);
			}
		}
		throw new IOException();
	}
}
