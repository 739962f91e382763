/*
 * Holds the routes, with their stops, points, buses and favorite flags, keyed by route id. A
 * repository is built either from the local box store, where it counts as already saved, or from
 * server JSON, where it is unsaved until saveChanges replaces all stored routes, stops and points
 * in one transaction. Favorites live in a separate RouteDtoFav box and are queried per route id.
 * addBus and removeBus keep activeBuses and each route's buses list in step and draw or stop the
 * markers.
 */
package com.garratro.billet.commonlib.network;

import android.os.Build;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.TransportMarker;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.RouteDtoFav;
import com.garratro.billet.commonlib.data.dto.RouteDtoEntityInfo;
import com.garratro.billet.commonlib.data.dto.RouteDtoFavEntityInfo;
import com.garratro.billet.commonlib.data.dto.RoutePoint;
import com.garratro.billet.commonlib.data.dto.RoutePointInfo;
import com.garratro.billet.commonlib.data.dto.Stop;
import com.garratro.billet.commonlib.data.dto.StopInfo;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteRepository
{

	private final static HashMap<Character, String> CYRILLIC_TO_LATIN = new HashMap<>();
	public final List<TransportMarker> activeBuses = new LinkedList<>();
	private final Map<Long, RouteDto> routesById;
	/**
	 * True when the contents match the store. saveChanges writes only while this is false.
	 */
	private boolean loaded;

	public RouteRepository()
	{
		this.routesById = new LinkedHashMap<>();
		loaded = true;
		// This local list shadows the field; the field was already set to true above.
		List<RouteDto> loaded = loadRoutes();

		for (RouteDto r : loaded)
		{
			// Each stored route gets its stops and ordered points from the store and an empty
			// buses list.
			r.stops = loadStops(r.id);
			r.points = loadPoints(r.id);
			r.buses = new LinkedList<>();
			routesById.put(r.id, r);
		}
	}

	public RouteRepository(String jsonString) throws JSONException
	{
		this.routesById = new LinkedHashMap<>();
		loaded = false;

		// A null string becomes "", which org.json rejects with a JSONException, as it does a body
		// without a "content" array.
		JSONObject topObj = new JSONObject(jsonString == null ? "" : jsonString);
		JSONArray routesArray = topObj.getJSONArray("content");
		List<RouteDto> allRoutes = new LinkedList<>();
		for (int i = 0; i < routesArray.length(); i++)
		{
			// The transliteration preference is passed to parseRoute. Routes that parse to null
			// are dropped before the favorite lookup.
			RouteDto destination = RouteDto.parseRoute(routesArray.getJSONObject(i), SecurePreferences.getBoolean2("mapTransliterate"));
			if (destination != null)
			{
				allRoutes.add(destination);
				destination.favorite = isFavorite(destination.id);
			}
		}
		Collections.sort(allRoutes);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			this.routesById.putAll(allRoutes.stream().collect(Collectors.toMap(r -> r.id, Function.identity())));
		else
		{
			for(RouteDto route : allRoutes)
				this.routesById.put(route.id, route);
		}
	}

	public static void clearAll()
	{
		// Routes, points and stops are removed in one transaction. Favorites are left in place.
		App.getBoxStore().runInTx(new Runnable()
		{
			@Override
			public void run()
			{
				App.getBoxStore().boxFor(RouteDto.class).removeAll();
				App.getBoxStore().boxFor(RoutePoint.class).removeAll();
				App.getBoxStore().boxFor(Stop.class).removeAll();
			}
		});

	}

	private List<RouteDto> loadRoutes()
	{
		// Stored routes come back ordered by name, each with its favorite flag set.
		List<RouteDto> loaded = App.getBoxStore().boxFor(RouteDto.class).query().order(RouteDtoEntityInfo.nameProperty).build().find();
		for (RouteDto r : loaded)
		{
			r.favorite = isFavorite(r.id);
		}
		return loaded;
	}

	private List<Stop> loadStops(long route)
	{
		return App.getBoxStore().boxFor(Stop.class).query().equal(StopInfo.routeIdProperty, route).build().find();
	}

	private List<RoutePoint> loadPoints(long route)
	{
		// Points are ordered by seqno.
		return App.getBoxStore().boxFor(RoutePoint.class).query().equal(RoutePointInfo.routeIdProperty, route).order(RoutePointInfo.seqnoProperty).build().find();
	}

	private static void initCyrillicMap()
	{
		CYRILLIC_TO_LATIN.put('А', "A");
		CYRILLIC_TO_LATIN.put('Б', "B");
		CYRILLIC_TO_LATIN.put('В', "V");
		CYRILLIC_TO_LATIN.put('Г', "G");
		CYRILLIC_TO_LATIN.put('Д', "D");
		CYRILLIC_TO_LATIN.put('Е', "E");
		CYRILLIC_TO_LATIN.put('Ё', "Yo");
		CYRILLIC_TO_LATIN.put('Ж', "Zh");
		CYRILLIC_TO_LATIN.put('З', "Z");
		CYRILLIC_TO_LATIN.put('И', "I");
		CYRILLIC_TO_LATIN.put('Й', "J");
		CYRILLIC_TO_LATIN.put('К', "K");
		CYRILLIC_TO_LATIN.put('Л', "L");
		CYRILLIC_TO_LATIN.put('М', "M");
		CYRILLIC_TO_LATIN.put('Н', "N");
		CYRILLIC_TO_LATIN.put('О', "O");
		CYRILLIC_TO_LATIN.put('П', "P");
		CYRILLIC_TO_LATIN.put('Р', "R");
		CYRILLIC_TO_LATIN.put('С', "S");
		CYRILLIC_TO_LATIN.put('Т', "T");
		CYRILLIC_TO_LATIN.put('У', "U");
		CYRILLIC_TO_LATIN.put('Ф', "F");
		CYRILLIC_TO_LATIN.put('Х', "Kh");
		CYRILLIC_TO_LATIN.put('Ц', "Ts");
		CYRILLIC_TO_LATIN.put('Ч', "Ch");
		CYRILLIC_TO_LATIN.put('Ш', "Sh");
		CYRILLIC_TO_LATIN.put('Щ', "Shh");
		CYRILLIC_TO_LATIN.put('Ь', "'");
		CYRILLIC_TO_LATIN.put('Ъ', "'");
		CYRILLIC_TO_LATIN.put('Ы', "Y");
		CYRILLIC_TO_LATIN.put('Э', "E");
		CYRILLIC_TO_LATIN.put('Ю', "Yu");
		CYRILLIC_TO_LATIN.put('Я', "Ya");

		CYRILLIC_TO_LATIN.put('а', "a");
		CYRILLIC_TO_LATIN.put('б', "b");
		CYRILLIC_TO_LATIN.put('в', "v");
		CYRILLIC_TO_LATIN.put('г', "g");
		CYRILLIC_TO_LATIN.put('д', "d");
		CYRILLIC_TO_LATIN.put('е', "e");
		CYRILLIC_TO_LATIN.put('ё', "yo");
		CYRILLIC_TO_LATIN.put('ж', "zh");
		CYRILLIC_TO_LATIN.put('з', "z");
		CYRILLIC_TO_LATIN.put('и', "i");
		CYRILLIC_TO_LATIN.put('й', "j");
		CYRILLIC_TO_LATIN.put('к', "k");
		CYRILLIC_TO_LATIN.put('л', "l");
		CYRILLIC_TO_LATIN.put('м', "m");
		CYRILLIC_TO_LATIN.put('н', "n");
		CYRILLIC_TO_LATIN.put('о', "o");
		CYRILLIC_TO_LATIN.put('п', "p");
		CYRILLIC_TO_LATIN.put('р', "r");
		CYRILLIC_TO_LATIN.put('с', "s");
		CYRILLIC_TO_LATIN.put('т', "t");
		CYRILLIC_TO_LATIN.put('у', "u");
		CYRILLIC_TO_LATIN.put('ф', "f");
		CYRILLIC_TO_LATIN.put('х', "kh");
		CYRILLIC_TO_LATIN.put('ц', "ts");
		CYRILLIC_TO_LATIN.put('ч', "ch");
		CYRILLIC_TO_LATIN.put('ш', "sh");
		CYRILLIC_TO_LATIN.put('щ', "shh");
		CYRILLIC_TO_LATIN.put('ь', "'");
		CYRILLIC_TO_LATIN.put('ъ', "'");
		CYRILLIC_TO_LATIN.put('ы', "y");
		CYRILLIC_TO_LATIN.put('э', "e");
		CYRILLIC_TO_LATIN.put('ю', "yu");
		CYRILLIC_TO_LATIN.put('я', "ya");
	}

	private boolean isFavorite(long id)
	{
		// A route counts as favorite if at least one RouteDtoFav row has its id.
		return App.getBoxStore().boxFor(RouteDtoFav.class).query()
				.equal(RouteDtoFavEntityInfo.routeIdProperty, id).build().count() > 0;

	}

	private void saveAll()
	{
		// Deletes everything before writing, so the store ends up holding exactly this repository.
		// saveChanges calls this inside a transaction.
		App.getBoxStore().boxFor(RouteDto.class).removeAll();
		App.getBoxStore().boxFor(RoutePoint.class).removeAll();
		App.getBoxStore().boxFor(Stop.class).removeAll();

		for (RouteDto r : routesById.values())
		{
			App.getBoxStore().boxFor(Stop.class).put(r.stops);
			App.getBoxStore().boxFor(RoutePoint.class).put(r.points);
			App.getBoxStore().boxFor(RouteDto.class).put(r);
		}
	}

	public static float normalizeDistance(float imgDistance)
	{
		// Divides by a fixed 330, so 660 gives 2.0.
		return imgDistance/330f;
	}

	public static int countRoutes()
	{
		return (int) App.getBoxStore().boxFor(RouteDto.class).count();
	}

	public static String transliterate(String cyrillic)
	{
		// The map is filled on the first call under the lock. Later lookups read it without
		// locking.
		synchronized (CYRILLIC_TO_LATIN)
		{
			if (CYRILLIC_TO_LATIN.size() == 0)
			{
				initCyrillicMap();
			}
		}
		StringBuilder result = new StringBuilder();
		// Mapped letters are replaced, and all other characters pass through unchanged. For
		// example, "Щука 5" gives "Shhuka 5". A null argument throws NullPointerException.
		for (char ch : cyrillic.toCharArray())
		{
			if (CYRILLIC_TO_LATIN.containsKey(ch))
			{
				result.append(CYRILLIC_TO_LATIN.get(ch));
			}
			else
			{
				result.append(ch);
			}
		}
		return result.toString();
	}

	public void addBus(TransportMarker bus, GoogleMap googleMap)
	{
		// Membership uses TransportMarker equality. A new bus is added, and drawn, only if some
		// route has its route id. Otherwise it is ignored.
		if (!activeBuses.contains(bus))
		{
			for (RouteDto destination : routesById.values())
			{
				if (bus.route.id == destination.id)
				{
					destination.buses.add(bus);
					activeBuses.add(bus);
					bus.addToMap(googleMap);
					break;
				}
			}
		}
		else
		{
			//update coordinates
			activeBuses.get(activeBuses.indexOf(bus)).moveTo(bus.toPosition);
		}
	}

	public Set<Stop> getAllStops()
	{
		// Stops shared by several routes collapse into one entry through Stop equality.
		final HashSet<Stop> stops = new HashSet<>();
		for (RouteDto r : routesById.values())
		{
			stops.addAll(r.stops);
		}
		return stops;
	}

	public RouteDto getRoute(long id)
	{
		return routesById.get(id);
	}

	public List<RouteDto> getSortedRoutes()
	{
		// Sorts a copy, so the map order is unchanged.
		ArrayList<RouteDto> routes = new ArrayList<>(routesById.values());
		Collections.sort(routes);
		return routes;
	}

	public Stop findStopByDescription(String desc)
	{
		final Set<Stop> allStops = getAllStops();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			return allStops.stream().filter(s -> s.description.equals(desc)).findFirst().orElse(null);
		else
		{
			for(Stop s : allStops)
				if(s.description.equals(desc)) return s;
			return null;
		}
	}

	public void removeBus(TransportMarker bus)
	{
		// Removes the bus from the first route holding it, then from activeBuses, and then stops
		// the marker even if it was not found.
		for (RouteDto route : routesById.values())
		{
			if (route.buses.contains(bus))
			{
				route.buses.remove(bus);
				break;
			}
		}
		this.activeBuses.remove(bus);
		bus.stop();
	}

	public void saveChanges()
	{
		// Writes at most once per repository, after which loaded stays true.
		if (!loaded)
		{
			App.getBoxStore().runInTx(new Runnable()
			{
				@Override
				public void run()
				{
					saveAll();
				}
			});
			loaded = true;
		}
	}

	public void setFavorite(final RouteDto destination)
	{
		// The caller sets the flag first. True adds a RouteDtoFav row; false deletes every row for
		// that route id. Adding twice leaves two rows, which isFavorite still reports as true.
		if (destination.favorite)
		{
			App.getBoxStore().boxFor(RouteDtoFav.class).put(new RouteDtoFav(0, destination.id));
		}
		else
		{
			App.getBoxStore().boxFor(RouteDtoFav.class).query()
					.equal(RouteDtoFavEntityInfo.routeIdProperty, destination.id).build()
					.remove();
		}
	}


}
