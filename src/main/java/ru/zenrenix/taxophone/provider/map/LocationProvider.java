package ru.zenrenix.taxophone.provider.map;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.text.TextUtils;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.views.overlay.TilesOverlay;

import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.provider.order.model.City;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.utils.geo.GeoUtils;

/**
 * Настройки карты от службы (вид карты, масштаб, серверы тайлов) и точка, с которой карта
 * начинает: последнее местоположение устройства или центр выбранного города.
 */
public class LocationProvider {

    /**
     * One map view each: Google Maps, osmdroid with its default tiles, and osmdroid with the
     * standard, alternate or cached tile source.
     */
    public enum MapType {
        GOOGLE, OSM, OSM_STANDARD, OSM_ALTERNATE, OSM_CACHED
    }

    private static final int DEFAULT_ZOOM = 16;
    private static final String STANDARD_TILES_URL = "https://tile.openstreetmap.org/";
    private static final String ALTERNATE_TILES_URL = "https://a.tile.openstreetmap.fr/hot/";

    private static LocationProvider instance;

    public static synchronized LocationProvider getInstance() {
        if (instance == null) {
            instance = new LocationProvider();
        }
        return instance;
    }

    /**
     * The service setting "map_type" (google, osm, osm_standard, osm_alternate, osm_cached);
     * Google Maps when it is absent or unknown.
     */
    public MapType getMapType() {
        String value = AppSettings.getInstance().getString("map_type");
        for (MapType type : MapType.values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return MapType.GOOGLE;
    }

    public int getZoom() {
        int zoom = AppSettings.getInstance().getInt("map_zoom");
        return zoom > 0 ? zoom : DEFAULT_ZOOM;
    }

    public double getLatitude() {
        return getStartPoint()[0];
    }

    public double getLongitude() {
        return getStartPoint()[1];
    }

    /**
     * The last fix; without one the mean of the selected city's boundary; else (0, 0), which the
     * map treats as no position.
     */
    private double[] getStartPoint() {
        Location location = AppSettings.getInstance().getLastLocation();
        if (location != null) {
            return new double[]{location.getLatitude(), location.getLongitude()};
        }
        City city = OrderManager.getInstance().getCurrentItem();
        double[] centre = city != null ? GeoUtils.getCentre(city) : null;
        return centre != null ? centre : new double[2];
    }

    public XYTileSource getStandardTileSource(Activity activity) {
        return createTileSource(activity, "Standard", "map_tiles_url", STANDARD_TILES_URL);
    }

    public XYTileSource getAlternateTileSource(Activity activity) {
        return createTileSource(activity, "Alternate", "map_alternate_tiles_url", ALTERNATE_TILES_URL);
    }

    public XYTileSource getCachedTileSource(Activity activity) {
        return createTileSource(activity, "Cached", "map_cached_tiles_url", STANDARD_TILES_URL);
    }

    /**
     * Tiles not loaded yet stay transparent instead of showing osmdroid's grey grid.
     */
    public TilesOverlay createCacheOverlay(MapTileProviderBasic tileProvider, Activity activity) {
        TilesOverlay overlay = new TilesOverlay(tileProvider, activity);
        overlay.setLoadingBackgroundColor(Color.TRANSPARENT);
        overlay.setLoadingLineColor(Color.TRANSPARENT);
        return overlay;
    }

    /**
     * The tile server comes from the service setting under key, else the given default. Tile
     * servers ask for an application user agent, so the app's package name is set.
     */
    private XYTileSource createTileSource(Activity activity, String name, String key, String defaultUrl) {
        Configuration.getInstance().setUserAgentValue(activity.getPackageName());
        String url = AppSettings.getInstance().getString(key);
        return new XYTileSource(name, 0, 19, 256, ".png",
                new String[]{TextUtils.isEmpty(url) ? defaultUrl : url});
    }
}
