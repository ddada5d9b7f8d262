/*
 * Answers address searches from a CSV asset bundled with the app. load reads the file into a
 * static list on its first successful read, and later calls reuse that list. Both search overloads
 * build one line of text and pass it to find, which tokenizes it with AddressFilter. find keeps
 * each entry whose city and name satisfy all tokens, in a linear scan over the whole base.
 */
package ru.zenrenix.taxophone.provider.geocoding.search.local;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.provider.geocoding.model.Address;
import ru.zenrenix.taxophone.provider.geocoding.model.ParsedQuery;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.search.AddressFilter;
import ru.zenrenix.taxophone.provider.search.AddressSearchProvider;

/**
 * Поиск по адресной базе на устройстве: файл assets/addresses.csv, строки
 * "город;улица;дом;широта;долгота" (строка без дома — сама улица).
 */
public class LocalSearchApi {

    /**
     * Null until one read finishes without error; shared by search and LocalNearbyApi.
     */
    private static List<Address> addresses;

    public static ArrayList<Address> search(String street, String text, String house, Context context) {
        // A null street or text becomes the word "null" through string concatenation, and find
        // skips that token.
        return find(street + " " + text + " " + (house != null ? house : ""), context);
    }

    public static ArrayList<Address> search(ParsedQuery query, Context context) {
        return find(query.getStreet() + " " + (query.getHouse() != null ? query.getHouse() : ""), context);
    }

    /**
     * Адрес подходит, если каждое слово запроса — начало какого-то его слова, а каждый номер
     * совпадает с его номером.
     */
    private static ArrayList<Address> find(String query, Context context) {
        ArrayList<Address> result = new ArrayList<>();
        String[] queryTokens = AddressFilter.tokens(query);
        for (Address address : load(context)) {
            List<String> words = Arrays.asList(AddressFilter.tokens(address.getCity() + " " + address.getName()));
            // An empty query matches nothing, because matches starts false when there are no
            // tokens.
            boolean matches = queryTokens.length > 0;
            for (String token : queryTokens) {
                // Tokens starting with a digit must equal a whole word: 12 matches a house 12 but
                // not 120.
                if (Character.isDigit(token.charAt(0))) {
                    matches &= words.contains(token);
                } else if (token.length() > 1 && !"null".equals(token)) {
                    boolean found = false;
                    for (String word : words) {
                        found |= word.startsWith(token);
                    }
                    matches &= found;
                }
            }
            if (matches) {
                result.add(address);
            }
        }
        return result;
    }

    /** Читает файл один раз; при ошибке чтения база считается пустой. */
    static synchronized List<Address> load(Context context) {
        if (addresses != null) {
            return addresses;
        }
        // Filled locally and stored in the cache only after the whole file is read.
        List<Address> loaded = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("addresses.csv"), Charset.forName("UTF-8")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a row with an empty house still has
                // five fields.
                String[] f = line.split(";", -1);
                if (line.startsWith("#") || f.length < 5) {
                    continue;
                }
                // A house row is named "street, house"; both kinds use the city as description and
                // as city.
                boolean isStreet = f[2].isEmpty();
                loaded.add(new Address(isStreet ? Address.AddressType.STREET : Address.AddressType.HOUSE,
                        isStreet ? f[1] : f[1] + ", " + f[2], f[0], f[1], isStreet ? null : f[2], f[0],
                        Double.parseDouble(f[3]), Double.parseDouble(f[4]), AddressSearchProvider.SearchMode.LOCAL));
            }
            addresses = loaded;
        } catch (Exception e) {
            // A bad coordinate or a missing file stops the read; the rows read so far are returned
            // but not cached, so the next call reads the file again.
            ErrorLogger.getInstance().logError(e);
        }
        return loaded;
    }
}
