/*
 * Holds one remembered address with its coordinates, note, usage count and last-use time, built
 * either from a stored source record or from an order address. Both of those constructors derive
 * the hash as SHA-1 over the title followed by the address, so the same title and address text
 * give the same hash, and the store uses that hash to find an earlier copy. Ordering uses a score
 * of uses per elapsed millisecond with the largest first, so sorting a list puts frequently and
 * recently used addresses at the front.
 */
package ru.zenrenix.taxophone.provider.addresses.model;

import java.security.MessageDigest;
import java.util.Date;

import ru.zenrenix.taxophone.interfaces.AddressPoint;
import ru.zenrenix.taxophone.interfaces.GeoPoint;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.orderstate.model.address.Address;
import ru.zenrenix.taxophone.provider.sources.models.address.AddressSource;

public class RecentAddress implements Comparable, AddressPoint, GeoPoint {
    private Integer id;
    private String title;
    private String address;
    private String city;
    private String note;
    private double latitude;
    private double longitude;
    private int usageCount;
    private Date lastUsed;
    private String hash;

    public RecentAddress() {
    }

    /**
     * Copies every field from the source record, including its usage count and last-use time; the
     * id stays null until setId is called.
     */
    public RecentAddress(AddressSource addressSource) {
        this.title = addressSource.getTitle();
        this.address = addressSource.getAddress();
        this.city = addressSource.getCity();
        this.latitude = addressSource.getLatitude();
        this.longitude = addressSource.getLongitude();
        this.note = addressSource.getNote();
        this.usageCount = addressSource.getUsageCount();
        this.lastUsed = addressSource.getLastUsed();
        this.hash = computeSha1(title + address);
    }

    /**
     * Makes a fresh entry from an order address: the address description becomes the address text,
     * usage starts at 1 and last use is now, so the new entry scores high at once.
     */
    public RecentAddress(Address addr) {
        this.title = addr.getTitle();
        this.address = addr.getDescription();
        this.city = addr.getCity();
        this.latitude = addr.getLatitude();
        this.longitude = addr.getLongitude();
        this.note = addr.getNote();
        this.usageCount = 1;
        this.lastUsed = new Date();
        this.hash = computeSha1(title + address);
    }


    // Usage count divided by the milliseconds passed since the last use
    private double frequencyScore() {
        // Without a last-use time the score is 0, so such entries sort after any entry with a
        // positive count and a known time.
        if (null == lastUsed) {
            return 0.0;
        }
        // Example: 4 uses with the last one 2000 ms ago give 4 / 2000 = 0.002. If no time has
        // passed, the double division by zero yields Infinity instead of throwing.
        double age = new Date().getTime() - lastUsed.getTime();
        return usageCount / age;
    }

    public int compareByScore(RecentAddress addr) {
        Double score = frequencyScore();
        // Negating the comparison puts higher scores first, so Collections.sort orders a list by
        // descending score.
        return -score.compareTo(addr.frequencyScore());
    }

    public Integer getId() {
        return id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setUsageCount(int usageCount) {
        this.usageCount = usageCount;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLastUsed(Date lastUsed) {
        this.lastUsed = lastUsed;
    }

    public String getTitle() {
        return title;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public int compareTo(Object o) {
        // The cast requires the argument to be a RecentAddress; any other type throws
        // ClassCastException.
        return compareByScore((RecentAddress) o);
    }

    public String getCity() {
        return city;
    }

    /**
     * Hashes the UTF-8 bytes of the input and returns lowercase hex, 40 characters for SHA-1's 20
     * bytes. A null title or address reaches here as the text "null" through string concatenation.
     * Any exception is logged and turns into a null result.
     */
    public String computeSha1(String inputString) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");

            byte[] bytes = inputString.getBytes("UTF-8");
            messageDigest.update(bytes);

            bytes = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1,
                // which leaves two zero-padded digits per byte: 0x0A gives 266, then "10a", then
                // "0a".
                sb.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
            }

            return sb.toString();
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
            return null;
        }
    }

    public double getGeoLatitude() {
        return latitude;
    }

    public double getGeoLongitude() {
        return longitude;
    }

    @Override
    public boolean hasCoordinates() {
        // Reports no coordinates only when both values are exactly zero; a point with just one
        // zero axis still counts as located.
        return latitude != 0 || longitude != 0;
    }

    public String getNote() {
        return note;
    }

    public int getUsageCount() {
        return usageCount;
    }

    public Date getLastUsed() {
        return lastUsed;
    }

    public String getHash() {
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RecentAddress that = (RecentAddress) o;

        // Every field except lastUsed must match. A null id, title, address, city, note or hash on
        // this side makes two distinct objects unequal even when the other side is also null, and
        // coordinates are compared with exact ==.
        boolean idEqual = id != null && id.equals(that.getId());
        boolean titleEqual = title != null && title.equals(that.getTitle());
        boolean addressEqual = address != null && address.equals(that.getAddress());
        boolean cityEqual = city != null && city.equals(that.getCity());
        boolean stepLatitude = latitude == that.getGeoLatitude();
        boolean stepLongitude = longitude == that.getGeoLongitude();
        boolean noteEqual = note != null && note.equals(that.getNote());
        boolean usageCountEqual = usageCount == that.getUsageCount();
        boolean hashEqual = hash != null && hash.equals(that.getHash());

        return idEqual && titleEqual && addressEqual && cityEqual && stepLatitude && stepLongitude && noteEqual && usageCountEqual && hashEqual;

    }
}
