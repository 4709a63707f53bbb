package cytetro.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The maps of one model by key, in the order they were added.
 */
public class SpectrumMaps {

	private LinkedHashMap<String, SpectrumMap> maps = new LinkedHashMap<String, SpectrumMap>();

	void put(String key, SpectrumMap map) {
		this.maps.put(key, map);
	}

	SpectrumMap get(String key) {
		return this.maps.get(key);
	}

	public Set<Map.Entry<String, SpectrumMap>> getEntrySet() {
		return this.maps.entrySet();
	}

	public int getSize() {
		return this.maps.size();
	}
}
