package ru.zenrenix.taxophone.provider.search;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.zenrenix.taxophone.provider.addresses.model.RecentAddress;
import ru.zenrenix.taxophone.provider.geocoding.model.Address;
import ru.zenrenix.taxophone.provider.geocoding.model.GeoPoint;
import ru.zenrenix.taxophone.view.view.model.AddressType;

/**
 * Фильтры результатов геокодирования. Списочные фильтры возвращают null для null.
 */
public class AddressFilter {

    private static final double EARTH_RADIUS_M = 6371000;

    /** Адреса с координатами не дальше радиуса поиска, ближайший первым. */
    public static ArrayList<Address> filter(GeoPoint point, ArrayList<Address> addresses) {
        ArrayList<Address> result = new ArrayList<>();
        if (addresses == null) {
            return result;
        }
        double radius = GeocodingConfig.getNearbyRadius();
        for (Address address : addresses) {
            if (address != null && address.hasCoordinates() && (radius <= 0 || distanceTo(point, address) <= radius)) {
                result.add(address);
            }
        }
        Collections.sort(result, (a, b) -> Double.compare(distanceTo(point, a), distanceTo(point, b)));
        return result;
    }

    public static ArrayList<Address> filter(ArrayList<Address> addresses, Address.AddressType[] types) {
        if (addresses == null) {
            return null;
        }
        List<Address.AddressType> allowed = Arrays.asList(types);
        ArrayList<Address> result = new ArrayList<>();
        for (Address address : addresses) {
            if (allowed.contains(address.getType())) {
                result.add(address);
            }
        }
        return result;
    }

    /** Отбрасывает то, что не является адресом: без названия или без типа (город, район). */
    public static ArrayList<Address> filter(ArrayList<Address> addresses) {
        if (addresses == null) {
            return null;
        }
        ArrayList<Address> result = new ArrayList<>();
        for (Address address : addresses) {
            if (address.getType() != null && !TextUtils.isEmpty(address.getName())) {
                result.add(address);
            }
        }
        return result;
    }

    /** Только адреса на данной улице. */
    public static ArrayList<Address> filter(ArrayList<Address> addresses, String street) {
        if (addresses == null) {
            return null;
        }
        String wanted = street.toLowerCase(Locale.getDefault());
        ArrayList<Address> result = new ArrayList<>();
        for (Address address : addresses) {
            String text = address.getStreet() != null ? address.getStreet() : address.getName();
            if (text != null && text.toLowerCase(Locale.getDefault()).contains(wanted)) {
                result.add(address);
            }
        }
        return result;
    }

    /**
     * Для подачи (DEPARTURE, DEPARTURE_ENTRANCE_IN_FOCUS) остаются адреса с координатами и улицы
     * (по улице потом ищутся дома); для остальных типов список не меняется.
     */
    public static ArrayList<Address> filter(ArrayList<Address> addresses, AddressType addressType) {
        if (addresses == null || (addressType != AddressType.DEPARTURE && addressType != AddressType.DEPARTURE_ENTRANCE_IN_FOCUS)) {
            return addresses;
        }
        ArrayList<Address> result = new ArrayList<>();
        for (Address address : addresses) {
            if (address.hasCoordinates() || address.getType() == Address.AddressType.STREET) {
                result.add(address);
            }
        }
        return result;
    }

    /** Убирает повторы (то же название и описание), оставляя первый. */
    public static ArrayList<Address> removeDuplicates(ArrayList<Address> addresses) {
        if (addresses == null) {
            return null;
        }
        Set<String> seen = new HashSet<>();
        ArrayList<Address> result = new ArrayList<>();
        for (Address address : addresses) {
            if (seen.add(address.getName() + "|" + address.getDescription())) {
                result.add(address);
            }
        }
        return result;
    }

    /**
     * Оставляет адреса, подходящие к тексту запроса: каждый номер из запроса должен совпасть с
     * номером адреса, и хотя бы одно слово запроса должно встретиться в адресе. Пустой запрос
     * ничего не отсекает.
     */
    public static ArrayList<Address> matchQuery(ArrayList<Address> addresses, String query) {
        if (addresses == null || TextUtils.isEmpty(query)) {
            return addresses;
        }
        ArrayList<Address> result = new ArrayList<>();
        for (Address address : addresses) {
            if (matches(query, address.getName() + " " + address.getDescription() + " " + address.getStreet()
                    + " " + address.getHouse() + " " + address.getCity())) {
                result.add(address);
            }
        }
        return result;
    }

    private static boolean matches(String query, String addressText) {
        List<String> words = Arrays.asList(tokens(addressText));
        boolean hasWords = false;
        boolean wordFound = false;
        for (String token : tokens(query)) {
            if (Character.isDigit(token.charAt(0))) {
                if (!words.contains(token)) {
                    return false;
                }
            } else if (token.length() > 1) {
                hasWords = true;
                for (String word : words) {
                    wordFound |= word.startsWith(token);
                }
            }
        }
        return !hasWords || wordFound;
    }

    /** Слова текста в нижнем регистре (ё как е); номера вида "7/2" остаются целыми. */
    public static String[] tokens(String text) {
        String cleaned = text.toLowerCase(Locale.getDefault()).replace('ё', 'е').replaceAll("[^\\p{L}\\d/]+", " ").trim();
        return cleaned.isEmpty() ? new String[0] : cleaned.split(" ");
    }

    /** В строгом режиме (выбор подачи) нужен адрес, а не одна улица. */
    public static boolean isValid(Address address, boolean strict) {
        return address != null && address.getName() != null
                && (!strict || address.getType() != Address.AddressType.STREET);
    }

    /** В строгом режиме адрес годится только с координатами, если они не разрешены к пропуску. */
    public static boolean isSuitable(Address address, boolean strict, boolean allowWithoutCoordinates) {
        return !strict || allowWithoutCoordinates || address.hasCoordinates();
    }

    public static boolean isSuitableRecent(RecentAddress address, boolean strict, boolean allowWithoutCoordinates) {
        return address != null && !TextUtils.isEmpty(address.getTitle())
                && (!strict || allowWithoutCoordinates || address.hasCoordinates());
    }

    /** Расстояние между точками в метрах (формула гаверсинусов). */
    public static double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static double distanceTo(GeoPoint point, Address address) {
        return calculateDistance(point.getLatitude(), point.getLongitude(), address.getLatitude(), address.getLongitude());
    }
}
