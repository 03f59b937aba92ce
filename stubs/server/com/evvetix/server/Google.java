// Part of the replacement server (ReplacementServer): stands in for Google's web services at
// AppConfig.googleUrl. Distance Matrix and Directions are computed from the coordinates (great-circle
// distance at Store.Settings.speedKmh); Places autocomplete and details answer from the place list.
package com.evvetix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Google {
    private static final double EARTH_RADIUS_M = 6371008.8;

    private Google() {
    }

    static void register(ReplacementServer server) {
        Store store = server.store();
        server.routeGet("api/distancematrix/json", request -> distanceMatrix(store, request.body));
        server.routeGet("api/directions/json", request -> directions(store, request.body));
        server.routeGet("api/place/autocomplete/json", request -> autocomplete(store, request.body));
        server.routeGet("api/place/details/json", request -> details(store, request.body));
    }

    private static JsonObject distanceMatrix(Store store, JsonObject query) {
        JsonObject out = new JsonObject();
        // Only numeric "lat,lng" entries survive parsing, so origins or destinations given as
        // address text or place ids are dropped here, although the Distance Matrix service accepts
        // them, and an all-text list makes the whole answer INVALID_REQUEST.
        List<double[]> origins = points(ReplacementServer.str(query, "origins"));
        List<double[]> destinations = points(ReplacementServer.str(query, "destinations"));
        if (origins.isEmpty() || destinations.isEmpty()) {
            out.addProperty("status", "INVALID_REQUEST");
            out.add("origin_addresses", new JsonArray());
            out.add("destination_addresses", new JsonArray());
            out.add("rows", new JsonArray());
            return out;
        }
        JsonArray originAddresses = new JsonArray();
        for (double[] origin : origins) {
            originAddresses.add(address(store, origin));
        }
        JsonArray destinationAddresses = new JsonArray();
        for (double[] destination : destinations) {
            destinationAddresses.add(address(store, destination));
        }
        JsonArray rows = new JsonArray();
        for (double[] origin : origins) {
            JsonArray elements = new JsonArray();
            for (double[] destination : destinations) {
                double metres = distanceMetres(origin[0], origin[1], destination[0], destination[1]);
                JsonObject element = legValues(store, metres);
                // Every element gets status OK in this stub, whereas the real service marks pairs
                // it cannot route with statuses such as ZERO_RESULTS.
                element.addProperty("status", "OK");
                elements.add(element);
            }
            JsonObject row = new JsonObject();
            row.add("elements", elements);
            rows.add(row);
        }
        out.addProperty("status", "OK");
        out.add("origin_addresses", originAddresses);
        out.add("destination_addresses", destinationAddresses);
        out.add("rows", rows);
        return out;
    }

    private static JsonObject directions(Store store, JsonObject query) {
        JsonObject out = new JsonObject();
        List<double[]> origin = points(ReplacementServer.str(query, "origin"));
        List<double[]> destination = points(ReplacementServer.str(query, "destination"));
        JsonArray routes = new JsonArray();
        if (origin.size() != 1 || destination.size() != 1) {
            out.addProperty("status", "INVALID_REQUEST");
            out.add("routes", routes);
            return out;
        }
        double[] from = origin.get(0);
        double[] to = destination.get(0);
        JsonObject leg = legValues(store, distanceMetres(from[0], from[1], to[0], to[1]));
        leg.addProperty("start_address", address(store, from));
        leg.addProperty("end_address", address(store, to));
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject polyline = new JsonObject();
        // The overview polyline here is a straight two-point line and the leg has no steps, unlike
        // a real Directions answer, whose polyline follows the roads and whose legs list their
        // steps.
        polyline.addProperty("points", encodePolyline(List.of(from, to)));
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        route.add("overview_polyline", polyline);
        routes.add(route);
        out.addProperty("status", "OK");
        out.add("routes", routes);
        return out;
    }

    private static JsonObject autocomplete(Store store, JsonObject query) {
        String input = ReplacementServer.str(query, "input").trim().toLowerCase(Locale.ROOT);
        List<double[]> location = points(ReplacementServer.str(query, "location"));
        List<Store.Place> matches = new ArrayList<>();
        for (Store.Place place : store.places) {
            if (!input.isEmpty() && place.description.toLowerCase(Locale.ROOT).contains(input)) {
                matches.add(place);
            }
        }
        if (location.size() == 1) {
            double[] centre = location.get(0);
            matches.sort((a, b) -> Double.compare(distanceMetres(centre[0], centre[1], a.lat, a.lng),
                    distanceMetres(centre[0], centre[1], b.lat, b.lng)));
        }
        JsonArray predictions = new JsonArray();
        // Every match is returned, and it is sorted by distance only when exactly one location is
        // given, whereas real Places autocomplete returns at most five predictions and uses the
        // location only as a bias.
        for (Store.Place place : matches) {
            JsonObject prediction = new JsonObject();
            prediction.addProperty("description", place.description);
            prediction.addProperty("place_id", place.id);
            predictions.add(prediction);
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", matches.isEmpty() ? "ZERO_RESULTS" : "OK");
        out.add("predictions", predictions);
        return out;
    }

    private static JsonObject details(Store store, JsonObject query) {
        String placeId = ReplacementServer.str(query, "place_id");
        JsonObject out = new JsonObject();
        for (Store.Place place : store.places) {
            if (place.id.equals(placeId)) {
                JsonObject location = new JsonObject();
                location.addProperty("lat", place.lat);
                location.addProperty("lng", place.lng);
                JsonObject geometry = new JsonObject();
                geometry.add("location", location);
                JsonObject result = new JsonObject();
                result.addProperty("place_id", place.id);
                result.addProperty("formatted_address", place.description);
                result.add("geometry", geometry);
                out.addProperty("status", "OK");
                out.add("result", result);
                return out;
            }
        }
        out.addProperty("status", "NOT_FOUND");
        return out;
    }

    /** distance {value m, text} and duration {value s, text "N mins"} at the settings' speed. */
    private static JsonObject legValues(Store store, double metres) {
        long seconds = Math.round(metres / (store.settings.speedKmh * 1000 / 3600));
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        JsonObject distance = new JsonObject();
        distance.addProperty("value", Math.round(metres));
        distance.addProperty("text", metres < 1000 ? Math.round(metres) + " m" : String.format(Locale.US, "%.1f km", metres / 1000));
        JsonObject duration = new JsonObject();
        duration.addProperty("value", seconds);
        duration.addProperty("text", minutes + (minutes == 1 ? " min" : " mins"));
        JsonObject out = new JsonObject();
        out.add("distance", distance);
        out.add("duration", duration);
        return out;
    }

    /** The trip destination or the place at this point, else "lat,lng". */
    private static String address(Store store, double[] point) {
        for (Store.Trip trip : store.trips.values()) {
            if (trip.hasDestination() && !trip.destinationAddress.isEmpty() && near(trip.dropLat, trip.dropLng, point)) {
                return trip.destinationAddress;
            }
        }
        for (Store.Place place : store.places) {
            if (near(place.lat, place.lng, point)) {
                return place.description;
            }
        }
        return point[0] + "," + point[1];
    }

    private static boolean near(double lat, double lng, double[] point) {
        return Math.abs(lat - point[0]) < 1e-5 && Math.abs(lng - point[1]) < 1e-5;
    }

    /** "lat,lng|lat,lng" as points; malformed entries are left out. */
    private static List<double[]> points(String text) {
        List<double[]> out = new ArrayList<>();
        for (String item : text.split("\\|")) {
            String[] parts = item.split(",");
            if (parts.length == 2) {
                try {
                    out.add(new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())});
                } catch (NumberFormatException e) {
                    // not a coordinate
                }
            }
        }
        return out;
    }

    /** Great-circle (haversine) distance in metres. */
    static double distanceMetres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Google's encoded polyline of the points. */
    static String encodePolyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long shifted = value < 0 ? ~(value << 1) : value << 1;
        while (shifted >= 0x20) {
            out.append((char) ((0x20 | (shifted & 0x1F)) + 63));
            shifted >>= 5;
        }
        out.append((char) (shifted + 63));
    }
}
