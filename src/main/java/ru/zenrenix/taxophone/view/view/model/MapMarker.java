package ru.zenrenix.taxophone.view.view.model;

import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew.model.CrewInfo;
import ru.zenrenix.taxophone.provider.orderstate.model.address.AddressData;

/**
 * Маркер на карте: адрес подачи или назначения либо экипаж. Картинку маркера рисует
 * {@link ru.zenrenix.taxophone.view.view.CustomMarkerView} по разметке, картинкам и тексту отсюда.
 */
public class MapMarker {
    private final double latitude;
    private final double longitude;
    private final int layoutResource;
    private final int imageResource;
    private final String text;
    private final Integer id;

    public MapMarker(AddressData address, boolean isDeparture) {
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        layoutResource = R.layout.layout_map_marker_address;
        imageResource = isDeparture ? R.drawable.icon_location_from_active : R.drawable.icon_location_to_active;
        text = null;
        id = null;
    }

    /**
     * The crew of an order: shown as selected, with its car number.
     */
    public MapMarker(CrewInfo crew) {
        this(crew, true);
    }

    private MapMarker(CrewInfo crew, boolean selected) {
        latitude = crew.getLatitude();
        longitude = crew.getLongitude();
        layoutResource = R.layout.layout_map_marker_crew;
        imageResource = selected ? R.drawable.icon_map_crew_selected : R.drawable.icon_map_crew;
        text = selected ? crew.getCarNumber() : null;
        id = crew.getId();
    }

    /**
     * Markers of the crews that have a position; the crew with the id of selected (may be null) is
     * shown as selected.
     */
    public static List<MapMarker> createMarkers(List<CrewInfo> crews, CrewInfo selected) {
        List<MapMarker> markers = new ArrayList<>();
        for (CrewInfo crew : crews) {
            if (crew.hasLocation()) {
                markers.add(new MapMarker(crew, selected != null && selected.getId() == crew.getId()));
            }
        }
        return markers;
    }

    public static List<MapMarker> createMarkers(List<CrewInfo> crews) {
        return createMarkers(crews, null);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getLayoutResource() {
        return layoutResource;
    }

    /**
     * New views on every call: a marker view adds them to its own container.
     */
    public List<ImageView> getImageViews() {
        ImageView imageView = new ImageView(TaxophoneApplication.getInstance());
        imageView.setImageResource(imageResource);
        return Collections.singletonList(imageView);
    }

    public String getText() {
        return text;
    }

    /**
     * The crew id, null for an address marker.
     */
    public Integer getId() {
        return id;
    }
}
