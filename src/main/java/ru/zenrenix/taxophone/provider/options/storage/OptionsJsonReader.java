/*
 * Reads single values and lists of screen URLs from the options JSON asset named
 * "get_options-<profileId>.json" for the selected profile. Both public getters load the file and
 * then walk data.<optionName>. A missing asset, missing key or wrong JSON shape yields "" or an
 * empty list instead of an exception.
 */
package ru.zenrenix.taxophone.provider.options.storage;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.options.OptionsProvider;
import ru.zenrenix.taxophone.provider.order.OrderManager;

/**
 * Reads the options JSON bundled as an asset named after the selected profile. The file is opened and
 * parsed again on every call.
 */
public class OptionsJsonReader {
    private static JsonObject readOptions() {
        return loadJsonAsset(getOptionsFileName());
    }

    public static ArrayList<String> getScreenUrls(String optionName) {
        JsonObject data = readOptions();
        ArrayList<String> urlList = new ArrayList<>();

        if (data == null) {
            return urlList;
        }

        if (TextUtils.isEmpty(optionName)) {
            return urlList;
        }

        try {
            // Expects data.<optionName> to be an array of objects, each with a string "src". A bad
            // element stops the loop but keeps the URLs already added, so if the third element
            // lacks "src" the first two are returned.
            JsonArray guideScreens = data.getAsJsonObject("data")
                    .get(optionName)
                    .getAsJsonArray();
            for (JsonElement screen : guideScreens) {
                urlList.add(screen.getAsJsonObject()
                        .get("src")
                        .getAsString());
            }

        } catch (NullPointerException | JsonParseException | IllegalStateException e) {
        }

        return urlList;
    }

    private static String getOptionsFileName() {
        return "get_options-" + OrderManager.getInstance()
                .getSelectedProfileId() + ".json";
    }

    public static String getOptionValue(String optionName) {
        JsonObject data = readOptions();

        if (data == null) {
            return "";
        }

        if (TextUtils.isEmpty(optionName)) {
            return "";
        }

        String optionValue = "";
        try {
            // A missing "data" object or option key throws NullPointerException, which is caught
            // and leaves "".
            optionValue = data.getAsJsonObject("data")
                    .get(optionName)
                    .getAsString();
        } catch (NullPointerException | JsonParseException | IllegalStateException e) {
        }

        return optionValue;
    }

    private static JsonObject loadJsonAsset(String assetName) {
        if (TextUtils.isEmpty(assetName)) {
            return null;
        }

        // Checks the asset root listing first, so a missing file returns null without logging an
        // open failure.
        if (!OptionsProvider.getInstance()
                .assetExists(assetName)) {
            return null;
        }

        String json;
        try {
            AssetManager assetManager = TaxophoneApplication.getInstance()
                    .getAssets();
            InputStream is = assetManager.open(assetName);

            // Sizes the buffer from available(), and readFully then reads exactly that many bytes.
            int size = is.available();
            byte[] buffer = new byte[size];
            new DataInputStream(is).readFully(buffer);
            is.close();

            json = new String(buffer, "UTF-8");

            // A top level that is not a JSON object throws IllegalStateException, which is logged
            // and gives null.
            return new JsonParser().parse(json).getAsJsonObject();

        } catch (IOException | IllegalStateException | JsonParseException e) {
            ErrorLogger.getInstance()
                    .logError(e);
            return null;
        }
    }
}
