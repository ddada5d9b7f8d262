/*
 * Keeps one in-memory catalog of client profiles, each with its cities, and tracks which profile
 * and city are chosen. loadState fills the catalog once, and queries before that see it as empty.
 * Selection lives as flags on the profile and city objects themselves, so selectOrder, selectItem,
 * getItems and markCurrent all rewrite shared state. The first two also persist the choice through
 * SelectionStore. tryAutoSelect, resolveSelection and selectIfSingle choose automatically when
 * only one candidate exists.
 */
package ru.zenrenix.taxophone.provider.order;

import android.location.Location;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.analytics.StatisticsFacade;
import ru.zenrenix.taxophone.provider.order.model.City;
import ru.zenrenix.taxophone.provider.order.model.ClientProfile;
import ru.zenrenix.taxophone.provider.order.model.OrderCatalog;
import ru.zenrenix.taxophone.provider.order.storage.SelectionStore;
import ru.zenrenix.taxophone.provider.order.storage.StateLoader;
import ru.zenrenix.taxophone.provider.order.storage.StateWriter;
import ru.zenrenix.taxophone.utils.geo.GeoUtils;

/*
 * Хранит каталог профилей с их городами и текущий выбор.
 */
public class OrderManager {

    private static OrderManager instance;
    /**
     * Null until loadState's loader yields a catalog; each lookup below treats null as no
     * profiles.
     */
    private OrderCatalog state;
    private ClientProfile selectedOrder;
    /**
     * Set by setPendingItem and never cleared in this class. Once true, findNearest returns null.
     */
    private boolean manualSelection;
    private boolean confirmed;
    private City pendingItem;
    private boolean autoSelect;
    /**
     * Set by the first findNearest call that passes the location and manual checks, and never
     * cleared in this class.
     */
    private boolean locating;
    private boolean updating;
    private boolean refreshing;

    public static OrderManager getInstance() {
        if (instance == null) {
            instance = new OrderManager();
        }
        return instance;
    }

    /**
     * Nothing loads until the Completable is subscribed. If StateLoader.load returns null, the
     * Maybe completes empty, the map step is skipped and state stays null, so a later call tries
     * again.
     */
    public io.reactivex.Completable loadState() {
        if (state != null) {
            // A catalog is already present, so this completes at once without reloading.
            return Observable.empty()
                    .ignoreElements();
        }
        return Maybe.fromCallable(StateLoader::load)
                .map(orderCatalog -> {
                    state = orderCatalog;
                    StatisticsFacade.getInstance().reportData(state);
                    StateWriter.write(state);
                    return orderCatalog;
                })
                .ignoreElement();
    }

    /**
     * Passes null to both selectors, asking them to clear the city and profile flags.
     */
    public void reset() {
        OrderManager.getInstance().selectItem(null);
        OrderManager.getInstance().selectOrder(null);
    }

    public void setPendingItem(City item) {
        // Marks the choice as manual, which turns findNearest off for the rest of this object's
        // life.
        manualSelection = true;
        this.pendingItem = item;
    }

    public City getPendingItem() {
        return pendingItem;
    }

    public void setSelectedOrder(ClientProfile profile) {
        this.selectedOrder = profile;
    }

    public ClientProfile getSelectedOrder() {
        return selectedOrder;
    }

    public void setAutoSelect(boolean autoSelect) {
        this.autoSelect = autoSelect;
    }

    public boolean isAutoSelect() {
        return autoSelect;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isUpdating() {
        return updating;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Returns the best city whose area contains the location, skipping cities equal to the
     * selected one. GeoUtils.closest compares each candidate with the best so far, and a null
     * result keeps the previous best.
     */
    public City findNearest(Location location) {
        City nearest = null;

        if (location == null || manualSelection) {
            return null;
        }
        // поиск выполняется только один раз
        if (locating) {
            return null;
        }
        locating = true;

        City current = getCurrentItem();

        // getItems also rewrites the flags of enabled cities as a side effect.
        List<City> items = getItems(false);
        for (City item : items) {
            if (GeoUtils.isInside(location, item) && !item.equals(current)) {
                City result = GeoUtils.closest(location, item, nearest);
                if (result != null) {
                    nearest = result;
                }
            }
        }
        return nearest;
    }

    /**
     * Returns the first flagged city, scanning profiles and then their cities in catalog order.
     * Returns null when nothing is flagged.
     */
    public City getCurrentItem() {
        if (state != null && state.getProfiles() != null) {
            for (ClientProfile order : state.getProfiles()) {
                if (order == null || order.getCities() == null) {
                    continue;
                }
                for (City item : order.getCities()) {
                    if (item != null && item.isSelected()) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    public ClientProfile findSelectedOrder() {
        if (state != null && state.getProfiles() != null) {
            for (ClientProfile order : state.getProfiles()) {
                if (order == null) {
                    continue;
                }
                if (order.isSelected()) {
                    return order;
                }
            }
        }
        return null;
    }

    /**
     * Every profile equal to the argument is flagged and saved, and all others are cleared. A
     * profile absent from the catalog therefore clears every flag without saving.
     */
    public void selectOrder(ClientProfile profile) {
        if (state != null && state.getProfiles() != null) {
            for (ClientProfile order : state.getProfiles()) {
                if (order == null) {
                    continue;
                }
                if (order.equals(profile)) {
                    order.setSelected(true);
                    SelectionStore.saveSelectedProfile(order);
                } else {
                    order.setSelected(false);
                }
            }
        }
    }

    /**
     * Scanning stops at the first matching city, so only cities visited before it are cleared.
     * Cities after it, including those in later profiles, keep their flags. With no match, every
     * city is cleared and nothing is saved.
     */
    public void selectItem(City selectedItem) {
        if (state != null && state.getProfiles() != null) {
            for (ClientProfile order : state.getProfiles()) {
                if (order == null || order.getCities() == null) {
                    continue;
                }
                for (City item : order.getCities()) {
                    if (item == null) {
                        continue;
                    }
                    if (item.matches(selectedItem)) {
                        item.setSelected(true);
                        SelectionStore.saveSelectedCity(item);
                        return;
                    } else {
                        item.setSelected(false);
                    }
                }
            }
        }
    }

    /**
     * Collects enabled cities in catalog order; with distinct set, a city equal to one already
     * collected is skipped. Each collected city is flagged only if its id equals the selected
     * city's id. For example, if city 7 is flagged in one profile and city 7 also appears in
     * another, getItems(false) flags both.
     */
    public List<City> getItems(boolean distinct) {
        List<City> items = new ArrayList<>();

        City markedCity = getCurrentItem();

        if (state != null && state.getProfiles() != null) {
            for (ClientProfile order : state.getProfiles()) {
                if (order == null || order.getCities() == null) {
                    continue;
                }
                for (City item : order.getCities()) {
                    if (item == null) {
                        continue;
                    }
                    if (item.isEnabled() && (!distinct || !items.contains(item))) {
                        item.setSelected(markedCity != null && markedCity.getId() == item.getId());
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    public ClientProfile findOrder(String id) {
        if (state != null && state.getProfiles() != null) {
            for (ClientProfile order : state.getProfiles()) {
                if (order == null) {
                    continue;
                }
                if (order.getId().equals(id)) {
                    return order;
                }
            }
        }
        return null;
    }

    /**
     * Returns an empty string, not null, when no profile has that id.
     */
    public String getOrderName(String id) {
        if (state != null && state.getProfiles() != null) {
            for (ClientProfile order : state.getProfiles()) {
                if (order == null) {
                    continue;
                }
                if (order.getId().equals(id)) {
                    return order.getName();
                }
            }
        }
        return "";
    }

    /**
     * Returns non-null profiles without duplicates by equals, in catalog order. The list is empty
     * when nothing is loaded.
     */
    public List<ClientProfile> getOrders() {
        List<ClientProfile> orders = new ArrayList<>();
        if (state == null || state.getProfiles() == null) {
            return orders;
        }
        for (ClientProfile order : state.getProfiles()) {
            if (order == null) {
                continue;
            }
            if (!orders.contains(order)) {
                orders.add(order);
            }
        }
        return orders;
    }

    public void selectOrderById(String id) {
        ClientProfile order = findOrder(id);
        if (order != null) {
            selectOrder(order);
        }
    }

    /**
     * Selects a profile only when exactly one profile has an enabled city equal to the selected
     * city. With no selected city the list is empty and nothing changes.
     */
    public void selectIfSingle() {
        City currentItem = getCurrentItem();
        List<ClientProfile> options = findOrdersContaining(currentItem);

        if (options.size() == 1) {
            selectOrder(options.get(0));
        }
    }

    /**
     * Returns true only when there are several distinct enabled cities and none is selected. With
     * exactly one city and no selection, that city becomes pending, which also sets
     * manualSelection. For example, cities {A} with no selection make A pending and return false.
     */
    public boolean tryAutoSelect() {
        List<City> items = getItems(true);

        if (items.size() > 1) {
            return getCurrentItem() == null;
        } else if (items.size() == 1 && getCurrentItem() == null) {
            setPendingItem(items.get(0));
        }
        return false;
    }

    /**
     * Candidates are the profiles holding the pending city, or all profiles when nothing is
     * pending. If exactly one candidate exists and no profile is selected, the pending city is
     * flagged first, then the profile, and false is returned. Otherwise true means no profile is
     * selected yet.
     */
    public boolean resolveSelection() {
        City pendingItem = getPendingItem();
        List<ClientProfile> options;
        if (pendingItem != null) {
            options = findOrdersContaining(pendingItem);
        } else {
            options = getOrders();
        }

        if (options.size() == 1 && findSelectedOrder() == null) {
            if (pendingItem != null) {
                selectItem(pendingItem);
            }
            selectOrder(options.get(0));
            return false;
        }
        return findSelectedOrder() == null;
    }

    public boolean hasSelectableItems() {
        return !getItems(true).isEmpty();
    }

    public boolean hasOrders() {
        return !getOrders().isEmpty();
    }

    public boolean hasSingleOrder() {
        return getOrders().size() == 1;
    }

    public void markCurrent(City item) {
        // getItems first resets the flags to the previous selection. The loop then moves them to
        // every enabled city with the given id, and disabled cities stay untouched.
        List<City> items = OrderManager.getInstance().getItems(false);
        if(items == null || item == null){
            return;
        }
        for(City city : items){
            city.setSelected(city.getId() == item.getId());
        }
    }

    public boolean hasMultipleItems() {
        // With no pending city the list is empty, so this returns false.
        return findOrdersContaining(getPendingItem()).size() > 1;
    }

    /**
     * When a profile is selected, copies the id of its equal city into the given object and flags
     * that object, not the catalog's city. With no selected profile, the item comes back
     * unchanged.
     */
    public City restoreItem(City item) {
        ClientProfile selectedOrder = OrderManager.getInstance().findSelectedOrder();
        if (selectedOrder == null) {
            return item;
        }

        for (City city : selectedOrder.getCities()) {
            if (city.equals(item)) {
                item.setId(city.getId());
                item.setSelected(true);
                break;
            }
        }

        return item;
    }

    public String getSelectedProfileId() {
        if (findSelectedOrder() != null) {
            return findSelectedOrder().getId();
        }
        return null;
    }

    /**
     * Returns null when no profile that has cities carries this id.
     */
    public List<City> getItemsFor(String id) {
        if (state != null && state.getProfiles() != null) {
            for (ClientProfile order : state.getProfiles()) {
                if (order == null || order.getCities() == null) {
                    continue;
                }
                if (order.getId().equals(id)) {
                    return order.getCities();
                }
            }
        }
        return null;
    }

    /**
     * Matches profiles by an enabled city equal to the item. Each profile is listed once, even
     * when several of its cities match.
     */
    public List<ClientProfile> findOrdersContaining(City item) {
        List<ClientProfile> orders = new ArrayList<>();
        if (item == null || state == null) {
            return orders;
        }
        if (state.getProfiles() == null) {
            return orders;
        }
        for (ClientProfile order : state.getProfiles()) {
            if (order == null || order.getCities() == null) {
                continue;
            }
            for (City city : order.getCities()) {
                if (city.equals(item)) {
                    if (city.isEnabled() && !orders.contains(order)) {
                        orders.add(order);
                    }
                }
            }
        }
        return orders;
    }

    public boolean isStateEmpty() {
        return state == null;
    }
}
