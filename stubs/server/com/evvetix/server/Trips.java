// Part of the replacement server (ReplacementServer): the trip endpoints of the app's ApiService, the trip
// lifecycle (searching 0, accepted 1, on the way 2, arrived 4, started 6, completed 9), fares and charges,
// and the driver side of the control API. The driver's status changes write the push outbox, and trip
// changes broadcast the Socket.IO event '<tripId>'.
package com.evvetix.server;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.evvetix.server.ReplacementServer.ApiError;
import static com.evvetix.server.ReplacementServer.num;
import static com.evvetix.server.ReplacementServer.ok;
import static com.evvetix.server.ReplacementServer.pair;
import static com.evvetix.server.ReplacementServer.required;
import static com.evvetix.server.ReplacementServer.requiredNum;
import static com.evvetix.server.ReplacementServer.str;

final class Trips {
    private static final double KM_PER_MILE = 1.609344;

    private final ReplacementServer server;
    private final Store store;

    Trips(ReplacementServer server) {
        this.server = server;
        this.store = server.store();
    }

    void register() {
        server.route("create_trip", r -> createTrip(r.body));
        server.route("get_trip_status", r -> tripStatus(r.body));
        server.route("get_provider_info", r -> providerInfo(r.body));
        server.route("cancel_trip", r -> cancelTrip(r.body));
        server.route("send_tip", r -> sendTip(r.body));
        server.route("update_destination", r -> updateDestination(r.body));
        server.route("share_location", r -> shareLocation(r.body));
        server.route("apply_promo", r -> applyPromo(r.body));
        server.route("remove_promo", r -> removePromo(r.body));
        server.route("change_payment_type", r -> changePaymentType(r.body));
        server.route("get_driver_route", r -> driverRoute(r.body));
        server.route("get_trip_history", r -> tripHistory(r.body));
        server.route("get_trip_detail", r -> tripDetail(r.body));
        server.route("give_rating", r -> giveRating(r.body));
        server.route("get_bookings", r -> bookings(r.body));
    }

    // ---- endpoints ----

    private JsonObject createTrip(JsonObject body) {
        Store.User user = server.auth(body);
        int paymentType = paymentType(user, body);
        boolean scheduled = num(body, "is_schedule_trip", 0) == 1;
        long bookingTime = 0;
        if (scheduled) {
            bookingTime = (long) requiredNum(body, "start_time");
            if (bookingTime <= System.currentTimeMillis()) {
                throw new ApiError(101, "The booking time must be in the future");
            }
        } else if (store.currentTrip(user.id) != null) {
            throw new ApiError(109, "You already have a trip in progress");
        }
        Store.Trip trip = new Store.Trip();
        trip.id = store.newId("t");
        trip.userId = user.id;
        trip.tripNumber = store.newTripNumber();
        trip.createdAt = System.currentTimeMillis();
        trip.pickupLat = requiredNum(body, "latitude");
        trip.pickupLng = requiredNum(body, "longitude");
        trip.sourceAddress = str(body, "source_address").trim();
        trip.dropLat = num(body, "d_latitude", 0);
        trip.dropLng = num(body, "d_longitude", 0);
        trip.destinationAddress = str(body, "destination_address").trim();
        trip.paymentType = paymentType;
        if (scheduled) {
            trip.isSchedule = true;
            trip.bookingTime = bookingTime;
            trip.roleType = 0;
            trip.carMake = str(body, "car_make");
            trip.carModel = str(body, "car_model");
            trip.carYear = str(body, "car_year");
        } else {
            trip.isTripActive = 1;
        }
        store.trips.put(trip.id, trip);
        JsonObject out = ok(scheduled ? "Your trip has been scheduled" : "Searching for a driver");
        out.addProperty("trip_id", trip.id);
        return out;
    }

    private JsonObject tripStatus(JsonObject body) {
        Store.User user = server.auth(body);
        Store.Trip trip = store.currentTrip(user.id);
        if (trip == null) {
            throw new ApiError(109, "No trip in progress");
        }
        JsonObject out = ok("Trip status");
        out.add("trip", tripJson(trip, user));
        out.add("payment_methods", Accounts.paymentGateways());
        return out;
    }

    private JsonObject providerInfo(JsonObject body) {
        Store.Driver driver = store.drivers.get(required(body, "provider_id"));
        if (driver == null) {
            throw new ApiError(101, "Unknown driver");
        }
        JsonObject out = ok("Driver");
        out.add("data", driverJson(driver));
        return out;
    }

    private JsonObject cancelTrip(JsonObject body) {
        Store.User user = server.auth(body);
        Store.Trip trip = ownTrip(user, body);
        trip.cancelReason = str(body, "cancel_reason").trim();
        if (trip.isSchedule && !trip.cancelled && trip.status == 0) {
            trip.cancelled = true;
            trip.cancelledBy = "user";
            return ok("Your booking has been cancelled");
        }
        if (trip.isTripActive != 1 || trip.cancelled || trip.status >= 6) {
            throw new ApiError(109, "This trip can no longer be cancelled");
        }
        if (trip.status == 4 && store.settings.cancelCharge > 0) {
            trip.total = store.settings.cancelCharge;
            trip.isPaid = collect(user, trip, trip.total, "Cancellation charge for trip " + trip.tripNumber) ? 1 : 0;
        }
        close(trip, "user");
        server.broadcastTripUpdated(trip.id);
        return ok("Your trip has been cancelled");
    }

    private JsonObject sendTip(JsonObject body) {
        Store.User user = server.auth(body);
        Store.Trip trip = ownTrip(user, body);
        double amount = num(body, "tip_amount", 0);
        if (amount < 0) {
            throw new ApiError(101, "The tip cannot be negative");
        }
        if (trip.status == 9 && trip.tipStatus == 1 && amount == 0) {
            return ok("No tip");
        }
        if (trip.status != 9 || !trip.waitingForTip || trip.tipStatus != 0) {
            throw new ApiError(109, "This trip is not waiting for a tip");
        }
        if (amount > 0 && trip.paymentType == 0) {
            Store.Card card = store.defaultCard(user.id);
            if (card == null || !server.billing().charge(user.id, card.id, Store.round(amount), "Tip for trip " + trip.tripNumber)) {
                throw new ApiError(110, "The payment was declined");
            }
        }
        trip.tip = Store.round(amount);
        trip.tipStatus = 1;
        trip.waitingForTip = false;
        server.broadcastTripUpdated(trip.id);
        return ok(amount > 0 ? "Thank you for your tip" : "No tip");
    }

    private JsonObject updateDestination(JsonObject body) {
        Store.User user = server.auth(body);
        Store.Trip trip = ownTrip(user, body);
        requireRunning(trip);
        trip.dropLat = requiredNum(body, "d_latitude");
        trip.dropLng = requiredNum(body, "d_longitude");
        trip.destinationAddress = str(body, "destination_address").trim();
        server.broadcastTripUpdated(trip.id);
        JsonObject out = ok("The destination has been changed");
        out.add("location", pair(trip.dropLat, trip.dropLng));
        return out;
    }

    private JsonObject shareLocation(JsonObject body) {
        Store.User user = server.auth(body);
        String map = required(body, "map");
        int count = 0;
        for (Store.Contact contact : store.contacts.values()) {
            if (contact.userId.equals(user.id)) {
                Store.Sms sms = new Store.Sms();
                sms.phone = contact.phone;
                sms.message = (user.firstName + " " + user.lastName).trim() + " needs help and shared this location: " + map;
                sms.date = Store.now();
                store.sms.add(sms);
                count++;
            }
        }
        if (count == 0) {
            throw new ApiError(101, "Please add an emergency contact first");
        }
        return ok("Your location has been sent to " + count + (count == 1 ? " contact" : " contacts"));
    }

    private JsonObject applyPromo(JsonObject body) {
        Store.User user = server.auth(body);
        Store.Trip trip = ownTrip(user, body);
        requireRunning(trip);
        Store.Promo promo = store.promoByCode(required(body, "promocode"));
        if (promo == null || !promo.active) {
            throw new ApiError(106, "This promo code is not valid");
        }
        if (user.usedPromoIds.contains(promo.id)) {
            throw new ApiError(106, "You have already used this promo code");
        }
        if (!promoAllowed(promo, trip.paymentType)) {
            throw new ApiError(106, "This promo code is not valid for this payment type");
        }
        trip.promoId = promo.id;
        server.broadcastTripUpdated(trip.id);
        return ok("Promo code applied");
    }

    private JsonObject removePromo(JsonObject body) {
        Store.User user = server.auth(body);
        Store.Trip trip = ownTrip(user, body);
        requireRunning(trip);
        if (trip.promoId.isEmpty() || !trip.promoId.equals(str(body, "promo_id"))) {
            throw new ApiError(106, "This promo code is not applied to the trip");
        }
        trip.promoId = "";
        server.broadcastTripUpdated(trip.id);
        return ok("Promo code removed");
    }

    private JsonObject changePaymentType(JsonObject body) {
        Store.User user = server.auth(body);
        Store.Trip trip = ownTrip(user, body);
        requireRunning(trip);
        trip.paymentType = paymentType(user, body);
        server.broadcastTripUpdated(trip.id);
        return ok(trip.paymentType == 0 ? "You pay by card" : "You pay in cash");
    }

    private JsonObject driverRoute(JsonObject body) {
        Store.User user = server.auth(body);
        Store.Trip trip = ownTrip(user, body);
        JsonObject data = new JsonObject();
        data.addProperty("encoded_route", trip.hasDestination()
                ? Google.encodePolyline(List.of(new double[]{trip.pickupLat, trip.pickupLng}, new double[]{trip.dropLat, trip.dropLng}))
                : "");
        data.add("points", points(trip.points));
        JsonObject out = ok("Driver route");
        out.add("data", data);
        return out;
    }

    private JsonObject tripHistory(JsonObject body) {
        Store.User user = server.auth(body);
        LocalDate from = date(str(body, "start_date"));
        LocalDate to = date(str(body, "end_date"));
        ZoneId zone = ZoneId.of(store.settings.timeZone);
        List<Store.Trip> past = new ArrayList<>();
        for (Store.Trip trip : store.trips.values()) {
            LocalDate day = Instant.ofEpochMilli(trip.createdAt).atZone(zone).toLocalDate();
            if (trip.userId.equals(user.id) && (trip.status == 9 || trip.cancelled)
                    && (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to))) {
                past.add(trip);
            }
        }
        past.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        JsonArray list = new JsonArray();
        for (Store.Trip trip : past) {
            list.add(tripJson(trip, user));
        }
        JsonObject out = ok("Trip history");
        out.add("trips", list);
        return out;
    }

    private JsonObject tripDetail(JsonObject body) {
        Store.User user = server.auth(body);
        Store.Trip trip = ownTrip(user, body);
        JsonObject out = ok("Trip detail");
        out.add("trip", tripJson(trip, user));
        out.add("fare_summary", fareSummaryJson(trip));
        Store.Driver driver = store.drivers.get(trip.providerId);
        if (driver != null) {
            out.add("driver_info", driverJson(driver));
        }
        List<double[]> route = new ArrayList<>(trip.points);
        if (route.isEmpty()) {
            route.add(new double[]{trip.pickupLat, trip.pickupLng});
            if (trip.hasDestination()) {
                route.add(new double[]{trip.dropLat, trip.dropLng});
            }
        }
        out.add("route_points", points(route));
        out.add("payment_methods", Accounts.paymentGateways());
        return out;
    }

    private JsonObject giveRating(JsonObject body) {
        Store.User user = server.auth(body);
        Store.Trip trip = ownTrip(user, body);
        double rating = requiredNum(body, "rating");
        if (rating <= 0 || rating > 5) {
            throw new ApiError(101, "The rating must be from 0.5 to 5");
        }
        if (trip.status != 9 || trip.rating > 0) {
            throw new ApiError(109, trip.status != 9 ? "This trip is not completed" : "This trip has already been rated");
        }
        trip.rating = rating;
        trip.review = str(body, "review").trim();
        Store.Driver driver = store.drivers.get(trip.providerId);
        if (driver != null) {
            driver.rating = (driver.rating * driver.ratingCount + rating) / (driver.ratingCount + 1);
            driver.ratingCount++;
        }
        trip.isTripActive = 0;
        trip.isTripEnded = 0;
        return ok("Thank you for your feedback");
    }

    private JsonObject bookings(JsonObject body) {
        Store.User user = server.auth(body);
        List<Store.Trip> booked = new ArrayList<>();
        for (Store.Trip trip : store.trips.values()) {
            if (trip.userId.equals(user.id) && trip.isSchedule && !trip.cancelled && trip.status == 0) {
                booked.add(trip);
            }
        }
        booked.sort((a, b) -> Long.compare(a.bookingTime, b.bookingTime));
        JsonArray list = new JsonArray();
        for (Store.Trip trip : booked) {
            list.add(tripJson(trip, user));
        }
        JsonObject out = ok("Bookings");
        out.add("trips", list);
        return out;
    }

    // ---- driver side (control API) ----

    void acceptTrip(String tripId, String providerId) {
        Store.Trip trip = trip(tripId);
        if (!searching(trip)) {
            throw new IllegalStateException("Trip " + tripId + " is not searching for a driver");
        }
        Store.Driver driver;
        if (providerId != null) {
            driver = store.drivers.get(providerId);
            if (driver == null) {
                throw new IllegalArgumentException("No driver " + providerId);
            }
            if (driver.tripId != null) {
                throw new IllegalStateException("Driver " + providerId + " is on trip " + driver.tripId);
            }
        } else {
            driver = nearestFreeDriver(trip);
        }
        trip.providerId = driver.id;
        driver.tripId = trip.id;
        trip.status = 1;
        trip.roleType = 1;
        trip.acceptedAt = System.currentTimeMillis();
        notify(trip, 203, driver.firstName + " has accepted your trip");
    }

    void setStatus(String tripId, int status) {
        Store.Trip trip = trip(tripId);
        int before = status == 2 ? 1 : status == 4 ? 2 : status == 6 ? 4 : -1;
        if (before < 0) {
            throw new IllegalArgumentException("The driver sets status 2, 4 or 6, not " + status);
        }
        if (trip.isTripActive != 1 || trip.cancelled || trip.status != before) {
            throw new IllegalStateException("Trip " + tripId + " is in status " + trip.status + "; status " + status
                    + " follows status " + before);
        }
        trip.status = status;
        long now = System.currentTimeMillis();
        if (status == 4) {
            trip.arrivedAt = now;
            notify(trip, 204, "Your driver has arrived");
        } else if (status == 6) {
            trip.startedAt = now;
            trip.rideActive = true;
            trip.points.clear();
            double waitedSeconds = (now - trip.arrivedAt) / 1000.0 - store.settings.freeWaitSeconds;
            trip.waitMinutes = Store.round(Math.max(0, waitedSeconds) / 60);
            notify(trip, 206, "Your trip has started");
        } else {
            notify(trip, 200, "Your driver is on the way");
        }
    }

    void pushLocation(String tripId, double lat, double lng, double bearing) {
        Store.Trip trip = trip(tripId);
        if (trip.isTripActive != 1 || trip.cancelled || trip.status < 1 || trip.status > 6) {
            throw new IllegalStateException("Trip " + tripId + " has no driver on the way");
        }
        Store.Driver driver = store.drivers.get(trip.providerId);
        driver.latitude = lat;
        driver.longitude = lng;
        driver.bearing = bearing;
        if (trip.status == 6) {
            trip.points.add(new double[]{lat, lng});
            trip.distance = toUnit(pathKm(trip.points));
        }
        server.broadcastLocation(trip.id, lat, lng, bearing, trip.status == 6 ? trip.distance : 0);
    }

    void completeTrip(String tripId) {
        Store.Trip trip = trip(tripId);
        if (trip.isTripActive != 1 || trip.cancelled || trip.status != 6) {
            throw new IllegalStateException("Trip " + tripId + " is in status " + trip.status + "; it must be started (6)");
        }
        Store.User user = store.users.get(trip.userId);
        Store.Settings s = store.settings;
        trip.completedAt = System.currentTimeMillis();
        trip.durationMinutes = Math.max(1, Math.ceil((trip.completedAt - trip.startedAt) / 60000.0));
        double km = trip.points.size() >= 2 ? pathKm(trip.points)
                : trip.hasDestination() ? Google.distanceMetres(trip.pickupLat, trip.pickupLng, trip.dropLat, trip.dropLng) / 1000 : 0;
        trip.distance = toUnit(km);
        trip.basePrice = s.basePrice;
        trip.distancePrice = Store.round(trip.distance * s.pricePerKm);
        trip.timePrice = Store.round(trip.durationMinutes * s.pricePerMinute);
        trip.waitTimePrice = Store.round(trip.waitMinutes * s.waitTimePrice);
        double subtotal = trip.basePrice + trip.distancePrice + trip.timePrice + trip.waitTimePrice;
        trip.minFareFlag = subtotal < s.minFare ? 1 : 0;
        subtotal = Math.max(subtotal, s.minFare);
        trip.tax = Store.round(subtotal * s.taxPercent / 100);
        Store.Promo promo = store.promoById(trip.promoId);
        if (promo != null) {
            trip.promoPayment = Store.round(Math.min(subtotal, promo.isPercent ? subtotal * promo.value / 100 : promo.value));
            user.usedPromoIds.add(promo.id);
        }
        trip.total = Store.round(subtotal + trip.tax - trip.promoPayment);
        trip.isPaid = collect(user, trip, trip.total, "Trip " + trip.tripNumber) ? 1 : 0;
        trip.status = 9;
        trip.isTripEnded = 1;
        trip.rideActive = false;
        trip.invoiceNumber = "INV" + trip.tripNumber;
        trip.waitingForTip = s.tipsEnabled;
        trip.tipStatus = s.tipsEnabled ? 0 : 1;
        Store.Driver driver = store.drivers.get(trip.providerId);
        driver.tripId = null;
        notify(trip, 209, "Your trip has ended. Total: " + s.currencySymbol + String.format("%.2f", trip.total));
        if (s.tipsEnabled) {
            server.push(user, 240, trip.id, "Would you like to tip your driver?", null);
        }
    }

    void cancelByProvider(String tripId) {
        Store.Trip trip = trip(tripId);
        if (trip.isTripActive != 1 || trip.cancelled || trip.status < 1 || trip.status >= 6) {
            throw new IllegalStateException("Trip " + tripId + " has no driver or has started");
        }
        close(trip, "provider");
        notify(trip, 214, "Your driver has cancelled the trip");
    }

    void expireSearch(String tripId) {
        Store.Trip trip = trip(tripId);
        if (!searching(trip)) {
            throw new IllegalStateException("Trip " + tripId + " is not searching for a driver");
        }
        close(trip, "no_provider");
        notify(trip, 213, "No driver was found for your trip");
    }

    void setRideActive(String tripId, boolean active) {
        Store.Trip trip = trip(tripId);
        if (trip.isTripActive != 1 || trip.status != 6) {
            throw new IllegalStateException("Trip " + tripId + " is not started");
        }
        trip.rideActive = active;
        server.broadcastTripUpdated(trip.id);
    }

    String sendChat(String tripId, String text) {
        trip(tripId);
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        String key = root.child(tripId).push().getKey();
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", key);
        message.put("message", text);
        message.put("time", Store.now());
        message.put("type", 11);
        message.put("is_read", false);
        root.child(tripId).child(key).setValue(message);
        return key;
    }

    /** After a new default card: charges it for every payment the user still owes. */
    void retryUnpaid(Store.User user) {
        Store.Card card = store.defaultCard(user.id);
        for (Store.Trip trip : store.unpaidTrips(user.id)) {
            if (card != null && server.billing().charge(user.id, card.id, trip.owed, "Pending payment of trip " + trip.tripNumber)) {
                trip.owed = 0;
                trip.isPaid = 1;
            }
        }
    }

    // ---- helpers ----

    private Store.Trip trip(String tripId) {
        Store.Trip trip = store.trip(tripId);
        if (trip == null) {
            throw new IllegalArgumentException("No trip " + tripId);
        }
        return trip;
    }

    private Store.Trip ownTrip(Store.User user, JsonObject body) {
        Store.Trip trip = store.trip(required(body, "trip_id"));
        if (trip == null || !trip.userId.equals(user.id)) {
            throw new ApiError(101, "Unknown trip");
        }
        return trip;
    }

    /** Running and not completed, else 109. */
    private static void requireRunning(Store.Trip trip) {
        if (trip.isTripActive != 1 || trip.cancelled || trip.status >= 9) {
            throw new ApiError(109, "This trip is not running");
        }
    }

    private static boolean searching(Store.Trip trip) {
        return trip.isTripActive == 1 && !trip.cancelled && trip.status == 0 && trip.roleType == 2;
    }

    /** payment_type of the body: card (0) needs a default card (108), cash (1) the city's consent. */
    private int paymentType(Store.User user, JsonObject body) {
        double type = requiredNum(body, "payment_type");
        if (type == 0) {
            if (store.defaultCard(user.id) == null) {
                throw new ApiError(108, "Please add a card to pay by card");
            }
            return 0;
        }
        if (type == 1) {
            if (!store.settings.cashAllowed) {
                throw new ApiError(101, "Cash payment is not available");
            }
            return 1;
        }
        throw new ApiError(101, "payment_type must be 0 (card) or 1 (cash)");
    }

    private boolean promoAllowed(Store.Promo promo, int paymentType) {
        return paymentType == 0 ? store.settings.cardPromoAllowed && promo.cardAllowed
                : store.settings.cashPromoAllowed && promo.cashAllowed;
    }

    private Store.Driver nearestFreeDriver(Store.Trip trip) {
        Store.Driver nearest = null;
        double best = Double.MAX_VALUE;
        for (Store.Driver driver : store.drivers.values()) {
            double metres = Google.distanceMetres(trip.pickupLat, trip.pickupLng, driver.latitude, driver.longitude);
            if (driver.tripId == null && metres < best) {
                nearest = driver;
                best = metres;
            }
        }
        if (nearest == null) {
            throw new IllegalStateException("No free driver");
        }
        return nearest;
    }

    /** Ends the trip for the user without completing it. */
    private void close(Store.Trip trip, String by) {
        trip.cancelled = true;
        trip.cancelledBy = by;
        trip.isTripActive = 0;
        trip.rideActive = false;
        Store.Driver driver = store.drivers.get(trip.providerId);
        if (driver != null && trip.id.equals(driver.tripId)) {
            driver.tripId = null;
        }
    }

    /** Push to the trip's user, then the socket event. */
    private void notify(Store.Trip trip, int code, String message) {
        server.push(store.users.get(trip.userId), code, trip.id, message, null);
        server.broadcastTripUpdated(trip.id);
    }

    /**
     * Takes the amount: the wallet first when the user chose it, the rest by card (billing) or in cash.
     * A declined card leaves the rest owed (a pending payment). True when all is paid.
     */
    private boolean collect(Store.User user, Store.Trip trip, double amount, String description) {
        double rest = Store.round(amount);
        if (user.isUseWallet == 1 && user.wallet > 0 && rest > 0) {
            double fromWallet = Math.min(user.wallet, rest);
            store.addWalletEntry(user, -fromWallet, description);
            trip.walletPayment = Store.round(trip.walletPayment + fromWallet);
            rest = Store.round(rest - fromWallet);
        }
        if (rest <= 0 || trip.paymentType == 1) {
            return true;
        }
        Store.Card card = store.defaultCard(user.id);
        if (card != null && server.billing().charge(user.id, card.id, rest, description)) {
            return true;
        }
        trip.owed = rest;
        return false;
    }

    private double toUnit(double km) {
        return Store.round(store.settings.unit == 1 ? km : km / KM_PER_MILE);
    }

    private static double pathKm(List<double[]> points) {
        double metres = 0;
        for (int i = 1; i < points.size(); i++) {
            metres += Google.distanceMetres(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
        }
        return metres / 1000;
    }

    /** "2024-3-5" (unpadded) or "" for none; else 101. */
    private static LocalDate date(String text) {
        if (text.trim().isEmpty()) {
            return null;
        }
        try {
            return LocalDate.parse(text.trim(), DateTimeFormatter.ofPattern("y-M-d"));
        } catch (DateTimeParseException e) {
            throw new ApiError(101, "The date " + text + " is not valid");
        }
    }

    private static JsonArray points(List<double[]> points) {
        JsonArray list = new JsonArray();
        for (double[] point : points) {
            list.add(pair(point[0], point[1]));
        }
        return list;
    }

    private JsonObject driverJson(Store.Driver driver) {
        JsonObject out = new JsonObject();
        out.addProperty("provider_id", driver.id);
        out.addProperty("first_name", driver.firstName);
        out.addProperty("last_name", driver.lastName);
        out.addProperty("photo_path", driver.photoPath);
        out.addProperty("phone", driver.phone);
        out.addProperty("car_model", driver.carModel);
        out.addProperty("car_number", driver.carNumber);
        out.addProperty("rating", String.format(java.util.Locale.US, "%.1f", driver.rating));
        out.add("location", pair(driver.latitude, driver.longitude));
        return out;
    }

    private static JsonObject fareSummaryJson(Store.Trip trip) {
        JsonObject out = new JsonObject();
        out.addProperty("min_fare", trip.minFareFlag == 1 ? trip.total : 0);
        out.addProperty("base_price", trip.basePrice);
        out.addProperty("distance_price", trip.distancePrice);
        out.addProperty("time_price", trip.timePrice);
        out.addProperty("wait_time_price", trip.waitTimePrice);
        out.addProperty("tax", trip.tax);
        out.addProperty("promo_payment", trip.promoPayment);
        out.addProperty("referral_payment", 0.0);
        out.addProperty("wallet_payment", trip.walletPayment);
        out.addProperty("tip_amount", trip.tip);
        out.addProperty("total", Store.round(trip.total + trip.tip));
        return out;
    }

    /** The trip with every field the app copies. */
    private JsonObject tripJson(Store.Trip trip, Store.User user) {
        Store.Settings s = store.settings;
        long now = System.currentTimeMillis();
        JsonObject out = new JsonObject();
        out.addProperty("trip_id", trip.id);
        out.addProperty("trip_number", trip.tripNumber);
        out.addProperty("trip_status", trip.status);
        out.addProperty("date", Store.format(trip.createdAt));
        if (trip.isSchedule) {
            out.addProperty("booking_time", Store.format(trip.bookingTime));
        }
        out.addProperty("time_zone", s.timeZone);
        out.addProperty("source_address", trip.sourceAddress);
        out.addProperty("destination_address", trip.destinationAddress);
        out.add("pickup_coordinates", pair(trip.pickupLat, trip.pickupLng));
        out.add("drop_coordinates", pair(trip.dropLat, trip.dropLng));
        out.addProperty("unit", s.unit);
        out.addProperty("trip_type", 0);
        out.addProperty("payment_type", trip.paymentType);
        out.addProperty("currency_code", s.currencyCode);
        out.addProperty("currency_symbol", s.currencySymbol);
        out.addProperty("distance", trip.distance);
        out.addProperty("duration_minutes", trip.durationMinutes);
        out.addProperty("total_fare", Store.round(trip.total + trip.tip));
        out.addProperty("is_fixed_price", false);
        out.addProperty("min_fare_flag", trip.minFareFlag);
        out.addProperty("invoice_number", trip.invoiceNumber);
        out.addProperty("rating", trip.rating);
        out.addProperty("tip", trip.tip);
        out.addProperty("is_invoice_available", trip.status == 9 ? 1 : 0);
        out.addProperty("is_invoice_allowed", 1);
        out.addProperty("promo_id", trip.promoId);
        out.addProperty("promo_applied", trip.promoId.isEmpty() ? 0 : 1);
        out.addProperty("is_trip_active", trip.isTripActive);
        out.addProperty("is_trip_ended", trip.isTripEnded);
        out.addProperty("is_cancelled", trip.cancelled ? 1 : 0);
        out.addProperty("is_paid", trip.isPaid);
        out.addProperty("role_type", trip.roleType);
        out.addProperty("provider_id", trip.providerId);
        out.addProperty("elapsed_minutes", trip.status == 6 ? (int) ((now - trip.startedAt) / 60000)
                : trip.status == 9 ? (int) trip.durationMinutes : 0);
        out.addProperty("vehicle_image_url", server.baseUrl() + "uploads/vehicle.png");
        out.addProperty("card_count", store.cardsOf(user.id).size());
        out.addProperty("cash_count", s.cashAllowed ? 1 : 0);
        out.addProperty("card_promo_count", s.cardPromoAllowed ? 1 : 0);
        out.addProperty("cash_promo_count", s.cashPromoAllowed ? 1 : 0);
        out.addProperty("wait_time", s.waitTimePrice);
        out.addProperty("wait_time_seconds", trip.arrivedAt == 0 ? 0
                : (int) (((trip.startedAt > 0 ? trip.startedAt : now) - trip.arrivedAt) / 1000) - s.freeWaitSeconds);
        out.addProperty("is_ride_active", trip.status == 6 && trip.rideActive);
        out.addProperty("payments_total", trip.status == 9 ? trip.total : 0);
        out.addProperty("promo_bonus", trip.promoPayment);
        out.addProperty("referral_bonus", 0.0);
        out.addProperty("tip_type", 0);
        // The tip dialog shows tip_amount as the trip's total.
        out.addProperty("tip_amount", trip.status == 9 ? trip.total : 0);
        out.addProperty("tip_amount_alt", trip.status == 9 ? trip.total : 0);
        out.addProperty("is_waiting_for_tip", trip.waitingForTip);
        out.addProperty("tip_status", trip.tipStatus);
        out.addProperty("cancel_charge", s.cancelCharge);
        out.addProperty("is_favourite_driver", user.favouriteDriverIds.contains(trip.providerId));
        return out;
    }
}
