package br.com.belvenix.velotrack.app.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import br.com.belvenix.velotrack.app.Models.Place;
import br.com.belvenix.velotrack.app.bean.Veiculo;

/**
 * In-memory cache of the last vehicles read from the server (by vehicle code) and of the
 * route waiting to be drawn on the map.
 */
public class SessionCache {

    private static SessionCache instance;

    /**
     * Each call is synchronized. A second put with the same vehicle code replaces the first.
     */
    private final Map<String, Veiculo> veiculos = Collections.synchronizedMap(new HashMap<String, Veiculo>());

    // Null when no route is pending.
    private volatile List<Place> places;

    private SessionCache() {
    }

    /**
     * Created lazily under the class lock, so all threads share one instance.
     */
    public static synchronized SessionCache getInstance() {
        if (instance == null) {
            instance = new SessionCache();
        }
        return instance;
    }

    public void putVeiculo(Veiculo veiculo) {
        veiculos.put(veiculo.getVehicleCode(), veiculo);
    }

    public Veiculo getVeiculo(String vehicleCode) {
        return veiculos.get(vehicleCode);
    }

    /**
     * Clears the vehicles only; a pending route stays until clearPlaces.
     */
    public void clear() {
        veiculos.clear();
    }

    public List<Place> getPlaces() {
        return places;
    }

    public void setPlaces(List<Place> places) {
        this.places = places;
    }

    public void clearPlaces() {
        places = null;
    }
}
